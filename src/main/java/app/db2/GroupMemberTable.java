/*
 * Reads and writes rows of the chatgroupmember table through the shared DatabaseManager helper.
 * Each method calls DatabaseManager.ensureHelper before asking for a writable database, runs a
 * single query or insert, and then hands the database and cursor to DatabaseManager.close before
 * returning. Read results are built by passing the cursor, positioned on a row, to the
 * ChatGroupMemberData constructor.
 */
package app.db2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import app.group.ChatGroupMemberData;

public abstract class GroupMemberTable {

    /**
     * Returns one ChatGroupMemberData for every row whose chatGroupId equals groupId, in the order
     * the query yields them. An unknown group gives an empty list, not null.
     */
    public static ArrayList getGroupMembers(int groupId) {
        ArrayList arrayList = new ArrayList();
        DatabaseManager.ensureHelper();
        SQLiteDatabase db = DatabaseManager.helper.getWritableDatabase();
        // The int is appended to an empty string because query selection arguments are bound as
        // strings.
        Cursor cursor = db.query("chatgroupmember", null, "chatGroupId" + "  = ? ", new String[]{groupId + ""}, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ChatGroupMemberData memberData = new ChatGroupMemberData(cursor);
            arrayList.add(memberData);
            cursor.moveToNext();
        }

        DatabaseManager.close(db, cursor);
        return arrayList;
    }

    /**
     * Looks up a member by group, matching kexinId against the userId column. If several rows
     * match, the loop overwrites memberData each time and keeps the last row; if none match, null
     * is returned.
     */
    public static ChatGroupMemberData getGroupMember(long kexinId, int groupId) {
        DatabaseManager.ensureHelper();
        SQLiteDatabase db = DatabaseManager.helper.getWritableDatabase();
        Cursor cursor = db.query("chatgroupmember", null, "chatGroupId" + "  = ? and " + "userId" + "  = ?", new String[]{groupId + "", kexinId + ""}, null, null, null);
        ChatGroupMemberData memberData = null;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            memberData = new ChatGroupMemberData(cursor);
            cursor.moveToNext();
        }

        DatabaseManager.close(db, cursor);
        return memberData;
    }

    /**
     * Null input returns 0 without opening the database. Otherwise the result is the row id from
     * SQLiteDatabase.insert, which is -1 when the insert fails.
     */
    public static long insertGroupMember(ChatGroupMemberData chatGroupMemberData) {
        if (chatGroupMemberData == null) {
            return 0;
        }

        ContentValues cv = new ContentValues();
        cv.put("chatGroupId", Integer.valueOf(chatGroupMemberData.chatGroupId));
        cv.put("userId", Long.valueOf(chatGroupMemberData.userId));
        cv.put("kexinId", Long.valueOf(chatGroupMemberData.kexinId));

        DatabaseManager.ensureHelper();
        SQLiteDatabase db = DatabaseManager.helper.getWritableDatabase();
        long rowId = db.insert("chatgroupmember", null, cv);
        DatabaseManager.close(db, null);
        return rowId;
    }
}
