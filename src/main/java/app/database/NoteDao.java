/*
 * Copies note records between two tables, using PhoneRecord as the carrier: the note table of a
 * friend database and noteTable of a temp database. insertNote first calls isNoteExists, which
 * opens and closes its own handle, so a record whose areaCode already appears as content is not
 * inserted again. loadNotes reads noteTable rows and passes each Note_field2 text through
 * SecureFileStore.encryptTextById keyed by Note_field4. insertNoteTableRow writes noteTable rows
 * with no duplicate check.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import app.chat.media.DateUtil;
import app.crypto3.SecureFileStore;
import app.data.PhoneRecord;
import app.util.CMTracer;

public abstract class NoteDao {
    /**
     * Matches any row whose content equals the note. Because "" + note turns a null note into the
     * text "null", a null note matches rows holding that literal text.
     */
    public static boolean isNoteExists(Context context, String note, String name) {
        SQLiteDatabase database = DbManager.getInstance().openFriendDb(name);
        Cursor cursor = database.query("note", null,
                new StringBuffer().append("content").append("  = ? ").toString(), new String[]{"" + note}, null,
                null, null);
        if (cursor != null) {
            if (cursor.getCount() >= 1) {
                DbManager.closeQuietly(database, cursor);
                return true;
            }
        }
        DbManager.closeQuietly(database, cursor);
        return false;
    }

    public static ArrayList loadNotes(Context context, String databaseName) {
        ArrayList notes = new ArrayList();
        SQLiteDatabase database = DbManager.getInstance().openTempDb(databaseName);
        Cursor cursor = database.rawQuery("select * from noteTable ", null);
        PhoneRecord phoneRecord;
        while (cursor.moveToNext()) {
            SecureFileStore fileStore = new SecureFileStore();
            phoneRecord = new PhoneRecord();
            phoneRecord.phoneType = cursor.getInt(cursor.getColumnIndex("Note_field1"));
            // Note_field3 is read as a double and turned into text, so a stored 1500 becomes
            // "1500.0".
            phoneRecord.phoneNumber = String.valueOf(cursor.getDouble(cursor.getColumnIndex("Note_field3")));
            phoneRecord.areaCode = cursor.getString(cursor.getColumnIndex("Note_field2"));
            phoneRecord.expiryDays = cursor.getInt(cursor.getColumnIndex("Note_field4"));

            // The Note_field2 text is replaced by its encryptTextById result, using the record's
            // expiryDays as the id.
            phoneRecord.areaCode = fileStore.encryptTextById(phoneRecord.areaCode, phoneRecord.expiryDays);
            notes.add(phoneRecord);
        }
        DbManager.closeQuietly(database, cursor);
        return notes;
    }

    public static boolean insertNote(Context context, PhoneRecord phoneRecord, String name) {
        if ((phoneRecord == null) || (context == null)) {
            return false;
        }
        // Compares areaCode against the content column, which is where areaCode is stored below.
        if (isNoteExists(context, phoneRecord.areaCode, name)) {
            return false;
        }
        ContentValues contentValue = new ContentValues();
        contentValue.put("timeStamp", DateUtil.epochToDate(phoneRecord.phoneNumber));
        contentValue.put("title", phoneRecord.countryCode);
        contentValue.put("content", phoneRecord.areaCode);
        contentValue.put("path", phoneRecord.remark);
        contentValue.put("authorityID", Integer.valueOf(phoneRecord.expiryDays));
        SQLiteDatabase database = DbManager.getInstance().openFriendDb(name);
        if (database == null) {
            return false;
        }
        try {
            // Returns true whenever insert does not throw, even if result is -1; the result only
            // goes to the trace log.
            long result = database.insert("note", null, contentValue);
            CMTracer.info("ExternalNoteTableOperation", "insert note result :" + result);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            DbManager.closeQuietly(database, null);
        }
    }

    public static boolean insertNoteTableRow(Context context, PhoneRecord phoneRecord, String name) {
        if ((phoneRecord == null) || (context == null)) {
            return false;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("Note_field1", Integer.valueOf(phoneRecord.phoneType));
        // Writes noteTable only, so calling twice with the same record stores two rows whenever
        // the table allows it.
        contentValues.put("Note_field3", DateUtil.toEpochSeconds(phoneRecord.phoneNumber));
        contentValues.put("Note_field2", phoneRecord.areaCode);
        contentValues.put("Note_field4", Integer.valueOf(phoneRecord.expiryDays));
        SQLiteDatabase database = DbManager.getInstance().openTempDb(name);
        if (database == null) {
            return false;
        }
        try {
            database.insert("noteTable", null, contentValues);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            DbManager.closeQuietly(database, null);
        }
    }
}
