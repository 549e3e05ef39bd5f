/*
 * Unchecked exception that, when thrown on the main thread, makes CrashGuard stop restarting its
 * loop.
 */
package mark.via.core.cockroach;

final class QuitCockroachException extends RuntimeException {
    public QuitCockroachException(String message) {
        super(message);
    }
}
