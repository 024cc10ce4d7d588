/*
 * Reads and writes rows of the "friend" table, mapping them to and from Friend objects. Every
 * method is static and first calls DatabaseManager.init with the Context, then takes the writable
 * database from DatabaseManager.dbHelper, so init must set that helper up before any query.
 * insertFriend adds a row with confirm 0 and updateFriend later sets confirm to 1. Only rows with
 * confirm 1 are loaded by the forEachConfirmed methods and getConfirmedFriend. Phone number,
 * nickname, reserve name and sort key are stored encrypted by LocalCrypto, keyed by the friend's
 * authorityId.
 */
package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.circle.FriendList;
import app.core2.FileLogger;
import app.crypto2.LocalCrypto;
import app.more.GoogleReviewHelper;
import app.util.PathUtil2;
import app.util.StringHelper;

import ws.cysano.im.model.friends.Friend;

public abstract class FriendDao {

    /**
     * Sets the data2 column, which holds the photo path read by getPhotoByUserId, to NULL on every
     * row; a null Context does nothing.
     */
    public static void clearData2(Context context) {
        if (context == null) {
            return;
        }

        DatabaseManager.init(context);
        SQLiteDatabase db = DatabaseManager.dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.putNull("data2");
        db.update("friend", values, null, null);
    }

    /**
     * Writes the current stack trace to the file log before removing every row, so mass deletions
     * can be traced. Returns true whenever a Context is given, even if the table was already
     * empty.
     */
    public static boolean deleteAllFriends(Context context) {
        if (context == null) {
            return false;
        }

        FileLogger.logStackTrace();

        DatabaseManager.init(context);
        SQLiteDatabase db = DatabaseManager.dbHelper.getWritableDatabase();
        db.delete("friend", null, null);
        DatabaseManager.close(db, null);

        return true;
    }

    /**
     * Deletes by friend.kID; the result is true for any non-null inputs, whether or not a row
     * matched.
     */
    public static boolean deleteFriend(Friend friend, Context context) {
        if ((friend == null)|| (context == null)) {
            return false;
        }

        FileLogger.logStackTrace();

        DatabaseManager.init(context);
        SQLiteDatabase db = DatabaseManager.dbHelper.getWritableDatabase();

        StringBuffer condition = new StringBuffer();
        condition.append("kId").append("  = ?");
        db.delete("friend", condition.toString(), new String[]{String.valueOf(friend.kID)});
        DatabaseManager.close(db, null);

        return true;
    }

    /**
     * Returns the authorityId column of the row with this kId, or 0 when none matches. Unlike
     * getFriendById it has no null or zero guard, so a null Context is passed straight to
     * DatabaseManager.init.
     */
    public static int getAuthorityId(long kId, Context context) {
        DatabaseManager.init(context);
        SQLiteDatabase db = DatabaseManager.dbHelper.getWritableDatabase();
        StringBuffer condition = new StringBuffer();
        condition.append("kId").append("  = ?");
        Cursor c = db.query("friend", null, condition.toString(), new String[] {String.valueOf(kId)}, null, null, null);
        int authorityId = 0;

        if (c.moveToFirst()) {
            authorityId = c.getInt(c.getColumnIndex("authorityId"));
        }
        DatabaseManager.close(db, c);

        return authorityId;
    }

    /**
     * Returns null for kId 0, for a null Context or when no row matches; otherwise the first
     * matching row is read into a new Friend through readFromCursor.
     */
    public static Friend getFriendById(long kId, Context context) {
        Friend friend = null;

        if (0 == kId || context == null) {
            return friend;
        }

        DatabaseManager.init(context);
        SQLiteDatabase db = DatabaseManager.dbHelper.getWritableDatabase();
        StringBuffer condition = new StringBuffer();
        condition.append("kId").append("  = ?");
        Cursor c = db.query("friend", null, condition.toString(), new String[] {String.valueOf(kId)}, null, null, null);
        if (c.moveToFirst()) {
            friend = new Friend();
            friend.readFromCursor(c);
        }

        DatabaseManager.close(db, c);
        return friend;
    }

    /**
     * Despite the parameter name, the value is looked up in the userId column through
     * getFriendByUserId. The result is -1 when no friend is found, unlike getAuthorityId, which
     * returns 0.
     */
    public static int getFriendAuthorityId(long kId, Context context) {
        Friend friend = getFriendByUserId(kId, context);
        return (friend == null ? -1 : friend.authorityId);
    }

