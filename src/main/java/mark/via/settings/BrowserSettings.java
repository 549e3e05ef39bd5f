/*
 * Typed getters over the app's default SharedPreferences, each pairing a key with the value
 * returned when it is unset. getInstance builds a new wrapper on every call, but every wrapper
 * reads the same default preference file, so all of them see the same values. It also strips the
 * WebView mark from user agents and stores the last suggested text.
 */
package mark.via.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BrowserSettings {
    public static final String HOME_URL = "home_url";
    public static final String HOME_STYLE = "home_style";
    public static final String NIGHT_MODE = "night_mode";
    public static final String AD_BLOCK = "ad_block";
    public static final String JAVASCRIPT = "javascript";
    public static final String BLOCK_IMAGES = "block_images";
    public static final String GEOLOCATION = "geolocation";
    public static final String SAVE_PASSWORD = "save_password";
    public static final String USER_AGENT = "user_agent";
    /**
     * Private, so it is read and written only through the getter and setter pair at the end.
     */
    private static final String LAST_SUGGESTED_TEXT = "last_suggested_text";

    private final SharedPreferences preferences;

    private BrowserSettings(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static BrowserSettings getInstance(Context context) {
        return new BrowserSettings(context);
    }

    public String getHomeUrl() {
        // Falls back to "about:home" until a home url is saved.
        return preferences.getString(HOME_URL, "about:home");
    }

    public int getHomeStyle() {
        return preferences.getInt(HOME_STYLE, 0);
    }

    public boolean isNightMode() {
        return preferences.getBoolean(NIGHT_MODE, false);
    }

    public boolean isAdBlockEnabled() {
        // Ad blocking, JavaScript and geolocation default to on, while night mode and password
        // saving default to off.
        return preferences.getBoolean(AD_BLOCK, true);
    }

    public boolean isJavascriptEnabled() {
        return preferences.getBoolean(JAVASCRIPT, true);
    }

    /**
     * 1: images are not loaded
     */
    public int getBlockImages() {
        // Stored as an int rather than a boolean, and 0 when unset.
        return preferences.getInt(BLOCK_IMAGES, 0);
    }

    public boolean isGeolocationEnabled() {
        return preferences.getBoolean(GEOLOCATION, true);
    }

    public boolean isSavePassword() {
        return preferences.getBoolean(SAVE_PASSWORD, false);
    }

    /**
     * 0: the WebView's own agent, 2: desktop, 3: mobile, other: the system default
     */
    public int getUserAgentMode() {
        // Unset gives 0, the WebView's own agent.
        return preferences.getInt(USER_AGENT, 0);
    }

    /**
     * The WebView's agent without its "; wv" mark, so that pages serve their full site.
     */
    public String processUserAgent(String userAgent) {
        // Replaces every occurrence, and null passes through. For example, "(Linux; Android 10;
        // wv) AppleWebKit" becomes "(Linux; Android 10) AppleWebKit".
        return userAgent == null ? null : userAgent.replace("; wv", "");
    }

    public String getLastSuggestedText() {
        // Empty string until text has been saved.
        return preferences.getString(LAST_SUGGESTED_TEXT, "");
    }

    public void setLastSuggestedText(String text) {
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // following getLastSuggestedText already sees the new text.
        preferences.edit().putString(LAST_SUGGESTED_TEXT, text).apply();
    }
}
