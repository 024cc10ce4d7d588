package app.chat.list;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.chat.model.ChatGroupMessageList;
import app.chat.model.GroupMessageHolder;
import app.chat.support.ChatGroupNameUtil;
import app.chat.support.DateUtils2;
import ws.cysano.im.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The chat list: one row per chat (GroupMessageHolder) with its name, newest message, time and
 * unread count, and a check box (tagged with the holder) that marks the chats selected for
 * deletion. Unread counts are keyed by chatGroup.id, as the selection is. While paused the list
 * keeps what it shows and ignores refreshes.
 */
public class ChatGroupAdapter extends BaseAdapter {
    public Context context;
    public HashMap unreadCounts;
    public ChatGroupMessageList messageList;
    public long userId;
    public Handler handler;
    public List items;
    public ConcurrentHashMap<Integer, GroupMessageHolder> selectedIds = new ConcurrentHashMap<Integer, GroupMessageHolder>();
    public String searchKeyword = "";
    public boolean searchMode;
    public boolean compact;
    public boolean paused;

    public ChatGroupAdapter(Context context, HashMap unreadCounts, ChatGroupMessageList messageList, long userId, Handler handler, List items) {
        this.context = context;
        this.unreadCounts = unreadCounts;
        this.messageList = messageList;
        this.userId = userId;
        this.handler = handler;
        this.items = items == null ? new ArrayList() : items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            CheckBox box = new CheckBox(context);
            box.setId(R.id.select_checkbox);
            box.setFocusable(false);
            box.setClickable(false);
            row.addView(box);
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            for (int i = 0; i < 3; i++) {
                texts.addView(new TextView(context));
            }
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView badge = new TextView(context);
            row.addView(badge);
        }
        GroupMessageHolder holder = (GroupMessageHolder) items.get(position);
        CheckBox box = (CheckBox) row.getChildAt(0);
        LinearLayout texts = (LinearLayout) row.getChildAt(1);
        TextView badge = (TextView) row.getChildAt(2);
        box.setTag(holder);
        row.setTag(holder);
        // what the callers' clicks read: the chat's own search (compact) opens the chat at a row's
        // message, the tab's search the row's chat at it, the tab the holder's chat (-1: the secretary's)
        int chatId = holder.chatGroup == null ? 0 : holder.chatGroup.id;
        Long messageId = holder.lastMessage == null ? null : holder.lastMessage.id;
        row.setId(compact ? R.id.search_result_item : searchMode ? R.id.chatGroupItem : R.id.chat_list_item);
        row.setTag(R.id.cgm_id_tag, messageId);
        row.setTag(R.id.tagChatGroupId, chatId);
        row.setTag(R.id.tagMessageId, messageId);
        row.setTag(R.id.unread_count, chatId == -1 ? -1 : 0);
        row.setTag(R.id.message_text, 0L);
        row.setTag(R.id.holder_tag, holder);
        box.setVisibility(searchMode || selectedIds.isEmpty() ? View.GONE : View.VISIBLE);
        box.setChecked(holder.chatGroup != null && selectedIds.containsKey(holder.chatGroup.id));

        String name = holder.chatGroup == null ? "" : getChatterName(holder.chatGroup.groupId);
        row.setTag(R.id.name_tag, name);
        ((TextView) texts.getChildAt(0)).setText(name);
        String notice = holder.lastMessage == null ? null : ChatListAdapter.noticeText(context, holder.lastMessage);
        ((TextView) texts.getChildAt(1)).setText(notice != null ? notice
                : holder.lastMessage == null || holder.lastMessage.message == null ? "" : holder.lastMessage.message);
        TextView time = (TextView) texts.getChildAt(2);
        time.setVisibility(compact ? View.GONE : View.VISIBLE);
        time.setText(holder.lastMessage == null ? "" : DateUtils2.formatRelativeTime(holder.lastMessage.time, context));

        Object count = holder.chatGroup == null || unreadCounts == null ? null : unreadCounts.get(holder.chatGroup.id);
        boolean unread = count instanceof Integer && (Integer) count > 0;
        badge.setVisibility(unread ? View.VISIBLE : View.GONE);
        badge.setText(unread ? String.valueOf(count) : "");
        return row;
    }

    /** The name the chat with this group id is shown under. */
    public String getChatterName(String groupId) {
        for (Object item : items) {
            GroupMessageHolder holder = (GroupMessageHolder) item;
            if (holder.chatGroup != null && groupId != null && groupId.equals(holder.chatGroup.groupId)) {
                return ChatGroupNameUtil.getGroupDisplayName(holder.chatGroup, messageList, context, groupId);
            }
        }
        return groupId;
    }

    public ConcurrentHashMap<Integer, GroupMessageHolder> getSelectedIds() {
        return selectedIds;
    }

    public void setSelectedIds(ConcurrentHashMap<Integer, GroupMessageHolder> selectedIds) {
        this.selectedIds = selectedIds;
    }

    public void setItems(List items) {
        this.items = items == null ? new ArrayList() : items;
        notifyDataSetChanged();
    }

    public void setUnreadCounts(HashMap unreadCounts) {
        this.unreadCounts = unreadCounts;
    }

    public void setMessageList(ChatGroupMessageList messageList) {
        this.messageList = messageList;
    }

    public void setGroups(ChatGroupMessageList messageList) {
        this.messageList = messageList;
    }

    public void setData(HashMap unreadCounts, ChatGroupMessageList messageList, List items) {
        this.unreadCounts = unreadCounts;
        this.messageList = messageList;
        setItems(items);
    }

    public void update(HashMap unreadCounts, ChatGroupMessageList messageList, List items) {
        setData(unreadCounts, messageList, items);
    }

    public void setSearchKeyword(String searchKeyword) {
        this.searchKeyword = searchKeyword;
    }

    public void setSearchMode(boolean searchMode) {
        this.searchMode = searchMode;
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    @Override
    public void notifyDataSetChanged() {
        if (!paused) {
            super.notifyDataSetChanged();
        }
    }

    public void pause() {
        paused = true;
    }

    public void pauseLoaders() {
        pause();
    }

    public void stopLoaders() {
        pause();
    }

    public void prepare() {
        paused = false;
    }

    public void refresh() {
        paused = false;
        notifyDataSetChanged();
    }

    /** Lets go of the chats and the selection when the screen goes. */
    public void release() {
        paused = true;
        items = new ArrayList();
        selectedIds.clear();
    }

    public void destroyLoaders() {
        release();
    }
}
