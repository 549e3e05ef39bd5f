/*
 * Decides whether a URL is an ad by checking substring path patterns first and then several host
 * sets. Hosts come from built-in arrays, a bundled asset file and a user hosts.txt in the public
 * Downloads directory. Both files are parsed on the cached executor into static synchronized sets
 * shared by all callers. One instance is built lazily from a Context. refresh() re-reads the
 * enabled setting and reloads the user file when its modification time changes. isBlocked applies
 * exclusions, then path patterns, then allow sets, then block sets, in that order.
 */
package mark.via.download;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import mark.via.app.BrowserApp;
import mark.via.settings.BrowserSettings;
import mark.via.util.WebUtils;

public class AdFilter {
    /**
     * Plain host lines from the user file. The set is static, so it outlives any instance, and
     * only loadUserHosts clears it.
     */
    private final static Set<String> blockedHosts = Collections.synchronizedSet(new HashSet<String>());
    /**
     * User-file entries written as ~host, stored without the tilde. Any match here or in the
     * default allow set overrides every block set.
     */
    private final static Set<String> allowedHosts = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Built-in blocked hosts plus the plain entries from the bundled asset file. It is filled only
     * while it is empty.
     */
    private final static Set<String> blockedHostsDefault = Collections.synchronizedSet(new HashSet<String>());
    private final static Set<String> allowedHostsDefault = Collections.synchronizedSet(new HashSet<String>());
    private final static Set<String> userHosts = new HashSet<>();
    /**
     * Captured once and used for every toLowerCase call, so parsed entries and incoming URLs are
     * folded the same way.
     */
    private static final Locale locale = Locale.getDefault();
    /**
     * volatile so that the double-checked lock in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile AdFilter instance;
    /**
     * Substrings matched anywhere in the URL after its scheme. A hit blocks unless the URL ends in
     * .jpg, .png or .svg. Some entries begin with a slash, and some include a host name.
     */
    private static final String[] adPaths = new String[]{
            "/ad.gif", "/images_ad/", "/images/ad_", "/js/ads/", "/ad_js/",
            "/ads/", "/ad/", "js/modules/invoke/app/banner_", "bdstatic.com/common/openjs/openBox.js",
            "Public/js/duileft.js", "Public/js/duiright.js", "Public/js/floatleft.js",
            "Public/js/floatright.js", "myjs/alljs.js", "myjs/tongji.js", "myjs/playting.js",
            "myjs/playqian.js", "/images/uaredirect.js", "susu76.com/js/indextop.js",
            "susu76.com/js/layout.js", "susu76.com/js/app.js", "/js/dibu.js",
            "www9.331tt.com/ys_77jjss/ddd42.js", "cdn.ediclot.com/fuliba/js/n1.js",
            "cdn.ediclot.com/fuliba/miniwsx/ipc.js", "/nativeAds_"
    };
    /**
     * Substrings that switch off all blocking for a URL. They are checked before adPaths, so the
     * first entry, which itself contains /ad/, keeps that path pattern from firing.
     */
    private static final String[] adPathsExcluded = new String[]{
            "iqiyi.com/ad/", "v.sm.cn/mobile/", "adblock"
    };
    /**
     * Copy of the ad-block setting, read at construction and on each refresh(). A settings change
     * takes effect only after refresh() runs.
     */
    private boolean enabled;

