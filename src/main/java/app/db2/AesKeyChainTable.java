/*
 * Stores and reads per-chat key records in the aesKeyChain table: each row holds a chatId, the key
 * bytes from EncryptedKeyData.data and its version in the authorityId column. Every method gets
 * the shared DatabaseManager, opens a writable database, runs one statement or query, and passes
 * the database and any cursor to DatabaseManager.closeDatabase before returning. saveKey writes
 * data and version into the keyBytes and authorityId columns, and getKey and getAllKeys read those
 * same two columns back into new EncryptedKeyData objects.
 */
package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

import app.util.StringHelper;
import crypto.EncryptedKeyData;

public abstract class AesKeyChainTable
{

    /**
     * 插入KeyChain
     *
     * @return 是否成功
     */
    public static boolean saveKey(String chatId, EncryptedKeyData keyDataEntity, Context context)
    {
        // These guards produce the only false result. Once they pass, the method returns true
        // whatever database.insert returns.
        if (StringHelper.isNullOrEmpty(chatId) || keyDataEntity == null || context == null)
        {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put("chatId", chatId);
        values.put("keyBytes", keyDataEntity.data);
        // The version field goes into the authorityId column, which is the column
        // deleteKeysByAuthority matches on.
        values.put("authorityId", keyDataEntity.version);
        DatabaseManager tdManager = DatabaseManager.getInstance(context);
        SQLiteDatabase database = tdManager.getWritableDatabase();
        String table = "aesKeyChain";
        // This is a plain insert, and no earlier row for this chatId is deleted first. Removing an
        // old row is left to deleteKeyByChatId.
        database.insert(table, null, values);
        DatabaseManager.closeDatabase(database, null);
        return true;
    }

    /**
     * 删除authorityId对应的key
     */
    public static void deleteKeysByAuthority(String authorityId, Context context)
    {
        DatabaseManager tdManager = DatabaseManager.getInstance(context);
        SQLiteDatabase database = tdManager.getWritableDatabase();
        String sql = "delete from aesKeyChain where authorityId = ?";
        // Every row with this authorityId is removed in one statement, so all chats saved under
        // that version lose their keys together.
        database.execSQL(sql, new String[] { authorityId });
        DatabaseManager.closeDatabase(database, null);
    }

    public static void deleteKeyByChatId(String chatId, Context context)
    {
        DatabaseManager tdManager = DatabaseManager.getInstance(context);
        SQLiteDatabase database = tdManager.getWritableDatabase();
        String sql = "delete from aesKeyChain where chatId = ?";
        database.execSQL(sql, new String[] { chatId });
        DatabaseManager.closeDatabase(database, null);
    }

    public static HashMap getAllKeys(Context context)
    {
        DatabaseManager tdManager = DatabaseManager.getInstance(context);
        SQLiteDatabase database = tdManager.getWritableDatabase();
        StringBuffer sql = new StringBuffer();
        sql.append("select * from aesKeyChain");
        Cursor cur = database.rawQuery(sql.toString(), null);
        HashMap map = new HashMap();

        // When the table is empty the loop is skipped, and an empty map is returned rather than
        // null.
        if (cur.getCount() > 0)
        {
            while (cur.moveToNext())
            {
                String chatId = cur.getString(cur.getColumnIndex("chatId"));
                int authorityId = cur.getInt(cur.getColumnIndex("authorityId"));
                byte[] keyBytes = cur.getBlob(cur.getColumnIndex("keyBytes"));
                // Rows with an empty chatId or no key blob are left out. When several rows share a
                // chatId, each put replaces the last, so the map keeps the row the cursor returned
                // last.
                if (StringHelper.isNullOrEmpty(chatId) || keyBytes == null)
                {
                    continue;
                }
                EncryptedKeyData keyData = new EncryptedKeyData();
                keyData.version = authorityId;
                keyData.data = keyBytes;
                // The map is keyed by the chatId string and holds EncryptedKeyData values.
                map.put(chatId, keyData);
            }
        }
        DatabaseManager.closeDatabase(database, cur);
        return map;
    }

    /**
     * 根据chatId查询key
     */
    public static EncryptedKeyData getKey(String chatId, Context context)
    {
        if (StringHelper.isNullOrEmpty(chatId))
        {
            return null;
        }

        DatabaseManager tdManager = DatabaseManager.getInstance(context);
        SQLiteDatabase database = tdManager.getWritableDatabase();
        StringBuffer sql = new StringBuffer();
        sql.append("select * from aesKeyChain").append(" where chatId = ? ");
        Cursor c = database.rawQuery(sql.toString(), new String[] { chatId });
        EncryptedKeyData aesKeyData = null;

        // Only the first matching row is read. If there is no row, or its keyBytes blob is null,
        // the method returns null.
        if (c.moveToFirst())
        {
            int authorityId = c.getInt(c.getColumnIndex("authorityId"));
            byte[] keyBytes = c.getBlob(c.getColumnIndex("keyBytes"));
            if (keyBytes != null)
            {
                aesKeyData = new EncryptedKeyData();
                aesKeyData.version = authorityId;
                aesKeyData.data = keyBytes;
            }
        }

        DatabaseManager.closeDatabase(database, c);
        return aesKeyData;
    }

}
