/*
 * Adds a lock warning under visible chat rows whose message has isSelf 0, lockLevel 2,
 * isReadedFlag -1, isDeleteFromRemote other than 10, messageType 0 or 17, and a positive countdown
 * in a static map. Both entry points share the same test and styling. One reads countdowns from
 * ChatListViewActivityUnreadMsg; the other reads them from ChatListViewActivity and also scrolls
 * to the end when the bottom visible row holds the last message. For each match, layoutBelowAnchor
 * places the hint container under the text or image area, showLockHint adds the icon, and the
 * countdown is formatted into the hint text.
 */
package app.chat.view2;

import app.chat.list.ChatItemViews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.chat.model.ChatGroupMessageList;

import app.resources.ColorRes;
import app.resources.DimenRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;

import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.chat.nativechat.unread.ChatListViewActivityUnreadMsg;

/**
 * 高亮显示未读但被锁的消息，给出警告提示
 */
public abstract class UnreadMessageHighlighter {

    public static void highlightLockedUnreadMessages(ListView chatlistView, final Context context) {
        if (chatlistView == null || context == null) {
            return;
        }

        // Visible positions map to child indexes 0 through last minus first. With positions 5 to 9
        // visible, the loop reads children 0 through 4.
        int start = chatlistView.getFirstVisiblePosition();
        int end = chatlistView.getLastVisiblePosition();

        int count = end - start;
        for (int index = 0; index <= count; index++) {
            View v = chatlistView.getChildAt(index);
            if (v != null) {
                // Rows without a ChatItemViews tag are skipped; the message itself is read from
                // the tag on rowLayout71.
                ChatItemViews viewsHolder = (ChatItemViews) v.getTag();

                if (viewsHolder == null) {
                    continue;
                }

                RelativeLayout rll = viewsHolder.rowLayout71;
                ChatGroupMessage cmg = (ChatGroupMessage) rll.getTag();

                boolean isShow = cmg != null && (cmg.isSelf == 0) && cmg.lockLevel == 2 && (cmg.isReadedFlag == -1) && cmg.isDeleteFromRemote != 10 &&
                        (cmg.messageType == 0 || 17 == cmg.messageType);

                if (isShow) {
                    // The countdown is keyed by jucoreMsgId. A missing or non-positive value
                    // leaves the row as it was.
                    Integer ttl = (Integer) ChatListViewActivityUnreadMsg.deleteOnReadMap.get(cmg.jucoreMsgId);
                    if (ttl != null && ttl > 0) {

                        if (cmg.messageType == 0) {
                            layoutBelowAnchor(cmg, viewsHolder, ResourceIds2.chat_row_text_container, context);
                        }
                        else if (17 == cmg.messageType) {
                            layoutBelowAnchor(cmg, viewsHolder, ResourceIds2.chat_row_destory_image, context);
                        }

                        showLockHint(viewsHolder, context);

                        viewsHolder.textView123.setTextColor(context.getResources().getColor(ColorRes.chat_lock_hint_text)); // 文本颜色
                        // The countdown value fills the format argument of the chat_lock_hint
                        // string.
                        String txtHint = context.getString(ResourceIds3.chat_lock_hint, ttl);
                        viewsHolder.textView123.setText(txtHint);
                    }

                }

            }
        }

    }

