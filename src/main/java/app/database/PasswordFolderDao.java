/*
 * Maps PasswordItem folders to and from the PasswordFolder table of a temp database.
 * loadPasswordFolders returns all rows sorted by passworGroup_field4. It decrypts each title with
 * SegmentedFileCrypto, using that row's field4 as the index. savePasswordFolders remaps category
 * ids while inserting, and records each item's new id and type in the static groupRecordMap, keyed
 * by itemId.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.crypto3.SegmentedFileCrypto;
import app.packet.Size2;
import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;

public abstract class PasswordFolderDao {
    /**
     * Shared by all callers and never cleared here. Each saved folder adds or overwrites an entry
     * mapping its itemId to a Size2 whose width is the stored id and whose height is the type.
     */
    public static HashMap groupRecordMap = new HashMap();

    public static ArrayList loadPasswordFolders(Context context, String name) {
        ArrayList folders = new ArrayList();
        SQLiteDatabase sqlite = DbManager.getInstance().openTempDb(name);

        Cursor cursor = sqlite.rawQuery(
                new StringBuffer().append("select * from PasswordFolder").append(" order by ").append("passworGroup_field4").append(" asc").toString(), null);

        while (cursor.moveToNext()) {
            PasswordItem folder = new PasswordItem();
            folder.categoryId = cursor.getInt(cursor.getColumnIndex("passworGroup_field1"));
            folder.title = cursor.getString(cursor.getColumnIndex("passworGroup_field2"));
            folder.spare2 = cursor.getInt(cursor.getColumnIndex("passworGroup_field3"));
            folder.type = cursor.getInt(cursor.getColumnIndex("passworGroup_field4"));
            SegmentedFileCrypto crypto = new SegmentedFileCrypto();
            // The type read from field4 is the same index that encryptTextWithIndex receives when
            // a folder is saved.
            folder.title = crypto.decryptTextWithIndex(folder.title, folder.type);
            folders.add(folder);
        }
        DbManager.closeQuietly(sqlite, cursor);
        return folders;
    }


    /**
     * Skips categoryId 1. Ids above 7 are stored as categoryId + 93 (8 becomes 101) with an
     * encrypted title. Others are stored as categoryId - 1 (3 becomes 2) with the title unchanged.
     * Returns true once the transaction is marked successful.
     */
    public static boolean savePasswordFolders(Context context, ArrayList packets, String data) {
        SQLiteDatabase database = DbManager.getInstance().openTempDb(data);
        if (database == null) return false;
        database.beginTransaction();
        // All inserts share one transaction, so they persist only when endTransaction runs after
        // setTransactionSuccessful.
        for (Iterator iter = packets.iterator(); iter.hasNext(); ) {
            PasswordItem folder = (PasswordItem) iter.next();
            if (folder.categoryId == 1) {
                continue;
            }
            if (folder.categoryId > 7) {
                ContentValues values = new ContentValues();
                Size2 size = new Size2();
                size.width = folder.categoryId + 93;
                size.height = folder.type;
                groupRecordMap.put(folder.itemId, size);
                values.put("passworGroup_field1", Integer.valueOf(size.width));
                SegmentedFileCrypto crypto = new SegmentedFileCrypto();
                // Replaces the title in the caller's PasswordItem with the encrypted text, so the
                // caller's object changes too.
                folder.title = crypto.encryptTextWithIndex(folder.title, folder.type);
                values.put("passworGroup_field2", folder.title);
                // Both branches store categoryId - 2 in field3, so 8 gives 6 and 3 gives 1.
                values.put("passworGroup_field3", Integer.valueOf(folder.categoryId - 2));
                values.put("passworGroup_field4", Integer.valueOf(folder.type));
                database.insert("PasswordFolder", null, values);
                continue;
            }
            ContentValues values = new ContentValues();
            Size2 size = new Size2();
            size.width = folder.categoryId - 1;
            size.height = folder.type;
            groupRecordMap.put(folder.itemId, size);
            values.put("passworGroup_field1", Integer.valueOf(folder.categoryId - 1));
            values.put("passworGroup_field2", folder.title);
            values.put("passworGroup_field3", Integer.valueOf(folder.categoryId - 2));
            values.put("passworGroup_field4", Integer.valueOf(folder.type));
            database.insert("PasswordFolder", null, values);
        }
        // If setTransactionSuccessful throws, false is returned and endTransaction ends the
        // transaction without committing the inserts.
        try {
            database.setTransactionSuccessful();
            return true;
        } catch (Exception e) {

        } finally {
            database.endTransaction();
            DbManager.closeQuietly(database, null);
        }
        return false;
    }
}
