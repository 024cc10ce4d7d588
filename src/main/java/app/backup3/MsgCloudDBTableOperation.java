/*
 * Static helpers read and write two SQLite tables, chatmember and msg_bcl, mapping ChatRecord and
 * DownloadTask fields to columns. Every method calls DatabaseManager.ensureInitialized, takes a
 * writable database from DatabaseManager.dbHelper, and passes it to DatabaseManager.closeDatabase
 * when done, along with the cursor for queries. Rows in msg_bcl are picked by the BCL_I_ID row id,
 * by BCL_T_METADATA, or by BCL_I_STATUS and BCL_T_MODULE values. A BCL_T_MODULE value of 1 marks
 * the rows that getBclBlockList returns, that updateBclModuleField changes and that
 * deleteBclByMessages keeps. Several methods catch exceptions, log them and return a default
 * instead of throwing.
 */
package app.backup3;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import util.Tracer;

import app.chat.store.ChatRecord;

import app.chat.store.DownloadTask;

import app.db2.DatabaseManager;

import ws.cysano.im.model.messages.ChatGroupMessage;

/**
 * Declared abstract and holding only static methods, so callers use it without creating an
 * instance.
 */
public abstract class MsgCloudDBTableOperation {

  /**
   * Inserts every record inside one transaction: if an exception escapes the loop,
   * setTransactionSuccessful is skipped and endTransaction rolls back the rows inserted so far.
   * Columns CHAT_field13 to CHAT_field17 are not written by this method.
   */
  public static void batchInsertChatMembers(ArrayList<ChatRecord> chatRecordList) {
    DatabaseManager.ensureInitialized();
    SQLiteDatabase db = DatabaseManager.dbHelper.getWritableDatabase();
    try {
      db.beginTransaction();
      for (ChatRecord chatRecord : chatRecordList) {
        ContentValues values = new ContentValues();
        values.put("CHAT_field1", chatRecord.chatKind);
        values.put("CHAT_field2", chatRecord.chatId);
        values.put("CHAT_field3", chatRecord.createTime);
        values.put("CHAT_field4", chatRecord.updateTime);
        values.put("CHAT_field5", chatRecord.chatState);
        values.put("CHAT_field6", chatRecord.lastMsgId);
        values.put("CHAT_field7", chatRecord.chatTitle);
        // Nullable text columns get an explicit SQL NULL. The same pattern is used for
        // CHAT_field18 and CHAT_field19 below.
        if (chatRecord.chatNote == null) {
          values.putNull("CHAT_field8");
        } else {
          values.put("CHAT_field8", chatRecord.chatNote);
        }
        values.put("CHAT_field9", chatRecord.memberCount);
        values.put("CHAT_field10", chatRecord.unreadCount);
        values.put("CHAT_field11", chatRecord.muteFlag);
        values.put("CHAT_field12", chatRecord.topFlag);

        if (chatRecord.extraInfoA == null) {
          values.putNull("CHAT_field18");
        } else {
          values.put("CHAT_field18", chatRecord.extraInfoA);
        }

        if (chatRecord.extraInfoB == null) {
          values.putNull("CHAT_field19");
        } else {
          values.put("CHAT_field19", chatRecord.extraInfoB);
        }
        // The returned row id is ignored. SQLiteDatabase.insert reports a failed row by returning
        // -1 rather than throwing, so one bad row does not end the batch.
        db.insert("chatmember", null, values);
      }

      // Reached only when the whole list has been processed without an exception, which is what
      // lets endTransaction commit.
      db.setTransactionSuccessful();
    } catch (Exception e) {
      Tracer.error("MsgCloudDBTableOperation", "batchInsertSessionTable " + e.getLocalizedMessage());
    } finally {
      db.endTransaction();
      DatabaseManager.closeDatabase(db, null);
    }
  }


