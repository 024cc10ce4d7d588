package app.circle;

import android.content.Context;

import app.db2.InviteFriendDao;

import ws.cysano.im.model.friends.Friend;

/**
 * The friend invitations received, kept in memory and in the "invitefriend" table through
 * InviteFriendDao.
 */
public class FriendDbList extends FriendList {
    private static final long serialVersionUID = 1L;

    public void cacheFriend(Friend friend) {
        addIfAbsent(friend);
        putIntoMaps(friend);
    }

    public Friend findByKexinId(long kID) {
        return getByKid(kID);
    }

    public Friend findByUserId(long userId) {
        return getByUserId(userId);
    }

    /** Stores the invitation and keeps it here. */
    @Override
    public boolean add(Friend friend, Context context) {
        friend.isInviteFriend = true;
        boolean saved = InviteFriendDao.saveInviteFriend(friend, context);
        addIfAbsent(friend);
        return saved;
    }

    public void deleteFriend(Friend friend, Context context) {
        removeByKid(friend.kID);
        InviteFriendDao.deleteInviteFriendByKexinId(friend.kID, context);
    }

    @Override
    public boolean removeFriend(Friend friend, Context context) {
        deleteFriend(friend, context);
        return true;
    }

    /** Drops the invitations of the account userId. */
    public void clearFriends(Context context, int userId) {
        clear();
        InviteFriendDao.deleteInviteFriendByAuthorityId(userId, context);
    }
    /** The invitation sent to the given phone number, or null. */
    public Friend getFriendByPhone(String phoneNumber) {
        for (Friend friend : this) {
            if (friend.number != null && friend.number.equals(phoneNumber)) {
                return friend;
            }
        }
        return null;
    }
}
