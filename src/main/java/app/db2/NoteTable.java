/*
 * Persists notes in the note table and maps each row onto a PhoneRecord whose fields are reused:
 * phoneType holds the row id, countryCode the title, areaCode the decrypted content, phoneNumber
 * the timeStamp column, remark the path and expiryDays the authorityID column. On save and update,
 * content is encrypted by LocalCrypto with the current session user id from AppSession. getNote
 * and getNoteList2 decrypt it with that same id, while getRawNoteList2 decrypts through
 * SecureFileStore with each row's own authorityID. Paths are stored after PathUtil2.removePrefix,
 * and getNoteList2 adds the prefix back with addPrefix. getNoteList2 may call updateNote2 while
 * its own cursor is still open.
 */
package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import app.core2.AppSession;
import app.core2.FileLogger;
import app.crypto2.LocalCrypto;
import app.crypto3.SecureFileStore;
import app.data.PhoneRecord;
import app.util.CMTracer;
import app.util.PathUtil2;
import app.util.StringHelper;

public abstract class NoteTable
{

    /**
     * 判断笔记数目是否达到限制
     *
     * @param context 应用上下文
     */
    public static boolean hasRoomForNote(Context context, int value)
    {
        DatabaseManager tdManager = DatabaseManager.getInstance(context);
        SQLiteDatabase db = tdManager.getWritableDatabase();
        Cursor c = db.query("note", // table
                // columns
                null,
                // selection
                null,
                // selectionArgs
                null,
                // groupBy
                null,
                // having
                null,
                // orderBy
                null);

        // The limit is a fixed 30 rows counted over the whole table, whatever their authorityID.
        // For example, 29 rows gives true and 30 gives false. A null cursor also counts as having
        // room.
        if (null != c && c.getCount() >= 30)
        {
            DatabaseManager.closeDatabase(db, c);
            return false;
        }
        DatabaseManager.closeDatabase(db, c);
        return true;
    }

    /**
     * 根据记录id号删除影分身记录
     *
     * @param id      id号
     * @param context 应用上下文
     * @return 执行结果
     */
    public static boolean deleteNote(int id, Context context)
    {

        // A negative id or a null context returns false without opening the database. Otherwise
        // the result is true whether or not any row matched the id.
        if (id < 0 || context == null)
        {
            return false;
        }

        FileLogger.logStackTrace();
        DatabaseManager tdManager = DatabaseManager.getInstance(context);
        SQLiteDatabase db = tdManager.getWritableDatabase();
        // The id is bound as its decimal string against the id column.
        db.delete("note", new StringBuffer().append("id").append("  = ?").toString(),
                new String[] { String.valueOf(id) });
        DatabaseManager.closeDatabase(db, null);
        return true;
    }

    /** 和读取数据库内容，解密 */
    public static PhoneRecord getNote(int id, Context context)
    {
        if (context == null)
        {
            return null;
        }
        PhoneRecord note = null;

        DatabaseManager db = DatabaseManager.getInstance(context);
        SQLiteDatabase database = db.getWritableDatabase();
        StringBuffer selection = new StringBuffer();
        selection.append("id").append("  = ? ");
        Cursor cur = database.query("note", // table
                // columns
                null,
                // selection
                selection.toString(),
                // selectionArgs
                new String[] { "" + id },
                // groupBy
                null,
                // having
                null,
                // orderBy
                null);

        if (cur.moveToFirst())
        {
            LocalCrypto localCrypto = new LocalCrypto();
            // Decryption uses the current session user id, not the authorityID stored in the row
            // being read.
            int currentId = AppSession.getInstance().getCurrentUserId();

            note = new PhoneRecord();

            // phoneType takes the requested id, and expiryDays takes the stored authorityID.
            note.phoneType = id;
            note.expiryDays = cur.getInt(cur.getColumnIndex("authorityID"));

            note.countryCode = cur.getString(cur.getColumnIndex("title"));
            String content = cur.getString(cur.getColumnIndex("content"));

            note.phoneNumber = cur.getString(cur.getColumnIndex("timeStamp"));
            // The path is returned as stored. Unlike getNoteList2, no prefix is added here.
            note.remark = cur.getString(cur.getColumnIndex("path"));

            // When content is null or empty, decryption is skipped and areaCode keeps the value
            // the PhoneRecord constructor gave it.
            if (!StringHelper.isNullOrEmpty(content))
            {
                note.areaCode = localCrypto.decryptTextWithIndex(content, currentId);
            }
        }
        DatabaseManager.closeDatabase(database, cur);
        return note;
    }

