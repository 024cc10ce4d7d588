/*
 * Finds other messages in the loaded chat list that point at the same file object as a given
 * message, and shows or hides the saved label on its row. addMessageView labels the saved copy,
 * loading a fresh list around it from the table when none is loaded. removeMessageView clears the
 * label and scrolls to an unsaved copy. Both keep the adapter's highlightIds in step with the
 * label shown.
 */
package app.chat4;

import android.view.View;
import android.widget.ListView;

import app.chat.list.ChatItemViews;
import app.chat.list.ChatListAdapter;
import app.db2.ChatGroupMessageTable;
import app.chat.model.ChatGroupMessageList;
import app.resources.ResourceIds3;

import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

/**
 * Helpers that mark and unmark chat list items sharing a file object
 * with a given message.
 */
public abstract class ChatListViewHelper {

    public static void removeMessageView(final ChatGroupMessage msg, ListView listView, ChatGroupMessageList messages, ChatListViewActivity chatActivity, ChatListAdapter adapter) {
        setMessageMarked(msg, listView, false);
        adapter.highlightIds.remove(msg.id);
        scrollToUnsavedDuplicate(listView, msg, messages, chatActivity);
    }

    public static void addMessageView(final ChatGroupMessage msg, ListView lvChat, ChatGroupMessageList messages, int chatType, ChatListViewActivity chatActivity, ChatListAdapter adapter) {
        DuplicateMatch savedMatch = findSavedDuplicate(msg, lvChat, messages);
        ChatGroupMessage msgToLabel;
        if (savedMatch == null) {
            // No saved copy is in the loaded list, so the unlocked message with this file object
            // is fetched from the table. The chat is reloaded starting from that message and
            // scrolled to the top.
            msgToLabel = ChatGroupMessageTable.getUnlockedMessageByFileObjectId(null, msg.fileObjectId, chatType);
            ChatGroupMessageList savedMessages = new ChatGroupMessageList();
            // The new list replaces the activity's messages. refreshAdapter and requestFileData
            // run after loadMessage so they see the loaded entries.
            savedMessages.loadMessage(msgToLabel.id, chatType);
            chatActivity.setUploadListener(savedMessages);
            chatActivity.refreshAdapter();
            chatActivity.requestFileData(savedMessages.size());
            chatActivity.groupHelper2.setMessages(savedMessages);
            chatActivity.scrollToPosition(0);
        } else {
            int position = savedMatch.position;
            msgToLabel = savedMatch.message;
            chatActivity.scrollToPosition(position);
        }
        // The id is recorded here as well as on the row, so the highlight set holds it even when
        // the row is not on screen.
        adapter.highlightIds.add(msgToLabel.id);
        setMessageMarked(msgToLabel, lvChat, true);
    }

    public static void scrollToUnsavedDuplicate(ListView lvChat, ChatGroupMessage msg, ChatGroupMessageList messages, ChatListViewActivity chatActivity) {
        DuplicateMatch unsavedMatch = findUnsavedDuplicate(msg, lvChat, messages);
        if (unsavedMatch != null) {
            chatActivity.scrollToPosition(unsavedMatch.position);
        }
    }

    /**
     * Only rows currently on screen change. getChildAt takes an index relative to the first
     * visible row, so with positions 10 to 14 visible the loop checks children 0 to 4. It stops at
     * the first row whose message id matches, and changes nothing if no visible row matches.
     */
    public static void setMessageMarked(ChatGroupMessage msg, ListView lvChat, boolean isSaved) {
        int firstVisible = lvChat.getFirstVisiblePosition();
        int lastVisible = lvChat.getLastVisiblePosition();

        for (int firstPos = 0; firstPos <= lastVisible - firstVisible; firstPos++) {
            View view = lvChat.getChildAt(firstPos);
            if (view != null) {
                // Rows without a ChatItemViews tag are skipped.
                ChatItemViews chatItemView = (ChatItemViews) view.getTag();
                if (chatItemView != null) {
                    ChatGroupMessage itemMessage = (ChatGroupMessage) chatItemView.messageLayout.getTag();
                    if (itemMessage.id == msg.id) {
                        if (isSaved) {
                            chatItemView.savedTextView.setVisibility(View.VISIBLE);
                            chatItemView.savedTextView.setText(ResourceIds3.savedLabel);
                        } else {
                            chatItemView.savedTextView.setVisibility(View.GONE);
                        }
                        return;
                    }
                }
            }
        }
    }

    public static DuplicateMatch findSavedDuplicate(ChatGroupMessage msg, ListView lvChat, ChatGroupMessageList messages) {
        int size = messages.size();
        int index = 0;
        for (int i = 0; i < size; i++) {
            ChatGroupMessage otherMsg = messages.get(i);
            index++;
            // A saved duplicate has requestSaveFlag 0, shares the file object and is not the
            // message itself. The returned position is one-based, so a match at list index 0 gives
            // position 1. Returns null when the list has no such message.
            if (otherMsg.fileObjectId == msg.fileObjectId && otherMsg.id != msg.id && otherMsg.requestSaveFlag == 0) {
                return new DuplicateMatch(index, otherMsg);
            }
        }
        return null;
    }

    public static DuplicateMatch findUnsavedDuplicate(ChatGroupMessage msg, ListView lvChat, ChatGroupMessageList messages) {
        int size = messages.size();
        int index = 0;
        for (int i = 0; i < size; i++) {
            ChatGroupMessage otherMsg = messages.get(i);
            index++;
            // Same scan as findSavedDuplicate, but it matches a nonzero requestSaveFlag and
            // returns the first such message with its one-based position.
            if (otherMsg.fileObjectId == msg.fileObjectId && otherMsg.id != msg.id && otherMsg.requestSaveFlag != 0) {
                return new DuplicateMatch(index, otherMsg);
            }
        }
        return null;
    }

    /**
     * Pairs a matching message with the one-based position used for scrolling.
     */
    public static class DuplicateMatch {
        public int position;
        public ChatGroupMessage message;
        public DuplicateMatch(int position, ChatGroupMessage message) {
            this.position = position;
            this.message = message;
        }
    }

}
