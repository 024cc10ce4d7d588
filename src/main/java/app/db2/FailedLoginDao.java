package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.geo.Point2;
import app.ui2.UpdateInfo;

import java.util.ArrayList;

/**
 * Static helpers over the "LoginFailedLogTable": one row per failed password entry, with what
 * was shown of it (title, subtitle), the intruder photo path, a link and where it happened.
 */
public abstract class FailedLoginDao {
    private static final String TABLE = "LoginFailedLogTable";

    private static SQLiteDatabase db(Context context) {
        return DatabaseManager.getInstance(context).getWritableDatabase();
    }

    /** Returns the new row's id, -1 on failure. */
    public static long insert(UpdateInfo info, Context context) {
        ContentValues cv = new ContentValues();
        cv.put("title", info.title);
        cv.put("subtitle", info.subtitle);
        cv.put("location", info.location == null ? null : info.location.toString());
        cv.put("path", info.path);
        cv.put("url", info.url);
        cv.put("time", System.currentTimeMillis());
        return db(context).insert(TABLE, null, cv);
    }

    /** Every failed login, newest first. */
    public static ArrayList<UpdateInfo> getAll(Context context) {
        ArrayList<UpdateInfo> list = new ArrayList<UpdateInfo>();
        Cursor c = null;
        try {
            c = db(context).query(TABLE, null, null, null, null, null, "_id desc");
            while (c.moveToNext()) {
                UpdateInfo info = new UpdateInfo();
                info.title = c.getString(c.getColumnIndex("title"));
                info.subtitle = c.getString(c.getColumnIndex("subtitle"));
                String location = c.getString(c.getColumnIndex("location"));
                info.location = new Point2(location);
                info.path = c.getString(c.getColumnIndex("path"));
                info.url = c.getString(c.getColumnIndex("url"));
                list.add(info);
            }
        } finally {
            DatabaseManager.close(null, c);
        }
        return list;
    }

    public static boolean clearAll(Context context) {
        return db(context).delete(TABLE, "1", null) > 0;
    }

    public static void updateLocation(Point2 location, long id) {
        ContentValues cv = new ContentValues();
        cv.put("location", location == null ? null : location.toString());
        db(null).update(TABLE, cv, "_id = ?", new String[] { String.valueOf(id) });
    }
}
