package app.circle.groupmsg;

import ws.cysano.im.JucoreAdp.Jucore;

/**
 * Asks the server again for the profile of a group member (command tag 998, which
 * ClientInstCallback stores as the member's FriendDetail).
 */
public abstract class FriendUpdater {
    public static final int TAG_GROUP_MEMBER_PROFILE = 998;

    public static void refreshFriend(long userId) {
        Jucore.getInstance().getClientInstance().DownloadProfile(0L, TAG_GROUP_MEMBER_PROFILE, userId);
    }

    /** A member's details changed on their side: fetch them again. */
    public static void notifyFriendChanged(long userId) {
        refreshFriend(userId);
    }
}