    /** 获取记录数量 */
    public static int getNoteCount(Context context)
    {
        int count = 0;
        DatabaseManager tdManager = DatabaseManager.getInstance(context);
        SQLiteDatabase database = tdManager.getWritableDatabase();
        // The count covers every note, whatever its authorityID. If the cursor is null or has no
        // row, the result stays 0.
        Cursor cur = database.rawQuery("select count(*) from note", null);
        if (cur != null && cur.moveToNext())
        {
            count = cur.getInt(0);
        }
        DatabaseManager.closeDatabase(database, cur);
        return count;
    }

    public static List<PhoneRecord> getNoteList2(Context context)
    {
        if (context == null)
        {
            return null;
        }
        List<PhoneRecord> noteList = new ArrayList<PhoneRecord>();
        DatabaseManager db = DatabaseManager.getInstance(context);
        SQLiteDatabase database = db.getWritableDatabase();
        StringBuffer selection = new StringBuffer();
        int currentId = AppSession.getInstance().getCurrentUserId();
        // Only rows whose authorityID equals the current session user id are selected, and they
        // are sorted by timeStamp descending.
        selection.append("authorityID").append("  = ? ");
        Cursor cur = database.query("note", // table
                // columns
                null,
                // selection
                selection.toString(),
                // selectionArgs
                new String[] { "" + currentId },
                // groupBy
                null,
                // having
                null,
                // orderBy
                "timeStamp desc");

        LocalCrypto localCrypto = new LocalCrypto();

        // On an empty result moveToFirst finds no row and isAfterLast is already true, so the loop
        // never runs and an empty list is returned.
        cur.moveToFirst();
        while (!cur.isAfterLast())
        {

            PhoneRecord note = new PhoneRecord();
            note.phoneType = cur.getInt(cur.getColumnIndex("id"));
            note.countryCode = cur.getString(cur.getColumnIndex("title"));
            String content = cur.getString(cur.getColumnIndex("content"));
            note.phoneNumber = cur.getString(cur.getColumnIndex("timeStamp"));
            note.remark = PathUtil2.addPrefix(cur.getString(cur.getColumnIndex("path")));
            // expiryDays is set to the session user id, which matches the row's authorityID
            // because of the selection above.
            note.expiryDays = AppSession.getInstance().getCurrentUserId();
            Log.d("NoteTableOperation", "getNoteList()--->content:" + content);
            if (!StringHelper.isNullOrEmpty(content))
            {
                Log.d("NoteTableOperation", "if(!StrUtil.isNull(content))");
                note.areaCode = localCrypto.decryptTextWithIndex(content, currentId);

                // A row that has content but no title gets a title made from its decrypted text.
                // Text longer than 10 characters is cut to its first 11, so "Meeting notes today"
                // becomes "Meeting not". Shorter text is used whole. The new title is then saved
                // back to the database.
                if (note.countryCode == null)
                {
                    CMTracer.error("noteDebug", "note.title is null");
                    // The length must be above 10 for substring(0, 11) to stay in range; text of
                    // exactly 11 characters is kept whole.
                    if (note.areaCode.length() > 10)
                    {
                        note.countryCode = note.areaCode.substring(0, 11);
                    }
                    else
                    {
                        note.countryCode = note.areaCode;
                    }
                    // The write-back matches on phoneType, which holds this row's id. remark
                    // already carries the added prefix at this point, and updateNote2 strips it
                    // again before storing, so the stored path keeps the same form.
                    updateNote2(note, context);
                }
            }
            noteList.add(note);
            cur.moveToNext();
        }
        DatabaseManager.closeDatabase(database, cur);
        return noteList;
    }

    public static List<PhoneRecord> getRawNoteList2(Context context)
    {
        if (context == null)
        {
            return null;
        }
        List<PhoneRecord> noteList = new ArrayList<PhoneRecord>();
        DatabaseManager db = DatabaseManager.getInstance(context);
        SQLiteDatabase database = db.getWritableDatabase();
        StringBuffer selection = new StringBuffer();
        selection.append("authorityID").append("  = ? ");
        // Every row is read, for all authorityIDs, with the newest timeStamp first.
        Cursor cur = database.query("note", // table
                // columns
                null,
                // selection
                null,
                // selectionArgs
                null,
                // groupBy
                null,
                // having
                null,
                // orderBy
                "timeStamp desc");
        cur.moveToFirst();
        while (!cur.isAfterLast())
        {
            PhoneRecord note = new PhoneRecord();
            note.phoneType = cur.getInt(cur.getColumnIndex("id"));
            note.countryCode = cur.getString(cur.getColumnIndex("title"));
            String content = cur.getString(cur.getColumnIndex("content"));
            note.phoneNumber = cur.getString(cur.getColumnIndex("timeStamp"));
            note.remark = cur.getString(cur.getColumnIndex("path"));
            // Each row is decrypted with its own authorityID through SecureFileStore, not with the
            // session id through LocalCrypto. The path is left in its stored form, without the
            // prefix.
            note.expiryDays = cur.getInt(cur.getColumnIndex("authorityID"));
            SecureFileStore secureFileStore = new SecureFileStore();
            note.areaCode = secureFileStore.decryptTextById(content, note.expiryDays);
            noteList.add(note);
            cur.moveToNext();
        }
        DatabaseManager.closeDatabase(database, cur);
        return noteList;
    }

