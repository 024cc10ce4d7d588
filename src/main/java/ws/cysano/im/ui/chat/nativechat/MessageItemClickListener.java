package ws.cysano.im.ui.chat.nativechat;

import android.content.DialogInterface;

import ws.cysano.im.model.messages.ChatGroupMessage;

/**
 * The message menu of the chat screen (the messageItems list): copy, forward, delete.
 */
public class MessageItemClickListener implements DialogInterface.OnClickListener {
    public final ChatListViewActivity activity;
    public final ChatGroupMessage message;

    public MessageItemClickListener(ChatListViewActivity activity, ChatGroupMessage message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            ChatListViewActivity.doCopyMessage(activity, message);
        } else if (which == 1) {
            ChatListViewActivity.doForwardMessage(activity, message);
        } else if (which == 2) {
            ChatListViewActivity.doDeleteMessage(activity, message);
        }
    }
}
