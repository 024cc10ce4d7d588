/*
 * Reads and writes rows of the albumdata table, where each row is one stored image or video linked
 * to an album record through its aId column, and also reads the device's MediaStore for images and
 * thumbnails. The table methods get a SQLiteDatabase from DatabaseManager and mostly hand it back,
 * with their cursor, through DatabaseManager.closeDatabase. Paths go through
 * PathUtil2.removePrefix when written and PathUtil2.addPrefix when read, so stored rows keep the
 * shorter form. The chat save methods first find or create an album record through AlbumDao and
 * then insert a row whose aId is that record's code. The delete methods remove rows before, or
 * along with, the album records that own them.
 */
package app.db2;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;

import app.analytics.Analytics2;
import app.bean.RecordInfo;
import call.alert.CallPlusManager;
import app.config.AppPaths;
import app.core2.AppSession;
import app.crypto2.LocalCrypto;
import app.util.FileUtils;
import util.LogTracer;
import app.util.PathUtil2;

import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.albums.VisibleAlbumData;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroupMessage;

/**
 * Holds only static helpers and no fields, so no state is kept between calls and each call fetches
 * its database from DatabaseManager again.
 */
public abstract class AlbumDataTable {

	/**
	 * Sets backupState to 1 on every row whose imageUrl equals one of the given strings, in a
	 * single UPDATE. Each list element is cast to String, so the list must hold only strings. Any
	 * exception is printed and the transaction ends without being marked successful, so SQLite
	 * rolls the change back.
	 */
	public static boolean markImagesBackedUp(Context context, ArrayList changedImageList) {
		DatabaseManager.getInstance(context);
		SQLiteDatabase db = DatabaseManager.instance.getReadableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("backupState", 1);
		try {
			// Builds one bound placeholder per element, so no path text is ever spliced into the
			// SQL; for three paths the clause becomes "(?,?,?);" with args holding the three paths
			// in list order.
			StringBuffer temp = new StringBuffer();
			String[] args = new String[changedImageList.size()];
			temp.append("(");
			for (int i = 0; i < changedImageList.size(); i++) {
				args[i] = (String) changedImageList.get(i);
				// The last element gets "?" with no trailing comma so the list closes cleanly;
				// every earlier element gets "?,".
				if (i == changedImageList.size() - 1) {
					temp.append("?");
				} else {
					temp.append("?,");
				}
			}
			temp.append(");");
			// The update runs inside a transaction so that either every matching row changes or
			// none does.
			db.beginTransaction();
			db.execSQL("update albumdata set backupState = '1' where imageUrl in " + temp.toString(), args);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// endTransaction runs in finally so the transaction is closed, and rolled back if
			// setTransactionSuccessful was never reached, before the database is handed back.
			db.endTransaction();
			DatabaseManager.closeDatabase(db, null);
		}

		// The result is false on every path, whether or not the update succeeded, so callers
		// cannot use it to learn the outcome.
		return false;
	}

	/**
	 * Writes mValue into field2 for every row with this msgId. Unlike its neighbours it never
	 * calls DatabaseManager.getInstance and reads DatabaseManager.instance directly, so that field
	 * must already be set by an earlier call. The context argument is not read.
	 */
	public static boolean updateField2ByMsgId(long msgId, Context context, int mValue) {
		ContentValues values = new ContentValues();
		values.put("field2", mValue);
		SQLiteDatabase db = DatabaseManager.instance.getWritableDatabase();
		// msgId is a long, so concatenating it gives a plain numeric condition such as "msgId=42"
		// with no quoting needed. The row count from update is ignored.
		db.update("albumdata", values, "msgId=" + msgId, null);
		DatabaseManager.closeDatabase(db, null);
		return true;
	}

	/**
	 * Same as markImagesBackedUp but matches rows on videoUrl, and it returns false on every path
	 * in the same way.
	 */
	public static boolean markVideosBackedUp(Context context, ArrayList changedVideoList) {
		DatabaseManager.getInstance(context);
		SQLiteDatabase db = DatabaseManager.instance.getReadableDatabase();
		try {
			StringBuffer temp = new StringBuffer();
			// One "?" per element, comma separated, with the final one closing the list; two
			// videos give "(?,?);".
			String[] args = new String[changedVideoList.size()];
			temp.append("(");
			for (int i = 0; i < changedVideoList.size(); i++) {
				args[i] = (String) changedVideoList.get(i);
				if (i == changedVideoList.size() - 1) {
					temp.append("?");
				} else {
					temp.append("?,");
				}
			}
			temp.append(");");
			db.beginTransaction();
			db.execSQL("update albumdata set backupState = '1' where videoUrl in " + temp.toString(), args);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			DatabaseManager.closeDatabase(db, null);
		}

		return false;

	}

	/**
	 * Answers whether imageNumber more images fit. It counts every albumdata row with albumType 1,
	 * whichever authority it belongs to, and refuses once the count reaches 500 minus imageNumber.
	 * For example, 495 stored rows and imageNumber 5 give 495 >= 495, so false; 494 rows would
	 * pass this check.
	 */
	public static boolean hasImageQuota(Context context, String authorityId, int imageNumber) {
		DatabaseManager.getInstance(context);
		SQLiteDatabase db = DatabaseManager.instance.getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("albumType");
		sb.append(" = ?");

		Cursor c = db.query("albumdata", null, sb.toString(), new String[] { String.valueOf(1) }, null, null, null);
		if (c != null) {
			// The cursor counts all matching rows, so getCount is the total number of type-1 rows.
			if (c.getCount() >= 500 - imageNumber) {
				DatabaseManager.closeDatabase(db, c);
				return false;
			}
		}
		AppSession mAppSession = AppSession.getInstance();
		// A second limit comes from the session: when AppSession.startTime is 1024 or more the
		// answer is false even if the row count passed.
		if (mAppSession.startTime >= 1024L) {
			return false;
		}
		if (c != null && !c.isClosed()) {
			c.close();
		}
		return true;
	}

