/*
 * Manages the rss table of feed sources through the DatabaseManager singleton. It saves, enables
 * and disables user-defined sources, lists sources by origin or use, and seeds built-in sources.
 * Rows are matched by url, and the string flags systemProvide ("1" built-in, "0" user) and used
 * ("1" on, "0" off) decide what each write may change. User rows can be enabled, disabled or
 * re-saved over an existing url; updateRssSource renames built-in rows only. Seeding is guarded by
 * boolean settings in SettingDao that are saved before the sources are written.
 */
package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import app.data.Country;
import app.rss.RssSource;
import app.rssprovider.BuiltInRssProvider;
import app.util.CMTracer;
import app.util.PackageUtil;
import app.util.PhoneSmsUtil;

/**
 * 此类主要用来操作RSS表，存放和Rss有关的信息
 */

public abstract class RssSourceTable  {
	
	
	/**
	 * 保存RssSource
	 */
	public static boolean saveRssSource(RssSource rssSource,Context context) {
		//先判断是否存在于数据库，如果已经存在了，则update；如果不存在， 则添加
		SQLiteDatabase dataBase =  DatabaseManager.getInstance(context).getWritableDatabase();
		// Looks the url up first, so this method never inserts the same url twice.
		Cursor c = dataBase.rawQuery("select * from rss where url = ?", new String[]{rssSource.url});
		ContentValues values = new ContentValues();
		values.put("name", rssSource.name);
		values.put("url", rssSource.url);
		values.put("systemProvide", rssSource.systemProvided);
		// New rows and re-saved rows are always marked as in use.
		values.put("used", "1");
		values.put("countryCode", rssSource.countryCode);
		boolean success = true;
		// When no row exists, the insert is counted as a success; its result is not checked.
		if(c == null || c.getCount() == 0){
			dataBase.insert("rss", null, values);
		}else{
			c.moveToFirst();
			String used = c.getString(c.getColumnIndex("used"));
			String isSystemProvide = c.getString(c.getColumnIndex("systemProvide"));
			// An existing url can be overwritten only when it is a disabled user source. For
			// example, a row with used 0 and systemProvide 0 gets the new name and country and
			// becomes used; an enabled or built-in row is left unchanged and the method returns
			// false.
			if("0".equals(used) && "0".equals(isSystemProvide)){
				if(dataBase.update("rss", values,"url = ?", new String[]{rssSource.url})<=0)
					success = false;
			}else{
				success = false;
			}
		}
		
		DatabaseManager.close(dataBase, c);
		
		return success;
		
	}
	
	/**
	 * 删除RssSource
	 */
	public static boolean deleteRssSource(RssSource rss,Context context){
		SQLiteDatabase db = DatabaseManager.getInstance(context).getWritableDatabase();
		// Removes every row with this url, whether built-in or user, and reports whether any row
		// was removed.
		int count = db.delete("rss", "url  = ?",  new String[] { rss.url });
		DatabaseManager.close(db, null);
		return count > 0 ? true: false;
	}

