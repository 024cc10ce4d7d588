/*
 * Updates the status area of chat rows currently on screen in a ListView, matching each row by the
 * jucoreMsgId of the message stored as the tag of its messageView. Each row's tag holds a
 * ChatItemViews holder whose default, notice, alert and pending layouts are toggled.
 * refreshMessageStatus applies a receipt status through applyReceiptState and then calls
 * updateStatus, which picks an indicator style through applyStatusStyle from the message type and
 * read flag. markMessageFailedInList and updateSendingState switch matching rows to the notice or
 * pending state. Rows scrolled off screen are not touched by any of these methods.
 */
package app.chat;

import app.chat.list.ChatItemViews;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import ws.cysano.im.model.messages.ChatGroupMessage;

import app.resources.ColorRes;
import app.resources.DimenRes;
import app.resources.ResourceIds;
import resources.StringRes;

public class MessageStatusViews {

    /** 刷新单条消息状态**/
    public void refreshMessageStatus(ListView fromListView, long jucoreMsgId, int status, ChatGroupMessage msg, Context context) {
        if(null == fromListView) {
            return;
        }
        // The type comes from the msg argument, not from the matched row's message, so it decides
        // the branch below for every matched row.
        int messageType = msg.messageType;
        int start = fromListView.getFirstVisiblePosition();
        int end = fromListView.getLastVisiblePosition();
        // getChildAt indexes from the first visible row, so with positions 10 to 14 visible the
        // loop checks children 0 to 4.
        for (int i = 0; i <= end - start; i++) {
            View chatListItem = fromListView.getChildAt(i);
            if (chatListItem == null) {
                continue;
            }
            ChatItemViews viewHolder = (ChatItemViews) chatListItem.getTag();
            if (viewHolder == null) {
                continue;
            }
            ChatGroupMessage chatGroupMessage = (ChatGroupMessage) viewHolder.messageView.getTag();
            if (chatGroupMessage.jucoreMsgId == jucoreMsgId) {
                // Types 100 and 103 apply the receipt status directly. For type 102, status 12 or
                // 11 hides the progress view and every status except 12 also goes to
                // applyReceiptState, so 11 does both and 12 only hides progress. Other types skip
                // this step.
                if (100 == messageType || 103 == messageType) {
                    applyReceiptState(viewHolder, status, context);
                }else if (102 == messageType) {
                    if(12 == status || 11 == status) {
                        viewHolder.progressView.setVisibility(View.GONE);
                    }
                    if(12 != status) {
                        applyReceiptState(viewHolder, status, context);
                    }
                }
                // Runs for every matched row regardless of type, restyling the indicator from the
                // row's own stored message.
                updateStatus(chatGroupMessage, viewHolder, context);
            }
        }
    }

