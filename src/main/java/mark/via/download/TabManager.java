/*
 * Keeps a chain of WebViews inside one FrameLayout that acts as a single browser tab, and walks
 * back and forward through that chain. Each http(s) address passed to navigate gets a new WebView
 * with the next integer id, and any WebViews ahead of the current one are destroyed first. goBack
 * and goForward step through the view's own history first, then switch to a neighbouring WebView
 * in the chain. PageClient and ChromeClient handle the WebView callbacks: request filtering and
 * logging, dialogs, user-agent overrides, and host tracking stored in TabState tags. TabView is
 * the tab-strip label, and it reports clicks and closes to the BrowserController, which is the
 * hosting activity.
 */
package mark.via.download;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import app.dialog.InputDialog.InputConfirmListener;
import app.dialog.util.ResourceUtils;
import app.dialog.util.ScreenUtils;
import mark.via.app.BrowserApp;
import mark.via.config.AppConstants;
import mark.via.model.HistoryEntry;
import mark.via.model.TabState;
import mark.via.settings.BrowserSettings;
import mark.via.util.DialogUtils;
import mark.via.util.FolderUrls;
import mark.via.util.ScriptUrls;
import mark.via.util.TrackLogger;
import mark.via.util.UrlChecks;
import mark.via.util.WebUtils;

import vianext.invisible.R;

/**
 * Every WebView created here gets the same clients, touch handling and settings from
 * configureWebView. Only the WebView under currentTabId sits in the container.
 */
public class TabManager {
    private final FrameLayout container;
    /**
     * Keys are the WebViews' own ids. They start at 0 and stay contiguous up to nextTabId - 1,
     * because navigate deletes only the ids above currentTabId and then resets nextTabId. This is
     * why size() and nextTabId can both serve as loop bounds.
     */
    private final SparseArray<WebView> webViews = new SparseArray<>();
    private int currentTabId;//当前正在显示的TabId
    /**
     * Id for the next WebView created; after navigate drops forward entries it is currentTabId + 1
     * before the new view takes it.
     */
    private int nextTabId = 0;
    private BrowserSettings settings;
    private final Activity activity;
    /**
     * Static and filled by applySettings. The constructor reads it only after configureWebView has
     * already called applySettings.
     */
    private static String homeUrl;
    private WebSettings webSettings;
    /**
     * Static; each configureWebView stores the fresh WebView's default user-agent string here
     * before applySettings changes it, so modes 0 and the default fallback start from the platform
     * string.
     */
    private static String userAgent;
    /**
     * Request log built by addLogEntry; a CopyOnWriteArrayList tolerates appends from
     * shouldInterceptRequest, which WebView calls off the UI thread, while other code reads the
     * list.
     */
    private final List<HistoryEntry> history = new CopyOnWriteArrayList<>();
    /**
     * Receives only the entries that addLogEntry classifies as resources; it has no size cap, and
     * clearHistory empties it together with history.
     */
    private final List<HistoryEntry> closedHistory = new CopyOnWriteArrayList<>();
    private final TabView tabView;
    private BrowserController controller;
    /**
     * Bitmap decoded once in the constructor and handed to tabView at the start of every page
     * load.
     */
    private Bitmap favicon;
    private final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    /**
     * Replaced by a new GestureDetector on each configureWebView, and every WebView's touch
     * listener reads this field, so all of them feed the most recent detector.
     */
    private GestureDetector detector;
	/**
	 * Set by destroyAll; isOpen reports its negation and the TabView click handler checks it.
	 */
	private boolean destroyed = false;

	/**
	 * applySettings sets 2 for the desktop user-agent mode. onPageStarted sets 3 while its mobile
	 * override is in force and turns 3 back to 0 on other hosts.
	 */
	private int uaMode = 0;
	/**
	 * Shared filter instance; applySettings refreshes it and both shouldInterceptRequest overloads
	 * query it per request.
	 */
	private AdFilter adFilter;
	private static final int sdkVersion = android.os.Build.VERSION.SDK_INT;
	/**
	 * Host of the page whose TabState value was last recorded; checkHostChange compares the next
	 * page's host against it.
	 */
	private String lastHost;

	/**
	 * TabState value last written by updateHost or checkHostChange, or -1 after a host change.
	 */
	private int lastTabId;
	/**
	 * True when updateHost must re-record the host even if the tab value has not changed.
	 */
	private boolean needsHostUpdate = true;
	/**
	 * Recomputed at every page start; when false, requests that the filter marks as blocked are
	 * still allowed through for that page.
	 */
	private boolean allowLoad = true;

	/**
	 * Builds the first WebView with id 0, puts it in the container and loads either the given url
	 * or the configured home page.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public TabManager(Activity activity, String url) {
		this.activity = activity;
		container = new FrameLayout(activity);//每个Tab的容器
		adFilter = AdFilter.getInstance(activity);
		tabView = new TabView(activity);//WebView的标签
		favicon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.z);
		// The activity must implement BrowserController; a failed cast is rethrown with a message
		// naming the activity.
		try {
			controller = (BrowserController) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement BrowserController");
		}

		// The first view takes id 0; currentTabId and nextTabId are updated before configuration
		// so that later navigate calls append after it.
		WebView webView = new WebView(activity);
		webView.setId(nextTabId);
		currentTabId = nextTabId;
		nextTabId++;
		webViews.append(currentTabId, webView);

		// configureWebView ends with applySettings, which sets settings and homeUrl; both are read
		// further down, so this call must come first.
		configureWebView(activity, webView);

		container.addView(webView, params);//加入容器
		// A blank url leaves view 0 empty. A non-blank http(s) url passed to navigate builds a
		// second view with id 1 and swaps it into the container. View 0 stays behind as an earlier
		// entry, but goBack skips it while its url is null.
		if (null != url) {
			if (!url.trim().isEmpty()) {
				navigate(url);
			}
		} else if (homeUrl.startsWith("about:home")) {
			controller.loadAssetPage(webView, "homepage.html");
		} else if (homeUrl.startsWith("about:bookmarks")) {
			controller.loadAssetPage(webView, "bookmarks.html");
		} else if (homeUrl.startsWith("about:vianext")) {
			controller.loadAssetPage(webView, "about.html");
		} else {
			navigate(homeUrl);
		}
    }

    /**
     * Called after each navigate and each chain switch. Only the shown view runs, and JavaScript
     * there follows the setting, while every other view is paused with JavaScript off. settings
     * must already be set by applySettings.
     */
    private synchronized void resumeCurrentPauseOthers() {//resume currentTab and pause other tabs
    	webViews.get(currentTabId).onResume();
    	webViews.get(currentTabId).getSettings().setJavaScriptEnabled(settings.isJavascriptEnabled());

		// Each id below nextTabId is checked with indexOfKey before use.
		for (int i = 0; i < nextTabId; i++) {
			if (webViews.indexOfKey(i) >= 0) {
				if (i != currentTabId) {
					webViews.get(i).onPause();
					webViews.get(i).getSettings().setJavaScriptEnabled(false);
				}
			}
		}
	}

	/**
	 * Pauses every view in the chain and marks the label inactive.
	 */
	public void deactivate() {
		pauseAll();
		if (tabView != null) {
			tabView.setInactive();
		}
	}

	/**
	 * resumeAll wakes only the current view, so the other views stay paused after a deactivate and
	 * activate cycle.
	 */
	public void activate() {
		resumeAll();
		if (tabView != null) {
			tabView.setActive();
		}
	}

	//pause current tab and other tabs
	public synchronized void pauseAll() {
    	// The current view is paused but keeps its JavaScript setting; only the other views have
    	// JavaScript switched off.
    	webViews.get(currentTabId).onPause();
    	for (int i = 0; i < nextTabId; i++) {
    		if (webViews.indexOfKey(i) >= 0) {
    			if (i != currentTabId) {
                    webViews.get(i).onPause();
                    webViews.get(i).getSettings().setJavaScriptEnabled(false);
    			}
    		}
    	}
	}

