/*
 * Static helpers that convert strings to and from Base64 and URL encoding. Null input is treated
 * as an empty string, and when encoding or decoding throws, the exception is logged and the input
 * comes back unchanged.
 */
package mark.via.util;

import android.util.Base64;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class FolderUrls {
    public static String encodeBase64(String value) {
        String content = value == null ? "" : value;

        // Uses the platform default charset, and Base64.DEFAULT wraps lines and ends the output
        // with a newline.
        return Base64.encodeToString(content.getBytes(), Base64.DEFAULT);
    }

    public static String decodeBase64(String value) {
        String content = value == null ? "" : value;
        try {
            content = new String(Base64.decode(content.getBytes(), Base64.DEFAULT));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return content;
    }

    public static String encodeUrl(String value) {
        String content = value == null ? "" : value;
        try {
            content = URLEncoder.encode(content, "utf-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return content;
    }

    public static String decodeUrl(String value) {
        String content = value == null ? "" : value;
        try {
            content = URLDecoder.decode(content, "utf-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return content;
    }

    /**
     * The query that folder.html reads.
     */
    public static String getFolderQuery(String folder) {
        // The folder name is URL-encoded as UTF-8, so "My Folder" becomes "?My+Folder".
        return "?" + encodeUrl(folder);
    }
}
