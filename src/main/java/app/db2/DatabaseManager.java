package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ws.cysano.im.ui.KexinApp;

/**
 * The app's one SQLite database. The DAOs reach the shared helper through any of the static
 * fields below (they all hold the same object) after one of the init methods has created it.
 * The helper keeps one connection open for the whole process, so the close methods only close
 * the cursor and leave the database open for the next caller.
 */
public class DatabaseManager extends SQLiteOpenHelper {
    public static final String DB_NAME = "kexin.db";
    public static final int DB_VERSION = 1;

    public static DatabaseManager instance;
    public static DatabaseManager helper;
    public static DatabaseManager dbHelper;
    public static DatabaseManager databaseHelper;

    /** Full path of the database file, set once the helper exists. */
    public static String mainDbName;
    public static String defaultDbName;
    /** Key of the signed-in user's data, used to name restored backups. */
    public static String userKey;
    public static boolean offlineSyncPending;

    /** Column names of the "purchase" table. */
    public static final class PurchaseColumns {
        public static final String updateTime = "update_time";
        public static final String extra = "extra";
        public static final String payType = "pay_type";
        public static final String payAccount = "pay_account";
        public static final String bizExtra1 = "biz_extra1";
        public static final String bizExtra2 = "biz_extra2";
    }

    public DatabaseManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : Schema.TABLES) {
            db.execSQL(Schema.typed(sql));
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Closes the open connection; the next getWritableDatabase opens a fresh one. */
    public void reset() {
        close();
    }

    public static synchronized DatabaseManager getInstance(Context context) {
        if (instance == null) {
            if (context == null) {
                context = KexinApp.getInstance();
            }
            DatabaseManager manager = new DatabaseManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
            instance = helper = dbHelper = databaseHelper = manager;
            mainDbName = defaultDbName = context.getDatabasePath(DB_NAME).getPath();
        }
        return instance;
    }

    public static DatabaseManager getInstance() {
        return getInstance(null);
    }

    public static DatabaseManager init(Context context) {
        return getInstance(context);
    }

    public static DatabaseManager initInstance(Context context) {
        return getInstance(context);
    }

    public static DatabaseManager initHelper(Context context) {
        return getInstance(context);
    }

    public static DatabaseManager getHelper(Context context) {
        return getInstance(context);
    }

    public static DatabaseManager getOrCreate(Context context) {
        return getInstance(context);
    }

    public static DatabaseManager openWithContext(Context context) {
        return getInstance(context);
    }

    public static DatabaseManager openDefault() {
        return getInstance(null);
    }

    public static DatabaseManager ensureInitialized() {
        return getInstance(null);
    }

    public static DatabaseManager ensureInstance() {
        return getInstance(null);
    }

    public static DatabaseManager ensureHelper() {
        return getInstance(null);
    }

    /** Closes the cursor; the shared database stays open (see the class comment). */
    public static void close(SQLiteDatabase db, Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    public static void closeDatabase(SQLiteDatabase db, Cursor cursor) {
        close(db, cursor);
    }

    public static void closeQuietly(SQLiteDatabase db, Cursor cursor) {
        try {
            close(db, cursor);
        } catch (Exception ignored) {
        }
    }

    public static void closeResources(SQLiteDatabase db, Cursor cursor) {
        close(db, cursor);
    }

    public static void release(SQLiteDatabase db, Cursor cursor) {
        close(db, cursor);
    }

    /** Closes the shared helper itself; the next init opens it again. */
    public static synchronized void closeDatabase(Context context) {
        if (instance != null) {
            instance.close();
        }
    }

    /** Drops the helper and deletes the database file, as when an account is removed. */
    public static synchronized void deleteDatabases(Context context) {
        closeDatabase(context);
        instance = helper = dbHelper = databaseHelper = null;
        context.deleteDatabase(DB_NAME);
    }

    /** Drops the helper and deletes every database file of the app, as when all data is wiped. */
    public static synchronized void deleteDatabaseFiles(Context context) {
        deleteDatabases(context);
        for (String name : context.databaseList()) {
            context.deleteDatabase(name);
        }
    }

    /** Opens the database again after deleteDatabases, creating empty tables. */
    public static void reopenDatabases(Context context) {
        getInstance(context).getWritableDatabase();
    }

    /** Records one event with its value in the "eventlog" table. */
    public static void saveLog(String event, String value) {
        ContentValues cv = new ContentValues();
        cv.put("event", event);
        cv.put("value", value);
        cv.put("time", System.currentTimeMillis());
        getInstance(null).getWritableDatabase().insert("eventlog", null, cv);
    }
}
