/*
 * Backs the address-bar suggestion list by merging three sources: matches from a caller-supplied
 * bookmark list, matches from a home-site catalog, and results from a suggestion store. filter()
 * rebuilds the visible list on each call. A shared set of seen URLs lets bookmarks claim a URL
 * first, home sites second and store results last, while the rows are shown in the reverse order.
 * addCurrentPage() instead replaces the list with at most one entry built from the current input
 * text. getView() recycles rows through ViewHolder, which holds each row's colors and action
 * listener.
 */
package mark.via.suggest;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import mark.via.config.SiteCatalog;
import mark.via.util.DialogUtils;
import mark.via.util.WebUtils;
import mark.via.model.HistoryEntry;
import mark.via.core.store.SuggestionStore;
import mark.via.settings.BrowserSettings;
import common.lib.base.util.AppUtils;
import app.dialog.util.ResourceUtils;

import vianext.invisible.R;

public class SuggestAdapter extends BaseAdapter {

    private Context context;
    private BrowserSettings settings;
    private SuggestionStore suggestionStore;
    private View.OnClickListener onItemClickListener;

    /**
     * Read by getCount, getRecord and getView; rebuilt by filter and addCurrentPage, and emptied
     * by clear.
     */
    private List<HistoryEntry> visibleItems;
    /**
     * Empty until setBookmarks stores the caller's list reference, so a filter run before that
     * finds no bookmark matches.
     */
    private List<HistoryEntry> bookmarks;
    private List<HistoryEntry> suggestions;
    private List<HistoryEntry> homeSites;
    private List<HistoryEntry> bookmarkMatches;
    private List<HistoryEntry> homeSiteMatches;
    /**
     * Holds every claimed url plus its trailing-slash form, so "a.com" and "a.com/" count as one
     * address across the three sources.
     */
    private Set<String> seenUrls;

    public SuggestAdapter(Context context) {
        this.context = context;
        this.visibleItems = new ArrayList<>();
        this.suggestions = new ArrayList<>();
        this.bookmarkMatches = new ArrayList<>();
        this.homeSiteMatches = new ArrayList<>();
        this.seenUrls = new HashSet<>();
        this.settings = BrowserSettings.getInstance(this.context);
        // The catalog variant is chosen by whether simple home is on or the home style equals 2;
        // reloadHomeSites repeats this so a changed setting can take effect.
        this.homeSites = SiteCatalog.getHomeSites(AppUtils.isSimpleHome(this.context) || this.settings.getHomeStyle() == 2);
        this.suggestionStore = SuggestionStore.getInstance(this.context);
        this.bookmarks = new ArrayList<>();
    }

    /**
     * Out-of-range indexes give null instead of throwing; getItem and getView rely on this.
     */
    public HistoryEntry getRecord(int index) {
        return (index < this.visibleItems.size() && index >= 0) ? this.visibleItems.get(index) : null;
    }

    public void clear() {
        this.visibleItems.clear();
        this.seenUrls.clear();
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        this.onItemClickListener = listener;
    }

    /**
     * text must be non-null because it is lowercased at once; every result list and the seen set
     * are reset so nothing carries over from the previous query.
     */
    public void filter(String text) {
        this.seenUrls.clear();
        this.bookmarkMatches.clear();
        this.homeSiteMatches.clear();
        this.suggestions.clear();
        String queryLower = text.toLowerCase(Locale.getDefault());
        // At most five bookmark matches are kept; hidden entries do not count toward this cap.
        int maxBookmarks = 5;
        int count = 0;
        for (int i = 0; i < this.bookmarks.size() && count < maxBookmarks; i++) {
            String titleLower = this.bookmarks.get(i).getTitle().toLowerCase(Locale.getDefault());
            String url = this.bookmarks.get(i).getUrl();
            String type = this.bookmarks.get(i).getType();
            if (url != null && !this.seenUrls.contains(url)) {
                if (!"secret".equals(type)) {
                    if (matches(queryLower, titleLower, url)) {
                        this.bookmarkMatches.add(this.bookmarks.get(i));
                        this.seenUrls.add(url);
                        this.seenUrls.add(url + "/");
                        count++;
                    }
                } else {
                    // Hidden entries are not shown but still keep their url out of the other lists
                    this.seenUrls.add(url);
                    this.seenUrls.add(url + "/");
                }
            }
        }
        // Runs after the bookmark pass, so a home site whose url a bookmark already claimed is
        // skipped.
        int homeSiteCount = 0;
        int maxHomeSites = 5;
        for (int i = 0; i < this.homeSites.size() && homeSiteCount < maxHomeSites; i++) {
            String titleLower = this.homeSites.get(i).getTitle().toLowerCase(Locale.getDefault());
            String url = this.homeSites.get(i).getUrl();
            if (url != null && !this.seenUrls.contains(url)) {
                if (matches(queryLower, titleLower, url)) {
                    this.homeSiteMatches.add(this.homeSites.get(i));
                    this.seenUrls.add(url);
                    this.seenUrls.add(url + "/");
                    homeSiteCount++;
                }
            }
        }
        // Store results are not capped here. Entries whose url was claimed above, or whose title
        // contains "://", are removed, and i-- re-checks the element that shifted into the removed
        // slot.
        this.suggestions = this.suggestionStore.search(queryLower);
        for (int i = 0; i < this.suggestions.size(); i++) {
            if (this.seenUrls.contains(this.suggestions.get(i).getUrl())
                    || this.suggestions.get(i).getTitle().contains("://")) {
                this.suggestions.remove(i);
                i--;
            }
        }
        // Display order is store results, then home sites, then bookmarks.
        this.visibleItems.clear();
        this.visibleItems.addAll(this.suggestions);
        this.visibleItems.addAll(this.homeSiteMatches);
        this.visibleItems.addAll(this.bookmarkMatches);
        notifyDataSetChanged();
    }

