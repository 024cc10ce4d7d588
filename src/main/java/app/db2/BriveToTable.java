/*
 * Stores and reads rows of the briveToManagerInChat table, keyed by phone number, through the
 * shared DatabaseManager instance. Each method opens the writable database, runs one query, insert
 * or update, and closes it through DatabaseManager.close before returning, so no connection or
 * cursor outlives a call. BriveToGateway's four fields map onto the gatewayPrimary,
 * gatewayPrimaryPids, gatewayBackup and gatewayBackupPids columns; the insert methods write them
 * and the load and update methods look rows up by phone number again. The data2 column splits rows
 * into two kinds: the plain methods leave it null and the WithData methods set it or filter on it.
 */
package app.db2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import app.core2.AppSession;
import app.util.StringUtil;

import briveto.SmsRecord;
import briveto.BriveToGateway;

import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;

public abstract class BriveToTable {


    /**
     * Returns one SmsRecord for every row of any user whose data2 is null, as a raw ArrayList; it
     * is empty when no row matches.
     */
    public static ArrayList getUnboundNumbers() {

        String sql = "briveToManagerInChat";
        String selection = "data2" + " is null";
        ArrayList list = new ArrayList();
        SQLiteDatabase db = DatabaseManager.getInstance().getWritableDatabase();
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop below
        // does not run.
        Cursor cursor = db.query(sql, null, selection, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String number = cursor.getString(cursor.getColumnIndex("phoneNumber"));
            long sentTime = cursor.getLong(cursor.getColumnIndex("briveToPreviousAlarmTime"));
            long content = cursor.getLong(cursor.getColumnIndex("data1"));
            int retries = cursor.getInt(cursor.getColumnIndex("phoneNumber"));
            int maxRetries = cursor.getInt(cursor.getColumnIndex("id"));
            SmsRecord smsRecord = new SmsRecord();
            smsRecord.setNumber(number);
            smsRecord.setSentTime(sentTime);
            // The data1 column is read as the received time. briveToPreviousAlarmTime above
            // is read as the sent time.
            smsRecord.setReceivedTime(content);
            smsRecord.setRetries(retries);
            smsRecord.setMaxRetries(maxRetries);
            list.add(smsRecord);
            cursor.moveToNext();
        }
        // The cursor and database are closed only after the loop has read every row.
        DatabaseManager.close(db, cursor);
        return list;
    }

    /**
     * Copies the gateway columns of the rows with this phone number into the caller's gateway,
     * whatever their data2 value. If several rows match, each overwrites the fields in turn, so
     * the last row read wins. If none match, the gateway keeps its previous values.
     */
    public static void loadGateway(String number, BriveToGateway gateway) {
        SQLiteDatabase db = DatabaseManager.getInstance().getWritableDatabase();
        Cursor cursor = db.query("briveToManagerInChat", null, "phoneNumber" + " = ? ", new String[]{number}, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            gateway.lastQueryTime = cursor.getLong(cursor.getColumnIndex("gatewayPrimary"));
            gateway.lastQueryNumber = cursor.getString(cursor.getColumnIndex("gatewayPrimaryPids"));
            gateway.lastSentTime = cursor.getLong(cursor.getColumnIndex("gatewayBackup"));
            gateway.lastSentNumber = cursor.getString(cursor.getColumnIndex("gatewayBackupPids"));
            cursor.moveToNext();
        }
        DatabaseManager.close(db, cursor);
    }

    /**
     * Like loadGateway, but a row must also have data2 equal to data. A null data is passed as a
     * bind argument here, and data2 is compared with "=" rather than "is null".
     */
    public static void loadGatewayWithData(String number, BriveToGateway gateway, String data) {
        SQLiteDatabase db = DatabaseManager.getInstance().getWritableDatabase();
        Cursor cursor = db.query("briveToManagerInChat", null, "phoneNumber" + " = ? and "+ "data2"+ " = ? ", new String[]{number,data}, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Same column-to-field mapping as loadGateway; only the where clause differs.
            gateway.lastQueryTime = cursor.getLong(cursor.getColumnIndex("gatewayPrimary"));
            gateway.lastQueryNumber = cursor.getString(cursor.getColumnIndex("gatewayPrimaryPids"));
            gateway.lastSentTime = cursor.getLong(cursor.getColumnIndex("gatewayBackup"));
            gateway.lastSentNumber = cursor.getString(cursor.getColumnIndex("gatewayBackupPids"));
            cursor.moveToNext();
        }
        DatabaseManager.close(db, cursor);
    }

