/*
 * Moves AES key rows between SQLite databases: getIosAesKeys reads every row of the aeskeytable
 * table in an external database file into RecordSyncItem objects, insertAllAesKeys writes such
 * items into the aeskeytable of the DatabaseManager writable database, and deleteAesKeyTable
 * empties that table. That database is reached through the DatabaseManager singleton after
 * ensureInstance, and the external file through DbManager.openDb. Each method opens its own handle
 * and closes it in finally, so no handle is shared between calls. Exceptions are logged under TAG
 * and not rethrown.
 */
package app.backup3;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import app.db2.DatabaseManager;
import app.backup2.RecordSyncItem;
import app.database.DbManager;
import app.util.CMTracer;
import app.util.PhoneUtils;

public abstract class AesKeyTable {
    private static final String TAG = "AesKeyTableOperation";

    //批量插入数据
    public static boolean insertAllAesKeys(ArrayList<RecordSyncItem> itemList) {
        // Returns false for null or empty input or when an exception was logged; otherwise
        // true.
        if (itemList == null || itemList.isEmpty()) {
            return false;
        }
        DatabaseManager.ensureInstance();
        DatabaseManager databaseManager = DatabaseManager.instance;
        SQLiteDatabase db = databaseManager.getWritableDatabase();
        try {
            // No transaction wraps the loop, so rows inserted before an exception stay in the
            // table even though false is returned.
            for (RecordSyncItem item : itemList) {
                ContentValues values = new ContentValues();
                values.put("AESKey_field1", item.aesKeyField1);
                values.put("AESKey_field2", item.aesKeyField2);
                values.put("AESKey_field3", item.aesKeyField3);
                values.put("AESKey_field4", item.aesKeyField4);
                values.put("AESKey_field5", item.aesKeyField5);
                values.put("AESKey_field7", item.aesKeyField7);
                db.insert("aeskeytable", null, values);

            }
        } catch (Exception e) {
            CMTracer.error(TAG, "insertAllAesKey exception:" + e.getMessage());
            return false;
        } finally {
            DatabaseManager.close(db, null);
        }
        return true;
    }

    //删除aeskeytable的AESKey数据
    public static void deleteAesKeyTable() {
        DatabaseManager.ensureInstance();
        DatabaseManager databaseManager = DatabaseManager.instance;
        SQLiteDatabase db = databaseManager.getWritableDatabase();
        try {
            db.delete("aeskeytable", null, null);
        } catch (Exception e) {
            CMTracer.error(TAG, "deleteAesKeyTable exception:" + e.getMessage());
        } finally {
            DatabaseManager.close(db, null);
        }
    }

    //从外部数据库文件读取aeskeytable的全部数据
    public static ArrayList<RecordSyncItem> getIosAesKeys(String dbPath) {
        ArrayList<RecordSyncItem> list = new ArrayList<RecordSyncItem>();
        if (!PhoneUtils.isFileExists(dbPath)) {
            return list;
        }

        DbManager dbManager = DbManager.getInstance();
        SQLiteDatabase db = dbManager.openDb(dbPath);
        if (db == null) {
            return list;
        }

        // Starts as null so the finally block can still be reached with no cursor when query
        // throws.
        Cursor c = null;
        try {
            c = db.query("aeskeytable", null, null, null, null, null, null);
            // On an empty table moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and an empty list is returned.
            c.moveToFirst();
            while (c.isAfterLast() == false) {
                RecordSyncItem item = new RecordSyncItem();
                item.readFromCursor(c);
                list.add(item);
                c.moveToNext();
            }
            return list;
        } catch (Exception e) {
            CMTracer.error(TAG, "getIosAesKeyFromExternal exception:" + e.getMessage());
            // The list may already hold the rows read before the failure.
            return list;
        } finally {
            DbManager.closeQuietly(db, c);
        }
    }
}
