/*
 * Orders DownloadTask objects by ascending taskState, and a null on either side compares as equal.
 */
package app.chat.store;

import java.util.Comparator;

public class StatusAscComparator implements Comparator {
    public int compareStatus(DownloadTask o1, DownloadTask o2) {
        if (o1 == null || o2 == null) {
            return 0;
        }
        // Equal states give 0, so a stable sort keeps their order.
        if (o1.taskState < o2.taskState) {
            return -1;
        }
        return o1.taskState > o2.taskState ? 1 : 0;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareStatus((DownloadTask) o1, (DownloadTask) o2);
    }
}
