/*
 * Keeps a log of transfer tasks in "privatedoctransferlog" and maps its rows to TransferTask
 * objects. insertTransferLog creates a row and writes its row id into the task's id, which
 * updateTransferState, getTransferLog and deleteTransferLog then use to address the row. The read
 * methods share TRANSFER_LOG_COLUMNS and the same row-to-task mapping, and differ only in how they
 * select by operataion, authorityID and state. Names are encrypted on insert with the task's
 * authorityId and decrypted on read with the session's current user id.
 */
package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.core2.AppSession;
import app.crypto2.LocalCrypto;
import app.util.pair.TransferTask;

import java.util.ArrayList;

public abstract class TransferLogDao {
    /**
     * The optTime entry is an SQL expression that converts the stored time to local time. The
     * cursor names that column by the expression text, so readers look it up with the identical
     * string.
     */
    public static final String[] TRANSFER_LOG_COLUMNS = {
        "id", "name", "authorityID", "datetime(optTime,'localtime')", "operataion", "state", "totalSize", "handleSize", "inputpath",
        "outputpath", "revision", "data1"
    };
    
    /**
     * Writes task.state to row task.id. handleSize is written only when positive, so a task with
     * handleSize 0 leaves the stored progress unchanged.
     */
    public static void updateTransferState(final TransferTask task, final Context context) {
        if (context == null) {
            return;
        }
        DatabaseManager.init(context);
        final SQLiteDatabase database = DatabaseManager.helper.getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put("state", task.state);
        if (task.handleSize > 0L) {
            values.put("handleSize", task.handleSize);
        }
        final StringBuffer buffer = new StringBuffer();
        buffer.append("id").append(" ").append(" = ? ");
        database.update("privatedoctransferlog", values, buffer.toString(), new String[] { String.valueOf(task.id) });
        DatabaseManager.release(database, null);
    }
    
    /**
     * Returns true whatever was deleted; there is no null check on context.
     */
    public static boolean deleteTransferLog(final int transferId, final Context context) {
        DatabaseManager.init(context);
        final SQLiteDatabase database = DatabaseManager.helper.getWritableDatabase();
        final StringBuffer buffer = new StringBuffer();
        buffer.append("id").append(" ").append(" = ?");
        database.delete("privatedoctransferlog", buffer.toString(), new String[] { String.valueOf(transferId) });
        DatabaseManager.release(database, null);
        return true;
    }
    
    /**
     * Removes only rows with state 1 for this operation and authority; rows in other states stay.
     * Always returns true.
     */
    public static boolean deleteTransferLogByOperation(final int operation, final Context context, final int authorityId) {
        DatabaseManager.init(context);
        final SQLiteDatabase database = DatabaseManager.helper.getWritableDatabase();
        final StringBuffer buffer = new StringBuffer();
        buffer.append("operataion").append(" ").append(" = ? and ");
        buffer.append("authorityID").append(" ").append(" = ? and ");
        buffer.append("state").append(" ").append(" = ?");
        database.delete("privatedoctransferlog", buffer.toString(), new String[] { String.valueOf(operation), String.valueOf(authorityId), String.valueOf(1) });
        DatabaseManager.release(database, null);
        return true;
    }
    
    /**
     * Returns null when context is null or no row matches. The loop walks every row with this id
     * and keeps the last one read.
     */
    public static TransferTask getTransferLog(final int transferId, final Context context) {
        if (context == null) {
            return null;
        }
        TransferTask tans = null;
        DatabaseManager.init(context);
        final SQLiteDatabase database = DatabaseManager.helper.getWritableDatabase();
        final StringBuffer buffer = new StringBuffer();
        buffer.append("id").append(" ").append(" = ? ");
        final Cursor cursor = database.query("privatedoctransferlog", TransferLogDao.TRANSFER_LOG_COLUMNS, buffer.toString(), new String[] {
                    String.valueOf(transferId)
                }, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            tans = new TransferTask();
            final String label = cursor.getString(cursor.getColumnIndex("name"));
            final LocalCrypto crypto = new LocalCrypto();
            // The key index is the session user's id, while insertTransferLog encrypts with the
            // task's authorityId.
            final String foldName = crypto.decryptTextWithIndex(label, AppSession.getInstance().getCurrentUserId());
            tans.name = foldName;
            tans.id = cursor.getInt(cursor.getColumnIndex("id"));
            tans.dateTime = cursor.getString(cursor.getColumnIndex("datetime(optTime,'localtime')"));
            tans.operation = cursor.getInt(cursor.getColumnIndex("operataion"));
            tans.authorityId = cursor.getInt(cursor.getColumnIndex("authorityID"));
            tans.state = cursor.getInt(cursor.getColumnIndex("state"));
            tans.handleSize = cursor.getInt(cursor.getColumnIndex("handleSize"));
            tans.totalSize = cursor.getInt(cursor.getColumnIndex("totalSize"));
            tans.revision = cursor.getString(cursor.getColumnIndex("revision"));
            tans.inputPath = cursor.getString(cursor.getColumnIndex("inputpath"));
            tans.outputPath = cursor.getString(cursor.getColumnIndex("outputpath"));
            tans.data1 = cursor.getString(cursor.getColumnIndex("data1"));
            cursor.moveToNext();
        }
        DatabaseManager.release(database, cursor);
        return tans;
    }
    