    /**
     * Like getUnboundNumbers, but only rows whose authorityId is the current session user. Each
     * record gets only its number and sent time.
     */
    public static ArrayList getUserUnboundNumbers() {
        String sql = "briveToManagerInChat";
        String selection = "authorityId" + " = ?  and " + "data2" + " is null";
        ArrayList list = new ArrayList();
        SQLiteDatabase db = DatabaseManager.getInstance().getWritableDatabase();
        // The user id is bound as text, for example id 42 becomes "42".
        Cursor cursor = db.query(sql, null, selection, new String[]{"" + AppSession.getInstance().getCurrentUserId()}, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String number = cursor.getString(cursor.getColumnIndex("phoneNumber"));
            long sentTime = cursor.getLong(cursor.getColumnIndex("briveToPreviousAlarmTime"));
            SmsRecord smsRecord = new SmsRecord();
            smsRecord.setNumber(number);
            smsRecord.setSentTime(sentTime);
            list.add(smsRecord);
            cursor.moveToNext();
        }
        DatabaseManager.close(db, cursor);
        return list;
    }

    /**
     * Looks up a single row by its id column and returns null when no row has that id.
     */
    public static SmsRecord getNumberById(int id) {
        String sql = "briveToManagerInChat";
        String selection = "id" + " = ? ";
        SmsRecord smsRecord = null;
        SQLiteDatabase db = DatabaseManager.getInstance().getWritableDatabase();
        Cursor cursor = db.query(sql, null, selection, new String[]{"" + id}, null, null, null);
        // Only the first row is read; any further rows with the same id are ignored.
        if (cursor.moveToFirst()) {
            String number = cursor.getString(cursor.getColumnIndex("phoneNumber"));
            long sentTime = cursor.getLong(cursor.getColumnIndex("briveToPreviousAlarmTime"));
            long content = cursor.getLong(cursor.getColumnIndex("data1"));
            int retries = cursor.getInt(cursor.getColumnIndex("phoneNumber"));
            int maxRetries = cursor.getInt(cursor.getColumnIndex("id"));
            smsRecord = new SmsRecord();
            smsRecord.setNumber(number);
            smsRecord.setSentTime(sentTime);
            smsRecord.setReceivedTime(content);
            smsRecord.setRetries(retries);
            smsRecord.setMaxRetries(maxRetries);
        }
        DatabaseManager.close(db, cursor);
        return smsRecord;
    }

    /**
     * Adds a new row for myNumber with the gateway values and the current user as authorityId,
     * leaving data2 null. It returns 0 without touching the database when gateway is null or
     * myNumber is empty. No existing row is checked for, so two calls for the same number add two
     * rows.
     */
    public static long insertGateway(BriveToGateway gateway, boolean briveToStatus, String myNumber) {
        if (gateway == null || StringUtil.isEmpty(myNumber))
            return 0;
        ContentValues values = new ContentValues();
        values.put("phoneNumber", myNumber);
        // Times are written as decimal text, for example 1500 becomes "1500", and the load methods
        // read them back with getLong.
        values.put("gatewayPrimary", gateway.lastQueryTime + "");
        values.put("gatewayPrimaryPids", gateway.lastQueryNumber);
        values.put("gatewayBackup", gateway.lastSentTime + "");
        values.put("gatewayBackupPids", gateway.lastSentNumber);
        values.put("authorityId", AppSession.getInstance().getCurrentUserId());
        DatabaseManager.getInstance();
        SQLiteDatabase db = DatabaseManager.instance.getWritableDatabase();
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
        long result = db.insert("briveToManagerInChat", null, values);
        DatabaseManager.close(db, null);
        return result;
    }

    /**
     * Same as insertGateway, but the row also gets data2 = data, so it is excluded from the two
     * "data2 is null" lists.
     */
    public static long insertGatewayWithData(BriveToGateway gateway, boolean briveToStatus, String myNumber,String data) {
        if (gateway == null || StringUtil.isEmpty(myNumber))
            return 0;
        ContentValues values = new ContentValues();
        values.put("phoneNumber", myNumber);
        values.put("gatewayPrimary", gateway.lastQueryTime + "");
        values.put("gatewayPrimaryPids", gateway.lastQueryNumber);
        values.put("gatewayBackup", gateway.lastSentTime + "");
        values.put("gatewayBackupPids", gateway.lastSentNumber);
        values.put("authorityId", AppSession.getInstance().getCurrentUserId());
        values.put("data2",data);
        DatabaseManager.getInstance();
        SQLiteDatabase db = DatabaseManager.instance.getWritableDatabase();
        long result = db.insert("briveToManagerInChat", null, values);
        DatabaseManager.close(db, null);
        return result;
    }

