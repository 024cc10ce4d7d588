/*
 * Gives the process one shared SQLiteOpenHelper for the file "BCL.db", whose version-1 schema is a
 * single table made by createTable. That table has sixteen fixed columns of mixed types, then one
 * text column for each entry of columnNames. getInstance creates the helper on first use. The
 * helper keeps one database handle in its database field, which both get methods write to.
 */
package app.backup.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.core2.AppSession;
import util.Tracer;

public abstract class BackupContentDb {
	/**
	 * Shared helper set by the first getInstance call; since it is public, code can also read or
	 * replace it directly.
	 */
	public static BackupContentOpenHelper instance;

	/**
	 * Trailing text columns in table order; appendTextColumns indexes the last entry, so this
	 * array must not be empty.
	 */
	public static final String[] columnNames = {
			"FIELD17", "FIELD18",
			"FIELD19", "FIELD20",
			"FIELD21", "FIELD22",
			"FIELD23" };

	/**
	 * Synchronized so that concurrent first calls build only one helper. A null context falls back
	 * to the session's context; otherwise the application context is kept, so the static helper
	 * holds no shorter-lived context.
	 */
	public static synchronized BackupContentOpenHelper getInstance(Context context) {
		if (instance == null) {
			Context appContext;
			if (context == null) {
				appContext = AppSession.getInstance().getContext();
			} else {
				appContext = context.getApplicationContext();
			}
			instance = new BackupContentOpenHelper(appContext);
		}
		return instance;
	}

	public static class BackupContentOpenHelper extends
			SQLiteOpenHelper {

		public SQLiteDatabase database = null;
		public Context context;

		public BackupContentOpenHelper(Context context) {
			super(context, "BCL.db", null, 1);
			this.context = context;
		}

		@Override
		public synchronized SQLiteDatabase getReadableDatabase() {
			// Replaces the cached handle on every call, so getWritableDatabase later returns
			// whichever handle was stored last.
			database = super.getReadableDatabase();
			return database;
		}

		@Override
		public synchronized SQLiteDatabase getWritableDatabase() {
			// Opens only while nothing is cached; after that the same handle is returned.
			if (database == null)
				database = super.getWritableDatabase();
			return database;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Tracer.info("BCLDatabaseManager", "onCreate");
			createTable(db, "BackupContentList");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only logs; no schema change is applied here.
			Tracer.info("BCLDatabaseManager", "onUpgrade");
		}
	}

	/**
	 * A null cursor is ignored, so callers can pass one that was never opened.
	 */
	public static void closeCursor(SQLiteDatabase db, Cursor cursor) {
		if (null != cursor)
			cursor.close();
	}

	/**
	 * The table name is concatenated into the SQL as is. Each fixed column ends with a comma, and
	 * appendTextColumns closes the list, giving "create table if not exists BackupContentList
	 * (FIELD1 integer,...,FIELD23 text) ".
	 */
	public static void createTable(SQLiteDatabase db, String table) {
		StringBuffer sb = new StringBuffer();
		sb.append("create table if not exists " + table);
		sb.append(" (");
		sb.append("FIELD1");
		sb.append(" integer,");
		sb.append("FIELD2");
		sb.append(" text,");
		sb.append("FIELD3");
		sb.append(" text,");
		sb.append("FIELD4");
		sb.append(" bigint,");
		sb.append("FIELD5");
		sb.append(" integer,");
		sb.append("FIELD6");
		sb.append(" integer,");
		sb.append("FIELD7");
		sb.append(" text,");
		sb.append("FIELD8");
		sb.append(" integer,");
		sb.append("FIELD9");
		sb.append(" integer,");
		sb.append("FIELD10");
		sb.append(" integer,");
		sb.append("FIELD11");
		sb.append(" integer,");
		sb.append("FIELD12");
		sb.append(" text,");
		sb.append("FIELD13");
		sb.append(" double,");
		sb.append("FIELD14");
		sb.append(" text,");
		sb.append("FIELD15");
		sb.append(" text,");
		sb.append("FIELD16");
		sb.append(" text,");
		appendTextColumns(sb);
		db.execSQL(sb.toString());
	}

	/**
	 * Every name but the last gets " text,", and the last gets " text) " to close the column list.
	 * With these seven names, FIELD17 through FIELD22 end in commas and FIELD23 closes the
	 * parenthesis.
	 */
	public static void appendTextColumns(StringBuffer sBuilder) {
		for (int i = 0; i < columnNames.length - 1; i++) {
			sBuilder.append(columnNames[i]);
			sBuilder.append(" text,");
		}
		sBuilder.append(columnNames[columnNames.length - 1]);
		sBuilder.append(" text) ");
	}
}
