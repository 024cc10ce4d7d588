/*
 * Orders DownloadTask objects by descending taskState, the reverse of StatusAscComparator, and a
 * null on either side compares as equal.
 */
package app.chat.store;

import java.util.Comparator;

public class StatusDescComparator implements Comparator {
    public int compareStatusDesc(DownloadTask o1, DownloadTask o2) {
        if (o1 == null || o2 == null) {
            return 0;
        }
        // A lower state sorts later here.
        if (o1.taskState < o2.taskState) {
            return 1;
        }
        return o1.taskState > o2.taskState ? -1 : 0;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareStatusDesc((DownloadTask) o1, (DownloadTask) o2);
    }
}
