package mark.via.util;

import android.content.Context;

public class UrlChecks {
    public static final String ASSET_URL = "file:///android_asset/";

    /**
     * Whether the url is the built-in page of that name.
     */
    public static boolean isPage(Context context, String url, String page) {
        return url != null && url.startsWith(ASSET_URL + page);
    }

    /**
     * The app's own pages, which are neither blocked nor logged.
     */
    public static boolean isWhitelisted(Context context, String url) {
        return url != null && url.startsWith(ASSET_URL);
    }
}
