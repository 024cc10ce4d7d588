/*
 * Static helpers for the kexinuser table, whose rows map onto MediaRecord fields: name holds
 * password, size isMainPassword, path voicePassword, thumbPath question, hash answer, data aeskey
 * and mimeType data8. data8 tags rows, and "main" and "decoy" are the values used here; data6
 * holds a key string read and written either by id or by the main tag. Columns data1 to data5 pass
 * through LocalCrypto with the row id as index, so a value written by an updateKexinUserDataN
 * method is read back by getKexinUserDataFields with that same id. Each database call opens a
 * writable database from DatabaseManager and hands it to closeDatabase before returning.
 */
package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import app.crypto2.LocalCrypto;
import app.profile.MediaRecord;
import app.util.StringHelper;
import app.util.CMTracer;

public abstract class KexinUserDao {

	public static void clearKexinUserData(int id, Context context) {
		SQLiteDatabase database = null;
		database = DatabaseManager.getHelper(context).getWritableDatabase();

		String clearContactsTableSql = new StringBuffer().append("update ").append("kexinuser")
				.append(" set data5 = ? , ").append("data1 = ? , ").append("data2 = ? , ").append("data4 = ? , ")
				.append("data3 = ? ").append(" where id = ? ").toString();

		// All five columns become SQL NULL for the given id, so getKexinUserDataFields later
		// passes null from getString into each decryption.
		database.execSQL(clearContactsTableSql, new Object[] { null, null, null, null, null, id });
		DatabaseManager.closeDatabase(database, null);
	}

	public static void deleteKexinUser(int id, Context context) {
		SQLiteDatabase database = null;
		database = DatabaseManager.getHelper(context).getWritableDatabase();
		database.execSQL("delete from kexinuser where id = ?", new Integer[] { id });
		DatabaseManager.closeDatabase(database, null);
	}

	public static int countDecoyKexinUsers(Context context) {
		int count = 0;
		SQLiteDatabase database = null;
		DatabaseManager.getHelper(context);
		database = DatabaseManager.helper.getWritableDatabase();
		// Builds "select count(*) from kexinuser where data8= ?" and binds "decoy", so only rows
		// with that tag are counted; with none the result is 0.
		String countSql = new StringBuffer().append("select count(*) from kexinuser where ").append("data8").append("= ?")
				.toString();
		Cursor cursor = database.rawQuery(countSql, new String[] { "decoy" });
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		DatabaseManager.closeDatabase(database, cursor);
		return count;
	}

	public static String[] getKexinUserDataFields(int id, Context context) {
		// Holds data1 to data5 in order; if no row has the id, every slot stays null.
		String[] fields = new String[5];
		SQLiteDatabase database = null;
		DatabaseManager.getHelper(context);
		database = DatabaseManager.helper.getWritableDatabase();
		String querySql = new StringBuffer().append("select data1, data2, data3, data4, data5 from kexinuser where id=" + id).toString();
		LocalCrypto localCrypto = new LocalCrypto();
		Cursor cursor = database.rawQuery(querySql, null);
		if (cursor.moveToFirst()) {
			// Each column is decrypted with the row id as index, the same index the
			// updateKexinUserData methods pass to encryptTextWithIndex when writing.
			fields[0] = localCrypto.decryptTextWithIndex(cursor.getString(0), id);
			fields[1] = localCrypto.decryptTextWithIndex(cursor.getString(1), id);
			fields[2] = localCrypto.decryptTextWithIndex(cursor.getString(2), id);
			fields[3] = localCrypto.decryptTextWithIndex(cursor.getString(3), id);
			fields[4] = localCrypto.decryptTextWithIndex(cursor.getString(4), id);
		}
		DatabaseManager.closeDatabase(database, cursor);
		return fields;
	}

	/**
	 * Returns data6 of the first row tagged "main", or null when there is none; this one selects
	 * every column and finds data6 by name, while getMainEncryptKey selects data6 alone.
	 */
	public static String getMainEncryptKeyRow(Context context) {
		String string = null;
		SQLiteDatabase database = null;
		DatabaseManager.getHelper(context);
		database = DatabaseManager.helper.getWritableDatabase();
		String selectEncryptkeySql = new StringBuffer().append("select * from kexinuser where ").append("data8 = ? ").toString();
		Cursor cursor = database.rawQuery(selectEncryptkeySql, new String[] { "main" });
		if (cursor.moveToFirst()) {
			string = cursor.getString(cursor.getColumnIndex("data6"));
		}
		DatabaseManager.closeDatabase(database, cursor);
		return string;
	}

