/*
 * Callback contract between a tab's web content and the browser UI that hosts it. It covers page,
 * title and load progress, fullscreen custom views, file choosers, new and closed windows,
 * downloads, tab switching and closing, touches and toolbar visibility. Implementers also supply
 * the current view, the activity, the favicon and a video loading view on request.
 */
package mark.via.download;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public interface BrowserController {
    View getCurrentView();

    Bitmap getIcon();

    Activity getActivity();

    void onPageFinished(WebView tab, String url);

    void onReload();

    void onRefresh();

    void onTitleReceived(String title, String url);

    void onProgressChanged(int progress);

    void onHideCustomView();

    void onShowCustomView(View view, int requestedOrientation);

    void onShowCustomViewCallback(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback);

    void onCloseWindow();

    void onOpenFile(ValueCallback<Uri> callback);

    /**
     * Takes the multi-Uri callback with chooser parameters, while onOpenFile takes a single-Uri
     * callback.
     */
    void onShowFileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams param);

    void onSetProgress(int progress);

    void onSetIcon(int rid);

    void onSizeChanged(int w, int h);

    void onCreateWindow(boolean userGesture, Message resultMsg);

    void onDownload(String url, String userAgent);

    void onStop();

    View getVideoLoadingProgressView();

    void loadAssetPage(WebView webView, String page);

    void updateToolbar();

    void onTabChanged(int tabId);

    void onLongPress();

    void closeTab(int tabId);

    void onTabClick(View view, int tabId);

    void onTouchDown(int x, int y);

    void showToolbar();

    void hideToolbar();
}
