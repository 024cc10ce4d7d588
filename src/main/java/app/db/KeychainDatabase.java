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
	 * Returns true only when the user id is non-empty, both objects are non-null and the insert
	 * gives a rowid other than -1. The context is checked but not otherwise used.
	 */
	public static boolean insertKey(String s, EncryptedKeyData encryptedkeydata, Context context, String s1)
	{
		boolean flag = false;
		if (!StringHelper.isEmpty(s))
		{
			if (encryptedkeydata != null)
			if (context != null)
			{
				ContentValues contentvalues = new ContentValues();
				contentvalues.put("userId", s);
				contentvalues.put("keyBytes", encryptedkeydata.data);
				Integer integer = Integer.valueOf(encryptedkeydata.version);
				contentvalues.put("authorityId", integer);
				SQLiteDatabase sqlitedatabase = DbManager.getInstance().openDb(s1);
				long l = sqlitedatabase.insert("rsaKeychain", null, contentvalues);
				DbManager.closeQuietly(sqlitedatabase, null);
				long l1 = -1L;
				flag = l != l1;
			}
		}
		return flag;
	}

	/**
	 * Removes every key row stored for the user.
	 */
	public static void deleteKey(String s, Context context, String s1)
	{
		DatabaseManager.init(context);
		SQLiteDatabase sqlitedatabase = DbManager.getInstance().openDb(s1);
		String s2 = "userId = ?";
		String as[] = new String[1];
		as[0] = s;
		sqlitedatabase.delete("rsaKeychain", s2, as);
		DbManager.closeQuietly(sqlitedatabase, null);
	}

	/**
	 * Returns 0 when no row matches.
	 */
	public static int countKeys(String s, Context context, String s1)
	{
		int i = 0;
		DatabaseManager.init(context);
		SQLiteDatabase sqlitedatabase = DbManager.getInstance().openDb(s1);
		StringBuffer stringbuffer = new StringBuffer();
		String s2 = stringbuffer.append("select count(*) from rsaKeychain").append(" where userId = ? ").toString();
		String as[] = new String[1];
		as[0] = s;
		Cursor cursor = sqlitedatabase.rawQuery(s2, as);
		if (cursor.moveToFirst())
		{
			i = cursor.getInt(0);
		}
		DbManager.closeQuietly(sqlitedatabase, cursor);
		return i;
	}
}
