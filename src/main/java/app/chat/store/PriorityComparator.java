/*
 * Orders DownloadTask objects by ascending statusCode, parsing each task's metadata on every
 * comparison.
 */
package app.chat.store;

import java.util.Comparator;

public class PriorityComparator implements Comparator {
    public int compareRank(DownloadTask o1, DownloadTask o2) {
        // A null on either side counts as equal, and parseProgress overwrites both tasks' status
        // fields.
        if (o1 == null || o2 == null) {
            return 0;
        }
        o1.parseProgress();
        o2.parseProgress();
        if (o1.statusCode < o2.statusCode) {
            return -1;
        }
        return o1.statusCode > o2.statusCode ? 1 : 0;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareRank((DownloadTask) o1, (DownloadTask) o2);
    }
}
