package database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import app.config.AppPaths;

/**
 * Checks the restored work copy of kexin.db before it is copied over the live database: it must
 * open and pass SQLite's integrity check.
 */
public class DbMerger {

    public static boolean merge(Context context) {
        String path = AppPaths.CLOUD_WORK_DIR + "kexin.db";
        if (!new File(path).isFile()) {
            return false;
        }
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
            cursor = db.rawQuery("PRAGMA integrity_check", null);
            return cursor.moveToFirst() && "ok".equalsIgnoreCase(cursor.getString(0));
        } catch (Exception e) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }
}
