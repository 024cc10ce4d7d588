package app.backup.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The cache database that carries the account's keys and passwords into a backup archive: the
 * "KeyChain" packets and the "pwdTable" users that DatabaseTransferManager.backupAll writes.
 * Opened through an ExternalDatabaseContext, it lives in the app's root folder.
 */
public class CacheDatabaseHelper extends SQLiteOpenHelper {
    public static final String dbFileName = "cache.db";
    public static final String cacheDbName = dbFileName;

    public CacheDatabaseHelper(Context context) {
        super(context, dbFileName, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists KeyChain (id integer primary key autoincrement,"
                + " Keychain_field1, Keychain_field2, Keychain_field3, Keychain_field4)");
        db.execSQL("create table if not exists pwdTable (id integer primary key autoincrement, PWD_field1, PWD_field2,"
                + " PWD_field3, PWD_field4, PWD_field5, PWD_field6, PWD_field7, PWD_field8, PWD_field9, PWD_field10,"
                + " PWD_field11, PWD_field12)");
        db.execSQL("create table if not exists localAesKey (id integer primary key autoincrement, ownerId, secondOwnerId, keyBytes)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
