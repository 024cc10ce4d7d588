/*
 * Answers lookups about country and area codes from a SQLite file bundled in the app's assets.
 * Construction, done through getInstance, deletes a file named country_code.db from the database
 * directory and copies the bundled file there. Every query method then opens that copy into the
 * shared database field and reads rows of tb_private_code into CodeBean objects, with state stored
 * in pinCode and area in codeNote. It closes the cursor and database in a finally block. Errors
 * are printed and swallowed, so callers get an empty or partial list, or false, instead of an
 * exception. isCanadaAreaCode uses a fixed list and never reads the database.
 */
package app.db2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;

import app.config.AppPaths;
import app.core2.AppSession;
import app.locale.RandomFreeTrialNumberManager;
import app.util.PhoneUtils;
import app.util.StringHelper;
import telvivex.adapter.PrivateRegionAdapter.RegionItem;
import ws.cysano.im.telvivex.bean.CodeBean;

/**
 * 此类用来查询和国家编码有关的信息
 */
public class CountryCodeDatabase {
	/**
	 * The asset name and the on-disk file name are the same, so openDatabase reads exactly the
	 * file that copyFromAssets writes.
	 */
	private static final String DATABASE_FILE = "country_code_2002008.db";
	private static final String TABLE_COUNTRY_CODE = "tb_private_code";
	/**
	 * Set lazily by getInstance; while it holds an object, later calls reuse it and the asset is
	 * not copied again.
	 */
	public static CountryCodeDatabase instance;
	/**
	 * Each openDatabase call replaces this, and each query method closes it at the end, so it is
	 * only open while a query method runs.
	 */
	public SQLiteDatabase database;

	public CountryCodeDatabase() {
		// The copy is made on construction, before any query can call openDatabase on the copied
		// file.
		copyFromAssets();
	}

	/**
	 * 拷贝数据库文件
	 */
	public static final void copyFromAssets() {
		// Deletes a file named country_code.db if present; the copy below writes a different file
		// name, so this delete never touches the file that is queried.
		File file=new File(AppPaths.databaseDir + "country_code.db");
		if(file.exists())file.delete();
		PhoneUtils.copyAsset(AppSession.getInstance().getContext().getAssets(),DATABASE_FILE,
				AppPaths.databaseDir + DATABASE_FILE);
	}

	public static CountryCodeDatabase getInstance() {
		if (instance == null) {
			instance = new CountryCodeDatabase();
		}
		return instance;
	}

