package mark.via.util;

import android.app.Application;
import android.util.Log;

/**
 * The app's own logger: what the browser blocks and loads, written to Android's log once started.
 */
public class TrackLogger {
    private static String appTag = "";
    private static boolean started = false;

    public static void setUp() {
        started = false;
        appTag = "";
    }

    public static void attach(Application application) {
        appTag = application.getPackageName();
    }

    public static void start() {
        started = true;
    }

    public static void log(String tag, String message) {
        if (started) {
            Log.i(appTag, tag + ": " + message);
        }
    }
}
