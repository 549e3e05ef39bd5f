/*
 * Shared constants resolved once at class load: the platform API level, the Google search prefix
 * and the external storage root path.
 */
package mark.via.config;

import android.os.Build;
import android.os.Environment;

public final class AppConstants {

	public static final int sdkVersion = Build.VERSION.SDK_INT;

	/**
	 * The host gains a ".hk" suffix only when useHkDomain returns true at class load; the query
	 * text is appended after "q=".
	 */
	public static final String googleSearchUrl = "https://www.google.com" +
			(mark.via.util.DialogUtils.useHkDomain() ? ".hk" : "") + "/search?newwindow=1&q=";

	public static final String externalStorageDir = Environment.getExternalStorageDirectory().toString();

}
