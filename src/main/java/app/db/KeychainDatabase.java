/*
 * Stores, deletes and counts encrypted key rows in the rsaKeychain table of a named database,
 * matching rows by the userId column. Each static method opens the database through DbManager,
 * runs one statement and closes it with closeQuietly before returning. deleteKey and countKeys
 * call DatabaseManager.init with the context before opening; insertKey does not.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.DbManager;
import app.db2.DatabaseManager;
import app.util.StringHelper;

import crypto.EncryptedKeyData;

public abstract class KeychainDatabase
{

	/**
	 * Returns true only when the key name is non-empty, both objects are non-null and the insert
	 * gives a rowid other than -1. The context is checked but not otherwise used.
	 */
	public static boolean insertKey(String keyName, EncryptedKeyData encryptedkeydata, Context context, String dbName)
	{
		boolean flag = false;
		if (!StringHelper.isEmpty(keyName))
		{
			if (encryptedkeydata != null)
			if (context != null)
			{
				ContentValues contentvalues = new ContentValues();
				contentvalues.put("userId", keyName);
				contentvalues.put("keyBytes", encryptedkeydata.data);
				// The key's version number goes into the authorityId column, next to the raw bytes
				// in keyBytes.
				contentvalues.put("authorityId", Integer.valueOf(encryptedkeydata.version));
				SQLiteDatabase sqlitedatabase = DbManager.getInstance().openDb(dbName);
				long rowId = sqlitedatabase.insert("rsaKeychain", null, contentvalues);
				DbManager.closeQuietly(sqlitedatabase, null);
				// SQLiteDatabase.insert reports a failed insert as -1, which this comparison turns
				// into false.
				flag = rowId != -1L;
			}
		}
		return flag;
	}

	/**
	 * Removes every key row stored under the key name.
	 */
	public static void deleteKey(String keyName, Context context, String dbName)
	{
		DatabaseManager.init(context);
		SQLiteDatabase sqlitedatabase = DbManager.getInstance().openDb(dbName);
		String as[] = new String[1];
		as[0] = keyName;
		sqlitedatabase.delete("rsaKeychain", "userId = ?", as);
		DbManager.closeQuietly(sqlitedatabase, null);
	}

	/**
	 * Returns how many rows have userId equal to keyName, read from the single count(*) column; it
	 * stays 0 if the cursor has no first row.
	 */
	public static int countKeys(String keyName, Context context, String dbName)
	{
		int count = 0;
		DatabaseManager.init(context);
		SQLiteDatabase sqlitedatabase = DbManager.getInstance().openDb(dbName);
		StringBuffer stringbuffer = new StringBuffer();
		String sql = stringbuffer.append("select count(*) from rsaKeychain").append(" where userId = ? ").toString();
		String as[] = new String[1];
		as[0] = keyName;
		Cursor cursor = sqlitedatabase.rawQuery(sql, as);
		if (cursor.moveToFirst())
		{
			count = cursor.getInt(0);
		}
		// Closes the cursor and the database together.
		DbManager.closeQuietly(sqlitedatabase, cursor);
		return count;
	}
}
