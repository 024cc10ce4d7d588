/*
 * Reads and writes the circle table, and deletes circlemember rows, in the SQLite database held by
 * DatabaseManager, through static methods that each call DatabaseManager.getOrCreate, take a
 * writable database and hand it and any cursor back through DatabaseManager.release. A row has a
 * local id in column id and a server id in circleId; deleteCircle and updateCircle match on the
 * local one, while the other single-row lookups and updates match on circleId. Generic columns
 * carry circle fields: data1 the creator, data3 a background image path, data4–data7 notification
 * settings, data8 an encrypted icon path, data9 the creation time. Path values lose their prefix
 * on write and regain it on read (encryptField with decryptField, updateCircleData3 with
 * getCircleIcon), so each pair must change together. Most methods print exceptions instead of
 * throwing, so a failure can show up as 0, false, null, a partial list or even true.
 */
package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import app.circle.Circle;
import app.circle.CircleList;
import app.core2.AppSession;
import app.crypto.CipherFacade;
import app.more.GoogleReviewHelper;
import app.util.PathUtil2;
import app.util.StringHelper;

public abstract class CircleDao {
    /**
     * Adds a visible row (isHidden "0") named circleName; authorityId goes into data2, not into
     * the authorityId column, and data4–data7 get the defaults that updateCircleExtras later
     * overwrites. Returns the new row id, -1 when SQLite's insert reports a failure, and 0 when
     * circleName or context is null or insert throws, so callers should treat any value below 1 as
     * no row.
     */
    public static long insertCircle(String circleName, int authorityId, Context context) {
        if (circleName != null && context != null) {
            ContentValues values = new ContentValues();

            values.put("circle_name", circleName);
            values.put("isHidden", "0");
            values.put("data2", "" + authorityId);

            values.put("data6", "");
            values.put("data4", "0");
            values.put("data5", "0");
            values.put("data7", "0");

            DatabaseManager.getOrCreate(context);
            SQLiteDatabase myDB = DatabaseManager.helper.getWritableDatabase();

            long rlt = -1L;
            try {
                rlt = myDB.insert("circle", null, values);
            } catch (Exception e) {
                e.printStackTrace();
                rlt = 0L;
            } finally {
                // Runs in finally so the database is handed back on the exception path too.
                DatabaseManager.release(myDB, null);
            }

            return rlt;
        } else {
            return 0L;
        }

    }

    /**
     * Adds a hidden row (isHidden "1") for a known server circleId, owned by the current session
     * user in authorityId, with the profile's userId as creator in data1; circleId 0 is refused
     * with 0. No name or data2 is set. The return follows insertCircle: row id, -1 from a reported
     * insert failure, or 0.
     */
    public static long insertHiddenCircle(long circleId, Context context) {
        if (0L == circleId) {
            return 0L;
        }

        long rlt = 0L;

        long creator = 0L;
        // AppSession must already hold a profile, since getMyProfile().userId is read directly.
        int authorityId = AppSession.getInstance().getCurrentUserId();
        creator = AppSession.getInstance().getMyProfile().userId;

        ContentValues values = new ContentValues();

        values.put("circleId", "" + circleId);
        values.put("authorityId", "" + authorityId);
        values.put("isHidden", "1");
        values.put("data1", "" + creator);

        values.put("data6", "");
        values.put("data4", "0");
        values.put("data5", "0");
        values.put("data7", "0");

        DatabaseManager.getOrCreate(context);
        SQLiteDatabase myDB = DatabaseManager.helper.getWritableDatabase();

        try {
            rlt = myDB.insert("circle", null, values);
        } catch (Exception e) {
            e.printStackTrace();
            rlt = 0L;
        } finally {
            DatabaseManager.release(myDB, null);
        }

        return rlt;
    }

