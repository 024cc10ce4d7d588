package app.chat.list;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.chat.model.ChatGroupMessageList;
import app.chat3.CircleSystemMessageHelper;
import app.circle.FriendList;
import app.circle.groupmsg.GroupChatInfo;
import app.core2.AppSession;
import app.db2.CircleMemberDao;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.util.StringHelper;
import sticker.PhotoLoader;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

/**
 * The messages of one chat, oldest first: own messages on the right, the others' on the left,
 * each with its time and its state (sending, the transfer progress, a new mark). In select mode
 * each row has a check box; the selection is keyed by message id. With a mask set, the texts of
 * the others are hidden, for plans that may not read them.
 */
public class ChatListAdapter extends BaseAdapter {
    /** Messages being sent: message id -> -1 until their upload or send finishes. */
    public static final Map<Long, Integer> sendingIds = new ConcurrentHashMap<Long, Integer>();
    /** Messages shown with the new mark since showUnreadHint. */
    public static final Set<Long> unreadHintIds = Collections.synchronizedSet(new HashSet<Long>());

    public ChatListViewActivity activity;
    public Context context;
    public ChatGroupMessageList messages;
    public Handler handler;
    public View.OnClickListener clickListener;
    public View.OnLongClickListener longClickListener;
    public int chatType;
    public int unreadBanner;
    public int pendingSendCount;
    public KexinApp app;
    public PhotoLoader photoLoader;

    /** message id -> transfer progress in percent */
    public final Map<Long, Integer> downloadProgress = new ConcurrentHashMap<Long, Integer>();
    public final Set<Long> highlightIds = Collections.synchronizedSet(new HashSet<Long>());
    public final Set<Long> mentionIds = Collections.synchronizedSet(new HashSet<Long>());
    public ConcurrentHashMap<Long, ChatGroupMessage> selectedMap = new ConcurrentHashMap<Long, ChatGroupMessage>();
    public boolean selectMode;
    public boolean allSelected;
    public boolean showActivateCode;
    public boolean maskInFree;
    public boolean maskInTrial;
    public String displayName;
    public String searchText;