  /**
   * Returns the id of the new msg_bcl row. It returns 0 if an exception is thrown before or during
   * the insert, and -1 if insert itself reports a failure.
   */
  public static long insertBcl(DownloadTask downloadTask) {
    DatabaseManager.ensureInitialized();
    SQLiteDatabase db = DatabaseManager.dbHelper.getWritableDatabase();
    ContentValues values = new ContentValues();
    long rowId = 0;
    try {
      values.put("BCL_T_LOCAL_PATH", downloadTask.localPath);
      values.put("BCL_T_CLOUD_PATH", downloadTask.cloudPath);
      values.put("BCL_L_SIZE", downloadTask.fileSize);
      values.put("BCL_I_STATUS", downloadTask.status);
      values.put("BCL_I_OFFSET", downloadTask.offset);
      values.put("BCL_T_VERSION", downloadTask.version);
      // BCL_T_MODULE takes the task's taskState. This is the value the module queries and filters
      // elsewhere in this class compare with 1.
      values.put("BCL_T_MODULE", downloadTask.taskState);
      // New rows always start with BCL_I_DELETED set to 0. updateBcl later writes unusedIndex into
      // this column.
      values.put("BCL_I_DELETED", 0);
      values.put("BCL_I_DOWNLOADED", downloadTask.downloaded);
      values.put("BCL_T_METADATA", downloadTask.metadata);
      values.put("BCL_F_TIMESTAMP", downloadTask.timestamp);
      values.put("BCL_T_UPLOADID", downloadTask.uploadId);
      rowId = db.insert("msg_bcl", null, values);
    } catch (Exception e) {
      String strErr = "insertBCL exception:" + e.getMessage();
      Tracer.error("MsgCloudDBTableOperation", strErr);
    } finally {
      DatabaseManager.closeDatabase(db, null);
    }
    return rowId;
  }

  /**
   * No WHERE clause, so every row of msg_bcl is removed.
   */
  public static void clearBcl() {
    DatabaseManager.ensureInitialized();
    SQLiteDatabase db = DatabaseManager.dbHelper.getWritableDatabase();
    db.delete("msg_bcl", null, null);
    DatabaseManager.closeDatabase(db, null);
  }

  /**
   * Removes every row of chatmember, with no WHERE clause.
   */
  public static void clearChatMembers() {
    DatabaseManager.ensureInitialized();
    SQLiteDatabase db = DatabaseManager.dbHelper.getWritableDatabase();
    db.delete("chatmember", null, null);
    DatabaseManager.closeDatabase(db, null);
  }

  /**
   * @param value       new value
   * @param column_name column name
   * @param downloadIdList id list
   */
  public static void updateBclIntFieldForIds(ArrayList<Long> downloadIdList, int value, String column_name) {
    DatabaseManager.ensureInitialized();
    SQLiteDatabase db = DatabaseManager.dbHelper.getWritableDatabase();
    // WHERE id IN (1,2,3)

    int index = 0;
    // Builds the IN list by hand. For ids [5, 9] it yields " ( 5 , 9 )" and for [7] it yields " (
    // 7 )". The list must be non-empty, because the buffer is only created on the first element.
    StringBuffer ids = null;
    for (long downloadId : downloadIdList) {
      if (index == 0) {
        ids = new StringBuffer(" ( ");
      }
      ids.append(downloadId + "");
      index++;
      // When the last element has been appended, the list is closed with a parenthesis instead of
      // a separator.
      if (index == downloadIdList.size()) {
        ids.append(" )");
      } else {
        ids.append(" , ");
      }
    }

    ContentValues values = new ContentValues();
    values.put(column_name, value);
    // The ids are written directly into the WHERE text, so whereArgs is null. The caller's
    // column_name becomes the ContentValues key, so it must name an integer column of msg_bcl.
    db.update("msg_bcl", values, "BCL_I_ID" + " in " + ids.toString(), null);
    DatabaseManager.closeDatabase(db, null);
  }

  public static void deleteBclByMessages(ArrayList<ChatGroupMessage> messages) {
    DatabaseManager.ensureInitialized();
    SQLiteDatabase db = DatabaseManager.dbHelper.getWritableDatabase();
    // Produces "BCL_T_METADATA = ?  and BCL_T_MODULE != ? ". A row is deleted only if its metadata
    // matches the message key and its module is not "1".
    StringBuilder builder = new StringBuilder("BCL_T_METADATA");
    builder.append(" = ? " + " and ");
    builder.append("BCL_T_MODULE");
    builder.append(" != ? ");
    try {
      // All per-message deletes share one transaction, so an exception part-way rolls back the
      // earlier deletes.
      db.beginTransaction();
      for (ChatGroupMessage message : messages) {
        // Each message is turned into its metadata key through a throwaway DownloadTask. "1" is
        // bound as text so that module-1 rows survive.
        db.delete("msg_bcl", builder.toString(), new String[]{new DownloadTask().buildKey(message), "1"});

      }
      db.setTransactionSuccessful();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      db.endTransaction();
      DatabaseManager.closeDatabase(db, null);
    }
  }

