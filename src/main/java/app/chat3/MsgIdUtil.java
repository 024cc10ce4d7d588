package app.chat3;

import app.core2.AppSession;
import app.util.CMTracer;
import crypto.CryptoUtil;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.nativechat.ChatKeyMessenger;

/**
 * Sends a chat text message in the form TextMsgReceiver reads: message type 1, subtype 30 for a
 * one-to-one chat (chat type 0), 33 for a group (1), 32 for a mixed group (2) and 31 for a circle
 * (3); the metadata is MsgMeta's JSON array and the body the UTF-8 text encrypted with the
 * chat's AES key (for chat type 0 this user's key for the friend, made and sent to the friend with the
 * first message; the group key otherwise), in one part. The
 * Jucore id of each message sent stays in sendingMsgIds until its receipt or its timeout.
 */
public class MsgIdUtil {
    /** Jucore message id -> time it was sent. */
    public static final ConcurrentHashMap<Long, Long> sendingMsgIds = new ConcurrentHashMap<Long, Long>();

    private static final String VERSION = "2_0_0";

    /** The message a receipt is for, and no longer waiting: its Jucore id. */
    public static long resolveMsgId(long msgId) {
        sendingMsgIds.remove(msgId);
        return msgId;
    }

    private static int subTypeOf(int chatType) {
        switch (chatType) {
            case 1:
                return 33;
            case 2:
                return 32;
            case 3:
                return 31;
            default:
                return 30;
        }
    }

    /** Sends msg to the chat targetId; mainMsgId names the message an edit replaces (0 for none). */
    private void send(ChatGroupMessage msg, long targetId, long ownerId, int chatType, int msgType, long mainMsgId) {
        long myId = AppSession.getInstance().getMyProfile().userId;
        byte[] plain = (msg.message == null ? "" : msg.message).getBytes(StandardCharsets.UTF_8);
        CryptoUtil crypto = new CryptoUtil();
        byte[] body;
        if (chatType == 0) {
            // A single chat's first message makes its key and sends it to the friend under the friend's RSA key.
            new ChatKeyMessenger().initChatKey(targetId, 0, 0, AppSession.getInstance().getContext(), 0, new long[] {targetId});
            body = crypto.aesEncryptById(plain, targetId, 0, 0);
        } else {
            body = crypto.aesEncryptById(plain, targetId, myId, chatType);
            if (body == null) {
                body = crypto.aesEncryptById(plain, targetId, targetId, chatType);
            }
        }
        if (body == null) {
            CMTracer.info("MsgIdUtil", "no key for chat " + targetId + ", message " + msg.jucoreMsgId + " not sent");
            return;
        }

        JSONArray meta = new JSONArray();
        meta.put(String.valueOf(msg.messageType));
        meta.put((int) AppSession.getInstance().getMyProfile().publicUserId);
        meta.put(String.valueOf(targetId));
        meta.put(msg.lockLevel);
        meta.put(1);
        meta.put(0);
        meta.put(String.valueOf(mainMsgId));
        meta.put(VERSION);
        meta.put(msg.subPath == null ? "" : msg.subPath);
        meta.put(msg.giftType);
        byte[] metaBytes = (meta.toString() + "\0").getBytes(StandardCharsets.UTF_8);

        DtMessage dtMsg = new DtMessage();
        dtMsg.msgId = msg.jucoreMsgId != 0 && msg.jucoreMsgId != mainMsgId ? msg.jucoreMsgId : Jucore.getInstance().getMessageInstance().AllocMessageID();
        dtMsg.enumMsgType = msgType;
        dtMsg.msgSubType = subTypeOf(chatType);
        dtMsg.pUTF8_Content = body;
        dtMsg.msgContentLen = body.length;
        dtMsg.pUTF8_Meta = metaBytes;
        dtMsg.msgMetaLen = metaBytes.length;
        sendingMsgIds.put(dtMsg.msgId, System.currentTimeMillis());
        SendMsgUtil.sendToTarget(chatType, targetId, ownerId, dtMsg);
    }

    public void sendDirect(ChatGroupMessage msg, long userId, long ownerId, int chatType) {
        send(msg, userId, ownerId, chatType, 1, 0);
    }

    public void sendToGroup(ChatGroupMessage msg, long groupId, long ownerId, int chatType) {
        send(msg, groupId, ownerId, chatType, 1, 0);
    }

    public void sendGroupMessage(ChatGroupMessage msg, long groupId, long ownerId, int chatType) {
        send(msg, groupId, ownerId, chatType, 1, 0);
    }

    public void sendSingleMessage(ChatGroupMessage msg, long userId, long ownerId, int chatType) {
        send(msg, userId, ownerId, chatType, 1, 0);
    }

    public void sendToFriend(ChatGroupMessage msg, long userId, long ownerId, int chatType) {
        send(msg, userId, ownerId, chatType, 1, 0);
    }

    public void sendToGroupOwner(ChatGroupMessage msg, long groupId, long ownerId, int chatType) {
        send(msg, groupId, ownerId, chatType, 1, 0);
    }

    /** Sends the new text of msg; receivers replace the message with msg's Jucore id. */
    public void sendEditedMessage(ChatGroupMessage msg, long groupId, long ownerId, int chatType) {
        send(msg, groupId, ownerId, chatType, 1, msg.jucoreMsgId);
    }
}
