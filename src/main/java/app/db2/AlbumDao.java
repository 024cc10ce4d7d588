/*
 * Reads and writes album rows in the "album" table and their member rows in "albumdata". Most
 * methods call DatabaseManager.init(context), open a database from its helper and pass it, with
 * any cursor read, to DatabaseManager.release before returning; the two cursor methods instead
 * hand their live cursor to the caller. Album names are stored encrypted through LocalCrypto:
 * insertAlbum encrypts with the album's authority id, getAlbum and updateAlbumName use the
 * session's current user id, and listAlbums decrypts with the authority id passed in. Where a
 * method checks for a null context, it returns 0, null or false without touching the database.
 */
package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.bean.RecordInfo;
import app.core2.AppSession;
import app.crypto2.LocalCrypto;

import java.util.ArrayList;

public abstract class AlbumDao {
    /**
     * Reports whether any album row of the given stored type has defaultFlag 1. The query has no
     * authorityId filter, so a default album of any authority counts. An exception is printed and
     * becomes false, and the finally block releases the database and cursor on both paths.
     */
    public static boolean hasDefaultAlbum(final Context context, final int type) {
        DatabaseManager.init(context);
        final SQLiteDatabase database = DatabaseManager.helper.getReadableDatabase();
        Cursor cursor = null;
        try {
            final StringBuffer buffer = new StringBuffer();
            buffer.append("defaultFlag").append(" ").append(" = ? and ").append("albumType").append(" ").append(" = ? ").append(" ");
            cursor = database.query("album", null, buffer.toString(), new String[] { "1", type + "" }, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                return true;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            DatabaseManager.release(database, cursor);
        }
        return false;
    }

    /**
     * Removes the album row by _id, then every albumdata row whose aId points at it, as two
     * separate statements. It returns true whatever number of rows either delete removed.
     */
    public static boolean deleteAlbum(final int albumId, final Context context) {
        DatabaseManager.init(context);
        final SQLiteDatabase database = DatabaseManager.helper.getWritableDatabase();
        StringBuffer buffer = new StringBuffer();
        buffer.append("_id").append(" ").append(" = ?");
        database.delete("album", buffer.toString(), new String[] { String.valueOf(albumId) });
        buffer = new StringBuffer();
        buffer.append("aId").append(" ").append(" = ?");
        database.delete("albumdata", buffer.toString(), new String[] { String.valueOf(albumId) });
        DatabaseManager.release(database, null);
        return true;
    }

    /**
     * Returns the _id of the first matching album, or 0. Because 0 stands both for a null context
     * and for "no such album", callers cannot tell the two apart.
     */
    public static int getAlbumId(final String authorityId, final int albumType, final Context context) {
        if (context == null) {
            return 0;
        }
        int albumId = 0;
        DatabaseManager.init(context);
        final SQLiteDatabase database = DatabaseManager.helper.getReadableDatabase();
        // albumType 1 selects image albums, 2 selects video albums (stored as type 4)
        String sql = "";
        if (albumType == 1) {
            sql = "select _id from album where albumType = 1 and authorityId = ? ";
        }
        else if (albumType == 2) {
            sql = "select _id from album where albumType = 4 and authorityId = ? ";
        }
        final Cursor cursor = database.rawQuery(sql, new String[] { authorityId });
        if (cursor.moveToFirst()) {
            albumId = cursor.getInt(cursor.getColumnIndex("_id"));
        }
        DatabaseManager.release(database, cursor);
        return albumId;
    }

    /**
     * Same lookup as getAlbumId with defaultFlag = 1 added. For albumType 2 it yields the
     * authority's default album of stored type 4, or 0 when there is none.
     */
    public static int getDefaultAlbumId(final String authorityId, final int albumType, final Context context) {
        if (context == null) {
            return 0;
        }
        int albumId = 0;
        DatabaseManager.init(context);
        final SQLiteDatabase database = DatabaseManager.helper.getReadableDatabase();
        String sql = "";
        if (albumType == 1) {
            sql = "select _id from album where albumType = 1 and authorityId = ? and defaultFlag = 1";
        }
        else if (albumType == 2) {
            sql = "select _id from album where albumType = 4 and authorityId = ? and defaultFlag = 1";
        }
        final Cursor cursor = database.rawQuery(sql, new String[] { authorityId });
        if (cursor.moveToFirst()) {
            albumId = cursor.getInt(cursor.getColumnIndex("_id"));
        }
        DatabaseManager.release(database, cursor);
        return albumId;
    }

    /**
     * Matches albumType against the type text and albumSubType against subType, with no authority
     * filter. Only label and code of the first row are filled; null means no match.
     */
    public static RecordInfo getAlbum(final String type, final long subType, final Context context) {
        if (context == null) {
            return null;
        }
        RecordInfo info = null;
        DatabaseManager.init(context);
        final SQLiteDatabase database = DatabaseManager.helper.getWritableDatabase();
        final StringBuffer buffer = new StringBuffer();
        buffer.append("albumType").append(" ").append(" = ? and ");
        buffer.append("albumSubType").append(" ").append(" = ? ");
        final Cursor cursor = database.query("album", null, buffer.toString(), new String[] { type, String.valueOf(subType) }, null, null, null);
        if (cursor.moveToFirst()) {
            info = new RecordInfo();
            final String label = cursor.getString(cursor.getColumnIndex("albumName"));
            final LocalCrypto crypto = new LocalCrypto();
            // Decrypts with the session user's id as index, not with the row's authorityId.
            final String foldName = crypto.decryptTextWithIndex(label, AppSession.getInstance().getCurrentUserId());
            info.label = foldName;
            info.code = cursor.getInt(cursor.getColumnIndex("_id"));
        }
        DatabaseManager.release(database, cursor);
        return info;
    }

    /**
     * Maps albumSubType to timestamp, the decrypted albumName to label, _id to code and field1 to
     * level, in the order the database returns rows, since no orderBy is given.
     */
    public static ArrayList listAlbums(final String type, final String authorityId, final Context context) {
        if (context == null) {
            return null;
        }
        final ArrayList list = new ArrayList();
        DatabaseManager.init(context);
        final SQLiteDatabase database = DatabaseManager.helper.getReadableDatabase();
        final StringBuffer buffer = new StringBuffer();
        buffer.append("albumType").append(" ").append(" = ? and ");
        buffer.append("authorityId").append(" ").append(" = ? ");
        final String[] columns = { "albumSubType", "albumName", "_id", "field1" };
        final Cursor cursor = database.query("album", columns, buffer.toString(), new String[] { type, authorityId }, null, null, null);
        final LocalCrypto crypto = new LocalCrypto();
        // On an empty result moveToFirst fails and isAfterLast is already true, so the loop is
        // skipped and an empty list, not null, is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            final RecordInfo info = new RecordInfo();
            final long date = cursor.getLong(cursor.getColumnIndex("albumSubType"));
            final String label = cursor.getString(cursor.getColumnIndex("albumName"));
            final int _id = cursor.getInt(cursor.getColumnIndex("_id"));
            final int level = cursor.getInt(cursor.getColumnIndex("field1"));
            final String foldName = crypto.decryptText(label, authorityId);
            info.timestamp = date;
            info.label = foldName;
            info.code = _id;
            info.level = level;
            list.add(info);
            cursor.moveToNext();
        }
        DatabaseManager.release(database, cursor);
        return list;
    }