    public static void highlightLockedUnread(ListView chatlistView, ChatListViewActivity activity) {
        if (chatlistView == null || activity == null) {
            return;
        }

        int start = chatlistView.getFirstVisiblePosition();
        int end = chatlistView.getLastVisiblePosition();

        boolean selectLast = false;
        int count = end - start;
        // Walks from the bottom visible child upward, so the first row visited is the one at index
        // count.
        for (int index = count; index >= 0; index--) {
            View v = chatlistView.getChildAt(index);
            if (v != null) {
                ChatItemViews viewsHolder = (ChatItemViews) v.getTag();

                if (viewsHolder == null) {
                    continue;
                }

                RelativeLayout rll = viewsHolder.rowLayout71;
                ChatGroupMessage cmg = (ChatGroupMessage) rll.getTag();

                boolean isShow = cmg != null && (cmg.isSelf == 0) && cmg.lockLevel == 2 && (cmg.isReadedFlag == -1) && cmg.isDeleteFromRemote != 10 &&
                        (cmg.messageType == 0 || 17 == cmg.messageType);

                if (isShow) {
                    Integer ttl = (Integer) ChatListViewActivity.deleteOnReadMsgIds.get(cmg.jucoreMsgId);
                    if (ttl != null && ttl > 0) {

                        if (cmg.messageType == 0) {
                            layoutBelowAnchor(cmg, viewsHolder, ResourceIds2.chat_row_text_container, activity);
                        }
                        else if (17 == cmg.messageType) {
                            layoutBelowAnchor(cmg, viewsHolder, ResourceIds2.chat_row_destory_image, activity);
                        }


                        showLockHint(viewsHolder, activity);

                        viewsHolder.textView123.setTextColor(activity.getResources().getColor(ColorRes.chat_lock_hint_text)); // 文本颜色
                        String txtHint = activity.getString(ResourceIds3.chat_lock_hint, ttl);
                        viewsHolder.textView123.setText(txtHint);

                        // 最下面一条可见消息是列表最后一条时，需要滚动到底部
                        if (index == count) {
                            // selectLast is set only here, and only when that bottom row has also
                            // passed the lock test.
                            selectLast = isLastMessage(activity, cmg);

                        }
                    }

                }
            }

        }

        // Selecting position size() + 1 moves the list to its end. This runs only when the
        // activity has both a message handler and an adapter.
        if (selectLast) {
            if (activity.messageHandler != null && activity.getMessageAdapter() != null) {
                chatlistView.setSelection(activity.getMessageAdapter().size() + 1);
            }

        }
    }

    /**
     * Shows rowLayout127 and rowLayout124, then places rowLayout127 below anchorId with matching
     * left and right edges, so it spans the anchor's width.
     */
    public static void layoutBelowAnchor(ChatGroupMessage cmg, ChatItemViews viewsHolder, int anchorId, Context context) {
        RelativeLayout rlL_snapChat = viewsHolder.rowLayout127;
        rlL_snapChat.setVisibility(View.VISIBLE);

        RelativeLayout rlL_readDel = viewsHolder.rowLayout124;
        rlL_readDel.setVisibility(View.VISIBLE);

        // New params replace any set earlier, so rules from an earlier bind of a recycled row do
        // not carry over.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, anchorId);
        params.addRule(RelativeLayout.ALIGN_LEFT, anchorId);
        params.addRule(RelativeLayout.ALIGN_RIGHT, anchorId);
        params.topMargin = context.getResources().getDimensionPixelSize(DimenRes.chat_lock_hint_margin_top);
        viewsHolder.rowLayout127.setLayoutParams(params);
    }

    public static void showLockHint(ChatItemViews viewsHolder, Context context) {
        TextView snapChatHint = viewsHolder.textView123;
        snapChatHint.setVisibility(View.VISIBLE);

        // setCompoundDrawables draws the drawable within its own bounds, so setBounds must come
        // first or the icon is drawn at zero size.
        Drawable imageLock = context.getResources().getDrawable(ResourceIds.chat_lock_icon);
        int imageWidthAndHeight = context.getResources().getDimensionPixelSize(DimenRes.chat_lock_icon_size); // 指定图标的大小
        imageLock.setBounds(0, 0, imageWidthAndHeight, imageWidthAndHeight);
        snapChatHint.setCompoundDrawables(imageLock, null, null, null); //图标
        int textPadding = context.getResources().getDimensionPixelSize(DimenRes.chat_lock_icon_padding); //指定图标与文字之间的空白Padding，否则默认没有Padding
        snapChatHint.setCompoundDrawablePadding(textPadding);
    }

    /**
     * Compares ids with the adapter's final item. A null or empty adapter gives false, and any
     * exception from the lookup is swallowed and also yields false.
     */
    public static boolean isLastMessage(ChatListViewActivity chatListViewActivity, ChatGroupMessage cmg) {
        ChatGroupMessageList list = chatListViewActivity.getMessageAdapter();
        if (list != null && list.size() > 0) {
            try {
                ChatGroupMessage msg = list.get(list.size() - 1);
                if (cmg.id == msg.id) {
                    return true;
                }
            } catch (Exception e) {
            }
        }
        return false;
    }
}