	public static String getMainEncryptKey(Context context) {
		String string = null;
		SQLiteDatabase database = null;
		DatabaseManager.getHelper(context);
		database = DatabaseManager.helper.getWritableDatabase();
		String selectEncryptkeySql = new StringBuffer().append("select data6 from kexinuser where data8 = ? ").toString();
		Cursor cursor = database.rawQuery(selectEncryptkeySql, new String[] { "main" });
		if (cursor.moveToFirst()) {
			string = cursor.getString(0);
		}
		DatabaseManager.closeDatabase(database, cursor);
		return string;
	}

	/**
	 * Looks a row up by exact password; with several matches the first row returned wins, and null
	 * means no match. saveKexinUser and updatePasswordAndAesKey use it as their existence check.
	 */
	public static MediaRecord findKexinUserByPassword(String password, Context context) {
		MediaRecord kexinUser = null;
		SQLiteDatabase database = null;
		DatabaseManager.getHelper(context);
		database = DatabaseManager.helper.getWritableDatabase();
		String querySql = new StringBuffer().append("select * from kexinuser where ").append("password = ? ")
				.toString();
		Cursor cursor = database.rawQuery(querySql, new String[] { password });
		if (cursor.moveToFirst()) {
			kexinUser = new MediaRecord();
			kexinUser.recordId = cursor.getInt(cursor.getColumnIndex("id"));
			kexinUser.name = cursor.getString(cursor.getColumnIndex("password"));
			kexinUser.size = cursor.getInt(cursor.getColumnIndex("isMainPassword"));
			kexinUser.path = cursor.getString(cursor.getColumnIndex("voicePassword"));
			kexinUser.thumbPath = cursor.getString(cursor.getColumnIndex("question"));
			kexinUser.hash = cursor.getString(cursor.getColumnIndex("answer"));
			kexinUser.parentId = cursor.getInt(cursor.getColumnIndex("parentId"));
			kexinUser.data = cursor.getBlob(cursor.getColumnIndex("aeskey"));
			kexinUser.mimeType = cursor.getString(cursor.getColumnIndex("data8"));
		}
		DatabaseManager.closeDatabase(database, cursor);
		return kexinUser;
	}

	public static MediaRecord findKexinUserById(int id, Context context) {
		MediaRecord kexinUser = null;
		SQLiteDatabase database = null;
		DatabaseManager.getHelper(context);
		database = DatabaseManager.helper.getWritableDatabase();
		String querySql = new StringBuffer().append("select * from kexinuser where ").append("id = ? ").toString();
		Cursor cursor = database.rawQuery(querySql, new String[] { id + "" });
		if (cursor.moveToFirst()) {
			kexinUser = new MediaRecord();
			kexinUser.recordId = cursor.getInt(cursor.getColumnIndex("id"));
			kexinUser.name = cursor.getString(cursor.getColumnIndex("password"));
			kexinUser.size = cursor.getInt(cursor.getColumnIndex("isMainPassword"));
			kexinUser.path = cursor.getString(cursor.getColumnIndex("voicePassword"));
			kexinUser.thumbPath = cursor.getString(cursor.getColumnIndex("question"));
			kexinUser.hash = cursor.getString(cursor.getColumnIndex("answer"));
			kexinUser.parentId = cursor.getInt(cursor.getColumnIndex("parentId"));
			kexinUser.data = cursor.getBlob(cursor.getColumnIndex("aeskey"));
			kexinUser.mimeType = cursor.getString(cursor.getColumnIndex("data8"));
		}
		DatabaseManager.closeDatabase(database, cursor);
		return kexinUser;
	}

