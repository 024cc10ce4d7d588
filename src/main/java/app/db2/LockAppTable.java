/*
 * Reads and writes per-app lock settings in the appLock table through the shared DatabaseManager.
 * openDatabase initialises DatabaseManager with the session context before any read or write, and
 * every method closes the database in a finally block. LockAppData properties are stored under
 * columns with other names: password in imgPath, lockType in resId, lockDelay in imageType, status
 * in isLockOn and level in showPwdInput. Reads and saves by package are scoped to the current
 * session user, while getLockedApps and unlockAllApps work across all users.
 */
package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import app.core2.AppSession;
import app.util.StringUtil;
import util.Tracer;

import ws.cysano.im.model.applockmanager.LockAppData;

public abstract class LockAppTable {
    public static String TAG = "LockAppTableOperation";

    /**
     * Returns every row with isLockOn = 1 as LockAppData, for all users. The list is empty when
     * none match, and null if the query fails before the list is created, because exceptions are
     * only logged.
     */
    public static ArrayList getLockedApps() {
        SQLiteDatabase db = openDatabase(AppSession.getInstance().getContext());
        Cursor cursor = null;
        ArrayList lockedApps = null;
        try {
            String selection = "isLockOn" + " = ? ";
            cursor = db.query("appLock", null, selection, new String[]{"1"}, null, null, null);
            if (cursor != null) {
                lockedApps = new ArrayList<>();
                // Column indexes are looked up once before the loop instead of once per row.
                int idIndex = cursor.getColumnIndex("id");
                int packageNameIndex = cursor.getColumnIndex("packageName");
                int appNameIndex = cursor.getColumnIndex("appName");
                int imgPathIndex = cursor.getColumnIndex("imgPath");
                int resIdIndex = cursor.getColumnIndex("resId");
                int imageTypeIndex = cursor.getColumnIndex("imageType");
                int isLockOnOffIndex = cursor.getColumnIndex("isLockOn");
                int showPwdInputIndex = cursor.getColumnIndex("showPwdInput");
                int notifyModeIndex = cursor.getColumnIndex("authorityId");

                // A fresh cursor sits before the first row, so moveToNext both starts and advances
                // the loop.
                while (cursor.moveToNext()) {

                    LockAppData lockAppData = new LockAppData();
                    lockAppData.setLockId(cursor.getInt(idIndex));
                    lockAppData.setPackageName(cursor.getString(packageNameIndex));

                    String appName = cursor.getString(appNameIndex);
                    // A null or empty app name is stored as "" so the label is never null.
                    if (StringUtil.isEmpty(appName)) {
                        appName = "";
                    }
                    lockAppData.setLabel(appName);
                    lockAppData.setPassword(cursor.getString(imgPathIndex));
                    lockAppData.setLockType(cursor.getInt(resIdIndex));
                    lockAppData.setLockDelay(cursor.getInt(imageTypeIndex));
                    lockAppData.setStatus(cursor.getInt(isLockOnOffIndex));
                    lockAppData.setLevel(cursor.getInt(showPwdInputIndex));
                    lockAppData.setNotifyMode(cursor.getInt(notifyModeIndex));
                    lockedApps.add(lockAppData);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.close(db, cursor);
        }
        return lockedApps;
    }

    /**
     * Returns the first row for this package owned by the current user, or null when there is none
     * or the query throws.
     */
    public static LockAppData getLockAppByPackage(String packageName) {
        SQLiteDatabase db = openDatabase(AppSession.getInstance().getContext());
        int userId = AppSession.getInstance().getCurrentUserId();
        Cursor cursor = null;
        LockAppData lockAppData = null;
        try {
            cursor = db.query("appLock", null, "packageName" + " = ? and " + "authorityId" + " = ? ", new String[]{packageName , ""+ userId}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    int idIndex = cursor.getColumnIndex("id");
                    int packageNameIndex = cursor.getColumnIndex("packageName");
                    int appNameIndex = cursor.getColumnIndex("appName");
                    int imgPathIndex = cursor.getColumnIndex("imgPath");
                    int resIdIndex = cursor.getColumnIndex("resId");
                    int imageTypeIndex = cursor.getColumnIndex("imageType");
                    int isLockOnOffIndex = cursor.getColumnIndex("isLockOn");
                    int showPwdInputIndex = cursor.getColumnIndex("showPwdInput");
                    int notifyModeIndex = cursor.getColumnIndex("authorityId");

                    lockAppData = new LockAppData();
                    lockAppData.setLockId(cursor.getInt(idIndex));
                    lockAppData.setPackageName(cursor.getString(packageNameIndex));

                    String appName = cursor.getString(appNameIndex);
                    if (StringUtil.isEmpty(appName)) {
                        appName = "";
                    }
                    lockAppData.setLabel(appName);
                    lockAppData.setPassword(cursor.getString(imgPathIndex));
                    lockAppData.setLockType(cursor.getInt(resIdIndex));
                    lockAppData.setLockDelay(cursor.getInt(imageTypeIndex));
                    lockAppData.setStatus(cursor.getInt(isLockOnOffIndex));
                    lockAppData.setLevel(cursor.getInt(showPwdInputIndex));
                    lockAppData.setNotifyMode(cursor.getInt(notifyModeIndex));
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.close(db, cursor);
        }
        return lockAppData;
    }

    /**
     * Calls initInstance before using DatabaseManager.instance, so the static instance is set even
     * when nothing else has created it.
     */
    public static final SQLiteDatabase openDatabase(Context context) {
        DatabaseManager.initInstance(context);
        return DatabaseManager.instance.getWritableDatabase();
    }

    /**
     * Updates the row keyed by package name and the current user id. If no row exists, it
     * inserts one. Returns true when a row was updated or inserted.
     */
    public static boolean saveLockApp(LockAppData lockAppData) {
        if (lockAppData == null) {
            return false;
        }

        int userId = AppSession.getInstance().getCurrentUserId();

        // It stays 0 if an exception occurs before the update, so the method then returns false.
        long result = 0;

        ContentValues values = new ContentValues();
        values.put("packageName", lockAppData.getPackageName());
        values.put("appName", lockAppData.getLabel());
        values.put("imgPath", lockAppData.getPassword());
        values.put("resId", lockAppData.getLockType());
        values.put("imageType", lockAppData.getLockDelay());
        values.put("isLockOn", lockAppData.getStatus());
        values.put("authorityId", userId);
        values.put("showPwdInput", lockAppData.getLevel());

        SQLiteDatabase database = openDatabase(AppSession.getInstance().getContext());

        try {
            database.beginTransaction();
            // The authorityId used here is the session user, matching the insert and the reads.
            result = database.update("appLock", values, "packageName = ? and authorityId = ? ", new String[]{lockAppData.getPackageName(), userId + ""});

            if (result <= 0) {
                // no existing row for this package, insert it under the current user
                Tracer.info(TAG, "update applock data , packageName: " + lockAppData.getPackageName() + ", userId:" + lockAppData.getNotifyMode() + ",  count " + result + " , so need insert");
                values.put("authorityId", userId);
                // insert returns -1 on failure, so result becomes 0 + -1 and the method returns
                // false; a new row id such as 7 gives true.
                result += database.insert("appLock", null, values);
            } else {
                Tracer.info(TAG, "update applock data , packageName: " + lockAppData.getPackageName() + ", userId:" + lockAppData.getNotifyMode() + ",  count " + result + " ,  update ok");
            }
            // Any exception thrown above skips this line, and endTransaction then rolls back the
            // update or insert.
            database.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            database.endTransaction();
            DatabaseManager.close(database, null);
        }
        if (result > 0)
            return true;
        else
            return false;
    }


    /**
     * Sets isLockOn to 0 on every row where it is 1, for all users, in one transaction. It returns
     * true whether or not any row changed or the update threw.
     */
    public static boolean unlockAllApps() {
        SQLiteDatabase database = openDatabase(AppSession.getInstance().getContext());
        ContentValues values = new ContentValues();
        values.put("isLockOn", 0);
        long result = 0;
        try {
            database.beginTransaction();
            result = database.update("appLock", values, "isLockOn = ? ", new String[]{"1"});
            Tracer.info(TAG, "off all locked app :" + (result > 0));


            database.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            database.endTransaction();
            DatabaseManager.close(database, null);
        }
        return true;
    }
}
