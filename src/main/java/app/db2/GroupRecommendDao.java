/*
 * Reads and writes rows of the grouprecommend SQLite table, each describing a user recommended
 * into a group by another user, and maps them to and from CircleMemberRecord. Every method gets a
 * writable database through DatabaseManager, runs one delete, query, insert or update, and
 * releases the database (and any cursor) in a finally block through DatabaseManager.close, so
 * nothing stays open between calls. Read state lives in the data1 column: insert stores the
 * record's read value, countUnread counts rows whose data1 is 0, and markRead sets data1 to 1 for
 * a whole group. Exceptions are caught and printed rather than thrown, so callers only see false,
 * null, 0 or a shorter list.
 */
package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import app.circle.groupmsg.CircleMemberRecord;
import app.util.CMTracer;
import app.util.StringHelper;

/**
 * grouprecommend表的增删改查
 */
public abstract class GroupRecommendDao {
	/**
	 * 删除通过(groupId,recommendedUserId,context)
	 * 
	 * @param groupId
	 * @param recommendedUserId
	 * @param context
	 */
	public static boolean deleteByGroupAndRecommended(long groupId,
			long recommendedUserId, Context context) {
		// A null context returns false before the database is touched; false is also returned when
		// the delete throws.
		if (context == null)
			return false;
		// The return value is ignored; the call runs before DatabaseManager.instance is read on
		// the next line, so the static field is only used after getInstance has run with this
		// context.
		DatabaseManager.getInstance(context);
		SQLiteDatabase sqldb = DatabaseManager.instance.getWritableDatabase();
		// Builds "groupid = ? and recommendedid = ?"; the values are bound through selection
		// arguments as strings, so a long such as 42 is passed as "42" with no hand quoting.
		StringBuffer sqlWhere = new StringBuffer();
		sqlWhere.append("groupid").append(" = ? ");
		sqlWhere.append("and ");
		sqlWhere.append("recommendedid").append(" = ?");

		try {
			// Removes every row matching the pair, which may be zero rows; the deleted count is
			// not read, so true is returned even when nothing matched.
			sqldb.delete("grouprecommend", sqlWhere.toString(),
					new String[] { groupId + "", recommendedUserId + "" });
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// Runs on success and failure alike, after the catch has already chosen false as the
			// result.
			DatabaseManager.close(sqldb, null);
		}
		return true;
	}

	/**
	 * 删除通过(groupId,recommenderUserId,context)
	 * 
	 * @param groupId
	 * @param recommenderUserId
	 * @param context
	 */
	public static boolean deleteByGroupAndRecommender(long groupId,
			long recommenderUserId, Context context) {
		if (context == null)
			return false;
		DatabaseManager.getInstance(context);
		SQLiteDatabase sqldb = DatabaseManager.instance.getWritableDatabase();
		StringBuffer sqlWhere = new StringBuffer();
		sqlWhere.append("groupid").append(" = ? ");
		sqlWhere.append("and ");
		// Same shape as deleteByGroupAndRecommended but keyed on recommenderId, so it removes all
		// recommendations one user made in the group.
		sqlWhere.append("recommenderId").append(" = ?");

		try {
			sqldb.delete("grouprecommend", sqlWhere.toString(), new String[] {
					groupId + "", recommenderUserId + "" });
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			DatabaseManager.close(sqldb, null);
		}
		return true;
	}

	/**
	 * 删除通过(groupId,context)
	 * 
	 * @param groupId
	 * @param context
	 */
	public static boolean deleteByGroup(long groupId, Context context) {
		if (context == null)
			return false;
		DatabaseManager.getInstance(context);
		SQLiteDatabase sqldb = DatabaseManager.instance.getWritableDatabase();
		StringBuffer sqlWhere = new StringBuffer();
		try {
			// The where text is built inline; every recommendation row of the group is removed,
			// whether read or unread.
			sqldb.delete("grouprecommend",
					sqlWhere.append("groupid").append("  = ? ").toString(),
					new String[] { String.valueOf(groupId) });
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			DatabaseManager.close(sqldb, null);
		}
		return true;
	}

