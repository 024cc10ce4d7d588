/*
 * Static helpers for the invitefriend table, each database call getting a writable database from
 * DatabaseManager, running one statement and passing the database (and cursor, if any) to
 * DatabaseManager.closeDatabase before returning. saveInviteFriend maps a Friend's fields onto
 * columns and writes the new row id back into the Friend. loadInviteFriends does the reverse for
 * one authorityId, turning rows into Friend objects flagged as invites and adding them to a
 * FriendDbList. The deletes remove every row, the rows of one authorityId, or the rows of one
 * kexinId.
 */
package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.circle.FriendDbList;
import app.util.CMTracer;
import ws.cysano.im.model.friends.Friend;

public abstract class InviteFriendDao {
	public static void clearInviteFriends(Context context) {
		SQLiteDatabase database = null;
		database = DatabaseManager.getHelper(context).getWritableDatabase();

		StringBuffer deletesBuffer = new StringBuffer();
		deletesBuffer.append("delete from invitefriend");

		database.execSQL(deletesBuffer.toString());
		DatabaseManager.closeDatabase(database, null);
	}

	public static void deleteInviteFriendByAuthorityId(int authorityId, Context context) {
		SQLiteDatabase database = null;
		database = DatabaseManager.getHelper(context).getWritableDatabase();

		StringBuffer deletesBuffer = new StringBuffer();
		deletesBuffer.append("delete from invitefriend where authorityId = ?");

		// The int is bound as an argument rather than spliced into the SQL; when no row matches,
		// the table is simply left unchanged.
		database.execSQL(deletesBuffer.toString(), new Integer[] { authorityId });
		DatabaseManager.closeDatabase(database, null);
	}

	public static void deleteInviteFriendByKexinId(long kexinId, Context context) {
		SQLiteDatabase database = null;
		database = DatabaseManager.getHelper(context).getWritableDatabase();

		StringBuffer deletesBuffer = new StringBuffer();
		deletesBuffer.append("delete from invitefriend where kexinId = ?");

		database.execSQL(deletesBuffer.toString(), new Long[] { kexinId });
		DatabaseManager.closeDatabase(database, null);
	}

	public static boolean loadInviteFriends(FriendDbList friends, int authorityId, Context context) {
		SQLiteDatabase database = null;

		// getHelper's return value is dropped and the static DatabaseManager.helper is read on the
		// next line, so this call has to come first.
		DatabaseManager.getHelper(context);

		database = DatabaseManager.helper.getWritableDatabase();
		// authorityId is bound as text (7 becomes "7"); with no ORDER BY, rows come in whatever
		// order SQLite returns them.
		Cursor cursor = database.query("invitefriend", null, "authorityId = ?", new String[] { authorityId + "" },
				null, null, null);
		while (cursor.moveToNext()) {
			Friend friend = new Friend();
			friend.id = cursor.getInt(cursor.getColumnIndex("id"));
			friend.kID = cursor.getLong(cursor.getColumnIndex("kexinId"));
			friend.userId = cursor.getLong(cursor.getColumnIndex("userId"));
			friend.nickName = cursor.getString(cursor.getColumnIndex("nickName"));
			friend.number = cursor.getString(cursor.getColumnIndex("phoneNumber"));
			friend.authorityId = cursor.getInt(cursor.getColumnIndex("authorityId"));
			friend.additionalMsg = cursor.getString(cursor.getColumnIndex("data1"));
			// Every loaded Friend is marked as an invite, appended to the list and also handed to
			// cacheFriend.
			friend.isInviteFriend = true;
			friends.add(friend);
			friends.cacheFriend(friend);
		}
		DatabaseManager.closeDatabase(database, cursor);
		// Returns true in every case, including when no row matched and nothing was added.
		return true;
	}

	public static boolean saveInviteFriend(Friend friend, Context context) {
		boolean success = false;
		// A null friend or context returns false without touching the database.
		if (friend != null && context != null) {
			SQLiteDatabase database = null;
			ContentValues values = new ContentValues();
			values.put("kexinId", friend.kID);
			values.put("userId", friend.userId);
			values.put("nickName", friend.nickName);
			values.put("phoneNumber", friend.number);
			values.put("authorityId", friend.authorityId);
			values.put("osType", friend.osType);
			values.put("data1", friend.additionalMsg);
			DatabaseManager.getHelper(context);
			database = DatabaseManager.helper.getWritableDatabase();
			long ret = database.insert("invitefriend", null, values);
			// insert returns -1 on failure; a positive row id is copied into friend.id by going
			// through a string to narrow the long to int, which throws NumberFormatException above
			// Integer.MAX_VALUE.
			if (ret > 0) {
				friend.id = Integer.parseInt("" + ret);
			}
			CMTracer.info("saveInviteFriend", "saveInviteFriend id=" + ret);
			DatabaseManager.closeDatabase(database, null);
			// Success is any result other than -1, while the id is only written back for positive
			// results.
			success = ret != -1;
		}
		return success;
	}

	/** Opens the database that holds this table, once the account is known. */
	public static void init(android.content.Context context) {
		DatabaseManager.getInstance(context);
	}
}
