/*
 * Stores photo file names in the passwordPhoto table of a temp database. insertPhotos takes a
 * fresh group id from queryMaxPhotoGroupId. It then writes two rows per path into that group, one
 * with field4 0 and one with field4 1. loadPhotoPaths returns field7 from the field4 0 rows of a
 * group only. The id queries open and close their own handles, separate from the one insertPhotos
 * holds.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import app.db2.DatabaseManager;
import app.util.CMTracer;

public abstract class PasswordPhotoDao {

    public static ArrayList loadPhotoPaths(int groupId, Context context, String name) {
        // Only field4 0 rows match, so each pair stored by insertPhotos adds one name here.
        ArrayList photos = new ArrayList();
        SQLiteDatabase sqlite = DbManager.getInstance().openTempDb(name);
        Cursor cursor = sqlite
                .rawQuery(
                        new StringBuffer()
                                .append("select * from passwordPhoto")
                                .append(" where ")
                                .append("passwordPhoto_field2")
                                .append(" = ? and ")
                                .append("passwordPhoto_field4")
                                .append(" = ?  ").toString(),
                        new String[]{
                                String.valueOf(Integer.valueOf(groupId)),
                                String.valueOf(Integer.valueOf(0))});
        while (cursor.moveToNext()) {
            String photoPath = cursor.getString(cursor.getColumnIndex("passwordPhoto_field7"));
            photos.add(photoPath);
        }
        DbManager.closeQuietly(sqlite, cursor);
        return photos;
    }

    /**
     * The next group id is max(field2) + 1, so 7 gives 8. A null cursor gives 0 here, unlike 1 in
     * queryMaxPhotoRecordId, and an exception gives -1.
     */
    public static final int queryMaxPhotoGroupId(Context context, String name) {
        SQLiteDatabase sqlite = DbManager.getInstance().openTempDb(name);
        int maxId = -1;
        Cursor cursor = null;
        try {
            cursor = sqlite.rawQuery("select max(passwordPhoto_field2) from passwordPhoto", null);
            maxId = -1;
            if (cursor == null) {
                return 0;
            }
            if (cursor.moveToNext()) {
                maxId = cursor.getInt(0) + 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("ExternalPMPasswordPhotoTableOperation", " queryPMPasswordPhotoItemMaxId == " + e.getMessage());
            return -1;
        } finally {
            DatabaseManager.closeDatabase(sqlite, cursor);
        }
        return maxId;
    }

    /**
     * The next photo id is max(field1) + 1; a null cursor gives 1 and an exception gives -1.
     */
    public static final int queryMaxPhotoRecordId(Context context, String name) {
        SQLiteDatabase sqlite = DbManager.getInstance().openTempDb(name);
        int maxId = -1;
        Cursor cursor = null;
        try {
            cursor = sqlite.rawQuery("select max(passwordPhoto_field1) from passwordPhoto", null);
            maxId = -1;
            if (cursor == null) {
                return 1;
            }
            if (cursor.moveToNext()) {
                maxId = cursor.getInt(0) + 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("ExternalPMPasswordPhotoTableOperation", " queryPMPasswordPhotoItemMaxPhotoId == " + e.getMessage());
            return -1;
        } finally {
            DatabaseManager.closeDatabase(sqlite, cursor);
        }
        return maxId;
    }

    /**
     * The groupId string is the database name passed to the id queries and openTempDb, while name
     * is the value written to field3. The return is the allocated group index.
     */
    public static int insertPhotos(Context context, String name, ArrayList filePaths, String groupId) {
        int groupIndex = queryMaxPhotoGroupId(context, groupId);
        SQLiteDatabase sqlite = DbManager.getInstance().openTempDb(groupId);
        sqlite.beginTransaction();
        for (Iterator iter = filePaths.iterator(); iter.hasNext(); ) {
            String path = (String) iter.next();
            // With groupIndex -1 no rows are stored, yet the empty transaction is still committed
            // and -1 is returned.
            if ((groupIndex != -1)) {
                File fileName = new File(path);
                // The photo id is queried again for each path on its own handle; if the max field1
                // is 9, this path's pair gets 10 and 11.
                int photoId = queryMaxPhotoRecordId(context, groupId);
                ContentValues values = new ContentValues();
                values.put("passwordPhoto_field1", Integer.valueOf(photoId));
                values.put("passwordPhoto_field2", Integer.valueOf(groupIndex));
                values.put("passwordPhoto_field3", name);
                values.put("passwordPhoto_field4", Integer.valueOf(0));
                // Only the last path segment is kept: /a/b/c.jpg stores c.jpg.
                values.put("passwordPhoto_field7", fileName.getName());
                sqlite.insert("passwordPhoto", null, values);

                // The same ContentValues is reused and put replaces the earlier values, so the
                // second row differs from the first only in field1 and field4.
                values.put("passwordPhoto_field1", Integer.valueOf(photoId + 1));
                values.put("passwordPhoto_field2", Integer.valueOf(groupIndex));
                values.put("passwordPhoto_field3", name);
                values.put("passwordPhoto_field4", Integer.valueOf(1));
                values.put("passwordPhoto_field7", fileName.getName());
                sqlite.insert("passwordPhoto", null, values);
            }
        }
        try {
            sqlite.setTransactionSuccessful();
        } catch (Exception e) {
            return groupIndex;
        } finally {
            sqlite.endTransaction();
            DbManager.closeQuietly(sqlite, null);
        }
        return groupIndex;
    }
}
