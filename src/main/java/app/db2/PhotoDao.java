/*
 * Stores encrypted photo blobs in the "photo" table, addressed by row id or by targetId and type.
 * insertPhoto encrypts DataPacket.payload with pkg.size as index and also stores pkg.size as
 * authorityId, so the read methods decrypt with the index read back from the same row. The new row
 * id goes into pkg.count, which updatePhotoData uses to find the row to overwrite. Lookups give 0
 * or null when context is null or nothing matches.
 */
package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.crypto2.LocalCrypto;
import app.data.DataPacket;

public abstract class PhotoDao {
    /**
     * Returns true whatever was removed; only a null context gives false.
     */
    public static boolean deletePhoto(final long id, final Context context) {
        if (context == null) {
            return false;
        }
        DatabaseManager.init(context);
        final SQLiteDatabase database = DatabaseManager.helper.getWritableDatabase();
        final StringBuffer buffer = new StringBuffer();
        buffer.append("id").append(" ");
        buffer.append("= ? ");
        final String deleteSql = buffer.toString();
        database.delete("photo", deleteSql, new String[] { String.valueOf(id) });
        DatabaseManager.release(database, null);
        return true;
    }

    public static int findPhotoId(final long targetId, final int type, final Context context) {
        int photoId = 0;
        if (context != null) {
            DatabaseManager.init(context);
            final SQLiteDatabase database = DatabaseManager.helper.getWritableDatabase();
            // targetId is bound as a parameter, while the int type is concatenated into the
            // selection; type 2 gives "targetId = ? and type = 2".
            final Cursor cursor = database.query("photo", null, "targetId = ? and type = " + type, new String[] { targetId + "" }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                photoId = cursor.getInt(cursor.getColumnIndex("id"));
            }
            DatabaseManager.release(database, cursor);
        }
        return photoId;
    }

    /**
     * Matches targetId alone, so when one target has rows of several types it returns whichever
     * row the query yields first.
     */
    public static int findPhotoIdByTarget(final long targetId, final Context context) {
        int photoId = 0;
        if (context != null) {
            DatabaseManager.init(context);
            final SQLiteDatabase database = DatabaseManager.helper.getWritableDatabase();
            final Cursor cursor = database.query("photo", null, "targetId = ? ", new String[] { targetId + "" }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                photoId = cursor.getInt(cursor.getColumnIndex("id"));
            }
            DatabaseManager.release(database, cursor);
        }
        return photoId;
    }

    /**
     * The caller supplies columns and selection, owns the returned cursor and must close it; any
     * data column in it is still encrypted. No null check on context here.
     */
    public static Cursor queryPhotos(final String[] columns, final String selection, final String[] selectionArgs, final Context context) {
        DatabaseManager.init(context);
        final SQLiteDatabase database = DatabaseManager.helper.getWritableDatabase();
        return database.query("photo", columns, selection, selectionArgs, null, null, null);
    }

    /**
     * Returns null when context is null, no row has this id or the stored blob is null.
     */
    public static byte[] getPhotoData(final long id, final Context context) {
        byte[] data = null;
        if (context != null) {
            DatabaseManager.init(context);
            final SQLiteDatabase database = DatabaseManager.helper.getWritableDatabase();
            final Cursor cursor = database.query("photo", new String[] { "data", "authorityId" }, "id = ? ", new String[] { id + "" }, null, null, null);
            if (cursor.moveToFirst()) {
                final byte[] encryption = cursor.getBlob(cursor.getColumnIndex("data"));
                final int authorityId = cursor.getInt(cursor.getColumnIndex("authorityId"));
                if (encryption != null) {
                    final LocalCrypto crypto = new LocalCrypto();
                    data = crypto.decryptBytesWithIndex(encryption, authorityId);
                }
            }
            DatabaseManager.release(database, cursor);
        }
        return data;
    }

    /**
     * Like getPhotoData, but it selects by targetId and decrypts only the first matching row.
     */
    public static byte[] getPhotoDataByTarget(final long targetId, final Context context) {
        byte[] data = null;
        if (context != null) {
            DatabaseManager.init(context);
            final SQLiteDatabase database = DatabaseManager.helper.getWritableDatabase();
            final Cursor cursor = database.query("photo", new String[] { "data", "authorityId" }, "targetId = ? ", new String[] { targetId + "" }, null, null, null);
            if (cursor.moveToFirst()) {
                final byte[] encryption = cursor.getBlob(cursor.getColumnIndex("data"));
                final int authorityId = cursor.getInt(cursor.getColumnIndex("authorityId"));
                if (encryption != null) {
                    final LocalCrypto crypto = new LocalCrypto();
                    data = crypto.decryptBytesWithIndex(encryption, authorityId);
                }
            }
            DatabaseManager.release(database, cursor);
        }
        return data;
    }

    public static int insertPhoto(final DataPacket pkg, final Context context) {
        if (pkg == null || context == null) {
            return 0;
        }
        final LocalCrypto crypto = new LocalCrypto();
        final byte[] data = crypto.encryptBytesWithIndex(pkg.payload, pkg.size);
        final ContentValues values = new ContentValues();
        values.put("type", pkg.sequence);
        // targetId is written as the decimal text of pkg.timestamp, matching how the finders bind
        // it.
        values.put("targetId", pkg.timestamp + "");
        values.put("data", data);
        values.put("authorityId", pkg.size);
        DatabaseManager.init(context);
        final SQLiteDatabase database = DatabaseManager.helper.getWritableDatabase();
        final long rowId = database.insert("photo", null, values);
        // The long row id is narrowed to int; a failed insert gives -1, which becomes pkg.count
        // and the return value.
        pkg.count = (int)rowId;
        DatabaseManager.release(database, null);
        return pkg.count;
    }

    /**
     * Rewrites only the data column of row pkg.count, so pkg.count must hold the id from
     * insertPhoto. authorityId is not updated, so pkg.size must equal the stored value for the
     * readers to decrypt with the index used here. Returns true whatever was updated.
     */
    public static boolean updatePhotoData(final DataPacket pkg, final Context context) {
        if (pkg == null || context == null) {
            return false;
        }
        final LocalCrypto crypto = new LocalCrypto();
        final byte[] data = crypto.encryptBytesWithIndex(pkg.payload, pkg.size);
        final ContentValues values = new ContentValues();
        values.put("data", data);
        final StringBuffer buffer = new StringBuffer();
        buffer.append("id").append(" ").append(" = ?");
        DatabaseManager.init(context);
        final SQLiteDatabase database = DatabaseManager.helper.getWritableDatabase();
        database.update("photo", values, buffer.toString(), new String[] { String.valueOf(pkg.count) });
        DatabaseManager.release(database, null);
        return true;
    }
}
