package common.lib.base.util;

import android.content.Context;

public class AppUtils {
    /**
     * A large screen shows the sites' desktop pages.
     */
    public static boolean isSimpleHome(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
