package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.core2.AppSession;
import app.geo.Point2;
import app.ui2.UsageStats;

import java.util.ArrayList;

/**
 * Static helpers over the "LoginSuccessLogTable": one row per successful login of an account,
 * holding the session's counters (UsageStats) and where it happened. The counters of the newest
 * row of the signed-in account are the ones incremented.
 */
public abstract class SuccessLoginDao {
    private static final String TABLE = "LoginSuccessLogTable";

    private static SQLiteDatabase db(Context context) {
        return DatabaseManager.getInstance(context).getWritableDatabase();
    }

    /** Adds the login row for the signed-in account; returns its id, -1 on failure. */
    public static long insert(UsageStats stats, Context context) {
        ContentValues cv = new ContentValues();
        cv.put("userId", AppSession.getInstance().getCurrentUserId());
        cv.put("deviceId", stats.deviceId);
        cv.put("userName", stats.userName);
        cv.put("sessionNum", stats.sessionCount);
        cv.put("photoSendNum", stats.photoSendCount);
        cv.put("photoReceiveNum", stats.photoReceiveCount);
        cv.put("messageSendNum", stats.messageSendCount);
        cv.put("phoneCallTime", stats.phoneCallTime);
        cv.put("errorNum", stats.errorCount);
        cv.put("totalDuration", stats.totalDuration);
        cv.put("location", stats.geoLocation == null ? null : stats.geoLocation.toString());
        cv.put("lastUpdateTime", System.currentTimeMillis());
        cv.put("firstSeenTime", stats.firstSeenTime);
        return db(context).insert(TABLE, null, cv);
    }

    /** The account's logins, newest first; limit (null for all) caps how many. */
    public static ArrayList<UsageStats> query(Context context, int userId, String limit) {
        ArrayList<UsageStats> list = new ArrayList<UsageStats>();
        Cursor c = null;
        try {
            c = db(context).query(TABLE, null, "userId = ?", new String[] { String.valueOf(userId) }, null, null, "_id desc", limit);
            while (c.moveToNext()) {
                UsageStats stats = new UsageStats();
                stats.deviceId = c.getString(c.getColumnIndex("deviceId"));
                stats.userName = c.getString(c.getColumnIndex("userName"));
                stats.sessionCount = c.getInt(c.getColumnIndex("sessionNum"));
                stats.photoSendCount = c.getInt(c.getColumnIndex("photoSendNum"));
                stats.photoReceiveCount = c.getInt(c.getColumnIndex("photoReceiveNum"));
                stats.messageSendCount = c.getInt(c.getColumnIndex("messageSendNum"));
                stats.phoneCallTime = c.getDouble(c.getColumnIndex("phoneCallTime"));
                stats.errorCount = c.getInt(c.getColumnIndex("errorNum"));
                stats.totalDuration = c.getLong(c.getColumnIndex("totalDuration"));
                String location = c.getString(c.getColumnIndex("location"));
                stats.geoLocation = new Point2(location);
                stats.lastUpdateTime = c.getLong(c.getColumnIndex("lastUpdateTime"));
                stats.firstSeenTime = c.getLong(c.getColumnIndex("firstSeenTime"));
                list.add(stats);
            }
        } finally {
            DatabaseManager.close(null, c);
        }
        return list;
    }

    public static boolean deleteByAuthority(int userId, Context context) {
        return db(context).delete(TABLE, "userId = ?", new String[] { String.valueOf(userId) }) > 0;
    }

    /** Adds n to one counter column of the signed-in account's newest login. */
    public static void incrementCounter(int n, String column, Context context) {
        if (!column.matches("\\w+")) {
            return;
        }
        db(context).execSQL("update " + TABLE + " set " + column + " = " + column + " + ?, lastUpdateTime = ? where _id = "
                + "(select max(_id) from " + TABLE + " where userId = ?)",
                new Object[] { n, System.currentTimeMillis(), AppSession.getInstance().getCurrentUserId() });
    }

    public static void updateLocation(Point2 location, long id) {
        ContentValues cv = new ContentValues();
        cv.put("location", location == null ? null : location.toString());
        db(null).update(TABLE, cv, "_id = ?", new String[] { String.valueOf(id) });
    }
}
