package cloudsync;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Last step of a message restore: the work copy of kexin.db, whose message tables were cleared
 * and refilled, is compacted before it replaces the live database.
 */
public class RestoreFinisher {

    public static boolean finish(String restorePath) {
        if (restorePath == null || !new File(restorePath).isFile()) {
            return false;
        }
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(restorePath, null, SQLiteDatabase.OPEN_READWRITE);
            db.execSQL("VACUUM");
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }
}
