/*
 * Background thread that prepares and submits one DownloadManager request. It first opens the URL
 * with the caller's cookie and user agent and reads only the response headers, then uses the
 * content type to correct generic MIME types. It derives a file name, saves into the public
 * Downloads folder and enqueues. Start it with start(), since run() performs network I/O.
 */
package mark.via.download;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 根据mimetype处理Download事件
 *
 */
public class DownloadTask extends Thread {
    private final String url, cookie, userAgent, fileName;
    private final Context appContext;
    private final DownloadManager.Request request;

    public DownloadTask(Context context, DownloadManager.Request request, String url, String cookies, String userAgent, String fileName) {
        // The application context is kept, so the task does not hold on to the caller's component
        // while it runs.
        this.appContext = context.getApplicationContext();
        this.request = request;
        this.url = url;
        this.cookie = cookies;
        this.userAgent = userAgent;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        String mimeType = null;
        String contentDisposition = null;
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (cookie != null && !cookie.isEmpty()) {
                connection.addRequestProperty("Cookie", cookie);//设置Cookie
            }
            connection.setRequestProperty("User-Agent", userAgent);//设置User Agent
            connection.connect();
            // Headers are read only on a 200 response; any other status, or a failed connection,
            // leaves both values null.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                mimeType = connection.getHeaderField("Content-Type");
                if (mimeType != null) {
                    // Drops parameters, for example "text/html; charset=utf-8" becomes
                    // "text/html".
                    int index = mimeType.indexOf(';');
                    if (index != -1) {
                        mimeType = mimeType.substring(0, index);
                    }
                }
                contentDisposition = connection.getHeaderField("Content-Disposition");
            }
        } catch (IllegalArgumentException | IOException ignored) {
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (mimeType != null) {
            // Generic types are replaced by the URL's extension type: a file ending in ".pdf" and
            // served as application/octet-stream is set to application/pdf. With an unknown
            // extension, the request keeps its existing MIME type.
            if (mimeType.equalsIgnoreCase("text/plain") || mimeType.equalsIgnoreCase("application/octet-stream")) {
                String ext = MimeTypeMap.getFileExtensionFromUrl(url);
                String extensionMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                if (extensionMimeType != null) {
                    request.setMimeType(extensionMimeType);
                }
            }
        }
        String fileName = this.fileName;
        // A caller-supplied name wins; otherwise the name is guessed from the URL, the disposition
        // header and the MIME type, any of which may be null.
        if(fileName == null)
            fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager manager = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
        try {
            // An enqueue failure is only printed, so the caller gets no signal that no download
            // started.
            manager.enqueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
