package ws.cysano.im.ui.chat.nativechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.chat.model.GroupMessageHolder;
import app.core2.AppSession;
import app.db2.ChatGroupMessageTable;
import app.dialog2.MessageDialog;
import start.StartTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest.Peer;
import ws.cysano.im.R;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.group.GroupScreensTest;
import ws.cysano.im.ui.others.advancedversion.cloud.AdvancedVersionCloudAlertAllActivity;

/**
 * The chats tab by taps, with a friend's chat and a group's: each row opens its chat, the tab's search
 * opens the chat at the found text, a group's notice shows in words, the chat history opens the chat
 * at "yesterday", and a long press deletes the friend's chat.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "app.chat.list"}) // a sandbox of its own: the app's singletons start afresh
public class ChatsTabTest {

    @Test
    public void rowsSearchNoticeHistoryAndDelete() throws Exception {
        Peer[] peer = new Peer[1];
        ChatScreenTest.openKeyedChat(peer, "hello bob");
        Peer bob = peer[0];
        bob.sendText(AppSession.getInstance().getMyProfile().userId, "hi alice, lunch at noon?");
        long group = GroupScreensTest.friendsGroup(bob);
        MainActivity main = ChatScreenTest.main;
        ChatFragment chats = (ChatFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(ChatFragment.class::isInstance).findFirst().get();
        MessengerJobsTest.await(() -> chats.adapter != null && position(chats, group) >= 0 && position(chats, bob.userId) >= 0);

        // each row opens its chat; the group's shows its notice in words
        ViewGroup groupRow = (ViewGroup) GroupScreensTest.row(chats.listView, position(chats, group));
        assertEquals(main.getString(R.string.circle_you_added, bob.name),
                ((TextView) ((ViewGroup) groupRow.getChildAt(1)).getChildAt(1)).getText().toString());
        assertEquals(String.valueOf(group), open(chats, main, group).getIntent().getStringExtra("groupId"));
        ChatListViewActivity chat = open(chats, main, bob.userId);
        assertEquals(String.valueOf(bob.userId), chat.getIntent().getStringExtra("groupId"));

        // the chat's history: "yesterday" opens the chat at yesterday's start
        GroupScreensTest.tap(chat.findViewById(R.id.slide_menu_chat_search));
        ChatRecordSearchActivity history = GroupScreensTest.next(chat, ChatRecordSearchActivity.class);
        history.resultList.performItemClick(GroupScreensTest.row(history.resultList, 0), 0, 0);
        Intent atTime = GroupScreensTest.started(history, ChatListViewActivity.class);
        String yesterday = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date(System.currentTimeMillis() - 86400000L));
        assertEquals(yesterday + " 00:00:00", atTime.getStringExtra("searchTimePoint"));

        // the tab's search: a word of the text lists the chat and opens it at the text; another, nothing
        GroupScreensTest.tap(chats.getView().findViewById(R.id.search_layout));
        ChatActivitySearchActivity search = GroupScreensTest.next(main, ChatActivitySearchActivity.class);
        search.searchEditText.setText("lunch");
        MessengerJobsTest.await(() -> search.adapter.getCount() == 1);
        search.searchEditText.setText("zebra");
        MessengerJobsTest.await(() -> search.adapter.getCount() == 0 && search.emptyView.getVisibility() == View.VISIBLE);
        // a word cleared before its search ends: the cleared search lists nothing
        search.searchEditText.setText("lunch");
        search.clearButton.performClick();
        CountDownLatch searched = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(searched::countDown); // runs once the search has ended
        searched.await();
        StartTest.settle(search);
        assertEquals(0, search.adapter.getCount());
        search.searchEditText.setText("lunch");
        MessengerJobsTest.await(() -> search.adapter.getCount() == 1);
        ChatGroupMessage text = ((GroupMessageHolder) search.adapter.getItem(0)).lastMessage;
        assertEquals("hi alice, lunch at noon?", text.message);
        search.listView.performItemClick(search.adapter.getView(0, null, search.listView), 0, 0);
        Intent found = GroupScreensTest.started(search, ChatListViewActivity.class);
        assertEquals(String.valueOf(bob.userId), found.getStringExtra("groupId"));
        assertEquals(text.id, found.getLongExtra("searchCgmId", 0));

        // a long press on the friend's row: call, delete, cancel; delete shows the day's cloud backup
        // offer first, then, asked again, a confirmation whose Delete empties the chat
        int chatId = ((GroupMessageHolder) chats.adapter.getItem(position(chats, bob.userId))).chatGroup.id;
        for (int i = 0; i < 2; i++) {
            assertTrue(GroupScreensTest.row(chats.listView, position(chats, bob.userId)).performLongClick());
            ShadowAlertDialog options = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals(3, options.getItems().length);
            options.clickOnItem(1);
        }
        GroupScreensTest.started(main, AdvancedVersionCloudAlertAllActivity.class);
        ((MessageDialog) ShadowDialog.getLatestDialog()).cancelButton.performClick(); // the dialog's Delete
        MessengerJobsTest.await(() -> ChatGroupMessageTable.getMessagesByChatGroupId(main, chatId).isEmpty());
    }

    /** Where the tab lists the chat with that group id, or -1. */
    static int position(ChatFragment chats, long groupId) {
        for (int i = 0; i < chats.adapter.getCount(); i++) {
            if (String.valueOf(groupId).equals(((GroupMessageHolder) chats.adapter.getItem(i)).chatGroup.groupId)) {
                return i;
            }
        }
        return -1;
    }

    /** The chat's row tapped: its chat, which the system binds to the core's service. */
    static ChatListViewActivity open(ChatFragment chats, Activity main, long groupId) throws InterruptedException {
        ChatScreenTest.bindChat(main, String.valueOf(groupId));
        int position = position(chats, groupId);
        ListView list = chats.listView;
        list.performItemClick(GroupScreensTest.row(list, position), list.getHeaderViewsCount() + position, 0);
        return GroupScreensTest.next(main, ChatListViewActivity.class);
    }
}