	/**
	 * Video counterpart of hasImageQuota: it counts rows with albumType 4 and refuses once the
	 * count reaches 30 minus videoNumber. For example, 28 rows and videoNumber 2 give 28 >= 28, so
	 * false.
	 */
	public static boolean hasVideoQuota(Context context, String authorityId, int videoNumber) {
		DatabaseManager.getInstance(context);
		SQLiteDatabase db = DatabaseManager.instance.getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("albumType");
		sb.append(" = ?");

		Cursor c = db.query("albumdata", null, sb.toString(), new String[] { String.valueOf(4) }, null, null, null);
		if (c != null) {
			if (c.getCount() >= 30 - videoNumber) {
				DatabaseManager.closeDatabase(db, c);
				return false;
			}
		}
		AppSession mAppSession = AppSession.getInstance();
		// Session limit for videos: an AppSession.endTime of 3072 or more also returns false.
		if (mAppSession.endTime >= 3072) {
			return false;
		}
		if (c != null && !c.isClosed()) {
			c.close();
		}
		return true;
	}

	/**
	 * Deletes the single albumdata row whose _id equals id. It returns false for a null id or
	 * context, or when the delete throws. It returns true even if no row matched, because the
	 * deleted-row count is not checked.
	 */
	public static boolean deleteById(String id, Context context) {
		if (id == null || context == null) {
			return false;
		}
		try {
			DatabaseManager albumDbManager = DatabaseManager.getInstance(context);
			SQLiteDatabase db = albumDbManager.getWritableDatabase();
			StringBuffer sb = new StringBuffer();
			sb.append("_id");
			sb.append("  = ?");
			db.delete("albumdata", sb.toString(), new String[] { id });

			DatabaseManager.closeDatabase(db, null);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			LogTracer.error("AlbumDataTableOperation", e.getMessage());
		}
		return false;
	}

	/**
	 * Removes every albumdata row in album aId. The album record itself is left in place;
	 * deleteChatImage and deleteChatVideo call AlbumDao.deleteAlbum afterwards for that.
	 */
	public static void deleteByAlbumId(long aId, Context context) {
		SQLiteDatabase db = DatabaseManager.getInstance(context).getWritableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("aId");
		sb.append("  = ?");
		db.delete("albumdata", sb.toString(), new String[] { String.valueOf(aId) });
		DatabaseManager.closeDatabase(db, null);
	}

	/**
	 * if msgId is exists,delete it,and if group have 0 msg,delete group.
	 */
	public static boolean deleteByMsgId(long msgId, Context context) {
		// A msgId of 0 is rejected before any query. Any other id returns true whether or not a
		// row was found.
		if (0 == msgId) {
			return false;
		}
		StringBuffer sb = new StringBuffer();
		SQLiteDatabase db = DatabaseManager.getInstance(context).getWritableDatabase();
		Cursor c1 = db.query("albumdata", null, sb.append("msgId").append("  = ?").toString(), new String[] { String.valueOf(msgId) }, null, null, null);
		// Only the first matching row is used to find the album; the later delete still removes
		// every row with this msgId.
		if (c1.moveToFirst()) {
			int aId = c1.getInt(c1.getColumnIndex("aId"));
			sb = new StringBuffer();
			// Counts the album's rows before anything is deleted, so a count of 1 means this
			// message's row is the only one left. For example, if album 7 holds two rows, the
			// count is 2 and the album is kept; with one row, the album is deleted too.
			Cursor c2 = db.query("albumdata", new String[] { "aId" }, sb.append("aId").append("  = ?").toString(), new String[] { String.valueOf(aId) }, null, null, null);
			if (c2.getCount() == 1)// only one ,no one refers to it.
			{
				AlbumDao.deleteAlbum(aId, context);
			}
			c2.close();
			// The row delete comes after the album check, because deleting it first would change
			// the count the check relies on.
			db.delete("albumdata", new StringBuffer().append("msgId").append("  = ?").toString(), new String[] { String.valueOf(msgId) });
		}
		DatabaseManager.closeDatabase(db, c1);
		return true;
	}

	/**
	 * Looks up the type "2" album keyed by aId, then deletes all its rows before deleting the
	 * album record, using the record's code as the album id for both calls. Nothing happens if no
	 * album is found.
	 */
	public static void deleteChatImage(long aId, Context context) {
		RecordInfo info = AlbumDao.getAlbum("2", aId, context);
		if (info != null) {
			AlbumDataTable.deleteByAlbumId(info.code, context);
			AlbumDao.deleteAlbum(info.code, context);
		}
	}

	/**
	 * Same as deleteChatImage but for the type "5" album.
	 */
	public static void deleteChatVideo(long aId, Context context) {
		RecordInfo info = AlbumDao.getAlbum("5", aId, context);
		if (info != null) {
			AlbumDataTable.deleteByAlbumId(info.code, context);
			AlbumDao.deleteAlbum(info.code, context);
		}
	}

	/**
	 * True when at least one row of albumType 1 belongs to an album whose authorityId equals
	 * friendId. The WHERE test on al.authorityId drops rows with no matching album row, so the
	 * left join acts as an inner join here.
	 */
	public static boolean hasAlbumImages(Context context, String friendId) {
		DatabaseManager.getInstance(context);
		SQLiteDatabase db = DatabaseManager.instance.getReadableDatabase();
		Cursor c = db.rawQuery("select alb._id from albumdata alb left join album al on al._id=alb.aId where alb.albumType = 1 and al.authorityId = ? ", new String[] { friendId });

		if (c.getCount() > 0) {
			DatabaseManager.closeDatabase(db, c);
			return true;
		} else {
			DatabaseManager.closeDatabase(db, c);
			return false;
		}
	}

	/**
	 * Returns null only when context is null. When no row has this _id it returns a fresh
	 * AlbumData with none of the fields below filled in, so callers cannot detect a miss by a null
	 * check.
	 */
	public static AlbumData getAlbumDataById(String albumDataId, Context context) {
		AlbumData albumData = new AlbumData();
		if (context == null) {
			return null;
		}
		DatabaseManager albumDbManager = DatabaseManager.getInstance(context);
		SQLiteDatabase db = albumDbManager.getWritableDatabase();
		StringBuffer sb = new StringBuffer();
		Cursor c = db.query("albumdata", null, sb.append("_id").append("  = ? ").toString(), new String[] { albumDataId }, null, null, null);
		// Only these columns are copied; msgId, field2 and sendOtherFlag are not read here.
		if (c.moveToFirst()) {
			albumData.id = c.getInt(c.getColumnIndex("_id"));
			albumData.albumId = c.getInt(c.getColumnIndex("aId"));
			albumData.imageUrl = PathUtil2.addPrefix(c.getString(c.getColumnIndex("imageUrl")));
			albumData.videoFlag = c.getInt(c.getColumnIndex("videoFlag"));
			albumData.videoTime = c.getString(c.getColumnIndex("videoTime"));
			albumData.videoUrl = PathUtil2.addPrefix(c.getString(c.getColumnIndex("videoUrl")));
			albumData.authorityId = c.getInt(c.getColumnIndex("authorityId"));
			albumData.albumType = c.getInt(c.getColumnIndex("albumType"));
			albumData.field3 = c.getString(c.getColumnIndex("field3"));

		}
		DatabaseManager.closeDatabase(db, c);
		return albumData;
	}