    /**
     * When newTrasferID is true, it lists rows with state 1, newest row id first; otherwise it
     * lists every other state in unspecified order. For rows id 5 (state 1), id 6 (state 2) and id
     * 7 (state 1), true gives [7, 5] and false gives [6].
     */
    public static ArrayList listTransferLogs(final int operation, final int authorityId, final Context context, boolean newTrasferID) {
        if (context == null) {
            return null;
        }
        final ArrayList list = new ArrayList();
        DatabaseManager.init(context);
        final SQLiteDatabase database = DatabaseManager.helper.getWritableDatabase();
        final StringBuffer buffer = new StringBuffer();
        Cursor cursor;
        if (newTrasferID) {
            buffer.append("operataion").append(" ").append(" = ? and ");
            buffer.append("authorityID").append(" ").append(" = ? and ");
            buffer.append("state").append(" ").append(" = ? ");
            cursor = database.query("privatedoctransferlog", TransferLogDao.TRANSFER_LOG_COLUMNS, buffer.toString(), new String[] { String.valueOf(operation), String.valueOf(authorityId), String.valueOf(1) }, null, null, "id desc");            
        } else {
            buffer.append("operataion").append(" ").append(" = ? and ");
            buffer.append("authorityID").append(" ").append(" = ? and ");
            buffer.append("state").append(" ").append(" != ? ");
            cursor = database.query("privatedoctransferlog", TransferLogDao.TRANSFER_LOG_COLUMNS, buffer.toString(), new String[] { String.valueOf(operation), String.valueOf(authorityId), String.valueOf(1) }, null, null, null);
        }

        // On an empty result the loop is skipped, and an empty list, not null, is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            final TransferTask tans = new TransferTask();
            final String label = cursor.getString(cursor.getColumnIndex("name"));
            final LocalCrypto crypto = new LocalCrypto();
            final String foldName = crypto.decryptTextWithIndex(label, AppSession.getInstance().getCurrentUserId());
            tans.name = foldName;
            tans.id = cursor.getInt(cursor.getColumnIndex("id"));
            tans.dateTime = cursor.getString(cursor.getColumnIndex("datetime(optTime,'localtime')"));
            tans.operation = cursor.getInt(cursor.getColumnIndex("operataion"));
            tans.authorityId = cursor.getInt(cursor.getColumnIndex("authorityID"));
            tans.state = cursor.getInt(cursor.getColumnIndex("state"));
            tans.handleSize = cursor.getInt(cursor.getColumnIndex("handleSize"));
            tans.totalSize = cursor.getInt(cursor.getColumnIndex("totalSize"));
            tans.revision = cursor.getString(cursor.getColumnIndex("revision"));
            tans.inputPath = cursor.getString(cursor.getColumnIndex("inputpath"));
            tans.outputPath = cursor.getString(cursor.getColumnIndex("outputpath"));
            tans.data1 = cursor.getString(cursor.getColumnIndex("data1"));
            list.add(tans);
            cursor.moveToNext();
        }
        DatabaseManager.release(database, cursor);
        return list;
    }
    
    /**
     * Lists the authority's rows whose state is 2 or 3, across all operations, in database order.
     * These two states are written into the SQL, not bound.
     */
    public static ArrayList listUnfinishedTransfers(final int authorityId, final Context context) {
        if (context == null) {
            return null;
        }
        final ArrayList list = new ArrayList();
        DatabaseManager.init(context);
        final SQLiteDatabase database = DatabaseManager.helper.getWritableDatabase();
        final StringBuffer buffer = new StringBuffer();
        buffer.append("authorityID").append(" ").append(" = ? and ");
        buffer.append("state").append(" ").append(" IN (2, 3)");
        final Cursor cursor = database.query("privatedoctransferlog", TransferLogDao.TRANSFER_LOG_COLUMNS, buffer.toString(), new String[] {
                    String.valueOf(authorityId)
                }, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            final TransferTask tans = new TransferTask();
            final String label = cursor.getString(cursor.getColumnIndex("name"));
            final LocalCrypto crypto = new LocalCrypto();
            final String foldName = crypto.decryptTextWithIndex(label, AppSession.getInstance().getCurrentUserId());
            tans.name = foldName;
            tans.id = cursor.getInt(cursor.getColumnIndex("id"));
            tans.dateTime = cursor.getString(cursor.getColumnIndex("datetime(optTime,'localtime')"));
            tans.operation = cursor.getInt(cursor.getColumnIndex("operataion"));
            tans.authorityId = cursor.getInt(cursor.getColumnIndex("authorityID"));
            tans.state = cursor.getInt(cursor.getColumnIndex("state"));
            tans.handleSize = cursor.getInt(cursor.getColumnIndex("handleSize"));
            tans.totalSize = cursor.getInt(cursor.getColumnIndex("totalSize"));
            tans.revision = cursor.getString(cursor.getColumnIndex("revision"));
            tans.inputPath = cursor.getString(cursor.getColumnIndex("inputpath"));
            tans.outputPath = cursor.getString(cursor.getColumnIndex("outputpath"));
            tans.data1 = cursor.getString(cursor.getColumnIndex("data1"));
            list.add(tans);
            cursor.moveToNext();
        }
        DatabaseManager.release(database, cursor);
        return list;
    }
    
    /**
     * True when the authority has at least one row with state 0, for any operation; only the row
     * count is used.
     */
    public static boolean hasTransferLog(final int authorityId, final Context context) {
        if (context == null) {
            return false;
        }
        DatabaseManager.init(context);
        final SQLiteDatabase database = DatabaseManager.helper.getWritableDatabase();
        final StringBuffer buffer = new StringBuffer();
        buffer.append("authorityID").append(" ").append(" = ? and ");
        buffer.append("state").append(" ").append(" = ? ");
        final Cursor cursor = database.query("privatedoctransferlog", TransferLogDao.TRANSFER_LOG_COLUMNS, buffer.toString(), new String[] {
                    String.valueOf(authorityId), String.valueOf(0)
                }, null, null, null);
        final boolean found = cursor.getCount() > 0;
        DatabaseManager.release(database, cursor);
        return found;
    }
    
    /**
     * handleSize always starts at 0, name is written only when non-null, and authorityID is
     * omitted when the task's authorityId is 0.
     */
    public static boolean insertTransferLog(final TransferTask tasks, final Context context) {
        if (tasks == null || context == null) {
            return false;
        }
        final ContentValues values = new ContentValues();
        if (tasks.name != null) {
            final LocalCrypto crypto = new LocalCrypto();
            int authorityId = tasks.authorityId;
            final String foldName = crypto.encryptTextWithIndex(tasks.name, authorityId);
            values.put("name", foldName);
        }
        if (tasks.authorityId != 0) {
            values.put("authorityID", tasks.authorityId);
        }
        values.put("operataion", tasks.operation);
        values.put("state", tasks.state);
        values.put("handleSize", 0);
        values.put("totalSize", tasks.totalSize);
        values.put("inputpath", tasks.inputPath);
        values.put("outputpath", tasks.outputPath);
        values.put("revision", tasks.revision);
        values.put("data1", tasks.data1);
        DatabaseManager.init(context);
        final SQLiteDatabase database = DatabaseManager.helper.getWritableDatabase();
        final long rowId = database.insert("privatedoctransferlog", null, values);
        // A failed insert returns -1, so tasks.id becomes -1 while the method still returns true.
        // Callers can check id to detect this.
        tasks.id = Integer.parseInt(rowId + "");
        DatabaseManager.release(database, null);
        return true;
    }
}
