/*
 * Keeps EncryptedKeyData per userId in the rsaKeychain table, with the key bytes in keyBytes and
 * the key's version in the authorityId column. Each method gets the writable database through
 * DatabaseManager, runs one statement and closes the database and any cursor. Rows written by
 * insertRecommendedKey also carry the marker "recommended" in data1. loadAllKeys rebuilds a
 * userId-to-key map from all rows, and countKeys reports how many rows one user has.
 */
package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.StringHelper;
import crypto.EncryptedKeyData;

import java.util.HashMap;

public abstract class RsaKeychainDao
{
    /**
     * Returns false for an empty userId, missing key data or a null context. Otherwise it returns
     * true only when SQLite reports a row id, since insert returns -1 on failure.
     */
    public static boolean insertKey(String userId, EncryptedKeyData keyData, Context context)
    {
        if(StringHelper.isEmpty(userId) || keyData == null || context == null)
        {
            return false;
        }
        ContentValues cv = new ContentValues();
        cv.put("userId", userId);
        cv.put("keyBytes", keyData.data);
        cv.put("authorityId", keyData.version);

        DatabaseManager.getInstance(context);
        SQLiteDatabase db = DatabaseManager.instance.getWritableDatabase();
        long id = db.insert("rsaKeychain", null, cv);
        DatabaseManager.close(db, null);
        
        return id != -1;
    }

    /**
     * Writes the same row as insertKey plus data1 = "recommended". The insert result is discarded,
     * so a failure cannot be seen by the caller.
     */
    public static void insertRecommendedKey(String userId, EncryptedKeyData keyData, Context context)
    {
        if(StringHelper.isEmpty(userId) || keyData == null || context == null)
        {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("userId", userId);
        cv.put("keyBytes", keyData.data);
        cv.put("authorityId", keyData.version);
        cv.put("data1", "recommended");

        DatabaseManager.getInstance(context);
        SQLiteDatabase db = DatabaseManager.instance.getWritableDatabase();
        db.insert("rsaKeychain", null, cv);
        DatabaseManager.close(db, null);        
    }

    /**
     * Deletes every row for the user, recommended ones included.
     */
    public static void deleteKey(String userId, Context context)
    {
        DatabaseManager dbMgr = DatabaseManager.getInstance(context);
        SQLiteDatabase db = dbMgr.getWritableDatabase();
        db.delete("rsaKeychain", "userId = ?", new String[] {
            userId
        });
        DatabaseManager.close(db, null);
    }

    /**
     * Builds a map from userId to EncryptedKeyData from every row without reading the data1
     * marker. When a user has several rows, HashMap.put leaves the one read last.
     */
    public static HashMap loadAllKeys(Context context)
    {
        DatabaseManager.getInstance(context);
        SQLiteDatabase db = DatabaseManager.instance.getWritableDatabase();
        String selectString = (new StringBuffer()).append("select * from ").append("rsaKeychain").toString();
        Cursor cr = db.rawQuery(selectString, null);
        HashMap hm = new HashMap();
        
        if(cr.getCount() > 0)
        {
            // The loop advances with moveToNext and exits on the first false, so each row is
            // visited once, beginning with the first.
            do
            {
                if(!cr.moveToNext()) break;
                String userId = cr.getString(cr.getColumnIndex("userId"));

                int authorityId = cr.getInt(cr.getColumnIndex("authorityId"));
                byte keyBytes[] = cr.getBlob(cr.getColumnIndex("keyBytes"));
                // Rows with an empty userId or a null blob are skipped.
                if(!StringHelper.isEmpty(userId) && keyBytes != null)
                {
                    EncryptedKeyData keyData = new EncryptedKeyData();
                    keyData.version = authorityId;
                    keyData.data = keyBytes;
                    hm.put(userId, keyData);
                }
            } while(true);
        }
        DatabaseManager.close(db, cr);        
        return hm;
    }

    /**
     * Counts the user's rows, recommended ones included. count(*) without grouping always yields
     * one row, so moveToFirst succeeds and 0 means no rows.
     */
    public static int countKeys(String userId, Context context)
    {
        DatabaseManager.getInstance(context);
        SQLiteDatabase db = DatabaseManager.instance.getWritableDatabase();
        StringBuffer selectSQL = new StringBuffer();
        selectSQL.append("select count(*) from ").append("rsaKeychain");
        selectSQL.append(" where userId").append(" = ? ");

        Cursor cursor = db.rawQuery(selectSQL.toString(), new String[] {
            userId
        });
        
        int count = 0;
        if(cursor.moveToFirst()) count = cursor.getInt(0);

        DatabaseManager.close(db, cursor);
        return count;
    }
}
