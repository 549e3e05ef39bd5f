/*
 * Builds the default site lists that the browser offers, as fresh HistoryEntry lists, choosing
 * entries by the device's current locale country. Each branch keeps a names array and a urls array
 * that pair by index, and the isDesktop flag picks one of two URLs for some entries. The country
 * is read on every call, so a locale change between calls yields a different list.
 */
package mark.via.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mark.via.model.HistoryEntry;
import vianext.invisible.R;

public class SiteCatalog {
    /**
     * Returns a new list on every call, so callers may modify it without touching later results. A
     * country of "CN" gets the long list; any other value, including an empty country, falls to
     * the short list.
     */
    public static List<HistoryEntry> getHomeSites(boolean isDesktop) {
        List<HistoryEntry> homeSites = new ArrayList<>();
        String country = Locale.getDefault().getCountry();
        if ("CN".equals(country)) {
            String[] names = {"百度一下", "热门微博", "新浪微博", "网易新闻",
                    "澎湃新闻", "搜狐网", "好奇心日报", "虎扑网", "今日头条", "IT之家",
                    "cnBeta", "知乎", "煎蛋", "豆瓣", "百度贴吧", "百度网盘", "百度云",
                    "快递100", "谷歌", "网盘搜索", "ip查询", "美女图片", "Via云书签",
                    "酷安网", "手机乐园", "淘宝网",
                    "京东商城", "小米商城", "网易云音乐", "爱奇艺", "腾讯视频", "优酷视频",
                    "哔哩哔哩", "XDA", "MIUI论坛", "一加手机社区", "安智智友论坛",
                    "机锋论坛", "移动叔叔", "路由器管理页面", "路由器管理页面"};
            String[] urls = {"https://www.baidu.com/",
                    "https://m.weibo.cn/p/102803_ctg1_8999_-_ctg1_8999_home?wm=5399_0013&luicode=10000011&lfid=102803_ctg1_8999_-_ctg1_8999_home&v_p=42&extparam=%7C1",
                    isDesktop ? "https://m.weibo.cn/" : "https://m.weibo.cn/beta",
                    isDesktop ? "http://news.163.com/pad/" : "http://3g.163.com/",
                    isDesktop ? "http://www.thepaper.cn/" : "http://m.thepaper.cn/",
                    isDesktop ? "http://www.sohu.com/" : "http://m.sohu.com/",
                    isDesktop ? "http://www.qdaily.com/" : "http://m.qdaily.com/",
                    isDesktop ? "https://www.hupu.com/" : "https://m.hupu.com/",
                    isDesktop ? "http://www.toutiao.com/" : "https://m.toutiao.com/",
                    isDesktop ? "https://www.ithome.com/" : "https://wap.ithome.com/",
                    isDesktop ? "http://www.cnbeta.com/" : "http://m.cnbeta.com/",
                    "https://www.zhihu.com/",
                    isDesktop ? "http://jandan.net/" : "http://i.jandan.net/",
                    isDesktop ? "http://www.douban.com/" : "https://m.douban.com/",
                    "https://tieba.baidu.com/", "https://pan.baidu.com/",
                    "https://pan.baidu.com/",
                    isDesktop ? "http://www.kuaidi100.com/" : "https://m.kuaidi100.com/",
                    "http://www.google.com.hk/", "http://wangpan666.cn/",
                    "http://www.ip.cn/", "http://www.xiumm.org/",
                    "http://bookmarks.example/cloud/", "http://coolapk.com/",
                    "https://wap.shouji.com.cn/",
                    isDesktop ? "https://www.taobao.com/" : "https://h5.m.taobao.com/",
                    isDesktop ? "https://www.jd.com/" : "https://m.jd.com/",
                    isDesktop ? "https://www.mi.com/" : "http://m.mi.com/",
                    "http://music.163.com/m/",
                    isDesktop ? "http://www.iqiyi.com/" : "http://m.iqiyi.com/",
                    isDesktop ? "https://v.qq.com/" : "http://m.v.qq.com/",
                    "https://www.youku.com/",
                    isDesktop ? "https://www.bilibili.com/" : "https://m.bilibili.com/",
                    "https://forum.xda-developers.com",
                    "http://www.miui.com/forum.php", "http://oneplusbbs.com/",
                    "http://bbs.zhiyoo.com/", "http://bbs.gfan.com/",
                    "http://bbs.ydss.cn/forum.php",
                    "http://192.168.0.1/",
                    "http://192.168.1.1/"
            };

            // The loop bound comes from urls, so a names array shorter than urls throws
            // ArrayIndexOutOfBoundsException, while extra names are silently dropped.
            for (int i = 0, len = urls.length; i < len; i++) {
                HistoryEntry record = new HistoryEntry();
                record.setTitle(names[i]);
                record.setUrl(urls[i]);
                // Every home entry gets the same drawable x, whatever the site.
                record.setIconRes(R.drawable.x);
                homeSites.add(record);
            }
        } else {
            // Three titles pair with three URLs; the second entry's URL depends on isDesktop.
            String[] names = {
                    "Google",
                    "انجمن یوسی ایران",
                    "XDA",
            };
            String[] urls = {"https://www.google.com/",
                    isDesktop ? "https://m.facebook.com/" : "https://www.facebook.com/",
                    "https://forum.xda-developers.com",
            };
            for (int i = 0, len = urls.length; i < len; i++) {
                HistoryEntry record = new HistoryEntry();
                record.setTitle(names[i]);
                record.setUrl(urls[i]);
                record.setIconRes(R.drawable.x);
                homeSites.add(record);
            }
        }
        return homeSites;
    }

