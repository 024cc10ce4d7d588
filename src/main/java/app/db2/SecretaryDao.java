/*
 * Keeps the secretary message list in the secretary table. insertMessage adds rows with encrypted
 * content, tagged with the current user in pre1. The read methods build raw SQL and decrypt the
 * content back into MessageItem objects, and the update methods change state or another int column
 * by row id. The reads share two WHERE fragments: getPre1Filter keeps the current user's rows plus
 * every row of type 181, and getPreFilter keeps rows whose pre2 is 0 or null.
 * MessageItem.timestamp carries the row id, which updateMessageState and saveMessage use to find
 * the row again.
 */
package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import app.chat.support.DateUtils2;
import app.core2.AppSession;
import app.crypto2.LocalCrypto;
import app.secretary.MessageItem;
import app.util.PackageUtil;
import app.util.StringHelper;

public abstract class SecretaryDao {

	/**
	 * Returns the new row id, or -1 for a null context, an empty value or a failed insert. The
	 * add_remove argument is stored in sender and auth is stored in level. If encryption returns
	 * null, an empty string is stored instead of aborting.
	 */
	public static long insertMessage(Context context, String value, int auth,
			int add_remove, int messageType, String subject) {
		if (context == null || StringHelper.isEmpty(value)) {
			return -1;
		}

		SQLiteDatabase database = DatabaseManager.getHelper(context)
				.getWritableDatabase();
		LocalCrypto localCrypto = new LocalCrypto();
		String encrypted = localCrypto.encryptTextNoKey(value);
		if (encrypted == null) {
			encrypted = "";
		}
		ContentValues values = new ContentValues();
		values.put("content", encrypted);
		values.put("sender", add_remove);
		values.put("level", auth);
		values.put("state", 0);// 0 = unread, 1 = read
		values.put("time", DateUtils2.nowDateTime());
		values.put("type", messageType);
		// pre1 ties the row to the signed-in user, and getPre1Filter reads it back.
		values.put("pre1", AppSession.getInstance().getCurrentUserId());
		// only these message types carry a subject
		if (105 == messageType
				|| 106 == messageType
				|| 109 == messageType
				|| 110 == messageType
				|| 111 == messageType
				|| 112 == messageType
				|| 113 == messageType
				|| 130 == messageType
				|| 131 == messageType) {
			// For any other type, pre5 is left out of the insert, so the subject argument is
			// ignored.
			values.put("pre5", subject);
		}

		long r = database.insert("secretary", null, values);

		DatabaseManager.closeResources(database, null);

		return r;
	}

	/**
	 * Deletes every row of every user, not only the current user's. It returns false when the
	 * table was already empty, because zero rows were removed.
	 */
	public static boolean deleteAllMessages(Context context) {
		if (context == null) {
			return false;
		}

		SQLiteDatabase database = DatabaseManager.getHelper(context)
				.getWritableDatabase();

		int i = database.delete("secretary", null, null);

		DatabaseManager.closeResources(database, null);

		return (i > 0);
	}

