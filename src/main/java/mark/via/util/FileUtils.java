/*
 * Reports whether a file is absent from the app's private files directory, also returning true
 * when that directory itself does not exist.
 */
package mark.via.util;

import android.content.Context;

import java.io.File;

public class FileUtils {
    public static boolean isMissingFile(Context context, String file) {
        return !context.getFilesDir().exists()
                || !new File(context.getFilesDir(), file).exists();
    }
}
