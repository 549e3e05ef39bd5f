/*
 * Checks the address bar's suggestion list. A visited page whose title arrived through the chrome
 * client is matched by a fragment of that title, opened by tapping its row, which hides the list,
 * and then shown on the history page. Clipboard text is offered as a suggestion on focus, and only
 * the first time.
 */
package mark.via.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import mark.via.model.HistoryEntry;
import vianext.invisible.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSignatureChecker.class)
public class SuggestTest {
    /**
     * Builds the row view through the adapter and passes it to performItemClick, so the list's
     * item click listener runs as it would for a real tap, with id 0.
     */
    private static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    @Test
    public void visitedPageIsSuggestedOpenedAndListed() {
        App app = new App();
        app.type("example.com/");
        // Gives the first visited page the title "Example Domain", which the fragment typed later
        // has to match.
        app.chrome().onReceivedTitle(app.webView(), "Example Domain");
        app.type("news.example.org");

        EditText address = app.activity.findViewById(R.id.address);
        ListView list = app.activity.findViewById(R.id.suggestions);
        address.requestFocus();
        // "mple dom" matches "Example Domain" even though it starts mid-word and has a lower-case
        // 'd'.
        address.setText("mple dom");
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("Example Domain", ((HistoryEntry) list.getAdapter().getItem(0)).getTitle());
        list.getAdapter().getView(0, null, list).findViewById(R.id.w).performClick();
        assertEquals("http://example.com/", address.getText().toString());

        tapRow(list, 0);
        assertEquals("http://example.com/", app.webView().getUrl());
        assertEquals(View.GONE, list.getVisibility());

        app.menu(R.string.history);
        assertTrue(app.html().contains("<a href=\"http://example.com/\">Example Domain</a>"));
    }

    @Test
    public void clipboardTextIsOfferedOnce() {
        App app = new App();
        ClipboardManager clipboard = (ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "copied words"));
        EditText address = app.activity.findViewById(R.id.address);
        ListView list = app.activity.findViewById(R.id.suggestions);
        address.requestFocus();
        // On focus the copied text appears as the first suggestion's title, before anything is
        // typed.
        assertEquals("copied words", ((HistoryEntry) list.getAdapter().getItem(0)).getTitle());
        tapRow(list, 0);
        // Tapping the clipboard row searches the copied text, with the space encoded as '+'.
        assertTrue(app.webView().getUrl().endsWith("q=copied+words"));

        address.requestFocus();
        // A second focus with the same clipboard content offers nothing.
        assertEquals(0, list.getAdapter().getCount());
    }
}
