/*
 * Mutable record of a page entry: URL, title, optional path, an icon bitmap or resource id, width
 * and height values, type and free-form content. Entries are ordered by URL alone, but equality
 * also weighs title, id, width and icon. Two entries can therefore compare as 0 and still be
 * unequal.
 */
package mark.via.model;

import android.graphics.Bitmap;

public class HistoryEntry implements Comparable {
    /**
     * Every String field starts as an empty string. compareTo, equals and hashCode call methods on
     * title and url directly, so callers must not set those two to null.
     */
    private int id = 0;
    private String title = "";
    private String url = "";
    private String path = "";
    private Bitmap icon = null;
    private int width = 0;
    private int height = 0;
    private int iconRes = 0;
    private String type = "";
    private String content = "";

    public HistoryEntry() {
        //empty
    }

    /**
     * The third argument is stored as width. For example, new HistoryEntry("Home", url,
     * 3).getWidth() returns 3.
     */
    public HistoryEntry(String name, String url, int index) {
        this.title = name;
        this.url = url;
        this.icon = null;
        this.width = index;
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Same URL ordering as compareTo, without the cast.
     */
    public int compareByUrl(HistoryEntry entry) {
        return this.url.compareTo(entry.url);
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public int compareTo(Object o) {
        // Comparable is raw here, so an argument that is not a HistoryEntry throws
        // ClassCastException.
        HistoryEntry entry = (HistoryEntry) o;
        return this.url.compareTo(entry.url);
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final HistoryEntry that = (HistoryEntry) o;

        // Path, height, iconRes, type and content are not compared, so entries that differ only in
        // those fields are equal.
        if (!url.equals(that.url)) return false;

        if (!title.equals(that.title)) return false;

        if (id != that.id) return false;

        if (width != that.width) return false;

        return icon != null ? icon.equals(that.icon) : that.icon == null;
    }

    @Override
    public int hashCode() {
        int result;
        // Mixes exactly the five fields that equals compares, which keeps the hashes of equal
        // entries equal.
        result = id;
        result = 31 * result + title.hashCode();
        result = 31 * result + url.hashCode();
        result = 31 * result + (icon != null ? icon.hashCode() : 0);
        result = 31 * result + width;
        return result;
    }

    @Override
    public String toString() {
        // Returns the URL alone, the same key that compareTo orders by.
        return this.url;
    }
}
