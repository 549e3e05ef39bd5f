/*
 * Keeps the app running after uncaught exceptions by routing them to a single listener. It wraps
 * the main thread's message loop in a catch-and-restart loop and replaces the default handler used
 * by every other thread. QuitCockroachException is the only exception that ends the main-thread
 * restart loop.
 */
package mark.via.core.cockroach;

import android.os.Handler;
import android.os.Looper;

/**
 * Crash Guard helper to install UncaughtExceptionHandler
 */
public final class CrashGuard {
    /** if crash guard is installed */
    private static boolean installed = false;
    private static CrashListener listener;
    private static Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Install cockroach
     * @param crashListener the crash listener
     */
    public static synchronized void install(CrashListener crashListener) {
        // Only the first call installs anything; later calls return without changing the stored
        // listener.
        if (!installed) {
            installed = true;
            listener = crashListener;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Each throwable escaping Looper.loop is caught here and the loop is entered
                    // again, so the main thread keeps processing messages instead of dying.
                    while (true) {
                        try {
                            Looper.loop();
                        } catch (Throwable e) {
                            if (e instanceof QuitCockroachException)
                                break;
                            else if (listener != null)
                                listener.onCrash(Looper.getMainLooper().getThread(), e);
                        }
                    }
                }
            });

            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    // Threads other than main report here; with a null listener the exception is
                    // simply dropped.
                    if(listener != null)
                        listener.onCrash(t, e);
                }
            });
        }
    }

    public interface CrashListener {
        /**
         * Called when CrashGuard has caught a crash
         * @param t thread
         * @param e the exception thrown
         */
        void onCrash(Thread t, Throwable e);
    }
}
