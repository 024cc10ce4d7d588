/*
 * Keeps string key/value settings, each with a write time, in the setting table of the database
 * that DbManager.openFriendDb opens. The typed save methods turn numbers into text and call
 * saveSetting. The typed getters call getSetting and parse the text, falling back to 0 or false.
 * An empty database name means nothing is saved and an empty string is read.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.CMTracer;
import app.util.StringHelper;

public abstract class SettingTableOperation {

    /**
     * The value is stored as decimal text, which getIntSetting parses back.
     */
    public static boolean saveIntSetting(String key, int value, String dbName) {
        return saveSetting(key, String.valueOf(value), dbName);
    }

    public static boolean saveLongSetting(String key, long value, String dbName) {
        return saveSetting(key, String.valueOf(value), dbName);
    }

    /**
     * Returns false when dbName is empty, when the database cannot be opened, or when the insert
     * reports -1. The time column gets the current epoch milliseconds as text.
     */
    public static boolean saveSetting(String key, String value, String dbName) {
        if (StringHelper.isEmpty(dbName)) {
            return false;
        }

        ContentValues values = new ContentValues();

        values.put("key", key);
        values.put("value", value);
        values.put("time", String.valueOf(System.currentTimeMillis()));


        SQLiteDatabase sqd2 = null;
        long status = -1;

        sqd2 = DbManager.getInstance().openFriendDb(dbName);
        if (sqd2 == null) {
            return false;
        }

        try {
            // Rows for the key are deleted before the new row is inserted, so a key written
            // through this method has a single row. The delete runs in its own transaction, apart
            // from the insert.
            sqd2.beginTransaction();
            String whereClause = "key" + " = ? ";
            String[] whereArgs = new String[]{key};
            sqd2.delete("setting", whereClause, whereArgs);
            sqd2.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sqd2.endTransaction();
            DbManager.closeQuietly(sqd2, null);
        }


        try {
            status = sqd2.insert("setting", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbManager.closeQuietly(sqd2, null);
        }

        if (status == -1) {
            CMTracer.error("SettingTableOperation", "exter setting saveSetting failed :" + key + " :" + value + " :" + dbName);
            return false;
        }

        return true;
    }

    /**
     * A missing key yields "", which fails to parse, so absent and non-numeric values both return
     * 0.
     */
    public static int getIntSetting(String key, String dbName) {
        String stringValue = getSetting(key, dbName);
        int intValue;
        try {
            intValue = Integer.parseInt(stringValue);

            return intValue;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Works like getIntSetting, but with long parsing: a missing or non-numeric value returns 0.
     */
    public static long getLongSetting(String key, String dbName) {

        String stringValue = getSetting(key, dbName);

        long intValue;

        try {
            intValue = Long.parseLong(stringValue);

            return intValue;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Only the exact lowercase text "true" counts as true, so "TRUE", "1" or a missing key ("")
     * all give false.
     */
    public static boolean getBooleanSetting(String key, String dbName) {
        String stringValue = getSetting(key, dbName);

        if (stringValue.equals("true")) {
            return true;
        }
        return false;
    }

    /**
     * Returns the value of the first row matching the key, or "" when dbName is empty, the
     * database cannot be opened, no row matches, or the query throws.
     */
    public static String getSetting(String key, String dbName) {
        Cursor cursor = null;
        String realSetting = "";

        if (StringHelper.isEmpty(dbName)) {
            return "";
        }

        SQLiteDatabase sqd2 = null;

        try {
            sqd2 = DbManager.getInstance().openFriendDb(dbName);
            if (sqd2 == null) {
                return "";
            }

            String[] columns = new String[]{"value"};
            String selection = "key" + " = ? ";
            String[] selectionArgs = new String[]{key};
            String groupBy = null;
            String having = null;
            String orderBy = null;
            cursor = sqd2.query("setting", columns, selection, selectionArgs, groupBy, having, orderBy);

            if (cursor != null && cursor.moveToNext()) {
                cursor.moveToFirst();
                realSetting = cursor.getString(cursor.getColumnIndex("value"));
            }
        } catch (Exception e) {
            return "";
        } finally {
            DbManager.closeQuietly(sqd2, cursor);
        }
        return realSetting;
    }
}
