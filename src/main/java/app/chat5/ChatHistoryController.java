/*
 * Lets the user step backwards through a page of group-message search hits, wrapping from the
 * first hit to the last. The current hit is held in lastMessageId, and every step compares message
 * ids against it. loadMessages must fill messages before revealPreviousMessage runs. Each move
 * changes the id, then syncs it into the adapter and activity with updateSelectedMessage. It then
 * toggles the hit label on visible rows and scrolls to the position that findMessagePosition
 * computes from messageList.
 */
package app.chat5;

import app.chat.list.ChatItemViews;
import app.chat.list.ChatListAdapter;
import app.db2.ChatGroupMessageTable;
import app.resources.ResourceIds3;

import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.chat.model.ChatGroupMessageList;
import app.chat.model.GroupMessageHolder;

import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

public class ChatHistoryController {
    public String conversationId;
    /**
     * Id of the currently selected search hit, matched against ids in messages, in visible row
     * tags and in messageList.
     */
    public Long lastMessageId;
    public ChatListViewActivity activity;
    public ChatListAdapter adapter;
    public ListView listView;
    public ChatGroupMessageList messageList;
    /**
     * Passed as the row limit to the group message search.
     */
    public int pageSize;
    /**
     * Holders of the search hits; their order decides which hit counts as the previous one.
     */
    public List messages;

    /**
     * Instantiates a new chat history controller.
     *
     * @param conversationId the conversation id
     * @param lastMessageId  the last message id
     * @param activity       the activity
     * @param adapter        the adapter
     * @param listView       the list view
     * @param messageList    the message list
     * @param pageSize       the page size
     */
    public ChatHistoryController(String conversationId, Long lastMessageId,
            ChatListViewActivity activity, ChatListAdapter adapter, ListView listView,
            ChatGroupMessageList messageList, int pageSize) {
        super();
        this.conversationId = conversationId;
        this.lastMessageId = lastMessageId;
        this.activity = activity;
        this.adapter = adapter;
        this.listView = listView;
        this.messageList = messageList;
        this.pageSize = pageSize;
    }

    /**
     * Load messages.
     */
    public void loadMessages() {
        // With a null or empty conversation id no search runs, so messages keeps its earlier value
        // and is null before the first load.
        if (null != conversationId && !"".equals(conversationId)) {
            messages = ChatGroupMessageTable.searchMessagesInGroup(activity, conversationId, pageSize);
        }
    }

    /**
     * Moves the selection to the previous message in the result list.
     * <p/>
     * When the first result is selected, wraps around to the last one and
     * refreshes the activity.
     */
    public void revealPreviousMessage() {
        GroupMessageHolder lastMessage;
        int size = messages.size();
        // Finds the index of the current hit; if no holder matches lastMessageId, nothing changes.
        for (int i = 0; i < size; i++) {
            lastMessage = (GroupMessageHolder) messages.get(i);

            if (lastMessageId == lastMessage.lastMessage.id) {
                // first result: wrap around to the last one
                if (0 == i) {
                    // Must run before lastMessageId changes, because hideMessageStatus finds the
                    // row to clear by matching the old id.
                    hideMessageStatus();
                    lastMessageId = ((GroupMessageHolder) messages.get(size - 1)).lastMessage.id;
                    updateSelectedMessage();
                    activity.loadMessages();
                    int position = findMessagePosition();
                    activity.scrollToPosition(position);
                    activity.requestFileData(activity.pageSize2);
                } else {
                    // No separate hide is needed here, since showMessageStatus also hides the
                    // label on every other visible row.
                    lastMessageId = ((GroupMessageHolder) messages.get(i - 1)).lastMessage.id;
                    updateSelectedMessage();
                    showMessageStatus();
                    int position = findMessagePosition();
                    activity.scrollToPosition(position);
                }
                return;
            }
        }
    }

    /**
     * Hide message status.
     */
    public void hideMessageStatus() {
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        // getChildAt indexes only the views on screen, so child 0 is the first visible position
        // and the loop covers last - first + 1 children.
        for (int i = 0; i <= last - first; i++) {
            View view = listView.getChildAt(i);
            if (null != view) {
                // Rows without a holder tag are skipped.
                ChatItemViews holder = (ChatItemViews) view.getTag();

                if (null != holder) {
                    ChatGroupMessage message = (ChatGroupMessage) holder.messageLayout.getTag();

                    // isSelf == 1 selects the self-side status text; any other value selects the
                    // other side's.
                    if (message.id == lastMessageId) {
                        if (1 == message.isSelf) {
                            holder.selfStatusText.setVisibility(View.GONE);
                        } else {
                            holder.otherStatusText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Show message status.
     */
    public void showMessageStatus() {
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        for (int i = 0; i <= last - first; i++) {
            View view = listView.getChildAt(i);
            if (null != view) {
                ChatItemViews holder = (ChatItemViews) view.getTag();

                if (null != holder) {
                    ChatGroupMessage message = (ChatGroupMessage) holder.messageLayout.getTag();
                    // Only the row holding the selected hit shows the search-hit label; every
                    // other visible row has its label hidden, so at most the selected row carries
                    // it.
                    if (message.id == lastMessageId) {
                        if (1 == message.isSelf) {
                            holder.selfStatusText.setVisibility(View.VISIBLE);
                            holder.selfStatusText.setText(ResourceIds3.searchHitLabel);
                        } else {
                            holder.otherStatusText.setVisibility(View.VISIBLE);
                            holder.otherStatusText.setText(ResourceIds3.searchHitLabel);
                        }
                    } else {
                        if (1 == message.isSelf) {
                            holder.selfStatusText.setVisibility(View.GONE);
                        } else {
                            holder.otherStatusText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

    /**
     * find the position
     *
     * @return int, 1-based position of the selected message, or the list size if it is absent
     */
    public final int findMessagePosition() {
        // Counts from 1 as it walks messageList. Example: ids [X, Y, Z] with Y selected return 2,
        // and a missing id returns 3.
        int position = 0;
        Object obj;
        ChatGroupMessage temp;
        ArrayList list = messageList;
        for (Iterator iter = list.iterator(); iter.hasNext(); ) {
            obj = iter.next();
            temp = (ChatGroupMessage) obj;
            position++;

            if (lastMessageId == temp.id) {
                return position;
            }
        }

        return position;
    }

    public final void updateSelectedMessage() {
        // Clearing first leaves exactly one id in mentionIds, the selected hit, which is also
        // copied to activity.groupId.
        adapter.mentionIds.clear();
        adapter.mentionIds.add(lastMessageId);
        activity.groupId = lastMessageId;
    }

    /**
     * Replaces the list that findMessagePosition walks to compute the scroll position.
     */
    public void setMessageList(ChatGroupMessageList messageList) {
        this.messageList = messageList;
    }
}
