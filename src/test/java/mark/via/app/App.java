/*
 * Test driver that builds and starts BrowserActivity through Robolectric. It reaches the current
 * tab's WebView, the WebView's clients through shadows, the HTML last loaded into it, the address
 * bar and the popup menus.
 */
package mark.via.app;

import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.PopupWindow;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import vianext.invisible.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * The started app, as its user drives it.
 */
class App {
    /**
     * setup runs create, start and resume, so the first tab already exists.
     */
    final ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class).setup();
    final BrowserActivity activity = controller.get();

    WebView webView() {
        return (WebView) activity.getCurrentView();
    }

    WebChromeClient chrome() {
        return shadowOf(webView()).getWebChromeClient();
    }

    WebViewClient client() {
        return shadowOf(webView()).getWebViewClient();
    }

    /**
     * Returns the data of the last loadDataWithBaseURL call, which is how loadAssetPage shows
     * built-in pages.
     */
    String html() {
        return shadowOf(webView()).getLastLoadDataWithBaseURL().data;
    }

    void type(String text) {
        EditText address = activity.findViewById(R.id.address);
        address.setText(text);
        // Fires the address bar's editor listener, which hands the text to openInput.
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    /** Taps the item of the popup menu shown last. */
    void tapMenuItem(int item) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(item).performClick();
    }

    /**
     * Opens the toolbar's overflow menu and taps one of its items.
     */
    void menu(int item) {
        activity.findViewById(R.id.menu).performClick();
        tapMenuItem(item);
    }
}
