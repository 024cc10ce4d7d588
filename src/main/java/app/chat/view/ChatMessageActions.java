/*
 * Handles playback events on received voice messages: it marks them read once enough has played
 * and, for lock level 2 messages, stops playback and deletes them on the remote side. The three
 * handle methods lead to markAsRead, which locks the message, stores read flag -1 and sends a read
 * receipt, and to deleteRemoteMessage, which stores flag 10 and sends a delete; both flags keep
 * repeated calls from sending twice. Own messages (isSelf not 0) are ignored throughout.
 */
package app.chat.view;

import android.app.Activity;

import app.chatmsg.GroupMessageLock;
import app.db2.ChatGroupMessageTable;
import app.chat3.SendMsgUtil;

import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.chat.nativechat.unread.ChatListViewActivityUnreadMsg;

public abstract class ChatMessageActions {

    /**
     * Runs only while nothing is playing (playingId 0). The played share is percent * 100 /
     * duration in integer math, e.g. percent 3 of duration 5 gives 60, which reaches the 50
     * threshold and marks the message read; duration 0 leaves the share at 0, so nothing happens,
     * and lock level 2 messages are never marked here.
     */
    public static void handleVoiceStart(ChatGroupMessage msg, int playingId, int percent, Activity host) {
        if (msg.isSelf != 0) {
            return;
        }
        if (playingId != 0) {
            return;
        }
        long duration = msg.fileTimeDuration;
        int pct2 = 0;
        if (duration > 0) {
            pct2 = percent * 100 / (int) duration;
        }
        if (2 == msg.lockLevel) {
            return;
        }
        if (pct2 < 50) {
            return;
        }
        markAsRead(msg, host);
    }

    public static void handleVoiceProgress(ChatGroupMessage msg, int playingId, int percent, ChatListViewActivity host) {
        if (msg.isSelf != 0) {
            return;
        }
        if (playingId == 0) {
            long duration = msg.fileTimeDuration;
            int pct2 = 0;
            if (duration > 0) {
                pct2 = percent * 100 / (int) duration;
            }
            if (2 == msg.lockLevel) {
                return;
            }
            if (pct2 < 50) {
                return;
            }
            markAsRead(msg, host);
            return;
        }
        // With a playback id set, a lock level 2 message is stopped, marked read and deleted
        // remotely, in that order; any other message is marked read whatever the percent.
        if (2 == msg.lockLevel) {
            host.stopVoicePlayback(msg.id);
            markAsRead(msg, host);
            deleteRemoteMessage(msg, host);
            return;
        }
        markAsRead(msg, host);
    }

    /** Variant for ChatListViewActivityUnreadMsg */
    public static void handleVoiceProgressUnread(ChatGroupMessage msg, int playingId, int percent, ChatListViewActivityUnreadMsg host) {
        if (msg.isSelf != 0) {
            return;
        }
        if (playingId == 0) {
            long duration = msg.fileTimeDuration;
            int pct2 = 0;
            if (duration > 0) {
                pct2 = percent * 100 / (int) duration;
            }
            if (2 == msg.lockLevel) {
                return;
            }
            if (pct2 < 50) {
                return;
            }
            markAsRead(msg, host);
            return;
        }
        if (2 == msg.lockLevel) {
            host.stopPlayback(msg.id);
            markAsRead(msg, host);
            deleteRemoteMessage(msg, host);
            return;
        }
        markAsRead(msg, host);
    }

    public static void markAsRead(ChatGroupMessage msg, Activity host) {
        if (-1 == msg.isReadedFlag) {
            return;
        }
        GroupMessageLock.lockReceivedMessage(msg, host);
        // The flag is set before the table update and the receipt, so both see -1; kexinId must
        // parse as a long or the receipt step throws.
        msg.isReadedFlag = -1;
        ChatGroupMessageTable.updateReadFlagByMsg(host, msg.jucoreMsgId,
                msg.isReadedFlag, msg);
        SendMsgUtil.sendReadFlag(msg, Long.parseLong(msg.kexinId));
    }

    /**
     * Mark incoming messages as deleted from remote
     */
    public static void deleteRemoteMessage(ChatGroupMessage msg,
                                             Activity activity) {
        if (0 == msg.isSelf) {
            if (2 == msg.lockLevel)
            {
                if (10 != msg.isDeleteFromRemote) {
                    msg.isDeleteFromRemote = 10;
                    ChatGroupMessageTable.updateDeleteFromRemoteByKexin(activity,
                            msg.jucoreMsgId, msg.isDeleteFromRemote,
                            Long.parseLong(msg.kexinId));
                    SendMsgUtil.sendDeleteMsg(Long.parseLong(msg.kexinId),
                            msg.jucoreMsgId);
                }
            }
        }
    }

}