	public static MediaRecord findKexinUserByData8(String data8, Context context) {
		MediaRecord kexinUser = null;
		SQLiteDatabase database = null;
		DatabaseManager.getHelper(context);
		database = DatabaseManager.helper.getWritableDatabase();
		String querySql = new StringBuffer().append("select * from kexinuser where ").append("data8 = ? ").toString();
		// data8 + "" turns a null argument into the text "null", so null matches only rows holding
		// that text, not rows whose data8 is SQL NULL.
		Cursor cursor = database.rawQuery(querySql, new String[] { data8 + "" });
		if (cursor.moveToFirst()) {
			kexinUser = new MediaRecord();
			kexinUser.recordId = cursor.getInt(cursor.getColumnIndex("id"));
			kexinUser.name = cursor.getString(cursor.getColumnIndex("password"));
			kexinUser.size = cursor.getInt(cursor.getColumnIndex("isMainPassword"));
			kexinUser.path = cursor.getString(cursor.getColumnIndex("voicePassword"));
			kexinUser.thumbPath = cursor.getString(cursor.getColumnIndex("question"));
			kexinUser.hash = cursor.getString(cursor.getColumnIndex("answer"));
			kexinUser.parentId = cursor.getInt(cursor.getColumnIndex("parentId"));
			kexinUser.data = cursor.getBlob(cursor.getColumnIndex("aeskey"));
			kexinUser.mimeType = cursor.getString(cursor.getColumnIndex("data8"));
		}
		DatabaseManager.closeDatabase(database, cursor);
		return kexinUser;
	}

	/**
	 * Counts every row whatever its data8 tag.
	 */
	public static int countKexinUsers(Context context) {
		int count = 0;
		SQLiteDatabase database = null;
		DatabaseManager.getHelper(context);
		database = DatabaseManager.helper.getWritableDatabase();
		String countSql = new StringBuffer().append("select count(*) from kexinuser ").toString();
		Cursor cursor = database.rawQuery(countSql, null);
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		DatabaseManager.closeDatabase(database, cursor);
		return count;
	}

	public static ArrayList<MediaRecord> getAllKexinUsers(Context context) {
		ArrayList<MediaRecord> kexinUsers = new ArrayList<MediaRecord>();
		SQLiteDatabase database = null;
		DatabaseManager.getHelper(context);
		database = DatabaseManager.helper.getWritableDatabase();
		String querySql = new StringBuffer().append("select * from kexinuser").toString();
		Cursor cursor = database.rawQuery(querySql, null);
		// Rows are mapped as in the find methods, one MediaRecord each; an empty table gives an
		// empty list rather than null.
		while (cursor.moveToNext()) {
			MediaRecord kexinUser = new MediaRecord();
			kexinUser.recordId = cursor.getInt(cursor.getColumnIndex("id"));
			kexinUser.name = cursor.getString(cursor.getColumnIndex("password"));
			kexinUser.size = cursor.getInt(cursor.getColumnIndex("isMainPassword"));
			kexinUser.path = cursor.getString(cursor.getColumnIndex("voicePassword"));
			kexinUser.thumbPath = cursor.getString(cursor.getColumnIndex("question"));
			kexinUser.hash = cursor.getString(cursor.getColumnIndex("answer"));
			kexinUser.parentId = cursor.getInt(cursor.getColumnIndex("parentId"));
			kexinUser.mimeType = cursor.getString(cursor.getColumnIndex("data8"));
			kexinUser.data = cursor.getBlob(cursor.getColumnIndex("aeskey"));
			kexinUser.mimeType = cursor.getString(cursor.getColumnIndex("data8"));
			kexinUsers.add(kexinUser);
		}
		DatabaseManager.closeDatabase(database, cursor);
		return kexinUsers;
	}

	/**
	 * Same data6 read as getMainEncryptKeyRow but selected by id; null when the id is absent or
	 * data6 is NULL.
	 */
	public static String getEncryptMainKeyById(int id, Context context) {
		String string = null;
		SQLiteDatabase database = null;
		DatabaseManager.getHelper(context);
		database = DatabaseManager.helper.getWritableDatabase();
		String selectEncryptMainKeySql = new StringBuffer().append("select * from kexinuser where ").append("id = ? ")
				.toString();
		Cursor cursor = database.rawQuery(selectEncryptMainKeySql, new String[] { "" + id });
		if (cursor.moveToFirst()) {
			string = cursor.getString(cursor.getColumnIndex("data6"));
		}
		DatabaseManager.closeDatabase(database, cursor);
		return string;
	}

	public static void updateKexinUserData5(int id, Context context, String strData5) {
		SQLiteDatabase database = null;
		database = DatabaseManager.getHelper(context).getWritableDatabase();
		String updateSql = new StringBuffer().append("update ").append("kexinuser").append(" set data5 = ? ")
				.append(" where id = ? ").toString();
		LocalCrypto localCrypto = new LocalCrypto();
		// The plain text goes through encryptTextWithIndex keyed by this id before binding, so
		// getKexinUserDataFields must be given the same id to read it back.
		database.execSQL(updateSql, new Object[] { localCrypto.encryptTextWithIndex(strData5, id), id });
		DatabaseManager.closeDatabase(database, null);
	}

