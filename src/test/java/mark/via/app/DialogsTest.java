/*
 * Robolectric tests of the app's dialogs for JavaScript alerts and prompts, HTTP login,
 * certificate errors and location requests. Each test opens a dialog by calling the current tab's
 * WebChromeClient or WebViewClient directly. It then reads and taps views of the latest dialog
 * through AppResources ids and checks which callbacks fired, and in what order, through the calls
 * list.
 */
package mark.via.app;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.dialog.AppResources;
import mark.via.settings.BrowserSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSignatureChecker.class)
public class DialogsTest {
    /**
     * Records every callback in the order it fired, across the whole test.
     */
    private final List<String> calls = new ArrayList<>();

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static void tap(int id) {
        dialog().findViewById(id).performClick();
    }

    private static String text(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    /**
     * Logs each JavaScript result as it completes, for example "result true" for a confirmed
     * alert.
     */
    private final JsResult.ResultReceiver receiver = new JsResult.ResultReceiver() {
        @Override
        public void onJsResultComplete(JsResult result) {
            calls.add("result " + result.getResult());
        }
    };

    @Test
    public void alertAndPrompt() {
        App app = new App();
        JsResult alert = new JsResult(receiver);
        app.chrome().onJsAlert(app.webView(), "http://example.com/", "Hello there", alert);
        assertEquals("The page says", text(AppResources.Id.tv_dialog_title));
        assertEquals("Hello there", text(AppResources.Id.tv_dialog_msg));
        tap(AppResources.Id.tv_dialog_btn_positive);
        assertEquals(List.of("result true"), calls);

        JsPromptResult prompt = new JsPromptResult(receiver);
        app.chrome().onJsPrompt(app.webView(), "http://example.com/", "Your name?", "anon", prompt);
        assertEquals("Your name?", text(AppResources.Id.dialog_hint));
        ((EditText) dialog().findViewById(AppResources.Id.dialog_title_edit)).setText("Ada");
        tap(AppResources.Id.dialog_btn_positive);
        assertEquals("Ada", prompt.getStringResult());
    }

    @Test
    public void loginAndCertificateNeedOk() {
        App app = new App();
        HttpAuthHandler login = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                calls.add("login " + username + " " + password);
            }
        };
        // The first login is submitted with a user name only, and the assertion shows proceed was
        // not called.
        app.client().onReceivedHttpAuthRequest(app.webView(), login, "example.com", "realm");
        ((EditText) dialog().findViewById(AppResources.Id.dialog_title_edit)).setText("ada");
        tap(AppResources.Id.dialog_btn_positive);
        assertTrue(calls.isEmpty());
        app.client().onReceivedHttpAuthRequest(app.webView(), login, "example.com", "realm");
        ((EditText) dialog().findViewById(AppResources.Id.dialog_title_edit)).setText("ada ");
        ((EditText) dialog().findViewById(AppResources.Id.dialog_msg_edit)).setText("secret");
        tap(AppResources.Id.dialog_btn_positive);
        // The name was entered as "ada " yet arrives as "ada", so the name is trimmed before
        // proceed.
        assertEquals(List.of("login ada secret"), calls);

        SslErrorHandler certificate = new SslErrorHandler() {
            @Override
            public void proceed() {
                calls.add("proceed");
            }

            @Override
            public void cancel() {
                calls.add("cancel");
            }
        };
        // A null SslError is enough to open the dialog; the negative button cancels and the
        // positive one proceeds.
        app.client().onReceivedSslError(app.webView(), certificate, null);
        tap(AppResources.Id.tv_dialog_btn_negative);
        app.client().onReceivedSslError(app.webView(), certificate, null);
        tap(AppResources.Id.tv_dialog_btn_positive);
        assertEquals(List.of("login ada secret", "cancel", "proceed"), calls);
    }

    @Test
    public void deniedLocationInNightColours() {
        App app = new App();
        // Night mode is saved before the prompt opens, so the dialog is built in night colours.
        PreferenceManager.getDefaultSharedPreferences(app.activity).edit().putBoolean(BrowserSettings.NIGHT_MODE, true).commit();
        app.chrome().onGeolocationPermissionsShowPrompt("http://maps.example", new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                calls.add(origin + " " + allow);
            }
        });
        assertEquals(app.activity.getColor(AppResources.Color.z_text_color_night),
                ((TextView) dialog().findViewById(AppResources.Id.tv_dialog_title)).getCurrentTextColor());
        assertEquals("Deny", text(AppResources.Id.tv_dialog_btn_negative));
        // The negative button answers the origin with allow false.
        tap(AppResources.Id.tv_dialog_btn_negative);
        assertEquals(List.of("http://maps.example false"), calls);
    }
}
