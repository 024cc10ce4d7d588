package app.chat3;

import android.content.Context;

import app.db2.ChatGroupMessageTable;

import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingGroupMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.service.IJucoreServiceCallback;
import ws.cysano.im.ui.chat.meta_model.MsgMeta;

/**
 * Routes an incoming text message (type 1): one whose metadata names an earlier message of the
 * same sender (mainMsgID, as MsgIdUtil.sendEditedMessage sends) is an edit of it, anything else a
 * new message.
 */
public class GroupMessageReceiver {
    public void handleMessage(Context context, IncomingMessage message, IJucoreServiceCallback callback, IncomingGroupMessage groupMessage) {
        MsgMeta meta = new MsgMeta(message.msg.pUTF8_Meta);
        if (meta.mainMsgID != 0 && meta.mainMsgID != message.msg.msgId
                && ChatGroupMessageTable.getMessageByMsgIdAndKexinLong(context, meta.mainMsgID, message.fromUser.userID) != null) {
            new EditTextMsgReceiver().handleEditTextMsg(context, message, callback, groupMessage);
        } else {
            new TextMsgReceiver().handleTextMsg(context, message, callback, groupMessage);
        }
    }
}
