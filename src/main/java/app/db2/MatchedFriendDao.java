package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import ws.cysano.im.model.friends.Friend;

/**
 * Static helpers over the "matchedfriend" table: address-book contacts (contactId) found to be
 * users (userId) of the account authorityId, and whether the contact is hidden.
 */
public abstract class MatchedFriendDao {
    private static final String TABLE = "matchedfriend";

    private static SQLiteDatabase db(Context context) {
        return DatabaseManager.getInstance(context).getWritableDatabase();
    }

    public static void init(Context context) {
        db(context);
    }

    public static ArrayList<Friend> getByAuthority(int authorityId, Context context) {
        ArrayList<Friend> list = new ArrayList<Friend>();
        Cursor c = null;
        try {
            c = db(context).query(TABLE, null, "authorityId = ?", new String[] { String.valueOf(authorityId) }, null, null, "_id");
            while (c.moveToNext()) {
                Friend friend = new Friend();
                friend.id = c.getInt(c.getColumnIndex("_id"));
                friend.userId = c.getLong(c.getColumnIndex("userId"));
                friend.contactsId = c.getLong(c.getColumnIndex("contactId"));
                friend.authorityId = authorityId;
                friend.nickName = c.getString(c.getColumnIndex("nickName"));
                friend.number = c.getString(c.getColumnIndex("phoneNumber"));
                friend.isHidden = c.getInt(c.getColumnIndex("hidden")) != 0;
                list.add(friend);
            }
        } finally {
            DatabaseManager.close(null, c);
        }
        return list;
    }

    public static void insert(int authorityId, long userId, long contactId, String nickName, String phoneNumber, boolean hidden, Context context) {
        ContentValues cv = new ContentValues();
        cv.put("userId", userId);
        cv.put("contactId", contactId);
        cv.put("authorityId", authorityId);
        cv.put("nickName", nickName);
        cv.put("phoneNumber", phoneNumber);
        cv.put("hidden", hidden ? 1 : 0);
        db(context).insert(TABLE, null, cv);
    }

    public static ArrayList<Friend> getMatchedFriends(int authorityId, Context context) {
        return getByAuthority(authorityId, context);
    }

    public static boolean hasRecord(int authorityId, Context context) {
        return !getByAuthority(authorityId, context).isEmpty();
    }

    public static void updateHidden(int id, long contactId, boolean hidden, Context context) {
        ContentValues cv = new ContentValues();
        cv.put("contactId", contactId);
        cv.put("hidden", hidden ? 1 : 0);
        db(context).update(TABLE, cv, "_id = ?", new String[] { String.valueOf(id) });
    }

    public static void delete(long userId, Context context) {
        deleteByFoundUserId(userId, context);
    }

    public static void deleteByFoundUserId(long userId, Context context) {
        db(context).delete(TABLE, "userId = ?", new String[] { String.valueOf(userId) });
    }

    public static void deleteById(int id, Context context) {
        db(context).delete(TABLE, "_id = ?", new String[] { String.valueOf(id) });
    }

    public static void deleteByLocalId(long contactId, Context context) {
        db(context).delete(TABLE, "contactId = ?", new String[] { String.valueOf(contactId) });
    }

    public static void deleteByAuthority(int authorityId, Context context) {
        db(context).delete(TABLE, "authorityId = ?", new String[] { String.valueOf(authorityId) });
    }
}
