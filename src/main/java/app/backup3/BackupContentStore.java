/*
 * Maps rows of the BackupContentList table to BackupContent objects and back, through static
 * methods that each open the database and release it before returning. Every method that reaches
 * the database first calls BackupContentDb.getInstance and then takes the writable database from
 * the static BackupContentDb.instance field, so that field is shared by all of them. Reads copy
 * the sixteen columns FIELD1 to FIELD16 into the object's fields in a fixed order, and writes put
 * the same fields back into those columns. Errors inside each operation are printed and swallowed,
 * so callers get null, zero, false or a partial result instead of an exception. insert picks its
 * own id through getMaxId, and saveOrUpdate falls back to insert when no row is updated.
 */
package app.backup3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import app.backup.db.BackupContentDb;
import app.backup.model.BackupContent;
import app.util.StringHelper;

/** @noinspection WeakerAccess*/
public abstract class BackupContentStore {
	/**
	 * Returns the first row whose FIELD8 equals group and FIELD2 equals name. Returns null when
	 * context is null, when StringHelper.isEmpty(name) holds, when nothing matches or when reading
	 * fails. The group is bound as text, so group 3 becomes the argument "3".
	 */
	public static BackupContent findByGroupAndName(Context context, int group, String name) {
		if (context == null || StringHelper.isEmpty(name)) 
			return null;
		
		// The return value is not used; the database is taken from the static instance field right
		// after this call, so this call must come first.
		BackupContentDb.getInstance(context);
		SQLiteDatabase db = BackupContentDb.instance.getWritableDatabase();
		Cursor c = null;
		BackupContent item = null;
		
		try {
			c = db.query("BackupContentList", null, 
					"FIELD8 = ? and FIELD2 = ? ", 
					new String[]{ "" + group, name}, null, null, null);

			if (c != null) {
				// getColumnIndex gives -1 for a column the cursor lacks. A later getter called
				// with -1 throws, and the catch below then leaves the result null.
				int idIndex = c.getColumnIndex("FIELD1");
				int nameIndex = c.getColumnIndex("FIELD2");
				int folderIndex = c.getColumnIndex("FIELD3");
				int timeIndex = c.getColumnIndex("FIELD4");
				int photoIndex = c.getColumnIndex("FIELD5");
				int recordingIndex = c.getColumnIndex("FIELD6");
				int descIndex = c.getColumnIndex("FIELD7");
				int groupIndex = c.getColumnIndex("FIELD8");
				int ownerIndex = c.getColumnIndex("FIELD9");
				int syncIndex = c.getColumnIndex("FIELD10");
				int syncedIndex = c.getColumnIndex("FIELD11");
				int keyIndex = c.getColumnIndex("FIELD12");
				int sizeIndex = c.getColumnIndex("FIELD13");
				int md5Index = c.getColumnIndex("FIELD14");
				int ivIndex = c.getColumnIndex("FIELD15");
				int labelIndex = c.getColumnIndex("FIELD16");

				// only the first matching row is read
				if (c.moveToNext()) {
					// The object is created only once a row exists, so a query with no match
					// returns null rather than an empty object.
					item = new BackupContent();
					item.id = c.getInt(idIndex);
					item.name = c.getString(nameIndex);
					item.folder = c.getString(folderIndex);
					item.time = c.getLong(timeIndex);
					item.photo = c.getInt(photoIndex);
					item.recording = c.getInt(recordingIndex);
					item.desc = c.getString(descIndex);
					item.group = c.getInt(groupIndex);
					item.owner = c.getInt(ownerIndex);
					item.sync = c.getInt(syncIndex);
					item.synced = c.getInt(syncedIndex);
					item.key = c.getString(keyIndex);
					// FIELD13 is read as a double and cast to long, truncating toward zero,
					// because insert writes size as a double; for example, a stored 2048.0 reads
					// back as 2048.
					item.size = (long) c.getDouble(sizeIndex);
					item.md5 = c.getString(md5Index);
					item.iv = c.getString(ivIndex);
					item.label = c.getString(labelIndex);
				}
			}
		}  
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// Runs on every path, including after an exception, so the cursor is always handed to
			// closeCursor, even when it is still null because the query threw.
			BackupContentDb.closeCursor(db, c);
		}
		
