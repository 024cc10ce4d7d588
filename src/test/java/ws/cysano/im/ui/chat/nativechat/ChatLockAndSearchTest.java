package ws.cysano.im.ui.chat.nativechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.StartTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest.Peer;
import ws.cysano.im.R;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.friends.ChooseFriendActivity;

/** The open chat's emoji, self-destruct levels and history search, by tapping. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.chat.nativechat"}) // a sandbox of its own: the app's singletons start afresh
public class ChatLockAndSearchTest {

    @Test
    public void selfDestructLevelAndHistorySearch() throws Exception {
        Peer[] peer = new Peer[1];
        ChatListViewActivity chat = ChatScreenTest.openChat(peer);

        // the emoji button opens the emoji pages; a tapped face goes into the text and is sent with it
        EditText input = chat.findViewById(R.id.messages_input_edit);
        input.setText("hi ");
        input.setSelection(3);
        chat.findViewById(R.id.messages_chat_down_maintain_input_right_button).performClick();
        StartTest.settle(chat);
        GridView faces = chat.findViewById(R.id.emoji_grid_view1);
        faces.getAdapter().getView(0, null, faces).performClick();
        assertEquals("hi \\ue415", input.getText().toString());
        chat.findViewById(R.id.messages_chat_down_maintain_input_right_button1).performClick();
        assertEquals("hi \\ue415", peer[0].readText());

        // the lock icon opens the levels; a timed delete of five minutes comes back to the chat
        ChatScreenTest.lastStarted(chat);
        chat.findViewById(R.id.messages_voip_contact_avatar_image1).performClick();
        Intent levels = ChatScreenTest.lastStarted(chat);
        ChatChooseLockActivity lock = Robolectric.buildActivity(ChatChooseLockActivity.class, levels).setup().get();
        lock.findViewById(R.id.secret_delete_time).performClick();
        lock.findViewById(R.id.secret_five_minute).performClick();
        shadowOf(chat).receiveResult(levels, Activity.RESULT_OK, shadowOf(lock).getResultIntent());
        ((EditText) chat.findViewById(R.id.messages_input_edit)).setText("burn after five");
        chat.findViewById(R.id.messages_chat_down_maintain_input_right_button1).performClick();
        peer[0].received(1); // under the chat key the friend already has
        ChatGroupMessage sent = (ChatGroupMessage) chat.messageList.get(1);
        assertEquals(1, sent.lockLevel);

        // the slide menu's history search finds the text and opens the chat at it
        chat.findViewById(R.id.slide_menu_chat_search).performClick();
        ChatRecordSearchActivity history = Robolectric.buildActivity(ChatRecordSearchActivity.class, ChatScreenTest.lastStarted(chat)).setup().get();
        history.findViewById(R.id.chatrecord_search_input).performClick();
        ChatRecordInputSearchActivity search = Robolectric.buildActivity(ChatRecordInputSearchActivity.class, ChatScreenTest.lastStarted(history)).setup().get();
        ((EditText) search.findViewById(R.id.search_input)).setText("five");
        ListView results = search.findViewById(R.id.search_result_list);
        MessengerJobsTest.await(() -> results.getAdapter().getCount() == 1);
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        Intent found = ChatScreenTest.lastStarted(search);
        assertEquals(ChatListViewActivity.class.getName(), found.getComponent().getClassName());
        assertTrue(found.getExtras().toString().contains(String.valueOf(sent.id)));

        // the slide menu's select mode: the text is picked and forwarded to the friend chooser
        chat.findViewById(R.id.slide_menu_chat_mutiply_delect).performClick();
        ListView list = (ListView) ChatScreenTest.layOut(chat);
        View row = (View) list.findViewById(R.id.selectCheckBox).getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        chat.findViewById(R.id.chat_bottom_forward_rl).performClick();
        Intent forward = ChatScreenTest.lastStarted(chat);
        assertEquals(ChooseFriendActivity.class.getName(), forward.getComponent().getClassName());
        assertEquals(1, ((java.util.List<?>) forward.getSerializableExtra("msgList")).size());
    }
}