	/**
	 * Returns a raw list of MessageItem, which is empty for a null context. For user 7 the WHERE
	 * clause reads ( (pre1 = 7 ) or ( type = 181 )) and (pre2 = 0 or pre2 is null ), and when
	 * PackageUtil.isExCmnApp holds, and (type != 125) is added. No ORDER BY is given, so rows come
	 * back in whatever order SQLite returns them.
	 */
	public static ArrayList getMessages(Context context) {
		ArrayList messageList = new ArrayList();
		if (context == null) {
			return messageList;
		}

		DatabaseManager.getHelper(context);
		SQLiteDatabase database = DatabaseManager.helper.getWritableDatabase();

		StringBuilder sb = new StringBuilder();
		sb.append("select ").append(Columns.ID).append(",")
				.append(Columns.CONTENT).append(",").append(Columns.LEVEL)
				.append(",").append(Columns.SENDER).append(",")
				.append(Columns.STATE).append(",").append(Columns.TIME)
				.append(",").append(Columns.PRE5).append(",")
				.append(Columns.TYPE).append(" from ").append("secretary")
				.append(" where ")
				.append(getPre1Filter(AppSession.getInstance().getCurrentUserId()));
		sb.append(" and " + getPreFilter());

		if (PackageUtil.isExCmnApp(context)) {
			sb.append(" and (").append(Columns.TYPE).append(" != ")
					.append(125)
					.append(")");
		}

		String sql = sb.toString();
		Cursor cursor = null;

		try {

			// Any failure while querying or reading is printed and swallowed, so the caller gets
			// the items read up to that point.
			cursor = database.rawQuery(sql, null);

			if (cursor != null) {
				LocalCrypto localCrypto = new LocalCrypto();
				while (cursor.moveToNext()) {
					MessageItem message = new MessageItem();

					// The row id is kept in timestamp, and updateMessageState later matches on it
					// as id.
					message.timestamp = cursor.getLong(cursor.getColumnIndex(Columns.ID));

					String value = cursor.getString(cursor.getColumnIndex(Columns.CONTENT));
					if (value != null) {
						value = localCrypto.decryptTextNoKey(value);
					}

					// A null column or a null decryption result both become empty content, so
					// callers never receive a null content.
					if (value == null) {
						value = "";
					}

					message.content = value;

					message.sender = cursor.getInt(cursor.getColumnIndex(Columns.SENDER));
					message.level = cursor.getInt(cursor.getColumnIndex(Columns.LEVEL));

					message.date = cursor.getString(cursor.getColumnIndex(Columns.TIME));
					message.state = cursor.getInt(cursor.getColumnIndex(Columns.STATE));
					message.messageType = cursor.getInt(cursor.getColumnIndex(Columns.TYPE));

					message.subject = cursor.getString(cursor.getColumnIndex(Columns.PRE5));

					messageList.add(message);
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			// The cursor is closed here even when an exception was caught.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return messageList;
	}

	/**
	 * Returns the newest row by the time column under the same filters as getMessages. When
	 * context is null or nothing matches, it returns an empty MessageItem, never null. pre5 is not
	 * selected, so subject stays unset.
	 */
	public static MessageItem getLatestMessage(Context context) {
		MessageItem message = new MessageItem();
		if (context == null) {
			return message;
		}

		DatabaseManager.getHelper(context);
		SQLiteDatabase database = DatabaseManager.helper.getWritableDatabase();

		StringBuilder sb = new StringBuilder();
		sb.append("select ")
				.append(Columns.ID).append(",")
				.append(Columns.CONTENT).append(",")
				.append(Columns.LEVEL).append(",")
				.append(Columns.SENDER).append(",")
				.append(Columns.STATE).append(",")
				.append(Columns.TIME).append(",")
				.append(Columns.TYPE).append(" from ")
				.append("secretary").append(" where ")
				.append(getPre1Filter(AppSession.getInstance().getCurrentUserId()));
		sb.append(" and " + getPreFilter());

		if (PackageUtil.isExCmnApp(context)) {
			sb.append(" and (").append(Columns.TYPE).append(" != ")
					.append(125)
					.append(")");
		}

		// Sorting by time descending with limit 1 keeps only the latest row.
		sb.append(" order by ").append(Columns.TIME).append(" desc").append(" limit 1");
		String sql = sb.toString();
		Cursor cursor = null;

		try {
			cursor = database.rawQuery(sql, null);

			if (cursor != null && cursor.moveToFirst()) {
				LocalCrypto localCrypto = new LocalCrypto();
				message.timestamp = cursor.getLong(cursor.getColumnIndex(Columns.ID));

				String value = cursor.getString(cursor.getColumnIndex(Columns.CONTENT));
				if (value != null) {
					value = localCrypto.decryptTextNoKey(value);
				}

				if (value == null) {
					value = "";
				}

				message.content = value;
				message.sender = cursor.getInt(cursor.getColumnIndex(Columns.SENDER));
				message.level = cursor.getInt(cursor.getColumnIndex(Columns.LEVEL));
				message.date = cursor.getString(cursor.getColumnIndex(Columns.TIME));
				message.state = cursor.getInt(cursor.getColumnIndex(Columns.STATE));
				message.messageType = cursor.getInt(cursor.getColumnIndex(Columns.TYPE));
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return message;
	}

	/**
	 * Counts the current user's rows, plus the type 181 rows, whose pre2 is -1; these are the rows
	 * that getPreFilter hides from the lists. Returns 0 for a null context or any query error.
	 */
	public static int countPending(Context context) {
		if (context == null) {
			return 0;
		}

		DatabaseManager.getHelper(context);
		SQLiteDatabase database = DatabaseManager.helper.getWritableDatabase();
		Cursor cursor = null;

		int pre1 = AppSession.getInstance().getCurrentUserId();
		StringBuilder sb = new StringBuilder();
		sb.append("select count(0) ").append("from ")
				.append("secretary").append(" where ")
				.append(Columns.PRE2 + " = -1")
				.append(" and " +getPre1Filter(pre1));

		String sql = sb.toString();
		int count = 0;

		try {
			cursor = database.rawQuery(sql, null);

			if (cursor != null && cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			return 0;
		} finally {
			DatabaseManager.closeResources(database, cursor);
		}

		return count;
	}

	/**
	 * Counts rows with state 0 under the user filter only. pre2 is not checked, so rows hidden by
	 * getPreFilter are counted too.
	 */
	public static int countUnread(Context context) {
		if (context == null) {
			return 0;
		}

		DatabaseManager.getHelper(context);
		SQLiteDatabase database = DatabaseManager.helper.getWritableDatabase();
		Cursor cursor = null;

		int pre1 = AppSession.getInstance().getCurrentUserId();
		StringBuilder sb = new StringBuilder();
		sb.append("select count(0) ").append("from ").append("secretary")
				.append(" where ").append(Columns.STATE + " = 0")
				.append(" and " + getPre1Filter(pre1));

		String sql = sb.toString();
		int count = 0;

		try {
			cursor = database.rawQuery(sql, null);

			if (cursor != null && cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			return 0;
		} finally {
			DatabaseManager.closeResources(database, cursor);
		}

		return count;
	}

	/**
	 * The is null branch keeps rows whose pre2 was never written, since insertMessage does not
	 * write pre2.
	 */
	public static String getPreFilter(){
		return " (" + Columns.PRE2 + " = 0 or "+Columns.PRE2+" is null ) ";
	}

	/**
	 * Rows of type 181 match for every user, whatever their pre1.
	 */
	public static String getPre1Filter(int pre1) {
		return "( (" + Columns.PRE1 + " = " + pre1 + " ) "
				+ "or ( " + Columns.TYPE + " = "
				+ 181 + " ))";
	}

	/**
	 * Puts value into the column named by field for the row with that id, and returns true whether
	 * or not a row matched. field is used directly as a column name.
	 */
	public static boolean updateMessageField(Context context, long messageId,
			int value, String field) {
		if (context == null) {
			return false;
		}
		SQLiteDatabase database = DatabaseManager.getHelper(context)
				.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(field, value);
		database.update("secretary", values, "id=" + messageId, null);
		DatabaseManager.closeResources(database, null);
		return true;
	}

	/**
	 * Writes messageItem.state back to the row whose id equals messageItem.timestamp.
	 */
	public static boolean updateMessageState(Context context,
			MessageItem messageItem) {
		if (context == null || messageItem == null) {
			return false;
		}
		DatabaseManager.getHelper(context);
		SQLiteDatabase database = DatabaseManager.helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(Columns.STATE, messageItem.state);
		database.update("secretary", values,
				"id=" + messageItem.timestamp, null);
		DatabaseManager.closeResources(database, null);
		return true;
	}

	/**
	 * Sets state to 1 on every unread row in the table across all users, since no pre1 filter is
	 * applied.
	 */
	public static boolean markAllRead(Context context) {
		if (context == null) {
			return false;
		}

		DatabaseManager.getHelper(context);
		SQLiteDatabase database = DatabaseManager.helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		// 已读
		values.put(Columns.STATE, 1);
		database.update("secretary", values, "state=0", null);
		DatabaseManager.closeResources(database, null);
		return true;
	}

	/**
	 * Stores an item that the user's own action posted: the row whose id is item.timestamp (the id
	 * insertMessage returned) takes item.groupId as its state, 1 being read.
	 */
	public static boolean saveMessage(Context context, MessageItem item) {
		return updateMessageField(context, item.timestamp, item.groupId, Columns.STATE);
	}

	/**
	 * Column names used to build the raw SQL above. ID is the row key that MessageItem.timestamp
	 * carries.
	 */
	public class Columns {

		public static final String ID = "id";
		public static final String CONTENT = "content";
		public static final String STATE = "state";
		public static final String TIME = "time";
		public static final String TYPE = "type";
		public static final String SENDER = "sender";
		public static final String LEVEL = "level";
		public static final String PRE1 = "pre1";
		public static final String PRE5 = "pre5";
		public static final String PRE2 = "pre2";

	}

}
