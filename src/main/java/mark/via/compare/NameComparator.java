/*
 * Orders history entries by title, ignoring case under the default locale; compare casts both
 * arguments to HistoryEntry, so other element types throw ClassCastException.
 */
package mark.via.compare;

import mark.via.model.HistoryEntry;

import java.util.Comparator;
import java.util.Locale;

/**
 * 按书签名称排序
 *
 */
public class NameComparator implements Comparator<Object> {
    public NameComparator() {}

    public int compareNames(HistoryEntry o1, HistoryEntry o2) {
        return o1.getTitle().toLowerCase(Locale.getDefault()).compareTo(o2.getTitle().toLowerCase(Locale.getDefault()));
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareNames((HistoryEntry) o1, (HistoryEntry) o2);
    }

}
