package guide;

import android.content.Context;

import app.core2.AppSession;
import app.db2.PrivateHistoryTable;

/**
 * What waits on the private numbers: the missed calls of the history that the user has not seen.
 */
public abstract class PrivateMessageTable extends PrivateHistoryTable {

    public static int getUnreadCount(Context context) {
        return getMissedCount(String.valueOf(AppSession.getOrCreateInstance(context).getCurrentUserId()));
    }
}
