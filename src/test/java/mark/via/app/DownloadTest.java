/*
 * Runs the browser's download path against a local HTTP server, and records the Cookie header of
 * each request the server receives. For paths starting with /get the server answers with a PDF
 * content type and a Content-Disposition file name, and for other paths with a generic
 * octet-stream type. Neither answer has a body. The download helper sets a cookie for the URL,
 * fires the WebView's download listener, and waits for the shadow DownloadManager to receive a new
 * request. The test then checks that request's destination, MIME type and forwarded headers, and a
 * fresh server is started before each test and stopped after it.
 */
package mark.via.app;

import android.app.DownloadManager;
import android.content.Context;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSignatureChecker.class)
public class DownloadTest {
    private HttpServer server;
    /**
     * Gets the first Cookie header of every request, or null if there was none, in arrival order;
     * index 0 is the first request this test's server saw.
     */
    private final List<String> cookies = new ArrayList<>();

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port, which download reads back through getAddress; a
        // backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
                // "/get?id=7" has the path "/get" and is named, while "/files/archive.zip" is not,
                // so that path gets no file name from the server.
                boolean named = exchange.getRequestURI().getPath().startsWith("/get");
                exchange.getResponseHeaders().add("Content-Type", named ? "application/pdf; charset=binary" : "application/octet-stream");
                if (named) {
                    exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"report.pdf\"");
                }
                // A length of -1 sends no body, so only the headers can carry the name and the
                // type.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Returns the single DownloadManager request that one listener call produces, and fails if
     * none or more than one arrives.
     */
    private DownloadManager.Request download(App app, String path, String mimeType) throws InterruptedException {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        // The cookie is set before the download starts, so the test can see it both at the server
        // and among the request's headers.
        CookieManager.getInstance().setCookie(url, "session=42");
        ShadowDownloadManager manager = shadowOf((DownloadManager) app.activity.getSystemService(Context.DOWNLOAD_SERVICE));
        int before = manager.getRequestCount();
        // Passes "TestAgent/1.0" as the user agent, no content disposition, the caller's MIME type
        // and a length of 0.
        shadowOf(app.webView()).getDownloadListener().onDownloadStart(url, "TestAgent/1.0", null, mimeType, 0);
        // The request arrives asynchronously, so this polls up to 250 times at 20 ms, about five
        // seconds, and stops as soon as the count rises.
        for (int i = 0; i < 250 && manager.getRequestCount() == before; i++) {
            Thread.sleep(20);
        }
        assertEquals(before + 1, manager.getRequestCount());
        // Requests are indexed from 0, so the old count is the index of the new one.
        return manager.getRequest(before);
    }

    @Test
    public void downloadAsksServerForNameAndType() throws Exception {
        App app = new App();
        DownloadManager.Request request = download(app, "/get?id=7", "application/pdf");
        // The file name comes from the server's Content-Disposition, and the type has ";
        // charset=binary" stripped from the server's "application/pdf; charset=binary".
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/report.pdf"));
        assertEquals("application/pdf", shadowOf(request).getMimeType());
        List<Pair<String, String>> headers = shadowOf(request).getRequestHeaders();
        assertTrue(headers.contains(Pair.create("Cookie", "session=42")));
        assertTrue(headers.contains(Pair.create("User-Agent", "TestAgent/1.0")));
        // The server recorded the cookie, so the app's request to the server carried it as well as
        // the queued download.
        assertEquals("session=42", cookies.get(0));

        // The server gives only octet-stream and no name here, so the expected application/zip can
        // only come from this extension mapping.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("zip", "application/zip");
        request = download(app, "/files/archive.zip", "application/octet-stream");
        assertEquals("application/zip", shadowOf(request).getMimeType());
    }
}
