/*
 * Helpers that tell addresses from search text, add a missing scheme, send non-web schemes to
 * other apps, take host pieces out of a url and start downloads through the system
 * DownloadManager. Three patterns drive the url checks. SCHEME lists schemes a page may use
 * without "://", EXTERNAL is the subset handed to another app, and ADDRESS matches a bare host
 * with an optional port and path.
 */
package mark.via.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import java.util.Locale;
import java.util.regex.Pattern;

import mark.via.download.DownloadTask;

public class WebUtils {
    /**
     * SCHEME includes the external schemes too. DOTALL lets multi-line data: and javascript: urls
     * match.
     */
    private static final Pattern SCHEME = Pattern.compile("^(about|javascript|data|file|content|tel|mailto|sms|intent|market):.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern EXTERNAL = Pattern.compile("^(tel|mailto|sms|intent|market):.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Accepts localhost, dotted names ending in at least two letters, or four groups of one to
     * three digits, each optionally followed by a port and a path, query or fragment. For example,
     * "example.com:8080/a" matches, while "hello world" does not because of the space. The digit
     * groups are not range-checked.
     */
    private static final Pattern ADDRESS = Pattern.compile("^(localhost|[\\w-]+(\\.[\\w-]+)*\\.[a-z]{2,}|\\d{1,3}(\\.\\d{1,3}){3})(:\\d+)?([/?#]\\S*)?$", Pattern.CASE_INSENSITIVE);

    /**
     * Any text that contains "://" anywhere counts as having a scheme.
     */
    private static boolean hasScheme(String url) {
        return url.contains("://") || SCHEME.matcher(url).matches();
    }

    /**
     * Null or blank text is never a url.
     */
    public static boolean isUrl(String text) {
        String url = text == null ? "" : text.trim();
        return !url.isEmpty() && (hasScheme(url) || ADDRESS.matcher(url).matches());
    }

    /**
     * Adds a scheme to a bare address.
     */
    public static String normalizeUrl(String url) {
        url = url == null ? "" : url.trim();
        if (!hasScheme(url) && ADDRESS.matcher(url).matches()) {
            return "http://" + url;
        }
        return url;
    }

    /**
     * Addresses that load in the current page without a new WebView.
     */
    public static boolean isLoadable(String url) {
        return SCHEME.matcher(url).matches() && !EXTERNAL.matcher(url).matches();
    }

    /**
     * tel:, mailto:, sms:, intent: and market: go to another app.
     */
    public static boolean isHandledExternally(Activity activity, String url) {
        // Every url that matches EXTERNAL returns true, even when parsing fails or no app can take
        // it, so the caller never loads it in the page.
        if (!EXTERNAL.matcher(url).matches()) {
            return false;
        }
        try {
            // intent: urls are parsed with URI_INTENT_SCHEME; the other external schemes become an
            // ACTION_VIEW of the url.
            Intent intent = url.toLowerCase(Locale.ROOT).startsWith("intent:")
                    ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // a page may only reach what opens from a browser: no component or selector of its choosing
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | java.net.URISyntaxException e) {
            e.printStackTrace();
        }
        return true;
    }

    public static String getHost(String url) {
        String host = url == null ? null : Uri.parse(url).getHost();
        return host == null ? "" : host;
    }

    /**
     * The whole host without a leading "www.".
     */
    public static String getDomain(String url) {
        String host = getHost(url);
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    /**
     * The host without its first label.
     */
    public static String getSubdomain(String url) {
        String host = getHost(url);
        int index = host.indexOf('.');
        // Drops the first label only when at least two dots remain. For example, "a.b.example.com"
        // gives "b.example.com", and "example.com" is returned unchanged.
        return index >= 0 && host.indexOf('.', index + 1) >= 0 ? host.substring(index + 1) : host;
    }

    /**
     * The registered domain: the last two labels, or three under a country's com, net, org... .
     */
    public static String getTopPrivateDomain(String url) {
        String host = getHost(url);
        String[] labels = host.split("\\.");
        int count = labels.length;
        if (count < 3) {
            return host;
        }
        boolean countrySecondLevel = labels[count - 1].length() == 2
                && labels[count - 2].matches("com|net|org|gov|edu|co|ac");
        int start = count - (countrySecondLevel ? 3 : 2);
        StringBuilder domain = new StringBuilder(labels[start]);
        for (int i = start + 1; i < count; i++) {
            domain.append('.').append(labels[i]);
        }
        return domain.toString();
    }

    public static String getFileName(String url) {
        String name = url == null ? null : Uri.parse(url).getLastPathSegment();
        return name == null ? "" : name;
    }

    /**
     * 0: no network, otherwise the connection's type + 1.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // The +1 keeps type 0 apart from "no network"; for example, a connected network of type 1
        // returns 2.
        return info == null || !info.isConnected() ? 0 : info.getType() + 1;
    }

    /**
     * @param askServer true: DownloadTask names the file from the server's answer; false: from the page's
     */
    public static void startDownload(Activity activity, String url, String userAgent, String contentDisposition, String mimeType, boolean askServer) {
        // The page's cookies and user agent go with the request, so the download is made with the
        // same session as the page; the Cookie header is skipped when there are none.
        String cookies = CookieManager.getInstance().getCookie(url);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        if (cookies != null) {
            request.addRequestHeader("Cookie", cookies);
        }
        request.addRequestHeader("User-Agent", userAgent);
        request.setMimeType(mimeType);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Guesses the name from the url, the content disposition and the mime type.
        String fileName = askServer ? null : URLUtil.guessFileName(url, contentDisposition, mimeType);
        new DownloadTask(activity, request, url, cookies, userAgent, fileName).start();
    }
}
