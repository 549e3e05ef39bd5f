package mark.via.app;

import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import vianext.invisible.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSignatureChecker.class)
public class StartTest {
    static String html(WebView webView) {
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    static void type(BrowserActivity activity, String text) {
        EditText address = activity.findViewById(R.id.address);
        address.setText(text);
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    @Test
    public void startsOnHomeThenOpensAddressesAndSearches() {
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class).setup();
        BrowserActivity activity = controller.get();
        WebView home = (WebView) activity.getCurrentView();
        assertEquals("file:///android_asset/homepage.html", home.getUrl());
        assertTrue(html(home).contains("https://www.google.com"));

        type(activity, "example.com/page");
        WebView page = (WebView) activity.getCurrentView();
        assertNotSame(home, page);
        assertEquals("http://example.com/page", page.getUrl());

        type(activity, "two words");
        assertTrue(((WebView) activity.getCurrentView()).getUrl().endsWith("/search?newwindow=1&q=two+words"));

        activity.findViewById(R.id.back).performClick();
        assertEquals(page, activity.getCurrentView());
        controller.pause().resume();
    }
}
