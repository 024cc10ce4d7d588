/*
 * Manages user records in two tables: kexinuser in the database DbManager.openFriendDb opens, and
 * pwdTable in the one openTempDb opens, both mapped to and from MediaRecord fields. For the main
 * user, the row whose isMainPassword is 1, data6 holds a token. That token is the session nickname
 * encrypted with an AES-128 key that LocalKeyChain picks by user id. protectMainPasswordIfNeeded
 * writes it only when it is absent, through getMainPasswordToken, getMainPasswordId,
 * saveMainPasswordToken and updateMainPasswordToken in that order. Each method opens and closes
 * its own database handle.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import app.core2.AppSession;
import app.crypto.KeyedAesCipher;
import app.crypto2.LocalKeyChain;
import app.crypto3.EnvelopeCodec;
import app.packet.Packet;
import app.profile.MediaRecord;
import app.util.CMTracer;
import app.util.StringHelper;

public abstract class UserTableOperation {

    /**
     * The token is written only when the stored one is empty and the session nickname is not. An
     * existing token is never overwritten here, and an empty nickname leaves the row untouched.
     */
    public static void protectMainPasswordIfNeeded(Context context, String dbname) {
        String dbMainToken = getMainPasswordToken(context, dbname);
        String realToken = AppSession.getInstance().nickname;

        if (StringHelper.isEmpty(dbMainToken) &&
                !StringHelper.isEmpty(realToken)) {

            // If no main row exists, the id comes back as 0, and the later update matches only a
            // row whose id is 0.
            int userId = getMainPasswordId(context, dbname);
            saveMainPasswordToken(context, userId, dbname);
        } else {
            CMTracer.info("chekToProtectMainPassword", "passwordToken null = " + StringHelper.isEmpty(realToken));
        }
    }

    /**
     * 查询用户
     */
    public static MediaRecord getUserByPassword(String password, Context context, String realPasswrod) {
        // Matches on the password column, which is also what addUser stores from user.name. It
        // returns null when no row matches, otherwise the first matching row.
        SQLiteDatabase sqd = DbManager.getInstance().openFriendDb(realPasswrod);
        StringBuffer buffer = new StringBuffer();
        buffer.append("select * from ");
        buffer.append("kexinuser").append(" where ");
        buffer.append("password").append(" = ? ");
        Cursor cursor = sqd.rawQuery(buffer.toString(), new String[]{password});
        MediaRecord user = null;
        if (cursor.moveToFirst()) {
            user = new MediaRecord();
            user.recordId = cursor.getInt(cursor.getColumnIndex("id"));
            user.name = cursor.getString(cursor.getColumnIndex("password"));
            user.type = cursor.getInt(cursor.getColumnIndex("isMainPassword"));
            user.path = cursor.getString(cursor.getColumnIndex("voicePassword"));
            //user thumbPath 表示用户自定义的问题
            user.thumbPath = cursor.getString(cursor.getColumnIndex("question"));
            //user hash 表示用户答案
            user.hash = cursor.getString(cursor.getColumnIndex("answer"));
            user.parentId = cursor.getInt(cursor.getColumnIndex("parentId"));
            user.data = cursor.getBlob(cursor.getColumnIndex("aeskey"));
        }
        DbManager.closeQuietly(sqd, cursor);

        return user;
    }

    /**
     * Returns null when the database cannot be opened but an empty list when pwdTable has no rows,
     * so callers must handle both cases. The columns read here are the ones addPwdTableUser
     * writes.
     */
    public static ArrayList getUserList(Context context, String realPasswrod) {
        ArrayList userList = new ArrayList();
        SQLiteDatabase sqd = DbManager.getInstance().openTempDb(realPasswrod);
        if (sqd == null) {
            CMTracer.info("ExrernalDb", "getUserList external db is null");
            return null;
        }
        String sql = "select * from pwdTable";
        Cursor cursor = sqd.rawQuery(sql, null);

        while (cursor.moveToNext()) {
            MediaRecord user = new MediaRecord();
            user.recordId = cursor.getInt(cursor.getColumnIndex("PWD_field1"));
            user.name = cursor.getString(cursor.getColumnIndex("PWD_field2"));
            user.type = cursor.getInt(cursor.getColumnIndex("PWD_field3"));
            user.thumbPath = cursor.getString(cursor.getColumnIndex("PWD_field12"));
            user.hash = cursor.getString(cursor.getColumnIndex("PWD_field11"));

            userList.add(user);
        }
        DbManager.closeQuietly(sqd, cursor);
        return userList;
    }

    /**
     * Returns data6 of the first row with isMainPassword = 1, or null when there is no such row or
     * the query throws.
     */
    public static String getMainPasswordToken(Context context, String realPasswrod) {
        int userId = 0;
        String passwordToken = null;

        SQLiteDatabase sqd = DbManager.getInstance().openFriendDb(realPasswrod);
        StringBuffer buffer = new StringBuffer();
        buffer.append("select * from ");
        buffer.append("kexinuser").append(" where ");
        buffer.append("isMainPassword").append(" = ? ");
        Cursor cursor = null;
        try {
            cursor = sqd.rawQuery(buffer.toString(), new String[]{"1"});

            if (cursor.moveToFirst()) {
                passwordToken = cursor.getString(cursor.getColumnIndex("data6"));
                userId = cursor.getInt(cursor.getColumnIndex("id"));
            }
        } catch (Exception e) {
        }

        DbManager.closeQuietly(sqd, cursor);

        return passwordToken;
    }

    /**
     * Uses the same query as getMainPasswordToken but returns the row's id, or 0 when there is no
     * main row or the query throws.
     */
    public static int getMainPasswordId(Context context, String realPasswrod) {
        int userId = 0;

        SQLiteDatabase sqd = DbManager.getInstance().openFriendDb(realPasswrod);
        StringBuffer buffer = new StringBuffer();
        buffer.append("select * from ");
        buffer.append("kexinuser").append(" where ");
        buffer.append("isMainPassword").append(" = ? ");
        Cursor cursor = null;
        try {
            cursor = sqd.rawQuery(buffer.toString(), new String[]{"1"});

            if (cursor.moveToFirst()) {
                String passwordToken = cursor.getString(cursor.getColumnIndex("data6"));
                userId = cursor.getInt(cursor.getColumnIndex("id"));
            }
        } catch (Exception e) {
        }

        DbManager.closeQuietly(sqd, cursor);

        return userId;
    }

    /**
     * The token is the nickname encrypted with the key for this id and returned as text, then
     * written to data6 of the row with the same id.
     */
    public static void saveMainPasswordToken(Context context, int id, String dbName) {
        LocalKeyChain keyChain = new LocalKeyChain();
        KeyedAesCipher keyedCipher = new KeyedAesCipher();
        byte[] secretKey = keyChain.getAes128KeyById(id);
        String token = keyedCipher.encryptBase64Text(AppSession.getInstance().nickname, secretKey);
        updateMainPasswordToken(id, context, token, dbName);
    }

    /**
     * 添加用户
     */
    public static boolean addUser(MediaRecord user, Context context, String realPasswrod, List packets) {
        if (user == null || context == null) {
            return false;
        }
        // A user whose password already has a row is not inserted again, yet the method still
        // returns true. Only a null user or context, or a database that cannot be opened, gives
        // false.
        if (getUserByPassword(user.name, context, realPasswrod) == null) {
            ContentValues values = new ContentValues();
            values.put("password", user.name);
            values.put("id", user.recordId);
            values.put("isMainPassword", user.type);
            values.put("voicePassword", user.path);
            values.put("question", user.thumbPath);
            values.put("answer", user.hash);
            values.put("parentId", user.parentId);
            values.put("data8", user.mimeType);
            // This second put replaces the mimeType put just above, so main users always have
            // data8 = "main".
            if (user.type == 1) {
                values.put("data8", "main");
            }

            EnvelopeCodec codec = new EnvelopeCodec();

            // Each packet's content is parsed as a user id, so non-numeric content throws. Packets
            // for this user set aeskey with a version prefix, and if several match, the last one
            // wins. packets must not be null.
            for (int index = 0; index < packets.size(); index++) {
                Packet packet = (Packet) packets.get(index);
                if (user.recordId == Integer.valueOf(packet.content).intValue()) {
                    values.put("aeskey", codec.prependVersion(packet.payload));
                }
            }

            SQLiteDatabase sqd = DbManager.getInstance().openFriendDb(realPasswrod);
            if (null == sqd) {
                return false;
            }
            sqd.insert("kexinuser", null, values);
            DbManager.closeQuietly(sqd, null);
        }
        return true;
    }

    /**
     * 添加用户
     */
    public static boolean addPwdTableUser(MediaRecord user, Context context, String realPasswrod) {
        if (user == null || context == null) {
            return false;
        }
        SQLiteDatabase sqd = DbManager.getInstance().openTempDb(realPasswrod);
        if (null == sqd) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("PWD_field2", user.name);
        values.put("PWD_field3", user.type);//type
        values.put("PWD_field1", user.recordId);  //userId
        values.put("PWD_field12", user.thumbPath);//question
        values.put("PWD_field11", user.hash);//answer

        sqd.insert("pwdTable", null, values);
        DbManager.closeQuietly(sqd, null);
        return true;
    }

    /**
     * Writes the token to data6 of the row with this id, using bound arguments. If no row has that
     * id, no row changes.
     */
    public static void updateMainPasswordToken(int userId, Context context, String token, String realPasswrod) {

        SQLiteDatabase sqd = DbManager.getInstance().openFriendDb(realPasswrod);
        StringBuffer buffer = new StringBuffer();
        buffer.append("update ");
        buffer.append("kexinuser");
        buffer.append(" set ").append("data6").append(" = ? ");
        buffer.append(" where ");
        buffer.append("id").append(" = ? ");

        sqd.execSQL(buffer.toString(), new Object[]{token, userId});

        DbManager.closeQuietly(sqd, null);
    }
}
