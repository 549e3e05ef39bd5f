/*
 * Robolectric test of request interception in the first tab's WebViewClient. Ad hosts get an empty
 * response and a "block" log line, ordinary urls pass through with a "load" line, and asset pages
 * pass without being listed. The page-log and page-resources menu pages then list what loaded.
 */
package mark.via.app;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import vianext.invisible.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSignatureChecker.class)
public class AdBlockTest {
    /**
     * Builds a minimal GET request that is not for the main frame and has no headers, and hands it
     * to the current tab's client.
     */
    private static WebResourceResponse request(App app, final String url) {
        WebViewClient client = app.client();
        return client.shouldInterceptRequest(app.webView(), new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return false;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        });
    }

    /**
     * Polls up to 100 times, 20 ms apart (about two seconds), until the ad url gets a response,
     * which shows the block list is ready.
     */
    @Test
    public void blocksAdHostsAndLogsWhatLoads() throws Exception {
        App app = new App();
        // assets/hosts.txt is read in the background
        for (int i = 0; i < 100 && request(app, "http://adnet.example.com/banner.js") == null; i++) {
            Thread.sleep(20);
        }
        WebResourceResponse blocked = request(app, "http://adnet.example.com/banner.js");
        // A blocked request returns an empty stream, while a null response means the WebView loads
        // the url itself.
        assertEquals(0, blocked.getData().available());
        assertEquals(0, request(app, "http://cnzz.com/stat.js").getData().available());
        assertNull(request(app, "http://example.com/style.css"));
        assertNull(request(app, "file:///android_asset/homepage.html"));
        List<String> logged = new ArrayList<>();
        // Log lines are tagged with the package name.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("vianext.invisible")) {
            logged.add(item.msg);
        }
        assertTrue(logged.contains("block: http://cnzz.com/stat.js"));
        assertTrue(logged.contains("load: http://example.com/style.css"));

        app.menu(R.string.page_log);
        assertTrue(app.html().contains("http://example.com/style.css"));
        assertFalse(app.html().contains("cnzz.com"));
        assertFalse(app.html().contains("android_asset"));

        // The reload click makes the last loaded markup include the movie url. The resources page
        // then lists the movie but not the stylesheet.
        request(app, "http://example.com/movie.mp4");
        app.activity.findViewById(R.id.reload).performClick();
        assertTrue(app.html().contains("http://example.com/movie.mp4"));
        app.menu(R.string.page_resources);
        assertTrue(app.html().contains("http://example.com/movie.mp4"));
        assertFalse(app.html().contains("style.css"));
    }
}
