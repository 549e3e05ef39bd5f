/*
 * Checks how typed addresses with special schemes are handled, covering built-in pages, data URLs,
 * tel: and intent: links. Also checks that javascript carried after a '#' runs only once loading
 * progress is far enough along. Last, it checks that user-agent and JavaScript preferences reach
 * both a new WebView and one created before they changed. Each test builds a fresh App and reads
 * the results through Robolectric shadows of the WebView and the activity.
 */
package mark.via.app;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import mark.via.settings.BrowserSettings;
import vianext.invisible.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSignatureChecker.class)
public class SpecialUrlsTest {
    @Test
    public void builtInPagesDataAndOtherApps() {
        App app = new App();
        app.type("about:bookmarks");
        // about:bookmarks is answered from a bundled asset page, not the network.
        assertEquals("file:///android_asset/bookmarks.html", app.webView().getUrl());
        app.type("folder://My Work");
        // The folder name becomes the query of folder.html, with the space encoded as '+'.
        assertEquals("file:///android_asset/folder.html?My+Work", app.webView().getUrl());
        app.type("data:text/html,<b>hi</b>");
        // A data: address is loaded as data, not as a URL, and the part after the comma is the
        // page content.
        assertEquals("<b>hi</b>", shadowOf(app.webView()).getLastLoadData().data);

        // Kept so the test can show that tel: hands off to another app without replacing the
        // current WebView.
        WebView page = app.webView();
        app.type("tel:12345");
        Intent call = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals(Uri.parse("tel:12345"), call.getData());
        assertSame(page, app.webView());

        // An intent: URI whose fragment names a scheme and an explicit component.
        app.type("intent://scan/#Intent;scheme=zxing;component=com.google.zxing.client.android/.CaptureActivity;end");
        Intent scan = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Uri.parse("zxing://scan/"), scan.getData());
        // The component named in the URI is not kept on the started intent.
        assertNull(scan.getComponent());
        assertTrue(scan.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void carriedJavascriptRunsPastThirtyPercent() {
        App app = new App();
        app.type("http://example.com/#javascript:document.title='x'");
        WebView page = app.webView();
        // At 10 percent the carried script has not run, and the last loaded URL is still the typed
        // address.
        app.chrome().onProgressChanged(page, 10);
        assertEquals("http://example.com/#javascript:document.title='x'", shadowOf(page).getLastLoadedUrl());
        // By 40 percent the text after '#' has been loaded on its own as a javascript: URL.
        app.chrome().onProgressChanged(page, 40);
        assertEquals("javascript:document.title='x'", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void desktopAgentAndJavascriptSettings() {
        App app = new App();
        app.type("example.org");
        WebView earlier = app.webView();
        // commit writes synchronously, so the next typed address already sees user agent 2 and
        // JavaScript off.
        PreferenceManager.getDefaultSharedPreferences(app.activity).edit().putInt(BrowserSettings.USER_AGENT, 2)
                .putBoolean(BrowserSettings.JAVASCRIPT, false).commit();
        app.type("example.com");
        // User-agent setting 2 gives an agent string containing "Macintosh".
        assertTrue(app.webView().getSettings().getUserAgentString().contains("Macintosh"));
        assertFalse(app.webView().getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, app.webView().getSettings().getMixedContentMode());

        // back to the earlier page's WebView: the settings reach it
        app.activity.findViewById(R.id.back).performClick();
        assertSame(earlier, app.webView());
        assertTrue(earlier.getSettings().getUserAgentString().contains("Macintosh"));
        assertFalse(earlier.getSettings().getJavaScriptEnabled());
        // A pause and resume cycle does not turn JavaScript back on for the earlier WebView.
        app.controller.pause().resume();
        assertFalse(earlier.getSettings().getJavaScriptEnabled());
    }
}
