/*
 * Looks up the area codes in the same city as a given area code, using a bundled SQLite file. The
 * constructor copies that file from the app assets into AppPaths.dbDir when it is absent.
 * getSameCityCodes opens the file, queries the SameCity table, splits the first non-blank match,
 * and closes the cursor and the database in its finally block, so every call opens the file again.
 */
package app.db2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Collections;
import java.util.Vector;

import app.config.AppPaths;
import app.core2.AppSession;
import app.util.PhoneUtils;
import app.util.StringHelper;

public class SameCityDb {

	/**
	 * Created lazily by getInstance; creating it is what copies the database file.
	 */
	public static SameCityDb instance;
	/**
	 * Reassigned by each openDatabase call and closed at the end of each query.
	 */
	public SQLiteDatabase database;

	public SameCityDb() {
		copyDatabaseIfMissing();
	}

	public static final void copyDatabaseIfMissing() {
		File areaDbFile = new File(AppPaths.dbDir + "us_area_code_samecity.db");
		if (!areaDbFile.exists()) {
			PhoneUtils.copyAsset(AppSession.getInstance().getContext().getAssets(), "us_area_code_samecity.db", AppPaths.dbDir + "us_area_code_samecity.db");
		}
	}

	public static SameCityDb getInstance() {
		if (instance == null) {
			instance = new SameCityDb();
		}
		return instance;
	}

	public final void closeCursor(Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
	}

	public final void closeDatabase() {
		if (database != null) {
			database.close();
		}
	}

	public final void openDatabase() {
		database = SQLiteDatabase.openOrCreateDatabase(AppPaths.dbDir + "us_area_code_samecity.db", null);
	}

	/**
	 * Returns an empty Vector when the code has no row, every match is blank, or the query throws.
	 * For example, a samecity value "212/646" gives the elements "212" and "646".
	 */
	public Vector getSameCityCodes(String str) {
		Vector codes = new Vector();
		openDatabase();
		Cursor cursor = null;
		try {
			cursor = database.query("SameCity", null, "areacode=?", new String[]{str}, null, null, null);
			if (cursor != null) {
				// the first non-blank row holds the '/'-separated same-city codes
				do {
					if (!cursor.moveToNext())
						break;
					int index = cursor.getColumnIndex("samecity");
					String sameCity = cursor.getString(index);
					if (!StringHelper.isBlank(sameCity)) {
						Collections.addAll(codes, sameCity.split("/"));
						break;
					}
				} while (true);
			} else {
				closeDatabase();
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		} finally {
			closeCursor(cursor);
			closeDatabase();
		}
		return codes;
	}
}