    public static Friend getFriendByUserId(long userId, Context context) {
        Friend friend = null;

        if (0 == userId || context == null) {
            return friend;
        }

        DatabaseManager.init(context);
        SQLiteDatabase db = DatabaseManager.dbHelper.getWritableDatabase();
        StringBuffer condition = new StringBuffer();
        condition.append("userId").append("  = ?");
        Cursor c = db.query("friend", null, condition.toString(), new String[] {String.valueOf(userId)}, null, null, null);
        if (c.moveToFirst()) {
            friend = new Friend();
            friend.readFromCursor(c);
        }

        DatabaseManager.close(db, c);
        return friend;
    }

    /**
     * Returns "" for a user id below 1, for a null Context or when no row matches. A stored value
     * starting with "R.drawable" is returned as is, any other value goes through
     * PathUtil2.addPrefix, and a row whose data2 is NULL yields null rather than "".
     * setPhotoByUserId strips the prefix on the way in, so the column holds the unprefixed form.
     */
    public static String getPhotoByUserId(Context context, long userId) {
        String photo = "";

        if (userId < 1 || context == null) {
            return photo;
        }

        DatabaseManager.init(context);
        SQLiteDatabase db = DatabaseManager.dbHelper.getWritableDatabase();
        Cursor c = null;
        StringBuffer condition = new StringBuffer();
        condition.append("userId").append(" = ?");
        c = db.query("friend", new String[] {"data2"}, condition.toString(), new String[] {String.valueOf(userId)}, null, null, null);
        if (c != null && c.moveToFirst()) {
            photo = c.getString(c.getColumnIndex("data2"));
            if (photo != null && !photo.startsWith("R.drawable")) {
                photo = PathUtil2.addPrefix(photo);
            }
        }

        DatabaseManager.close(db, c);

        return photo;
    }

    /**
     * Fills authorityId and number on the given friend from its kId row; if no row matches, the
     * friend is left unchanged.
     */
    public static void loadFriendNumber(Friend friend, Context context) {
        if ((friend == null)|| (context == null)) {
            return;
        }

        DatabaseManager.init(context);
        SQLiteDatabase db = DatabaseManager.dbHelper.getWritableDatabase();
        StringBuffer condition = new StringBuffer();
        condition.append("kId").append("  = ?");
        Cursor c = db.query("friend", null, condition.toString(), new String[] {String.valueOf(friend.kID)}, null, null, null);

        if (c.moveToFirst()) {
            friend.authorityId = c.getInt(c.getColumnIndex("authorityId"));
            String mobile = c.getString(c.getColumnIndex("mobile"));
            if (!StringHelper.isEmpty(mobile)) {
                // The stored mobile is decrypted with decryptTextWithIndex using the authorityId
                // just read from the row, so the row's own value selects the key, not the
                // caller's. An empty column sets number to null.
                friend.number = (new LocalCrypto()).decryptTextWithIndex(mobile, friend.authorityId);
            } else {
                friend.number = null;
            }
        }

        DatabaseManager.close(db, c);
    }

    /**
     * Adds each row with confirm = 1 to friendList and its maps. On an empty result the cursor
     * counts as after the last row, so the loop does not run and true is still returned.
     */
    public static boolean forEachConfirmedFriend(FriendList friendList, Context context) {
        if (context == null) {
            return false;
        }

        DatabaseManager.init(context);
        SQLiteDatabase db = DatabaseManager.dbHelper.getWritableDatabase();
        StringBuffer condition = new StringBuffer();
        condition.append("confirm").append("  = ?");

        Cursor c = db.query("friend", null, condition.toString(), new String[] {"1"},  null, null, null);
        c.moveToFirst();
        Friend friend = null;
        while (!c.isAfterLast()) {
            friend = new Friend(c);
            // putIntoMaps runs for every row, whether or not addIfAbsent added the friend to the
            // list.
            friendList.addIfAbsent(friend);
            friendList.putIntoMaps(friend);
            c.moveToNext();
        }

        DatabaseManager.close(db, c);

        return true;
    }

    /**
     * Runs the same loop as forEachConfirmedFriend, restricted to rows whose authorityId equals
     * the argument; for example, authorityId 2 loads only confirmed friends stored under 2.
     */
    public static boolean forEachConfirmedFriendByAuthority(FriendList friendList, Context context, int authorityId) {
        if (context == null) {
            return false;
        }

        DatabaseManager.init(context);
        SQLiteDatabase db = DatabaseManager.dbHelper.getWritableDatabase();
        StringBuffer condition = new StringBuffer();
        condition.append("authorityId").append("  = ? and ").append("confirm").append("  = ?");

        Cursor c = db.query("friend", null, condition.toString(), new String[] {String.valueOf(authorityId), "1"},
                            null, null, null);
        c.moveToFirst();
        Friend friend = null;
        while (!c.isAfterLast()) {
            friend = new Friend(c);
            friendList.addIfAbsent(friend);
            friendList.putIntoMaps(friend);
            c.moveToNext();
        }

        DatabaseManager.close(db, c);

        return true;
    }

