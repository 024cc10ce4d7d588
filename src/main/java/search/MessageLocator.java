package search;

import android.app.Activity;

import app.chat.list.ChatListAdapter;
import app.chat.model.ChatGroupMessageList;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.view.listview.XListView;

/**
 * Positions the chat list on the message a search found: looks up the message with the searched
 * id in the loaded list and, on the UI thread, scrolls the list to it.
 */
public class MessageLocator extends Thread {
    public final String keyword;
    public final Long messageId;
    public final Activity activity;
    public final ChatListAdapter adapter;
    public final XListView listView;
    public final ChatGroupMessageList messages;
    public final int chatFlags;

    public MessageLocator(String keyword, Long messageId, Activity activity, ChatListAdapter adapter,
            XListView listView, ChatGroupMessageList messages, int chatFlags) {
        this.keyword = keyword;
        this.messageId = messageId;
        this.activity = activity;
        this.adapter = adapter;
        this.listView = listView;
        this.messages = messages;
        this.chatFlags = chatFlags;
    }

    @Override
    public void run() {
        if (messageId == null || messages == null || listView == null) {
            return;
        }
        int found = -1;
        for (int i = 0; i < messages.size(); i++) {
            ChatGroupMessage message = messages.get(i);
            if (message != null && message.id == messageId.longValue()) {
                found = i;
                break;
            }
        }
        if (found < 0) {
            return;
        }
        // The list's header row comes before the first message.
        final int position = found + listView.getHeaderViewsCount();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                listView.setSelection(position);
            }
        });
    }
}
