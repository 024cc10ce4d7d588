/*
 * Sends the save request once the user confirms it. The message's kexinId is parsed as the source
 * id, and a request-save command is sent with its jucoreMsgId, the value 18 and its fileObjectId.
 * Column data5 of the message row is then set to 10.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.view.View;

import app.db2.ChatGroupMessageTable;

import app.chat3.SendMsgUtil;

public class RequestSaveConfirmListener implements View.OnClickListener {

    public final MessageActionListener listener;

    public RequestSaveConfirmListener(MessageActionListener listener) {
        this.listener = listener;

    }

    @Override
    public void onClick(View arg0) {
        // A non-numeric kexinId throws here, before any command is sent or the row is updated.
        long srcCmngopsId = Long.parseLong(listener.message.kexinId);
        SendMsgUtil.sendRequestSaveCommand(srcCmngopsId, listener.message.jucoreMsgId, 18,
                listener.message.fileObjectId);
        ChatGroupMessageTable.updateColumnById(listener.activity, listener.message.id, 10L, "data5");
    }
}
