package mark.via.core.cockroach;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Only the other threads' path: Robolectric's Looper.loop catches a main-thread crash itself
 * (ShadowPausedLooper, a final class), so CrashGuard's loop on the main looper never sees one in this host.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashGuardTest {
    @Test
    public void otherThreadCrashReachesListener() throws Exception {
        final List<String> crashes = new ArrayList<>();
        // The listener receives the crashing thread and its throwable.
        CrashGuard.install(new CrashGuard.CrashListener() {
            @Override
            public void onCrash(Thread t, Throwable e) {
                crashes.add(t.getName() + " " + e.getMessage());
            }
        });
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("crashed");
            }
        }, "worker");
        worker.start();
        // join() returns only after the thread has died, and the uncaught handler runs before
        // that, so the list is complete here.
        worker.join();
        // Exactly one entry: the thread's name, then the message.
        assertEquals(List.of("worker crashed"), crashes);
    }
}
