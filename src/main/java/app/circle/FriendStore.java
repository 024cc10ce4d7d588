package app.circle;

import android.content.Context;

import ws.cysano.im.model.friends.Friend;

/**
 * The session's store of confirmed friends: a FriendList whose additions are written to the
 * friend table.
 */
public class FriendStore extends FriendList {
    private static final long serialVersionUID = 1L;

    public boolean addFriend(Friend friend, Context context) {
        return add(friend, context);
    }
}
