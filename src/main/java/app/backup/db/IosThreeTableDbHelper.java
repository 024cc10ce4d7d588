/*
 * Defines the layout of an SQLite database kept at a caller-supplied path with three fixed-column
 * tables: messages, file transfers and SMS records. The helper creates all three on the first open
 * of a new file. Each static create method builds a "create table if not exists" statement under a
 * table name chosen by the caller, executes it on the database it is handed, and logs the full
 * SQL. Because those methods are static and take any table name, the same layouts can also be
 * built in a database this helper did not open. The schema version is 1, and upgrades change
 * nothing.
 */
package app.backup.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.util.CMTracer;

public class IosThreeTableDbHelper extends SQLiteOpenHelper {
    /**
     * Public and not final, so code can change it before a helper is constructed; the constructor
     * reads it once and passes it to SQLiteOpenHelper.
     */
    public static int DATABASE_VERSION = 1;

    /**
     * The database file is not opened here; SQLiteOpenHelper opens or creates it on the first
     * getWritableDatabase or getReadableDatabase call, which is when onCreate can run. The null
     * factory selects the default cursor type.
     */
    public IosThreeTableDbHelper(Context context, String databasePath) {
        super(context, databasePath, null, DATABASE_VERSION);
    }

    /**
     * Builds a 40-column table whose key is MSG_field16, an autoincrementing integer, although it
     * is declared first. Fields 5, 11, 27 to 30, 32 to 35 and 38 to 40 are text, fields 15 and 36
     * are double, and the rest are integer.
     */
    public static void createMsgTable(SQLiteDatabase db, String tableName) {
        StringBuffer createTable = new StringBuffer();
        // The name is concatenated without quoting, so it must be a plain SQL identifier. Because
        // of "if not exists", a table that already has this name is kept with its old columns and
        // the call does nothing.
        createTable.append("create table if not exists " + tableName);
        createTable.append(" (");
        createTable.append("MSG_field16");
        createTable.append(" integer primary key autoincrement,");
        createTable.append("MSG_field2");
        createTable.append(" integer ,");
        createTable.append("MSG_field1");
        createTable.append(" integer,");
        createTable.append("MSG_field3");
        createTable.append(" integer,");
        createTable.append("MSG_field4");
        createTable.append(" integer,");
        createTable.append("MSG_field5");
        createTable.append(" text,");
        createTable.append("MSG_field6");
        createTable.append(" integer,");
        createTable.append("MSG_field7");
        createTable.append(" integer,");
        createTable.append("MSG_field8");
        createTable.append(" integer,");
        createTable.append("MSG_field9");
        createTable.append(" integer,");
        createTable.append("MSG_field10");
        createTable.append(" integer,");
        createTable.append("MSG_field11");
        createTable.append(" text,");
        createTable.append("MSG_field12");
        createTable.append(" integer,");
        createTable.append("MSG_field13");
        createTable.append(" integer,");
        createTable.append("MSG_field14");
        createTable.append(" integer,");
        createTable.append("MSG_field15");
        createTable.append(" double,");
        createTable.append("MSG_field17");
        createTable.append(" integer,");
        createTable.append("MSG_field18");
        createTable.append(" integer,");
        createTable.append("MSG_field19");
        createTable.append(" integer,");
        createTable.append("MSG_field20");
        createTable.append(" integer,");
        createTable.append("MSG_field21");
        createTable.append(" integer,");
        createTable.append("MSG_field22");
        createTable.append(" integer,");
        createTable.append("MSG_field23");
        createTable.append(" integer,");
        createTable.append("MSG_field24");
        createTable.append(" integer,");
        createTable.append("MSG_field25");
        createTable.append(" integer,");
        createTable.append("MSG_field26");
        createTable.append(" integer,");
        createTable.append("MSG_field27");
        createTable.append(" text,");
        createTable.append("MSG_field28");
        createTable.append(" text,");
        createTable.append("MSG_field29");
        createTable.append(" text,");
        createTable.append("MSG_field30");
        createTable.append(" text,");
        createTable.append("MSG_field31");
        createTable.append(" integer,");
        createTable.append("MSG_field32");
        createTable.append(" text,");
        createTable.append("MSG_field33");
        createTable.append(" text,");
        createTable.append("MSG_field34");
        createTable.append(" text,");
        createTable.append("MSG_field35");
        createTable.append(" text,");
        createTable.append("MSG_field36");
        createTable.append(" double,");
        createTable.append("MSG_field37");
        createTable.append(" integer,");
        createTable.append("MSG_field38");
        createTable.append(" text,");
        createTable.append("MSG_field39");
        createTable.append(" text,");
        createTable.append("MSG_field40");
        createTable.append(" text)");
        // execSQL throws on malformed SQL, so the log line below runs only after the table exists
        // or was already there.
        db.execSQL(createTable.toString());
        CMTracer.info("SdCardMsgIosThreeTableDBHelper", "createIosMsgTable:" + createTable.toString());
    }

