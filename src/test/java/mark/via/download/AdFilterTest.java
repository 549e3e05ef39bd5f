/*
 * Checks the AdFilter's built-in host and path rules. It also checks a user hosts.txt in the
 * public Download folder that is reread on refresh, and that turning off the ad-block setting
 * lifts the blocking. Rules load in the background, so becomes polls for the expected answer.
 */
package mark.via.download;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Constructor;

import mark.via.settings.BrowserSettings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdFilterTest {
    /** The hosts files are read in the background. */
    private static boolean becomes(AdFilter filter, String url, boolean blocked) throws InterruptedException {
        // Polls up to 100 times at 20 ms, about two seconds, and returns the result of one last
        // check.
        for (int i = 0; i < 100 && filter.isBlocked(url) != blocked; i++) {
            Thread.sleep(20);
        }
        return filter.isBlocked(url) == blocked;
    }

    private static void writeHosts(File file, String text, long modified) throws Exception {
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
        // Each write gets its own modification time, 1000000 ms and then 2000000 ms.
        file.setLastModified(modified);
    }

    @Test
    public void rules() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File hosts = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "hosts.txt");
        hosts.getParentFile().mkdirs();
        // a filter of this test's own, on its settings and its Download folder
        Constructor<AdFilter> constructor = AdFilter.class.getDeclaredConstructor(Context.class);
        constructor.setAccessible(true);
        AdFilter filter = constructor.newInstance(context);

        // The first check waits for loading to finish, and the ones after it can then ask once.
        assertTrue(becomes(filter, "http://x.adnet.example.com/a.js", true));
        // x.adnet.example.com is blocked, but cdn.adnet.example.com is not.
        assertFalse(filter.isBlocked("http://cdn.adnet.example.com/lib.js"));
        assertTrue(filter.isBlocked("http://s.cnzz.com/stat.js"));
        // The same /ads/ path is blocked for a .js file and not for a .png.
        assertTrue(filter.isBlocked("http://news.example.org/ads/banner.js"));
        assertFalse(filter.isBlocked("http://news.example.org/ads/banner.png"));
        assertFalse(filter.isBlocked("http://www.iqiyi.com/ad/player.js"));

        writeHosts(hosts, "0.0.0.0 userblock.example.org\n", 1000000L);
        filter.refresh();
        assertTrue(becomes(filter, "http://userblock.example.org/", true));
        // Replacing the file with a comment-only line removes the host again.
        writeHosts(hosts, "# nothing\n", 2000000L);
        filter.refresh();
        assertTrue(becomes(filter, "http://userblock.example.org/", false));

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(BrowserSettings.AD_BLOCK, false).commit();
        filter.refresh();
        // With AD_BLOCK false, a host blocked by the built-in rules is let through right after
        // refresh, with no polling.
        assertFalse(filter.isBlocked("http://cnzz.com/stat.js"));
    }
}
