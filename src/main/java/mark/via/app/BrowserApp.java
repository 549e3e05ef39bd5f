/*
 * Application subclass that holds two process-wide executors: a single-thread one whose tasks run
 * one at a time in submission order, and a cached pool that adds threads as needed. It also runs
 * the tracking logger's setup when the process is created.
 */
package mark.via.app;

import android.app.Application;
import android.content.Context;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import mark.via.util.TrackLogger;

public class BrowserApp extends Application {
    private static final Executor ioExecutor = Executors.newSingleThreadExecutor();
    private static final Executor cachedExecutor = Executors.newCachedThreadPool();

    public static Executor getIoExecutor() {
        return ioExecutor;
    }

    /**
     * Uses the application context, so an Activity or Service context works as well. It throws if
     * the process runs a different Application class.
     */
    public static BrowserApp get(Context context) {
        Context app = context.getApplicationContext();
        if (!(app instanceof BrowserApp))
            throw new IllegalArgumentException("context must be from BrowserApp");
        return (BrowserApp) app;
    }

    public static Executor getCachedExecutor() {
        return cachedExecutor;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The logger is set up, attached to this application and then started, in that order,
        // before onCreate returns.
        TrackLogger.setUp();
        TrackLogger.attach(this);
        TrackLogger.start();
    }
}