    /**
     * Builds a 30-column table with no autoincrement key: fields 9, 10 and 26 to 30 are text, 15
     * is float, 18 is double and the rest are integer.
     */
    public static void createFileTable(SQLiteDatabase db, String tableName) {
        StringBuffer createTable = new StringBuffer();
        createTable.append("create table if not exists " + tableName);
        createTable.append(" (");
        createTable.append("Transfer_field1");
        createTable.append(" integer,");
        createTable.append("Transfer_field2");
        createTable.append(" integer,");
        createTable.append("Transfer_field3");
        createTable.append(" integer,");

        createTable.append("Transfer_field4");
        createTable.append(" integer,");
        createTable.append("Transfer_field5");
        createTable.append(" integer,");
        createTable.append("Transfer_field6");
        createTable.append(" integer,");
        createTable.append("Transfer_field7");
        createTable.append(" integer,");
        createTable.append("Transfer_field8");
        createTable.append(" integer,");
        createTable.append("Transfer_field9");
        createTable.append(" text,");
        createTable.append("Transfer_field10");
        createTable.append(" text,");
        createTable.append("Transfer_field11");
        createTable.append(" integer,");
        createTable.append("Transfer_field12");
        createTable.append(" integer,");
        createTable.append("Transfer_field13");
        createTable.append(" integer,");
        createTable.append("Transfer_field14");
        createTable.append(" integer,");
        createTable.append("Transfer_field15");
        createTable.append(" float,");
        createTable.append("Transfer_field16");
        createTable.append(" integer,");
        createTable.append("Transfer_field17");
        createTable.append(" integer,");
        createTable.append("Transfer_field18");
        createTable.append(" double,");
        createTable.append("Transfer_field19");
        createTable.append(" integer,");
        createTable.append("Transfer_field20");
        createTable.append(" integer,");
        createTable.append("Transfer_field21");
        createTable.append(" integer,");
        createTable.append("Transfer_field22");
        createTable.append(" integer,");
        createTable.append("Transfer_field23");
        createTable.append(" integer,");
        createTable.append("Transfer_field24");
        createTable.append(" integer,");
        createTable.append("Transfer_field25");
        createTable.append(" integer,");
        createTable.append("Transfer_field26");
        createTable.append(" text,");
        createTable.append("Transfer_field27");
        createTable.append(" text,");
        createTable.append("Transfer_field28");
        createTable.append(" text,");
        createTable.append("Transfer_field29");
        createTable.append(" text,");
        createTable.append("Transfer_field30");
        createTable.append(" text,");
        // This table constraint follows the last column, which is why that column ends with a
        // comma. It makes the pair (Transfer_field4, Transfer_field6) unique, so a second row with
        // the same pair fails on a plain insert.
        createTable.append(" primary key ( ");
        createTable.append("Transfer_field4");
        createTable.append(",");
        createTable.append("Transfer_field6");
        createTable.append(" ))");
        db.execSQL(createTable.toString());
        CMTracer.info("SdCardMsgIosThreeTableDBHelper", "createIosFileTable:" + createTable.toString());
    }

