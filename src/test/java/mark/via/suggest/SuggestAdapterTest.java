/*
 * Checks how SuggestAdapter merges stored suggestions with bookmarks for a query: duplicates by
 * URL, secret entries, and queries that are addresses. A second test checks the number of
 * home-site rows under a Chinese locale.
 */
package mark.via.suggest;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import mark.via.core.store.SuggestionStore;
import mark.via.model.HistoryEntry;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SuggestAdapterTest {
    private static HistoryEntry entry(String title, String url) {
        HistoryEntry entry = new HistoryEntry();
        entry.setTitle(title);
        entry.setUrl(url);
        return entry;
    }

    private static List<String> titles(SuggestAdapter adapter) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(adapter.getRecord(i).getTitle());
        }
        return titles;
    }

    @Test
    public void filterRules() {
        Context context = RuntimeEnvironment.getApplication();
        // Adds three stored entries to the shared store: a URL also bookmarked, an entry whose
        // title is its own address, and "Goose farm".
        SuggestionStore store = SuggestionStore.getInstance(context);
        store.add("Google again", "https://www.google.com/");
        store.add("http://goo.example/", "http://goo.example/");
        store.add("Goose farm", "http://farm.example/");
        List<HistoryEntry> bookmarks = new ArrayList<>();
        bookmarks.add(entry("My Google", "https://www.google.com/"));
        HistoryEntry hidden = entry("Goo secret", "http://goo.secret.example/");
        // An entry of type "secret" does not appear in either filter result.
        hidden.setType("secret");
        bookmarks.add(hidden);
        // Bookmarks "Goo page 0" to "Goo page 5" at goo0.example to goo5.example.
        for (int i = 0; i < 6; i++) {
            bookmarks.add(entry("Goo page " + i, "http://goo" + i + ".example/"));
        }
        // Its title contains the address text queried later, but its URL does not, and it is not
        // returned.
        bookmarks.add(entry("see http://goo3.exa", "http://other.example/"));
        SuggestAdapter adapter = new SuggestAdapter(context);
        adapter.setBookmarks(bookmarks);

        // the bookmarked url keeps the home site and the visited page out; an address as title is dropped
        adapter.filter("goo");
        // "Google again" shares its URL with the bookmark "My Google" and does not appear. Only
        // six titles come back, so "Goo page 4" and "Goo page 5" are left out.
        assertEquals(List.of("Goose farm", "My Google", "Goo page 0", "Goo page 1", "Goo page 2", "Goo page 3"), titles(adapter));

        adapter.filter("http://goo3.exa");
        assertEquals(List.of("Goo page 3"), titles(adapter));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void homeSitesAreFiveAtMost() {
        SuggestAdapter adapter = new SuggestAdapter(RuntimeEnvironment.getApplication());
        adapter.filter("m.");
        // Under zh-rCN the query "m." gives exactly five rows.
        assertEquals(5, adapter.getCount());
    }
}
