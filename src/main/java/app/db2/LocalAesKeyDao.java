/*
 * Static helpers for the localAesKey table, whose KeyRecord rows hold ownerId, secondOwnerId and
 * keyBytes. saveLocalAesKeys inserts a batch and logs each outcome through FileLogger, and
 * getLocalAesKeysBySecondOwner reads records back for one second owner. deleteLocalAesKeysByOwner
 * removes rows where the given id appears in either owner column, and countLocalAesKeys counts all
 * rows. Each database call opens a writable database from DatabaseManager and closes it through
 * closeDatabase.
 */
package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import app.core2.FileLogger;
import app.crypto2.KeyRecord;
import app.util.StringHelper;

public abstract class LocalAesKeyDao {
	public static boolean saveLocalAesKeys(List<KeyRecord> keyList, Context context) {
		boolean bRet = false;
		// A null or empty list returns false without opening the database.
		if (null != keyList && keyList.size() != 0) {

			SQLiteDatabase database = null;
			DatabaseManager.getHelper(context);
			database = DatabaseManager.helper.getWritableDatabase();
			// A blank line separates this batch's entries in the log.
			FileLogger.writeLog("\n");
			for (KeyRecord entity : keyList) {
				ContentValues values = new ContentValues();
				values.put("ownerId", entity.ownerId);
				values.put("secondOwnerId", entity.secondOwnerId);
				values.put("keyBytes", entity.keyBytes);
				long ret = database.insert("localAesKey", null, values);
				// A failed insert (-1) is logged and skipped, and the loop goes on with the
				// remaining records.
				if (ret == -1) {
					FileLogger.writeLog("failed ! addLocalAESKey - ret:%d, ownerId:%s, secondOwnerId:%s", ret,
							entity.ownerId, entity.secondOwnerId);
					continue;
				}
				FileLogger.writeLog("success! addLocalAESKey - ret:%d, ownerId:%s, secondOwnerId:%s", ret,
						entity.ownerId, entity.secondOwnerId);
			}
			DatabaseManager.closeDatabase(database, null);
			// true only reports that a non-empty list was processed, even when every insert
			// failed.
			bRet = true;
		}
		return bRet;
	}

	public static void deleteLocalAesKeysByOwner(String ownerId, Context context) {
		SQLiteDatabase database = null;
		database = DatabaseManager.getHelper(context).getWritableDatabase();
		String deleteLocalAesKeysSql = new StringBuffer().append("delete from localAesKey")
				.append(" where (ownerId = ? or secondOwnerId = ? ) ").toString();
		// The same id is bound twice, so a row matches when it is either owner.
		database.execSQL(deleteLocalAesKeysSql, new String[] { ownerId, ownerId });
		DatabaseManager.closeDatabase(database, null);
	}

	public static int countLocalAesKeys(Context context) {
		int count = 0;
		SQLiteDatabase database = null;
		database = DatabaseManager.getHelper(context).getWritableDatabase();

		StringBuffer selectBuffer = new StringBuffer();
		selectBuffer.append("select count(*) from localAesKey");

		Cursor cursor = database.rawQuery(selectBuffer.toString(), null);
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		DatabaseManager.closeDatabase(database, cursor);
		return count;
	}

	public static ArrayList<KeyRecord> getLocalAesKeysBySecondOwner(String secondOwnerId, Context context) {
		ArrayList<KeyRecord> mediaKeys = new ArrayList<KeyRecord>();
		SQLiteDatabase database = null;
		DatabaseManager.getHelper(context);
		database = DatabaseManager.helper.getWritableDatabase();

		StringBuffer querySql = new StringBuffer();
		querySql.append("select * from localAesKey").append(" where secondOwnerId = ?");

		Cursor cursor = database.rawQuery(querySql.toString(), new String[] { secondOwnerId });
		// With zero rows the loop is skipped and an empty list is returned.
		int count = cursor.getCount();
		if (count > 0) {
			while (cursor.moveToNext()) {
				// The id is read but not kept; KeyRecord receives only the two owners and the key.
				cursor.getInt(cursor.getColumnIndex("id"));
				String ownerId = cursor.getString(cursor.getColumnIndex("ownerId"));
				String secondOwner = cursor.getString(cursor.getColumnIndex("secondOwnerId"));
				byte[] keyArr = cursor.getBlob(cursor.getColumnIndex("keyBytes"));

				// Rows with an empty ownerId or a NULL key blob are dropped rather than returned
				// half-filled.
				if (StringHelper.isEmpty(ownerId) || keyArr == null)
					continue;

				KeyRecord keyRec = new KeyRecord();
				keyRec.ownerId = ownerId;
				keyRec.secondOwnerId = secondOwner;
				keyRec.keyBytes = keyArr;
				mediaKeys.add(keyRec);
			}
		}
		DatabaseManager.closeDatabase(database, cursor);
		return mediaKeys;
	}
}