    /**
     * Walks all rows matching authorityId, kId and confirm = 1 and keeps the last one the cursor
     * returns, so with duplicates that row wins. Returns null when none match. There is no null
     * check on context.
     */
    public static Friend getConfirmedFriend(Context context, int authorityId, long kId) {
        DatabaseManager.init(context);
        SQLiteDatabase db = DatabaseManager.dbHelper.getWritableDatabase();
        StringBuffer condition = new StringBuffer();
        condition.append("authorityId").append("  = ? and ").append("kId").append("  = ? and ").append("confirm")
                 .append("  = ?");

        Cursor c = db.query("friend", null, condition.toString(),
                            new String[] {String.valueOf(authorityId), String.valueOf(kId), "1"}, null, null, null);
        c.moveToFirst();
        Friend friend = null;
        while (!c.isAfterLast()) {
            friend = new Friend(c);
            c.moveToNext();
        }

        DatabaseManager.close(db, c);

        return friend;
    }

    /**
     * Builds a new row with confirm 0 and data1 set to 1; the ids and osType are stored as their
     * decimal strings. Returns false for null input or when SQLiteDatabase.insert reports -1,
     * which it does on failure such as a constraint violation.
     */
    public static boolean insertFriend(Friend friend, Context context) {
        if ((friend == null)|| (context == null)) {
            return false;
        }

        LocalCrypto crypto = new LocalCrypto();
        String kId = "" + friend.kID;
        String userId = "" + friend.userId;
        String ownerAuthorityId = "" + friend.authorityId;
        String osType = "" + friend.osType;
        // Text fields are encrypted with encryptText, keyed by the authorityId in string form; for
        // example, authorityId 3 is passed as "3".
        String mobile = crypto.encryptText(friend.number, ownerAuthorityId);
        String nickName = crypto.encryptText(friend.nickName, ownerAuthorityId);
        String reserveName = crypto.encryptText(friend.reserveName, ownerAuthorityId);
        String sortKey = crypto.encryptText(friend.sortKey, ownerAuthorityId);

        ContentValues values = new ContentValues();
        values.put("kId", kId);
        values.put("userId", userId);
        values.put("mobile", mobile);
        values.put("nickname", nickName);
        values.put("reserveName", reserveName);
        values.put("sort_key", sortKey);
        values.put("contactId", friend.contactsId);
        values.put("profileVersionCode", friend.profileVersionCode);

        values.put("authorityId", ownerAuthorityId);
        values.put("confirm", 0);
        values.put("ostype", osType);
        values.put("incomecall", friend.incomeCall);
        values.put("incomering", friend.incomeRing);
        values.put("missedcall", friend.missedCall);
        values.put("msgalerts", friend.msgAlert);
        // Notification settings go into generic columns: data3 msgOn, data4 msgRingOn, data5
        // incomeCallOn, data6 to data8 the message, incoming and missed choices, data9
        // sendReadAlert. updateNotificationSettings writes the same mapping.
        values.put("data5", friend.incomeCallOn);

        values.put("data3", friend.msgOn);
        values.put("data4", friend.msgRingOn);
        values.put("data9", friend.sendReadAlert);

        values.put("data6", friend.msgChoice);
        values.put("data7", friend.incomeChoice);
        values.put("data8", friend.missedChoice);

        // data1 is set to 1 here and to 0 by markFriendInactive.
        values.put("data1", 1);
        DatabaseManager.init(context);
        SQLiteDatabase db = DatabaseManager.dbHelper.getWritableDatabase();
        long row = db.insert("friend", null, values);

        DatabaseManager.close(db, null);

        return (row != -1 ? true : false);
    }

    /**
     * Rewrites the name fields, contact id, profile version and authorityId for the row with
     * friend.kID and marks it confirmed; mobile and the notification columns are left as they are.
     * Returns true for any non-null input, even if no row matched.
     */
    public static boolean updateFriend(Friend friend, Context context) {
        if ((friend == null)|| (context == null)) {
            return false;
        }

        int ownerAuthorityId = friend.authorityId;
        LocalCrypto crypto = new LocalCrypto();
        String kId = "" + friend.kID;
        // Here the names are encrypted with encryptTextWithIndex and the int authorityId.
        String nickName = crypto.encryptTextWithIndex(friend.nickName, ownerAuthorityId);
        String reserveName = crypto.encryptTextWithIndex(friend.reserveName, ownerAuthorityId);
        String sortKey = crypto.encryptTextWithIndex(friend.sortKey, ownerAuthorityId);
        ContentValues values = new ContentValues();
        values.put("kId", kId);
        values.put("nickname", nickName);
        values.put("reserveName", reserveName);
        values.put("contactId", friend.contactsId);
        values.put("sort_key", sortKey);
        values.put("profileVersionCode", friend.profileVersionCode);

        values.put("authorityId", ownerAuthorityId);
        values.put("confirm", 1);

        StringBuffer condition = new StringBuffer();
        condition.append("kId").append("  = ?");
        DatabaseManager.init(context);
        SQLiteDatabase db = DatabaseManager.dbHelper.getWritableDatabase();
        db.update("friend", values, condition.toString(), new String[] {String.valueOf(friend.kID)});

        DatabaseManager.close(db, null);

        return true;
    }