	/**
	 * 获取通过authority
	 * 
	 * @param authority
	 * @param context
	 * @return：通过recommendedId
	 */
	public static ArrayList<Long> getRecommendedIdsByAuthority(int authority,
			Context context) {
		Cursor cursor = null;
		// null means no context, which is distinct from the empty list returned when no row
		// matches.
		if (context == null)
			return null;
		ArrayList<Long> recommendedIds = new ArrayList<Long>();
		DatabaseManager.getInstance(context);
		SQLiteDatabase sqldb = DatabaseManager.instance.getWritableDatabase();
		StringBuffer sqlWhere = new StringBuffer();
		sqlWhere.append("authorityId").append("  = ?");
		try {
			// Only the recommendedid column is fetched; the same user appears more than once if
			// recommended into several groups under this authority.
			cursor = sqldb.query("grouprecommend", new String[] { "recommendedid" },
					sqlWhere.toString(), new String[] { authority + "" }, null,
					null, null);
			if (cursor != null) {
				int recommendedId = cursor.getColumnIndex("recommendedid");
				// On an empty result moveToFirst leaves the cursor after the last row, so the loop
				// runs zero times and an empty list is returned.
				cursor.moveToFirst();

				for (; !cursor.isAfterLast(); cursor.moveToNext()) {
					recommendedIds.add(cursor.getLong(recommendedId));
				}
			}
		} catch (Exception e) {
			// An exception in the loop leaves the ids read so far in the list, and that list is
			// still returned.
			e.printStackTrace();
		} finally {
			DatabaseManager.close(sqldb, cursor);
		}
		return recommendedIds;
	}

