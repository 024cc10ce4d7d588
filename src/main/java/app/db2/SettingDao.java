/*
 * Keeps string key-value settings in the setting table, storing each value as text alongside a
 * write time. The typed getters all go through getStringSetting and convert its text, falling back
 * to a default, false or 0. The typed savers convert their value to text and go through
 * saveSetting. saveSetting replaces a key by deleting and then inserting inside one transaction,
 * while upsertSetting updates in place and inserts only when no row had the key.
 */
package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.util.CMTracer;
import app.util.StringHelper;

public abstract class SettingDao {

	/**
	 * Clears all settings except three named keys, which survive the wipe. Returns false when
	 * nothing was deleted.
	 */
	public static boolean deleteAllSettings(Context context) {
		SQLiteDatabase database = DatabaseManager.getHelper(context).getWritableDatabase();

		int r = database.delete("setting",
				Columns.KEY + " != ? "+ " and " + Columns.KEY + " != ? " + " and " + Columns.KEY + " != ? ",
				new String[] { "cysanoIsNewAndroidStorage", "cmnIsNewAndroidStorage", "ad_flow_user" });

		DatabaseManager.closeResources(database, null);

		return (r > 0);
	}

	public static boolean deleteSetting(Context context, String key) {
		SQLiteDatabase database = DatabaseManager.getHelper(context).getWritableDatabase();

		int r = database.delete("setting", Columns.KEY + " = ? ", new String[] { key });

		DatabaseManager.closeResources(database, null);

		return (r > 0);
	}

	/**
	 * Gives true only for the exact text true. Any other text gives false, including the empty
	 * string read for an absent key.
	 */
	public static boolean isSettingTrue(String key, Context context) {
		String rValue = getStringSetting(key, context);
		return rValue.equals("true");
	}

	/**
	 * An absent or empty value gives defaultValue; otherwise only the exact text true gives true,
	 * so TRUE or 1 read as false.
	 */
	public static boolean getBooleanSetting(String key, boolean defaultValue,
			Context context) {
		String rValue = getStringSetting(key, context);
		if (TextUtils.isEmpty(rValue)) {
			return defaultValue;
		}
		return rValue.equals("true");
	}

	public static final SQLiteDatabase getReadableDatabase(Context context) {
		DatabaseManager.getHelper(context);
		return DatabaseManager.helper.getReadableDatabase();
	}

	/**
	 * Unparsable or absent values give 0. For example, 42 parses to 42, while an empty string
	 * makes parseInt throw and the method returns 0.
	 */
	public static int getIntSetting(String key, Context context) {
		String value = getStringSetting(key, context);

		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Follows the same rule as getIntSetting, parsing with Long.parseLong and giving 0 on any
	 * failure.
	 */
	public static long getLongSetting(String key, Context context) {
		String value = getStringSetting(key, context);

		try {
			return Long.parseLong(value);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Returns the stored text for key, or an empty string for a null context, a missing key or a
	 * query exception.
	 */
	public static String getStringSetting(String key, Context context) {
		if (context == null) {
			return "";
		}
		
		SQLiteDatabase database = getReadableDatabase(context);
		String rValue = "";
		Cursor cursor = null;
		try {

			cursor = database.query("setting", new String[] {"value" },
					  Columns.KEY + " = ? ", new String[] { key }, null, null,
					null);
			
			if (cursor != null && cursor.moveToNext()) {
				cursor.moveToFirst();
				
				rValue = cursor.getString(cursor.getColumnIndex(Columns.VALUE));
			}

		} catch (Exception e) {
			e.printStackTrace();
			
			rValue = "";
		} finally{
			DatabaseManager.closeResources(database, cursor);
		}
		return rValue;
	}

	/**
	 * A key whose stored value is empty counts as absent here.
	 */
	public static boolean hasSetting(String key, Context context) {
		String rValue = getStringSetting(key, context);
		return !StringHelper.isEmpty(rValue);
	}

	public static boolean saveBooleanSetting(String key, boolean value,
			Context context) {
		return saveSetting(key, String.valueOf(value), context);
	}

	public static boolean saveIntSetting(String key, int value, Context context) {
		return saveSetting(key, String.valueOf(value), context);
	}

	public static boolean saveLongSetting(String key, long value,
			Context context) {
		return saveSetting(key, String.valueOf(value), context);
	}

	/**
	 * Returns false for a null context, or when r is still -1 after the transaction because the
	 * insert produced no row id.
	 */
	public static boolean saveSetting(String key, String value, Context context) {
		if (context == null) {
			return false;
		}
		
		ContentValues values = new ContentValues();
		values.put(Columns.KEY, key);
		values.put(Columns.VALUE, value);
		values.put(Columns.TIME, String.valueOf(System.currentTimeMillis()));

		DatabaseManager.getHelper(context);
		SQLiteDatabase database = DatabaseManager.helper
				.getWritableDatabase();

		long r = -1;
		try {
			// If an exception is thrown, setTransactionSuccessful is skipped and endTransaction
			// rolls back the delete as well, so the old value survives. The exception is
			// swallowed, and the only sign of it is that r stays -1.
			database.beginTransaction();

			// remove all before insert
			database.delete("setting", Columns.KEY + " = ? ",
					new String[] { key });

			r = database.insert("setting", null, values);

			database.setTransactionSuccessful();
		} catch (Exception e) {

		} finally {
			database.endTransaction();
			DatabaseManager.closeResources(database, null);
		}

		if(r == -1){
			CMTracer.error("SettingTableOperation", "saveSetting failed :" + key + " :" + value);
			return false;
		}

		return true;
	}
	
	/**
	 * update or insert setting parameter.
	 * @param key
	 * @param value
	 * @param context
	 */
	public static void upsertSetting(String key, String value, Context context) {
		if (context == null) {
			return;
		}
		
		ContentValues values = new ContentValues();
		values.put(Columns.KEY, key);
		values.put(Columns.VALUE, value);
		values.put(Columns.TIME, String.valueOf(System.currentTimeMillis()));

		DatabaseManager.getHelper(context);
		SQLiteDatabase database = DatabaseManager.helper
				.getWritableDatabase();

		
		try {
			database.beginTransaction();
			//update if can
			int rowsAffected = database.update("setting", values, Columns.KEY + " = ? ", new String[] { key });
			// No updated rows means the key is absent, so a fresh row is inserted. Errors are
			// logged.
			if (rowsAffected <= 0) {
				//need insert,no data
				database.insert("setting", null, values);//table name=setting
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			CMTracer.error("SettingTableOperation", "upsertSetting failed :" + key + " :" + e);
		} finally {
			database.endTransaction();
			DatabaseManager.closeResources(database, null);
		}

	}

	/**
	 * Only KEY, VALUE and TIME are used inside this class; the public names expose all eight
	 * column names to callers.
	 */
	public class Columns {
		public static final String COLUMN_NAME_KEY = "key";
		public static final String COLUMN_NAME_VALUE = "value";
		public static final String COLUMN_NAME_TIME = "time";
		public static final String COLUMN_NAME_PRE1 = "pre1";
		public static final String COLUMN_NAME_PRE2 = "pre2";
		public static final String COLUMN_NAME_PRE3 = "pre3";
		public static final String COLUMN_NAME_PRE4 = "pre4";
		public static final String COLUMN_NAME_PRE5 = "pre5";

		private static final String KEY = COLUMN_NAME_KEY;
		private static final String VALUE = COLUMN_NAME_VALUE;
		private static final String TIME = COLUMN_NAME_TIME;
	}
}
