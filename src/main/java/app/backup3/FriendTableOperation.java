/*
 * Keeps the local friend table in step with a list of Friend objects: deleteFriendList empties the
 * table and insertFriendList writes one row per friend. Both call ensureInitialized, take a
 * writable database and close it in a finally block, logging any exception instead of throwing it.
 */
package app.backup3;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Iterator;

import app.db2.DatabaseManager;
import app.storage2.AppUtils;
import app.util.CMTracer;
import crypto.KeyManager;

import ws.cysano.im.model.friends.Friend;

public abstract class FriendTableOperation {
   public static String TAG = "FriendCloudTableOperation";

   public static boolean deleteFriendList() {
      DatabaseManager.ensureInitialized();
      SQLiteDatabase db = DatabaseManager.databaseHelper.getWritableDatabase();

      try {
         db.delete("friend", null, null);
      } catch (Exception e) {
         CMTracer.error(TAG, "deleteFriendList exception:" + e.getMessage());
      } finally {
         DatabaseManager.closeDatabase(db, (Cursor)null);
      }

      return true;
   }

   /**
    * Returns false with no database access for a null or empty list, and true otherwise. It still
    * returns true if an insert fails part way, and the earlier rows stay.
    */
   public static boolean insertFriendList(ArrayList friendList) {
      if (friendList != null && !friendList.isEmpty()) {
         DatabaseManager.ensureInitialized();
         // One KeyManager serves the whole loop. It supplies each friend's Base64 public key,
         // looked up by userId, for Friend_field12.
         KeyManager km = new KeyManager();
         SQLiteDatabase db = DatabaseManager.databaseHelper.getWritableDatabase();
         ContentValues cv = new ContentValues();

         try {
            Iterator iterator = friendList.iterator();

            while(iterator.hasNext()) {
               Friend friend = (Friend)iterator.next();
               cv.put("Friend_field1", friend.userId);
               cv.put("Friend_field2", friend.kID);
               // The nickname, reserve name and number each pass through convertText with the
               // friend's authorityId, which is also stored unchanged in Friend_field10.
               cv.put("Friend_field3", AppUtils.convertText(friend.nickName, friend.authorityId));
               cv.put("Friend_field4", AppUtils.convertText(friend.reserveName, friend.authorityId));
               cv.put("Friend_field5", AppUtils.convertText(friend.number, friend.authorityId));
               // The remaining columns get fixed defaults of 0 or empty text.
               cv.put("Friend_field6", 0);
               cv.put("Friend_field7", "");
               cv.put("Friend_field8", 0);
               cv.put("Friend_field9", 0);
               cv.put("Friend_field10", friend.authorityId);
               cv.put("Friend_field11", 0);
               cv.put("Friend_field12", km.getFriendPubKeyBase64(friend.userId));
               db.insert("friend", null, cv);
            }
         } catch (Exception e) {
            CMTracer.error(TAG, "insert friend exception:" + e.getMessage());
         } finally {
            DatabaseManager.closeDatabase(db, (Cursor)null);
         }

         return true;
      } else {
         return false;
      }
   }
}
