/*
 * Exercises tabs and the WebView callbacks that act on them. It covers the new-tab button and
 * clicks on the tab strip, closing a tab with a touch on its title, windows opened by a page, the
 * long-press link menu, vertical swipes that toggle the toolbar, full-screen custom views, and
 * file choosers for both callback styles. The touch method builds synthetic events stamped with
 * the current uptime. Tests that rely on posted work advance Robolectric's main looper themselves.
 */
package mark.via.app;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.dialog.AppResources;
import mark.via.download.TabManager;
import vianext.invisible.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSignatureChecker.class)
public class TabsTest {
    /**
     * Down time and event time are both now and the meta state is 0; the events are handed out and
     * not recycled.
     */
    private static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    @Test
    public void opensSwitchesAndClosesTabs() {
        App app = new App();
        LinearLayout strip = app.activity.findViewById(R.id.tab_strip);
        WebView first = app.webView();
        app.activity.findViewById(R.id.new_tab).performClick();
        // The strip holds one child per tab, so it has two after the new-tab button.
        assertEquals(2, strip.getChildCount());
        WebView second = app.webView();
        assertNotSame(first, second);

        // Clicking the first title makes its WebView current again.
        strip.getChildAt(0).performClick();
        assertSame(first, app.webView());

        TextView secondTitle = (TextView) strip.getChildAt(1);
        // An UP event at x 10000 on the second title closes that tab, without any click on it.
        secondTitle.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10000, 1));
        assertEquals(1, strip.getChildCount());
        // The closed tab's WebView is destroyed, and the current tab stays the first one.
        assertTrue(shadowOf(second).wasDestroyCalled());
        assertSame(first, app.webView());
    }

    @Test
    public void pageWindowOpensInNewTab() {
        App app = new App();
        WebView page = app.webView();
        // WebViewTransport is an inner class, so it needs a WebView instance to create it.
        WebView.WebViewTransport transport = page.new WebViewTransport();
        final List<Message> sent = new ArrayList<>();
        // The handler runs on the main looper and collects the result message when the app sends
        // it; what is 1 and obj is the transport.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                sent.add(msg);
            }
        }, 1, transport);
        // This is not a dialog and is a user gesture.
        app.chrome().onCreateWindow(page, false, true, message);
        // Runs the posted message so that sent is filled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sent.size());
        assertNotSame(page, app.webView());
        // The transport was given the new tab's WebView before the message was sent.
        assertSame(app.webView(), transport.getWebView());
        assertEquals(2, ((LinearLayout) app.activity.findViewById(R.id.tab_strip)).getChildCount());
    }

    @Test
    public void longPressOnLinkOpensMenu() {
        App app = new App();
        WebView page = app.webView();
        // The hit test result makes the press land on an anchor with this URL.
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://example.com/link"));
        page.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 20, 30));
        // A DOWN with no UP, then one second of looper time, is long enough for the long-press
        // timeout to fire and open the link menu.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        app.tapMenuItem(R.string.copy_link);
        ClipboardManager clipboard = (ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://example.com/link", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The confirmation text is read from the app's message view.
        TextView toast = app.activity.findViewById(AppResources.Id.message_textview);
        assertEquals("Link copied", toast.getText().toString());

        // The UP ends the first press, so the next DOWN starts a new long press.
        page.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 20, 30));
        page.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 20, 30));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        app.tapMenuItem(R.string.open_in_new_tab);
        assertEquals("http://example.com/link", app.webView().getUrl());
        assertNotSame(page, app.webView());
    }

    @Test
    public void verticalSwipesHideAndShowToolbar() {
        App app = new App();
        View toolbar = app.activity.findViewById(R.id.toolbar);
        WebView page = app.webView();
        page.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 500));
        // Moving the finger from y 500 to y 300, 200 pixels upward, hides the toolbar.
        page.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 300));
        assertEquals(View.GONE, toolbar.getVisibility());
        // Moving back down to y 500 shows it again.
        page.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 500));
        assertEquals(View.VISIBLE, toolbar.getVisibility());
    }

    @Test
    public void customViewShowsAndHides() {
        App app = new App();
        // An array, so the anonymous callback can set a flag the test reads.
        final boolean[] hidden = {false};
        View video = new View(app.activity);
        app.chrome().onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
                hidden[0] = true;
            }
        });
        View frame = app.activity.findViewById(R.id.fullscreen);
        // The custom view is put into the full-screen frame, and the frame becomes visible.
        assertSame(frame, video.getParent());
        assertEquals(View.VISIBLE, frame.getVisibility());
        app.chrome().onHideCustomView();
        assertNull(video.getParent());
        assertEquals(View.GONE, frame.getVisibility());
        // Hiding detaches the view, hides the frame and calls the callback.
        assertTrue(hidden[0]);
    }

    @Test
    public void chosenFileReachesTheChooser() {
        App app = new App();
        final List<Object> received = new ArrayList<>();
        // The chooser parameters are null here.
        app.chrome().onShowFileChooser(app.webView(), new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                received.add(value);
            }
        }, null);
        Uri file = Uri.parse("content://files/1");
        Intent chooser = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // An OK result whose data is a single URI reaches the callback as a one-element array.
        shadowOf(app.activity).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, (Uri[]) received.get(0));

        ((TabManager.ChromeClient) app.chrome()).openFileChooser(new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri value) {
                received.add(value);
            }
        });
        chooser = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        // Cancelling with no data still calls the callback, with null.
        shadowOf(app.activity).receiveResult(chooser, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(2, received.size());
        assertNull(received.get(1));
    }
}