    /**
     * Builds a 31-column table, SMS_field0 to SMS_field30, with no declared key. Rows therefore
     * get only SQLite's implicit rowid, and duplicate rows are accepted. Fields 2 to 4 and 10 to
     * 21 are text, field 5 is double, and the rest are integer.
     */
    public static void createSmsTable(SQLiteDatabase db, String tableName) {
        StringBuffer createTable = new StringBuffer();
        createTable.append("create table if not exists " + tableName);
        createTable.append(" (");
        createTable.append("SMS_field0");
        createTable.append(" integer,");
        createTable.append("SMS_field1");
        createTable.append(" integer,");
        createTable.append("SMS_field2");
        createTable.append(" text,");
        createTable.append("SMS_field3");
        createTable.append(" text,");
        createTable.append("SMS_field4");
        createTable.append(" text,");
        createTable.append("SMS_field5");
        createTable.append(" double,");
        createTable.append("SMS_field6");
        createTable.append(" integer,");
        createTable.append("SMS_field7");
        createTable.append(" integer,");
        createTable.append("SMS_field8");
        createTable.append(" integer,");
        createTable.append("SMS_field9");
        createTable.append(" integer,");
        createTable.append("SMS_field10");
        createTable.append(" text,");
        createTable.append("SMS_field11");
        createTable.append(" text,");
        createTable.append("SMS_field12");
        createTable.append(" text,");
        createTable.append("SMS_field13");
        createTable.append(" text,");
        createTable.append("SMS_field14");
        createTable.append(" text,");
        createTable.append("SMS_field15");
        createTable.append(" text,");
        createTable.append("SMS_field16");
        createTable.append(" text,");
        createTable.append("SMS_field17");
        createTable.append(" text,");
        createTable.append("SMS_field18");
        createTable.append(" text,");
        createTable.append("SMS_field19");
        createTable.append(" text,");
        createTable.append("SMS_field20");
        createTable.append(" text,");
        createTable.append("SMS_field21");
        createTable.append(" text,");
        createTable.append("SMS_field22");
        createTable.append(" integer,");
        createTable.append("SMS_field23");
        createTable.append(" integer,");
        createTable.append("SMS_field24");
        createTable.append(" integer,");
        createTable.append("SMS_field25");
        createTable.append(" integer,");
        createTable.append("SMS_field26");
        createTable.append(" integer,");
        createTable.append("SMS_field27");
        createTable.append(" integer,");
        createTable.append("SMS_field28");
        createTable.append(" integer,");
        createTable.append("SMS_field29");
        createTable.append(" integer,");
        createTable.append("SMS_field30");
        // The last column closes the parenthesis itself, so no trailing comma is left before it.
        createTable.append(" integer)");
        db.execSQL(createTable.toString());
        CMTracer.info("SdCardMsgIosThreeTableDBHelper", "createIosSMSTable:" + createTable.toString());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only for a file with no stored version. Tables are created
        // in the order message, filetransfer, sms. An exception is printed and rethrown, so the
        // creation is rolled back, the file is not stamped with DATABASE_VERSION, and this method
        // runs again on the next open.
        try {
            createMsgTable(db, "message");
            createFileTable(db, "filetransfer");
            createSmsTable(db, "sms");
        } catch (Exception e) {
            e.printStackTrace();
            // This rethrow compiles without a throws clause because the try body can throw only
            // unchecked exceptions, such as SQLException from execSQL.
            throw e;
        }
    }


    /**
     * Raising DATABASE_VERSION only stamps the existing file with the new number; no table is
     * altered, added or dropped here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
