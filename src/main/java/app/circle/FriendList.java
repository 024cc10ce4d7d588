package app.circle;

import android.content.Context;

import app.db2.FriendDao;

import java.util.ArrayList;
import java.util.HashMap;

import ws.cysano.im.model.friends.Friend;

/**
 * The friends of one kind kept in memory (owned, others', requests), one entry per kID, with
 * lookups by kID and by userId. The methods that take a Context also write the change to the
 * "friend" table through FriendDao; the others touch the memory only.
 */
public class FriendList extends ArrayList<Friend> {
    private static final long serialVersionUID = 1L;

    private final HashMap<Long, Friend> byKid = new HashMap<Long, Friend>();
    private final HashMap<Long, Friend> byUserId = new HashMap<Long, Friend>();

    public void putIntoMaps(Friend friend) {
        byKid.put(friend.kID, friend);
        byUserId.put(friend.userId, friend);
    }

    /** Adds the friend unless one with its kID is already here; true when added. */
    public boolean addIfAbsent(Friend friend) {
        if (friend == null || getByKid(friend.kID) != null) {
            return false;
        }
        add(friend);
        putIntoMaps(friend);
        return true;
    }

    public void addFriendToCache(Friend friend) {
        addIfAbsent(friend);
    }

    public Friend getByKid(long kID) {
        Friend friend = byKid.get(kID);
        if (friend != null && contains(friend)) {
            return friend;
        }
        for (Friend f : this) {
            if (f.kID == kID) {
                return f;
            }
        }
        return null;
    }

    public Friend findByKid(long kID) {
        return getByKid(kID);
    }

    public Friend getFriend(long kID) {
        return getByKid(kID);
    }

    public Friend getByUserId(long userId) {
        Friend friend = byUserId.get(userId);
        if (friend != null && contains(friend)) {
            return friend;
        }
        for (Friend f : this) {
            if (f.userId == userId) {
                return f;
            }
        }
        return null;
    }

    public Friend removeByKid(long kID) {
        Friend friend = getByKid(kID);
        if (friend != null) {
            remove(friend);
            byKid.remove(kID);
            byUserId.remove(friend.userId);
        }
        return friend;
    }

    @Override
    public void clear() {
        super.clear();
        byKid.clear();
        byUserId.clear();
    }

    /** Stores a new friend and keeps it here. */
    public boolean add(Friend friend, Context context) {
        boolean saved = FriendDao.insertFriend(friend, context);
        addIfAbsent(friend);
        return saved;
    }

    /** Stores a friend whose request is not confirmed yet (confirm stays 0) and keeps it here. */
    public boolean addUnConfirmFriend(Friend friend, Context context) {
        return add(friend, context);
    }

    /** Writes the friend's new state and puts it in place of the entry with its kID. */
    public boolean updateFriend(Friend friend, Context context) {
        boolean saved = FriendDao.updateFriend(friend, context);
        removeByKid(friend.kID);
        addIfAbsent(friend);
        return saved;
    }

    public boolean removeFriend(Friend friend, Context context) {
        removeByKid(friend.kID);
        return FriendDao.deleteFriend(friend, context);
    }

    public boolean clearAll(Context context) {
        clear();
        return FriendDao.deleteAllFriends(context);
    }
}
