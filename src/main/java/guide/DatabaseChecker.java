package guide;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.core2.AppSession;
import app.db2.DatabaseManager;
import app.util.CMTracer;

/**
 * Opens the app's database once at the start, so that a broken or missing schema shows in the log
 * before a screen needs it.
 */
public abstract class DatabaseChecker {

    public static void check() {
        Context context = AppSession.getInstance().getContext();
        if (context == null) {
            return;
        }
        try {
            SQLiteDatabase db = DatabaseManager.getHelper(context).getWritableDatabase();
            if (!db.isDatabaseIntegrityOk()) {
                CMTracer.error("DatabaseChecker", "the database fails its integrity check");
            }
        } catch (RuntimeException e) {
            CMTracer.error("DatabaseChecker", "the database can't be opened: " + e);
        }
    }
}
