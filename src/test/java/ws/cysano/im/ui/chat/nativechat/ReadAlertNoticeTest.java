package ws.cysano.im.ui.chat.nativechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import app.core2.AppSession;
import app.db2.ChatGroupMessageTable;
import app.util.PhoneSmsUtil;
import start.StartTest;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest.Peer;
import ws.cysano.im.R;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.notification_set.FriendNotifyActivity;

/** A text kept for the app user while offline, read: the friend is alerted, and the chat's notice opens the friend's setting. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.notification_set"}) // a sandbox of its own: the app's singletons start afresh
public class ReadAlertNoticeTest {

    @Test
    public void readingATextKeptWhileOfflineAlertsTheFriendAndShowsANotice() throws Exception {
        Peer[] peer = new Peer[1];
        ChatListViewActivity chat = ChatScreenTest.openKeyedChat(peer, "back soon");
        Peer bob = peer[0];
        MessengerJobsTest.befriend("14155550123", "Carol"); // a second friend: the notice names the chat's own
        chat.finish();
        ChatScreenTest.shown.pause().stop().destroy();

        // offline, the friend's text is kept by the server; the service logs in again and it is handed over
        Jucore.getInstance().getJucoreAdpApi().Disconnect();
        bob.sendText(AppSession.getInstance().getMyProfile().userId, "welcome back");
        MainActivity main = ChatScreenTest.main;
        ChatRowsTest.reconnect(main);
        MessengerJobsTest.await(ChatGroupMessageTable::hasUnreadMessages);

        // the chat opened again: the text is read, the friend alerted, and the notice says so
        PhoneSmsUtil.openGroupChat(main, bob.userId);
        ChatScreenTest.shown = Robolectric.buildActivity(ChatListViewActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        ChatListViewActivity again = ChatScreenTest.shown.get();
        StartTest.settle(again);
        assertEquals("welcome back", ((ChatGroupMessage) again.messageList.get(1)).message);
        ChatScreenTest.layOut(again); // on screen
        assertEquals(AppSession.getInstance().getMyProfile().publicUserId, new JSONArray(
                new String(bob.received(40).msg.pUTF8_Meta, StandardCharsets.UTF_8).replace("\0", "")).getLong(0));
        MessengerJobsTest.await(() -> again.messageList.size() == 3);
        assertEquals(150, ((ChatGroupMessage) again.messageList.get(2)).messageType);
        TextView notice = ChatScreenTest.layOut(again).findViewById(R.id.noticeText); // the notice's words name the friend
        assertEquals(again.getString(R.string.readAlertNotice, bob.name), notice.getText().toString());
        ChatRowsTest.tap(again, 2, R.id.noticeText);
        FriendNotifyActivity notify = Robolectric.buildActivity(FriendNotifyActivity.class, shadowOf(again).getNextStartedActivity()).setup().get();
        assertEquals(bob.userId, notify.friend.userId);
        assertTrue(notify.readAlertBox.isChecked()); // the friend's read-alert setting, on
    }
}
