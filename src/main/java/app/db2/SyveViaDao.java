/*
 * Reads, inserts and updates the per-message state, opening the database through DatabaseManager
 * and releasing it in each call. A state has to be inserted before updateSyveViaState can change
 * it, because the update only touches existing rows.
 */
package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Static helpers over "syvevia", which holds one state value per msgId.
 */
public abstract class SyveViaDao {
    /**
     * Returns the first row's state, or -1 when context is null or no row exists. The cursor is
     * closed here, so release receives null for it.
     */
    public static int getSyveViaState(final long msgId, final Context context) {
        if (context == null) {
            return -1;
        }
        int state = -1;
        DatabaseManager.init(context);
        final SQLiteDatabase database = DatabaseManager.helper.getWritableDatabase();
        final StringBuffer sb = new StringBuffer();
        sb.append("msgId").append(" ").append(" = ? ");
        final String sql = sb.toString();
        final Cursor cursor = database.query("syvevia", null, sql, new String[] { String.valueOf(msgId) }, null, null, null);
        if (cursor.moveToFirst()) {
            state = cursor.getInt(cursor.getColumnIndex("state"));
        }
        cursor.close();
        DatabaseManager.release(database, null);
        return state;
    }
    
    /**
     * Adds a row without checking for an existing one for msgId, storing both values as decimal
     * text. Returns true once insert is called, whatever it returned.
     */
    public static boolean insertSyveVia(final long msgId, final Context context, final int state) {
        if (context == null) {
            return false;
        }
        final ContentValues values = new ContentValues();
        values.put("msgId", String.valueOf(msgId));
        values.put("state", String.valueOf(state));
        DatabaseManager.init(context);
        final SQLiteDatabase database = DatabaseManager.helper.getWritableDatabase();
        database.insert("syvevia", null, values);
        DatabaseManager.release(database, null);
        return true;
    }
    
    public static void updateSyveViaState(final long msgId, final Context context, final int state) {
        if (context == null) {
            return;
        }
        final ContentValues values = new ContentValues();
        values.put("state", String.valueOf(state));
        DatabaseManager.init(context);
        final SQLiteDatabase database = DatabaseManager.helper.getWritableDatabase();
        final StringBuffer sb = new StringBuffer();
        sb.append("msgId").append(" ").append(" = ? ");
        final String sql = sb.toString();
        // Changes every row for msgId; with no row present nothing is written.
        database.update("syvevia", values, sql, new String[] { String.valueOf(msgId) });
        DatabaseManager.release(database, null);
    }
}
