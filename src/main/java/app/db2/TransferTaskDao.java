/*
 * Stores upload and download transfer tasks as serialized byte buffers in the transferTask table,
 * keyed by msgId and authorityId and tagged with the type string "upload" or "download". The add
 * and get wrappers pass a null Context down to insertTask and queryTasks, and every method reaches
 * the database through DatabaseManager's shared helper. New tasks are written with data1 set to 1,
 * and only such rows are read back.
 */
package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import app.util.CMTracer;

public abstract class TransferTaskDao {

	/**
	 * Queues a download task by delegating to insertTask with a null Context.
	 */
	public static boolean addDownloadTask(long msgId, int authorityId, byte buffer[]) {
		return insertTask(msgId, authorityId, "download", buffer, null);
	}

	/**
	 * msgId is stored as text. The method always returns true, because the result of insert is not
	 * checked.
	 */
	public static boolean insertTask(long msgId, int authorityId, String type, byte buffer[], Context context) {
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("msgId", String.valueOf(msgId));
		values.put("authorityId", authorityId);
		values.put("taskBytes", buffer);
		// New tasks start with data1 = 1 so that queryTasks returns them.
		values.put("data1", 1);
		DatabaseManager.getHelper(context);
		SQLiteDatabase db = DatabaseManager.helper.getWritableDatabase();
		db.insert("transferTask", null, values);
		DatabaseManager.release(db, null);
		return true;
	}

	public static boolean addUploadTask(long msgId, int authorityId, byte buffer[]) {
		return insertTask(msgId, authorityId, "upload", buffer, null);
	}

	/**
	 * Deletes upload and download tasks of the authority alike and always returns true.
	 */
	public static boolean deleteByAuthorityId(int authorityId) {
		SQLiteDatabase db = DatabaseManager.getHelper(null).getWritableDatabase();
		db.execSQL("delete from transferTask where authorityId = ?", new String[]{
			String.valueOf(authorityId)
		});
		DatabaseManager.release(db, null);
		return true;
	}

	/**
	 * Deletes every task row for the message, whatever its type, and always returns true.
	 */
	public static boolean deleteByMsgId(long msgId) {
		SQLiteDatabase db = DatabaseManager.getHelper(null).getWritableDatabase();
		db.execSQL("delete from transferTask where msgId = ?", new String[]{
			String.valueOf(msgId)
		});
		DatabaseManager.release(db, null);
		return true;
	}

	public static ArrayList getDownloadTasks(int authorityId) {
		return queryTasks(authorityId, "download", null);
	}

	/**
	 * Returns the taskBytes blobs of matching rows in cursor order and logs the count under the
	 * tag readTasks. Rows with a null blob are dropped. With no match the list is empty.
	 */
	public static ArrayList queryTasks(int authorityId, String type, Context context) {
		DatabaseManager.getHelper(context);
		SQLiteDatabase db = DatabaseManager.helper.getWritableDatabase();
		String queryString = "select * from transferTask where type = ? and authorityId = ?";
		String selectionArgs[] = {
			type, String.valueOf(authorityId)
		};
		Cursor cursor = db.rawQuery(queryString, selectionArgs);
		ArrayList result = new ArrayList();
		// A new cursor sits before the first row, so moveToNext alone walks every row from the
		// start.
		if (cursor.getCount() > 0)
			while (cursor.moveToNext()) {
				byte buffer[] = cursor.getBlob(cursor.getColumnIndex("taskBytes"));
				int data1 = cursor.getInt(cursor.getColumnIndex("data1"));
				// only tasks flagged as active (data1 == 1) are returned
				if (buffer != null && data1 == 1)
					result.add(buffer);
			}
		DatabaseManager.release(db, cursor);

		CMTracer.info("readTasks", type + ": " + result.size());
		return result;
	}

	public static ArrayList getUploadTasks(int authorityId) {
		return queryTasks(authorityId, "upload", null);
	}

	/**
	 * Replaces the buffer of every row with this msgId, upload and download alike, and leaves
	 * data1 unchanged. It always returns true.
	 */
	public static boolean updateTaskBytes(long msgId, byte buffer[]) {
		ContentValues values = new ContentValues();
		values.put("taskBytes", buffer);
		String whereClauseArgs[] = {
			String.valueOf(msgId)
		};
		DatabaseManager.getHelper(null);
		DatabaseManager.helper.getWritableDatabase().update("transferTask", values, "msgId = ?", whereClauseArgs);
		return true;
	}
}