	/**
	 * Like getAlbumDataById but keyed on msgId, and it also reads msgId and field2. Only the first
	 * matching row is used, and a miss returns an empty AlbumData rather than null.
	 */
	public static AlbumData getAlbumDataByMsgId(long msgId, Context context) {
		AlbumData albumData = new AlbumData();
		if (context == null) {
			return null;
		}
		DatabaseManager albumDbManager = DatabaseManager.getInstance(context);
		SQLiteDatabase db = albumDbManager.getWritableDatabase();
		StringBuffer sb = new StringBuffer();
		Cursor c = db.query("albumdata", null, sb.append("msgId").append("  = ? ").toString(), new String[] { String.valueOf(msgId) }, null, null, null);
		if (c.moveToFirst()) {
			albumData.id = c.getInt(c.getColumnIndex("_id"));
			albumData.albumId = c.getInt(c.getColumnIndex("aId"));
			albumData.msgId = c.getLong(c.getColumnIndex("msgId"));
			albumData.albumType = c.getInt(c.getColumnIndex("albumType"));
			albumData.imageUrl = PathUtil2.addPrefix(c.getString(c.getColumnIndex("imageUrl")));
			albumData.videoFlag = c.getInt(c.getColumnIndex("videoFlag"));
			albumData.videoTime = c.getString(c.getColumnIndex("videoTime"));
			albumData.videoUrl = PathUtil2.addPrefix(c.getString(c.getColumnIndex("videoUrl")));
			albumData.field2 = c.getInt(c.getColumnIndex("field2"));
			albumData.field3 = c.getString(c.getColumnIndex("field3"));
		}
		DatabaseManager.closeDatabase(db, c);
		return albumData;
	}

	/**
	 * Returns the total number of rows in albumdata, or 0 when the cursor is null or has no row.
	 */
	public static int countAlbumData(Context context) {
		DatabaseManager albumDbManager = DatabaseManager.getInstance(context);
		SQLiteDatabase db = albumDbManager.getWritableDatabase();
		String sql = "select count(*) from albumdata";
		Cursor c = db.rawQuery(sql, null);
		int count = 0;
		if (c != null) {
			if (c.moveToNext()) {
				count = c.getInt(0);
			}
		}
		DatabaseManager.closeDatabase(db, c);
		return count;
	}

	/**
	 * list album data obtained by the same album id.
	 */
	public static ArrayList listAlbumData(Context context, String albumId, String albumType) {
		// The list is created before the null check, so a null context yields null while a query
		// that matches nothing yields an empty list.
		ArrayList albumData = new ArrayList<AlbumData>();
		if (context == null) {
			return null;
		}
		DatabaseManager albumDbManager = DatabaseManager.getInstance(context);
		SQLiteDatabase db = albumDbManager.getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("albumType");
		sb.append("  = ?");
		sb.append(" AND ");
		sb.append("aId");
		sb.append("  = ?");

		Cursor c;
		// The comparison "2".equals(albumType) is null-safe, so a null albumType takes the first
		// branch.
		if (!"2".equals(albumType)) {
			c = db.query("albumdata", null, sb.toString(), new String[] { albumType, albumId }, null, null, "_id desc");
		} else {
			// chat images: only rows whose field2 is above 0
			sb.append(" AND ");
			sb.append("field2");
			sb.append("  > ?");
			// For albumType "2" with album "9", the query binds ("2", "9", "0"), which keeps only
			// rows with field2 above 0. Results come highest _id first.
			c = db.query("albumdata", null, sb.toString(), new String[] { albumType, albumId, "0" }, null, null, "_id desc");
		}
		// moveToFirst on an empty cursor leaves it after the last row, so the loop body never runs
		// and the list stays empty.
		c.moveToFirst();
		while (!c.isAfterLast()) {
			AlbumData ad = new AlbumData();
			ad.id = c.getInt(c.getColumnIndex("_id"));
			ad.albumType = c.getInt(c.getColumnIndex("albumType"));
			ad.albumId = c.getInt(c.getColumnIndex("aId"));
			ad.imageUrl = PathUtil2.addPrefix(c.getString(c.getColumnIndex("imageUrl")));
			ad.msgId = c.getLong(c.getColumnIndex("msgId"));
			ad.sendOtherFlag = c.getInt(c.getColumnIndex("sendOtherFlag"));
			ad.videoFlag = c.getInt(c.getColumnIndex("videoFlag"));
			ad.videoTime = c.getString(c.getColumnIndex("videoTime"));
			ad.videoUrl = PathUtil2.addPrefix(c.getString(c.getColumnIndex("videoUrl")));
			ad.field2 = c.getInt(c.getColumnIndex("field2"));
			ad.field3 = c.getString(c.getColumnIndex("field3"));
			albumData.add(ad);
			c.moveToNext();
		}
		DatabaseManager.closeDatabase(db, c);
		return albumData;
	}

	/**
	 * list image data obtained by the same friend or user.
	 */
	public static ArrayList listAlbumDataByAuthority(String id, String authorityType, Context context) {
		// Reads a smaller set of columns than listAlbumData: aId, videoTime, field2 and field3 are
		// not copied into the returned items.
		ArrayList albumData = new ArrayList<AlbumData>();
		if (context == null) {
			return null;
		}

		DatabaseManager albumDbManager = DatabaseManager.getInstance(context);
		SQLiteDatabase db = albumDbManager.getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		Cursor c = db.query("albumdata", null, sb.append("authorityId").append("  = ?").append(" AND ").append("albumType").append("  = ?").toString(), new String[] { id, authorityType }, null, null, "_id desc");
		c.moveToFirst();
		while (!c.isAfterLast()) {
			AlbumData ad = new AlbumData();
			ad.id = c.getInt(c.getColumnIndex("_id"));
			ad.imageUrl = PathUtil2.addPrefix(c.getString(c.getColumnIndex("imageUrl")));
			ad.videoFlag = c.getInt(c.getColumnIndex("videoFlag"));
			ad.videoUrl = PathUtil2.addPrefix(c.getString(c.getColumnIndex("videoUrl")));
			ad.msgId = c.getLong(c.getColumnIndex("msgId"));
			ad.sendOtherFlag = c.getInt(c.getColumnIndex("sendOtherFlag"));
			ad.albumType = c.getInt(c.getColumnIndex("albumType"));
			albumData.add(ad);
			c.moveToNext();
		}
		DatabaseManager.closeDatabase(db, c);
		return albumData;
	}

