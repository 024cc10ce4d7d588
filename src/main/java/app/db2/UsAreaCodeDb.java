/*
 * Looks up the area codes near a given area code, using a bundled SQLite file. The constructor
 * copies that file from the app assets into AppPaths.dbDir when it is absent. getNearbyCodes opens
 * the file, queries usAreaCodeNearbyList, splits the first non-blank match, and closes the cursor
 * and the database in its finally block, so each lookup opens the file anew.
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

public class UsAreaCodeDb {

	/**
	 * Created lazily by getInstance; creating it is what copies the database file.
	 */
	public static UsAreaCodeDb instance;
	/**
	 * Reassigned by each openDatabase call and closed after each lookup.
	 */
	public SQLiteDatabase database;

	public UsAreaCodeDb() {
		copyDatabaseIfMissing();
	}

	public static final void copyDatabaseIfMissing() {
		File areaDbFile = new File(AppPaths.dbDir + "us_area_code.db");
		if (!areaDbFile.exists()) {
			PhoneUtils.copyAsset(AppSession.getInstance().getContext().getAssets(), "us_area_code.db", AppPaths.dbDir + "us_area_code.db");
		}
	}

	public static UsAreaCodeDb getInstance() {
		if (instance == null) {
			instance = new UsAreaCodeDb();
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
		database = SQLiteDatabase.openOrCreateDatabase(AppPaths.dbDir + "us_area_code.db", null);
	}

	/**
	 * Returns an empty Vector when the code has no row, every match is blank, or the query throws.
	 * For example, a nearByCode value "201/973" gives the elements "201" and "973".
	 */
	public Vector getNearbyCodes(String str) {
		Vector codes = new Vector();
		openDatabase();
		Cursor cursor = null;
		try {
			cursor = database.query("usAreaCodeNearbyList", null, "areaCode=?", new String[]{str}, null, null, null);
			if (cursor != null) {
				// the first non-blank row holds the '/'-separated nearby codes
				do {
					if (!cursor.moveToNext())
						break;
					int index = cursor.getColumnIndex("nearByCode");
					String nearByCode = cursor.getString(index);
					if (!StringHelper.isBlank(nearByCode)) {
						Collections.addAll(codes, nearByCode.split("/"));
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