  /**
   * Updates every module-1 row whose metadata starts with msgKey followed by a colon. For msgKey
   * "m42" the pattern "m42:%" matches "m42:0" but not "m420:0".
   */
  public static void updateBclModuleField(String msgKey, int updateValue, String column_name) {
    DatabaseManager.ensureInitialized();
    SQLiteDatabase db = DatabaseManager.dbHelper.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put(column_name, updateValue);
    db.update("msg_bcl", values,
        "BCL_T_MODULE" + " = ? and " + "BCL_T_METADATA" + " like ?", new String[]{"1", msgKey + ":%"});
    DatabaseManager.closeDatabase(db, null);
  }

  /**
   * Sets one integer column on the single row whose BCL_I_ID equals localid. The id is bound as a
   * string argument.
   */
  public static void updateBclIntField(long localid, int value, String column_name) {
    DatabaseManager.ensureInitialized();
    SQLiteDatabase db = DatabaseManager.dbHelper.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put(column_name, value);
    db.update("msg_bcl", values, "BCL_I_ID" + " = ?", new String[]{localid + ""});
    DatabaseManager.closeDatabase(db, null);
  }

  /**
   * Same as updateBclIntField, but stores a long value, for columns such as sizes or offsets that
   * can exceed the int range.
   */
  public static void updateBclLongField(long localid, long value, String column_name) {
    DatabaseManager.ensureInitialized();
    SQLiteDatabase db = DatabaseManager.dbHelper.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put(column_name, value);
    db.update("msg_bcl", values, "BCL_I_ID" + " = ?", new String[]{localid + ""});
    DatabaseManager.closeDatabase(db, null);
  }

  /**
   * Rewrites only the path, size and metadata columns of one row. Status, offset and the other
   * columns keep their values.
   */
  public static void updateBclPaths(long localId, String after_localpath, String after_cloudpath,
                                    long after_size, String after_metadata) {
    DatabaseManager.ensureInitialized();
    SQLiteDatabase db = DatabaseManager.dbHelper.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("BCL_T_LOCAL_PATH", after_localpath);
    values.put("BCL_T_CLOUD_PATH", after_cloudpath);
    values.put("BCL_L_SIZE", after_size);
    values.put("BCL_T_METADATA", after_metadata);
    db.update("msg_bcl", values, "BCL_I_ID" + " = ?", new String[]{localId + ""});
    DatabaseManager.closeDatabase(db, null);
  }

  /**
   * Overwrites all mapped columns of the row with id localId. It also writes BCL_T_FIELD4, which
   * insertBcl does not set.
   */
  public static void updateBcl(long localId, DownloadTask bcl) {
    DatabaseManager.ensureInitialized();
    SQLiteDatabase db = DatabaseManager.dbHelper.getWritableDatabase();
    ContentValues values = new ContentValues();
    try {
      values.put("BCL_T_LOCAL_PATH", bcl.localPath);
      values.put("BCL_T_CLOUD_PATH", bcl.cloudPath);
      values.put("BCL_L_SIZE", bcl.fileSize);
      values.put("BCL_I_STATUS", bcl.status);
      values.put("BCL_I_OFFSET", bcl.offset);
      values.put("BCL_T_VERSION", bcl.version);
      values.put("BCL_T_MODULE", bcl.taskState);
      // BCL_I_DELETED is taken from unusedIndex here, while insertBcl always writes 0 to it.
      values.put("BCL_I_DELETED", bcl.unusedIndex);
      values.put("BCL_I_DOWNLOADED", bcl.downloaded);
      values.put("BCL_T_METADATA", bcl.metadata);
      values.put("BCL_F_TIMESTAMP", bcl.timestamp);
      values.put("BCL_T_UPLOADID", bcl.uploadId);
      values.put("BCL_T_FIELD4", bcl.extraField);
      // The transaction is opened only after all values are collected, and it wraps just this
      // single update.
      db.beginTransaction();
      db.update("msg_bcl", values, "BCL_I_ID" + " = ? ", new String[]{localId + ""});
      db.setTransactionSuccessful();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      db.endTransaction();
      DatabaseManager.closeDatabase(db, null);
    }
  }