	/**
	 * 得到系统Rss源信息
	 */
	public static List getSystemRssSources(Context c) {
		List<RssSource> rssSources  = null;
		Cursor cursor = null;
		SQLiteDatabase dataBase = DatabaseManager.getInstance(c).getWritableDatabase();
		// A failure during the read is printed, and the rows read so far are returned.
		try {
			rssSources = new ArrayList<>();
			cursor = dataBase.rawQuery("select * from rss where systemProvide = 1", null);
			while (cursor.moveToNext()) {
				RssSource rssSource = new RssSource();
				rssSource.name = cursor.getString(cursor.getColumnIndex("name"));
				rssSource.url = cursor.getString(cursor.getColumnIndex("url"));
				rssSource.used = cursor.getString(cursor.getColumnIndex("used"));
				rssSource.systemProvided = cursor.getString(cursor.getColumnIndex("systemProvide"));
				rssSource.countryCode =cursor.getString(cursor.getColumnIndex("countryCode"));
				rssSources.add(rssSource);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.close(dataBase, cursor);
		}

		return rssSources;
	}

	/**
	 * 得到用户正在使用的Rss源
	 */
	public static List getUsedRssSources(Context c) {
		List<RssSource> rssSources = null;
		SQLiteDatabase dataBase = DatabaseManager.getInstance(c).getWritableDatabase();
		rssSources = new ArrayList<>();
		// Unlike the other two listing methods, a read failure here is not caught.
		Cursor cursor = dataBase.rawQuery("select * from rss where used= ?", new String[] { "1" });
		while (cursor.moveToNext()) {
			RssSource rssSource = new RssSource();
			rssSource.name = cursor.getString(cursor.getColumnIndex("name"));
			rssSource.url = cursor.getString(cursor.getColumnIndex("url"));
			rssSource.used = cursor.getString(cursor.getColumnIndex("used"));
			rssSource.systemProvided = cursor.getString(cursor.getColumnIndex("systemProvide"));
			rssSource.countryCode =cursor.getString(cursor.getColumnIndex("countryCode"));
			rssSources.add(rssSource);
		}
		DatabaseManager.close(dataBase, cursor);
		return rssSources;
	}

	/**
	 * 得到用户自定义的Rss源
	 */
	public static List getUserRssSources(Context c) {
		List<RssSource> rssSources  = null;
		SQLiteDatabase dataBase = DatabaseManager.getInstance(c).getWritableDatabase();
		Cursor cursor = null;
		try {
			rssSources = new ArrayList<>();
			cursor = dataBase.rawQuery("select * from rss where systemProvide = 0", null);

			while (cursor.moveToNext()) {
				RssSource rssSource = new RssSource();
				rssSource.name = cursor.getString(cursor.getColumnIndex("name"));
				rssSource.url = cursor.getString(cursor.getColumnIndex("url"));
				rssSource.used = cursor.getString(cursor.getColumnIndex("used"));
				rssSource.systemProvided = cursor.getString(cursor.getColumnIndex("systemProvide"));
				rssSource.countryCode =cursor.getString(cursor.getColumnIndex("countryCode"));
				rssSources.add(rssSource);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.close(dataBase, cursor);
		}

		return rssSources;

	}

	/**
	 * Disable a rss source.
	 */
	public static boolean disableRssSource(RssSource rssSource,Context context) {

		SQLiteDatabase dataBase =  DatabaseManager.getInstance(context).getWritableDatabase();
		boolean success = false;
		// The check uses the in-memory object's systemProvided, not the stored row, so built-in
		// sources fall through and return false. All columns are rewritten from the object, not
		// only used.
		if("0".equals(rssSource.systemProvided)){
			ContentValues values = new ContentValues();
			values.put("name", rssSource.name);
			values.put("url", rssSource.url);
			values.put("systemProvide", rssSource.systemProvided);
			values.put("used", "0");
			values.put("countryCode", rssSource.countryCode);
			if(dataBase.update("rss", values,"url = ?", new String[]{rssSource.url})>0)
				success = true;

		}
		
		DatabaseManager.close(dataBase, null);
		return success;
	}
	
	public synchronized static void initBuiltInRss(Context context) {
		// Runs only while the guide-shown flag is false. Both flags are saved before any source is
		// written, so a failure partway through is not retried.
		if (!SettingDao.isSettingTrue(AppPreferences.cmnGuideShownedKey,context)) {
			SettingDao.saveBooleanSetting(AppPreferences.cmnGuideShownedKey,true,context);
			Country country = PhoneSmsUtil.getSimCountry(context);
			String countryCode = "1";
			// Built-ins for country code 86 are loaded when the SIM country's phone code is 86;
			// any other phone code loads those for 1.
			if("86".equals(country.phoneCode)){
				countryCode = "86";
			}
			if (!SettingDao.isSettingTrue(AppPreferences.cmnSystemRssHasInsertKey,context)) {
				SettingDao.saveBooleanSetting(AppPreferences.cmnSystemRssHasInsertKey,true,context);
				List<RssSource> builtInRssSources =BuiltInRssProvider.loadBuiltInRssSources(context,countryCode);
				for (RssSource rss : builtInRssSources) {
					saveRssSource(rss,context);
					CMTracer.info("RssSourceTableOperation", "insertBuildInRss:" + rss.toString());
				}
			}
		}
	}
	public synchronized static void initBuiltInRssIfEmpty(Context context) {
		int userCount=KexinUserDao.countKexinUsers(context);
		// Nothing happens when isAnyCysaNoInstalled is true or any KexinUser row exists.
		if(PackageUtil.isAnyCysaNoInstalled(context) ||userCount>0){
			return;
		}
		if (!SettingDao.isSettingTrue(AppPreferences.cmnSystemRssHasInsertKey,context)) {
			Country country = PhoneSmsUtil.getSimCountry(context);
			String countryCode = "1";
			if("86".equals(country.phoneCode)){
				countryCode = "86";
			}
			SettingDao.saveBooleanSetting(AppPreferences.cmnSystemRssHasInsertKey,true,context);
			List<RssSource> systemRssSources = getSystemRssSources(context);
			// The flag is saved before this check, so the check runs once; built-ins are written
			// only if the table has no system rows yet.
			if (systemRssSources == null || systemRssSources.size() == 0) {
				List<RssSource> builtInRssSources =BuiltInRssProvider.loadBuiltInRssSources(context,countryCode);
				for (RssSource rss : builtInRssSources) {
					// The source named CNN is not saved, but it is still logged.
					if(!"CNN".equals(rss.name)){
						saveRssSource(rss,context);
					}
					CMTracer.info("RssSourceTableOperation", "insertBuildInRss:" + rss.toString());
				}
			}
		}

	}

	public static void updateRssSource(RssSource oldRss,RssSource newRss,Context context){
		ContentValues values = new ContentValues();
		values.put("url", newRss.url);
		values.put("name", newRss.name);
		StringBuffer where = new StringBuffer()
		.append("url").append(" = ? and ")
		.append("systemProvide").append(" = ? ");
		DatabaseManager.getInstance(context);
		SQLiteDatabase database = DatabaseManager.instance.getWritableDatabase();
		// Changes only a built-in row (systemProvide 1) at the old url, giving it the new url and
		// name; user rows are left alone.
		database.update("rss", values, where.toString(), new String[]{oldRss.url, "1"});
		DatabaseManager.close(database, null);
	}

	public static boolean enableRssSource(RssSource rssSource,Context context) {
		SQLiteDatabase dataBase =  DatabaseManager.getInstance(context).getWritableDatabase();
		boolean success = false;
		// Same rule as disableRssSource: only user sources, judged by the object, are set back to
		// used 1.
		if("0".equals(rssSource.systemProvided)){
			ContentValues values = new ContentValues();
			values.put("name", rssSource.name);
			values.put("url", rssSource.url);
			values.put("systemProvide", rssSource.systemProvided);
			values.put("used", "1");
			values.put("countryCode", rssSource.countryCode);
			if(dataBase.update("rss", values,"url = ?", new String[]{rssSource.url})>0)
				success = true;
		}

		DatabaseManager.close(dataBase, null);
		return success;
	}
	
}