    /**
     * Modification time of the user hosts file when it was last loaded. refresh() compares against
     * it to skip an unchanged file. It stays 0 if the file could neither be found nor created.
     */
    private long lastModified;
    private final BrowserSettings settings;
    /**
     * User hosts file, created empty on first use if it is missing.
     */
    private File hostsFile = new File(
            Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS
            ),
            "hosts.txt"
    );

    /**
     * Double-checked locking. Only the first caller's context builds the instance, and later calls
     * ignore their argument.
     */
    public static AdFilter getInstance(Context context) {
        if (instance == null) {
            synchronized (AdFilter.class) {
                if (instance == null)
                    instance = new AdFilter(context);
            }
        }
        return instance;
    }

    private AdFilter(final Context context) {
        // Creating the empty file gives refresh() a real modification time to compare against. If
        // creation fails, the exception is printed and construction continues.
        if (!hostsFile.exists()) {
            try {
                if (hostsFile.createNewFile())
                    lastModified = hostsFile.lastModified();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            lastModified = hostsFile.lastModified();

        settings = BrowserSettings.getInstance(context);
        enabled = settings.isAdBlockEnabled();

        // The default sets are static, so these isEmpty guards skip loading when entries are
        // already present.
        if (allowedHostsDefault.isEmpty())
            loadDefaultAllowedHosts();

        if (blockedHostsDefault.isEmpty())
            loadDefaults(context);

        // Loads the user file only while no user block entries are held.
        if (blockedHosts.isEmpty())
            loadUserHosts();
    }

    // type 0 fills the default sets, any other type the user sets
    private void loadHosts(InputStreamReader inputStreamReader, int type) {
        // Parsing runs on the cached pool, so this method returns before any entry is added. Until
        // the task finishes, lookups see whatever has been added so far.
        BrowserApp.getCachedExecutor().execute(new Runnable() {
            @Override
            public void run() {
                BufferedReader bufferedReader = null;
                try {
                    bufferedReader = new BufferedReader(inputStreamReader);
                    String hostLine;

                    while ((hostLine = bufferedReader.readLine()) != null) {
                        // Drops blank lines, # comment lines and lines starting with ::1 before
                        // any rewriting.
                        if (!hostLine.isEmpty() && !hostLine.startsWith("#") && !hostLine.startsWith("::1")) {
                            hostLine = hostLine.replace("127.0.0.1", "")
                                    .replace("0.0.0.0", "")
                                    .replace("::1", "")
                                    .replace("localhost", "")
                                    .replace("\t", "");

                            int index = hostLine.indexOf("#");
                            if (index >= 0)
                                hostLine = hostLine.substring(0, index);

                            hostLine = hostLine.trim().toLowerCase(locale);
                            // Keeps only single tokens that contain a dot. A line that still holds
                            // a space, such as an unrecognized address followed by a host, is
                            // discarded.
                            if (!hostLine.isEmpty() && !hostLine.contains(" ") && hostLine.contains(".")) {
                                // A leading ~ marks an allow entry, and the tilde is removed
                                // before storing. For example, "~cdn.example.com" allows
                                // cdn.example.com.
                                if (hostLine.startsWith("~")) {
                                    if (type == 0)
                                        allowedHostsDefault.add(hostLine.substring(1));
                                    else
                                        allowedHosts.add(hostLine.substring(1));
                                } else {
                                    if (type == 0)
                                        blockedHostsDefault.add(hostLine);
                                    else
                                        blockedHosts.add(hostLine);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Both readers are closed in finally, so a read error still releases the
                    // stream.
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (inputStreamReader != null) {
                        try {
                            inputStreamReader.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Built-in blocked hosts are added right away. The asset file's entries arrive later from the
     * background task.
     */
    private void loadDefaults(Context context) {
        loadDefaultBlockedHosts();
        loadAssetHosts(context);
    }

    private void loadAssetHosts(Context context) {
        try {
            AssetManager assetManager = context.getAssets();
            // Reads the asset hosts.txt as UTF-8 into the default sets (type 0). A missing asset
            // is caught and printed.
            loadHosts(new InputStreamReader(assetManager.open("hosts.txt"), Charset.forName("UTF-8")),0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Built-in allow list. These hosts bypass every block set in isBlocked.
     */
    private void loadDefaultAllowedHosts() {
        String[] hostsArray = new String[]{
                "p.yiqifa.com", "union.click.jd.com", "yiqifa.com", "tajs.qq.com", "pingtcss.qq.com", "bzclk.baidu.com", "a.union.mi.com",
                "redirect.simba.taobao.com", "static.360buyimg.com", "img30.360buyimg.com", "ecmb.bdimg.com", "re.m.taobao.com",
                "mclick.simba.taobao.com", "y3.ifengimg.com", "ai.m.taobao.com", "s.click.taobao.com", "down.360safe.com",
                "dd.myapp.com", "a.gdown.baidu.com", "m.shouji.360tpcdn.com", "pp.myapp.com", "game.weixin.qq.com",
                "as.baidu.com", "appsearchcdn.baidu.com", "image.uc.cn", "mmstat.com", "bcscdn.baidu.com",
        };
        Collections.addAll(allowedHostsDefault, hostsArray);
    }

    private void loadDefaultBlockedHosts() {
        String[] hostsArray = new String[]{
                "1000dy.com", "51jumintong.com", "zymro.com", "cnzz.com", "pos.baidu.com", "ubmcmm.baidustatic.com",
                "eclick.baidu.com", "njs.hcm94alliance.com", "polkoa.com", "s.456juhd.com", "cpro.baidustatic.com",
                "js.chinaheh.com", "oki.xcyjzs.net", "www.hbtlwl.com", "js.goodemc.com", "ima.xcyjzs.net", "s.sscefsol.com",
                "c.dokrmob.com", "tu.bolimubei.com", "cg.bigbos.top", "imgcdn.xixiwan.net", "ms.liuliguo.com", "tu.miliqiji.com",
                "njs.reliancevalve.com", "abc.goodemc.com", "qd.maskbaby.com.cn", "s4.0594003.com", "vip.koukou7.com",
                "koukou7.com", "m1bgt01.nokia333.com", "s2.0594003.com", "www.google-analytics.com", "img.aahtek.com",
                "googleads.g.doubleclick.net", "cm.g.doubleclick.net", "pagead2.googlesyndication.com", "rwq.youle55.com",
                "img.twcczhu.com", "static.googleadsserving.cn", "kwflvcdn.000dn.com", "c.f1zd.com", "slb.sushouge.com", "a.xhnlf.com",
                "img.shentus.com", "www.51vipedu.com", "s1.keytui.com", "sha.qjjtc.com", "kai.agfwe.com", "www.sxdyrq.com",
                "google-analytics.com", "pomhz.com", "kafka8.com", "kuaibaopay.com", "8866786.com", "mymm.zichenit.com",
                "mymmm.zichenit.com", "jndczg.com", "rrsubway.com", "dcxmy.com", "haneud.com", "dingon.com.cn", "rdlzsy.com",
                "sbrqp.com", "24haitao.net", "zjhzxt.com", "und.85un.com", "www.google-analytics.com", "9ads.net"
        };
        Collections.addAll(blockedHostsDefault, hostsArray);
    }

    /**
     * Both user sets are cleared before the reload is queued, so no user entries apply until the
     * background parse adds them again.
     */
    private void loadUserHosts() {
        try {
            blockedHosts.clear();
            allowedHosts.clear();

            // Falls back to the same Downloads/hosts.txt path that the field initializer uses.
            if (hostsFile == null)
                hostsFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "hosts.txt");

            // A missing or unreadable file throws here and leaves both user sets empty.
            loadHosts(new InputStreamReader(new FileInputStream(hostsFile), "UTF-8"),1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always re-reads the enabled flag. The user file is reloaded only if it exists and its
     * modification time differs from the recorded one, and the new time is recorded after the
     * reload is queued.
     */
    public void refresh() {
        enabled = settings.isAdBlockEnabled();
        if (hostsFile == null || !hostsFile.exists() || lastModified == hostsFile.lastModified())
            return;
        loadUserHosts();
        lastModified = hostsFile.lastModified();
    }

    public boolean isBlocked(String url) {
        // Returns false when blocking is off or the URL is null or empty.
        if (!enabled || TextUtils.isEmpty(url))
            return false;

        // Lowercased once so that every lookup matches the lowercased entries produced by the
        // parser.
        String lowerCaseUrl = url.toLowerCase(locale);

        // The four host forms are taken from the full URL before the scheme is removed. Each form
        // is looked up in every set, so an entry at any of these levels matches.
        String host = WebUtils.getHost(lowerCaseUrl);
        String domain = WebUtils.getDomain(lowerCaseUrl);
        String subdomain = WebUtils.getSubdomain(lowerCaseUrl);
        String topPrivateDomain = WebUtils.getTopPrivateDomain(lowerCaseUrl);

        if (lowerCaseUrl.contains("://")) {
            lowerCaseUrl = lowerCaseUrl.substring(lowerCaseUrl.indexOf("://") + 3);
        }

        // Exclusions take priority over everything below, including the block sets.
        for (String excluded : adPathsExcluded) {
            if (lowerCaseUrl.contains(excluded)) {
                return false;
            }
        }

        for (String path : adPaths) {
            // Images with these endings are exempt here. For example, "example.com/ads/banner.png"
            // skips this branch and still falls through to the host checks.
            if (lowerCaseUrl.contains(path.toLowerCase(locale)) && !lowerCaseUrl.endsWith(".jpg")
                    && !lowerCaseUrl.endsWith(".png") && !lowerCaseUrl.endsWith(".svg")) {
                return true;
            }
        }

        // Any allow match, default or user, returns false even when the same host is also in a
        // block set.
        if (allowedHostsDefault.contains(host) || allowedHostsDefault.contains(domain) || allowedHostsDefault.contains(subdomain)
                || allowedHostsDefault.contains(topPrivateDomain) || allowedHostsDefault.contains(lowerCaseUrl) ||
                allowedHosts.contains(host) || allowedHosts.contains(domain) || allowedHosts.contains(subdomain) ||
                allowedHosts.contains(topPrivateDomain) || allowedHosts.contains(lowerCaseUrl)) {
            return false;
        }

        // Otherwise the URL is blocked when any of the five forms is an exact member of any block
        // set. Broader matching comes only from the derived host forms.
        return (blockedHostsDefault.contains(host) || blockedHostsDefault.contains(domain) || blockedHostsDefault.contains(subdomain)
                || blockedHostsDefault.contains(topPrivateDomain) || blockedHostsDefault.contains(lowerCaseUrl)
                || blockedHosts.contains(host) || blockedHosts.contains(domain) || blockedHosts.contains(subdomain)
                || blockedHosts.contains(topPrivateDomain) || blockedHosts.contains(lowerCaseUrl)
                || userHosts.contains(host) || userHosts.contains(domain) || userHosts.contains(subdomain)
                || userHosts.contains(topPrivateDomain) || userHosts.contains(lowerCaseUrl));
    }
}