    /** 保存 */
    public static boolean saveNote2(PhoneRecord note, Context c)
    {
        if (note != null && c != null)
        {
            CMTracer.info("NoteTableOperation", "saveNote()--->note.id:" + note.phoneType
                    + "note.title:" + note.countryCode + "note.authorityID:" + note.expiryDays
                    + "note.time:" + note.phoneNumber + ",note.path:" + note.remark);

            LocalCrypto localCrypto = new LocalCrypto();
            int currentId = AppSession.getInstance().getCurrentUserId();

            // Content longer than 13000 UTF-8 bytes is shortened one character at a time from the
            // end until it fits. For example, 13002 ASCII characters lose 2. 4400 three-byte
            // characters (13200 bytes) lose 67, leaving 4333 characters, which is 12999 bytes.
            if (null != note.areaCode)
            {
                try
                {
                    // The limit is on encoded bytes, not on characters, so text with multi-byte
                    // characters is trimmed at a shorter character length.
                    int MAX_CONTENT_LENGTH = 13000;
                    byte[] rawText = note.areaCode.getBytes("UTF-8");
                    if (rawText != null && rawText.length > MAX_CONTENT_LENGTH)
                    {
                        String currentStr = note.areaCode;
                        byte[] ret = currentStr.getBytes("UTF-8");
                        while (ret != null && ret.length > MAX_CONTENT_LENGTH)
                        {
                            // Once the string is empty it encodes to 0 bytes, which ends the loop.
                            if (currentStr.length() > 0)
                            {
                                currentStr = currentStr.substring(0, currentStr.length() - 1);
                            }
                            ret = currentStr.getBytes("UTF-8");
                        }
                        note.areaCode = currentStr;
                    }
                }
                catch (UnsupportedEncodingException e)
                {
                }
            }
            // The content is encrypted with the session user id, while the authorityID column
            // comes from note.expiryDays. getNote and getNoteList2 later decrypt with the session
            // id.
            String content = localCrypto.encryptTextWithIndex(note.areaCode, currentId);
            ContentValues values = new ContentValues();
            values.put("timeStamp", note.phoneNumber);
            values.put("title", note.countryCode);
            values.put("content", content);
            // The path is stored without its prefix; getNoteList2 adds the prefix back when
            // reading.
            values.put("path", PathUtil2.removePrefix(note.remark));
            values.put("authorityID", note.expiryDays);

            DatabaseManager db = DatabaseManager.getInstance(c);
            SQLiteDatabase database = db.getWritableDatabase();
            // No id value is written, so note.phoneType plays no part in the insert. Android's
            // insert returns -1 on failure, and that is the only case that gives false.
            long ret = database.insert("note", null, values);
            DatabaseManager.closeDatabase(database, null);
            return ret != -1;

        }
        return false;
    }

    /** 更新笔记，内容加密后保存 */
    public static boolean updateNote2(PhoneRecord note, Context context)
    {
        // Matches on note.phoneType and rewrites every stored field, re-encrypting content with the
        // current session user id. Returns true whenever note and context are non-null.
        if (note != null && context != null)
        {
            Log.d("NoteTableOperation", "updateNote()--->note.id:" + note.phoneType
                    + "note.title:" + note.countryCode + "note.authorityID:" + note.expiryDays
                    + "note.time:" + note.phoneNumber + ",note.path:" + note.remark);
            ContentValues values = new ContentValues();
            LocalCrypto localCrypto = new LocalCrypto();
            int currentId = AppSession.getInstance().getCurrentUserId();
            // The content is re-encrypted with the current session user id, whatever authorityID
            // is written alongside it.
            String content = localCrypto.encryptTextWithIndex(note.areaCode, currentId);
            Log.d("NoteTableOperation", "updateNote()--->content:" + content);
            values.put("title", note.countryCode);
            values.put("authorityID", note.expiryDays);
            values.put("content", content);
            // Stripping the prefix here lets a record read by getNoteList2, whose path carries the
            // prefix, be stored in the same form that saveNote2 uses.
            values.put("path", PathUtil2.removePrefix(note.remark));
            values.put("timeStamp", note.phoneNumber);
            StringBuffer selection = new StringBuffer().append("id").append(" = ?");
            DatabaseManager db = DatabaseManager.getInstance(context);
            SQLiteDatabase database = db.getWritableDatabase();
            database.update("note", values, selection.toString(), new String[] { String.valueOf(note.phoneType) });
            DatabaseManager.closeDatabase(database, null);
            return true;
        }
        return false;
    }

}