	/**
	 * Resumes the shown view only and reapplies its JavaScript setting from settings.
	 */
	public synchronized void resumeAll() {
    	webViews.get(currentTabId).onResume();
    	webViews.get(currentTabId).getSettings().setJavaScriptEnabled(settings.isJavascriptEnabled());
	}
	
	public int getProgress() {
		return (webViews != null) ? webViews.get(currentTabId).getProgress() : 100;
	}
	
	public synchronized void stopLoading() {
		if (webViews != null) {
			webViews.get(currentTabId).stopLoading();
		}
	}
	
	public synchronized void pauseTimers() {
		if (webViews != null) {
			webViews.get(currentTabId).pauseTimers();
		}
	}
	
	public synchronized void resumeTimers() {
		if (webViews != null) {
			webViews.get(currentTabId).resumeTimers();
		}
	}
	
	/**
	 * Asks for focus only when the view can take focus and does not already hold it.
	 */
	public void requestFocus() {
		if (webViews != null && webViews.size() > 0 && webViews.get(currentTabId) != null) {
			if (webViews.get(currentTabId).hasFocusable() && !webViews.get(currentTabId).hasFocus()) {
				webViews.get(currentTabId).requestFocus();
			}
		}
	}

	/**
	 * Bundled pages are reloaded through controller.loadAssetPage rather than WebView.reload. Any
	 * other url reloads in place, and a null url does nothing.
	 */
	public synchronized void reloadCurrent() {
		if (webViews != null && webViews.size() > 0 && webViews.get(currentTabId) != null) {
			WebView currentView = webViews.get(currentTabId);
			if (currentView != null && currentView.getUrl() != null) {
				// UrlChecks.isPage decides whether the current url is the named asset page; the
				// first match wins.
				if (UrlChecks.isPage(activity, currentView.getUrl(), "bookmarks.html") ) {
					controller.loadAssetPage(currentView, "bookmarks.html");
				} else if (UrlChecks.isPage(activity, currentView.getUrl(), "history.html") ) {
					controller.loadAssetPage(currentView, "history.html");
				} else if (UrlChecks.isPage(activity, currentView.getUrl(), "homepage.html") ) {
					controller.loadAssetPage(currentView, "homepage.html");
				} else if (UrlChecks.isPage(activity, currentView.getUrl(), "res.html") ) {
					controller.loadAssetPage(currentView, "res.html");
				} else if (UrlChecks.isPage(activity, currentView.getUrl(), "log.html") ) {
					controller.loadAssetPage(currentView, "log.html");
				} else {
					currentView.reload();
				}
			}
		}
	}
	
	public int getTabId() {
		return tabView != null ? tabView.getTabId() : 0;
	}
	
	/**
	 * Tears down every WebView in the chain. The webViews map and nextTabId are left as they are.
	 */
	public synchronized void destroyAll() {
		// Set first, so TabView clicks are ignored from this point on.
		destroyed = true;
		
		// Views are detached from the container before they are destroyed.
		container.removeAllViews();

		if (webViews != null && webViews.size() > 0) {
			for (int i = 0; i < nextTabId; i++) {
				if (webViews.indexOfKey(i) >= 0) {
					WebView currentView = webViews.get(i);
						if (currentView != null) {
						// Exceptions are caught per view, so one failing view does not stop the
						// rest from being destroyed.
						try {
							currentView.stopLoading();
							currentView.setTag(null);
							currentView.clearHistory();
							// Up to Jelly Bean MR2 the page is cleared with clearView, and on
							// later versions by loading about:blank; freeMemory is called only up
							// to KitKat.
							if (AppConstants.sdkVersion <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
								currentView.clearView();
							} else {
								currentView.loadUrl("about:blank");
							}
							if (AppConstants.sdkVersion <= Build.VERSION_CODES.KITKAT) {
								currentView.freeMemory();
							}
							currentView.removeAllViews();
							currentView.destroyDrawingCache();
							currentView.destroy();
						} catch (Exception e) {
							e.printStackTrace();
						}
        	        }
				}
				
			}
		}
	}

	public boolean isOpen() {
		return !destroyed;
	}
	
	/**
	 * Returns an empty string when there is no current view.
	 */
	public String getUserAgent() {
		return webViews.get(currentTabId) != null ? webViews.get(currentTabId).getSettings().getUserAgentString() : "";
	}

    public WebView getCurrentWebView() {
        return webViews.get(currentTabId);
    }
	
	/**
	 * Returns the label's favicon, which onPageStarted resets and onReceivedIcon replaces, not the
	 * WebView's own favicon.
	 */
	public Bitmap getFavicon() {
		return tabView.getFavicon();
	}

	/**
	 * Making the container visible also refreshes the toolbar for this tab.
	 */
	public void show() {
		if (container != null) {
			container.setVisibility(View.VISIBLE);
			controller.updateToolbar();
		}
	}
	