  /**
   * get BCL By metadata
   */
  public static DownloadTask getBcl(String metadata) {
    DatabaseManager.ensureInitialized();
    SQLiteDatabase db = DatabaseManager.dbHelper.getWritableDatabase();
    String getBCL = "select * from msg_bcl where " + "BCL_T_METADATA" + " = ? ";

    Cursor cursor = null;
    DownloadTask downloadTask = null;
    try {
      // String.valueOf turns a null metadata into the text "null", so a null argument searches for
      // that literal string.
      cursor = db.rawQuery(getBCL, new String[]{String.valueOf(metadata)});
      cursor.moveToFirst();
      // Each matching row replaces the previous one, so the last matching row is returned. If no
      // row matches or the query throws, the result is null.
      while (!cursor.isAfterLast()) {
        downloadTask = new DownloadTask(cursor);
        cursor.moveToNext();
      }
    } catch (Exception e) {
      String strErr = "getBCL exception:" + e.getMessage();
      Tracer.error("MsgCloudDBTableOperation", strErr);
    } finally {
      DatabaseManager.closeDatabase(db, cursor);
    }
    return downloadTask;
  }

  /**
   * Returns every row whose BCL_I_STATUS is 0. The list is empty when nothing matches or the query
   * fails.
   */
  public static ArrayList<DownloadTask> getPendingBclList() {
    DatabaseManager.ensureInitialized();
    SQLiteDatabase db = DatabaseManager.dbHelper.getWritableDatabase();
    String getBCL = "select * from msg_bcl where " + "BCL_I_STATUS" + " = 0";

    Cursor cursor = null;
    ArrayList<DownloadTask> list = new ArrayList<>();
    try {
      cursor = db.rawQuery(getBCL, null);
      // On an empty cursor, moveToFirst leaves it after the last row, so the loop does not run. If
      // an exception occurs mid-loop, the rows added so far are still returned.
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        DownloadTask downloadTask = new DownloadTask(cursor);
        list.add(downloadTask);
        cursor.moveToNext();
      }
    } catch (Exception e) {
      String strErr = "getBCLList exception:" + e.getMessage();
      Tracer.error("MsgCloudDBTableOperation", strErr);
    } finally {
      DatabaseManager.closeDatabase(db, cursor);
    }
    return list;
  }

  /**
   * Returns the rows whose BCL_T_MODULE is 1, the same set that deleteBclByMessages keeps and
   * updateBclModuleField targets.
   */
  public static ArrayList<DownloadTask> getBclBlockList() {
    DatabaseManager.ensureInitialized();
    SQLiteDatabase db = DatabaseManager.dbHelper.getWritableDatabase();
    String getBCL = "select * from msg_bcl where " + "BCL_T_MODULE" + " = 1";

    Cursor cursor = null;
    ArrayList<DownloadTask> list = new ArrayList<>();
    try {
      cursor = db.rawQuery(getBCL, null);
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        DownloadTask downloadTask = new DownloadTask(cursor);
        list.add(downloadTask);
        cursor.moveToNext();
      }
    } catch (Exception e) {
      String strErr = "getBCLBlockList exception:" + e.getMessage();
      Tracer.error("MsgCloudDBTableOperation", strErr);
    } finally {
      DatabaseManager.closeDatabase(db, cursor);
    }
    return list;
  }

  /**
   * Returns every msg_bcl row, unfiltered, as DownloadTask objects. It returns an empty list on an
   * empty table or an error.
   */
  public static ArrayList<DownloadTask> getBclList() {
    DatabaseManager.ensureInitialized();
    SQLiteDatabase db = DatabaseManager.dbHelper.getWritableDatabase();
    String getBCL = "select * from msg_bcl";

    Cursor cursor = null;
    ArrayList<DownloadTask> list = new ArrayList<>();
    try {
      cursor = db.rawQuery(getBCL, null);
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        DownloadTask downloadTask = new DownloadTask(cursor);
        list.add(downloadTask);
        cursor.moveToNext();
      }
    } catch (Exception e) {
      String strErr = "getBCLList exception:" + e.getMessage();
      Tracer.error("MsgCloudDBTableOperation", strErr);
    } finally {
      DatabaseManager.closeDatabase(db, cursor);
    }
    return list;
  }
}