	/**
	 * 获取通过id
	 * 
	 * @param id
	 * @param context
	 * @return CircleMemberRecord
	 */
	public static CircleMemberRecord getById(int id, Context context) {
		// The manager returned by getInstance is used directly here rather than the static
		// instance field.
		SQLiteDatabase db = DatabaseManager.getInstance(context).getWritableDatabase();
		CircleMemberRecord record = null;
		Cursor cursor = null;
		try {
			cursor = db.query(
					"grouprecommend",
					null,
					"id = ? ",
					new String[] { id+""}, null,
					null, null);
			if (cursor != null) {
				// No match returns null; the finally block still closes db and cursor before the
				// return completes.
				if (cursor.getCount() == 0) {
					return null;
				}
				// Column indexes are looked up once by name; getColumnIndex gives -1 for a missing
				// name, and reading index -1 throws, which the catch prints before returning the
				// record as far as it was filled.
				int _idColumn = cursor.getColumnIndex("id");
				int _groupIdColumn = cursor.getColumnIndex("groupid");
				int _recommendedIdColumn = cursor.getColumnIndex("recommendedid");
				int _recommendedPublicIdColumn = cursor
						.getColumnIndex("recommendedpublicid");
				int _groupOwnerIdColumn = cursor.getColumnIndex("groupownerId");
				int _recommenderIdColumn = cursor.getColumnIndex("recommenderId");
				int _recommenderJpushIdColumn = cursor
						.getColumnIndex("recommenderpublicId");
				int _recommendTimeColumn = cursor.getColumnIndex("recommendTime");
				int _authorityIdColumn = cursor.getColumnIndex("authorityId");
				int _statusColumn = cursor.getColumnIndex("status");
				int _genderColumn = cursor.getColumnIndex("gender");
				int _headPhotoColumn = cursor.getColumnIndex("headPhoto");
				int _nameColumn = cursor.getColumnIndex("name");
				int _cityColumn = cursor.getColumnIndex("address_city");
				int _stateColumn = cursor.getColumnIndex("address_state");
				int _countryColumn = cursor.getColumnIndex("address_country");
				// Only the first row is read, since the lookup is by the row id.
				if (cursor.moveToFirst()) {
					record = new CircleMemberRecord();
					record.id = cursor.getInt(_idColumn);
					record.circleId = cursor.getLong(_groupIdColumn);
					record.userId = cursor.getLong(_recommendedIdColumn);
					record.publicUserId = cursor
							.getLong(_recommendedPublicIdColumn);
					record.creatorId = cursor.getLong(_groupOwnerIdColumn);
					record.recommenderId = cursor.getLong(_recommenderIdColumn);
					// The recommenderpublicId column fills recommenderJpushId; insert and update
					// write the same pairing back, so the value survives a round trip.
					record.recommenderJpushId = cursor
							.getLong(_recommenderJpushIdColumn);

					record.recommendTime = cursor.getString(_recommendTimeColumn);
					record.authorityId = cursor.getInt(_authorityIdColumn);
					record.status = cursor.getInt(_statusColumn);
					record.gender = cursor.getInt(_genderColumn);
					record.headPhoto = cursor.getString(_headPhotoColumn);
					record.name = cursor.getString(_nameColumn);
					record.addressCity = cursor.getString(_cityColumn);
					record.addressState = cursor.getString(_stateColumn);
					record.addressCountry = cursor.getString(_countryColumn);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.close(db, cursor);
		}
		return record;
	}

	/**
	 * 获取通过（groupId,recommendedId,context）
	 * 
	 * @param groupId ：群
	 * @param recommendedId
	 * @param context
	 * @return CircleMemberRecord
	 */
	public static CircleMemberRecord getByGroupAndRecommended(long groupId,
			long recommendedId, Context context) {
		SQLiteDatabase db = DatabaseManager.getInstance(context).getWritableDatabase();
		CircleMemberRecord record = null;
		Cursor cursor = null;
		try {
			// If several rows share the group and recommended pair, only the first row SQLite
			// returns is mapped.
			cursor = db.query(
					"grouprecommend",
					null,
					"groupid = ? and recommendedid = ?",
					new String[] { groupId + "", recommendedId + "" }, null,
					null, null);
			if (cursor != null) {
				if (cursor.getCount() == 0) {
					return null;
				}
				int _idColumn = cursor.getColumnIndex("id");
				int _groupIdColumn = cursor.getColumnIndex("groupid");
				int _recommendedIdColumn = cursor.getColumnIndex("recommendedid");
				int _recommendedPublicIdColumn = cursor
						.getColumnIndex("recommendedpublicid");
				int _groupOwnerIdColumn = cursor.getColumnIndex("groupownerId");
				int _recommenderIdColumn = cursor.getColumnIndex("recommenderId");
				int _recommenderJpushIdColumn = cursor
						.getColumnIndex("recommenderpublicId");
				int _recommendTimeColumn = cursor.getColumnIndex("recommendTime");
				int _authorityIdColumn = cursor.getColumnIndex("authorityId");
				int _statusColumn = cursor.getColumnIndex("status");
				int _genderColumn = cursor.getColumnIndex("gender");
				int _headPhotoColumn = cursor.getColumnIndex("headPhoto");
				int _nameColumn = cursor.getColumnIndex("name");
				int _cityColumn = cursor.getColumnIndex("address_city");
				int _stateColumn = cursor.getColumnIndex("address_state");
				int _countryColumn = cursor.getColumnIndex("address_country");
				if (cursor.moveToFirst()) {
					record = new CircleMemberRecord();
					record.id = cursor.getInt(_idColumn);
					record.circleId = cursor.getLong(_groupIdColumn);
					record.userId = cursor.getLong(_recommendedIdColumn);
					record.publicUserId = cursor
							.getLong(_recommendedPublicIdColumn);
					record.creatorId = cursor.getLong(_groupOwnerIdColumn);
					record.recommenderId = cursor.getLong(_recommenderIdColumn);
					record.recommenderJpushId = cursor
							.getLong(_recommenderJpushIdColumn);

					record.recommendTime = cursor.getString(_recommendTimeColumn);
					record.authorityId = cursor.getInt(_authorityIdColumn);
					record.status = cursor.getInt(_statusColumn);
					record.gender = cursor.getInt(_genderColumn);
					record.headPhoto = cursor.getString(_headPhotoColumn);
					record.name = cursor.getString(_nameColumn);
					record.addressCity = cursor.getString(_cityColumn);
					record.addressState = cursor.getString(_stateColumn);
					record.addressCountry = cursor.getString(_countryColumn);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.close(db, cursor);
		}
		return record;
	}

	/**
	 * 获取被推荐人publicId
	 * 
	 * @param userId
	 * @param authorityId
	 * @param context
	 */
	public static long getRecommendedPublicId(long userId, int authorityId,
			Context context) {
		SQLiteDatabase db = DatabaseManager.getInstance(context).getWritableDatabase();
		long recommendedPublicId = 0;
		Cursor cursor = null;
		try {
			// " limit 1" is appended to the where text, so at most one row comes back; the match
			// is on authority and recommended user across all groups, not one group.
			cursor = db.query("grouprecommend",null,
					"authorityId = ? and recommendedid = ? limit 1",
					new String[] { authorityId + "", userId + "" }, null, null,
					null);
			if (cursor != null) {
				if (cursor.getCount() == 0) {
					// 0 is returned both for no match and for a failure, so a caller cannot tell
					// them from a stored 0.
					return 0;
				}
				if (cursor.moveToFirst()) {
					int jpushIdColumn = cursor
							.getColumnIndex("recommendedpublicid");
					recommendedPublicId = cursor.getLong(jpushIdColumn);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		} finally {
			DatabaseManager.close(db, cursor);
		}
		return recommendedPublicId;
	}

	/**
	 * 获取未读数
	 * 
	 * @param groupId
	 * @param context
	 */
	public static int countUnread(long groupId, Context context) {
		if (context == null)
			return 0;
		DatabaseManager.getInstance(context);
		SQLiteDatabase sqldb = DatabaseManager.instance.getWritableDatabase();
		StringBuffer sqlWhere = new StringBuffer();
		// Selects the group's rows whose data1 equals "0", the unread mark written by insert from
		// record.read and replaced by markRead.
		sqlWhere.append("groupid").append("  = ? ").append("and ");
		sqlWhere.append("data1").append(" = ? ");

		Cursor cursor = null;
		try {
			cursor = sqldb.query("grouprecommend", null,
					sqlWhere.toString(),
					new String[] { groupId + "", "0" }, null, null, null);
			int size = 0;
			if (cursor != null) {
				// On a fresh cursor moveToNext lands on the first row; if there is none size stays
				// 0, otherwise getCount gives the total, e.g. three unread rows give 3.
				if (cursor.moveToNext()) {
					size = cursor.getCount();
				}
			}
			// Returning inside try still runs finally, so the cursor and database are closed
			// before the caller gets the count.
			return size;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.close(sqldb, cursor);
		}
		return 0;
	}
	/**
	 * 获取通过groupId所有记录，已读、未读
	 * 
	 * @param groupId
	 * @param context
	 */
	public static ArrayList<CircleMemberRecord> getByGroup(long groupId,
			Context context) {
		Cursor cursor = null;
		// null only for a missing context; a null cursor or no rows gives an empty list instead.
		if (context == null)
			return null;
		ArrayList<CircleMemberRecord> records = new ArrayList<CircleMemberRecord>();
		DatabaseManager.getInstance(context);
		SQLiteDatabase sqldb = DatabaseManager.instance.getWritableDatabase();
		StringBuffer sqlWhere = new StringBuffer();
		sqlWhere.append("groupid").append("  = ?");

		try {
			cursor = sqldb.query("grouprecommend", null,
					sqlWhere.toString(),
					new String[] { groupId + "" }, null, null, null);
			if (cursor == null) {
				return records;
			}
			int _idColumn = cursor.getColumnIndex("id");
			int _groupIdColumn = cursor.getColumnIndex("groupid");
			int _recommendedIdColumn = cursor.getColumnIndex("recommendedid");
			int _recommendedPublicIdColumn = cursor
					.getColumnIndex("recommendedpublicid");
			int _groupOwnerIdColumn = cursor.getColumnIndex("groupownerId");
			int _recommenderIdColumn = cursor.getColumnIndex("recommenderId");
			int _recommenderJpushIdColumn = cursor
					.getColumnIndex("recommenderpublicId");
			int _recommendTimeColumn = cursor.getColumnIndex("recommendTime");
			int _authorityIdColumn = cursor.getColumnIndex("authorityId");
			int _statusColumn = cursor.getColumnIndex("status");
			int _genderColumn = cursor.getColumnIndex("gender");
			int _headPhotoColumn = cursor.getColumnIndex("headPhoto");
			int _nameColumn = cursor.getColumnIndex("name");
			int _cityColumn = cursor.getColumnIndex("address_city");
			int _stateColumn = cursor.getColumnIndex("address_state");
			int _countryColumn = cursor.getColumnIndex("address_country");
			// Same loop pattern as getRecommendedIdsByAuthority: an empty result skips the loop
			// and returns the empty list.
			cursor.moveToFirst();
			for (; !cursor.isAfterLast(); cursor.moveToNext()) {
				// A fresh record per row; data1 is not mapped, so the returned records do not
				// carry read state.
				CircleMemberRecord record = new CircleMemberRecord();

				record.id = cursor.getInt(_idColumn);
				record.circleId = cursor.getLong(_groupIdColumn);
				record.userId = cursor.getLong(_recommendedIdColumn);
				record.publicUserId = cursor
						.getLong(_recommendedPublicIdColumn);
				record.creatorId = cursor.getLong(_groupOwnerIdColumn);
				record.recommenderId = cursor.getLong(_recommenderIdColumn);
				record.recommenderJpushId = cursor
						.getLong(_recommenderJpushIdColumn);

				record.recommendTime = cursor.getString(_recommendTimeColumn);
				record.authorityId = cursor.getInt(_authorityIdColumn);
				record.status = cursor.getInt(_statusColumn);
				record.gender = cursor.getInt(_genderColumn);
				record.headPhoto = cursor.getString(_headPhotoColumn);
				record.name = cursor.getString(_nameColumn);
				record.addressCity = cursor.getString(_cityColumn);
				record.addressState = cursor.getString(_stateColumn);
				record.addressCountry = cursor.getString(_countryColumn);

				records.add(record);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.close(sqldb, cursor);
		}
		return records;
	}

	/**
	 * Maps each record field to its column except id, which is not written; data1 takes
	 * grouprecord.read so the row starts read or unread as the caller chose.
	 */
	public static boolean insert(CircleMemberRecord grouprecord, Context context) {
		if (context == null)
			return false;
		DatabaseManager.getInstance(context);
		SQLiteDatabase sqldb = DatabaseManager.instance.getWritableDatabase();
		ContentValues values = new ContentValues();

		try {
			// A null grouprecord throws a NullPointerException here, which the catch prints before
			// the database is closed.
			values.put("groupid", grouprecord.circleId);
			values.put("groupownerId", grouprecord.creatorId);
			values.put("recommenderId", grouprecord.recommenderId);
			values.put("recommenderpublicId", grouprecord.recommenderJpushId);

			values.put("recommendedid", grouprecord.userId);
			values.put("recommendedpublicid", grouprecord.publicUserId);
			values.put("recommendTime", grouprecord.recommendTime);
			values.put("authorityId", grouprecord.authorityId);
			values.put("status", grouprecord.status);

			values.put("gender", grouprecord.gender);
			values.put("headPhoto", grouprecord.headPhoto);
			values.put("name", grouprecord.name);
			values.put("address_city", grouprecord.addressCity);
			values.put("address_state", grouprecord.addressState);
			values.put("address_country", grouprecord.addressCountry);
			values.put("data1", grouprecord.read);

			// The row id returned by insert is not read.
			sqldb.insert("grouprecommend", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.close(sqldb, null);
		}
		return true;
	}

	/**
	 * Rewrites the profile columns on every row where this user is the recommended one, in all
	 * groups, so a changed name or address shows in each group.
	 */
	public static boolean updateRecommendedInfo(long recommendedId, int gender,
			String name, String cityName, String stateName,
			String nationalityName, Context context) {
		// An empty name only writes a debug trace with the user id; the update still runs and
		// stores it.
		if (StringHelper.isEmpty(name)) {
			CMTracer.debug("recommendedName", "updateGroupRecommend "
					+ "name is null" + "-userid=" + recommendedId);
		}
		if (context == null)
			return false;
		DatabaseManager.getInstance(context);
		SQLiteDatabase sqldb = DatabaseManager.instance.getWritableDatabase();
		ContentValues values = new ContentValues();
		try {
			values.put("gender", gender);
			values.put("name", name);
			values.put("address_city", cityName);
			values.put("address_state", stateName);
			values.put("address_country", nationalityName);
			StringBuffer sqlWhere = new StringBuffer();
			sqlWhere.append("recommendedid").append("  = ? ");
			// The transaction wraps the single update; setTransactionSuccessful is reached only if
			// update did not throw, so endTransaction in finally commits or rolls back
			// accordingly.
			sqldb.beginTransaction();
			sqldb.update("grouprecommend", values, sqlWhere.toString(),
					new String[] { recommendedId + "" });
			sqldb.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			sqldb.endTransaction();
			DatabaseManager.close(sqldb, null);
		}
		return true;
	}

	/**
	 * Rewrites every mapped column of the row whose id equals grouprecord.id; data1 is not among
	 * the values, so the row's read state is kept.
	 */
	public static boolean update(CircleMemberRecord grouprecord, Context context) {
		if (context == null)
			return false;
		DatabaseManager.getInstance(context);
		SQLiteDatabase sqldb = DatabaseManager.instance.getWritableDatabase();
		ContentValues values = new ContentValues();
		try {
			values.put("groupid", grouprecord.circleId);
			values.put("groupownerId", grouprecord.creatorId);
			values.put("recommenderId", grouprecord.recommenderId);
			values.put("recommenderpublicId", grouprecord.recommenderJpushId);

			values.put("recommendedid", grouprecord.userId);
			values.put("recommendedpublicid", grouprecord.publicUserId);
			values.put("recommendTime", grouprecord.recommendTime);
			values.put("authorityId", grouprecord.authorityId);
			values.put("status", grouprecord.status);

			values.put("gender", grouprecord.gender);
			values.put("headPhoto", grouprecord.headPhoto);
			values.put("name", grouprecord.name);
			values.put("address_city", grouprecord.addressCity);
			values.put("address_state", grouprecord.addressState);
			values.put("address_country", grouprecord.addressCountry);
			StringBuffer sqlWhere = new StringBuffer();
			sqlWhere.append("id").append("  = ? ");
			sqldb.beginTransaction();
			// An id that matches no row updates nothing and still returns true, since the affected
			// count is not read.
			sqldb.update("grouprecommend", values, sqlWhere.toString(),
					new String[] { grouprecord.id + "" });
			sqldb.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			sqldb.endTransaction();
			DatabaseManager.close(sqldb, null);
		}
		return true;
	}

	/**
	 * 将群内所有记录的data1置为1（已读）
	 */
	public static void markRead(long groupId, Context context) {
		// A group id below 1 is treated as no group and nothing is changed.
		if (groupId < 1 || context == null)
			return;
		DatabaseManager.getInstance(context);
		SQLiteDatabase sqldb = DatabaseManager.instance.getWritableDatabase();
		ContentValues values = new ContentValues();
		// 1 is the read mark; countUnread only counts rows with 0, so after this call countUnread
		// for the group returns 0.
		values.put("data1", 1);
		StringBuffer sqlWhere = new StringBuffer();
		sqlWhere.append("groupid").append(" = ?");
		try {
			sqldb.beginTransaction();
			sqldb.update("grouprecommend", values, sqlWhere.toString(),
					new String[] { groupId + "" });
			sqldb.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			sqldb.endTransaction();
			DatabaseManager.close(sqldb, null);
		}
	}
}
