package ws.cysano.im.ui.chat.nativechat.unread;

import java.util.HashMap;

import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

/**
 * The chat opened on its unread messages (same extras as the chat: "chatGroup", "friend",
 * "name"). Its code is the chat's, so the messages that delete themselves once read are the
 * chat's own map (message id to seconds left), seen here under the name the unread helpers use.
 */
public class ChatListViewActivityUnreadMsg extends ChatListViewActivity {
    public static HashMap deleteOnReadMap = deleteOnReadMsgIds;

    public void stopPlayback(long playVoiceId) {
        stopVoicePlayback(playVoiceId);
    }
}