    /**
     * Inserts a row for each phone number in list that has no row yet, setting only phoneNumber
     * and the current user as authorityId. Numbers that already have a row are left as they are. A
     * null list returns at once.
     */
    public static void saveNewNumbers(Collection list) {
        if (list == null) {
            return;
        }
        int currentUserId;
        SQLiteDatabase database;
        Cursor cursor;
        database = DatabaseManager.getInstance().getWritableDatabase();
        currentUserId = AppSession.getInstance().getCurrentUserId();

        // All inserts share one transaction, so a failure part way through leaves none of them in
        // the table.
        database.beginTransaction();
        cursor = null;
        try {
            PrivatePhoneItemOfMine item;
            for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
                // Each element must be a PrivatePhoneItemOfMine. Any other type throws
                // ClassCastException, which the catch below handles by rolling back the
                // transaction.
                item = (PrivatePhoneItemOfMine) iterator.next();
                // The existence check matches the phone number alone, so a row owned by another
                // user or carrying a data2 value still stops the insert.
                cursor = database.query("briveToManagerInChat", null, "phoneNumber = ? ", new String[]{item.phoneNumber}, null, null, null);
                if (cursor.getCount() == 0) {
                    ContentValues values = new ContentValues();
                    values.put("phoneNumber", item.phoneNumber);
                    values.put("authorityId", currentUserId);
                    database.insert("briveToManagerInChat", null, values);
                }
                // The cursor is closed after each item because the next iteration assigns a new
                // one.
                DatabaseManager.close(null, cursor);
            }

            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            database.endTransaction();
            DatabaseManager.close(database, cursor);
        }
    }

    /**
     * Overwrites the four gateway columns on every row with myNumber, including rows that have a
     * data2 value. It returns true when at least one row changed, and false when none matched or
     * when the arguments are rejected.
     */
    public static boolean updateGateway(BriveToGateway gateway, String myNumber) {
        if (gateway == null || StringUtil.isEmpty(myNumber))
            return false;
        SQLiteDatabase db = DatabaseManager.getInstance().getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("gatewayPrimary", gateway.lastQueryTime + "");
        values.put("gatewayPrimaryPids", gateway.lastQueryNumber);
        values.put("gatewayBackup", gateway.lastSentTime + "");
        values.put("gatewayBackupPids", gateway.lastSentNumber);

        int successCount = db.update("briveToManagerInChat", values, "phoneNumber" + " = ? ", new String[]{myNumber});
        DatabaseManager.close(db, null);
        if (successCount > 0) {
            return true;
        }
        return false;
    }

    /**
     * Like updateGateway, but only rows whose phoneNumber and data2 both match are changed.
     */
    public static boolean updateGatewayWithData(BriveToGateway gateway, String myNumber,String data) {
        if (gateway == null || StringUtil.isEmpty(myNumber))
            return false;
        SQLiteDatabase db = DatabaseManager.getInstance().getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("gatewayPrimary", gateway.lastQueryTime + "");
        values.put("gatewayPrimaryPids", gateway.lastQueryNumber);
        values.put("gatewayBackup", gateway.lastSentTime + "");
        values.put("gatewayBackupPids", gateway.lastSentNumber);

        int successCount = db.update("briveToManagerInChat", values, "phoneNumber" + " = ? and " + "data2" + " = ? ", new String[]{myNumber,data});
        DatabaseManager.close(db, null);
        if (successCount > 0) {
            return true;
        }
        return false;
    }

    /**
     * Sets the named column to content as text on every row with this phone number, without
     * checking the column name or reporting how many rows changed.
     */
    public static void updateColumn(String columnName, String content, String number) {
        SQLiteDatabase db = DatabaseManager.getInstance().getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(columnName, content);

        db.update("briveToManagerInChat", values, "phoneNumber" + " = ? ", new String[]{number});
        DatabaseManager.close(db, null);
    }
}
