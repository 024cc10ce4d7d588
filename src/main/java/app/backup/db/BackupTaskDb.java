/*
 * Gives the process one shared SQLiteOpenHelper for "BTL_2015.db", whose version-1 schema is the
 * fixed table BackupTaskList. That table has ten typed columns, then thirteen text columns from
 * columnNames. getInstance creates the helper lazily. The helper caches one database handle that
 * both get methods set.
 */
package app.backup.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.core2.AppSession;
import util.Tracer;

public abstract class BackupTaskDb {
	/**
	 * Lazily created shared helper; being public, it can be replaced from outside getInstance.
	 */
	public static BackupTaskOpenHelper instance;

	/**
	 * Text columns FIELD11 to FIELD23, appended in this order after the ten typed ones; must hold
	 * at least one name.
	 */
	public static final String[] columnNames = {
			"FIELD11", "FIELD12",
			"FIELD13", "FIELD14",
			"FIELD15", "FIELD16",
			"FIELD17", "FIELD18",
			"FIELD19", "FIELD20",
			"FIELD21", "FIELD22",
			"FIELD23" };

	/**
	 * Synchronized lazy creation. A null context uses the session's context, and any other context
	 * is reduced to its application context before being stored statically.
	 */
	public static synchronized BackupTaskOpenHelper getInstance(Context context) {
		if (instance == null) {
			Context appContext;
			if (context == null) {
				appContext = AppSession.getInstance().getContext();
			} else {
				appContext = context.getApplicationContext();
			}
			instance = new BackupTaskOpenHelper(appContext);
		}
		return instance;
	}

	public static class BackupTaskOpenHelper extends SQLiteOpenHelper {

		public SQLiteDatabase database = null;
		public Context context;

		public BackupTaskOpenHelper(Context context) {
			super(context, "BTL_2015.db", null, 1);
			this.context = context;
		}

		@Override
		public synchronized SQLiteDatabase getReadableDatabase() {
			// Overwrites the cached handle on each call, and getWritableDatabase then returns that
			// handle.
			database = super.getReadableDatabase();
			return database;
		}

		@Override
		public synchronized SQLiteDatabase getWritableDatabase() {
			// Opens once; every later call returns the cached handle.
			if (database == null)
				database = super.getWritableDatabase();
			return database;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Tracer.info("BTLDatabaseManager", "onCreate");
			// Unlike the content database, the table name is fixed inside createTable.
			createTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Logging only; no migration runs.
			Tracer.info("BTLDatabaseManager", "onUpgrade");
		}
	}

	public static void closeCursor(SQLiteDatabase db, Cursor cursor) {
		if (null != cursor)
			cursor.close();
	}

	/**
	 * Builds "create table if not exists BackupTaskList (FIELD1 integer,...,FIELD10 text," and
	 * lets appendTextColumns finish the statement. Because of "if not exists", an existing table
	 * is left unchanged.
	 */
	public static void createTable(SQLiteDatabase db) {
		StringBuffer sBuilder = new StringBuffer();
		sBuilder.append("create table if not exists BackupTaskList");
		sBuilder.append(" (");
		sBuilder.append("FIELD1");
		sBuilder.append(" integer,");
		sBuilder.append("FIELD2");
		sBuilder.append(" text,");
		sBuilder.append("FIELD3");
		sBuilder.append(" text,");
		sBuilder.append("FIELD4");
		sBuilder.append(" text,");
		sBuilder.append("FIELD5");
		sBuilder.append(" integer,");
		sBuilder.append("FIELD6");
		sBuilder.append(" bigint,");
		sBuilder.append("FIELD7");
		sBuilder.append(" double,");
		sBuilder.append("FIELD8");
		sBuilder.append(" double,");
		sBuilder.append("FIELD9");
		sBuilder.append(" integer,");
		sBuilder.append("FIELD10");
		sBuilder.append(" text,");
		appendTextColumns(sBuilder);
		db.execSQL(sBuilder.toString());
	}

	/**
	 * Appends all names except the last with " text,", then the last with " text) ". For example,
	 * FIELD23 ends the thirteen-column run and closes the parenthesis.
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