    /**
     * Returns one row per stored-type-1 album of the authority, ordered by orderId, with albumName
     * still encrypted. The caller owns the cursor and must close it.
     */
    public static Cursor getImageAlbumCursor(final String type, final String authorityId, final Context context) {
        if (context == null) {
            return null;
        }
        DatabaseManager.init(context);
        final SQLiteDatabase database = DatabaseManager.helper.getReadableDatabase();
        final StringBuilder builder = new StringBuilder();
        builder.append("select ").append("al._id,al.orderId,al.albumName,alb.imageUrl,count(alb._id),al.defaultFlag").append(" ");
        // The left join keeps albums that have no albumdata rows; for them imageUrl is null and
        // count(alb._id) is 0, because count skips the null ids the join produces. An album with
        // three albumdata rows gives count 3, and its imageUrl comes from one of those rows.
        builder.append("from album al").append(" ").append("left join").append("  ");
        builder.append("albumdata alb").append(" ").append("on").append(" ").append("alb.aId=al._id").append(" ");
        builder.append("where al.albumType = ");
        builder.append(1);
        builder.append(" ");
        builder.append("and al.authorityId = ? ");
        builder.append("group by al._id order by al.orderId");
        final String sql = builder.toString();
        return database.rawQuery(sql, new String[] { authorityId });
    }

