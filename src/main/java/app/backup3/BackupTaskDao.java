/*
 * Reads and writes rows of the SQLite table BackupTaskList, mapping columns FIELD1 to FIELD10 onto
 * BackupRecord fields in order (FIELD1 to vaultId, FIELD9 to status, FIELD10 to message). Each
 * static method returns a default (false, null or 0) when the Context is null. Otherwise it calls
 * BackupTaskDb.getInstance, reads the static BackupTaskDb.instance for a writable database, and
 * passes that database and any cursor to BackupTaskDb.closeCursor in finally. Exceptions are
 * printed and swallowed, so callers get the same default as for no match. FIELD1 serves as the row
 * id: insert assigns the current maximum plus one, and the single-row finders take the match with
 * the largest FIELD1.
 */
package app.backup3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.backup.db.BackupTaskDb;
import model.BackupRecord;
import model.BackupTaskList;
import util.Tracer;

/**
 * 
 * 任务数据库访问对象
 *
 */
public abstract class BackupTaskDao{
	/**检测是否存在 FIELD9=5 且 FIELD5=1 的任务*/
	public static boolean hasPendingTask(Context context){
		if(context==null)
			return false;
		
		// The return value is ignored; this call must come before the next line, which reads the
		// static instance field directly.
		BackupTaskDb.getInstance(context);
		SQLiteDatabase bdb = BackupTaskDb.instance.getWritableDatabase();
		Cursor cursor = null;
		int cnt = 0;
		try {
			String sql = "FIELD9 = ? and FIELD5 = ? ";
			cursor = bdb.query("BackupTaskList", null, sql, new String[]{"5","1"}, null, null, null, null);
			if (cursor == null)
				return false;
			// moveToNext is false on an empty result, so cnt stays 0; otherwise getCount holds the
			// number of matching rows, not just this one.
			if(cursor.moveToNext()){
				cnt = cursor.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			BackupTaskDb.closeCursor(bdb, cursor);
		}
		// An exception also leaves cnt at 0, so a failed query reads as no pending task.
		return cnt>0;
	}
	
	/**
	 * Deletes every row. Returns false if context is null or the delete threw.
	 */
	public static boolean clearAll(Context context){
		if (context==null)
			return false;

		BackupTaskDb.getInstance(context);
		SQLiteDatabase bdb = BackupTaskDb.instance.getWritableDatabase();
		try {
			// A delete with no where clause removes every row; the transaction is only committed
			// when setTransactionSuccessful is reached.
			bdb.beginTransaction();
			bdb.delete("BackupTaskList", null, null);
			bdb.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// Runs even after the early return in the catch, so the transaction is always ended
			// before the database is handed to closeCursor.
			bdb.endTransaction();
			BackupTaskDb.closeCursor(bdb,null);
		}
		return true;
	}
	
	/**
	 * Returns the row whose FIELD1 equals id, or null when there is none or the query fails.
	 */
	public static BackupRecord findById(Context context, int id) {
		if (context==null)
			return null;

		BackupTaskDb.getInstance(context);
		SQLiteDatabase bdb = BackupTaskDb.instance.getWritableDatabase();
		Cursor cursor = null;
		BackupRecord btb = null;
		try {
			// The int id is turned into a string only because selection arguments are bound as
			// strings.
			cursor = bdb.rawQuery("select * from BackupTaskList where FIELD1 = ? ",
					new String[] { "" + id });
			if (cursor == null)
				return null;

			int f1 = cursor.getColumnIndex("FIELD1");
			int f2 = cursor.getColumnIndex("FIELD2");
			int f3 = cursor.getColumnIndex("FIELD3");
			int f4 = cursor.getColumnIndex("FIELD4");
			int f5 = cursor.getColumnIndex("FIELD5");
			int f6 = cursor.getColumnIndex("FIELD6");
			int f7 = cursor.getColumnIndex("FIELD7");
			int f8 = cursor.getColumnIndex("FIELD8");
			int f9 = cursor.getColumnIndex("FIELD9");
			int f10 = cursor.getColumnIndex("FIELD10");
			if (cursor.moveToNext()) {
				btb = new BackupRecord();
				btb.vaultId = cursor.getInt(f1);
				btb.deviceName = cursor.getString(f2);
				btb.osType = cursor.getString(f3);
				btb.vaultType = cursor.getString(f4);
				btb.backupMode = cursor.getInt(f5);
				btb.dataSize = cursor.getLong(f6);
				// Times are read as doubles and cast to long, which drops any fraction: a stored
				// 1.9 comes back as 1.
				btb.startTime = (long)cursor.getDouble(f7);
				btb.endTime = (long)cursor.getDouble(f8);
				btb.status = cursor.getInt(f9);
				btb.message = cursor.getString(f10);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			BackupTaskDb.closeCursor(bdb, cursor);
		}
		return btb;
	}
	
	/**
	 * Returns every row whose FIELD9 is 5 or 7, largest FIELD1 first.
	 */
	public static BackupTaskList listUnfinished(Context context) {
		if (context == null)
			return null;

		BackupTaskDb.getInstance(context);
		SQLiteDatabase bdb = BackupTaskDb.instance.getWritableDatabase();
		Cursor cursor = null;
		BackupTaskList list = null;
		try {
			String sql = "FIELD9 in(?,?)";
			cursor = bdb.query("BackupTaskList", null, sql, new String[] { "5", "7" }, null, null, "FIELD1 desc ", null);
			if (cursor == null)
				return null;
			// Created before the loop, so no match gives an empty list rather than null, and an
			// exception part-way through returns the rows read so far.
			list = new BackupTaskList();
			int f1 = cursor.getColumnIndex("FIELD1");
			int f2 = cursor.getColumnIndex("FIELD2");
			int f3 = cursor.getColumnIndex("FIELD3");
			int f4 = cursor.getColumnIndex("FIELD4");
			int f5 = cursor.getColumnIndex("FIELD5");
			int f6 = cursor.getColumnIndex("FIELD6");
			int f7 = cursor.getColumnIndex("FIELD7");
			int f8 = cursor.getColumnIndex("FIELD8");
			int f9 = cursor.getColumnIndex("FIELD9");
			int f10 = cursor.getColumnIndex("FIELD10");
			while (cursor.moveToNext()) {
				BackupRecord btb = new BackupRecord();
				btb.vaultId = cursor.getInt(f1);
				btb.deviceName = cursor.getString(f2);
				btb.osType = cursor.getString(f3);
				btb.vaultType = cursor.getString(f4);
				btb.backupMode = cursor.getInt(f5);
				btb.dataSize = cursor.getLong(f6);
				btb.startTime = (long) cursor.getDouble(f7);
				btb.endTime = (long) cursor.getDouble(f8);
				btb.status = cursor.getInt(f9);
				btb.message = cursor.getString(f10);
				list.add(btb);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			BackupTaskDb.closeCursor(bdb, cursor);
		}
		return list;
	}
	
	/**
	 * With no filter, descending FIELD1 and limit 1, the result is the row with the largest
	 * FIELD1, or null on an empty table.
	 */
	public static BackupRecord findLatest(Context context) {
		if (context == null)
			return null;

		BackupTaskDb.getInstance(context);
		SQLiteDatabase bdb = BackupTaskDb.instance.getWritableDatabase();
		Cursor cursor = null;
		BackupRecord btb = null;
		try {
			String sql = null;
			String[] condition = null;
			String order = "FIELD1 desc "; // 逆序
			String limit = "1";
			cursor = bdb.query("BackupTaskList", null, sql, condition, null,
					null, order, limit);
			if (cursor == null)
				return null;
			int f1 = cursor.getColumnIndex("FIELD1");
			int f2 = cursor.getColumnIndex("FIELD2");
			int f3 = cursor.getColumnIndex("FIELD3");
			int f4 = cursor.getColumnIndex("FIELD4");
			int f5 = cursor.getColumnIndex("FIELD5");
			int f6 = cursor.getColumnIndex("FIELD6");
			int f7 = cursor.getColumnIndex("FIELD7");
			int f8 = cursor.getColumnIndex("FIELD8");
			int f9 = cursor.getColumnIndex("FIELD9");
			int f10 = cursor.getColumnIndex("FIELD10");
			if (cursor.moveToNext()) {
				btb = new BackupRecord();
				btb.vaultId = cursor.getInt(f1);
				btb.deviceName = cursor.getString(f2);
				btb.osType = cursor.getString(f3);
				btb.vaultType = cursor.getString(f4);
				btb.backupMode = cursor.getInt(f5);
				btb.dataSize = cursor.getLong(f6);
				btb.startTime = (long) cursor.getDouble(f7);
				btb.endTime = (long) cursor.getDouble(f8);
				btb.status = cursor.getInt(f9);
				btb.message = cursor.getString(f10);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			BackupTaskDb.closeCursor(bdb, cursor);
		}
		return btb;
	}
	
	/**
	 * Picks, among rows with FIELD9 5 and FIELD5 0, the one with the largest FIELD1;
	 * hasPendingTask tests the same FIELD9 value with FIELD5 1.
	 */
	public static BackupRecord findFirstQueued(Context context) {
		if (context == null)
			return null;

		BackupTaskDb.getInstance(context);
		SQLiteDatabase bdb = BackupTaskDb.instance.getWritableDatabase();
		Cursor cursor = null;
		BackupRecord btb = null;
		try {
			String sql = "FIELD9 = ? and FIELD5 = ? ";
			String[] condition = new String[] { "5", "0" };
			String order = "FIELD1 desc "; // 逆序
			String limit = "1";
			cursor = bdb.query("BackupTaskList", null, sql, condition,
					null, null, order, limit);
			if (cursor == null)
				return null;

			int f1 = cursor.getColumnIndex("FIELD1");
			int f2 = cursor.getColumnIndex("FIELD2");
			int f3 = cursor.getColumnIndex("FIELD3");
			int f4 = cursor.getColumnIndex("FIELD4");
			int f5 = cursor.getColumnIndex("FIELD5");
			int f6 = cursor.getColumnIndex("FIELD6");
			int f7 = cursor.getColumnIndex("FIELD7");
			int f8 = cursor.getColumnIndex("FIELD8");
			int f9 = cursor.getColumnIndex("FIELD9");
			int f10 = cursor.getColumnIndex("FIELD10");
			if (cursor.moveToNext()) {
				btb = new BackupRecord();
				btb.vaultId = cursor.getInt(f1);
				btb.deviceName = cursor.getString(f2);
				btb.osType = cursor.getString(f3);
				btb.vaultType = cursor.getString(f4);
				btb.backupMode = cursor.getInt(f5);
				btb.dataSize = cursor.getLong(f6);
				btb.startTime = (long) cursor.getDouble(f7);
				btb.endTime = (long) cursor.getDouble(f8);
				btb.status = cursor.getInt(f9);
				btb.message = cursor.getString(f10);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			BackupTaskDb.closeCursor(bdb, cursor);
		}
		return btb;
	}
	
	/**
	 * Matches on FIELD9 5 alone, so a row found by either findFirstQueued or hasPendingTask's
	 * filter can be returned here; the largest FIELD1 wins.
	 */
	public static BackupRecord findFirstRunning(Context context) {
		if (context == null){
			// The Tracer calls in this method log each step under the tag btldb.
			Tracer.debug("btldb", "context null");
			return null;
		}
		
		BackupTaskDb.getInstance(context);
		SQLiteDatabase bdb = BackupTaskDb.instance.getWritableDatabase();
		Cursor cursor = null;
		BackupRecord btb = null;
		try {
			String sql = "FIELD9 = ? ";
			String[] condition = new String[] { "5" };
			String order = "FIELD1 desc "; // 逆序
			String limit = "1";
			cursor = bdb.query("BackupTaskList", null, sql, condition,
					null, null, order, limit);
			Tracer.debug("btldb", "cursor = " + cursor);
			if (cursor == null)
				return null;

			int f1 = cursor.getColumnIndex("FIELD1");
			int f2 = cursor.getColumnIndex("FIELD2");
			int f3 = cursor.getColumnIndex("FIELD3");
			int f4 = cursor.getColumnIndex("FIELD4");
			int f5 = cursor.getColumnIndex("FIELD5");
			int f6 = cursor.getColumnIndex("FIELD6");
			int f7 = cursor.getColumnIndex("FIELD7");
			int f8 = cursor.getColumnIndex("FIELD8");
			int f9 = cursor.getColumnIndex("FIELD9");
			int f10 = cursor.getColumnIndex("FIELD10");
			if (cursor.moveToNext()) {
				btb = new BackupRecord();
				btb.vaultId = cursor.getInt(f1);
				btb.deviceName = cursor.getString(f2);
				btb.osType = cursor.getString(f3);
				btb.vaultType = cursor.getString(f4);
				btb.backupMode = cursor.getInt(f5);
				btb.dataSize = cursor.getLong(f6);
				btb.startTime = (long) cursor.getDouble(f7);
				btb.endTime = (long) cursor.getDouble(f8);
				btb.status = cursor.getInt(f9);
				btb.message = cursor.getString(f10);
				Tracer.debug("btldb", "btb:"+btb.vaultId+" "+btb.deviceName+" "+btb.osType+" "+btb.vaultType+" "+btb.backupMode
						+" "+btb.dataSize+" "+btb.startTime+" "+btb.endTime+" "+btb.status+" "+btb.message);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Tracer.debug("btldb", "e:"+e.getLocalizedMessage());
		} finally {
			BackupTaskDb.closeCursor(bdb, cursor);
		}
		return btb;
	}
	
	/**
	 * Returns the largest FIELD1, or 0 when the table is empty, the context is null or the query
	 * fails.
	 */
	public static long getMaxId(Context context){
		long rtn = 0;
		if (context != null) {
			BackupTaskDb.getInstance(context);
			SQLiteDatabase bdb = BackupTaskDb.instance.getWritableDatabase();
			Cursor cursor = null;
			try {
				String sql = "select * from BackupTaskList order by FIELD1 desc limit 1 ";
				cursor = bdb.rawQuery(sql, null);
				if (cursor == null)
					return 0;
				int f1 = cursor.getColumnIndex("FIELD1");
				if (cursor.moveToNext()) {
					// FIELD1 is read as an int and widened to long.
					rtn = (long) cursor.getInt(f1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				BackupTaskDb.closeCursor(bdb, cursor);
			}
		}
		return rtn;
	}
	
	/**
	 * Returns the row id given by SQLiteDatabase.insert, or 0 when context or btb is null or an
	 * exception is thrown.
	 */
	public static long insert(Context context, BackupRecord btb){
		long rtn = 0;
		if(context!=null&&btb!=null){
			// 新记录的 id 为当前最大 id 加一
			long id = getMaxId(context);
			BackupTaskDb.getInstance(context);
			SQLiteDatabase bdb = BackupTaskDb.instance.getWritableDatabase();
			ContentValues values = new ContentValues();
			try {
				// The id always comes from getMaxId here, so any vaultId already set on btb is not
				// written.
				values.put("FIELD1", id+1);
				values.put("FIELD2", btb.deviceName);
				values.put("FIELD3", btb.osType);
				values.put("FIELD4", btb.vaultType);
				values.put("FIELD5", btb.backupMode);
				values.put("FIELD6", btb.dataSize);
				// the start and end times are stored as doubles to match the getDouble reads above.
				values.put("FIELD7", (double)btb.startTime);
				values.put("FIELD8", (double)btb.endTime);
				values.put("FIELD9", btb.status);
				values.put("FIELD10", btb.message);
				rtn = bdb.insert("BackupTaskList", null, values);
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				BackupTaskDb.closeCursor(bdb,null);
			}
		}
		return rtn;
	}

	/**
	 * done goes to FIELD6 (read back as dataSize), item to FIELD10 (message), and size to FIELD8,
	 * which the finders return as endTime.
	 */
	public static boolean updateProgress(Context context, Long done, String item, long size, int id){
		boolean rtn = false;
		if(context==null)
			return rtn;
		
		BackupTaskDb.getInstance(context);
		SQLiteDatabase bdb = BackupTaskDb.instance.getWritableDatabase();
		// The transaction begins before the try block, so it is already open when the finally
		// block ends it.
		bdb.beginTransaction();
		ContentValues values = new ContentValues();
		long ret = 0L;
		try {
			values.put("FIELD6", done);
			values.put("FIELD10", item);
			values.put("FIELD8",(double)size);
			String sql = "FIELD1 = ? ";
			// update returns the number of rows changed; 0 means no row had FIELD1 equal to id.
			ret = bdb.update("BackupTaskList", values, sql,
					new String[] { "" + id });
			bdb.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			bdb.endTransaction();
			BackupTaskDb.closeCursor(bdb,null);
		}
	    // A caught exception leaves ret at 0, so the method reports false.
	    rtn = ret>0;
		return rtn;
	}
	
	/**
	 * Sets FIELD9, the column the queries above filter on and read back as status. Returns false
	 * when no row has FIELD1 equal to id.
	 */
	public static boolean updateStatus(Context context, int state, int id){
		boolean rtn = false;
		if(context==null)
			return rtn;
		
		BackupTaskDb.getInstance(context);
		SQLiteDatabase bdb = BackupTaskDb.instance.getWritableDatabase();
		long ret = 0L;
		try {
			bdb.beginTransaction();
			ContentValues values = new ContentValues();
			values.put("FIELD9", state);
			String sql = "FIELD1 = ? ";
			ret = bdb.update("BackupTaskList", values, sql,
					new String[] { "" + id });
			bdb.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// endTransaction has its own try so that an exception from it still lets closeCursor
			// run.
			try{
				bdb.endTransaction();
			}catch(Exception e){
			}
			BackupTaskDb.closeCursor(bdb,null);
		}
	    // True only when at least one row was updated; an exception before the update leaves ret
	    // at 0.
	    rtn = ret>0;
		return rtn;
	}
	
}
