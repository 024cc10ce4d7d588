/*
 * Reads and writes rows of the album table in a database opened by name through DbManager.
 * RecordInfo fields map onto columns as follows: label to albumName, width to albumType, status to
 * defaultFlag and count to authorityId. insertAlbum writes a row and, for albumType 1 or 4, copies
 * its row id into orderId, which is the column both lookups return. getAlbumId matches the stored
 * name exactly, while findAlbumIdByName compares names after passing both through
 * LocalCrypto.decryptTextWithIndex.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.crypto2.LocalCrypto;
import app.bean.RecordInfo;

public abstract class AlbumDao {

    /**
     * Returns the order id of the album matching name, type, default flag and authority, or 0.
     */
    public static int getAlbumId(RecordInfo recordInfo, Context context, String dbName) {
        // 0 is also the not-found result, so callers cannot tell a missing album from a null
        // argument or a failed query.
        int albumId = 0;
        if (recordInfo == null || context == null)
            return albumId;

        SQLiteDatabase db = DbManager.getInstance().openFriendDb(dbName);
        if (db == null)
            return 0;
        // The four placeholders bind in order to label, width, status and count, with numbers
        // bound as decimal strings, e.g. width 1 becomes "1".
        StringBuffer where = new StringBuffer();
        where.append("albumName").append("  = ? and ");
        where.append("albumType").append("  = ? and ");
        where.append("defaultFlag").append("  = ? and ");
        where.append("authorityId").append("  = ? ");
        Cursor c = null;
        try {
            c = db.query("album", null, where.toString(), new String[]{recordInfo.label,
                    recordInfo.width + "", recordInfo.status + "", recordInfo.count + ""},
                    null, null, null);
            if (c != null) {
                final int albumIdColumn = c.getColumnIndex("orderId");

                // Only the first matching row is read; other albums sharing these values are
                // ignored.
                if (c.moveToFirst()) {
                    albumId = c.getInt(albumIdColumn);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbManager.closeQuietly(db, c);
        }
        return albumId;
    }

    /**
     * Returns the order id of the album whose decrypted name matches, or 0.
     */
    public static int findAlbumIdByName(RecordInfo recordInfo, Context context, String dbName) {
        int albumId = 0;
        if (recordInfo == null || context == null)
            return albumId;

        SQLiteDatabase db = DbManager.getInstance().openFriendDb(dbName);
        if (db == null)
            return 0;
        // The name is left out of the SQL filter: candidates are narrowed by type, flag and
        // authority, and names are compared in Java below.
        StringBuffer where = new StringBuffer();
        where.append("albumType").append("  = ? and ");
        where.append("defaultFlag").append("  = ? and ");
        where.append("authorityId").append("  = ? ");
        Cursor c = null;
        try {
            c = db.query("album", null, where.toString(), new String[]{
                    recordInfo.width + "", recordInfo.status + "", recordInfo.count + ""},
                    null, null, null);

            if (c != null) {
                LocalCrypto localCrypto = new LocalCrypto();
                final int albumIdColumn = c.getColumnIndex("orderId");
                final int albumNameColumn = c.getColumnIndex("albumName");
                // The search label and each stored name go through the same decryptTextWithIndex
                // call with recordInfo.count as index, so both sides are compared in the same
                // form.
                String recordInfoName = localCrypto.decryptTextWithIndex(recordInfo.label,
                        recordInfo.count);

                // On an empty cursor moveToFirst leaves isAfterLast true, so the loop never runs
                // and 0 is returned.
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    String dbAlbumName = c.getString(albumNameColumn);
                    String decryptDbAlbumName = localCrypto.decryptTextWithIndex(dbAlbumName,
                            recordInfo.count);
                    // The first equal name wins, and returning here still runs the finally block
                    // that closes cursor and database. A null decrypted label makes equals throw,
                    // which the catch turns into 0.
                    if (recordInfoName.equals(decryptDbAlbumName)) {
                        return c.getInt(albumIdColumn);
                    }
                    c.moveToNext();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbManager.closeQuietly(db, c);
        }

        return albumId;
    }

    /**
     * Inserts an album and returns its row id; image and video albums also get it as order id.
     */
    public static int insertAlbum(RecordInfo recordInfo, Context context, String dbName) {
        int returnAlbumId = 0;
        if (recordInfo == null || context == null)
            return returnAlbumId;
        // Columns whose source is zero, null or empty are not put: albumSubType needs a nonzero
        // timestamp, authorityId a nonzero count, field3 and field4 a non-empty title and summary.
        ContentValues values = new ContentValues();
        if (recordInfo.label != null) {
            values.put("albumName", recordInfo.label);
        }
        values.put("albumType", recordInfo.width);
        if (recordInfo.timestamp != 0) {
            values.put("albumSubType", recordInfo.timestamp);
        }
        if (recordInfo.count != 0) {
            values.put("authorityId", recordInfo.count);
        }
        values.put("defaultFlag", recordInfo.status);
        values.put("field1", recordInfo.level);
        values.put("field2", recordInfo.flags);
        if (recordInfo.title != null && (!("").equals(recordInfo.title))) {
            values.put("field3", recordInfo.title);
        }
        if (recordInfo.summary != null && (!("").equals(recordInfo.summary))) {
            values.put("field4", recordInfo.summary);
        }

        long rowId = 0;

        SQLiteDatabase db = DbManager.getInstance().openFriendDb(dbName);
        if (db == null)
            return 0;

        // SQLiteDatabase.insert returns -1 when no row is inserted; that value then flows into
        // code, into height when the type branch runs, and into the return value.
        rowId = db.insert("album", null, values);

        recordInfo.code = Integer.parseInt("" + rowId);

        // Only albumType 1 and 4 get orderId set to their own _id, e.g. row 7 gets orderId 7; for
        // other types this method writes no orderId, which is what the lookups above read back.
        if (recordInfo.width == 1
                || recordInfo.width == 4) {
            ContentValues updateOrderIdContentValues = new ContentValues();
            updateOrderIdContentValues.put("orderId", rowId);
            StringBuffer where = new StringBuffer();
            where.append("_id").append("  = ?");
            db.update("album", updateOrderIdContentValues, where.toString(),
                    new String[]{String.valueOf(rowId)});

            recordInfo.height = Integer.parseInt("" + rowId);
        }

        DbManager.closeQuietly(db, null);

        returnAlbumId = Integer.parseInt("" + rowId);
        return returnAlbumId;
    }

}
