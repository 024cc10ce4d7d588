package core;

import android.content.Context;

import app.core3.BroadcastActions;

/**
 * A friend was added: the screens that list friends are told to read them again.
 */
public abstract class FriendSync {

    public static void refresh(Context context) {
        BroadcastActions.sendBroadcast(BroadcastActions.updateFriendsData, context);
    }
}
