package ws.cysano.im.ui.chat.nativechat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.premium.FeatureGate;
import app.resources.ResourceIds3;
import start.StartTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest.Peer;
import ws.cysano.im.R;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.friends.ChooseFriendActivity;

/** The open chat's select mode (all texts forwarded to another friend, then all selected again by one tap) and an own text edited, by tapping. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.chat.broadcast"}, // a sandbox of its own: the app's singletons start afresh
        shadows = ChatScreenTest.ManagedDialogs.class)
public class ChatSelectTest {

    @Test
    public void selectedTextsForwardedAllSelectedAndEditsShown() throws Exception {
        Peer[] peer = new Peer[1];
        ChatListViewActivity chat = ChatScreenTest.openChat(peer);
        for (String text : new String[] {"one", "two", "three"}) {
            ((EditText) chat.findViewById(R.id.messages_input_edit)).setText(text);
            chat.findViewById(R.id.messages_chat_down_maintain_input_right_button1).performClick();
        }
        assertEquals("one", peer[0].readText());
        Peer carol = MessengerJobsTest.befriend("14155550123", "Carol"); // a second friend to forward to
        StartTest.settle(chat);

        // an own text edited twice (premium: the test's own purchase): the open chat shows each new text
        FeatureGate.setFeature(true, chat, "PremiumPart1FeatursPurchase");
        FeatureGate.setFeature(true, chat, "PremiumPart2FeatursPurchase");
        ChatScreenTest.lastStarted(chat); // the screens started so far
        for (String text : new String[] {"one more", "one again"}) {
            ChatScreenTest.longPress(chat, R.id.message_right_layout);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
            ChatScreenTest.shown.pause().stop(); // covered by the edit screen
            ChatEditMsgActivity edit = Robolectric.buildActivity(ChatEditMsgActivity.class, ChatScreenTest.lastStarted(chat)).setup().get();
            ((EditText) edit.findViewById(R.id.edit_msg_edittext)).setText(text);
            edit.findViewById(R.id.edit_msg_confirm).performClick();
            ChatScreenTest.shown.restart().resume();
            StartTest.settle(chat);
            assertEquals(text, ((ChatGroupMessage) chat.messageList.get(0)).message);
            View bubble = ChatScreenTest.layOut(chat).findViewById(R.id.message_right_layout);
            assertEquals(text, ((TextView) ((ViewGroup) bubble).getChildAt(0)).getText().toString());
        }

        // the slide menu's select mode: every text picked (the label turns to deselect all) and forwarded to Carol
        chat.findViewById(R.id.slide_menu_chat_mutiply_delect).performClick();
        StartTest.settle(chat);
        ListView list = (ListView) ChatScreenTest.layOut(chat);
        for (int i = 0, picked = 0; picked < 3; i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.selectCheckBox) != null) {
                list.performItemClick(row, list.getPositionForView(row), 0);
                picked++;
            }
        }
        StartTest.settle(chat);
        chat.findViewById(R.id.chat_bottom_forward_rl).performClick();
        ChooseFriendActivity choose = Robolectric.buildActivity(ChooseFriendActivity.class, ChatScreenTest.lastStarted(chat)).setup().get();
        ListView friends = choose.findViewById(R.id.list);
        friends.getAdapter().getView(1, null, friends).performClick(); // Carol, below the list's header; Bob is this chat's own
        StartTest.settle(choose);
        choose.findViewById(R.id.title_button_right).performClick();
        assertEquals("one again", carol.readText());
        assertEquals("two", carol.readNext());

        // the selection emptied by the forward, select all picks every message of the chat at the first tap
        chat.findViewById(R.id.messages_bottom_panel_select_button2).performClick();
        StartTest.settle(chat);
        assertEquals(3, chat.chatAdapter.getSelectedMap().size());
        assertEquals(chat.getString(ResourceIds3.deselectAll), ((TextView) chat.findViewById(R.id.messages_bottom_panel_select_button2)).getText().toString());
    }
}