		return item;
	}

	/**
	 * Same single-row read as findByGroupAndName, but the second condition compares FIELD3, the
	 * column read into folder, with the key argument.
	 */
	public static BackupContent findByGroupAndKey(Context context, int group, String key) {
		if (context == null || StringHelper.isEmpty(key)) {
			return null;
		}
		
		BackupContentDb.getInstance(context);
		SQLiteDatabase db = BackupContentDb.instance.getWritableDatabase();
		Cursor c = null;
		BackupContent item = null;
		
		try {
			// rawQuery with bound arguments, where the int group is turned into text by string
			// concatenation.
			c = db.rawQuery("select * from BackupContentList where FIELD8 = ? and FIELD3 = ? ", 
					new String[]{ "" + group, key});

			if (c != null) {
				int idIndex = c.getColumnIndex("FIELD1");
				int nameIndex = c.getColumnIndex("FIELD2");
				int folderIndex = c.getColumnIndex("FIELD3");
				int timeIndex = c.getColumnIndex("FIELD4");
				int photoIndex = c.getColumnIndex("FIELD5");
				int recordingIndex = c.getColumnIndex("FIELD6");
				int descIndex = c.getColumnIndex("FIELD7");
				int groupIndex = c.getColumnIndex("FIELD8");
				int ownerIndex = c.getColumnIndex("FIELD9");
				int syncIndex = c.getColumnIndex("FIELD10");
				int syncedIndex = c.getColumnIndex("FIELD11");
				int keyIndex = c.getColumnIndex("FIELD12");
				int sizeIndex = c.getColumnIndex("FIELD13");
				int md5Index = c.getColumnIndex("FIELD14");
				int ivIndex = c.getColumnIndex("FIELD15");
				int labelIndex = c.getColumnIndex("FIELD16");

				// only the first matching row is read
				if (c.moveToNext()) {
					item = new BackupContent();
					item.id = c.getInt(idIndex);
					item.name = c.getString(nameIndex);
					item.folder = c.getString(folderIndex);
					item.time = c.getLong(timeIndex);
					item.photo = c.getInt(photoIndex);
					item.recording = c.getInt(recordingIndex);
					item.desc = c.getString(descIndex);
					item.group = c.getInt(groupIndex);
					item.owner = c.getInt(ownerIndex);
					item.sync = c.getInt(syncIndex);
					item.synced = c.getInt(syncedIndex);
					item.key = c.getString(keyIndex);
					item.size = (long) c.getDouble(sizeIndex);
					item.md5 = c.getString(md5Index);
					item.iv = c.getString(ivIndex);
					item.label = c.getString(labelIndex);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			BackupContentDb.closeCursor(db, c);
		}
		
		return item;
	}
	
	/**
	 * Returns every row as a BackupContent in a raw-typed list, so callers must cast each element.
	 * Returns null for a null context or when the query fails before the list exists. An empty
	 * table gives an empty list.
	 */
	public static ArrayList getAll(Context context) {
		if (context == null) return null;
		
		BackupContentDb.getInstance(context);
		SQLiteDatabase db = BackupContentDb.instance.getWritableDatabase();
		Cursor c = null;
		ArrayList list = null;
		
		try {
			c = db.rawQuery("select * from BackupContentList", null);

			if (c != null) {
				// The list is created as soon as the cursor exists, so a failure inside the loop
				// below returns the rows read so far rather than null.
				list = new ArrayList();
				
				int idIndex = c.getColumnIndex("FIELD1");
				int nameIndex = c.getColumnIndex("FIELD2");
				int folderIndex = c.getColumnIndex("FIELD3");
				int timeIndex = c.getColumnIndex("FIELD4");
				int photoIndex = c.getColumnIndex("FIELD5");
				int recordingIndex = c.getColumnIndex("FIELD6");
				int descIndex = c.getColumnIndex("FIELD7");
				int groupIndex = c.getColumnIndex("FIELD8");
				int ownerIndex = c.getColumnIndex("FIELD9");
				int syncIndex = c.getColumnIndex("FIELD10");
				int syncedIndex = c.getColumnIndex("FIELD11");
				int keyIndex = c.getColumnIndex("FIELD12");
				int sizeIndex = c.getColumnIndex("FIELD13");
				int md5Index = c.getColumnIndex("FIELD14");
				int ivIndex = c.getColumnIndex("FIELD15");
				int labelIndex = c.getColumnIndex("FIELD16");

				// On a fresh cursor, moveToNext moves to the first row, so the loop visits each
				// row exactly once.
				while (c.moveToNext()) {
					BackupContent item = new BackupContent();
					item.id = c.getInt(idIndex);
					item.name = c.getString(nameIndex);
					item.folder = c.getString(folderIndex);
					item.time = c.getLong(timeIndex);
					item.photo = c.getInt(photoIndex);
					item.recording = c.getInt(recordingIndex);
					item.desc = c.getString(descIndex);
					item.group = c.getInt(groupIndex);
					item.owner = c.getInt(ownerIndex);
					item.sync = c.getInt(syncIndex);
					item.synced = c.getInt(syncedIndex);
					item.key = c.getString(keyIndex);
					item.size = (long) c.getDouble(sizeIndex);
					item.md5 = c.getString(md5Index);
					item.iv = c.getString(ivIndex);
					item.label = c.getString(labelIndex);
					list.add(item);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			BackupContentDb.closeCursor(db, c);
		}
		
		return list;
	}

	/**
	 * Same row mapping and null/empty rules as getAll, limited to rows whose FIELD8 equals group.
	 */
	public static ArrayList getAllByGroup(Context context, int group) {
		if (context == null) return null;
		
		BackupContentDb.getInstance(context);
		SQLiteDatabase db = BackupContentDb.instance.getWritableDatabase();
		Cursor c = null;
		ArrayList list = null;
		
		try {
			c = db.rawQuery("select * from BackupContentList where FIELD8 = ? ", 
					new String[]{ "" + group });

			if (c != null) {
				list = new ArrayList();
				
				int idIndex = c.getColumnIndex("FIELD1");
				int nameIndex = c.getColumnIndex("FIELD2");
				int folderIndex = c.getColumnIndex("FIELD3");
				int timeIndex = c.getColumnIndex("FIELD4");
				int photoIndex = c.getColumnIndex("FIELD5");
				int recordingIndex = c.getColumnIndex("FIELD6");
				int descIndex = c.getColumnIndex("FIELD7");
				int groupIndex = c.getColumnIndex("FIELD8");
				int ownerIndex = c.getColumnIndex("FIELD9");
				int syncIndex = c.getColumnIndex("FIELD10");
				int syncedIndex = c.getColumnIndex("FIELD11");
				int keyIndex = c.getColumnIndex("FIELD12");
				int sizeIndex = c.getColumnIndex("FIELD13");
				int md5Index = c.getColumnIndex("FIELD14");
				int ivIndex = c.getColumnIndex("FIELD15");
				int labelIndex = c.getColumnIndex("FIELD16");

				while (c.moveToNext()) {
					BackupContent item = new BackupContent();
					item.id = c.getInt(idIndex);
					item.name = c.getString(nameIndex);
					item.folder = c.getString(folderIndex);
					item.time = c.getLong(timeIndex);
					item.photo = c.getInt(photoIndex);
					item.recording = c.getInt(recordingIndex);
					item.desc = c.getString(descIndex);
					item.group = c.getInt(groupIndex);
					item.owner = c.getInt(ownerIndex);
					item.sync = c.getInt(syncIndex);
					item.synced = c.getInt(syncedIndex);
					item.key = c.getString(keyIndex);
					item.size = (long) c.getDouble(sizeIndex);
					item.md5 = c.getString(md5Index);
					item.iv = c.getString(ivIndex);
					item.label = c.getString(labelIndex);
					list.add(item);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			BackupContentDb.closeCursor(db, c);
		}
		
		return list;
	}

	/**
	 * Same row mapping as getAll, limited to rows whose FIELD9, the column read into owner, equals
	 * owner.
	 */
	public static ArrayList getAllByOwner(Context context, int owner) {
		if (context == null) return null;
		
		BackupContentDb.getInstance(context);
		SQLiteDatabase db = BackupContentDb.instance.getWritableDatabase();
		Cursor c = null;
		ArrayList list = null;
		
		try {
			c = db.rawQuery("select * from BackupContentList where FIELD9 = ? ", 
					new String[]{ "" + owner });

			if (c != null) {
				list = new ArrayList();
				
				int idIndex = c.getColumnIndex("FIELD1");
				int nameIndex = c.getColumnIndex("FIELD2");
				int folderIndex = c.getColumnIndex("FIELD3");
				int timeIndex = c.getColumnIndex("FIELD4");
				int photoIndex = c.getColumnIndex("FIELD5");
				int recordingIndex = c.getColumnIndex("FIELD6");
				int descIndex = c.getColumnIndex("FIELD7");
				int groupIndex = c.getColumnIndex("FIELD8");
				int ownerIndex = c.getColumnIndex("FIELD9");
				int syncIndex = c.getColumnIndex("FIELD10");
				int syncedIndex = c.getColumnIndex("FIELD11");
				int keyIndex = c.getColumnIndex("FIELD12");
				int sizeIndex = c.getColumnIndex("FIELD13");
				int md5Index = c.getColumnIndex("FIELD14");
				int ivIndex = c.getColumnIndex("FIELD15");
				int labelIndex = c.getColumnIndex("FIELD16");

				while (c.moveToNext()) {
					BackupContent item = new BackupContent();
					item.id = c.getInt(idIndex);
					item.name = c.getString(nameIndex);
					item.folder = c.getString(folderIndex);
					item.time = c.getLong(timeIndex);
					item.photo = c.getInt(photoIndex);
					item.recording = c.getInt(recordingIndex);
					item.desc = c.getString(descIndex);
					item.group = c.getInt(groupIndex);
					item.owner = c.getInt(ownerIndex);
					item.sync = c.getInt(syncIndex);
					item.synced = c.getInt(syncedIndex);
					item.key = c.getString(keyIndex);
					item.size = (long) c.getDouble(sizeIndex);
					item.md5 = c.getString(md5Index);
					item.iv = c.getString(ivIndex);
					item.label = c.getString(labelIndex);
					list.add(item);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			BackupContentDb.closeCursor(db, c);
		}
		
		return list;
	}

	/**
	 * Filters on FIELD9 for owner and on FIELD5, the column read into photo, for type; for
	 * example, owner 2 and type 1 are bound as "2" and "1".
	 */
	public static ArrayList getAllByOwnerAndType(Context context, int owner, int type) {
		if (context == null) return null;
		
		BackupContentDb.getInstance(context);
		SQLiteDatabase db = BackupContentDb.instance.getWritableDatabase();
		Cursor c = null;
		ArrayList list = null;
		
		try {
			c = db.rawQuery("select * from BackupContentList where FIELD9 = ?  and FIELD5 = ? ", 
					new String[]{ "" + owner, "" + type });

			if (c != null) {
				list = new ArrayList();
				
				int idIndex = c.getColumnIndex("FIELD1");
				int nameIndex = c.getColumnIndex("FIELD2");
				int folderIndex = c.getColumnIndex("FIELD3");
				int timeIndex = c.getColumnIndex("FIELD4");
				int photoIndex = c.getColumnIndex("FIELD5");
				int recordingIndex = c.getColumnIndex("FIELD6");
				int descIndex = c.getColumnIndex("FIELD7");
				int groupIndex = c.getColumnIndex("FIELD8");
				int ownerIndex = c.getColumnIndex("FIELD9");
				int syncIndex = c.getColumnIndex("FIELD10");
				int syncedIndex = c.getColumnIndex("FIELD11");
				int keyIndex = c.getColumnIndex("FIELD12");
				int sizeIndex = c.getColumnIndex("FIELD13");
				int md5Index = c.getColumnIndex("FIELD14");
				int ivIndex = c.getColumnIndex("FIELD15");
				int labelIndex = c.getColumnIndex("FIELD16");

				while (c.moveToNext()) {
					BackupContent item = new BackupContent();
					item.id = c.getInt(idIndex);
					item.name = c.getString(nameIndex);
					item.folder = c.getString(folderIndex);
					item.time = c.getLong(timeIndex);
					item.photo = c.getInt(photoIndex);
					item.recording = c.getInt(recordingIndex);
					item.desc = c.getString(descIndex);
					item.group = c.getInt(groupIndex);
					item.owner = c.getInt(ownerIndex);
					item.sync = c.getInt(syncIndex);
					item.synced = c.getInt(syncedIndex);
					item.key = c.getString(keyIndex);
					item.size = (long) c.getDouble(sizeIndex);
					item.md5 = c.getString(md5Index);
					item.iv = c.getString(ivIndex);
					item.label = c.getString(labelIndex);
					list.add(item);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			BackupContentDb.closeCursor(db, c);
		}
		
		return list;
	}

	/**
	 * Returns rows whose FIELD11, the column read into synced, equals 0. That is the value
	 * resetSyncFlags writes to every row.
	 */
	public static ArrayList getUnsynced(Context context) {
		if (context == null) return null;
		
		BackupContentDb.getInstance(context);
		SQLiteDatabase db = BackupContentDb.instance.getWritableDatabase();
		Cursor c = null;
		ArrayList list = null;
		
		try {
			// The 0 is passed as the string "0" in the bound arguments, like the other selectors'
			// numeric values.
			c = db.rawQuery("select * from BackupContentList where FIELD11 = ? ", 
					new String[]{ "0" });

			if (c != null) {
				list = new ArrayList();
				
				int idIndex = c.getColumnIndex("FIELD1");
				int nameIndex = c.getColumnIndex("FIELD2");
				int folderIndex = c.getColumnIndex("FIELD3");
				int timeIndex = c.getColumnIndex("FIELD4");
				int photoIndex = c.getColumnIndex("FIELD5");
				int recordingIndex = c.getColumnIndex("FIELD6");
				int descIndex = c.getColumnIndex("FIELD7");
				int groupIndex = c.getColumnIndex("FIELD8");
				int ownerIndex = c.getColumnIndex("FIELD9");
				int syncIndex = c.getColumnIndex("FIELD10");
				int syncedIndex = c.getColumnIndex("FIELD11");
				int keyIndex = c.getColumnIndex("FIELD12");
				int sizeIndex = c.getColumnIndex("FIELD13");
				int md5Index = c.getColumnIndex("FIELD14");
				int ivIndex = c.getColumnIndex("FIELD15");
				int labelIndex = c.getColumnIndex("FIELD16");

				while (c.moveToNext()) {
					BackupContent item = new BackupContent();
					item.id = c.getInt(idIndex);
					item.name = c.getString(nameIndex);
					item.folder = c.getString(folderIndex);
					item.time = c.getLong(timeIndex);
					item.photo = c.getInt(photoIndex);
					item.recording = c.getInt(recordingIndex);
					item.desc = c.getString(descIndex);
					item.group = c.getInt(groupIndex);
					item.owner = c.getInt(ownerIndex);
					item.sync = c.getInt(syncIndex);
					item.synced = c.getInt(syncedIndex);
					item.key = c.getString(keyIndex);
					item.size = (long) c.getDouble(sizeIndex);
					item.md5 = c.getString(md5Index);
					item.iv = c.getString(ivIndex);
					item.label = c.getString(labelIndex);
					list.add(item);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			BackupContentDb.closeCursor(db, c);
		}
		
		return list;
	}
	
	/**
	 * Returns the largest FIELD1, or 0 when the context is null, the table is empty or the query
	 * fails. insert adds 1 to this, so an empty table yields a first id of 1.
	 */
	public static long getMaxId(Context context) {
		long maxId = 0;
		
		if (context != null) {
			BackupContentDb.getInstance(context);
			SQLiteDatabase db = BackupContentDb.instance.getWritableDatabase();
			Cursor c = null;
			
			try {
				// Sorting by FIELD1 descending with limit 1 leaves only the highest-id row; for
				// example, ids 4, 9 and 7 yield 9.
				c = db.rawQuery("select * from BackupContentList order by FIELD1 desc limit 1 ", 
						null);

				if (c != null) {
					int idIndex = c.getColumnIndex("FIELD1");
					
					if (c.moveToNext()) {
						maxId = c.getInt(idIndex);
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				BackupContentDb.closeCursor(db, c);
			}
		}
		
		return maxId;
	}

	/**
	 * Adds newcomer as a new row whose id is one above the current maximum. Returns what
	 * SQLiteDatabase.insert returns: the new row id, or -1 on failure. Returns 0 for null
	 * arguments or when an exception is caught.
	 */
	public static long insert(Context context, BackupContent newcomer) {
		if (context == null || newcomer == null) {
			return 0;
		}
		
		// Read in its own query before the insert; for example, a largest id of 41 makes the new
		// FIELD1 42.
		long maxId = getMaxId(context);
		
		BackupContentDb.getInstance(context);
		SQLiteDatabase db = BackupContentDb.instance.getWritableDatabase();
		// Stays 0 if an exception is caught before db.insert returns.
		long pid = 0;
		ContentValues values = new ContentValues();

		try {
			values.put("FIELD1", maxId + 1);
			values.put("FIELD2", newcomer.name);
			// A row made with the path and meta names (the video module) keeps them as its folder and
			// description.
			values.put("FIELD3", newcomer.folder != null ? newcomer.folder : newcomer.path);
			values.put("FIELD4", newcomer.time);
			values.put("FIELD5", newcomer.photo);
			values.put("FIELD6", newcomer.recording);
			// desc takes precedence, and meta is written only when desc is null; null is stored if
			// both are null.
			values.put("FIELD7", newcomer.desc != null ? newcomer.desc : newcomer.meta);
			values.put("FIELD8", newcomer.group);
			values.put("FIELD9", newcomer.owner);
			values.put("FIELD10", newcomer.sync);
			values.put("FIELD11", newcomer.synced);
			values.put("FIELD12", newcomer.key);
			// Stored as a double, and every read method casts it back to long.
			values.put("FIELD13", (double) newcomer.size);
			values.put("FIELD14", newcomer.md5);
			values.put("FIELD15", newcomer.iv);
			values.put("FIELD16", newcomer.label);

			pid = db.insert("BackupContentList",
						null, values);
		}  
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// closeCursor is given a null cursor because this method opens none.
			BackupContentDb.closeCursor(db, null);
		}
		
		return pid;
	}

	/**
	 * Overwrites the row whose FIELD1 equals updId with newcomer's fields, keeping that id because
	 * FIELD1 is not among the values. If no row changed, or the update threw, it calls insert
	 * instead. insert gives the row a new id from getMaxId, not updId. Returns true when either
	 * step reports a positive result.
	 */
	public static boolean saveOrUpdate(Context context, BackupContent newcomer, int updId) {
		if (context == null || newcomer == null) return false;
		
		BackupContentDb.getInstance(context);
		SQLiteDatabase db = BackupContentDb.instance.getWritableDatabase();
		long pid = 0;
		ContentValues values = new ContentValues();

		try {
			values.put("FIELD2", newcomer.name);
			// Unlike insert, folder and desc are written as they are, without the path and meta
			// fallbacks.
			values.put("FIELD3", newcomer.folder);
			values.put("FIELD4", newcomer.time);
			values.put("FIELD5", newcomer.photo);
			values.put("FIELD6", newcomer.recording);
			values.put("FIELD7", newcomer.desc);
			values.put("FIELD8", newcomer.group);
			values.put("FIELD9", newcomer.owner);
			values.put("FIELD10", newcomer.sync);
			values.put("FIELD11", newcomer.synced);
			values.put("FIELD12", newcomer.key);
			values.put("FIELD13", (double) newcomer.size);
			values.put("FIELD14", newcomer.md5);
			values.put("FIELD15", newcomer.iv);
			values.put("FIELD16", newcomer.label);

			db.beginTransaction();
			pid = db.update("BackupContentList",
						values, "FIELD1 = ? ", new String[]{ "" + updId });
			db.setTransactionSuccessful();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// If setTransactionSuccessful was not reached, endTransaction rolls the update back,
			// so a failed update leaves the row unchanged before the insert fallback runs.
			db.endTransaction();
			BackupContentDb.closeCursor(db, null);
		}
		
		// update returns the number of changed rows, so 0 means no row had FIELD1 = updId; for
		// example, updId 12 on a table without id 12 inserts a new row instead.
		if (pid <= 0) {
			pid = BackupContentStore.insert(context, newcomer);
		}
		
		return pid > 0;
	}

	/**
	 * Sets FIELD11 to 0 on every row. Returns true only when at least one row changed, so an empty
	 * table gives false.
	 */
	public static boolean resetSyncFlags(Context context) {
		if (context == null) return false;
		
		BackupContentDb.getInstance(context);
		SQLiteDatabase db = BackupContentDb.instance.getWritableDatabase();
		long pid = 0;
		ContentValues values = new ContentValues();
		
		try {
			values.put("FIELD11", 0);

			db.beginTransaction();
			// A null where clause makes the update apply to the whole table.
			pid = db.update("BackupContentList",
						values, null, null);
			db.setTransactionSuccessful();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			db.endTransaction();
			BackupContentDb.closeCursor(db, null);
		}
		
		return pid > 0;
	}

	/**
	 * Deletes the rows of group whose FIELD2 is not among exceptions. A null or empty list returns
	 * false and deletes nothing, so this method never clears a whole group. Otherwise it returns
	 * true, even if the statement failed.
	 */
	public static boolean deleteByGroupExcept(Context context, int group, ArrayList exceptions) {
		if (context == null || exceptions == null || exceptions.size() <= 0) return false;
		
		BackupContentDb.getInstance(context);
		SQLiteDatabase db = BackupContentDb.instance.getWritableDatabase();
		
		try {
			// Builds a parenthesised list of escaped literals ending in a semicolon; for example,
			// names a and b's give ('a','b''s'); because sqlEscapeString wraps each name in quotes
			// and doubles any inner quote.
			StringBuffer sb1 = new StringBuffer();
			sb1.append("(");
			for (int i = 0; i < exceptions.size(); i++) {
				// each name is written as an escaped SQL string literal
				String quoted = DatabaseUtils.sqlEscapeString(String.valueOf((String) exceptions.get(i)));
				// Only the last name is appended without a trailing comma, which keeps the list
				// valid SQL.
				if (i == exceptions.size() - 1) 
					sb1.append(quoted);
				else
					sb1.append(quoted + ",");
			}
			sb1.append(");");
			
			db.beginTransaction();
			// The int group is concatenated inside quotes, so group 3 with the list above gives:
			// delete from BackupContentList where FIELD8 = '3' and FIELD2 not in ('a','b''s');
			db.execSQL("delete from BackupContentList where FIELD8 = '" + group + "'"
						+ " and FIELD2 not in " + sb1.toString());
			db.setTransactionSuccessful();
		}  
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			db.endTransaction();
			BackupContentDb.closeCursor(db, null);
		}
		
		return true;
	}
	
	/**
	 * Removes every row of the group. Returns true for any non-null context, even when no row
	 * matched or the delete threw.
	 */
	public static boolean deleteByGroup(Context context, int group) {
		if (context == null) return false;
		
		BackupContentDb.getInstance(context);
		SQLiteDatabase db = BackupContentDb.instance.getWritableDatabase();
		
		try {
			db.beginTransaction();
			db.delete("BackupContentList",
					"FIELD8 = ? ", new String[] { "" + group });
			db.setTransactionSuccessful();
		}  
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			db.endTransaction();
			BackupContentDb.closeCursor(db, null);
		}
		
		return true;
	}
	
	/**
	 * Removes every row whose FIELD9 equals owner. Like deleteByGroup, it returns true for any
	 * non-null context.
	 */
	public static boolean deleteByOwner(Context context, int owner) {
		if (context == null) return false;
		
		BackupContentDb.getInstance(context);
		SQLiteDatabase db = BackupContentDb.instance.getWritableDatabase();
		
		try {
			db.beginTransaction();
			db.delete("BackupContentList",
					"FIELD9 = ? ", new String[] { "" + owner });
			db.setTransactionSuccessful();
		}  
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			db.endTransaction();
			BackupContentDb.closeCursor(db, null);
		}
		
		return true;
	}
	
	/**
	 * Deletes rows matching both name in FIELD2 and group in FIELD8. Returns true only when at
	 * least one row was removed.
	 */
	public static boolean deleteByNameAndGrop(Context context, String name, int group) {
		BackupContentDb.getInstance(context);
		SQLiteDatabase db = BackupContentDb.instance.getWritableDatabase();
		int affected = 0;
		
		// beginTransaction is called before try, so the endTransaction in the finally block always
		// pairs with a transaction that was begun.
		db.beginTransaction();
		try {
			affected = db.delete("BackupContentList", 
					"FIELD2 = ? and FIELD8  = ? ", 
					new String[] { name, "" + group });
			
			db.setTransactionSuccessful();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			db.endTransaction();
			BackupContentDb.closeCursor(db, null);
		}
		
		return affected > 0;
	}
	
	/**
	 * Runs the same delete with the same transaction handling and return value as
	 * deleteByNameAndGrop.
	 */
	public static boolean deleteByNameAndGropQuietly(Context context, String name, int group) {
		BackupContentDb.getInstance(context);
		SQLiteDatabase db = BackupContentDb.instance.getWritableDatabase();
		int affected = 0;
		
		db.beginTransaction();
		try {
			affected = db.delete("BackupContentList", 
					"FIELD2 = ? and FIELD8  = ? ", 
					new String[] { name, "" + group });
			
			db.setTransactionSuccessful();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			db.endTransaction();
			BackupContentDb.closeCursor(db, null);
		}
		
		return affected > 0;
	}
	
	/**
	 * Keeps, for each distinct FIELD2 value, only the row with the largest FIELD1 and deletes the
	 * rest; for example, rows 3 and 7 named a and row 5 named b leave rows 7 and 5.
	 */
	public static boolean removeDuplicates(Context context) {
		BackupContentDb.getInstance(context);
		SQLiteDatabase db = BackupContentDb.instance.getWritableDatabase();
		
		db.beginTransaction();
		try {
			// The subquery groups the whole table by FIELD2 alone, so rows sharing a name count as
			// duplicates even when their FIELD8 groups differ.
			db.execSQL("delete from BackupContentList where FIELD1 not in ( select max(FIELD1) as FIELD1 from BackupContentList group by FIELD2);");
			
			db.setTransactionSuccessful();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			db.endTransaction();
			BackupContentDb.closeCursor(db, null);
		}
		
		return false;
	}
	
	/**
	 * Deletes every row. Returns true for any non-null context, even if the delete threw.
	 */
	public static boolean clearAll(Context context) {
		if (context == null) return false;
		
		BackupContentDb.getInstance(context);
		SQLiteDatabase db = BackupContentDb.instance.getWritableDatabase();
		
		try {
			db.beginTransaction();
			// A null where clause and null arguments make the delete apply to the whole table.
			db.delete("BackupContentList", null, null);
			db.setTransactionSuccessful();
		}  
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			db.endTransaction();
			BackupContentDb.closeCursor(db, null);
		}
		
		return true;
	}
}
