/*
 * Builds the app's message and input dialogs and answers a few platform questions. The confirm,
 * message and choice helpers form a chain: showConfirmDialog resolves string resources,
 * showMessageDialog adds the system OK and Cancel labels, and showChoiceDialog builds the one
 * MessageDialog. The input and login helpers build an InputDialog the same way, and every dialog
 * takes night mode from BrowserSettings when shown. Other helpers read the clipboard, check the
 * locale's country and map webkit resources to Android permissions.
 */
package mark.via.util;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.PermissionRequest;

import java.util.Locale;

import app.dialog.InputDialog;
import app.dialog.MessageDialog;
import mark.via.settings.BrowserSettings;

public class DialogUtils {
    /**
     * Google's Hong Kong domain where google.com can't be reached.
     */
    public static boolean useHkDomain() {
        // Decided only by the default locale's country code. For example, zh_CN gives true and
        // zh_TW gives false.
        return "CN".equals(Locale.getDefault().getCountry());
    }

    /**
     * The clipboard's text, or "".
     */
    public static String getCurrentText(Context context) {
        // Each missing link gives "" instead of null: no clipboard service, no clip, an empty
        // clip, or a first item with no text, such as one holding only a uri.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
            return "";
        }
        // Only the first item is read, and toString turns styled text into plain text.
        return clip.getItemAt(0).getText().toString();
    }

    public static void showConfirmDialog(Context context, int title, int message, View.OnClickListener okListener, View.OnClickListener cancelListener) {
        // title and message here are string resource ids, resolved before passing them on.
        showMessageDialog(context, context.getString(title), context.getString(message), okListener, cancelListener);
    }

    public static void showMessageDialog(Context context, String title, String message, View.OnClickListener okListener, View.OnClickListener cancelListener) {
        showChoiceDialog(context, title, message, context.getString(android.R.string.ok), okListener,
                context.getString(android.R.string.cancel), cancelListener);
    }

    public static void showChoiceDialog(Context context, String title, String message, String positive, View.OnClickListener positiveListener,
                                        String negative, View.OnClickListener negativeListener) {
        // Night mode is read from the settings each time a dialog is built, so the dialog follows
        // the current setting.
        new MessageDialog(context).build()
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, positiveListener)
                .setNegativeButton(negative, negativeListener)
                .setNightMode(BrowserSettings.getInstance(context).isNightMode())
                .show();
    }

    public static void showInputDialog(Context context, String title, String message, String text,
                                       InputDialog.InputConfirmListener listener, View.OnClickListener cancelListener) {
        new InputDialog(context).build()
                .setTitle(title)
                .setMessage(message)
                .setTitleHint("", text)
                .setPositiveButton(context.getString(android.R.string.ok), listener)
                .setNegativeButton(context.getString(android.R.string.cancel), cancelListener)
                .setNightMode(BrowserSettings.getInstance(context).isNightMode())
                .show();
    }

    public static void showLoginDialog(Context context, String title, String nameHint, String name, String passwordHint, String password,
                                       InputDialog.InputConfirmListener listener, View.OnClickListener cancelListener, int passwordLevel) {
        new InputDialog(context).build()
                .setTitle(title)
                .setTitleHint(nameHint, name)
                .setMessageHint(passwordHint, password)
                .setPasswordLevel(passwordLevel)
                .setPositiveButton(context.getString(android.R.string.ok), listener)
                .setNegativeButton(context.getString(android.R.string.cancel), cancelListener)
                .setNightMode(BrowserSettings.getInstance(context).isNightMode())
                .show();
    }

    /**
     * Whether the app holds the Android permissions that a page's webkit resources need.
     */
    public static boolean hasPermission(Context context, String[] resources) {
        // An empty array returns true, because no check can fail.
        for (String resource : resources) {
            String permission;
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                permission = Manifest.permission.CAMERA;
            } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                permission = Manifest.permission.RECORD_AUDIO;
            } else {
                // Any resource other than video or audio capture makes the whole answer false,
                // even when the rest are granted. For example, {VIDEO_CAPTURE, PROTECTED_MEDIA_ID}
                // gives false.
                return false;
            }
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        // Reached only when every resource mapped to a permission that is granted. For example,
        // video and audio capture together need both CAMERA and RECORD_AUDIO.
        return true;
    }
}