    /**
     * Mirrors getImageAlbumCursor for stored type 4, with videoUrl in place of imageUrl. The same
     * counting and cursor ownership apply.
     */
    public static Cursor getVideoAlbumCursor(final String type, final String authorityId, final Context context) {
        if (context == null) {
            return null;
        }
        DatabaseManager.init(context);
        final SQLiteDatabase database = DatabaseManager.helper.getReadableDatabase();
        final StringBuilder builder = new StringBuilder();
        builder.append("select ").append("al._id,al.orderId,al.albumName,alb.videoUrl,count(alb._id),al.defaultFlag").append(" ");
        builder.append("from album al").append(" ").append("left join").append("  ");
        builder.append("albumdata alb").append(" ").append("on").append(" ").append("alb.aId=al._id").append(" ");
        builder.append("where al.albumType = ");
        builder.append(4);
        builder.append(" ");
        builder.append("and al.authorityId = ? ");
        builder.append("group by al._id order by al.orderId");
        final String sql = builder.toString();
        return database.rawQuery(sql, new String[] { authorityId });
    }

    /**
     * Maps count to authorityId, width to albumType, status to defaultFlag, level to field1 and
     * flags to field2. Title and summary are written only when non-empty, and albumSubType and
     * authorityId only when non-zero.
     */
    public static int insertAlbum(final RecordInfo info, final Context context) {
        if (info == null || context == null) {
            return 0;
        }
        final ContentValues values = new ContentValues();
        if (info.label != null) {
            final LocalCrypto crypto = new LocalCrypto();
            final int authorityId = info.count;
            // With count 0 the name is still encrypted, using index 0, while the authorityId
            // column is left unset.
            final String foldName = crypto.encryptTextWithIndex(info.label, authorityId);
            values.put("albumName", foldName);
        }
        values.put("albumType", info.width);
        if (info.timestamp != 0L) {
            values.put("albumSubType", info.timestamp);
        }
        if (info.count != 0) {
            values.put("authorityId", info.count);
        }
        values.put("defaultFlag", info.status);
        values.put("field1", info.level);
        values.put("field2", info.flags);
        if (info.title != null && !"".equals(info.title)) {
            values.put("field3", info.title);
        }
        if (info.summary != null && !"".equals(info.summary)) {
            values.put("field4", info.summary);
        }
        DatabaseManager.init(context);
        final SQLiteDatabase database = DatabaseManager.helper.getWritableDatabase();
        // insert returns -1 on failure, which parseInt carries into info.code and the return
        // value. A row id above Integer.MAX_VALUE would make parseInt throw NumberFormatException.
        final long id = database.insert("album", null, values);
        info.code = Integer.parseInt(id + "");
        // image and video albums are ordered by their row id
        if (info.width == 1 || info.width == 4) {
            final ContentValues newValues = new ContentValues();
            newValues.put("orderId", id);
            final StringBuffer buffer = new StringBuffer();
            buffer.append("_id").append(" ").append(" = ?");
            DatabaseManager.init(context);
            database.update("album", newValues, buffer.toString(), new String[] { String.valueOf(id) });
            // height mirrors orderId; after a failed insert both the update target and height are
            // -1, and the update matches no row.
            info.height = Integer.parseInt(id + "");
        }
        DatabaseManager.release(database, null);
        return Integer.parseInt(id + "");
    }

    /**
     * Re-encrypts the name with the session user's id and overwrites albumName for that _id. It
     * returns true whatever the update changed and has no null check on context.
     */
    public static boolean updateAlbumName(final String name, final int albumId, final Context context) {
        final ContentValues values = new ContentValues();
        final LocalCrypto crypto = new LocalCrypto();
        final String foldName = crypto.encryptTextWithIndex(name, AppSession.getInstance().getCurrentUserId());
        values.put("albumName", foldName);
        final StringBuffer buffer = new StringBuffer();
        buffer.append("_id").append(" ").append(" = ?");
        DatabaseManager.init(context);
        final SQLiteDatabase database = DatabaseManager.helper.getWritableDatabase();
        database.update("album", values, buffer.toString(), new String[] { String.valueOf(albumId) });
        return true;
    }
}