	public static void updateKexinUserData3And4(int id, Context context, String strData3, String strData4) {
		SQLiteDatabase database = null;
		database = DatabaseManager.getHelper(context).getWritableDatabase();

		LocalCrypto localCrypto = new LocalCrypto();
		String updateSql = new StringBuffer().append("update ").append("kexinuser").append(" set data3 = ? , ")
				.append("data4 = ? ").append(" where id = ? ").toString();
		// Both values use the same id index and are written in one UPDATE, so data3 and data4
		// change together.
		database.execSQL(updateSql,
				new Object[] { localCrypto.encryptTextWithIndex(strData3, id), localCrypto.encryptTextWithIndex(strData4, id),
						id });
		DatabaseManager.closeDatabase(database, null);
	}

	public static void updateKexinUserData2(int id, Context context, String strData2) {
		SQLiteDatabase database = null;
		database = DatabaseManager.getHelper(context).getWritableDatabase();
		LocalCrypto localCrypto = new LocalCrypto();
		String updateSql = new StringBuffer().append("update ").append("kexinuser").append(" set data2 = ?")
				.append(" where id = ?").toString();
		database.execSQL(updateSql, new Object[] { localCrypto.encryptTextWithIndex(strData2, id), id });
		DatabaseManager.closeDatabase(database, null);
	}

	public static void updateKexinUserData1(int id, Context context, String strData1) {
		SQLiteDatabase database = null;
		database = DatabaseManager.getHelper(context).getWritableDatabase();
		LocalCrypto localCrypto = new LocalCrypto();
		String updateSql = new StringBuffer().append("update ").append("kexinuser").append(" set data1 = ?")
				.append(" where id = ?").toString();
		database.execSQL(updateSql, new Object[] { localCrypto.encryptTextWithIndex(strData1, id), id });
		DatabaseManager.closeDatabase(database, null);
	}

	/**
	 * Sets aeskey and password on every row tagged "main" in one statement, with no check for an
	 * existing row that already has newPassword.
	 */
	public static void updateMainPasswordAndKey(Context context, String newPassword, byte[] newKey) {
		SQLiteDatabase database = null;
		database = DatabaseManager.getHelper(context).getWritableDatabase();

		String updateSql = new StringBuffer().append("update ").append("kexinuser").append(" set aeskey = ? ,")
				.append("password = ? ").append(" where ").append("data8")
				.append(" = ? ").toString();

		database.execSQL(updateSql, new Object[] { newKey, newPassword, "main" });
		DatabaseManager.closeDatabase(database, null);
	}

	/**
	 * Writes the key string to data6 as given, without LocalCrypto, for one id; an id that isn't
	 * present updates nothing.
	 */
	public static void updateEncryptMainKey(int id, Context context, String encryptKeyStr) {
		SQLiteDatabase database = null;
		database = DatabaseManager.getHelper(context).getWritableDatabase();

		String updateEncryptMainKeySql = new StringBuffer().append("update ").append("kexinuser")
				.append(" set data6 = ? ").append(" where ").append("id").append(" = ? ").toString();
		database.execSQL(updateEncryptMainKeySql, new Object[] { encryptKeyStr, id });
		DatabaseManager.closeDatabase(database, null);
		CMTracer.debugLog("logActivate", "protectMainPwd updateSuperPasswordMainKey", false);
	}

	/**
	 * Like updateEncryptMainKey but targets rows tagged "main", which is where getMainEncryptKey
	 * and isMainKeyEmpty read from.
	 */
	public static void updateMainEncryptKey(Context context, String encryptKeyStr) {
		SQLiteDatabase database = null;
		database = DatabaseManager.getHelper(context).getWritableDatabase();

		String updateEncryptMainKeySql = new StringBuffer().append("update ").append("kexinuser")
				.append(" set data6 = ? ").append(" where ").append("data8")
				.append(" = ? ").toString();
		database.execSQL(updateEncryptMainKeySql, new Object[] { encryptKeyStr, "main" });
		DatabaseManager.closeDatabase(database, null);
		CMTracer.debugLog("logActivate", "protectMainPwd updateSuperPasswordMainKey", false);
	}

