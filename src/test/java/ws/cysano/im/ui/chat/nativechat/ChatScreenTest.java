package ws.cysano.im.ui.chat.nativechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.core2.AppSession;
import app.util.PhoneSmsUtil;
import start.StartTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest.Peer;
import ws.cysano.im.R;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.MainActivity;

/** The one-to-one chat screen, opened as the friend list's message button opens it, used by tapping. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ws.cysano.im.JucoreAdp") // a sandbox of its own: the app's singletons start afresh
public class ChatScreenTest {

    /** Two users, and the chat with the friend open on the app user's side. */
    static ChatListViewActivity openChat(Peer[] peer) throws Exception {
        MainActivity main = MessengerJobsTest.start("pass1234");
        MessengerJobsTest.register(main, "Alice", "pass1234");
        Peer bob = peer[0] = MessengerJobsTest.befriend();
        // the system binds the chat to the core's service as Android does: the service's own onBind
        Intent bind = new Intent(main, CMCoreService.class).setAction("ws.cysano.im.JUCORESERVICE")
                .setData(Uri.parse(String.valueOf(bob.userId)));
        shadowOf((Application) RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(main, CMCoreService.class), MessengerJobsTest.service.onBind(bind));

        PhoneSmsUtil.openGroupChat(main, bob.userId);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ChatListViewActivity chat = Robolectric.buildActivity(ChatListViewActivity.class, intent).setup().get();
        StartTest.settle(chat);
        return chat;
    }

    @Test
    public void textsBothWaysShowInTheOpenChat() throws Exception {
        Peer[] peer = new Peer[1];
        ChatListViewActivity chat = openChat(peer);
        Peer bob = peer[0];

        ((EditText) chat.findViewById(R.id.messages_input_edit)).setText("hello bob");
        chat.findViewById(R.id.messages_chat_down_maintain_input_right_button1).performClick();
        assertEquals("hello bob", bob.readText());
        StartTest.settle(chat);
        assertEquals(1, chat.messageList.size());

        bob.sendText(AppSession.getInstance().getMyProfile().userId, "hello alice");
        MessengerJobsTest.await(() -> chat.messageList.size() == 2);
        assertEquals("hello alice", ((ChatGroupMessage) chat.messageList.get(1)).message);
    }
}