	// list the current user's chat images whose field2 is above 0.
	public static ArrayList listReceivedImages(Context context) {
		ArrayList albumData = new ArrayList<AlbumData>();
		// The session's user id is read before the context check, so AppSession must be ready even
		// when the context is null.
		String myId = String.valueOf(AppSession.getInstance().getCurrentUserId());
		if (context == null) {
			return null;
		}

		DatabaseManager.getInstance(context);
		SQLiteDatabase db = DatabaseManager.instance.getWritableDatabase();
		StringBuffer sb = new StringBuffer();
		// Binds ("2", current user id, "0"): type-2 rows owned by the current user whose field2 is
		// above 0, with the highest _id first.
		Cursor c = db.query("albumdata", null, sb.append("albumType").append("  = ?").append(" AND ").append("authorityId").append("  = ?").append(" AND ").append("field2").append(" > ?").toString(), new String[] { "2", myId, "0" }, null, null, "_id desc");
		c.moveToFirst();
		while (!c.isAfterLast()) {
			AlbumData ad = new AlbumData();
			ad.id = c.getInt(c.getColumnIndex("_id"));
			ad.albumId = c.getInt(c.getColumnIndex("aId"));
			ad.imageUrl = PathUtil2.addPrefix(c.getString(c.getColumnIndex("imageUrl")));
			ad.msgId = c.getLong(c.getColumnIndex("msgId"));
			ad.sendOtherFlag = c.getInt(c.getColumnIndex("sendOtherFlag"));
			ad.videoFlag = c.getInt(c.getColumnIndex("videoFlag"));
			ad.videoTime = c.getString(c.getColumnIndex("videoTime"));
			ad.videoUrl = PathUtil2.addPrefix(c.getString(c.getColumnIndex("videoUrl")));
			ad.field2 = c.getInt(c.getColumnIndex("field2"));
			albumData.add(ad);
			c.moveToNext();
		}
		DatabaseManager.closeDatabase(db, c);
		return albumData;
	}

	/**
	 * Returns the current user's rows of albumType "5" with the highest _id first. Unlike
	 * listReceivedImages it has no field2 filter, and field2 is not read.
	 */
	public static ArrayList listReceivedVideos(Context context) {
		ArrayList albumData = new ArrayList<AlbumData>();
		String myId = String.valueOf(AppSession.getInstance().getCurrentUserId());
		if (context == null) {
			return null;
		}

		DatabaseManager.getInstance(context);
		SQLiteDatabase db = DatabaseManager.instance.getWritableDatabase();
		StringBuffer sb = new StringBuffer();
		Cursor c = db.query("albumdata", null, sb.append("albumType").append("  = ?").append(" AND ").append("authorityId").append("  = ?").toString(), new String[] { "5", myId }, null, null, "_id desc");
		c.moveToFirst();
		while (!c.isAfterLast()) {
			AlbumData ad = new AlbumData();
			ad.id = c.getInt(c.getColumnIndex("_id"));
			ad.albumId = c.getInt(c.getColumnIndex("aId"));
			ad.imageUrl = PathUtil2.addPrefix(c.getString(c.getColumnIndex("imageUrl")));
			ad.msgId = c.getLong(c.getColumnIndex("msgId"));
			ad.sendOtherFlag = c.getInt(c.getColumnIndex("sendOtherFlag"));
			ad.videoFlag = c.getInt(c.getColumnIndex("videoFlag"));
			ad.videoTime = c.getString(c.getColumnIndex("videoTime"));
			ad.videoUrl = PathUtil2.addPrefix(c.getString(c.getColumnIndex("videoUrl")));
			albumData.add(ad);
			c.moveToNext();
		}
		DatabaseManager.closeDatabase(db, c);
		return albumData;
	}