	public static void updateKexinUser(MediaRecord kexinUser, Context context) {
		SQLiteDatabase database = null;
		database = DatabaseManager.getHelper(context).getWritableDatabase();
		// Writes six columns by recordId using the MediaRecord mapping; isMainPassword and
		// parentId are left out and keep their stored values.
		String sql = new StringBuffer().append("update ").append("kexinuser").append(" set answer = ? , ")
				.append("password = ? , ").append("question = ? , ").append("voicePassword = ? , ")
				.append("aeskey = ?, ").append("data8").append(" = ? ")
				.append(" where id = ? ").toString();
		database.execSQL(
				sql,
				new Object[] { kexinUser.hash, kexinUser.name, kexinUser.thumbPath,
						kexinUser.path, kexinUser.data,
						kexinUser.mimeType, kexinUser.recordId });
		DatabaseManager.closeDatabase(database, null);
	}

	public static boolean updatePasswordAndAesKey(String oldPwd, String newPwd, byte[] aesKey, Context context) {
		boolean success = false;
		// If a row already has newPwd, nothing is written and true is returned.
		MediaRecord kexinUser = findKexinUserByPassword(newPwd, context);
		if (kexinUser != null) {
			return true;
		} else {
			SQLiteDatabase database = null;
			database = DatabaseManager.getHelper(context).getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			contentValues.put("password", newPwd);
			contentValues.put("aeskey", aesKey);
			// Otherwise every row whose password equals oldPwd gets the new password and key; one
			// such row gives ret 1 and true, none gives 0 and false.
			int ret = database.update("kexinuser", contentValues, "password = ?", new String[] { oldPwd });
			if (ret > 0) {
				success = true;
			}
			DatabaseManager.closeDatabase(database, null);
		}
		return success;
	}

	/**
	 * Inserts only when no row already has this password. An existing match still returns true but
	 * leaves kexinUser.recordId untouched. Returns false for null arguments or when both insert attempts
	 * fail.
	 */
	public static boolean saveKexinUser(MediaRecord kexinUser, Context context) {
		boolean success = false;
		if (kexinUser != null && context != null) {
			String pwd = kexinUser.name;
			MediaRecord existUser = findKexinUserByPassword(pwd, context);
			if (existUser == null) {
				SQLiteDatabase database = null;
				ContentValues values = new ContentValues();
				values.put("password", kexinUser.name);
				values.put("isMainPassword", kexinUser.size);
				values.put("voicePassword", kexinUser.path);
				values.put("question", kexinUser.thumbPath);
				values.put("answer", kexinUser.hash);
				values.put("parentId", kexinUser.parentId);
				values.put("aeskey", kexinUser.data);
				values.put("data8", kexinUser.mimeType);
				DatabaseManager.getHelper(context);
				database = DatabaseManager.helper.getWritableDatabase();
				// insert returns -1 on error; a positive row id is narrowed to int through a
				// string, which throws above Integer.MAX_VALUE.
				long ret = database.insert("kexinuser", null, values);
				DatabaseManager.closeDatabase(database, null);
				if (ret > 0) {
					kexinUser.recordId = Integer.parseInt("" + ret);
				} else {
					// insert failed: reset the helper and try once more
					DatabaseManager.getHelper(context).reset();
					ContentValues values2 = new ContentValues();
					values2.put("password", kexinUser.name);
					values2.put("isMainPassword", kexinUser.size);
					values2.put("voicePassword", kexinUser.path);
					values2.put("question", kexinUser.thumbPath);
					values2.put("answer", kexinUser.hash);
					values2.put("parentId", kexinUser.parentId);
					values2.put("aeskey", kexinUser.data);
					values2.put("data8", kexinUser.mimeType);
					DatabaseManager.getHelper(context);
					database = DatabaseManager.helper.getWritableDatabase();
					long ret2 = database.insert("kexinuser", null, values2);
					DatabaseManager.closeDatabase(database, null);
					if (ret2 > 0) {
						kexinUser.recordId = Integer.parseInt("" + ret2);
					} else {
						return false;
					}
				}
			}
			// Reached both after a successful insert and when the password already existed.
			success = true;
		}
		return success;
	}

	public static boolean isMainKeyEmpty(Context context) {
		// A missing main row gives null here, which goes straight to StringHelper.isEmpty.
		String mainEncryptKey = getMainEncryptKey(context);
		return StringHelper.isEmpty(mainEncryptKey);
	}

}
