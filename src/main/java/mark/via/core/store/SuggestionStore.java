/*
 * Keeps a one-table SQLite history of page titles and urls and serves suggestions from it. add
 * writes a row keyed by url, and search returns the newest rows whose title or url contains the
 * query, as HistoryEntry objects. getInstance shares one helper per application context.
 */
package mark.via.core.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import mark.via.model.HistoryEntry;
import vianext.invisible.R;

/**
 * The browsing history: each visited page's title and url, newest first.
 */
public class SuggestionStore extends SQLiteOpenHelper {
    private static SuggestionStore instance;
    private final Context context;

    private SuggestionStore(Context context) {
        super(context, "history.db", null, 1);
        this.context = context;
    }

    /**
     * Synchronized so two threads can't each create a helper. Only the application context is
     * stored, and a call with a different application context replaces the shared instance.
     */
    public static synchronized SuggestionStore getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new SuggestionStore(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // url is the primary key, so each url is stored at most once.
        db.execSQL("CREATE TABLE history (url TEXT PRIMARY KEY, title TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void add(String title, String url) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("title", title);
        // On an existing url, REPLACE deletes the old row and inserts a new one with a fresh
        // rowid. That moves a revisited page to the front of search's rowid DESC order and updates
        // its title.
        getWritableDatabase().insertWithOnConflict("history", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<HistoryEntry> search(String query) {
        return search(query, 10);
    }

    public List<HistoryEntry> search(String query, int limit) {
        List<HistoryEntry> entries = new ArrayList<>();
        // Makes a substring match. For example, the query "wiki" becomes "%wiki%", which matches
        // any title or url that contains it.
        String pattern = "%" + query + "%";
        Cursor cursor = getReadableDatabase().query("history", new String[]{"title", "url"}, "title LIKE ? OR url LIKE ?",
                new String[]{pattern, pattern}, null, null, "rowid DESC", String.valueOf(limit));
        try {
            while (cursor.moveToNext()) {
                HistoryEntry entry = new HistoryEntry();
                entry.setTitle(cursor.getString(0));
                entry.setUrl(cursor.getString(1));
                entry.setIconRes(R.drawable.x);
                entries.add(entry);
            }
        } finally {
            // Closing in finally releases the cursor even if building an entry throws.
            cursor.close();
        }
        return entries;
    }
}
