/*
 * Runs the browser's single screen: it wires the toolbar, address bar and suggestion list, and
 * keeps a list of TabManager objects, exactly one of which is current. It implements
 * BrowserController, whose callbacks report titles, progress, new windows, fullscreen views, file
 * requests and downloads. Those callbacks refresh the toolbar, feed the suggestion store and open
 * or close tabs. Typed text goes through openInput to the current tab, either as an address or
 * appended to a search url. loadAssetPage builds the built-in pages by filling an asset template
 * with list items. A fullscreen view and each file request keep their callback in a field until
 * the matching hide or activity result answers it. onCreate must run first, because it opens the
 * first tab and most later methods read currentTab without a null check.
 */
package mark.via.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.dialog.KeyboardVisibilityHelper;
import app.dialog.PopupMenu;
import app.dialog.ProgressAnimator;
import app.dialog.SignatureChecker;
import app.dialog.ToastView;
import common.lib.base.util.AppUtils;
import mark.via.config.AppConstants;
import mark.via.config.SiteCatalog;
import mark.via.core.store.SuggestionStore;
import mark.via.download.BrowserController;
import mark.via.download.TabManager;
import mark.via.model.HistoryEntry;
import mark.via.settings.BrowserSettings;
import mark.via.suggest.SuggestAdapter;
import mark.via.util.FolderUrls;
import mark.via.util.UrlChecks;
import mark.via.util.WebUtils;
import vianext.invisible.R;

/**
 * The launcher activity: the toolbar, the tabs (one TabManager each) and what they hand to the browser.
 */
public class BrowserActivity extends Activity implements BrowserController {
    /**
     * Request code for the file chooser; onActivityResult ignores results that carry any other
     * code.
     */
    private static final int REQUEST_FILE = 1;

    /**
     * Kept in the same order as the strip's title views, because newTab appends to both. closeTab
     * relies on this order when it picks the neighbour of a closed tab.
     */
    private final List<TabManager> tabs = new ArrayList<>();
    /**
     * Set only by switchTo. Once onCreate has run it is never null, and closeTab always leaves it
     * pointing at a tab that is still in the list.
     */
    private TabManager currentTab;
    /**
     * Ids only count up and are never reused, so an id still names the same tab after other tabs
     * close; findTab looks tabs up by it.
     */
    private int nextTabId = 0;

    private View toolbar;
    private EditText addressBar;
    private View backButton;
    private View forwardButton;
    private LinearLayout tabStrip;
    private FrameLayout contentFrame;
    private FrameLayout fullscreenFrame;
    private ListView suggestionList;
    private ProgressAnimator progressAnimator;
    private SuggestAdapter suggestAdapter;
    private SuggestionStore suggestionStore;

    /**
     * A non-null value means a fullscreen view is showing. onShowCustomViewCallback and
     * onHideCustomView both test this field.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Pending answers for the file chooser, each kept until onActivityResult delivers a result and
     * clears it.
     */
    private ValueCallback<Uri> fileCallback;
    private ValueCallback<Uri[]> filesCallback;
    /**
     * Position of the last touch-down, where the long-press menu is shown.
     */
    private int touchX;
    private int touchY;
    /**
     * True while the reported progress is below 100; onReload reads it to decide between stop and
     * reload.
     */
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SignatureChecker.verifySignature(this);
        setContentView(R.layout.browser);
        toolbar = findViewById(R.id.toolbar);
        addressBar = findViewById(R.id.address);
        backButton = findViewById(R.id.back);
        forwardButton = findViewById(R.id.forward);
        tabStrip = findViewById(R.id.tab_strip);
        contentFrame = findViewById(R.id.content);
        fullscreenFrame = findViewById(R.id.fullscreen);
        suggestionList = findViewById(R.id.suggestions);
        progressAnimator = new ProgressAnimator(findViewById(R.id.progress));
        suggestionStore = SuggestionStore.getInstance(this);
        suggestAdapter = new SuggestAdapter(this);
        suggestionList.setAdapter(suggestAdapter);