    /**
     * Stores the photo path in data2 after PathUtil2.removePrefix, the reverse of the addPrefix
     * applied by getPhotoByUserId. User ids below 1 and a null Context are ignored.
     */
    public static void setPhotoByUserId(Context context, long userId, String photo) {
        if (userId < 1 || context == null) {
            return;
        }

        DatabaseManager.init(context);
        SQLiteDatabase db = DatabaseManager.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("data2", PathUtil2.removePrefix(photo));
        StringBuffer condition = new StringBuffer();
        condition.append("userId").append(" = ?");
        db.update("friend", values, condition.toString(), new String[] {String.valueOf(userId)});

    }

    /**
     * Matches on the kId argument, not on friend.kID, so the two can differ. checkNoti on
     * GoogleReviewHelper runs before the update, and it runs even when no row matches.
     */
    public static boolean updateNotificationSettings(String kId, Friend friend, Context context) {
        if ((kId == null) || (context == null) || (friend == null)) {
            return false;
        }

        GoogleReviewHelper.getInstance().checkNoti();
        StringBuffer condition = new StringBuffer();
        condition.append("kId").append("  = ?");
        ContentValues values = new ContentValues();
        values.put("msgalerts", friend.msgAlert);
        values.put("data6", friend.msgChoice);
        values.put("data4", friend.msgRingOn);
        values.put("data3", friend.msgOn);
        values.put("data5", friend.incomeCallOn);
        values.put("incomecall", friend.incomeCall);
        values.put("data7", friend.incomeChoice);
        values.put("missedcall", friend.missedCall);
        values.put("data8", friend.missedChoice);
        values.put("incomering", friend.incomeRing);
        values.put("data9", friend.sendReadAlert);

        DatabaseManager.init(context);
        SQLiteDatabase db = DatabaseManager.dbHelper.getWritableDatabase();
        db.update("friend", values, condition.toString(), new String[] {kId});
        DatabaseManager.close(db, null);

        return true;
    }

    /**
     * Writes friend.phoId to photo_id, a column separate from the data2 photo path.
     */
    public static boolean updatePhotoId(Friend friend, Context context) {
        if ((friend == null)|| (context == null)) {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put("photo_id", friend.phoId);
        StringBuffer condition = new StringBuffer();
        condition.append("kId").append(" = ?");

        DatabaseManager.init(context);
        SQLiteDatabase db = DatabaseManager.dbHelper.getWritableDatabase();

        db.update("friend", values, condition.toString(), new String[] {String.valueOf(friend.kID)});

        DatabaseManager.close(db, null);
        return true;
    }

    /**
     * Clears the data1 flag for the row whose kId equals id; true is returned for any non-null
     * Context, whether or not a row matched.
     */
    public static boolean markFriendInactive(long id, Context context) {
        if (context == null) {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put("data1", 0);
        StringBuffer condition = new StringBuffer();
        condition.append("kId").append("  = ?");
        DatabaseManager.init(context);
        SQLiteDatabase db = DatabaseManager.dbHelper.getWritableDatabase();
        db.update("friend", values, condition.toString(), new String[] {String.valueOf(id)});
        DatabaseManager.close(db, null);

        return true;
    }

    /**
     * Saves readpush5minssendtime in data10 for the friend's kId row.
     */
    public static boolean updateReadPushTime(Friend friend, Context context) {
        if ((friend == null)|| (context == null)) {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put("data10", friend.readpush5minssendtime);
        StringBuffer condition = new StringBuffer();
        condition.append("kId").append("  = ?");
        DatabaseManager.init(context);
        SQLiteDatabase db = DatabaseManager.dbHelper.getWritableDatabase();
        db.update("friend", values, condition.toString(), new String[] {String.valueOf(friend.kID)});
        DatabaseManager.close(db, null);

        return true;
    }

    /** Opens the database that holds this table, once the account is known. */
    public static void init(android.content.Context context) {
        // Unlike the other methods, this calls getInstance instead of init and takes no database
        // handle.
        DatabaseManager.getInstance(context);
    }
}
