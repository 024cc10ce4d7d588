/*
 * Keeps a queue of messages to resend in the ReSendMsgCache table. saveResendMsg serializes a
 * CachedMessage into the msgBytes blob next to its timestamp and msgId, getResendMsgs reads every
 * row ordered by timeStamp and deserializes them, and the other methods delete rows by authorityId
 * or msgId or rewrite a row's timeStamp. Only saveResendMsg takes a Context; the others pass null
 * to DatabaseManager.getOrCreate.
 */
package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import msg.cache.CachedMessage;

public abstract class ResendMsgDao {
    /**
     * Uses Java object serialization, so CachedMessage and all it references must be Serializable;
     * circleId goes into the authorityId column. Returns false only when serialization fails; the
     * insert result is not checked.
     */
    public static boolean saveResendMsg(long msgDate
            , long msgId
            , int circleId
            , CachedMessage cmsg
            , Context ctx) {
        ByteArrayOutputStream ba_out = null;
        try {
            ba_out = new ByteArrayOutputStream();
            ObjectOutputStream out =
                    new ObjectOutputStream(ba_out);
            out.writeObject(cmsg);
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        ContentValues cv = new ContentValues();

        cv.put("timeStamp", String.valueOf(msgDate));
        cv.put("msgId", String.valueOf(msgId));
        cv.put("authorityId", Integer.valueOf(circleId));
        cv.put("msgBytes", ba_out.toByteArray());


        DatabaseManager.getOrCreate(ctx);
        SQLiteDatabase mydb = DatabaseManager.helper.getWritableDatabase();

        mydb.insert("ReSendMsgCache", null, cv);

        DatabaseManager.release(mydb, null);

        return true;
    }

    /**
     * Removes every queued message saved with this value in authorityId.
     */
    public static boolean deleteResendByAuthority(long circleId) {

        SQLiteDatabase mydb = DatabaseManager.getOrCreate(null).getWritableDatabase();

        mydb.execSQL("delete from ReSendMsgCache where authorityId = ?", new String[]{String
                .valueOf(circleId)});

        DatabaseManager.release(mydb, null);

        return true;
    }

    /**
     * Removes all queued rows with this msgId, duplicates included.
     */
    public static boolean deleteResendByMsgId(long msgId) {
        SQLiteDatabase mydb = DatabaseManager.getOrCreate(null).getWritableDatabase();

        mydb.execSQL("delete from ReSendMsgCache where msgId = ?", new String[]{String
                .valueOf(msgId)});

        DatabaseManager.release(mydb, null);

        return true;
    }

    /**
     * Each message gets the row's timeStamp as its timestamp, replacing the serialized value. Rows
     * with a null blob are skipped, and a row whose timestamp does not parse or whose blob does
     * not deserialize is printed and skipped, so the list can be shorter than the table.
     */
    public static ArrayList getResendMsgs() {

        DatabaseManager.getOrCreate(null);
        SQLiteDatabase mydb = DatabaseManager.helper.getWritableDatabase();

        String sql = new StringBuilder()
                .append("select * from ReSendMsgCache")
                .append(" order by timeStamp").toString();

        Cursor cursor = mydb.rawQuery(sql, null);

        ArrayList array = new ArrayList();

        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                try {
                    String date_str = cursor.getString(cursor.getColumnIndex("timeStamp"));
                    long date = Long.parseLong(date_str);
                    CachedMessage cmsg = null;
                    byte[] raw_bytes = cursor.getBlob(cursor.getColumnIndex("msgBytes"));
                    if (raw_bytes != null) {
                        ByteArrayInputStream bi_in = new ByteArrayInputStream(raw_bytes);
                        ObjectInputStream s_in = new ObjectInputStream(bi_in);
                        cmsg = (CachedMessage) s_in.readObject();

                        cmsg.timestamp = date;

                        array.add(cmsg);
                        s_in.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        DatabaseManager.release(mydb, cursor);

        return array;
    }

    /*
     * update time stamp
     * */
    public static boolean updateResendTimeStamp(long date, long msgId) {
        // Rewriting timeStamp moves the rows with this msgId in getResendMsgs' order; true is
        // returned whatever the update count.
        ContentValues cv = new ContentValues();

        cv.put("timeStamp", String.valueOf(date));

        String[] whereArgs = {String.valueOf(msgId)};

        DatabaseManager.getOrCreate(null);
        SQLiteDatabase mydb = DatabaseManager.helper.getWritableDatabase();

        mydb.update("ReSendMsgCache", cv, "msgId = ?", whereArgs);

        return true;
    }
}
