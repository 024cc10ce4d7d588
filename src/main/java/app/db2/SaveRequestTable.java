/*
 * Keeps a status per entity in the saverequest table through the DatabaseManager singleton.
 * insertSaveRequest adds a row, updateSaveRequestStatus changes it and getSaveRequestStatus reads
 * it back. With a null Context, each method returns false or 0 without touching the database.
 */
package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public abstract class SaveRequestTable  {

	/**
	 * Status reported when no row is found; statusReady and statusDone below both hold 1.
	 */
	public static int statusDefault=0;
	public static int statusReady=1;
	public static int statusDone=1;
	public static int retryLimit=3;
	/**
	 * Inserts a save request row.
	 */
	public static boolean insertSaveRequest(long entityId, int reqType, int status,Context context) {
		if(context==null)return false;
		ContentValues cv = new ContentValues();
		cv.put("entityId", entityId);
		cv.put("type", reqType);
		cv.put("status", status);
		DatabaseManager.getInstance(context);
		SQLiteDatabase db = DatabaseManager.instance.getWritableDatabase();
		long ret = db.insert("saverequest", null, cv);
		cv.clear();
		DatabaseManager.close(db, null);
		// True unless insert reports -1.
		return ret != -1;
	}

	public static int getSaveRequestStatus(long entityId,Context context) {
		if(context==null)return 0;
		DatabaseManager.getInstance(context);
		SQLiteDatabase db = DatabaseManager.instance.getWritableDatabase();
		// LIMIT 1 sits inside the selection text. It forms valid SQL only because no groupBy,
		// having, orderBy or limit argument follows it.
		StringBuffer where = new StringBuffer().append("entityId").append("  = ? limit 1");
		Cursor cursor = db.query("saverequest", new String[] { "entityId","status" },
				where.toString(), new String[] { "" + entityId }, null, null, null);
		int status = 0;
		if (cursor != null) {
			status = statusDefault;
			// With no matching row, status stays at statusDefault, 0.
			if (cursor.moveToFirst()) {
				status = cursor.getInt(cursor
						.getColumnIndex("status"));
			}
		}
		DatabaseManager.close(db, cursor);
		return status;
	}

	public static boolean updateSaveRequestStatus(long entityId, int status,Context context) {
		if (context == null)
			return false;
		ContentValues cv = new ContentValues();
		cv.put("status", status);
		StringBuffer where = new StringBuffer().append("entityId").append("  = ? ");
		DatabaseManager.getInstance(context);
		SQLiteDatabase db = DatabaseManager.instance.getWritableDatabase();
		// Changes every row with this entityId; true is returned whether or not any row matched.
		db.update("saverequest", cv, where.toString(),
				new String[] { String.valueOf(entityId) });
		DatabaseManager.close(db, null);
		return true;
	}

}
