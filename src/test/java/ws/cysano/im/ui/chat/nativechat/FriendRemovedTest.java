package ws.cysano.im.ui.chat.nativechat;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core2.AppSession;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest.Peer;

/**
 * A friend removes the user as his app does (the server asked, then the user told): he leaves the
 * user's friends; another friend's open chat stays open, his own chat closes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.chat.voice"}) // a sandbox of its own: the app's singletons start afresh
public class FriendRemovedTest {

    @Test
    public void aFriendWhoRemovesTheUserLeavesAndClosesOnlyHisChat() throws Exception {
        Peer[] peer = new Peer[1];
        ChatListViewActivity chat = ChatScreenTest.openChat(peer); // Bob's chat
        Peer carol = MessengerJobsTest.befriend("14155550123", "Carol");
        removesTheUser(carol);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(chat.isFinishing());
        removesTheUser(peer[0]);
        MessengerJobsTest.await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return chat.isFinishing();
        });
    }

    static void removesTheUser(Peer friend) throws Exception {
        long user = AppSession.getInstance().getMyProfile().userId;
        friend.DeleteFriends(0, 0, new long[] {user}, 1);
        friend.await("OnDeleteFriendsResponse");
        friend.SendMsgToUser(user, 768, friend.AllocMessageID(), 15, 0, 0, null, 0, null); // as his app tells the removed
        MessengerJobsTest.await(() -> AppSession.getInstance().getOwnedFriends().getByUserId(friend.userId) == null);
    }
}