	/**
	 * Lists images from the device's external MediaStore, with the highest _id first, as
	 * VisibleAlbumData holding the media id and file path. The context is cast to Activity; any
	 * exception, including that cast failing or a missing storage permission, is logged and
	 * whatever was collected so far is returned.
	 */
	public static ArrayList listDeviceImages(Context context) {
		ArrayList albumData = new ArrayList<VisibleAlbumData>();
		if (context == null) {
			return null;
		}
		try {
			Cursor c = ((Activity) context).getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, "_id desc");
			if (c != null) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					VisibleAlbumData vad = new VisibleAlbumData();
					vad.id = c.getInt(c.getColumnIndex("_id"));
					vad.path = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));// 获得外部存储卡图片的目录
					// Entries whose DATA path is null or whose file no longer exists on disk are
					// skipped, so the list holds only files that exist at the moment of the scan.
					if (vad.path != null && new File(vad.path).exists()) {
						albumData.add(vad);
					}
					c.moveToNext();
				}
				c.close();
			}
		} catch (Exception e) {
			LogTracer.info("AlbumDataTableOperation", "permission err :" + e.getLocalizedMessage());
		}
		return albumData;
	}

	/**
	 * Finds the MediaStore thumbnail row whose IMAGE_ID is imageId and returns its file path. It
	 * returns null when there is no cursor, no row, no DATA column, or the file is missing; after
	 * a logged exception it returns whatever path held at that point.
	 */
	public static String getThumbnailPath(Context context, int imageId) {
		String path = null;
		try {
			StringBuffer sb = new StringBuffer();
			Cursor cursor = context.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
					null, // The columns to return for each row
					sb.append(MediaStore.Images.Thumbnails.IMAGE_ID).append("  = ?").toString(), // Selection criteria
					new String[] { String.valueOf(imageId) }, // Selection criteria
					null); // The sort order for the returned rows
			if (cursor != null) {
				cursor.moveToFirst();
				int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				int count = cursor.getCount();
				// dataColumn is -1 when the column is absent, so both a count above zero and a
				// valid index are required before reading.
				if (count > 0 && dataColumn >= 0) {
					path = cursor.getString(dataColumn);
				} else {
					path = null;
				}
				cursor.close();
			} else {
				return null;
			}
			// A path that MediaStore still lists but whose file has been removed is reported as
			// null.
			if (path != null && !new File(path).exists()) {
				return null;
			}
		} catch (Exception e) {
			LogTracer.info("AlbumDataTableOperation", "permission err :" + e.getLocalizedMessage());
		}
		return path;
	}

	/**
	 * Video counterpart of hasAlbumImages, checking for rows of albumType 4 in albums whose
	 * authorityId equals friendId.
	 */
	public static boolean hasAlbumVideos(Context context, String friendId) {
		DatabaseManager.getInstance(context);
		SQLiteDatabase db = DatabaseManager.instance.getReadableDatabase();
		Cursor c = db.rawQuery("select alb._id from albumdata alb left join album al on al._id=alb.aId where alb.albumType = 4 and al.authorityId = ? ", new String[] { friendId });

		if (c.getCount() > 0) {
			DatabaseManager.closeDatabase(db, c);
			return true;
		} else {
			DatabaseManager.closeDatabase(db, c);
			return false;
		}
	}

	/**
	 * Clears everything stored for one authority in two passes. First, each restored AlbumData is
	 * optionally decrypted into AppPaths.saveDir and its row deleted by id. Second, every
	 * remaining row with this authorityId has its media file and thumbnail removed from disk and
	 * its row deleted, and finally the album records with this authorityId are deleted.
	 */
	public static void deleteAlbumsForAuthority(ArrayList restoredImageVideoFromCloudBackup, boolean saveInLocal, String authorityId, Context context) {
		if (restoredImageVideoFromCloudBackup != null && restoredImageVideoFromCloudBackup.size() > 0) {

			LocalCrypto localCrypto = new LocalCrypto();
			String savePath = AppPaths.saveDir;
			// Creates the save directory, including missing parents, only when the path neither
			// exists nor is a directory.
			if (new File(savePath).exists() == false && new File(savePath).isDirectory() == false) {
				new File(savePath).mkdirs();
			}

			for (int i = 0; i < restoredImageVideoFromCloudBackup.size(); i++) {
				// The output name is the current time in milliseconds appended directly to saveDir
				// with no separator added, so saveDir must end with one; for example, a saveDir of
				// "/x/" and a time of 1234 give "/x/1234.jpg".
				String currentTime = String.valueOf(System.currentTimeMillis());
				if (saveInLocal) {
					// videoFlag 0 selects imageUrl and a .jpg name; any other value selects
					// videoUrl and .mp4. authorityId is passed as the key argument to
					// decryptFileWithKey.
					if (((AlbumData) restoredImageVideoFromCloudBackup.get(i)).videoFlag == 0)// images
					{
						localCrypto.decryptFileWithKey(((AlbumData) restoredImageVideoFromCloudBackup.get(i)).imageUrl,
								savePath + currentTime + ".jpg", authorityId);
					} else {// videos
						localCrypto.decryptFileWithKey(((AlbumData) restoredImageVideoFromCloudBackup.get(i)).videoUrl,
								savePath + currentTime + ".mp4", authorityId);
					}
				}
				// Each restored row is deleted whether or not it was saved, so saveInLocal only
				// controls the decryption step.
				deleteById(String.valueOf(((AlbumData) restoredImageVideoFromCloudBackup.get(i)).id), context);
			}
		}
		DatabaseManager.getInstance(context);
		SQLiteDatabase db = DatabaseManager.instance.getWritableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("_id").append("  = ?");
		// The query reads by column position: 0 is _id, 1 is albumType, 2 is imageUrl and 3 is
		// videoUrl, which the getInt and getString calls below depend on.
		Cursor c = db.rawQuery("select ad._id,ad.albumType,ad.imageUrl,ad.videoUrl from albumdata ad where ad.authorityId =?", new String[] { authorityId });
		c.moveToFirst();
		while (!c.isAfterLast()) {
			int id = c.getInt(0);
			int type = c.getInt(1);
			String imageUrl = PathUtil2.addPrefix(c.getString(2));
			String videoUrl = PathUtil2.addPrefix(c.getString(3));

			// For types 2 and 5, a row counts as an image when imageUrl is not null after
			// addPrefix; otherwise its video paths are deleted.
			if (type == 2 || type == 5) {
				if (imageUrl != null)// chat images
				{

					// The thumbnail path is derived by text replacement; for example,
					// ".../fcompress/a.jpg" becomes ".../scompress/a.jpg". String.replace changes
					// every occurrence, not just the first.
					String imageThumPath = imageUrl.replace("fcompress", "scompress");
					FileUtils.deleteFile(new File(imageThumPath));
					FileUtils.deleteFile(new File(imageUrl));
				} else
				// chat videos
				{
					// The video thumbnail path is derived the same way; for example,
					// ".../videos/v.mp4" becomes ".../videothumb/v.mp4".
					String videoThumPath = videoUrl.replace("videos", "videothumb");
					FileUtils.deleteFile(new File(videoThumPath));
					FileUtils.deleteFile(new File(videoUrl));
				}
			} else if (type == 1) {
				// For type 1, a thumbnail sits in a thumbnails folder under hidden; for example,
				// ".../hidden/p.jpg" becomes ".../hidden/thumbnails/p.jpg".
				String imageThumPath = imageUrl.replace("hidden", "hidden/thumbnails");
				FileUtils.deleteFile(new File(imageThumPath));
				FileUtils.deleteFile(new File(imageUrl));
			} else if (type == 4) {
				String videoThumPath = videoUrl.replace("hidden", "hidden/thumbnails");
				FileUtils.deleteFile(new File(videoThumPath));
				FileUtils.deleteFile(new File(videoUrl));
			}

			// Each row is deleted by _id while the cursor is still open. Rows of any other
			// albumType fall through the branches above and are deleted here without touching
			// files.
			db.delete("albumdata", sb.toString(), new String[] { String.valueOf(id) });
			c.moveToNext();
		}

		// Album records go last, after their rows have been removed.
		db.delete("album", "authorityId" + "  = ?", new String[] { authorityId });

		DatabaseManager.closeDatabase(db, c);
	}

	/**
	 * Inserts one row built from albumData and writes the new rowid back into albumData.id. It
	 * returns false only for null arguments; otherwise it returns true. When SQLiteDatabase.insert
	 * fails it returns -1, so the id becomes -1 in that case.
	 */
	public static boolean insertAlbumData(AlbumData albumData, Context context) {

		if (albumData == null || context == null) {
			return false;
		}
		ContentValues values = new ContentValues();
		values.put("aId", albumData.albumId);
		// Paths are stored without their prefix; the read methods restore it with addPrefix.
		values.put("imageUrl", PathUtil2.removePrefix(albumData.imageUrl));
		values.put("receiveTime", albumData.receiveTime);
		values.put("sendOtherFlag", albumData.sendOtherFlag);
		values.put("albumType", albumData.albumType);
		values.put("deleteTimeFlag", albumData.deleteTimeFlag);
		values.put("msgId", albumData.msgId);
		values.put("videoFlag", albumData.videoFlag);
		// videoTime and videoUrl are written only when videoFlag is 1, so for other flags those
		// columns are left out of the insert.
		if (albumData.videoFlag == 1) {
			values.put("videoTime", albumData.videoTime);
			values.put("videoUrl", PathUtil2.removePrefix(albumData.videoUrl));
		}
		values.put("authorityId", albumData.authorityId);
		values.put("field1", albumData.field1);
		values.put("field2", albumData.field2);
		// field3 and field4 are omitted when null or empty, so the columns take whatever the table
		// supplies for absent values.
		if (albumData.field3 != null && !"".equals(albumData.field3)) {
			values.put("field3", albumData.field3);
		}
		if (albumData.field4 != null && !"".equals(albumData.field4)) {
			values.put("field4", albumData.field4);
		}
		DatabaseManager.getInstance(context);
		SQLiteDatabase db = DatabaseManager.instance.getWritableDatabase();
		long rowid = db.insert("albumdata", null, values);
		// An analytics event is sent on every insert, after the insert and before the id is
		// stored.
		Analytics2.trackEvent(context, "Validate");
		albumData.id = (int) rowid;
		return true;
	}

	/**
	 * Stores a chat image or video as an albumType 2 row. It picks the album key from three cases:
	 * the sender's own message with groupType 0 uses sourceId; otherwise a friend found by
	 * friendId_userId uses that friend's userId; failing that, friendId_userId itself is used. In
	 * each case the type "2" album is looked up, created through AlbumDao.insertAlbum if missing,
	 * and its code becomes the row's aId.
	 */
	public static void saveChatImage(long sourceId, int groupType, String imagePath, long msgId, Context context, long currUserId, long friendId_userId, int msgType, int field2) {
		// The message is fetched up front so a video's duration can come from its
		// fileTimeDuration; when it is null, videoTime stays unset.
		ChatGroupMessage cgm = ChatGroupMessageTable.getMessageByMsgId(context, msgId, AppSession.getInstance().getCurrentUserId());

		if (sourceId == currUserId && groupType == 0) {
			RecordInfo info = AlbumDao.getAlbum("2", sourceId, context);
			if (info == null) {
				info = new RecordInfo();
				// A new record gets width 2 to match the "2" lookup, timestamp set to the album
				// key, count set to the current user id, and level set to groupType.
				info.width = 2;
				info.timestamp = sourceId;
				info.count = AppSession.getInstance().getCurrentUserId();
				info.level = groupType;
				AlbumDao.insertAlbum(info, context);
			}
			AlbumData aData = new AlbumData();
			aData.albumId = info.code;

			aData.albumType = 2;
			// msgType 0 stores the path as imageUrl with videoFlag 0, and msgType 3 stores it as
			// videoUrl with videoFlag 1. Any other msgType sets neither path nor videoFlag.
			if (msgType == 0) {
				aData.imageUrl = imagePath;
				aData.videoFlag = 0;
			} else if (msgType == 3) {
				aData.videoUrl = imagePath;
				if (cgm != null) {
					aData.videoTime = CallPlusManager.formatDuration(cgm.fileTimeDuration);
				}
				aData.videoFlag = 1;
			}
			aData.msgId = msgId;
			// sendOtherFlag is 0 only when field2 is 3; for example, a field2 of 1 gives 1.
			if (field2 == 3) {
				aData.sendOtherFlag = 0;
			} else {
				aData.sendOtherFlag = 1;
			}
			aData.deleteTimeFlag = 0;
			aData.authorityId = AppSession.getInstance().getCurrentUserId();
			aData.field1 = groupType;
			aData.field2 = field2;
			AlbumDataTable.insertAlbumData(aData, context);
		} else {
			// The lookup goes through the session's owned friends list, so a sender missing from
			// that list falls through to the last branch.
			Friend friend = AppSession.getInstance().getOwnedFriends().getByUserId(friendId_userId);
			if (friend != null) {
				RecordInfo info = AlbumDao.getAlbum("2", friend.userId, context);
				if (info == null) {
					info = new RecordInfo();
					info.width = 2;
					info.timestamp = friend.userId;
					info.count = AppSession.getInstance().getCurrentUserId();
					info.level = groupType;
					AlbumDao.insertAlbum(info, context);
				}

				AlbumData aData = new AlbumData();
				aData.albumId = info.code;
				aData.albumType = 2;
				if (msgType == 0) {
					aData.imageUrl = imagePath;
					aData.videoFlag = 0;
				} else if (msgType == 3) {
					aData.videoUrl = imagePath;
					if (cgm != null) {
						aData.videoTime = CallPlusManager.formatDuration(cgm.fileTimeDuration);
					}
					aData.videoFlag = 1;
				}
				aData.msgId = msgId;
				if (field2 == 3) {
					aData.sendOtherFlag = 0;
				} else {
					aData.sendOtherFlag = 1;
				}
				aData.deleteTimeFlag = 0;
				aData.authorityId = AppSession.getInstance().getCurrentUserId();
				aData.field1 = groupType;
				aData.field2 = field2;
				AlbumDataTable.insertAlbumData(aData, context);
			} else {
				RecordInfo info = AlbumDao.getAlbum("2", friendId_userId, context);
				if (info == null) {
					info = new RecordInfo();
					info.width = 2;
					info.timestamp = friendId_userId;
					info.count = AppSession.getInstance().getCurrentUserId();
					info.level = groupType;
					AlbumDao.insertAlbum(info, context);
				}
				AlbumData aData = new AlbumData();
				aData.albumId = info.code;
				aData.albumType = 2;
				if (msgType == 0) {
					aData.imageUrl = imagePath;
					aData.videoFlag = 0;
				} else if (msgType == 3) {
					aData.videoUrl = imagePath;
					if (cgm != null) {
						aData.videoTime = CallPlusManager.formatDuration(cgm.fileTimeDuration);
					}
					aData.videoFlag = 1;
				}
				aData.msgId = msgId;
				if (field2 == 3) {
					aData.sendOtherFlag = 0;
				} else {
					aData.sendOtherFlag = 1;
				}
				aData.deleteTimeFlag = 0;
				aData.authorityId = AppSession.getInstance().getCurrentUserId();
				aData.field1 = groupType;
				aData.field2 = field2;
				AlbumDataTable.insertAlbumData(aData, context);
			}
		}
	}

	/**
	 * Same flow as saveChatImage, but useId replaces the session's current user id in three
	 * places: the message lookup, a new record's count, and the row's authorityId.
	 */
	public static void saveChatImageForUser(long sourceId, int groupType, String imagePath, long msgId, Context context, long currUserId, long friendId_userId, int msgType, int field2, int useId) {
		ChatGroupMessage cgm = ChatGroupMessageTable.getMessageByMsgId(context, msgId, useId);

		if (sourceId == currUserId && groupType == 0) {
			RecordInfo info = AlbumDao.getAlbum("2", sourceId, context);
			if (info == null) {
				info = new RecordInfo();
				info.width = 2;
				info.timestamp = sourceId;
				info.count = useId;
				info.level = groupType;
				AlbumDao.insertAlbum(info, context);
			}
			AlbumData aData = new AlbumData();
			aData.albumId = info.code;

			aData.albumType = 2;
			if (msgType == 0) {
				aData.imageUrl = imagePath;
				aData.videoFlag = 0;
			} else if (msgType == 3) {
				aData.videoUrl = imagePath;
				if (cgm != null) {
					aData.videoTime = CallPlusManager.formatDuration(cgm.fileTimeDuration);
				}
				aData.videoFlag = 1;
			}
			aData.msgId = msgId;
			if (field2 == 3) {
				aData.sendOtherFlag = 0;
			} else {
				aData.sendOtherFlag = 1;
			}
			aData.deleteTimeFlag = 0;
			aData.authorityId = useId;
			aData.field1 = groupType;
			aData.field2 = field2;
			AlbumDataTable.insertAlbumData(aData, context);
		} else {
			Friend friend = AppSession.getInstance().getOwnedFriends().getByUserId(friendId_userId);
			if (friend != null) {
				RecordInfo info = AlbumDao.getAlbum("2", friend.userId, context);
				if (info == null) {
					info = new RecordInfo();
					info.width = 2;
					info.timestamp = friend.userId;
					info.count = useId;
					info.level = groupType;
					AlbumDao.insertAlbum(info, context);
				}

				AlbumData aData = new AlbumData();
				aData.albumId = info.code;
				aData.albumType = 2;
				if (msgType == 0) {
					aData.imageUrl = imagePath;
					aData.videoFlag = 0;
				} else if (msgType == 3) {
					aData.videoUrl = imagePath;
					if (cgm != null) {
						aData.videoTime = CallPlusManager.formatDuration(cgm.fileTimeDuration);
					}
					aData.videoFlag = 1;
				}
				aData.msgId = msgId;
				if (field2 == 3) {
					aData.sendOtherFlag = 0;
				} else {
					aData.sendOtherFlag = 1;
				}
				aData.deleteTimeFlag = 0;
				aData.authorityId = useId;
				aData.field1 = groupType;
				aData.field2 = field2;
				AlbumDataTable.insertAlbumData(aData, context);
			} else {
				RecordInfo info = AlbumDao.getAlbum("2", friendId_userId, context);
				if (info == null) {
					info = new RecordInfo();
					info.width = 2;
					info.timestamp = friendId_userId;
					info.count = useId;
					info.level = groupType;
					AlbumDao.insertAlbum(info, context);
				}
				AlbumData aData = new AlbumData();
				aData.albumId = info.code;
				aData.albumType = 2;
				if (msgType == 0) {
					aData.imageUrl = imagePath;
					aData.videoFlag = 0;
				} else if (msgType == 3) {
					aData.videoUrl = imagePath;
					if (cgm != null) {
						aData.videoTime = CallPlusManager.formatDuration(cgm.fileTimeDuration);
					}
					aData.videoFlag = 1;
				}
				aData.msgId = msgId;
				if (field2 == 3) {
					aData.sendOtherFlag = 0;
				} else {
					aData.sendOtherFlag = 1;
				}
				aData.deleteTimeFlag = 0;
				aData.authorityId = useId;
				aData.field1 = groupType;
				aData.field2 = field2;
				AlbumDataTable.insertAlbumData(aData, context);
			}
		}
	}

	/**
	 * Video variant that uses the type "5" album with width 5 and albumType 5, choosing the album
	 * key by the same three cases as saveChatImage. The duration comes from the duration argument
	 * rather than a message lookup, sendOtherFlag is always 0, and field2 is left unset.
	 */
	public static void saveChatVideo(long sourceId, int groupType, String videoPath, long msgId, Context context, long currUserId, long friendId_userId, int msgType, int duration) {
		if (sourceId == currUserId && groupType == 0) {
			RecordInfo info = AlbumDao.getAlbum("5", sourceId, context);
			if (info == null) {
				info = new RecordInfo();
				info.width = 5;
				info.timestamp = sourceId;
				info.count = AppSession.getInstance().getCurrentUserId();
				info.level = groupType;
				AlbumDao.insertAlbum(info, context);
			}
			AlbumData aData = new AlbumData();
			aData.albumId = info.code;
			aData.albumType = 5;
			if (msgType == 0) {
				aData.imageUrl = videoPath;
				aData.videoFlag = 0;
			} else if (msgType == 3) {
				aData.videoUrl = videoPath;
				aData.videoFlag = 1;
				// formatDuration turns the duration argument into the text stored in videoTime.
				aData.videoTime = CallPlusManager.formatDuration(duration);
			}

			aData.msgId = msgId;
			aData.sendOtherFlag = 0;
			aData.deleteTimeFlag = 0;
			aData.authorityId = AppSession.getInstance().getCurrentUserId();
			aData.field1 = groupType;
			AlbumDataTable.insertAlbumData(aData, context);
		} else {
			Friend friend = AppSession.getInstance().getOwnedFriends().getByUserId(friendId_userId);
			if (friend != null) {
				RecordInfo info = AlbumDao.getAlbum("5", friend.userId, context);
				if (info == null) {
					info = new RecordInfo();
					info.width = 5;
					info.timestamp = friend.userId;
					info.count = AppSession.getInstance().getCurrentUserId();
					info.level = groupType;
					AlbumDao.insertAlbum(info, context);
				}

				AlbumData aData = new AlbumData();
				aData.albumId = info.code;
				aData.albumType = 5;
				if (msgType == 0) {
					aData.imageUrl = videoPath;
					aData.videoFlag = 0;
				} else if (msgType == 3) {
					aData.videoUrl = videoPath;
					aData.videoTime = CallPlusManager.formatDuration(duration);
					aData.videoFlag = 1;
				}
				aData.msgId = msgId;
				aData.sendOtherFlag = 0;
				aData.deleteTimeFlag = 0;
				aData.authorityId = AppSession.getInstance().getCurrentUserId();
				aData.field1 = groupType;
				AlbumDataTable.insertAlbumData(aData, context);
			} else {
				RecordInfo info = AlbumDao.getAlbum("5", friendId_userId, context);
				if (info == null) {
					info = new RecordInfo();
					info.width = 5;
					info.timestamp = friendId_userId;
					info.count = AppSession.getInstance().getCurrentUserId();
					info.level = groupType;
					AlbumDao.insertAlbum(info, context);
				}
				AlbumData aData = new AlbumData();
				aData.albumId = info.code;
				aData.albumType = 5;
				if (msgType == 0) {
					aData.imageUrl = videoPath;
					aData.videoFlag = 0;
				} else if (msgType == 3) {
					aData.videoUrl = videoPath;
					aData.videoTime = CallPlusManager.formatDuration(duration);
					aData.videoFlag = 1;
				}
				aData.msgId = msgId;
				aData.sendOtherFlag = 0;
				aData.deleteTimeFlag = 0;
				aData.authorityId = AppSession.getInstance().getCurrentUserId();
				aData.field1 = groupType;
				AlbumDataTable.insertAlbumData(aData, context);
			}
		}
	}

	/**
	 * Same as saveChatVideo, but userId replaces the session's current user id for a new record's
	 * count and for the row's authorityId.
	 */
	public static void saveChatVideoForUser(long sourceId, int groupType, String videoPath, long msgId, Context context, long currUserId, long friendId_userId, int msgType, int duration, int userId) {
		if (sourceId == currUserId && groupType == 0) {
			RecordInfo info = AlbumDao.getAlbum("5", sourceId, context);
			if (info == null) {
				info = new RecordInfo();
				info.width = 5;
				info.timestamp = sourceId;
				info.count = userId;
				info.level = groupType;
				AlbumDao.insertAlbum(info, context);
			}
			AlbumData aData = new AlbumData();
			aData.albumId = info.code;
			aData.albumType = 5;
			if (msgType == 0) {
				aData.imageUrl = videoPath;
				aData.videoFlag = 0;
			} else if (msgType == 3) {
				aData.videoUrl = videoPath;
				aData.videoFlag = 1;
				aData.videoTime = CallPlusManager.formatDuration(duration);
			}

			aData.msgId = msgId;
			aData.sendOtherFlag = 0;
			aData.deleteTimeFlag = 0;
			aData.authorityId = userId;
			aData.field1 = groupType;
			AlbumDataTable.insertAlbumData(aData, context);
		} else {
			Friend friend = AppSession.getInstance().getOwnedFriends().getByUserId(friendId_userId);
			if (friend != null) {
				RecordInfo info = AlbumDao.getAlbum("5", friend.userId, context);
				if (info == null) {
					info = new RecordInfo();
					info.width = 5;
					info.timestamp = friend.userId;
					info.count = userId;
					info.level = groupType;
					AlbumDao.insertAlbum(info, context);
				}

				AlbumData aData = new AlbumData();
				aData.albumId = info.code;
				aData.albumType = 5;
				if (msgType == 0) {
					aData.imageUrl = videoPath;
					aData.videoFlag = 0;
				} else if (msgType == 3) {
					aData.videoUrl = videoPath;
					aData.videoTime = CallPlusManager.formatDuration(duration);
					aData.videoFlag = 1;
				}
				aData.msgId = msgId;
				aData.sendOtherFlag = 0;
				aData.deleteTimeFlag = 0;
				aData.authorityId = userId;
				aData.field1 = groupType;
				AlbumDataTable.insertAlbumData(aData, context);
			} else {
				RecordInfo info = AlbumDao.getAlbum("5", friendId_userId, context);
				if (info == null) {
					info = new RecordInfo();
					info.width = 5;
					info.timestamp = friendId_userId;
					info.count = userId;
					info.level = groupType;
					AlbumDao.insertAlbum(info, context);
				}
				AlbumData aData = new AlbumData();
				aData.albumId = info.code;
				aData.albumType = 5;
				if (msgType == 0) {
					aData.imageUrl = videoPath;
					aData.videoFlag = 0;
				} else if (msgType == 3) {
					aData.videoUrl = videoPath;
					aData.videoTime = CallPlusManager.formatDuration(duration);
					aData.videoFlag = 1;
				}
				aData.msgId = msgId;
				aData.sendOtherFlag = 0;
				aData.deleteTimeFlag = 0;
				aData.authorityId = userId;
				aData.field1 = groupType;
				AlbumDataTable.insertAlbumData(aData, context);
			}
		}
	}

	/**
	 * Moves an album data row to another album by deleting and re-inserting it.
	 */
	public static boolean replaceAlbumData(String albumId, String albumDataId, Context context) {

		// Reads the row, deletes it by id, then inserts a copy, so the moved row gets a new _id.
		// Only the columns that getAlbumDataById reads carry over; msgId, field2, sendOtherFlag
		// and the rest are written from whatever the fresh AlbumData holds for them.
		AlbumData mData = getAlbumDataById(albumDataId, context);
		// albumId must parse as an int; Integer.parseInt throws NumberFormatException otherwise,
		// and that happens before anything is deleted.
		mData.albumId = Integer.parseInt(albumId);

		deleteById(albumDataId, context);
		return insertAlbumData(mData, context);

	}

	/**
	 * Sets backupState back to 0 on every albumdata row in one transaction; a null WHERE clause
	 * matches all rows. An exception is printed and rolled back, and the result is false on every
	 * path.
	 */
	public static boolean resetBackupState(Context context) {
		DatabaseManager.getInstance(context);
		SQLiteDatabase db = DatabaseManager.instance.getReadableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("backupState", 0);
		try {
			db.beginTransaction();
			db.update("albumdata", cv, null, null);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			DatabaseManager.closeDatabase(db, null);
		}
		return false;
	}
}
