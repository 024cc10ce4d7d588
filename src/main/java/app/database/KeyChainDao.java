/*
 * Writes and reads key material in SQLite. saveLocalAesKeys inserts KeyRecord rows into the
 * localAesKey table of a friend database. saveKeyChainItem writes a Packet into the KeyChain table
 * of a temp database, and the two loaders read those rows back. loadCysaNoKeys reads code 1 rows.
 * loadKeyChainItems reads code 3 rows, then code 2 rows whose Keychain_field3 matches.
 * containsOwner lets loadCysaNoKeys skip keys it has already collected, and handles are closed
 * through DbManager.closeQuietly.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.core2.FileLogger;
import app.crypto2.KeyRecord;
import app.db2.DatabaseManager;
import app.packet.Packet;

public abstract class KeyChainDao {

    /**
     * Returns false only for a null or empty list, and otherwise true even when inserts fail. Each
     * record becomes one localAesKey row and a failed insert is only logged. So with three records
     * where one insert returns -1, the result is still true with two rows stored.
     */
    public static boolean saveLocalAesKeys(List<KeyRecord> keyRecords, Context context, String dbName) {
        if (keyRecords == null || keyRecords.size() == 0) {
            return false;
        }
        DatabaseManager.getInstance(context);
        SQLiteDatabase sqLiteDatabase = DbManager.getInstance().openFriendDb(dbName);
        FileLogger.writeLog("\n");
        for (KeyRecord record : keyRecords) {
            long ret;
            ContentValues contentValues = new ContentValues();
            contentValues.put("ownerId", record.ownerId);
            contentValues.put("secondOwnerId", record.secondOwnerId);
            contentValues.put("keyBytes", record.keyBytes);
            // SQLiteDatabase.insert returns the new row id, or -1 on error, which is the value the
            // check below tests.
            ret = sqLiteDatabase.insert("localAesKey", null, contentValues);
            if (ret != -1) { // success!
                FileLogger.writeLog("success! addLocalAESKey - ret:%d, ownerId:%s, secondOwnerId:%s", ret,
                        record.ownerId, record.secondOwnerId);
                continue;
            }
            FileLogger.writeLog("failed ! addLocalAESKey - ret:%d, ownerId:%s, secondOwnerId:%s", ret,
                    record.ownerId, record.secondOwnerId);
        }
        DbManager.closeQuietly(sqLiteDatabase, null);
        return true;
    }


    /**
     * Reads rows whose Keychain_field1 is "1", ordered by Keychain_field3, and keeps only senders
     * starting with one of the two prefixes. The key is the text after the last underscore:
     * "cysaNo_a_42" gives "42". A sender with no underscore is kept whole because lastIndexOf
     * returns -1.
     */
    public static List loadCysaNoKeys(Context context, String dbName) {
        List packetList = new ArrayList();
        SQLiteDatabase database = DbManager.getInstance().openTempDb(dbName);

        Cursor cursor = database
                .query("KeyChain", null,
                        new StringBuffer().append("Keychain_field1").append("  = ? ").toString(),
                        new String[]{"1"}, null, null, "Keychain_field3 asc");

        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                Packet packet = new Packet();
                // The where clause fixes Keychain_field1 to "1", so every packet built here gets
                // code 1.
                packet.code = Integer.parseInt(cursor.getString(cursor.getColumnIndex("Keychain_field1")));
                packet.payload = cursor.getBlob(cursor.getColumnIndex("Keychain_field2"));
                packet.sender = cursor.getString(cursor.getColumnIndex("Keychain_field3"));
                // Rows arrive ordered by Keychain_field3, so the first sender giving a key wins
                // and later rows with the same key are skipped by containsOwner.
                if ((packet.sender != null) && ((packet.sender.startsWith("cysaNo")) || (packet.sender.startsWith("comcovermecmn")))) {
                    String key = packet.sender.substring(packet.sender.lastIndexOf("_") + 1);
                    if (containsOwner(packetList, key)) continue;
                    packet.content = key;
                    packet.receiver = cursor.getString(cursor.getColumnIndex("Keychain_field4"));
                    packetList.add(packet);
                }
            }
        }
        DbManager.closeQuietly(database, cursor);
        return packetList;
    }

    /**
     * Returns every code 3 row followed by the code 2 rows whose Keychain_field3 equals the
     * content of the last code 3 row. Exceptions in either step are swallowed, so a partial list
     * can come back. Returns null only when a query yields a null cursor, and each lookup opens
     * its own handle.
     */
    public static List loadKeyChainItems(Context context, String dbName) {
        List packetList = new ArrayList();
        SQLiteDatabase database = DbManager.getInstance().openTempDb(dbName);
        Cursor cursor1 = null;

        StringBuffer whereClause = new StringBuffer().append("Keychain_field1").append("=?");
        Packet masterKeyPacket = null;
        try {
            cursor1 = database.query("KeyChain", null, whereClause.toString(), new String[]{"3"}, null, null, null);
            if (cursor1 == null) {
                return null;
            }
            masterKeyPacket = new Packet();
            // masterKeyPacket is replaced for each row, so after the loop it holds the last code 3
            // row read, and that row's content drives the second lookup.
            while (cursor1.moveToNext()) {
                masterKeyPacket = new Packet();
                masterKeyPacket.code = Integer.parseInt(cursor1.getString(cursor1.getColumnIndex("Keychain_field1")));
                masterKeyPacket.payload = cursor1.getBlob(cursor1.getColumnIndex("Keychain_field2"));
                masterKeyPacket.content = cursor1.getString(cursor1.getColumnIndex("Keychain_field3"));
                packetList.add(masterKeyPacket);
            }
        } catch (Exception e) {
            // ignored; the second lookup still runs
        } finally {
            DbManager.closeQuietly(database, cursor1);
        }

        SQLiteDatabase database2 = DbManager.getInstance().openTempDb(dbName);

        StringBuffer whereClause2 = new StringBuffer().append("Keychain_field1").append("=? and ").append("Keychain_field3").append("  = ? ");
        Cursor cursor2 = null;
        try {
            cursor2 = database2.query("KeyChain", null, whereClause2.toString(), new String[]{"2", masterKeyPacket.content}, null, null, null);
            if (cursor2 == null) {
                return null;
            }
            while (cursor2.moveToNext()) {
                Packet packet = new Packet();
                // Code 2 rows only fill code and payload; their content, sender and receiver are
                // not read.
                packet.code = Integer.parseInt(cursor2.getString(cursor2.getColumnIndex("Keychain_field1")));
                packet.payload = cursor2.getBlob(cursor2.getColumnIndex("Keychain_field2"));
                packetList.add(packet);
            }
        } catch (Exception e) {
            // ignored; whatever was read so far is returned
        } finally {
            DbManager.closeQuietly(database2, cursor2);
        }
        return packetList;
    }

    /**
     * Linear scan over a raw list whose elements must be Packet objects, matching on content
     * rather than sender. A null ownerId never matches, so it yields false.
     */
    public static boolean containsOwner(List packets, String ownerId) {
        Iterator it = packets.iterator();
        while (it.hasNext()) {
            Packet packet = (Packet) it.next();
            if (ownerId == null || !ownerId.equals(packet.content)) continue;
            return true;
        }
        return false;
    }

    /**
     * Returns false for a null packet or context, or when the database cannot be opened. Otherwise
     * it returns true whatever the insert result. Sender and receiver go to Keychain_field3 and
     * Keychain_field4, the columns loadCysaNoKeys reads back.
     */
    public static boolean saveKeyChainItem(Packet packet, Context context, String passport) {
        if ((packet == null) || (context == null)) {
            return false;
        }
        SQLiteDatabase database = DbManager.getInstance().openTempDb(passport);
        if (database == null) {
            return false;
        }
        // The single insert runs in a transaction that setTransactionSuccessful marks for commit
        // before endTransaction; the insert's row id is not checked.
        database.beginTransaction();
        ContentValues contentValues = new ContentValues();
        contentValues.put("Keychain_field1", Integer.valueOf(packet.code));
        contentValues.put("Keychain_field2", packet.payload);
        contentValues.put("Keychain_field3", packet.sender);
        contentValues.put("Keychain_field4", packet.receiver);
        database.insert("KeyChain", null, contentValues);
        database.setTransactionSuccessful();
        database.endTransaction();
        DbManager.closeQuietly(database, null);
        return true;
    }
}