    /**
     * True when at least one row has this server circleId; a query failure is printed and counts
     * as absent.
     */
    public static boolean existsCircle(long circleId, Context ctx) {
        boolean result = false;

        SQLiteDatabase myDB = DatabaseManager.getOrCreate(ctx).getWritableDatabase();

        int count = 0;
        Cursor cursor = null;

        try {
            cursor = myDB.query("circle", null, "circleId = ? ",
                    new String[]{"" + circleId}, null, null, null);

            if (cursor != null) {
                count = cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.release(myDB, cursor);
        }

        if (count > 0)
            result = true;

        return result;
    }

    /**
     * Removes the circle row by local id, then its member rows by cId, choosing local or server id
     * by creatorId; e.g. localId 7, circleId 5003, creatorId 0 deletes members with cId 7. The
     * deletes are not in a try, so a thrown SQLite error reaches the caller; otherwise true is
     * returned whether or not rows matched.
     */
    public static boolean deleteCircle(Circle circle, Context context) {
        if (circle == null || context == null) {
            return false;
        }

        DatabaseManager.getOrCreate(context);
        SQLiteDatabase myDB = DatabaseManager.helper.getWritableDatabase();

        // circle
        myDB.delete("circle", new StringBuffer()
                        .append("id").append("  = ?").toString(),
                new String[]{String.valueOf(circle.localId)});

        // circle members: keyed by local id until the circle has a creator
        StringBuffer buf = new StringBuffer();
        if (circle.creatorId == 0L) {
            myDB.delete("circlemember", buf.append("cId").append("  = ?").toString(),
                    new String[]{String.valueOf(circle.localId)});
        } else {
            myDB.delete("circlemember", buf.append("cId").append("  = ?").toString(),
                    new String[]{String.valueOf(circle.circleId)});
        }

        DatabaseManager.release(myDB, null);
        return true;
    }

    /**
     * Like deleteCircle but keyed by server circleId in both tables, for callers without a Circle
     * object; returns true once context is non-null, however many rows went.
     */
    public static boolean deleteCircleAndMembers(long circleId, Context context) {
        if (context == null) {
            return false;
        }

        DatabaseManager.getOrCreate(context);
        SQLiteDatabase myDB = DatabaseManager.helper.getWritableDatabase();

        // circle
        myDB.delete("circle", new StringBuffer()
                        .append("circleId").append("  = ?").toString(),
                new String[]{String.valueOf(circleId)});


        // circle members
        StringBuffer buf = new StringBuffer();

        myDB.delete("circlemember", buf.append("cId").append("  = ?").toString(),
                new String[]{String.valueOf(circleId)});


        DatabaseManager.release(myDB, null);
        return true;
    }

    /**
     * Empties the whole circle table for every account; circlemember rows stay. Context is not
     * null-checked.
     */
    public static boolean deleteAllCircles(Context context) {
        DatabaseManager.getOrCreate(context);
        SQLiteDatabase myDB = DatabaseManager.helper.getWritableDatabase();

        new StringBuffer().append("authorityId").append("  = ?");

        // circle
        myDB.delete("circle", null, null);

        DatabaseManager.release(myDB, null);
        return true;
    }

    // by user id
    public static boolean deleteCirclesByAuthority(int authorityId, Context context) {
        // authorityId 0 is refused; member rows are not touched.
        if (authorityId == 0 || context == null) {
            return false;
        }

        DatabaseManager.getOrCreate(context);
        SQLiteDatabase myDB = DatabaseManager.helper.getWritableDatabase();

        // circle
        myDB.delete("circle", new StringBuffer()
                        .append("authorityId").append("  = ?").toString(),
                new String[]{String.valueOf(authorityId)});

        DatabaseManager.release(myDB, null);
        return true;
    }

    /**
     * Writes the Circle back to its row found by local id: name, server circleId, creatorId into
     * data1, flags into the authorityId column, iconPath encrypted into data8, createTime into
     * data9, the same columns findCircle reads back into these fields. Failures are printed and
     * true is still returned, so the result does not show whether a row changed.
     */
    public static boolean updateCircle(Circle circle, Context context) {
        if (circle == null || context == null) {
            return false;
        }

        ContentValues values = new ContentValues();

        values.put("circle_name", circle.name);
        values.put("circleId", circle.circleId);
        values.put("data1", circle.creatorId);
        values.put("authorityId", circle.flags);
        // An empty iconPath is stored as an empty string, not NULL.
        values.put("data8", encryptField(circle.iconPath));
        values.put("data9", circle.createTime);

        StringBuffer buf = new StringBuffer();
        buf.append("id").append("  = ? ");

        DatabaseManager.getOrCreate(context);
        SQLiteDatabase myDB = DatabaseManager.helper.getWritableDatabase();

        try {
            myDB.beginTransaction();
            myDB.update("circle", values, buf.toString(), new String[]{String.valueOf(circle.localId)});
            myDB.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached; otherwise the
            // update is rolled back.
            myDB.endTransaction();

            DatabaseManager.release(myDB, null);
        }

        DatabaseManager.release(myDB, null);

        return true;
    }

    // stores the image path without its prefix
    public static void updateCircleData3(Context context, long circleId, String bgImage) {
        // circleId below 1 or a null context writes nothing; getCircleIcon adds the prefix back
        // when reading.
        if (circleId < 1L || context == null) {
            return;
        }

        DatabaseManager.getOrCreate(context);
        SQLiteDatabase db = DatabaseManager.helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("data3", PathUtil2.removePrefix(bgImage));

        StringBuffer buf = new StringBuffer()
                .append("circleId")
                .append(" = ?");

        try {
            db.beginTransaction();
            db.update("circle", values, buf.toString(),
                    new String[]{String.valueOf(circleId)});
            db.setTransactionSuccessful();


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            DatabaseManager.release(db, null);
        }
    }

    /**
     * Sets data3 to NULL on every circle row, dropping all background images; getCircleIcon then
     * returns null for those rows rather than an empty string.
     */
    public static void clearCircleData3(Context context) {
        if (context == null) {
            return;
        }

        DatabaseManager.getOrCreate(context);

        SQLiteDatabase db = DatabaseManager.helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.putNull("data3");

        try {
            db.beginTransaction();
            db.update("circle", values, null, null);
            db.setTransactionSuccessful();


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            DatabaseManager.release(db, null);
        }
    }

    /**
     * Returns the data3 image of server circle gid with the path prefix restored. The result is an
     * empty string for gid below 1, a null context, no matching row or a query error, and null
     * when data3 is NULL.
     */
    public static String getCircleIcon(Context ctx, long gid) {
        String bgImage = "";
        if (gid < 1L || ctx == null) {
            return bgImage;
        }

        DatabaseManager.getOrCreate(ctx);
        SQLiteDatabase db = DatabaseManager.helper.getWritableDatabase();

        StringBuffer buf = new StringBuffer()
                .append("circleId")
                .append(" = ?");

        Cursor c = null;
        try {

            c = db.query("circle", new String[]{"data3"}, buf.toString(),
                    new String[]{String.valueOf(gid)}, null, null, null);

            if (c != null && c.moveToFirst()) {
                bgImage = c.getString(c.getColumnIndex("data3"));
                // drawable resource names are stored as they are
                if (bgImage != null && !bgImage.startsWith("R.drawable")) {
                    bgImage = PathUtil2.addPrefix(bgImage);
                }
            }


        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        } finally {
            DatabaseManager.release(db, c);
        }

        return bgImage;
    }

    // encrypt
    public static String encryptField(final String value) {
        if (StringHelper.isEmpty(value)) {
            return "";
        }

        CipherFacade fac = new CipherFacade();
        return fac.encryptText(PathUtil2.removePrefix(value));
    }

    //decrypt
    public static String decryptField(String value) {
        if (StringHelper.isEmpty(value)) {
            return "";
        }

        CipherFacade fac = new CipherFacade();
        String decText = fac.decryptText(value);
        decText = PathUtil2.addPrefix(decText);
        return decText;
    }

    /**
     * Encrypts enc_key through encryptField into data8, the column updateCircle fills from
     * iconPath, for the row with server id cid. Returns true only when at least one row changed; a
     * null key or context, or cid 0, returns false without writing, while an empty key is stored
     * as an empty string.
     */
    public static boolean updateCircleData8(long cid, final String enc_key, Context context) {
        boolean result = false;
        if (enc_key == null || context == null || cid == 0L) {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put("data8", encryptField(enc_key));

        StringBuffer buf = new StringBuffer();
        buf.append("circleId").append("  = ? ");

        DatabaseManager.getOrCreate(context);
        SQLiteDatabase myDB = DatabaseManager.helper.getWritableDatabase();

        int count = 0;
        try {
            myDB.beginTransaction();
            count = myDB.update("circle", values, buf.toString(),
                    new String[]{String.valueOf(cid)});
            myDB.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            myDB.endTransaction();

            DatabaseManager.release(myDB, null);
        }

        DatabaseManager.release(myDB, null);

        if (count > 0) {
            result = true;
        }
        return result;
    }

    /**
     * Stores the circle's four notification settings into data4–data7 of the row whose circleId
     * equals the string argument; the circle's own circleId is not used for matching. checkNoti on
     * the review helper singleton runs first. Returns true once the arguments are non-null, even
     * if no row matched or the update failed.
     */
    public static boolean updateCircleExtras(String circleId, Context context, Circle circle) {
        if (circleId == null || context == null || circle == null) {
            return false;
        }

        GoogleReviewHelper.getInstance().checkNoti();

        StringBuffer buf = new StringBuffer();
        buf.append("circleId").append("  = ? ");

        ContentValues values = new ContentValues();

        values.put("data6", circle.alertSound);//groupSoundPath
        values.put("data4", circle.notifyEnabled);
        values.put("data5", circle.groupSoundType);
        values.put("data7", circle.alertType);

        DatabaseManager.getOrCreate(context);
        SQLiteDatabase myDB = DatabaseManager.helper.getWritableDatabase();

        try {
            myDB.beginTransaction();
            myDB.update("circle", values, buf.toString(), new String[]{String.valueOf(circleId)});
            myDB.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            myDB.endTransaction();

            DatabaseManager.release(myDB, null);
        }

        return true;
    }

    /**
     * Loads the first row with this server circleId into a new Circle, copying id, isHidden,
     * authorityId into flags, name, data1 as creatorId, data9 as createTime and decrypted data8 as
     * iconPath, then lets loadFromCursor read further columns from the same row. Returns null when
     * no row matches or the query throws; an error after the Circle exists is printed and the
     * partly filled Circle is returned.
     */
    public static Circle findCircle(long circleId, Context context) {
        Circle rlt = null;

        SQLiteDatabase myDB = DatabaseManager.getOrCreate(context).getWritableDatabase();

        Cursor cursor = null;

        try {
            cursor = myDB.query("circle", null, new StringBuffer()
                            .append("circleId = ? ").toString(),
                    new String[]{"" + circleId}, null, null, null);

            // The finally block still runs on this return, so the cursor is released.
            if (cursor.getCount() == 0) {
                return null;
            }

            if (cursor.moveToFirst()) {
                rlt = new Circle();

                rlt.circleId = circleId;

                rlt.localId = cursor.getLong(cursor.getColumnIndex("id"));
                rlt.isHidden = cursor.getInt(cursor.getColumnIndex("isHidden"));
                rlt.flags = cursor.getInt(cursor.getColumnIndex("authorityId"));

                String circle_name = cursor.getString(cursor.getColumnIndex("circle_name"));
                rlt.name = circle_name;

                long creator = cursor.getLong(cursor.getColumnIndex("data1"));
                rlt.creatorId = creator;

                String enc_key = cursor.getString(cursor.getColumnIndex("data8"));
                long create_time = cursor.getLong(cursor.getColumnIndex("data9"));
                rlt.createTime = create_time;
                String dec_icon = decryptField(enc_key);
                rlt.iconPath = dec_icon;

                rlt.loadFromCursor(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            DatabaseManager.release(myDB, cursor);

        }


        return rlt;
    }

    /**
     * Lists circles owned by the current session user that have a creator, that is data1 is not
     * "0". Entries carry local id, server id, creator, name, data2 as the accept value and
     * decrypted icon, but no createTime. Null context gives null; otherwise the list is empty when
     * nothing matches, and an error mid-scan returns the entries built so far.
     */
    public static ArrayList getAuthorityCircles(Context context) {
        if (context == null) {
            return null;
        }

        ArrayList rlt = new ArrayList();

        DatabaseManager.getOrCreate(context);
        SQLiteDatabase myDB = DatabaseManager.helper.getWritableDatabase();

        String auth_id = "" + AppSession.getOrCreateInstance(context).getCurrentUserId();
        String[] selectionArgs = {auth_id, "0"};

        Cursor c = null;
        try {
            c = myDB.query("circle", null, new StringBuffer()
                            .append("authorityId = ? ")
                            .append("and data1 != ? ").toString(),
                    selectionArgs, null, null, null);

            // On an empty cursor moveToFirst leaves it after the last row, so the loop body never
            // runs.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                int local_id = c.getInt(c.getColumnIndex("id"));
                long circle_id = c.getLong(c.getColumnIndex("circleId"));
                String circle_name = c.getString(c.getColumnIndex("circle_name"));
                long creator = c.getLong(c.getColumnIndex("data1"));
                int accept = c.getInt(c.getColumnIndex("data2"));

                String enc_key = c.getString(c.getColumnIndex("data8"));
                String dec_icon = decryptField(enc_key);

                rlt.add(new Circle(local_id, circle_id, creator, circle_name, accept, dec_icon));
                c.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.release(myDB, c);

        }

        return rlt;
    }

    /**
     * Same filter as getAuthorityCircles, but also fills createTime from data9 and looks each
     * column index up once before the loop; a null cursor gives an empty list.
     */
    public static ArrayList getAuthorityCirclesFull(Context context) {
        if (context == null) {
            return null;
        }

        ArrayList rlt = new ArrayList();

        DatabaseManager.getOrCreate(context);
        SQLiteDatabase myDB = DatabaseManager.helper.getWritableDatabase();

        String auth_id = "" + AppSession.getOrCreateInstance(context).getCurrentUserId();
        String[] selectionArgs = {auth_id, "0"};

        Cursor cursor = null;


        try {
            cursor = myDB.query("circle", null, new StringBuffer()
                            .append("authorityId = ? ")
                            .append("and data1 != ? ").toString(),
                    selectionArgs, null, null, null);

            if (cursor != null) {
                int local_id_idx = cursor.getColumnIndex("id");
                int circle_id_idx = cursor.getColumnIndex("circleId");
                int circle_name_idx = cursor.getColumnIndex("circle_name");
                int creator_idx = cursor.getColumnIndex("data1");
                int accept_idx = cursor.getColumnIndex("data2");
                int icon_idx = cursor.getColumnIndex("data8");
                int create_time_idx = cursor.getColumnIndex("data9");


                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int lid = cursor.getInt(local_id_idx);
                    long cid = cursor.getLong(circle_id_idx);
                    String name = cursor.getString(circle_name_idx);
                    long creatorId = cursor.getLong(creator_idx);
                    int acl = cursor.getInt(accept_idx);

                    String enc_icon = cursor.getString(icon_idx);
                    String other_icon = decryptField(enc_icon);
                    long ctime = cursor.getLong(create_time_idx);

                    rlt.add(new Circle(lid, cid, creatorId, name, acl, other_icon, ctime));
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.release(myDB, cursor);
        }

        return rlt;
    }

    /**
     * Appends to circleList, without clearing it, each row of the current session user whose
     * isHidden is "0", with the fields of getAuthorityCirclesFull but no data1 filter. Returns
     * false only for null arguments; an error is printed and true is returned with whatever was
     * already added.
     */
    public static boolean loadHiddenCirclesInto(CircleList circleList, Context context) {
        if (context == null || circleList == null) {
            return false;
        }

        DatabaseManager.getOrCreate(context);
        SQLiteDatabase myDB = DatabaseManager.helper.getWritableDatabase();

        String auth_id = "" + AppSession.getOrCreateInstance(context).getCurrentUserId();
        String[] selectionArgs = {auth_id, "0"};

        Cursor cursor = null;

        try {
            cursor = myDB.query("circle", null, new StringBuffer()
                            .append("authorityId = ? ")
                            .append("and isHidden = ? ").toString(),
                    selectionArgs, null, null, null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int localId = cursor.getInt(cursor.getColumnIndex("id"));
                long circleId = cursor.getLong(cursor.getColumnIndex("circleId"));
                String name = cursor.getString(cursor.getColumnIndex("circle_name"));
                long creator = cursor.getLong(cursor.getColumnIndex("data1"));
                int accept = cursor.getInt(cursor.getColumnIndex("data2"));

                String enc_key = cursor.getString(cursor.getColumnIndex("data8"));
                long createTime = cursor.getLong(cursor.getColumnIndex("data9"));
                String dec_icon = decryptField(enc_key);

                Circle ec = new Circle(localId, circleId, creator, name, accept, dec_icon, createTime);
                circleList.add(ec);

                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            DatabaseManager.release(myDB, cursor);

        }

        return true;
    }

    /**
     * Lists rows of every account whose isHidden equals the argument, e.g. 1 for rows from
     * insertHiddenCircle and 0 for rows from insertCircle. Each Circle also gets isHidden set to
     * the argument and flags from the authorityId column. Null context gives null.
     */
    public static ArrayList getHiddenCircles(Context context,
                                             int isHidden) {
        if (context == null) {
            return null;
        }

        ArrayList array = new ArrayList();

        DatabaseManager.getOrCreate(context);
        SQLiteDatabase myDB = DatabaseManager.helper.getWritableDatabase();

        String is_hidden = "" + isHidden;
        String[] selectionArgs = {is_hidden};

        Cursor cursor = null;
        try {
            cursor = myDB.query("circle", null, new StringBuffer()
                            .append("isHidden = ? ").toString(),
                    selectionArgs, null, null, null);

            if (cursor != null) {
                int localId_idx = cursor.getColumnIndex("id");
                int circleId_idx = cursor.getColumnIndex("circleId");
                int circleName_idx = cursor.getColumnIndex("circle_name");
                int dataIdx1 = cursor.getColumnIndex("data1");
                int dataIdx2 = cursor.getColumnIndex("data2");
                int data9_idx = cursor.getColumnIndex("data9");
                int data8_idx = cursor.getColumnIndex("data8");
                int authorityId_idx = cursor.getColumnIndex("authorityId");

                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    int localId = cursor.getInt(localId_idx);
                    long circleId = cursor.getLong(circleId_idx);
                    String circleName = cursor.getString(circleName_idx);
                    long loginId = cursor.getLong(dataIdx1);
                    int status = cursor.getInt(dataIdx2);

                    String dec_icon = cursor.getString(data8_idx);
                    long createTime = cursor.getLong(data9_idx);

                    String other_icon = decryptField(dec_icon);

                    Circle ec = new Circle(localId, circleId, loginId, circleName, status, other_icon, createTime);
                    ec.isHidden = isHidden;
                    ec.flags = cursor.getInt(authorityId_idx);
                    array.add(ec);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.release(myDB, cursor);
        }

        return array;
    }

    /**
     * Sets data2, which the list readers return as accept or status, to 0 for the row with this
     * server circleId; returns true once context is non-null, whether or not a row changed.
     */
    public static boolean clearCircleData2(long circleId, Context context) {
        if (context == null) {
            return false;
        }
        ContentValues values = new ContentValues();

        values.put("data2", Integer.valueOf(0));

        StringBuffer buf = new StringBuffer();
        buf.append("circleId").append("  = ? ");

        DatabaseManager.getOrCreate(context);
        SQLiteDatabase myDB = DatabaseManager.helper.getWritableDatabase();

        try {
            myDB.beginTransaction();
            myDB.update("circle", values, buf.toString(), new String[]{String.valueOf(circleId)});
            myDB.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            myDB.endTransaction();

            DatabaseManager.release(myDB, null);
        }

        DatabaseManager.release(myDB, null);

        return true;
    }

    /** Opens the database that holds this table, once the account is known. */
    public static void init(android.content.Context context) {
        DatabaseManager.getInstance(context);
    }
}
