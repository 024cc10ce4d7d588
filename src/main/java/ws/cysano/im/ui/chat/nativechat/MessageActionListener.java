/*
 * Handles the item chosen in a message action dialog for one message of ChatListViewActivity.
 * Choice 0 either shows DialogUtils' action dialog or asks for confirmation before handing this
 * listener to RequestSaveConfirmListener. Choice 1 deletes the message, then calls
 * openMessageAction, decrements the activity's pageSize2 and posts message 11 to its
 * messageHandler.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.content.DialogInterface;

import app.db2.ChatGroupMessageTable;

import app.dialog2.MessageDialog;

import app.chat3.SendMsgUtil;

import app.premium.FeatureGate;

import resources.ResourceString;

import app.util.DialogUtils;

import app.util.PackageUtil;

import ws.cysano.im.model.messages.ChatGroupMessage;

public class MessageActionListener implements DialogInterface.OnClickListener {
    /**
     * Both fields are public because RequestSaveConfirmListener reads them when its confirm button
     * is pressed.
     */
    public final ChatListViewActivity activity;
    public final ChatGroupMessage message;

    public MessageActionListener(ChatListViewActivity activity, ChatGroupMessage message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                // When isExCmnApp holds and premium features are absent, the action dialog is
                // shown and the break skips the save confirmation entirely.
                if (PackageUtil.isExCmnApp(activity) && !FeatureGate.hasPremiumFeatures()) {
                    DialogUtils.showActionDialog(activity);
                    break;
                }
                MessageDialog dialog2 = new MessageDialog(activity);
                dialog2.setTitle(ResourceString.request_save_title);
                dialog2.showMessage(ResourceString.request_save_message);
                dialog2.setConfirmButton(ResourceString.confirm, new RequestSaveConfirmListener(this));
                dialog2.setCancelButton(ResourceString.cancel, null);
                dialog2.show();
                break;
            case 1:
                /*Delete msg*/
                if (9 == activity.chatType || 10 == activity.chatType) {
                    ChatGroupMessageTable.deleteMessageById(message.id, activity);
                    ChatMessageFileCleaner.deleteCompressedFiles(message, activity);
                }else{
                    ChatListViewActivity.removeMessageFromView(activity, message);
                    ChatGroupMessageTable.deleteMessageAndPhoto(message, activity);
                    // A delete command goes to the peer only when isDeleteFromRemote is neither 10
                    // nor 11; kexinId must parse as a long, or this throws.
                    if (10 != message.isDeleteFromRemote && 11 != message.isDeleteFromRemote) {
                        SendMsgUtil.sendDeleteMsg(Long.parseLong(message.kexinId), message.jucoreMsgId);
                    }
                }
                ChatListViewActivity.openMessageAction(activity, message);
                // The page size drops by one to match the single message just removed.
                activity.pageSize2--;
                activity.messageHandler.sendEmptyMessage(11);
                break;
            default:
                break;
        }
    }

}
