/*
 * Stores and queries albumdata rows, each tying one photo or video path to an album through its
 * aId column, in a database opened by name through DbManager. Paths are saved through
 * PathUtil2.removePrefix, and every lookup strips the caller's path the same way before binding,
 * while the two list methods restore it with PathUtil2.addPrefix. insertAlbumData writes
 * backupState 1, the column the list queries filter on after joining album rows. Each method opens
 * its own handle and releases it with DbManager.closeQuietly, and exceptions caught inside a query
 * or write are printed and end in a false, 0, null or partial result.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import util.LogTracer;
import app.util.PathUtil2;
import app.util.StringHelper;
import v5.CloudPictureItem;
import v5.CloudVideo;
import ws.cysano.im.model.albums.AlbumData;

public abstract class AlbumDataDao {

	/**
	 * Checks whether a photo with this album id and path is already stored.
	 */
	public static boolean isAlbumDataExist(AlbumData albumImageData, Context context, String dbName) {
		boolean isAlbumDataExist = false;
		if (albumImageData == null || context == null)
			return isAlbumDataExist;

		SQLiteDatabase db = DbManager.getInstance().openFriendDb(dbName);
		if (db == null)
			return false;
		Cursor c = null;
		// Matches on all four of albumId, stripped imageUrl, albumType and authorityId, so the
		// same path filed under another album, type or authority counts as absent.
		StringBuffer where = new StringBuffer();
		where.append("aId").append("  = ? and ");
		where.append("imageUrl").append("  = ? and ");
		where.append("albumType").append("  = ? and ");
		where.append("authorityId").append("  = ? ");
		try {
			c = db.query("albumdata", null, where.toString(), new String[] {
					albumImageData.albumId + "",
					PathUtil2.removePrefix(albumImageData.imageUrl), albumImageData.albumType + "",
					albumImageData.authorityId + "" },
					null, null, null);
			int count = 0;
			if (c != null) {
				count = c.getCount();

			}

			// Any positive row count, e.g. two duplicate rows, gives true; a caught exception
			// leaves the result false.
			isAlbumDataExist = count > 0 ? true : false;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbManager.closeQuietly(db, c);
		}

		return isAlbumDataExist;

	}

	/**
	 * Returns the album id stored for the photo with this path, or 0.
	 */
	public static int getImageAlbumDataId(AlbumData albumImageData, Context context, String dbName) {
		int albumDataId = 0;
		if (albumImageData == null || context == null)
			return albumDataId;

		SQLiteDatabase db = DbManager.getInstance().openFriendDb(dbName);
		if (db == null)
			return 0;
		Cursor c = null;
		// The album id is not part of this filter because it is the value being looked up.
		StringBuffer where = new StringBuffer();
		where.append("imageUrl").append("  = ? and ");
		where.append("albumType").append("  = ? and ");
		where.append("authorityId").append("  = ? ");
		try {
			c = db.query("albumdata", null, where.toString(), new String[] {
					PathUtil2.removePrefix(albumImageData.imageUrl), albumImageData.albumType + "",
					albumImageData.authorityId + "" },
					null, null, null);
			if (c != null) {
				final int albumDataIdColumn = c.getColumnIndex("aId");

				// The loop stops after one row, so the aId of the first match is returned; an
				// empty cursor leaves 0.
				while (c.moveToNext()) {
					albumDataId = c.getInt(albumDataIdColumn);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		} finally {
			DbManager.closeQuietly(db, c);
		}

		return albumDataId;

	}

	/**
	 * Like isAlbumDataExist but keyed on the stripped videoUrl, and additionally requiring the
	 * videoTime and field3 columns to equal the two string arguments, which are bound as given.
	 */
	public static boolean isVideoAlbumDataExist(AlbumData albumImageData, Context context, String dbName, String videoTime,
			String field3) {
		boolean isAlbumDataExist = false;
		if (albumImageData == null || context == null) {
			return isAlbumDataExist;
		}

		SQLiteDatabase db = DbManager.getInstance().openFriendDb(dbName);
		if (db == null) {
			return false;
		}
		Cursor c = null;
		StringBuffer where = new StringBuffer();
		where.append("aId").append("  = ? and ");
		where.append("videoUrl").append("  = ? and ");
		where.append("albumType").append("  = ? and ");
		where.append("authorityId").append("  = ? and ");
		where.append("videoTime").append("  = ? and ");
		where.append("field3").append("  = ? ");
		try {
			c = db.query("albumdata", null, where.toString(), new String[] {
					albumImageData.albumId + "",
					PathUtil2.removePrefix(albumImageData.videoUrl), albumImageData.albumType + "",
					albumImageData.authorityId + "",
					videoTime, field3 }, null, null, null);
			int count = 0;
			if (c != null) {
				count = c.getCount();
			}
			isAlbumDataExist = count > 0 ? true : false;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbManager.closeQuietly(db, c);
		}

		return isAlbumDataExist;
	}

	/**
	 * Returns the album id stored for the video with this path, or 0.
	 */
	public static int getVideoAlbumDataId(AlbumData albumImageData, Context context, String dbName) {
		int albumDataId = 0;
		if (albumImageData == null || context == null) {
			return albumDataId;
		}

		SQLiteDatabase db = DbManager.getInstance().openFriendDb(dbName);
		if (db == null) {
			return 0;
		}
		Cursor c = null;
		// Same first-row lookup as getImageAlbumDataId, matched on the stripped videoUrl instead
		// of imageUrl.
		StringBuffer where = new StringBuffer();
		where.append("videoUrl").append("  = ? and ");
		where.append("albumType").append("  = ? and ");
		where.append("authorityId").append("  = ? ");
		try {
			c = db.query("albumdata", null, where.toString(), new String[] {
					PathUtil2.removePrefix(albumImageData.videoUrl), albumImageData.albumType + "",
					albumImageData.authorityId + "" },
					null, null, null);
			if (c != null) {
				final int albumDataIdColumn = c.getColumnIndex("aId");

				while (c.moveToNext()) {
					albumDataId = c.getInt(albumDataIdColumn);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		} finally {
			DbManager.closeQuietly(db, c);
		}

		return albumDataId;

	}

	/**
	 * Loads the image albums of the given album type whose data has the given backup state.
	 */
	public static ArrayList getImageAlbumList(String albumType, int backupState, String dbName) {
		if (StringHelper.isEmpty(dbName))
			return null;

		SQLiteDatabase db = DbManager.getInstance().openFriendDb(dbName);
		if (db == null)
			return null;
		Cursor c = null;
		ArrayList imageAlbumList = null;
		try {
			StringBuffer sqlString = new StringBuffer();
			// The left join is filtered on alb.backupState, so albums without albumdata rows drop
			// out, because a NULL backupState never equals the argument. Each album appears once
			// per matching data row, and rows are ordered by orderId.
			sqlString
					.append("select al._id,al.orderId,al.albumName,al.albumType,al.defaultFlag,"
							+ "alb.imageUrl,alb.authorityId "
							+ "from album al left join albumdata alb on alb.aId = al._id "
							+ "where al.albumType = ? and alb.backupState = ? order by al.orderId");
			// albumType is bound as the caller's string and backupState as its decimal text, e.g.
			// 1 becomes "1".
			c = db.rawQuery(sqlString.toString(), new String[] { albumType, "" + backupState });
			if (c != null) {
				// The list exists before rows are read, so no matches give an empty list and an
				// exception inside the loop returns the rows gathered so far. null comes back only
				// for an empty dbName, a null database or a failure before this point.
				imageAlbumList = new ArrayList();
				final int albumOrderColumn = c.getColumnIndex("orderId");
				final int albumNameColumn = c.getColumnIndex("albumName");
				final int albumTypeColumn = c.getColumnIndex("albumType");
				final int albumDefaultFlagColumn = c.getColumnIndex("defaultFlag");
				final int imageUrlColumn = c.getColumnIndex("imageUrl");
				final int authorityIdColumn = c.getColumnIndex("authorityId");
				String name = null;
				while (c.moveToNext()) {
					CloudPictureItem cloudPictureItem = new CloudPictureItem();
					cloudPictureItem.orderId = c.getInt(albumOrderColumn);
					name = c.getString(albumNameColumn);
					cloudPictureItem.albumName = name;
					cloudPictureItem.albumType = c.getInt(albumTypeColumn);
					// The prefix removed when the path was stored is put back here; path is
					// blanked and date zeroed rather than read from the row.
					cloudPictureItem.imageUrl = PathUtil2.addPrefix(c.getString(imageUrlColumn));
					cloudPictureItem.defaultFlag = c.getInt(albumDefaultFlagColumn);
					cloudPictureItem.path = "";
					cloudPictureItem.authorityId = c.getInt(authorityIdColumn);
					cloudPictureItem.date = 0;
					imageAlbumList.add(cloudPictureItem);

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbManager.closeQuietly(db, c);
		}

		return imageAlbumList;
	}

	/**
	 * Loads the video albums of the given album type whose data has the given backup state.
	 */
	public static ArrayList getVideoAlbumList(String albumType, int backupState, String dbName) {
		if (StringHelper.isEmpty(dbName)) {
			return null;
		}

		SQLiteDatabase db = DbManager.getInstance().openFriendDb(dbName);
		if (db == null) {
			return null;
		}

		Cursor c = null;
		ArrayList videoAlbumList = null;
		try {
			StringBuffer sqlString = new StringBuffer();
			// Same join and filter as getImageAlbumList, also reading videoTime and field3 from
			// the albumdata row.
			sqlString.append("select al._id,al.orderId,al.albumName,al.albumType,"
					+ "al.defaultFlag,alb.videoUrl,"
					+ "alb.authorityId,alb.videoTime,alb.field3 "
					+ "from album al left join albumdata alb on alb.aId = al._id "
					+ "where al.albumType = ? and alb.backupState = ? order by al.orderId");

			c = db.rawQuery(sqlString.toString(), new String[] { albumType, "" + backupState });
			if (c != null) {
				videoAlbumList = new ArrayList();
				final int albumOrderColumn = c.getColumnIndex("orderId");
				final int albumNameColumn = c.getColumnIndex("albumName");
				final int albumTypeColumn = c.getColumnIndex("albumType");
				final int albumDefaultFlagColumn = c.getColumnIndex("defaultFlag");
				final int videoUrlColumn = c.getColumnIndex("videoUrl");
				final int authorityIdColumn = c.getColumnIndex("authorityId");
				final int videoTimeColumn = c.getColumnIndex("videoTime");
				final int thumbnailUrlColumn = c.getColumnIndex("field3");
				while (c.moveToNext()) {
					CloudVideo cv = new CloudVideo();
					cv.orderId = c.getInt(albumOrderColumn);
					cv.albumName = c.getString(albumNameColumn);
					cv.albumType = c.getInt(albumTypeColumn);
					cv.defaultFlag = c.getInt(albumDefaultFlagColumn);
					cv.videoUrl = PathUtil2.addPrefix(c.getString(videoUrlColumn));
					cv.path = "";
					cv.authorityId = c.getInt(authorityIdColumn);
					cv.date = 0;
					cv.videoTime = c.getString(videoTimeColumn);
					// The field3 column is carried out as the item's thumbnailUrl.
					cv.thumbnailUrl = c.getString(thumbnailUrlColumn);
					videoAlbumList.add(cv);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbManager.closeQuietly(db, c);
		}

		return videoAlbumList;
	}

	/**
	 * Writes one albumdata row from the AlbumData fields, stores the new row id in
	 * albumImageData.id and returns true only for a positive id.
	 */
	public static boolean insertAlbumData(AlbumData albumImageData, Context context, String dbName) {
		boolean isInsertSuccess = false;
		if (albumImageData == null || context == null)
			return isInsertSuccess;
		SQLiteDatabase db = DbManager.getInstance().openFriendDb(dbName);
		if (db == null)
			return false;

		ContentValues values = new ContentValues();
		long rowId = 0;
		try {
			values.put("aId", albumImageData.albumId);
			values.put("imageUrl", PathUtil2.removePrefix(albumImageData.imageUrl));
			values.put("receiveTime", albumImageData.receiveTime);
			values.put("sendOtherFlag", albumImageData.sendOtherFlag);
			values.put("albumType", albumImageData.albumType);
			values.put("deleteTimeFlag", albumImageData.deleteTimeFlag);
			values.put("msgId", albumImageData.msgId);
			values.put("videoFlag", albumImageData.videoFlag);
			// Video columns are written only when videoFlag is 1; for any other value, videoTime
			// and videoUrl are left out of the insert.
			if (albumImageData.videoFlag == 1)// with video
			{
				values.put("videoTime", albumImageData.videoTime);
				values.put("videoUrl", PathUtil2.removePrefix(albumImageData.videoUrl));
			}
			values.put("authorityId", albumImageData.authorityId);
			values.put("field1", albumImageData.field1);
			values.put("field2", albumImageData.field2);
			if (!StringHelper.isEmpty(albumImageData.field3)) {
				values.put("field3", albumImageData.field3);
			}
			if (!StringHelper.isEmpty(albumImageData.field4)) {
				values.put("field4", albumImageData.field4);
			}
			// Every new row starts with backupState 1, the state the two list methods select when
			// called with 1.
			values.put("backupState", 1);
			rowId = db.insert("albumdata", null, values);
		} catch (Exception e) {
			e.printStackTrace();
			LogTracer.info("PictureCloudManager", "deal restore -> " + e.toString());
		} finally {
			DbManager.closeQuietly(db, null);
		}

		// id becomes -1 when insert reports failure and stays 0 when an exception stopped the
		// insert, and both give false below. The int cast keeps only the low 32 bits of the row
		// id.
		albumImageData.id = (int) rowId;

		isInsertSuccess = rowId > 0 ? true : false;

		return isInsertSuccess;
	}

	/**
	 * Moves every albumdata row with this stripped imageUrl to albumId, whatever its albumType or
	 * authorityId, and returns true when at least one row changed.
	 */
	public static boolean updateImageAlbumId(AlbumData albumImageData, int albumId, String dbName) {
		boolean isUpdateSuccess = false;
		if (albumImageData == null)
			return isUpdateSuccess;
		SQLiteDatabase db = DbManager.getInstance().openFriendDb(dbName);
		if (db == null)
			return false;

		ContentValues values = new ContentValues();
		long rowId = 0;
		try {
			String[] args = { PathUtil2.removePrefix(albumImageData.imageUrl) };
			values.put("aId", albumId);
			int affectNum = db.update("albumdata", values, "imageUrl = ?", args);
			rowId = affectNum;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbManager.closeQuietly(db, null);
		}

		isUpdateSuccess = rowId > 0 ? true : false;

		return isUpdateSuccess;
	}

	/**
	 * Video counterpart of updateImageAlbumId, matching rows on the stripped videoUrl.
	 */
	public static boolean updateVideoAlbumId(AlbumData albumImageData, int albumId, String dbName) {
		boolean isUpdateSuccess = false;
		if (albumImageData == null) {
			return isUpdateSuccess;
		}

		SQLiteDatabase db = DbManager.getInstance().openFriendDb(dbName);
		if (db == null) {
			return false;
		}

		ContentValues values = new ContentValues();
		long rowId = 0;
		try {
			String[] args = { PathUtil2.removePrefix(albumImageData.videoUrl) };
			values.put("aId", albumId);
			int affectNum = db.update("albumdata", values, "videoUrl = ?", args);
			rowId = affectNum;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbManager.closeQuietly(db, null);
		}

		isUpdateSuccess = rowId > 0 ? true : false;
		return isUpdateSuccess;
	}

}
