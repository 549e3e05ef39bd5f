package mark.via.app;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import vianext.invisible.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSignatureChecker.class)
public class StartTest {
    @Test
    public void startsOnHomeThenOpensAddressesAndSearches() {
        App app = new App();
        WebView home = app.webView();
        app.controller.pause();
        assertTrue(shadowOf(home).wasOnPauseCalled());
        app.controller.resume();
        assertTrue(shadowOf(home).wasOnResumeCalled());
        assertEquals("file:///android_asset/homepage.html", home.getUrl());
        assertTrue(app.html().contains("<a href=\"https://www.google.com\">Google</a>"));

        app.type("example.com/page");
        WebView page = app.webView();
        assertNotSame(home, page);
        assertEquals("http://example.com/page", page.getUrl());

        app.type("two words");
        // The space in "two words" is encoded as '+' in the q parameter.
        assertTrue(app.webView().getUrl().endsWith("/search?newwindow=1&q=two+words"));

        app.activity.findViewById(R.id.back).performClick();
        assertEquals(page, app.webView());
    }
}