	/**
	 * INVISIBLE keeps the container's layout space, unlike GONE.
	 */
	public void hide() {
		if (container != null) {
			container.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Steps back within the current view's history. Once that history is used up and the view's id
	 * is above 0, it switches to an earlier WebView in the chain, and that view stays in memory.
	 */
	public void goBack() {
		if (webViews != null && webViews.size() > 0) {
			WebView currentView = webViews.get(currentTabId);
			if (currentView != null && currentView.canGoBack()) {
				currentView.goBack();
			} else if (currentView != null && currentView.getId() > 0) {
				String prevUrl = "";
				if (currentView.getUrl() != null) {
					prevUrl = currentView.getUrl();
				}
				int i;
				// find the nearest earlier tab holding a real page, skipping redirect hosts
				for (i = currentTabId - 1; i >= 0; i--) {
					WebView candidate = webViews.get(i);
					// A candidate qualifies when its url and title are set, differ and the title
					// is not empty. While the current view is still loading (progress below 100),
					// any non-null candidate goes on to the decode step.
					if (candidate != null && (currentView.getProgress() < 100 || candidate.getUrl() != null && candidate.getTitle() != null && !candidate.getUrl().equals(candidate.getTitle()) && !candidate.getTitle().equals(""))) {
						try {
							String newtitle = URLDecoder.decode(candidate.getTitle(), "utf-8");
							String newurl = URLDecoder.decode(candidate.getUrl(), "utf-8");
							// While loading, the first candidate whose title and url decode is
							// taken. A null title or a malformed percent sequence throws, is
							// caught, and the scan moves to the next lower id.
							if (currentView.getProgress() < 100) {
								break;
							}
							// Example: with views 0 to 3, current 3 and progress 100, view 2
							// holding the same url as view 3 is skipped. View 1 is chosen if its
							// decoded title and url differ and its host is neither of the two
							// excluded hosts.
							if (newtitle != null && newurl != null && !newtitle.equals(newurl) && !candidate.getUrl().equals(prevUrl) && !WebUtils.getDomain(newurl).equals("union.click.jd.com") && !WebUtils.getDomain(newurl).equals("bzclk.baidu.com")) {
								break;
							}
						} catch (Exception e) {
						}
					}
				}
				// When no candidate is found the loop ends at -1 and nothing changes. Otherwise
				// the found view replaces the container's child, gets the current settings, and
				// updates the label and the toolbar.
				if (i >= 0 && i != currentTabId) {
					currentTabId = i;
					container.removeAllViews();
					container.addView(webViews.get(currentTabId), params);
					applySettings(webViews.get(currentTabId), activity);
					container.invalidate();
					refreshTabInfo(webViews.get(currentTabId));
					resumeCurrentPauseOthers();
				}
			}
		}
	}
	
	/**
	 * Steps forward within the current view's history, or else to a later WebView in the chain,
	 * using the same candidate test as goBack. Unlike goBack, it does not skip a candidate that
	 * has the current url.
	 */
	public void goForward() {
		if (webViews != null && webViews.size() > 0) {
			WebView currentView = webViews.get(currentTabId);
			if (currentView != null && currentView.canGoForward()) {
				currentView.goForward();
			} else if (currentView != null && webViews.indexOfKey(currentView.getId() + 1) >= 0) {
				int i;
				// Ids run contiguously from 0, so size equals nextTabId and bounds the upward
				// scan.
				int size = webViews.size();
				// find the nearest later tab holding a real page, skipping redirect hosts
				for (i = currentTabId + 1; i < size; i++) {
					WebView candidate = webViews.get(i);
					if (candidate != null && (currentView.getProgress() < 100 || candidate.getUrl() != null && candidate.getTitle() != null && !candidate.getUrl().equals(candidate.getTitle()) && !candidate.getTitle().equals(""))) {
						try {
							String newtitle = URLDecoder.decode(candidate.getTitle(), "utf-8");
							String newurl = URLDecoder.decode(candidate.getUrl(), "utf-8");
							if (currentView.getProgress() < 100) {
								break;
							}
							if (newtitle != null && newurl != null && !newtitle.equals(newurl) && !WebUtils.getDomain(newurl).equals("union.click.jd.com") && !WebUtils.getDomain(newurl).equals("bzclk.baidu.com")) {
								break;
							}
						} catch (Exception e) {
						}
					}
				}
				// A scan that ran past the last id found nothing; -1 turns it into the no-switch
				// case below.
				if (i >= size) {
					i = -1;
				}
				if (i >= 0 && i != currentTabId) {
					currentTabId = i;
					container.removeAllViews();
					container.addView(webViews.get(currentTabId), params);
					applySettings(webViews.get(currentTabId), activity);
					// A view's id and its key are the same number, so this keeps currentTabId
					// unchanged.
					currentTabId = webViews.get(currentTabId).getId();
					container.invalidate();
					refreshTabInfo(webViews.get(currentTabId));
					resumeCurrentPauseOthers();
				}
			}
		}
	}

	/**
	 * Runs the same scan as goBack without its host exclusions. It compares candidates against the
	 * current url directly, treating a null url as an empty string.
	 */
	public boolean canGoBack() {
		if (webViews != null && webViews.size() > 0) {
			WebView currentView = webViews.get(currentTabId);
			if (currentView != null && currentView.canGoBack()) {
				return true;
			} else if (currentView != null && currentView.getId() > 0) {
				int i;
				for (i = currentTabId - 1; i >= 0; i--) {
					WebView candidate = webViews.get(i);
					if (candidate != null && (currentView.getProgress() < 100 || candidate.getUrl() != null && candidate.getTitle() != null && !candidate.getUrl().equals(candidate.getTitle()) && !candidate.getTitle().equals(""))) {
						try {
							String newtitle = URLDecoder.decode(candidate.getTitle(), "utf-8");
							String newurl = URLDecoder.decode(candidate.getUrl(), "utf-8");
							if (currentView.getProgress() < 100) {
								break;
							}
							if (newtitle != null && newurl != null && !newtitle.equals(newurl) && !candidate.getUrl().equals((currentView.getUrl() == null ? "" : currentView.getUrl()))) {
								break;
							}
						} catch (Exception e) {
						}
					}
				}
				// True only when the scan stopped on an earlier id.
				return i >= 0 && i != currentTabId;
			}
		}
		return false;
	}

	/**
	 * True whenever the next id exists in the chain, without goForward's candidate checks, or when
	 * the view's own history can go forward.
	 */
	public boolean canGoForward() {
		WebView currentView = webViews.get(currentTabId);
		if (currentView != null) {
			if (webViews.indexOfKey(currentView.getId() + 1) >= 0) {
				return true;
			} else if (currentView.canGoForward() ) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns an empty string when there is no current view or it has no url.
	 */
	public String getCurrentUrl() {
		return (webViews.get(currentTabId) != null && webViews.get(currentTabId).getUrl() != null) ? webViews.get(currentTabId).getUrl() : "";
	}
	
	public String getTitle() {
		return tabView.getTitle();
	}
	
	public FrameLayout getContainer() {
		return container;
	}

	public int getCurrentTabIndex() {
		return getTabIndex(getCurrentWebView());
	}

	/**
	 * Reads the TabState value from a view's tag; a null view means the current view, and a
	 * missing view gives -1.
	 */
	private int getTabIndex(WebView v) {
        WebView current = v == null ? getCurrentWebView() : v;
		if (current == null) return -1;
		TabState tabState = new TabState();
		// A view without a tag gets a fresh TabState attached, so later calls and setTabTag share
		// the same object.
		if (current.getTag() == null) {
			current.setTag(tabState);
		}else {
			try {
				// If the tag is some other type the cast fails, and the value of the fresh,
				// unattached TabState is returned.
				tabState = (TabState) current.getTag();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return tabState.getValue();
	}

	public TextView getTabTitleView() {
		return tabView.getTitleView();
	}

	public void setContainerVisibility(int visibility) {
		if (container != null) {
			container.setVisibility(visibility);
		}
	}

	public boolean handleSpecialUrl(String url) {
		url = WebUtils.normalizeUrl(url);
		if (WebUtils.isHandledExternally(activity, url)) {
			return true;
		} else if (url.startsWith("about:")) {
			if (url.equalsIgnoreCase("about:home")) {
				controller.loadAssetPage(getCurrentWebView(), "homepage.html");
				return true;
			} else if (url.equalsIgnoreCase("about:bookmarks")) {
				controller.loadAssetPage(getCurrentWebView(), "bookmarks.html");
				return true;
			} else if (url.equalsIgnoreCase("about:vianext")) {
				controller.loadAssetPage(getCurrentWebView(), "about.html");
				return true;
			}
		} else if (url.startsWith("folder://")) {
			url = url.replaceFirst("folder://", "");
			String appendix = FolderUrls.getFolderQuery(url);
			controller.loadAssetPage(getCurrentWebView(), "folder.html"+appendix) ;
			return true;
		}
		return false;
	}
	
	public TabView getTabView() {
		return tabView;
	}
	
	public void setTabId(int id) {
		tabView.setTabId(id);
	}

	/**
	 * Every route ends in resumeCurrentPauseOthers. http(s) urls get a new WebView, while other
	 * loadable urls load in the current view.
	 */
	synchronized public void navigate(String url) {
		url = WebUtils.normalizeUrl(url);
		if (!handleSpecialUrl(url)) {
			// A new WebView is built even when an existing view issued the request through
			// shouldOverrideUrlLoading; openUrl returns true so that the old view does not load
			// the url itself.
			if (url.startsWith("http://") || url.startsWith("https://")) {
				// every http(s) navigation gets its own WebView
				WebView webView = new WebView(activity);
				configureWebView(activity, webView);
				webView.loadUrl(url);
				// Example: ids 0 to 4 with current 2 and nextTabId 5. Ids 4 and 3 are destroyed
				// and deleted, nextTabId becomes 3, and the new view takes id 3, so nextTabId ends
				// at 4.
				if (nextTabId > currentTabId + 1) {// 中间打开
					for (int i = webViews.size() - 1; i > currentTabId; i--) {
						destroyWebView(webViews.get(i));
						webViews.delete(i);
					}
					nextTabId = currentTabId + 1;//清除后面的TabId
				}
				// The view is configured and loading before it receives its id and enters the map.
				webView.setId(nextTabId);
				currentTabId = nextTabId;
				nextTabId++;
				webViews.append(currentTabId, webView);

				// The container always holds just the current view.
				container.removeAllViews();
				container.addView(webView, params);
			} else if (WebUtils.isLoadable(url) && getCurrentWebView() != null) {
				// data: urls split at the first comma. For example, "data:text/html,<b>x</b>"
				// loads "<b>x</b>" as text/html, and a url with no comma loads nothing.
				if (url.startsWith("data:")) {
					String query = url.substring("data:".length());
					int commaIndex = query.indexOf(",");
					if (commaIndex != -1) {
						String mimeType = query.substring(0, commaIndex).trim();
						String data = query.substring(commaIndex + 1).trim();
						getCurrentWebView().loadData(data, mimeType, "utf-8");
					}
				} else if (url.startsWith("about:")){
					if (url.equalsIgnoreCase("about:home")) {
						controller.loadAssetPage(getCurrentWebView(), "homepage.html");
					} else if (url.equalsIgnoreCase("about:bookmarks")) {
						controller.loadAssetPage(getCurrentWebView(), "bookmarks.html");
					} else if (url.equalsIgnoreCase("about:vianext")) {
						controller.loadAssetPage(getCurrentWebView(), "about.html");
					} else {
						getCurrentWebView().loadUrl(url);
					}
				} else {
					getCurrentWebView().loadUrl(url);
				}
			}
		}
		// Runs even when handleSpecialUrl consumed the url or nothing was loaded.
		resumeCurrentPauseOthers();
	}

	public void refreshSettings() {
		if (getCurrentWebView() != null) {
			applySettings(getCurrentWebView(), activity);
		}
	}

	/**
	 * Order matters: styling and clients are set first, then the default user agent is captured,
	 * then fixed settings, and finally the user-dependent settings.
	 */
	private synchronized void configureWebView(Activity activity, WebView webView) {
        try {
            webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        ResourceUtils.setBackground(webView, ResourceUtils.getDrawable(activity, R.color.a3));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.setScrollBarSize(ResourceUtils.getDimen(this.activity, R.dimen.l));
        }

        webView.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
		webView.setFocusableInTouchMode(true);
		webView.setFocusable(true);
		webView.setAnimationCacheEnabled(false);
		webView.setDrawingCacheEnabled(true);
		webView.setBackgroundColor(activity.getResources().getColor(android.R.color.white));
		if (sdkVersion > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			webView.setBackground(null);
			webView.getRootView().setBackground(null);
		} else {
			webView.getRootView().setBackgroundDrawable(null);
		}
		webView.setWillNotCacheDrawing(false);
		webView.setAlwaysDrawnWithCacheEnabled(true);
		webView.setScrollbarFadingEnabled(true);
		webView.setSaveEnabled(true);
		
		webView.setWebChromeClient(new ChromeClient(activity));
		webView.setWebViewClient(new PageClient(activity));
		webView.setDownloadListener(new DownloadHandler(activity));
		// The touch listener below reads this field at event time, not a captured copy.
		detector = new GestureDetector(activity, new GestureListener());
		// vertical swipes show or hide the toolbar
		webView.setOnTouchListener(new View.OnTouchListener() {
			// Per-view swipe state: the start point is moved each time the toolbar is toggled, so
			// a long drag can toggle it more than once.
			float startX = 0, startY = 0, x = 0, y = 0;

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch pulls focus to the view first.
				if (v != null && !v.hasFocus()) {
					v.requestFocus();
				}

				x = event.getX();
				y = event.getY();
				// The threshold is 2 * delta, so 100 px of vertical travel, and the vertical
				// distance must also exceed the horizontal drift.
				float delta = 50f;
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						startX = x;
						startY = y;
						controller.onTouchDown((int)event.getRawX(), (int)event.getRawY());
						break;
					case MotionEvent.ACTION_MOVE:
						if (event.getPointerCount() == 1) {
							// Example: down at y=200, move to y=320 with 30 px of horizontal
							// drift. 120 > 100 and 30 < 120, so the toolbar shows and the start
							// point resets to y=320. Gestures with more than one finger are
							// ignored.
							if (y - startY > 2 * delta && (Math.abs(x - startX) < y - startY )) {
								controller.showToolbar();
								startX = x;
								startY = y;
							} else if (y - startY < -2 * delta && (Math.abs(x - startX) < startY - y )) {
								controller.hideToolbar();
								startX = x;
								startY = y;
							}
						}
						break;
					case MotionEvent.ACTION_UP:
						startX = 0;
						startY = 0;
						break;
					default:
						break;
				}
				// Every event is passed to the shared detector so that long presses reach the
				// controller.
				detector.onTouchEvent(event);
				// Returning false lets the WebView still scroll and click as usual.
				return false;
			}
		});
		// Taken from the fresh view before applySettings rewrites the user agent, so it holds the
		// platform default.
		userAgent = webView.getSettings().getUserAgentString();
		webSettings = webView.getSettings();
		setupWebSettings(webView, activity);
		applySettings(webView, activity);
	}

	/**
	 * Used by navigate for the forward views it discards. Below Jelly Bean MR2 it clears with
	 * clearView, and otherwise with about:blank.
	 */
	private void destroyWebView(WebView webView) {
		if (webView != null) {
			webView.stopLoading();
			webView.onPause();
			webView.clearHistory();
			webView.setTag(null);
			if (AppConstants.sdkVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				webView.clearView();
			} else {
				webView.loadUrl("about:blank");
			}
			if (AppConstants.sdkVersion <= Build.VERSION_CODES.KITKAT) {
				webView.freeMemory();
			}
			webView.removeAllViews();
			webView.destroyDrawingCache();
			webView.destroy();
		}
	}

	/**
	 * WebViewClient shared by every view in the chain. Through navigate and the host tracking, its
	 * callbacks act on the TabManager's current view.
	 */
	public class PageClient extends WebViewClient {
		final Context context;
		PageClient(Context context) {
			this.context = context;
		}

		/**
		 * On Lollipop and later, blocked requests get an empty text/plain body instead of going to
		 * the network.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				String url = request.getUrl().toString();
				boolean isAd = TabManager.this.adFilter.isBlocked(url);
				// The whitelist here only decides whether the request is logged; blocking depends
				// on allowLoad and the filter alone.
				if (!UrlChecks.isWhitelisted(context, url)) {
					addLogEntry(allowLoad && isAd ? HIT_BLOCK_AD : HIT_LOAD_SEQUENTIAL, url);
				}

				// Example: the page started with allowLoad true and the filter blocks the url, so
				// an empty stream is returned. Any other request falls through to super.
				if (allowLoad && isAd) {
					TrackLogger.log("block", url);
					ByteArrayInputStream stream = new ByteArrayInputStream("".getBytes(Charset.forName("UTF-8")));
					return new WebResourceResponse("text/plain", "utf-8", stream);
				} else {
                    TrackLogger.log("load", url);
				}
			}
			return super.shouldInterceptRequest(view, request);
		}
		
		/**
		 * On Lollipop and later, WebView calls the request overload, and that overload's super
		 * call reaches this method. The version check keeps each request from being filtered
		 * twice.
		 */
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				boolean isAd = TabManager.this.adFilter.isBlocked(url);
				if (!UrlChecks.isWhitelisted(context, url)) {
					addLogEntry(allowLoad && isAd ? HIT_BLOCK_AD : HIT_LOAD_SEQUENTIAL, url);
				}

				if (allowLoad && isAd) {
					ByteArrayInputStream stream = new ByteArrayInputStream("".getBytes(Charset.forName("UTF-8")));
					return new WebResourceResponse("text/plain", "utf-8", stream);
				}
			}
			return null;
		}

		/**
		 * A TabState that is enabled lets one load pass straight through and is then disabled.
		 * Otherwise special urls are consumed, redirects stay in this view, and other urls go to
		 * openUrl, which builds a new WebView.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// A missing or mistyped tag falls back to a fresh TabState, which is not enabled
			// unless TabState defaults it so.
			TabState tabState = new TabState();
			if (view.getTag() != null) {
				try {
					tabState = (TabState) view.getTag();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			boolean external = false;
			if (tabState.isEnabled()) {
				tabState.setEnabled(false);
				view.setTag(tabState);
				external = super.shouldOverrideUrlLoading(view, request);
			} else {
				external = handleSpecialUrl(request.getUrl().toString());
				if (!external) {
					// Returning false for a redirect lets this view follow it, so redirect hops do
					// not add views to the chain.
					external = request.isRedirect() ? super.shouldOverrideUrlLoading(view, request) : openUrl(request.getUrl().toString());
				}
			}
			return external;
		}
		
		/**
		 * Older-API overload with the same flow, except that it cannot tell redirects apart, so
		 * every non-special url goes to openUrl.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			TabState tabState = new TabState();
			if (view.getTag() != null) {
				try {
					tabState = (TabState) view.getTag();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			boolean external = false;
			if (tabState.isEnabled()) {
				tabState.setEnabled(false);
				view.setTag(tabState);
				external = super.shouldOverrideUrlLoading(view, url);
			} else {
				external = handleSpecialUrl(url);
				if (!external) {
					external = openUrl(url);
				}
			}
			return external;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The toolbar is refreshed only while this tab's container is on screen.
			if (isContainerShown()) controller.updateToolbar();
			// Resets the label icon to the bitmap decoded in the constructor until onReceivedIcon
			// supplies a new one.
			tabView.setFavicon(TabManager.this.favicon);
			// Runs before the user-agent logic so that the host tag reflects the page now
			// starting.
			checkHostChange();

			// The reload below acts on the current view from the map rather than on the callback's
			// view.
			WebView currentWebView = webViews.get(currentTabId);

			// these hosts are reloaded once with the mobile user agent unless the desktop one is forced
			if (("pan.baidu.com".equalsIgnoreCase(WebUtils.getDomain(url)) || "yun.baidu.com".equalsIgnoreCase(WebUtils.getDomain(url))) && uaMode != 2) {
				// Example: uaMode 0 on a listed host stops the load, sets the fixed mobile string,
				// reloads and sets uaMode 3. The reload's own page start sees 3 and does not
				// reload again.
				if (uaMode != 3) {//避免二次循环
					currentWebView.stopLoading();
					WebSettings webSettings = currentWebView.getSettings();
					webSettings.setUserAgentString("Mozilla/5.0 (Symbian/3; Series60/5.2 NokiaN8-00/012.002; Profile/MIDP-2.1 Configuration/CLDC-1.1 ) AppleWebKit/533.4 (KHTML, like Gecko) NokiaBrowser/7.3.0 Mobile Safari/533.4 3gpp-gba");
					currentWebView.loadUrl(url);
					uaMode = 3;
				}
				// Pages on these two hosts always allow blocking of their requests.
				allowLoad = true;
			} else {
				// Leaving the listed hosts ends the override state. The user-agent string already
				// set on that view stays until applySettings runs for it again.
				if (uaMode == 3) {
					uaMode = 0;
				}
				// Example: a page url that is whitelisted gives true. A page url that is not
				// whitelisted and is itself blocked gives false, so its requests are not blocked.
				allowLoad = UrlChecks.isWhitelisted(context, url) || !adFilter.isBlocked(url);
			}
		}
		
		@Override
		public void onPageFinished(final WebView view, String url) {
			if (view.isShown())  {
				controller.updateToolbar();
				view.invalidate();
			}
			// Takes the final title; an empty title becomes the fallback string in setTitle.
			tabView.setTitle(view.getTitle());
			// onProgressChanged may already have run the script for this load, so it can run
			// twice.
			runJavascriptUrl(view);
			// The Handler binds to the calling thread's looper, so updateHost runs there 150 ms
			// later.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run(){
					updateHost();
				}
			}, 150L);
		}

		/**
		 * Exactly one of the two messages is sent, chosen by which dialog button is pressed.
		 */
		@Override
		public void onFormResubmission(final WebView view, final Message dontResend, final Message resend) {
			DialogUtils.showConfirmDialog(context, R.string.cy, R.string.cv, new View.OnClickListener() {
                @Override
                public void onClick(View v) {resend.sendToTarget();}
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {dontResend.sendToTarget();}
            });
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			if (view.isShown()) {
				view.invalidate();
			}
		}

		/**
		 * Both fields are trimmed before they reach handler.proceed; the other button cancels the
		 * request.
		 */
		@Override
        public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
            DialogUtils.showLoginDialog(context, ResourceUtils.getString(context, R.string.cj), ResourceUtils.getString(context, R.string.b2),
                    "", ResourceUtils.getString(context, R.string.aw), "", new InputConfirmListener() {
                @Override
                public void onInputConfirmed(String text, String extra) {
                    handler.proceed(text.trim(), extra.trim());
                }
            },
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {handler.cancel();}
            }, 1);
        }

		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
			// every certificate error needs the user's consent before proceeding
			DialogUtils.showConfirmDialog(context, R.string.cy, R.string.cv, new View.OnClickListener() {
                @Override
                public void onClick(View v) {handler.proceed();}
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {handler.cancel();}
            });
		}
	}

	/**
	 * WebChromeClient that forwards full-screen video, new-window and file-chooser requests to the
	 * controller and shows page dialogs through DialogUtils.
	 */
	public class ChromeClient extends WebChromeClient {
        final Context context;
        ChromeClient(Context context) {this.context = context;}

		@Override
		public Bitmap getDefaultVideoPoster() {
			return controller.getIcon();
		}
		
		@Override
		public View getVideoLoadingProgressView() {
			return controller.getVideoLoadingProgressView();
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
			controller.onShowCustomViewCallback(view, requestedOrientation, callback);
			super.onShowCustomView(view, requestedOrientation, callback);
		}
		
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			Activity activity = controller.getActivity();
			controller.onShowCustomViewCallback(view, activity.getRequestedOrientation(), callback);
			super.onShowCustomView(view, callback);
		}

		@Override
		public void onHideCustomView() {
			controller.onHideCustomView();
			super.onHideCustomView();
		}

		/**
		 * The controller receives the message either way. Returning false for a request without a
		 * user gesture tells WebView that no window will be created.
		 */
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			controller.onCreateWindow(isUserGesture, resultMsg);
			// Example: a script opening a window on its own gives isUserGesture false, so false is
			// returned.
			return isUserGesture;
		}

		/**
		 * Returning true tells WebView that this code handles the dialog; one of the two buttons
		 * must call confirm or cancel, or the page script stays blocked.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			DialogUtils.showMessageDialog(context, ResourceUtils.getString(context, R.string.bg), message, new View.OnClickListener() {
                @Override
                public void onClick(View v) {result.confirm();}
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {result.cancel();}
            });
			// Handled like onJsAlert, through the same two-button message dialog.
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			DialogUtils.showMessageDialog(context, ResourceUtils.getString(context, R.string.bg), message, new View.OnClickListener() {
                @Override
                public void onClick(View v) {result.confirm();}
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {result.cancel();}
            });
			return true;
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
			DialogUtils.showInputDialog(context, ResourceUtils.getString(context, R.string.bg), message, defaultValue, new InputConfirmListener() {
                @Override
                public void onInputConfirmed(String text, String extra) {
                    result.confirm(text);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {result.cancel();}
            });
			return true;
		}

		@Override
		public boolean onJsBeforeUnload(WebView view, String url, String message, final JsResult result) {
			DialogUtils.showChoiceDialog(context, ResourceUtils.getString(context, R.string.a4), message,
					ResourceUtils.getString(context, R.string.bd), new View.OnClickListener() {
                @Override
                public void onClick(View v) {result.confirm();}
            },
			ResourceUtils.getString(context, R.string.ck), new View.OnClickListener() {
                @Override
                public void onClick(View v) {result.cancel();}
            });
			return true;
		}

		public void openFileChooser(ValueCallback<Uri> filePathCallback) {
			controller.onOpenFile(filePathCallback);
		}
		
		public void openFileChooser( ValueCallback<Uri> filePathCallback, String acceptType ) {
			controller.onOpenFile(filePathCallback);
		}
		
		public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType, String capture) {
			controller.onOpenFile(filePathCallback);
		}
		
		/**
		 * Returning true commits the controller to calling filePathCallback later, even with null,
		 * so the chooser does not hang.
		 */
		@Override
		public boolean onShowFileChooser( WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams ) {
			controller.onShowFileChooser(filePathCallback, fileChooserParams);
			return true;
		}

		/**
		 * Both choices pass true as the third argument of invoke, so WebView retains the answer
		 * for that origin.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Example: a 60-character origin shows its first 50 characters followed by "..."; the
			// callback still gets the full origin.
			String dispOrigin = origin.length() > 50 ? origin.subSequence(0, 50) + "..." : origin;
			DialogUtils.showChoiceDialog(context, ResourceUtils.getString(context, R.string.bf),
					dispOrigin + ResourceUtils.getString(context, R.string.bi),
					ResourceUtils.getString(context, R.string.f), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {callback.invoke(origin, true, true);}
                    }, ResourceUtils.getString(context, R.string.a7), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {callback.invoke(origin, false, true);}
					});
		}

		/**
		 * The decision is posted to the UI thread. It grants every requested resource when
		 * DialogUtils.hasPermission agrees, and denies the whole request otherwise; a null request
		 * is ignored.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		public void onPermissionRequest(final PermissionRequest request) {
			if (request != null) {
				activity.runOnUiThread(new Runnable() {
					@TargetApi(Build.VERSION_CODES.LOLLIPOP)
					@Override
					public void run() {
						if (DialogUtils.hasPermission(context, request.getResources())) {
							request.grant(request.getResources());
						} else {
							request.deny();
						}
					}
				});
			}
		}

		/**
		 * A new icon also triggers updateHost, so the host tag can be recorded before the page
		 * finishes.
		 */
		@Override
		public void onReceivedIcon(WebView view, Bitmap icon) {
			tabView.setFavicon(icon);
			updateHost();
		}

		/**
		 * Updates the label and passes the title with the view's url to the controller.
		 */
		@Override
        public void onReceivedTitle(WebView view, String title) {
            tabView.setTitle(title);
            controller.onTitleReceived(title, view.getUrl());
        }
		
		// set once the javascript: url has run for the current load
		boolean scriptDone;
		
		/**
		 * Progress reaches the controller only while this tab is shown.
		 */
		@Override
		public void onProgressChanged(WebView view, int progress) {
			if (isContainerShown()) {
				controller.onSetProgress(progress);
			}
			// Example: progress 10 clears the flag and 30 runs the script and sets it, so later
			// values such as 60 and 100 skip it. A load whose first report is already 30 or more
			// runs nothing until a report below 30 clears the flag.
			if (progress < 30) {
				scriptDone = false;
			} else if (!scriptDone) {
				runJavascriptUrl(view);
				scriptDone = true;
			}
		}
	}
	
	/**
	 * True only when the container exists and Android reports it and its ancestors as visible.
	 */
	public boolean isContainerShown() {
		return container != null && container.isShown();
	}
	
	/**
	 * Brings the label in line with a view the chain has switched to. A null title becomes the
	 * fallback string, and a missing favicon is replaced by a freshly decoded resource bitmap.
	 */
	private void refreshTabInfo(WebView webView) {
		if (webView != null) {
			String title = webView.getTitle() == null ? activity.getString(R.string.cu) : webView.getTitle();
			tabView.setTitle(title);
			Bitmap icon = webView.getFavicon() == null ? BitmapFactory.decodeResource(activity.getResources(), R.drawable.z) : webView.getFavicon();
			tabView.setFavicon(icon);
			// Toolbar, progress and tab index are pushed only when this tab is on screen and the
			// view is the current one.
			if (container.isShown() && currentTabId == webView.getId()) {
				controller.updateToolbar();
				controller.onSetProgress(webView.getProgress());
				controller.onTabChanged(getCurrentTabIndex());
			}
		}
	}

	/**
	 * Fixed per-view settings applied once in configureWebView; options that depend on the user's
	 * settings are handled in applySettings.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebSettings(WebView webView, Context context) {
		WebSettings viewSettings = webView.getSettings();
		// Each block depends on the platform version, because these setters exist or take effect
		// only on the versions named.
		if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			viewSettings.setAppCacheMaxSize(Long.MAX_VALUE);
		}
		if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			viewSettings.setEnableSmoothTransition(true);
		}
		if (sdkVersion > Build.VERSION_CODES.JELLY_BEAN) {
			viewSettings.setMediaPlaybackRequiresUserGesture(true);
		}
		if (sdkVersion < Build.VERSION_CODES.KITKAT) {
			viewSettings.setDatabasePath(context.getCacheDir() + "/databases");
		}
		// Storage, cache, file and zoom settings are the same for every view, whatever the user's
		// settings.
		viewSettings.setDomStorageEnabled(true);
		viewSettings.setAppCacheEnabled(true);
		viewSettings.setAppCachePath(context.getCacheDir().toString());
		viewSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		viewSettings.setGeolocationDatabasePath(context.getFilesDir().toString());
		viewSettings.setAllowFileAccess(true);
		viewSettings.setAllowFileAccessFromFileURLs(false);
		viewSettings.setAllowUniversalAccessFromFileURLs(false);
		viewSettings.setDatabaseEnabled(true);
		viewSettings.setSupportZoom(true);
		viewSettings.setBuiltInZoomControls(true);
		viewSettings.setDisplayZoomControls(false);
		viewSettings.setAllowContentAccess(true);
		viewSettings.setUseWideViewPort(true);
		viewSettings.setLoadWithOverviewMode(true);
		viewSettings.setSupportMultipleWindows(true);
		viewSettings.setDefaultTextEncodingName("utf-8");
		viewSettings.setMinimumFontSize(12);
		viewSettings.setMinimumLogicalFontSize(12);
		viewSettings.setTextZoom(100);
		viewSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		if (AppConstants.sdkVersion < Build.VERSION_CODES.KITKAT) {
			viewSettings.setPluginState(WebSettings.PluginState.ON);
		}
		if (sdkVersion > Build.VERSION_CODES.JELLY_BEAN) {
			viewSettings.setAllowFileAccessFromFileURLs(false);
			viewSettings.setAllowUniversalAccessFromFileURLs(false);
		}
		// The try block keeps a failure of this setter from aborting the rest of the setup.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				viewSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Third-party cookies are enabled for each view separately on Lollipop and later; before
		// Lollipop a CookieSyncManager instance is created first.
		CookieManager cookieManager = CookieManager.getInstance();
		if (AppConstants.sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
			CookieSyncManager.createInstance(BrowserApp.get(context));
		}
		cookieManager.setAcceptCookie(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}
	}

	/**
	 * Reapplies the user's settings to a view. It runs on every new WebView and on every chain
	 * switch, and each run also reloads homeUrl and refreshes the ad filter.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private synchronized void applySettings(WebView webView, Context context) {
		settings = BrowserSettings.getInstance(context);
        homeUrl = settings.getHomeUrl();
        adFilter.refresh();
		// With a null view it reuses the last WebSettings it saw, and returns if it has none yet.
		if (webView != null) {
			webSettings = webView.getSettings();
		} else if (webSettings == null) {
			return;
		}

		webSettings.setGeolocationEnabled(settings.isGeolocationEnabled());
		// Mode 0 passes the captured default string through settings.processUserAgent; modes 2 and
		// 3 use fixed strings. Any other mode uses the platform default, read from WebSettings
		// after Jelly Bean and from the captured string before.
		switch (settings.getUserAgentMode()) {
			case 0:
				webSettings.setUserAgentString(settings.processUserAgent(userAgent));
				break;
			// Mode 2 also sets uaMode, which stops onPageStarted from overriding the user agent on
			// the two listed hosts.
			case 2:
				String chrome = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36";
				webSettings.setUserAgentString(chrome);
				uaMode = 2;
				break;
			case 3:
				String mobile = "Mozilla/5.0 (Symbian/3; Series60/5.2 NokiaN8-00/012.002; Profile/MIDP-2.1 Configuration/CLDC-1.1 ) AppleWebKit/533.4 (KHTML, like Gecko) NokiaBrowser/7.3.0 Mobile Safari/533.4 3gpp-gba";
				webSettings.setUserAgentString(mobile);
				break;
			default:
				if (sdkVersion > Build.VERSION_CODES.JELLY_BEAN) {
					webSettings.setUserAgentString(WebSettings.getDefaultUserAgent(context));
				} else {
					webSettings.setUserAgentString(userAgent);
				}
				break;
		}
		if (uaMode == 3) {//强制移动版
			String mobile = "Mozilla/5.0 (Symbian/3; Series60/5.2 NokiaN8-00/012.002; Profile/MIDP-2.1 Configuration/CLDC-1.1 ) AppleWebKit/533.4 (KHTML, like Gecko) NokiaBrowser/7.3.0 Mobile Safari/533.4 3gpp-gba";
			webSettings.setUserAgentString(mobile);
		}

        // Turning JavaScript off leaves the automatic window-opening flag as it was.
        if (settings.isJavascriptEnabled()) {
			webSettings.setJavaScriptEnabled(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		} else {
			webSettings.setJavaScriptEnabled(false);
		}
		// Images are blocked only when the setting equals 1.
		webSettings.setBlockNetworkImage(settings.getBlockImages() == 1);

        // When getNetworkType returns 0, cached content is preferred over the network; any other
        // value uses the default cache mode.
        if (WebUtils.getNetworkType(context) != 0) {
        	webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
			webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

		// The password flag is only set below Jelly Bean MR2; both flags receive the negation of
		// isSavePassword.
		if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webSettings.setSavePassword(!settings.isSavePassword());
		}
		webSettings.setSaveFormData(!settings.isSavePassword());
	}

	/**
	 * Type codes for addLogEntry; only HIT_LOAD_SEQUENTIAL produces a stored entry.
	 */
	private static final int HIT_LOAD_SEQUENTIAL = 0;
	private static final int HIT_BLOCK_AD = 1;
	/**
	 * Cap for history; addLogEntry drops the oldest entry only when the size is already above
	 * this.
	 */
	private static final int HISTORY_SIZE = 200;

	public void clearHistory() {
		history.clear();
		closedHistory.clear();
	}

	/**
	 * Returns the live list, not a copy; iterating over it sees a snapshot because it is a
	 * CopyOnWriteArrayList.
	 */
	public List<HistoryEntry> getHistory() {
		return history;
	}

	public List<HistoryEntry> getClosedHistory() {
		return closedHistory;
	}

	/**
	 * Long presses anywhere on a view go to the controller, which decides what to show.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public void onLongPress(MotionEvent e) {
			controller.onLongPress();
		}
	}

	/**
	 * Static, so it holds only the activity and no reference to the TabManager.
	 */
	private static class DownloadHandler implements DownloadListener {
		private final Activity activity;
		DownloadHandler(Activity activity) {this.activity = activity;}

		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			// The user agent that WebView supplies for the download is passed on with the request
			// details.
			WebUtils.startDownload(activity, url, userAgent, contentDisposition, mimetype, true);
		}
	}

	/**
	 * Inner class because it reads the outer activity, controller and isOpen. It owns a single
	 * TextView that shows the favicon on the left and a close icon on the right.
	 */
	public class TabView {
		private final Context context;
		private BrowserSettings settings;
		private final Bitmap defaultFavicon;
		private Bitmap favicon;
		private boolean active = false;
		private final int iconSize;
		private final Drawable closeIcon;
		private String title;
		private TextView titleView;
		private int tabId;
		
		/**
		 * Builds the label with the default title and icon. Its tab id stays 0 until setTabId is
		 * called.
		 */
		@SuppressLint("InflateParams")
		public TabView(Context context ) {
			this.tabId = 0;
			this.settings = BrowserSettings.getInstance(context);
			this.defaultFavicon = BitmapFactory.decodeResource(context.getResources(), R.drawable.z);
			this.favicon = defaultFavicon;
			this.title = activity.getString(R.string.bm);
			this.context = context;
			// Example: a drawable with a minimum width of 48 px gives icons 24 px wide and a close
			// icon of 24 * 4 / 3 = 32 px.
			iconSize = ResourceUtils.getDrawable(this.context, R.drawable.z).getMinimumWidth() / 2;
			closeIcon = ResourceUtils.getDrawable(this.context, R.drawable.p);
			// Colours follow night mode as read at construction; refreshTheme repaints them later.
			this.closeIcon.setColorFilter(ResourceUtils.getColor(this.context, settings.isNightMode() ? R.color.h: R.color.g), PorterDuff.Mode.SRC_ATOP);
			closeIcon.setBounds(0, 0, iconSize * 4 / 3, iconSize * 4 / 3);
			titleView = new TextView(activity);
			titleView.setGravity(Gravity.CENTER_VERTICAL);
			titleView.setMaxLines(1);
			titleView.setSingleLine(true);
			titleView.setTextColor(ResourceUtils.getColor(this.context, settings.isNightMode() ? R.color.a6: R.color.a4));
			titleView.setEllipsize(TextUtils.TruncateAt.END);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceUtils.getDimen(context, R.dimen.j));
			titleView.setClickable(true);
			titleView.setMaxWidth(ResourceUtils.getDimen(context, R.dimen.e));
			titleView.setMinWidth(ResourceUtils.getDimen(context, R.dimen.e));
			titleView.setWidth(ResourceUtils.getDimen(context, R.dimen.e));
			titleView.setHeight(ResourceUtils.getDimen(context, R.dimen.d));
			titleView.setPadding(ScreenUtils.dpToPx(this.context, 20), 0, ScreenUtils.dpToPx(this.context, 15), 0);
			titleView.setCompoundDrawablePadding(ScreenUtils.dpToPx(this.context, 5));
			titleView.setText(this.title);
			Drawable faviconDrawable = new BitmapDrawable(null, this.favicon);
			faviconDrawable.setBounds(0, 0, iconSize, iconSize);
			titleView.setCompoundDrawables(faviconDrawable, null, this.closeIcon, null);
			// Touches on the close icon's strip at the right edge are consumed here. Other touches
			// are left for the click listener.
			titleView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Drawable[] drawables = titleView.getCompoundDrawables();//(left, top, right, bottom)
					if (drawables[2] != null) {
						// Example: width 200, right padding 15 and a close icon 32 px wide give a
						// strip where x > 153. The intrinsic width is used, not the bounds set
						// above.
						boolean rightSideWasTouched = event.getX() > (titleView.getWidth() - titleView.getPaddingRight() - closeIcon.getIntrinsicWidth());
						if (rightSideWasTouched) {
							// Only the lift closes the tab; returning true for the other actions
							// keeps them from also counting as a click.
							if (event.getAction() == MotionEvent.ACTION_UP) {
								controller.closeTab(tabId);
							}
							return true;
						}
					}
					return false;
				}
			});
			titleView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Clicks after destroyAll are ignored.
					if (isOpen()) {
						controller.onTabClick(view, tabId);
					}
				}
			});
		}

		public TextView getTitleView() {return this.titleView;}

		public int getTabId() {return this.tabId;}

		public String getTitle() {
			return this.title;
		}

		public void setTitle(String title) {
			// Null or empty titles are replaced by the fallback string.
			if (TextUtils.isEmpty(title)) {
				title = ResourceUtils.getString(this.context, R.string.cu);
			}
			this.title = title;
			this.titleView.setText(title);
		}

		/**
		 * The TextView gets the same id, so callers can match a view back to its tab.
		 */
		public void setTabId(int id) {
			this.titleView.setId(id);
			this.tabId = id;
		}

		/**
		 * Rebuilds the left compound drawable from the given bitmap, keeping the close icon on the
		 * right.
		 */
		public void setFavicon(Bitmap favicon) {
			this.favicon = favicon;
			// A null bitmap falls back to the default icon. If that icon has been recycled, the
			// method returns with the field left null and the old drawable still showing.
			if (this.favicon == null) {
				if (this.defaultFavicon != null && !this.defaultFavicon.isRecycled()) {
					this.favicon = this.defaultFavicon;
				} else {
					return;
				}
			}
			Drawable newfavicon = new BitmapDrawable(null, this.favicon);
			newfavicon.setBounds(0, 0, this.iconSize, this.iconSize);
			titleView.setCompoundDrawables(newfavicon, null, closeIcon, null);
		}

		public Bitmap getFavicon() {
			return this.favicon;
		}

		/**
		 * Padding and drawable padding are reapplied after each background change so they keep the
		 * constructor's values.
		 */
		public void setActive() {
			this.active = true;
			if (this.titleView != null) {
				ResourceUtils.setBackgroundRes(this.titleView, this.settings.isNightMode() ? R.drawable.f : R.drawable.e);

				titleView.setPadding(ScreenUtils.dpToPx(this.context, 20), 0, ScreenUtils.dpToPx(this.context, 15), 0);
				titleView.setCompoundDrawablePadding(ScreenUtils.dpToPx(this.context, 5));
			}
		}

		public void setInactive() {
			this.active = false;
			if (this.titleView != null) {
				ResourceUtils.setBackgroundRes(this.titleView, this.settings.isNightMode() ? R.drawable.h : R.drawable.g);

				titleView.setPadding(ScreenUtils.dpToPx(this.context, 20), 0, ScreenUtils.dpToPx(this.context, 15), 0);
				titleView.setCompoundDrawablePadding(ScreenUtils.dpToPx(this.context, 5));
			}
		}

		/**
		 * Rereads night mode from the settings instance held since construction. It recolours the
		 * close icon and text, and resets the background to match the active state.
		 */
		public void refreshTheme() {
			if (this.titleView != null) {
				boolean night = this.settings.isNightMode();

				this.closeIcon.setColorFilter(ResourceUtils.getColor(this.context, night ? R.color.h: R.color.g), PorterDuff.Mode.SRC_ATOP);
				titleView.setTextColor(ResourceUtils.getColor(this.context, night ? R.color.a6: R.color.a4));

				if (this.active) {
					ResourceUtils.setBackgroundRes(titleView, night ? R.drawable.f: R.drawable.e);
				} else {
					ResourceUtils.setBackgroundRes(titleView, night ? R.drawable.h: R.drawable.g);
				}
				titleView.setPadding(ScreenUtils.dpToPx(this.context, 20), 0, ScreenUtils.dpToPx(this.context, 15), 0);
				titleView.setCompoundDrawablePadding(ScreenUtils.dpToPx(this.context, 5));
			}
		}
	}

	/**
	 * Records a logged request in history. Only HIT_LOAD_SEQUENTIAL builds content, so entries of
	 * other types are dropped at the emptiness check.
	 */
	private void addLogEntry(int type, String url) {
        if (!TextUtils.isEmpty(url)) {
            // The timestamp uses the default locale; the text is built as HTML-style markup for
            // the log page.
            String time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(new Date());
            // An empty file name adds no tag and never counts as a resource.
            String fileName = WebUtils.getFileName(url);
            boolean isResource = false;
            if (!TextUtils.isEmpty(fileName)) {
                // Matching is done on the lowercased name and by substring. For example,
                // "clip.mp4" counts as a resource, "a.png" does not, and "c.json" does not because
                // it contains ".js".
                fileName = fileName.toLowerCase();
                // resources without a known page, script, style, font or image extension
                isResource = fileName.contains(".") && !fileName.contains(".html") && !fileName.contains(".htm") && !fileName.contains(".php") && !fileName.contains(".xml") && !fileName.contains(".ashx") && !fileName.contains(".shtml") && !fileName.contains(".xhtml") && !fileName.contains(".jhtm") && !fileName.contains(".com") && !fileName.contains(".do") && !fileName.contains(".cgi") && !fileName.contains(".fcg") && !fileName.contains(".js") && !fileName.contains(".css") && !fileName.contains(".woff") && !fileName.contains(".ttf") && !fileName.contains(".otf") && !fileName.contains(".event") && !fileName.contains(".apk") && !fileName.contains(".ico") && !fileName.contains(".webp") && !fileName.contains(".gif") && !fileName.contains(".svg") && !fileName.contains(".jpg") && !fileName.contains(".jpeg") && !fileName.contains(".png");
                fileName = "<font class=\"res tag\">" + fileName + "</font>";
            }
            // Entries of other types keep empty content and fail the check below.
            HistoryEntry historyItem = new HistoryEntry();
            switch (type) {
                case HIT_LOAD_SEQUENTIAL:
                    historyItem.setContent(time + "<font class=\"tag\">load</font>" + fileName);
                    historyItem.setUrl(url);
                    break;
                default:
                    break;
            }
            if (!TextUtils.isEmpty(historyItem.getContent())) {
                // Example: at 201 entries the oldest is removed and a new one added, leaving 201;
                // at 200 the new one makes 201. The list never exceeds 201.
                if (history.size() > HISTORY_SIZE) {
                    history.remove(0);
                }
                history.add(historyItem);
                // Resource entries go into both lists, so they share the same HistoryEntry object.
                if (isResource) {
                    closedHistory.add(historyItem);
                }
            }
        }
	}

	/**
	 * Runs 150 ms after a page finishes and when an icon arrives. It records the current host and
	 * tab value once a non-empty host is known.
	 */
	private void updateHost() {
		WebView webView = getCurrentWebView();
		if (webView != null) {
			// Runs when checkHostChange flagged a new host, or when the view's tab value has
			// drifted from lastTabId.
			if (needsHostUpdate || lastTabId != getTabIndex(webView)) {
				lastHost = WebUtils.getHost(webView.getUrl());
				// An empty or null host leaves needsHostUpdate set, so a later call retries.
				if (lastHost != null && !lastHost.isEmpty()) {
					lastTabId = getTabIndex(webView);
					setTabTag(webView, lastTabId);
					needsHostUpdate = false;
				}
			}
		}
	}

	/**
	 * Writes the value into the view's TabState, attaching a new one if there is none. The
	 * controller hears about it only while the view is shown.
	 */
	private void setTabTag(WebView webView, int tabId) {
        TabState tabState = new TabState(tabId);
		// If the tag is some other type, the cast fails and nothing is stored, but the controller
		// is still notified when the view is shown.
		if (webView.getTag() == null) {
			webView.setTag(tabState);
		} else {
			try {
				tabState = (TabState) webView.getTag();
				tabState.setValue(tabId);
				webView.setTag(tabState);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (webView.isShown()) {
			controller.onTabChanged(tabId);
		}
	}

	/**
	 * Called at each page start. A page on the same host as before keeps the recorded value, while
	 * a new host marks the view with -1 until updateHost records it.
	 */
	private void checkHostChange() {
		WebView webView = getCurrentWebView();
		if (webView != null) {
			String newUrl = webView.getUrl();
			// Example: lastHost "a.example" with lastTabId 4, and a page starting on "A.example",
			// keeps tag 4 because the comparison ignores case.
			if (lastHost != null && lastHost.equalsIgnoreCase(WebUtils.getHost(newUrl)) && lastTabId != -1) {
				needsHostUpdate = false;//页内链接
				setTabTag(webView, lastTabId);
			} else {
				// The host is remembered straight away, so a later page start on the same host,
				// while lastTabId is still -1, takes this branch again.
				needsHostUpdate = true;
				lastTabId = -1;
				setTabTag(webView, lastTabId);
				lastHost = WebUtils.getHost(newUrl);
			}
		}
	}

	/**
	 * Always returns true, so the requesting WebView never loads the url itself, whether or not
	 * navigate loaded anything.
	 */
	private boolean openUrl(String url) {
		navigate(url);
		return true;
	}

	/**
	 * Only urls that begin with "javascript:" are loaded into the view.
	 */
	private void runJavascriptUrl(WebView webView) {
		if (webView != null && webView.getUrl() != null) {
			// ScriptUrls.extract derives the script url from the page address; an empty result
			// means there is nothing to run.
			String url = ScriptUrls.extract(webView.getUrl());
			if (!TextUtils.isEmpty(url)) {
				if (url.startsWith("javascript:")) {
					webView.loadUrl(url);
				}
			}
		}
	}
}
