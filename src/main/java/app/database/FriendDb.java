/*
 * Reads friend rows from a block or cloud database opened through DbManager.openDb and inserts
 * friends into the friend database. loadFriends decrypts the nickname, reserve name and number
 * with each row's authorityId. saveFriends writes the Friend fields with no encryption step of its
 * own. Only cursors are closed here, so handles stay cached in DbManager.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import app.storage2.AppUtils;
import app.util.StringUtil;

import ws.cysano.im.model.friends.Friend;

public abstract class FriendDb {
    /**
     * Returns null without a handle or cursor, and after an exception returns the list built so
     * far. An empty table gives an empty list.
     */
    public static ArrayList loadFriends(String fullPath) {
        SQLiteDatabase db = DbManager.getInstance().openDb(fullPath);
        Cursor cursor = null;
        if (db != null) {
            ArrayList groupChatList = null;
            try {
                cursor = db.query("friend", null, null, null, null, null, null);
                if (cursor == null) {
                    return null;
                }
                int colIdx_userId = cursor.getColumnIndex("Friend_field1");
                int colIdx_kID = cursor.getColumnIndex("Friend_field2");
                int colIdx_nickName = cursor.getColumnIndex("Friend_field3");
                int colIdx_reserveName = cursor.getColumnIndex("Friend_field4");
                int colIdx_number = cursor.getColumnIndex("Friend_field5");
                int colIdx_authorityId = cursor.getColumnIndex("Friend_field10");
                cursor.getColumnIndex("Friend_field12");
                int colIdx_osType = cursor.getColumnIndex("Friend_field14");

                groupChatList = new ArrayList();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Friend temp = new Friend();
                    long userId = cursor.getLong(colIdx_userId);
                    long kId = cursor.getLong(colIdx_kID);
                    // authorityId is read before the text fields because all three are decrypted
                    // with it.
                    int authorityId = cursor.getInt(colIdx_authorityId);
                    int osType = cursor.getInt(colIdx_osType);

                    temp.userId = userId;
                    temp.kID = kId;
                    temp.authorityId = authorityId;

                    String nickName = cursor.getString(colIdx_nickName);
                    nickName = AppUtils.decryptText(nickName, authorityId);
                    temp.nickName = nickName;

                    String reserveName = cursor.getString(colIdx_reserveName);
                    reserveName = AppUtils.decryptText(reserveName, authorityId);
                    temp.reserveName = reserveName;

                    String number = cursor.getString(colIdx_number);
                    number = AppUtils.decryptText(number, authorityId);
                    temp.number = number;

                    // osType comes from Friend_field14. Friend_field12 is looked up but not read.
                    temp.osType = osType;

                    groupChatList.add(temp);
                    cursor.moveToNext();
                }
                return groupChatList;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DbManager.closeQuietly(db, cursor);
            }
            return groupChatList;
        }
        return null;
    }

    /**
     * Returns without writing on an empty path or a null or empty list. A failure inside the loop,
     * such as a null friend database or a non-Friend element, is printed and ends the loop, with
     * earlier rows kept.
     */
    public static void saveFriends(ArrayList friends, String filePath) {
        if (StringUtil.isEmpty(filePath)) return;
        if (null == friends || friends.isEmpty()) return;

        SQLiteDatabase db = DbManager.getInstance().openFriendDb(filePath);

        try {
            for (int i = 0, size = friends.size(); i < size; i++) {
                Friend friend = (Friend) friends.get(i);
                ContentValues cv = new ContentValues();
                cv.put("kId", friend.kID);
                cv.put("userId", friend.userId);
                cv.put("mobile", friend.number);
                cv.put("nickname", friend.nickName);
                cv.put("reserveName", friend.reserveName);
                // profileVersionCode and confirm are fixed at 0 and 1 for every inserted friend.
                // nickname, reserveName and mobile are written exactly as held in the Friend
                // object.
                cv.put("profileVersionCode", 0);
                cv.put("confirm", 1);
                cv.put("authorityId", friend.authorityId);
                cv.put("ostype", friend.osType);

                db.insert("friend", null, cv);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbManager.closeQuietly(db, null);
        }
    }
}