    /**
     * Switches matching visible rows to the notice state: notice layout and text shown with the
     * notice colour and string, default and alert layouts and the status indicator hidden;
     * pendingLayout is left as it is.
     */
    public void markMessageFailedInList(ListView chatView, long messageId, Context context) {
        if (chatView == null) {
            return;
        }
        int start = chatView.getFirstVisiblePosition();
        int end = chatView.getLastVisiblePosition();
        for (int i = 0; i <= end - start ; i++) {
            View chatItem = chatView.getChildAt(i);
            if (chatItem == null) {
                continue;
            }
            ChatItemViews viewHolder = (ChatItemViews) chatItem.getTag();
            if (viewHolder == null) {
                continue;
            }
            ChatGroupMessage msgRef = (ChatGroupMessage) viewHolder.messageView.getTag();
            if (msgRef.jucoreMsgId == messageId) {
                viewHolder.defaultStateLayout.setVisibility(View.GONE);
                viewHolder.noticeStateLayout.setVisibility(View.VISIBLE);
                viewHolder.alertStateLayout.setVisibility(View.GONE);
                viewHolder.noticeText.setVisibility(View.VISIBLE);
                viewHolder.noticeText.setTextColor(context.getResources().getColor(ColorRes.noticeTextColor));
                viewHolder.noticeText.setText(context.getText(StringRes.noticeMessage));
                viewHolder.statusIndicator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Status 0 or 2 only hides pendingLayout and leaves the other layouts as they are; any other
     * value, unknown ones included, shows the alert layout and text and hides the default and
     * notice layouts.
     */
    public final void applyReceiptState(ChatItemViews viewHolder, int status, Context context){
        if(status == 0
                || 2 == status){
            viewHolder.pendingLayout.setVisibility(View.GONE);
        }else{
            viewHolder.defaultStateLayout.setVisibility(View.GONE);
            viewHolder.noticeStateLayout.setVisibility(View.GONE);
            viewHolder.alertStateLayout.setVisibility(View.VISIBLE);
            viewHolder.alertText.setVisibility(View.VISIBLE);
            viewHolder.alertText.setTextColor(context.getResources().getColor(ColorRes.alertTextColor));
            viewHolder.alertText.setText(context.getText(StringRes.alertMessage));
        }
    }

    /**
     * The checks are independent, but each needs a distinct type, so at most one style applies per
     * call. Matching pairs are types 100, 103, 0 or 6 with flag 0, type 102 with flag 11 or 0, and
     * type 9 with flag 10; any other pair leaves the indicator unchanged. Type 103 is styled as
     * 100.
     */
    public static void updateStatus(ChatGroupMessage msg, ChatItemViews viewHolder, Context context) {
        int msgType = msg.messageType;
        if ((100 == msgType || 103 == msgType)
                && msg.isReadedFlag == 0) {
            applyStatusStyle(100, viewHolder, context);
        }
        if (102 == msgType) {
            if (11 == msg.isReadedFlag
                    || 0 == msg.isReadedFlag) {
                applyStatusStyle(102, viewHolder, context);
            }
        }
        if (9 == msgType && 10 == msg.isReadedFlag) {
            applyStatusStyle(9, viewHolder, context);
        }
        if (msgType == 0 && msg.isReadedFlag == 0) {
            applyStatusStyle(0, viewHolder, context);
        }
        if (6 == msgType && msg.isReadedFlag == 0) {
            applyStatusStyle(6, viewHolder, context);
            // Type 6 additionally hides the secondary indicator.
            viewHolder.secondaryIndicator.setVisibility(View.GONE);
        }
    }

    public static void applyStatusStyle(int dataType, ChatItemViews viewHolder, Context context) {
        // 状态 100、102、9、0、6 显示图标，其余显示文字
        if (100 != dataType
                && 102 != dataType
                && 9 != dataType
                && 0 != dataType
                && 6 != dataType) {
            viewHolder.statusIndicator.setVisibility(View.VISIBLE);
            // Text form: wrapped size, aligned left and vertically centred, with the background
            // cleared by resource 0 so no icon shows behind the label.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            viewHolder.statusIndicator.setLayoutParams(lp);
            viewHolder.statusIndicator.setText(StringRes.statusLabel);
            viewHolder.statusIndicator.setBackgroundResource(0);
        } else {
            viewHolder.statusIndicator.setVisibility(View.VISIBLE);
            // Icon form: a square whose side is the statusIndicatorSize dimension in pixels,
            // aligned left, with text cleared so only the background drawable shows.
            int padding_20 = context.getResources().getDimensionPixelSize(DimenRes.statusIndicatorSize);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(padding_20, padding_20);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            viewHolder.statusIndicator.setLayoutParams(lp);
            viewHolder.statusIndicator.setText("");
            viewHolder.statusIndicator.setBackgroundResource(ResourceIds.statusIndicatorBackground);
        }
    }

    /** Shows the visible row of the message as sending again: only its pending layout. */
    public void updateSendingState(ListView chatView, long jucoreMsgId, Context context) {
        if (chatView == null) {
            return;
        }
        int start = chatView.getFirstVisiblePosition();
        int end = chatView.getLastVisiblePosition();
        for (int i = 0; i <= end - start; i++) {
            View chatItem = chatView.getChildAt(i);
            // Rows without a holder tag, or whose message tag is null, are skipped.
            if (chatItem == null || chatItem.getTag() == null) {
                continue;
            }
            ChatItemViews viewHolder = (ChatItemViews) chatItem.getTag();
            ChatGroupMessage msgRef = (ChatGroupMessage) viewHolder.messageView.getTag();
            if (msgRef != null && msgRef.jucoreMsgId == jucoreMsgId) {
                viewHolder.defaultStateLayout.setVisibility(View.GONE);
                viewHolder.noticeStateLayout.setVisibility(View.GONE);
                viewHolder.alertStateLayout.setVisibility(View.GONE);
                viewHolder.pendingLayout.setVisibility(View.VISIBLE);
                // Re-applies the indicator style after the pending layout is shown.
                updateStatus(msgRef, viewHolder, context);
            }
        }
    }
}