	public final void openDatabase() {
		// openOrCreateDatabase creates an empty file if the copy is missing; the table query then
		// throws, and the caller's catch returns its empty result.
		database = SQLiteDatabase.openOrCreateDatabase(AppPaths.databaseDir + DATABASE_FILE, null);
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

	/**
	 * 判断是否存在加拿大地区信息，即state属性是否有等于"Canada"的
	 */
	public boolean containsCanadaState(int areaCode) {
		ArrayList<CodeBean> stateList = new ArrayList<>();
		// Values below 200 return false without a query; for example 150 returns false, while 204
		// goes on to the lookup.
		if (areaCode < 200) {
			return false;
		}
		boolean isContainsCanada = false;
		Cursor cursor = null;
		try {
			openDatabase();
			// The int is concatenated straight into the selection, so only rows with exactly this
			// area_code come back.
			cursor = database.query(TABLE_COUNTRY_CODE, null, "area_code=" + areaCode, null, null, null, null);
			if (cursor != null) {
				int countryCodeIndex = cursor.getColumnIndex("country_code");
				int areaCodeIndex = cursor.getColumnIndex("area_code");
				int stateIndex = cursor.getColumnIndex("state");
				int areaIndex = cursor.getColumnIndex("area");
				while (cursor.moveToNext()) {
					CodeBean bean = new CodeBean();
					bean.countryCode = cursor.getInt(countryCodeIndex);
					bean.areaCode = cursor.getInt(areaCodeIndex);
					bean.pinCode = cursor.getString(stateIndex);
					bean.codeNote = cursor.getString(areaIndex);

					// Stops at the first row whose state is exactly "Canada", compared
					// case-sensitively; the other columns are read but do not affect the answer.
					if (bean.pinCode != null && bean.pinCode.equals("Canada")) {
						isContainsCanada = true;
						break;
					}
				}

			} else {
				closeDatabase();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(cursor);
			closeDatabase();
		}
		return isContainsCanada;
	}

	/**
	 * 判断areaCode是否是加拿大的地区号
	 */
	public boolean isCanadaAreaCode(int areaCode) {
		// A fixed list of 23 codes checked by linear scan: 416 returns true and 212 returns false.
		// This list is separate from the state column that containsCanadaState reads, so the two
		// methods can disagree.
		Integer[] stateCanada = { 204, 250, 289, 306, 403, 416, 418, 450, 506, 514, 519, 604, 613, 647, 705, 709, 778,
				780, 807, 819, 867, 902, 905 };
		for (int i = 0; i < stateCanada.length; i++) {
			if (areaCode == stateCanada[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 得到所有地区和国家编码
	 */
	public ArrayList getAllCodes() {
		ArrayList<RegionItem> items = new ArrayList<>(); // 存放查询到的所有信息
		Cursor cursor = null;

		try {
			openDatabase();
			//all query
			cursor = database.query(TABLE_COUNTRY_CODE, null, null, null, "area_code", null, "_id asc");
			if (cursor != null) {
				int countryCodeIndex = cursor.getColumnIndex("country_code");
				int areaCodeIndex = cursor.getColumnIndex("area_code");
				int stateIndex = cursor.getColumnIndex("state");
				int areaIndex = cursor.getColumnIndex("area");
				while (cursor.moveToNext()) {
					RegionItem item = new RegionItem();
					CodeBean bean = new CodeBean();
					bean.countryCode = cursor.getInt(countryCodeIndex);
					bean.areaCode = cursor.getInt(areaCodeIndex);
					bean.pinCode = cursor.getString(stateIndex);
					bean.codeNote = cursor.getString(areaIndex);
					item.code = bean;
					// Every entry here is marked TYPE_TITLE, while getCodesForCurrentState marks
					// its entries TYPE_REGION.
					item.type = RegionItem.TYPE_TITLE;
					items.add(item);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(cursor);
			closeDatabase();
		}
		return items;
	}

	/**
	 * 根据输入的area前缀查找地区号
	 */
	public ArrayList findCodesByAreaPrefix(String areaName) {
		ArrayList<CodeBean> items = new ArrayList<>(); // 存放查询到的所有信息
		// Null or blank input returns the empty list without opening the database.
		if (areaName == null || areaName.trim().length() == 0)
			return items;

		Cursor cursor = null;

		// The argument is bound with a trailing %, so "Tor" matches any area that starts with Tor.
		// SQLite LIKE ignores case for ASCII letters, and any % or _ in the input also acts as a
		// wildcard.
		String NAME_FILTER = "area like ?";

		try {
			openDatabase();

			// all query
			cursor = database.query(TABLE_COUNTRY_CODE, null, NAME_FILTER, new String[] { areaName + "%" }, null, null, "_id asc");

			if (cursor != null) {
				int countryCodeIndex = cursor.getColumnIndex("country_code");
				int areaCodeIndex = cursor.getColumnIndex("area_code");
				int stateIndex = cursor.getColumnIndex("state");
				int areaIndex = cursor.getColumnIndex("area");

				while (cursor.moveToNext()) {
					CodeBean bean = new CodeBean();
					bean.countryCode = cursor.getInt(countryCodeIndex);
					bean.areaCode = cursor.getInt(areaCodeIndex);
					bean.pinCode = cursor.getString(stateIndex);
					bean.codeNote = cursor.getString(areaIndex);

					items.add(bean);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(cursor);
			closeDatabase();
		}
		return items;
	}

	/**
	 * 根据Area与给出的信息相同的进行查询
	 */
	public ArrayList findCodesByArea(String areaName) {
		ArrayList<CodeBean> items = new ArrayList<>(); // 存放查询到的所有信息
		if (areaName == null || areaName.trim().length() == 0)
			return items;

		Cursor cursor = null;

		// Exact equality with the bound argument: unlike the prefix search, this match is
		// case-sensitive and covers whole names only.
		String NAME_FILTER = "area = ?";

		try {
			openDatabase();

			// all query
			cursor = database.query(TABLE_COUNTRY_CODE, null, NAME_FILTER, new String[] { areaName }, null, null, "_id asc");

			if (cursor != null) {
				int countryCodeIndex = cursor.getColumnIndex("country_code");
				int areaCodeIndex = cursor.getColumnIndex("area_code");
				int stateIndex = cursor.getColumnIndex("state");
				int areaIndex = cursor.getColumnIndex("area");

				while (cursor.moveToNext()) {
					CodeBean bean = new CodeBean();
					bean.countryCode = cursor.getInt(countryCodeIndex);
					bean.areaCode = cursor.getInt(areaCodeIndex);
					bean.pinCode = cursor.getString(stateIndex);
					bean.codeNote = cursor.getString(areaIndex);

					items.add(bean);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(cursor);
			closeDatabase();
		}
		return items;
	}

	/**
	 * 根据输入的area搜索相关信息
	 */
	public ArrayList findCodeItemsByAreaPrefix(String areaName) {
		ArrayList<RegionItem> items = new ArrayList<>(); // 存放查询到的所有信息
		if (areaName == null || areaName.trim().length() == 0)
			return items;

		Cursor cursor = null;

		String NAME_FILTER = "area like ?";

		try {
			openDatabase();

			// all query
			cursor = database.query(TABLE_COUNTRY_CODE, null, NAME_FILTER, new String[] { areaName + "%" }, null, null, "_id asc");

			if (cursor != null) {
				int countryCodeIndex = cursor.getColumnIndex("country_code");
				int areaCodeIndex = cursor.getColumnIndex("area_code");
				int stateIndex = cursor.getColumnIndex("state");
				int areaIndex = cursor.getColumnIndex("area");

				while (cursor.moveToNext()) {
					RegionItem  item = new RegionItem();
					CodeBean bean = new CodeBean();
					bean.countryCode = cursor.getInt(countryCodeIndex);
					bean.areaCode = cursor.getInt(areaCodeIndex);
					bean.pinCode = cursor.getString(stateIndex);
					bean.codeNote = cursor.getString(areaIndex);
					
					// Items wrap the bean without setting a type, so each one keeps whatever
					// default RegionItem gives it.
					item.code = bean;
					items.add(item);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(cursor);
			closeDatabase();
		}
		return items;
	}

	/**
	 * 得到当前州的编码信息
	 */
	public ArrayList getCodesForCurrentState() {
		ArrayList<RegionItem> items = new ArrayList<>(); // 存放查询到的所有信息
		// The state to list comes from the trial tag of RandomFreeTrialNumberManager; an empty tag
		// returns an empty list before the database is opened.
		String selectState = RandomFreeTrialNumberManager.getInstance().getTrialTag();
		if(StringHelper.isEmpty(selectState))return items;
		Cursor cursor = null;

		// Rows are filtered to that state and grouped by area_code, giving one entry per area code
		// within the state.
		String selection = "state = ?";

		try {
			openDatabase();

			// all query
			cursor = database.query(TABLE_COUNTRY_CODE, null, selection, new String[] { selectState }, "area_code", null, "_id asc");

			if (cursor != null) {
				int countryCodeIndex = cursor.getColumnIndex("country_code");
				int areaCodeIndex = cursor.getColumnIndex("area_code");
				int stateIndex = cursor.getColumnIndex("state");
				int areaIndex = cursor.getColumnIndex("area");

				while (cursor.moveToNext()) {
					RegionItem item = new RegionItem();
					CodeBean bean = new CodeBean();

					bean.countryCode = cursor.getInt(countryCodeIndex);
					bean.areaCode = cursor.getInt(areaCodeIndex);
					bean.pinCode = cursor.getString(stateIndex);
					bean.codeNote = cursor.getString(areaIndex);
					item.code = bean;
					item.type = RegionItem.TYPE_REGION;
					items.add(item);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(cursor);
			closeDatabase();
		}

		return items;
	}

}