        // A single listener serves all five toolbar buttons and dispatches on the clicked view's
        // id.
        View.OnClickListener buttons = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.back) {
                    currentTab.goBack();
                } else if (v.getId() == R.id.forward) {
                    currentTab.goForward();
                } else if (v.getId() == R.id.reload) {
                    onReload();
                } else if (v.getId() == R.id.new_tab) {
                    newTab(null);
                } else if (v.getId() == R.id.menu) {
                    showMenu(v);
                }
            }
        };
        for (int id : new int[]{R.id.back, R.id.forward, R.id.reload, R.id.new_tab, R.id.menu}) {
            findViewById(id).setOnClickListener(buttons);
        }
        // Every editor action, whatever its action id, opens the current text; returning true
        // consumes the event.
        addressBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                openInput(v.getText().toString());
                return true;
            }
        });
        // Gaining focus offers the current page as the first suggestion, while losing focus hides
        // the list and empties it.
        addressBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    suggestAdapter.addCurrentPage();
                    suggestionList.setVisibility(View.VISIBLE);
                } else {
                    hideSuggestions();
                }
            }
        });
        addressBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filtering happens only while the bar has focus. updateToolbar writes the url
                // only when the bar has no focus, so its text changes never open the list.
                // Emptying the text leaves the list as it is.
                if (addressBar.hasFocus() && s.length() > 0) {
                    suggestAdapter.filter(s.toString());
                    suggestionList.setVisibility(View.VISIBLE);
                }
            }
        });
        suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getRecord can return null, so a tap on such a row does nothing.
                HistoryEntry entry = suggestAdapter.getRecord(position);
                if (entry != null) {
                    // the clipboard's row holds its text in the title
                    openInput(entry.getIconRes() == R.drawable.v ? entry.getTitle() : entry.getUrl());
                }
            }
        });
        // This click only copies the row's tagged text into the bar and moves the cursor to its
        // end, without opening it, so the user can edit it first.
        suggestAdapter.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addressBar.setText((String) v.getTag());
                addressBar.setSelection(addressBar.length());
            }
        });
        // When the keyboard is dismissed, the suggestion list is hidden as well.
        new KeyboardVisibilityHelper().setListener(new KeyboardVisibilityHelper.KeyboardListener() {
            @Override
            public void onKeyboardStateChanged(boolean isShow) {
                if (!isShow) {
                    hideSuggestions();
                }
            }
        }).attach(this, findViewById(android.R.id.content), 200);

        // The activity starts with one tab that has a null url.
        newTab(null);
    }

    /**
     * Gives the tab the next id, appends it to the list, the content frame and the tab strip, then
     * makes it current. The tab is returned so that onCreateWindow can hand its WebView to the
     * page that asked.
     */
    private TabManager newTab(String url) {
        TabManager tab = new TabManager(this, url);
        tab.setTabId(nextTabId++);
        tabs.add(tab);
        contentFrame.addView(tab.getContainer());
        tabStrip.addView(tab.getTabTitleView());
        switchTo(tab);
        return tab;
    }

    /**
     * Every other tab is hidden and deactivated before the target is shown and activated, so only
     * one tab is visible and active.
     */
    private void switchTo(TabManager tab) {
        currentTab = tab;
        for (TabManager other : tabs) {
            if (other != tab) {
                other.hide();
                other.deactivate();
            }
        }
        tab.show();
        tab.activate();
    }

    /**
     * Linear search by id; it returns null for an id whose tab has already closed.
     */
    private TabManager findTab(int tabId) {
        for (TabManager tab : tabs) {
            if (tab.getTabId() == tabId) {
                return tab;
            }
        }
        return null;
    }

    /**
     * Trims the text, then either sends it to the current tab as it is or turns it into a search.
     * For example, "example.com" passes isUrl and is navigated to as typed, while "cats dogs"
     * becomes googleSearchUrl plus the encoded words. Blank text navigates nowhere, but it still
     * drops focus and hides the list.
     */
    private void openInput(String text) {
        text = text.trim();
        if (!text.isEmpty()) {
            currentTab.navigate(WebUtils.isUrl(text) ? text : AppConstants.googleSearchUrl + FolderUrls.encodeUrl(text));
        }
        addressBar.clearFocus();
        hideSuggestions();
    }

    /**
     * Hides the list and empties the adapter, so the next focus starts fresh.
     */
    private void hideSuggestions() {
        suggestionList.setVisibility(View.GONE);
        suggestAdapter.clear();
    }

    /**
     * The last branch handles page_resources and any other item id.
     */
    private void showMenu(View anchor) {
        new PopupMenu(this).build()
                .setNightMode(BrowserSettings.getInstance(this).isNightMode())
                .setItems(R.string.new_tab, R.string.history, R.string.page_log, R.string.page_resources)
                .setOnItemClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getId() == R.string.new_tab) {
                            newTab(null);
                        } else if (v.getId() == R.string.history) {
                            loadAssetPage(currentTab.getCurrentWebView(), "history.html");
                        } else if (v.getId() == R.string.page_log) {
                            loadAssetPage(currentTab.getCurrentWebView(), "log.html");
                        } else {
                            loadAssetPage(currentTab.getCurrentWebView(), "res.html");
                        }
                    }
                })
                .showBelow(anchor);
    }

    /**
     * Only the url is HTML-escaped here, and the link text is inserted as given, so callers pass
     * text that is already markup.
     */
    private static String listItem(String url, String html) {
        return "<li><a href=\"" + TextUtils.htmlEncode(url) + "\">" + html + "</a></li>\n";
    }

    /**
     * homepage, history, log and res pages are built from their asset template, with list items
     * put in place of every "<!--items-->" marker. Any other page loads straight from its asset
     * url. The base url is the asset folder, so relative links in the template resolve to assets,
     * and the history entry gets the page's own asset url.
     */
    @Override
    public void loadAssetPage(WebView webView, String page) {
        StringBuilder items = new StringBuilder();
        if (page.equals("homepage.html")) {
            // The desktop list is used when the smallest screen width is at least 600 dp, or when
            // the home style setting is 2.
            boolean desktop = AppUtils.isSimpleHome(this) || BrowserSettings.getInstance(this).getHomeStyle() == 2;
            for (HistoryEntry entry : SiteCatalog.getRecommendedSites(desktop)) {
                items.append(listItem(entry.getUrl(), TextUtils.htmlEncode(entry.getTitle())));
            }
        } else if (page.equals("history.html")) {
            // Asks the store with an empty query and a limit of 100 entries.
            for (HistoryEntry entry : suggestionStore.search("", 100)) {
                items.append(listItem(entry.getUrl(), TextUtils.htmlEncode(entry.getTitle())));
            }
        } else if (page.equals("log.html") || page.equals("res.html")) {
            // log.html lists the current tab's getHistory and res.html its getClosedHistory; each
            // entry's content becomes the link text.
            for (HistoryEntry entry : page.equals("log.html") ? currentTab.getHistory() : currentTab.getClosedHistory()) {
                items.append(listItem(entry.getUrl(), entry.getContent()));
            }
        } else {
            webView.loadUrl(UrlChecks.ASSET_URL + page);
            return;
        }
        // The whole template is read into memory before the replacement. If anything fails, the
        // stack trace is printed and the WebView keeps whatever it showed.
        try {
            InputStream in = getAssets().open(page);
            byte[] bytes = new byte[in.available()];
            in.read(bytes);
            in.close();
            String html = new String(bytes, "UTF-8").replace("<!--items-->", items);
            webView.loadDataWithBaseURL(UrlChecks.ASSET_URL, html, "text/html", "utf-8", UrlChecks.ASSET_URL + page);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The address text is left alone while the bar has focus, so page events never overwrite what
     * the user is typing. The back and forward buttons follow the current tab's history.
     */
    @Override
    public void updateToolbar() {
        if (currentTab != null) {
            if (!addressBar.hasFocus()) {
                addressBar.setText(currentTab.getCurrentUrl());
            }
            backButton.setEnabled(currentTab.canGoBack());
            forwardButton.setEnabled(currentTab.canGoForward());
        }
    }

    @Override
    public void onTabChanged(int tabId) {
        updateToolbar();
    }

    /**
     * Clicks that carry an id of a tab already closed are ignored.
     */
    @Override
    public void onTabClick(View view, int tabId) {
        TabManager tab = findTab(tabId);
        if (tab != null) {
            switchTo(tab);
        }
    }

    /**
     * Removes the tab's views and its list entry. If no tab is left, a fresh one opens. If the
     * closed tab was current, the tab that moved into its index becomes current, or the new last
     * tab. For example, with tabs [A, B, C], closing B at index 1 selects C, and closing C at
     * index 2 gives min(2, 1) = 1, which selects B. Closing a tab that is not current leaves
     * currentTab unchanged.
     */
    @Override
    public void closeTab(int tabId) {
        TabManager tab = findTab(tabId);
        if (tab == null) {
            return;
        }
        // The index is taken before the removal, because that is the slot the next tab moves into.
        int index = tabs.indexOf(tab);
        tab.destroyAll();
        contentFrame.removeView(tab.getContainer());
        tabStrip.removeView(tab.getTabTitleView());
        tabs.remove(tab);
        if (tabs.isEmpty()) {
            newTab(null);
        } else if (tab == currentTab) {
            switchTo(tabs.get(Math.min(index, tabs.size() - 1)));
        }
    }

    /**
     * Opens an empty tab, puts its WebView into the transport and only then sends the message, so
     * the page that asked for the window gets that WebView.
     */
    @Override
    public void onCreateWindow(boolean userGesture, Message resultMsg) {
        TabManager tab = newTab("");
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(tab.getCurrentWebView());
        resultMsg.sendToTarget();
    }

    @Override
    public void onTouchDown(int x, int y) {
        touchX = x;
        touchY = y;
    }

    /**
     * Only links, whether text anchors or image anchors, get a menu; any other hit type, or no
     * result, is ignored. getExtra holds the link's url.
     */
    @Override
    public void onLongPress() {
        WebView.HitTestResult result = currentTab.getCurrentWebView().getHitTestResult();
        if (result == null || (result.getType() != WebView.HitTestResult.SRC_ANCHOR_TYPE
                && result.getType() != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
            return;
        }
        final String link = result.getExtra();
        final boolean nightMode = BrowserSettings.getInstance(this).isNightMode();
        new PopupMenu(this).build()
                .setNightMode(nightMode)
                .setItems(R.string.open_in_new_tab, R.string.copy_link)
                .setOnItemClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getId() == R.string.open_in_new_tab) {
                            newTab(link);
                        } else {
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            // The link serves as both the clip's label and its text.
                            clipboard.setPrimaryClip(ClipData.newPlainText(link, link));
                            new ToastView(BrowserActivity.this, getString(R.string.link_copied), null, null, nightMode);
                        }
                    }
                })
                .showAt(touchX, touchY);
    }

    @Override
    public void showToolbar() {
        toolbar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideToolbar() {
        toolbar.setVisibility(View.GONE);
    }

    /**
     * A view shown this way has no callback, so onHideCustomView only removes it.
     */
    @Override
    public void onShowCustomView(View view, int requestedOrientation) {
        onShowCustomViewCallback(view, requestedOrientation, null);
    }

    /**
     * Only one custom view can show at a time. A second request is refused by calling its
     * callback's onCustomViewHidden straight away, and the view on screen stays.
     */
    @Override
    public void onShowCustomViewCallback(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
        if (customView != null) {
            if (callback != null) {
                callback.onCustomViewHidden();
            }
            return;
        }
        customView = view;
        customViewCallback = callback;
        fullscreenFrame.addView(view);
        fullscreenFrame.setVisibility(View.VISIBLE);
        setRequestedOrientation(requestedOrientation);
    }

    /**
     * Does nothing if no view is showing. The callback is told and cleared after the view is
     * removed, so it fires at most once.
     */
    @Override
    public void onHideCustomView() {
        if (customView == null) {
            return;
        }
        fullscreenFrame.removeView(customView);
        fullscreenFrame.setVisibility(View.GONE);
        customView = null;
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }
    }

    /**
     * Asks a chooser for openable content of any type. The answer arrives in onActivityResult
     * under REQUEST_FILE.
     */
    private void chooseFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(Intent.createChooser(intent, null), REQUEST_FILE);
    }

    @Override
    public void onOpenFile(ValueCallback<Uri> callback) {
        fileCallback = callback;
        chooseFile();
    }

    @Override
    public void onShowFileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams param) {
        filesCallback = callback;
        chooseFile();
    }

    /**
     * A cancelled pick, or one without data, delivers null. Both pending callbacks are answered
     * and cleared, so each fires exactly once; the multi-file callback gets a one-element array,
     * or null.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_FILE) {
            return;
        }
        Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
        if (fileCallback != null) {
            fileCallback.onReceiveValue(uri);
            fileCallback = null;
        }
        if (filesCallback != null) {
            filesCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
            filesCallback = null;
        }
    }

    /**
     * A title is stored only when the url is non-null, the title is non-empty and the url is not
     * one of the app's own asset pages, so built-in pages stay out of history.
     */
    @Override
    public void onTitleReceived(String title, String url) {
        if (url != null && !TextUtils.isEmpty(title) && !UrlChecks.isWhitelisted(this, url)) {
            suggestionStore.add(title, url);
        }
    }

    /**
     * For example, 45 marks the page as loading and the reload button stops it, while 100 clears
     * the flag and the button reloads.
     */
    @Override
    public void onSetProgress(int progress) {
        loading = progress < 100;
        progressAnimator.setProgress(progress);
    }

    @Override
    public void onProgressChanged(int progress) {
        onSetProgress(progress);
    }

    @Override
    public void onPageFinished(WebView tab, String url) {
        updateToolbar();
    }

    @Override
    public void onReload() {
        if (loading) {
            currentTab.stopLoading();
        } else {
            currentTab.reloadCurrent();
        }
    }

    @Override
    public void onRefresh() {
        currentTab.refreshSettings();
    }

    /**
     * Goes through closeTab, so closing the last window still leaves a fresh tab behind.
     */
    @Override
    public void onCloseWindow() {
        closeTab(currentTab.getTabId());
    }

    /**
     * The resource becomes the address bar's left drawable; 0 leaves the other sides empty.
     */
    @Override
    public void onSetIcon(int rid) {
        addressBar.setCompoundDrawablesWithIntrinsicBounds(rid, 0, 0, 0);
    }

    @Override
    public void onSizeChanged(int w, int h) {
        updateToolbar();
    }

    /**
     * Passes no content disposition or mime type, and askServer true, so DownloadTask names the
     * file from the server's answer.
     */
    @Override
    public void onDownload(String url, String userAgent) {
        WebUtils.startDownload(this, url, userAgent, null, null, true);
    }

    @Override
    public View getCurrentView() {
        return currentTab.getCurrentWebView();
    }

    @Override
    public Bitmap getIcon() {
        return currentTab.getFavicon();
    }

    /**
     * Each call builds a new ProgressBar.
     */
    @Override
    public View getVideoLoadingProgressView() {
        return new ProgressBar(this);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * WebView timers are process-wide, so pausing them through the current tab covers all tabs.
     * onResume resumes the timers the same way and then only the current tab.
     */
    @Override
    protected void onPause() {
        super.onPause();
        for (TabManager tab : tabs) {
            tab.pauseAll();
        }
        currentTab.pauseTimers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentTab.resumeTimers();
        currentTab.resumeAll();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