    private static boolean matches(String queryLower, String titleLower, String url) {
        if (queryLower.contains("://") && queryLower.length() > 10) {
            return url.contains(queryLower);
        }
        return (titleLower.contains(queryLower) && !titleLower.contains("://"))
                || url.contains("." + queryLower)
                || url.contains("/" + queryLower)
                || url.contains("?" + queryLower)
                || url.contains("%" + queryLower)
                || url.contains("-" + queryLower)
                || url.contains("=" + queryLower);
    }

    public void setBookmarks(List<HistoryEntry> items) {
        this.bookmarks = items;
    }

    /**
     * Replaces the list with the current input text as a single row, but only when the text is
     * non-empty and differs from the last text suggested. The text is then saved as the new last
     * text, so calling again with the same text leaves the list empty.
     */
    public void addCurrentPage() {
        this.visibleItems.clear();
        this.seenUrls.clear();
        BrowserSettings settings = BrowserSettings.getInstance(this.context);
        String title = DialogUtils.getCurrentText(this.context).trim();
        String lastText = settings.getLastSuggestedText().trim();
        if (!TextUtils.isEmpty(title) && !title.equals(lastText)) {
            HistoryEntry current = new HistoryEntry();
            current.setTitle(title);
            current.setIconRes(R.drawable.v);
            // The row's second line takes one of two strings, depending on whether the text looks
            // like a url.
            if (WebUtils.isUrl(title)) {
                current.setUrl(ResourceUtils.getString(this.context, R.string.bt));
            } else {
                current.setUrl(ResourceUtils.getString(this.context, R.string.c_));
            }
            this.visibleItems.add(current);
            // The title, not a url, goes into the seen set.
            this.seenUrls.add(title);
            settings.setLastSuggestedText(title);
        }
        notifyDataSetChanged();
    }

    public void reloadHomeSites() {
        this.homeSites = SiteCatalog.getHomeSites(AppUtils.isSimpleHome(this.context) || this.settings.getHomeStyle() == 2);
    }

    @Override
    public int getCount() {
        return this.visibleItems.size();
    }

    @Override
    public Object getItem(int position) {
        return this.getRecord(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HistoryEntry entry = this.getRecord(position);
        View view;
        ViewHolder holder;
        // Row views are inflated only when there is none to recycle; the holder travels with the
        // view as its tag.
        if (convertView == null) {
            view = LayoutInflater.from(this.context).inflate(R.layout.b, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) convertView.getTag();
        }
        // For an out-of-range position, the recycled row is returned showing its previous content.
        if (entry != null) {
            holder.setNightMode(this.settings.isNightMode());
            holder.setTitle(entry.getTitle());
            holder.setUrl(entry.getUrl());
            holder.setIconResource(entry.getIconRes());
            // A null listener leaves any listener already on a recycled row in place.
            if (this.onItemClickListener != null) {
                holder.setActionListener(this.onItemClickListener);
            }
        }
        return view;
    }

    /**
     * Caches the four child views of a row so getView avoids repeated lookups.
     */
    static class ViewHolder {
        TextView titleView;
        TextView urlView;
        ImageView iconView;
        ImageView actionView;

        /**
         * A fresh holder starts false, so setNightMode(false) leaves the colors as inflated; the
         * flag must always match the colors last applied.
         */
        boolean nightMode = false;

        public ViewHolder(View view) {
            this.titleView = view.findViewById(R.id.u);
            this.urlView = view.findViewById(R.id.v);
            this.iconView = view.findViewById(R.id.t);
            this.actionView = view.findViewById(R.id.w);
        }

        public void setIconResource(int resId) {
            this.iconView.setImageResource(resId);
        }

        public void setActionListener(View.OnClickListener listener) {
            if (listener != null) {
                this.actionView.setOnClickListener(listener);
            }
        }

        public void setTitle(String title) {
            this.titleView.setText(title);
        }

        public void setNightMode(boolean value) {
            // Colors are repainted only on a change, which saves work on every bind of a recycled
            // row.
            if (value != this.nightMode) {
                this.nightMode = value;
                Context context = this.titleView.getContext();
                this.titleView.setTextColor(ResourceUtils.getColor(context,
                        (this.nightMode ? R.color.a6 : R.color.a4)));
                this.urlView.setTextColor(ResourceUtils.getColor(context,
                        (this.nightMode ? R.color.a1 : R.color.a0)));
                this.iconView.setColorFilter(ResourceUtils.getColor(context,
                        (this.nightMode ? R.color.h : R.color.g)));
                this.actionView.setColorFilter(ResourceUtils.getColor(context,
                        (this.nightMode ? R.color.h : R.color.g)));
            }
        }

        public void setUrl(String url) {
            this.urlView.setText(url);
            // The url is also set as the action view's tag, so the one shared listener has a
            // per-row value to read.
            this.actionView.setTag(url);
        }
    }
}
