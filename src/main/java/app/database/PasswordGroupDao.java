/*
 * Manages passwordGroup rows in a temp database. insertPasswordGroup asks queryMaxGroupId for the
 * next id, and that query opens and closes its own handle. It then opens another handle to insert
 * the row. loadPasswordGroups returns the field1 ids of rows whose field4 matches a group type,
 * each wrapped in a CounterHolder.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import app.db2.DatabaseManager;
import counter.CounterHolder;

public abstract class PasswordGroupDao {

    public static ArrayList loadPasswordGroups(int groupType, Context context, String name) {
        ArrayList groupId = new ArrayList();
        SQLiteDatabase sqlite = DbManager.getInstance().openTempDb(name);
        Cursor cursor = sqlite.rawQuery(
                new StringBuffer().append("select * from passwordGroup").append(" where ").append("passwordGroup_field4").append(" = ? ").toString(),
                new String[]{String.valueOf(groupType)});
        while (cursor.moveToNext()) {
            CounterHolder temp = new CounterHolder();
            temp.count = cursor.getInt(cursor.getColumnIndex("passwordGroup_field1"));
            groupId.add(temp);
        }
        DbManager.closeQuietly(sqlite, cursor);
        return groupId;
    }

    /**
     * The next id is the current maximum of field1 plus one, so a max of 4 gives 5. A null cursor
     * gives 1 and an exception gives -1.
     */
    public static final int queryMaxGroupId(Context context, String name) {
        SQLiteDatabase sqlite = DbManager.getInstance().openTempDb(name);
        int maxId = -1;
        Cursor cursor = null;
        try {
            cursor = sqlite.rawQuery("select max(passwordGroup_field1) from passwordGroup", null);
            maxId = -1;
            if (cursor == null) {
                return 1;
            }
            if (cursor.moveToNext()) {
                maxId = cursor.getInt(0) + 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            DatabaseManager.closeDatabase(sqlite, cursor);
        }
        return maxId;
    }

    /**
     * The id is computed before this method opens its own handle. Returns -1 when the insert
     * throws. field5 is 1 only when type is 1.
     */
    public static int insertPasswordGroup(Context context, String name, String groupId, int type) {
        // A -1 from queryMaxGroupId is not checked, so a successful insert stores and returns -1
        // as the id.
        int groupIndex = queryMaxGroupId(context, name);
        SQLiteDatabase sqlite = DbManager.getInstance().openTempDb(name);
        if (sqlite == null) return -1;
        sqlite.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("passwordGroup_field1", Integer.valueOf(groupIndex));
            // field2 is always written as an empty string.
            values.put("passwordGroup_field2", "");
            values.put("passwordGroup_field4", groupId);
            if (type == 1) {
                values.put("passwordGroup_field5", Integer.valueOf(1));
            } else {
                values.put("passwordGroup_field5", Integer.valueOf(0));
            }
            sqlite.insert("passwordGroup", null, values);
            sqlite.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            sqlite.endTransaction();
            DbManager.closeQuietly(sqlite, null);
        }
        return groupIndex;
    }
}
