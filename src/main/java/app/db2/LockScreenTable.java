/*
 * Keeps the list of lock-screen pictures in the lockscreen table. Built-in pictures are stored by
 * resource names starting with "R.drawable", and other paths are stored without their prefix.
 * saveLockScreen removes the prefix through PathUtil2 when writing, and getLockScreenList adds it
 * back when reading, so callers always see full paths. Each method initialises DatabaseManager
 * from the given context and closes the database before returning.
 */
package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Random;

import app.util.PathUtil2;

import ws.cysano.im.model.albums.LockScreenData;

public abstract class LockScreenTable {

    public static void clearLockScreen(Context context) {
        SQLiteDatabase db = DatabaseManager.initInstance(context).getWritableDatabase();
        // Removes every row with no condition; the table itself stays.
        db.execSQL("delete from lockscreen");
        DatabaseManager.close(db, null);
    }

    /**
     * Deletes the row with this _id and returns true even when no row matched.
     */
    public static boolean deleteLockScreen(int id, Context context) {
        DatabaseManager.initInstance(context);
        SQLiteDatabase db = DatabaseManager.instance.getWritableDatabase();
        db.delete("lockscreen", "_id" + "  = ?", new String[]{String.valueOf(id)});
        DatabaseManager.close(db, null);
        return true;
    }

    /**
     * Returns the pictures with the highest _id first. It returns null when context is null and an
     * empty list when the table has no rows.
     */
    public static ArrayList getLockScreenList(Context context) {
        ArrayList pictureList = new ArrayList();
        if (context == null) {
            return null;
        }
        DatabaseManager.initInstance(context);
        SQLiteDatabase db = DatabaseManager.instance.getWritableDatabase();
        Cursor cursor = db.query("lockscreen", null, null, null, null, null, "_id" + " desc");
        if (cursor == null || cursor.getCount() == 0) {
            DatabaseManager.close(db, cursor);
            return pictureList;
        }
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            LockScreenData picture = new LockScreenData();
            picture.id = cursor.getInt(cursor.getColumnIndex("_id"));
            picture.type = cursor.getInt(cursor.getColumnIndex("imageType"));
            // resId is read back here, but the insert methods in this class never set it.
            picture.resourceId = cursor.getInt(cursor.getColumnIndex("resId"));
            picture.bucketId = cursor.getString(cursor.getColumnIndex("bucketId"));
            String url = cursor.getString(cursor.getColumnIndex("imagePath"));
            // A null path is left null, and "R.drawable..." names are returned unchanged.
            if (url!=null && !url.startsWith("R.drawable")) {
                picture.path =  PathUtil2.addPrefix(url);
            }else{
                picture.path = url;
            }

            picture.imageName = cursor.getString(cursor.getColumnIndex("imageName"));
            pictureList.add(picture);
            cursor.moveToNext();
        }
        DatabaseManager.close(db, cursor);
        return pictureList;
    }

    public static boolean insertDefaultLockScreens(Context context) {
        if (context == null) {
            return false;
        }

        DatabaseManager.initInstance(context);
        SQLiteDatabase db = DatabaseManager.instance.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("imageType", 1);

        // pick three distinct default images
        Random random = new Random(System.currentTimeMillis());
        // Picks indexes in 0..5 and redraws on a repeat, so the three differ. For example, draws
        // 2, 2, 4, 0 give indexes 2, 4 and 0, which are lockout_3, lockout_5 and lockout_1.
        int resNum1 = random.nextInt(6);
        int resNum2 = random.nextInt(6);
        while (resNum2 == resNum1)
            resNum2 = random.nextInt(6);
        int resNum3 = random.nextInt(6);
        while (resNum3 == resNum1 || resNum3 == resNum2)
            resNum3 = random.nextInt(6);
        String[] resIds = {"R.drawable.lockout_1", "R.drawable.lockout_2", "R.drawable.lockout_3",
                "R.drawable.lockout_4", "R.drawable.lockout_5", "R.drawable.lockout_6"};
        values.put("imagePath", resIds[resNum1]);
        // The same ContentValues is reused; only imagePath changes, so all three rows have
        // imageType 1 and no name or bucket.
        db.insert("lockscreen", null, values);
        values.put("imagePath", resIds[resNum2]);
        db.insert("lockscreen", null, values);
        values.put("imagePath", resIds[resNum3]);
        db.insert("lockscreen", null, values);
        DatabaseManager.close(db, null);
        return true;
    }

    /**
     * Inserts one picture row and writes its new row id into lockScreenData.id. It returns false
     * only for null arguments and true otherwise.
     */
    public static boolean saveLockScreen(LockScreenData lockScreenData, Context context) {
        if (lockScreenData == null || context == null) {
            return false;
        }

        // insert image info to database
        ContentValues values = new ContentValues();
        values.put("imageType", lockScreenData.type);
        if (lockScreenData.path != null && !lockScreenData.path.startsWith("R.drawable")) {
            values.put("imagePath", PathUtil2.removePrefix(lockScreenData.path));
        } else {
            values.put("imagePath", lockScreenData.path);
        }
        values.put("imageName", lockScreenData.imageName);
        values.put("bucketId", lockScreenData.bucketId);

        DatabaseManager.initInstance(context);
        SQLiteDatabase db = DatabaseManager.instance.getWritableDatabase();
        // The long row id goes through its text form into an int, so a failed insert gives id -1,
        // and an id above Integer.MAX_VALUE would throw NumberFormatException.
        lockScreenData.id = Integer.parseInt(db.insert("lockscreen", null, values) + "");

        DatabaseManager.close(db, null);
        return true;
    }
}