    /**
     * Like getHomeSites, but with three country cases: "CN", "TW" and all others. Each branch
     * yields four entries.
     */
    public static List<HistoryEntry> getRecommendedSites(boolean isDesktop) {
        List<HistoryEntry> recommendedSites = new ArrayList<>();
        String country = Locale.getDefault().getCountry();
        if ("CN".equals(country)) {
            String[] names = {"百度", "One一个", "知乎", "煎蛋"};
            String[] urls = {"https://www.baidu.com/",
                    isDesktop ? "http://www.wufazhuce.com/" : "http://m.wufazhuce.com/one",
                    "https://www.zhihu.com/explore",
                    isDesktop ? "http://jandan.net/duan" : "http://i.jandan.net/duan"
            };

            // Recommended entries in this branch and the "TW" branch use drawable u, unlike the
            // home list's drawable x.
            for (int i = 0, len = urls.length; i < len; i++) {
                HistoryEntry record = new HistoryEntry();
                record.setTitle(names[i]);
                record.setUrl(urls[i]);
                record.setIconRes(R.drawable.u);
                recommendedSites.add(record);
            }
        } else if ("TW".equals(country)) {
            String[] names = {"Yahoo奇摩", "Google臺灣",
                    "MSN臺灣", "انجمن یوسی ایران"};
            String[] urls = {"https://tw.yahoo.com/",
                    "https://www.google.com.tw",
                    "https://www.msn.com/zh-tw",
                    "https://www.facebook.com/"
            };
            for (int i = 0, len = urls.length; i < len; i++) {
                HistoryEntry record = new HistoryEntry();
                record.setTitle(names[i]);
                record.setUrl(urls[i]);
                record.setIconRes(R.drawable.u);
                recommendedSites.add(record);
            }
        } else {
            String[] names = {"Google",
                    "انجمن یوسی ایران", "Instagram",
                    "Twitter"};
            String[] urls = {
                    "https://www.google.com",
                    "http://uciran.ir",
                    "https://www.instagram.com/",
                    "https://mobile.twitter.com/"
            };
            // Entries in this branch get no icon resource set, so they keep whatever default
            // HistoryEntry gives them.
            for (int i = 0, len = urls.length; i < len; i++) {
                HistoryEntry record = new HistoryEntry();
                record.setTitle(names[i]);
                record.setUrl(urls[i]);
                recommendedSites.add(record);
            }
        }
        return recommendedSites;
    }
}
