/*
 * Static helpers read and change the pm_whiteblacklist table: lookups by list type and phone, a
 * single insert, a delete by _id, and a batch that applies BlackListEntry changes inside one
 * transaction. Each method takes a writable database from DatabaseManager and passes it to
 * DatabaseManager.close when done.
 */
package app.db2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.blacklist.BlackListEntry;
import app.util.CMTracer;

public abstract class TelviVexWhiteBlackListTableOperation {

	/**
	 * Returns every row whose white_black_list_type is 2 or 1 as a BlackListEntry. The list is
	 * empty when no row matches.
	 */
	public static List getAllWhiteBlackList(){
		DatabaseManager.getInstance();
		SQLiteDatabase database = DatabaseManager.dbHelper.getWritableDatabase();
		BlackListEntry pmb = null;
		List list = new ArrayList();
		Cursor c = database.query(
				"pm_whiteblacklist", null, 
				new StringBuilder()
				.append("white_black_list_type").append("  = ? or ")
				.append("white_black_list_type").append(" = ? ")
				.toString(),new String[] {
						String.valueOf(2), 
						String.valueOf(1)}, 
				null, null, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			pmb = new BlackListEntry(c);
			list.add(pmb);
			c.moveToNext();
		}
		DatabaseManager.close(database, c);
		return list;
	}
	
	/**
	 * Returns all rows for this type and phone; duplicate rows all appear in the list.
	 */
	public static ArrayList getWhiteBlackListByTypeAndPhone(int whiteBlackListType, String phone) {
		DatabaseManager.getInstance();
		SQLiteDatabase database = DatabaseManager.dbHelper.getWritableDatabase();
		ArrayList list = new ArrayList();
		BlackListEntry bl = null;
		Cursor c = database.query(
				"pm_whiteblacklist", null, 
				new StringBuilder().append("white_black_list_type")
				.append("  = ? and ")
				.append("phoneNumber")
				.append("  = ? ").toString(), new String[] {
						whiteBlackListType+""
						,phone}, null, null, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			bl = new BlackListEntry(c);
			list.add(bl);
			c.moveToNext();
		}

		DatabaseManager.close(database, c);
		return list;
	}
	
	/**
	 * Matches type, phone and specify_phoneNumber together and returns only the first matching
	 * row, or null when none exists.
	 */
	public static BlackListEntry getWhiteBlackListEntry(
			int whiteBlackListType, String phone, String specifyPhone) {
		DatabaseManager.getInstance();
		SQLiteDatabase database = DatabaseManager.dbHelper.getWritableDatabase();
		BlackListEntry bl = null;
		Cursor c = database.query(
				"pm_whiteblacklist", null, 
				new StringBuilder().append("white_black_list_type")
				.append("  = ? and ")
				.append("phoneNumber")
				.append("  = ? and ")
				.append("specify_phoneNumber")
				.append("  = ? ").toString(), new String[] {
						whiteBlackListType+""
						,phone
						,specifyPhone}, null, null, null);
		c.moveToFirst();
		if (!c.isAfterLast()) {
			bl = new BlackListEntry(c);
		}
		DatabaseManager.close(database, c);
		return bl;
	}
	
	public static void deleteWhiteBlackListById(long id) {
		DatabaseManager.getInstance();
		SQLiteDatabase database = DatabaseManager.dbHelper.getWritableDatabase();
		database.delete("pm_whiteblacklist", 
				"_id" + "  = ?", new String[] { id + "" });
		DatabaseManager.close(database, null);
	}
	
	/**
	 * Entries with status 1 are inserted without checking for an existing row, so one entry saved
	 * twice adds two rows unless the schema prevents it. Entries with any other status delete the
	 * rows that match phone, specify phone, country code and type. A null list does nothing.
	 */
	public static void saveWhiteBlackList(ArrayList entries) {
		if(entries!=null){
			SQLiteDatabase database = DatabaseManager.getInstance().getWritableDatabase();
			// 开启事务
			database.beginTransaction();
			try {
				for (Iterator it = entries.iterator(); it.hasNext();) {
					BlackListEntry privateBlackList = (BlackListEntry) it.next();
					if(1 == privateBlackList.getStatus()){
						ContentValues cv = new ContentValues();
						cv.put("phoneNumber", privateBlackList.getPhoneNumber());
						cv.put("specify_phoneNumber", privateBlackList.getSpecifyPhoneNumber());
						cv.put("white_black_list_type", privateBlackList.getWhiteBlackListType());
						cv.put("specify_phoneNumber_name", privateBlackList.getSpecifyPhoneNumberName());
						cv.put("specify_countryCode", privateBlackList.getSpecifyCountryCode());
						database.insert("pm_whiteblacklist", null, cv);
					}else{
						database.delete("pm_whiteblacklist", 
								new StringBuilder()
								.append("phoneNumber").append("  = ? and ")
								.append("specify_phoneNumber").append("  = ? and ")
								.append("specify_countryCode").append("  = ? and ")
								.append("white_black_list_type").append("  = ? ")
								.toString(), 
								new String[] { 
										privateBlackList.getPhoneNumber(),
										privateBlackList.getSpecifyPhoneNumber(),
										privateBlackList.getSpecifyCountryCode(),
										privateBlackList.getWhiteBlackListType()+""});
					}
				}
				// This line is reached only if every entry was applied. An exception from any
				// entry skips it, so endTransaction rolls back the whole batch, and the exception
				// is printed but not rethrown.
				database.setTransactionSuccessful();
			}catch(Exception e){
				e.printStackTrace();
			}finally {
				// 结束事务
				database.endTransaction();
				DatabaseManager.close(database, null);
			}
		}
	}
	
	/**
	 * Returns the new row id. The result is 0 for a null entry or when the insert throws, and -1
	 * when SQLiteDatabase.insert reports failure.
	 */
	public static long insertWhiteBlackList(BlackListEntry privateBlackList) {
		long id = 0;
		if(privateBlackList != null){
			ContentValues cv = new ContentValues();
			cv.put("phoneNumber", privateBlackList.getPhoneNumber());
			cv.put("specify_phoneNumber", privateBlackList.getSpecifyPhoneNumber());
			cv.put("white_black_list_type", privateBlackList.getWhiteBlackListType());
			cv.put("specify_phoneNumber_name", privateBlackList.getSpecifyPhoneNumberName());
			cv.put("specify_countryCode", privateBlackList.getSpecifyCountryCode());
			
			DatabaseManager.getInstance();
			SQLiteDatabase database = null;
			try {
				database = DatabaseManager.dbHelper.getWritableDatabase();
				id = database.insert("pm_whiteblacklist",
						null, cv);
			} catch (Exception e) {
				CMTracer.error("TelviVexWhiteBlackListTableOperation", e.getMessage());
			} finally {
				DatabaseManager.close(database, null);
			}
		}
		return id;
	}
}