    public ChatListAdapter(ChatListViewActivity activity, ChatGroupMessageList messages, Handler handler,
                           View.OnClickListener clickListener, int chatType, int unreadBanner, int pendingSendCount,
                           View.OnLongClickListener longClickListener, KexinApp app, PhotoLoader photoLoader) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.messages = messages;
        this.handler = handler;
        this.clickListener = clickListener;
        this.chatType = chatType;
        this.unreadBanner = unreadBanner;
        this.pendingSendCount = pendingSendCount;
        this.longClickListener = longClickListener;
        this.app = app;
        this.photoLoader = photoLoader;
    }

    /** Marks a message of an ignored friend as new until the chat shows it. */
    public static void showUnreadHint(ChatGroupMessage msg, ChatItemViews views, Context context) {
        unreadHintIds.add(msg.id);
    }

    @Override
    public int getCount() {
        return messages == null ? 0 : messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return messages.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context ctx = parent.getContext();
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            CheckBox box = new CheckBox(ctx);
            box.setId(ResourceIds2.selectCheckBox); // the select mode's item click finds it by this id
            box.setFocusable(false);
            box.setClickable(false);
            row.addView(box);
            LinearLayout bubble = new LinearLayout(ctx);
            bubble.setOrientation(LinearLayout.VERTICAL);
            bubble.addView(new TextView(ctx));
            bubble.addView(new TextView(ctx));
            bubble.addView(new TextView(ctx)); // the message's action: resend, play, fetch
            row.addView(bubble, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        ChatGroupMessage msg = messages.get(position);
        boolean self = 1 == msg.isSelf;
        CheckBox box = (CheckBox) row.getChildAt(0);
        box.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        box.setChecked(selectedMap.containsKey(msg.id));
        box.setTag(msg);

        LinearLayout bubble = (LinearLayout) row.getChildAt(1);
        bubble.setGravity(self ? Gravity.END : Gravity.START);
        bubble.setTag(msg);
        // the long-press menu tells own messages from the others' by these ids
        bubble.setId(self ? ResourceIds.message_right_layout : ResourceIds.message_left_layout);
        bubble.setOnClickListener(clickListener);
        bubble.setOnLongClickListener(longClickListener);
        TextView text = (TextView) bubble.getChildAt(0);
        // a tap on the content opens or plays the message, by the branch of the click listener for its kind
        text.setId(contentId(msg));
        text.setTag(msg);
        text.setOnClickListener(clickListener);
        text.setOnLongClickListener(v -> ((View) v.getParent()).performLongClick()); // the bubble's menu
        TextView action = (TextView) bubble.getChildAt(2);
        int actionId = actionId(msg, self);
        action.setId(actionId == 0 ? View.NO_ID : actionId);
        action.setVisibility(actionId == 0 ? View.GONE : View.VISIBLE);
        action.setText(actionId == 0 ? "" : actionId == ResourceIds2.mediaAction ? "\u2913"
                : actionId == ResourceIds2.resendLeft || actionId == ResourceIds2.resendRight ? "\u21bb" : "\u25b6");
        action.setTag(msg);
        action.setOnClickListener(actionId == 0 ? null : clickListener);
        boolean masked = !self && (maskInFree || maskInTrial);
        String notice = noticeText(context, msg);
        text.setText(masked ? "\u2022\u2022\u2022" : notice != null ? notice : (msg.message == null ? "" : msg.message));
        boolean marked = highlightIds.contains(msg.id) || (searchText != null && !searchText.isEmpty()
                && msg.message != null && msg.message.contains(searchText));
        text.setTypeface(null, marked ? Typeface.BOLD : Typeface.NORMAL);

        StringBuilder state = new StringBuilder();
        if (!self && displayName != null) {
            state.append(displayName).append("  ");
        }
        state.append(msg.time == null ? "" : msg.time);
        Integer progress = downloadProgress.get(msg.id);
        if (sendingIds.containsKey(msg.id)) {
            state.append("  \u2026");
        } else if (progress != null) {
            state.append("  ").append(progress).append('%');
        }
        if (unreadHintIds.remove(msg.id)) {
            state.append("  \u25cf");
        }
        ((TextView) bubble.getChildAt(1)).setText(state);
        if (!self && -2 == msg.isReadedFlag && activity != null) {
            activity.checkMessageRead(msg.id); // a received message on screen is read
        }
        return row;
    }

    /**
     * A notice's words, null for other messages: the read alert's names the friend of the chat (its
     * kexinId, the friend's user id; chatterName holds an id too); a group's, stored as the two ids
     * "cId,aId", takes the names that they and its sender give, in the words that GroupMsgHandler
     * forms for each before it stores the notice.
     */
    static String noticeText(Context context, ChatGroupMessage msg) {
        int type = msg.messageType;
        if (150 != type && !CircleSystemMessageHelper.isCircleSystemType(type)) {
            return null;
        }
        String sender = name(context, Long.parseLong(msg.kexinId), true);
        if (150 == type) {
            return context.getString(ResourceIds3.readAlertNotice, sender);
        }
        String[] ids = msg.message.split(",");
        String first = name(context, Long.parseLong(ids[0]), false);
        switch (type) {
            case 1101: // the sender added the app's user, or let him in on the first's recommendation
                return context.getString(first.equals(sender) ? ResourceIds3.circle_you_added
                        : ResourceIds3.circle_you_joined, first);
            case 1102: // a recommendation accepted: by the sender, or by the first of two
                return "0".equals(ids[1]) ? context.getString(ResourceIds3.circle_recommend_accepted, sender, first)
                        : context.getString(ResourceIds3.circle_recommend_accepted, first, name(context, Long.parseLong(ids[1]), false));
            case 1103: // the sender recommends the second
                return context.getString(ResourceIds3.circle_member_recommended, sender, name(context, Long.parseLong(ids[1]), false));
            default: // 1104: the first left, or the sender removed him
                return context.getString(first.equals(sender) ? ResourceIds3.circle_member_exited
                        : ResourceIds3.circle_member_deleted, first);
        }
    }

    /** A person that a group notice names, by user id or public id: the friend's name, else the member's, else the id. */
    private static String name(Context context, long id, boolean userId) {
        FriendList friends = AppSession.getInstance().getOwnedFriends();
        Friend friend = userId ? friends.getByUserId(id) : friends.getByKid(id);
        GroupChatInfo member = friend != null ? null : userId ? CircleMemberDao.findMemberByData1(id, context)
                : CircleMemberDao.findMemberByKId(id, context);
        return friend != null ? friend.getName()
                : member != null && !StringHelper.isEmpty(member.displayName) ? member.displayName : String.valueOf(id);
    }

    /** The id of a message's content, which the click listener's branch for its kind tests. */
    static int contentId(ChatGroupMessage msg) {
        switch (msg.messageType) {
            case 150: // a read alert went out
            case 1103: // a request to join the group
                return ResourceIds2.noticeText;
            case 18:
                return ResourceIds2.voiceBubble;
            case 6: // a gift
            case 102: // a number's picture, voice and video messages
            case 104:
            case 107:
                return ResourceIds2.messageImage;
            default:
                return 0 != msg.requestSaveFlag ? ResourceIds2.lockedContent : ResourceIds2.messageContent;
        }
    }

    /**
     * The id of the action beside a message, 0 for none: resend for an own message that failed
     * (as MessageStatusViews marks it), play for a voice or a number's video, fetch for a received
     * file that is not here yet.
     */
    int actionId(ChatGroupMessage msg, boolean self) {
        int type = msg.messageType;
        if (self && (0 == msg.isReadedFlag || 102 == type && 11 == msg.isReadedFlag
                || 9 == type && 10 == msg.isReadedFlag)) {
            // the right-hand resend serves number chats only
            return 10 == chatType ? ResourceIds2.resendRight : ResourceIds2.resendLeft;
        }
        if (18 == type) {
            return ResourceIds2.voiceIcon;
        }
        if (107 == type) {
            return ResourceIds2.videoPlay;
        }
        boolean file = 2 == type || 3 == type || 4 == type || 5 == type || 60 == type || 61 == type;
        if (!self && file && msg.message != null && !new File(msg.message).exists()) {
            return ResourceIds2.mediaAction;
        }
        return 0;
    }

    public void setMessages(ChatGroupMessageList messages) {
        this.messages = messages;
    }

    public ConcurrentHashMap<Long, ChatGroupMessage> getSelectedMap() {
        return selectedMap;
    }

    public ConcurrentHashMap<Long, ChatGroupMessage> getSelectedItems() {
        return selectedMap;
    }

    public void setSelectedMap(ConcurrentHashMap<Long, ChatGroupMessage> selectedMap) {
        this.selectedMap = selectedMap;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        if (!selectMode) {
            selectedMap.clear();
        }
    }

    /** The select-all state; the screen fills or empties the selection itself. */
    public boolean isAllSelected() {
        return allSelected;
    }

    public void setAllSelected(boolean all) {
        allSelected = all;
    }

    public boolean isShowActivateCode() {
        return showActivateCode;
    }

    public void setShowActivateCode(boolean showActivateCode) {
        this.showActivateCode = showActivateCode;
    }

    public void setMaskInFree(boolean maskInFree) {
        this.maskInFree = maskInFree;
    }

    public void setMaskInTrial(boolean maskInTrial) {
        this.maskInTrial = maskInTrial;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    /** Lets go of the screen when it closes. */
    public void clearActivity() {
        activity = null;
        handler = null;
    }
}
