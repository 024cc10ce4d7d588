/*
 * Reads and writes rows of the password table in the database that DbManager.openTempDb opens,
 * encrypting title and time text with SegmentedFileCrypto under a numeric index that is also
 * stored in password_field4. savePasswordItem takes its new id from getMaxPasswordId, turns the
 * item's times into text with formatTimestamp and encrypts them. getPasswordItems decrypts the
 * same columns with the stored index and turns the text back into milliseconds with
 * parseTimestamp. Icon names are stored as numeric ids through the map PasswordIcons.buildIconMap
 * returns. Each method opens and closes its own database handle.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.data.BidirectionalMap;
import app.crypto3.SegmentedFileCrypto;
import app.db2.DatabaseManager;
import app.packet.Size2;
import app.storage2.PasswordIcons;
import app.util.CMTracer;
import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;

public abstract class PasswordTableOperation {

    /**
     * Tries the format with seconds first and falls back to the one without, so text with no
     * seconds part still parses, to the start of its minute. The result is epoch milliseconds read
     * in the default time zone, or -1 when neither format matches; getPasswordItems checks for
     * that -1.
     */
    public static long parseTimestamp(String timestamp) {
        DateFormat formatFull = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        DateFormat formatShort = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        Date date = null;
        try {
            date = formatFull.parse(timestamp);
        } catch (ParseException ignored) {
            try {
                date = formatShort.parse(timestamp);
            } catch (ParseException e2) {
                e2.printStackTrace();
            }
        }
        return (date != null) ? date.getTime() : -1L;
    }

    /**
     * Uses the same full pattern that parseTimestamp tries first, so the two round-trip at second
     * precision. Milliseconds are dropped: inputs of 1000 and 1999 ms format to the same text.
     */
    public static String formatTimestamp(long milliseconds) {
        try {
            Date date = new Date(milliseconds);
            DateFormat formatFull = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            return formatFull.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds one PasswordItem per row of the password table, with no filter or ordering. item.type
     * must be read before the decryption calls because it is the index they use.
     */
    public static ArrayList getPasswordItems(Context context, String realPasswrod) {
        ArrayList itemList = new ArrayList();
        SQLiteDatabase sqd = DbManager.getInstance().openTempDb(realPasswrod);
        String sql = "select * from password";
        Cursor cursor = sqd.rawQuery(sql, null);

        while (cursor.moveToNext()) {
            PasswordItem item = new PasswordItem();
            item.itemId = cursor.getInt(cursor.getColumnIndex("password_field1"));
            item.categoryId = cursor.getInt(cursor.getColumnIndex("password_field2"));

            SegmentedFileCrypto segmentedFileCrypto = new SegmentedFileCrypto();

            item.spare1 = cursor.getInt(cursor.getColumnIndex("password_field11"));
            item.type = cursor.getInt(cursor.getColumnIndex("password_field4"));

            item.title = segmentedFileCrypto.decryptTextWithIndex(cursor.getString(cursor.getColumnIndex("password_field3")), item.type);

            String createdTime = segmentedFileCrypto.decryptTextWithIndex(cursor.getString(cursor.getColumnIndex("password_field16")), item.type);

            long cMTime = parseTimestamp(createdTime);

            String updatedTime = segmentedFileCrypto.decryptTextWithIndex(cursor.getString(cursor.getColumnIndex("password_field17")), item.type);

            long uMTime = parseTimestamp(updatedTime);

            // A time that fails to decrypt into a parsable string is replaced by the current time,
            // so every item gets a usable value.
            if (cMTime == -1) {
                cMTime = System.currentTimeMillis();
            }
            if (uMTime == -1) {
                uMTime = System.currentTimeMillis();
            }

            item.createdTime = cMTime;
            item.updatedTime = uMTime;

            int icon = cursor.getInt(cursor.getColumnIndex("password_field8"));

            // The id-to-name map is rebuilt for each row and turns the stored icon id back into
            // the name that savePasswordItem mapped to an id.
            BidirectionalMap map = PasswordIcons.buildIconMap(context);

            item.iconName = map.getNameById(icon);

            itemList.add(item);
        }
        DbManager.closeQuietly(sqd, cursor);
        return itemList;
    }

    /**
     * Returns the next free password id, or -1 on failure.
     */
    public static final int getMaxPasswordId(Context context, String dbName) {
        int returnValue;
        SQLiteDatabase sqd = DbManager.getInstance().openTempDb(dbName);
        Cursor cursor = null;
        try {
            // The result is the largest id plus one. For stored ids 3 and 7, max is 7 and the
            // method returns 8.
            String sql = "select max(password_field1) from password";
            cursor = sqd.rawQuery(sql, null);
            // A null cursor is treated as an empty table, whose first id is 1.
            if (cursor == null) {
                return 1;
            }

            int maxId = -1;
            if (cursor.moveToNext()) {
                maxId = cursor.getInt(0);
                maxId++;
            }
            return maxId;
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("ExternalPMPasswordTableOperation", " queryPMPasswordPhotoItemMaxPhotoId == " + e.getMessage());

            returnValue = -1;
        } finally {
            DatabaseManager.closeQuietly(sqd, cursor);
        }
        return returnValue;
    }

    /**
     * The id is computed through a separate open of the same database before this transaction
     * starts. That id is returned on success, and -1 is returned when the database cannot be
     * opened or the insert throws. size2.width goes to password_field2, which getPasswordItems
     * reads as categoryId.
     */
    public static int savePasswordItem(Context context, PasswordItem item, String dbName, int spare1, String updateTime, String createTime, Size2 size2) {

        int maxId = getMaxPasswordId(context, dbName);

        SQLiteDatabase sqd = DbManager.getInstance().openTempDb(dbName);
        if (null == sqd) {
            return -1;
        }

        sqd.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("password_field1", maxId);
            values.put("password_field2", size2.width);

            SegmentedFileCrypto segmentedFileCrypto = new SegmentedFileCrypto();
            BidirectionalMap map = PasswordIcons.buildIconMap(context);

            // The height is the encryption index and is also stored in password_field4, which
            // getPasswordItems reads as the type and uses as the decryption index, so the two must
            // stay equal.
            // The caller's item carries its title in note (see queryAllChildPasswords).
            values.put("password_field3", segmentedFileCrypto.encryptTextWithIndex(item.note, size2.height));
            values.put("password_field4", size2.height);
            values.put("password_field8", map.getIdByName(item.iconName));
            values.put("password_field11", spare1);
            // The createTime and updateTime arguments are stored as given in password_field13 and
            // password_field15. getPasswordItems reads its times only from the encrypted
            // password_field16 and password_field17.
            values.put("password_field13", createTime);
            values.put("password_field15", updateTime);


            SegmentedFileCrypto segmentedFileCrypto2 = new SegmentedFileCrypto();

            // The item's own times are formatted and then encrypted under the same index as the
            // title, so one stored type value decrypts all three columns.
            String cString = formatTimestamp(item.createdTime);
            String uString = formatTimestamp(item.updatedTime);

            cString = segmentedFileCrypto2.encryptTextWithIndex(cString, size2.height);
            uString = segmentedFileCrypto2.encryptTextWithIndex(uString, size2.height);

            values.put("password_field16", cString);
            values.put("password_field17", uString);

            sqd.insert("password", null, values);
            sqd.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            sqd.endTransaction();
            DbManager.closeQuietly(sqd, null);
        }

        return maxId;
    }

}
