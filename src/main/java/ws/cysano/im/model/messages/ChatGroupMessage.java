package ws.cysano.im.model.messages;

import android.database.Cursor;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

import app.chat3.CircleSystemMessageHelper;
import app.config.AppPaths;
import app.crypto2.LocalCrypto;
import app.util.DateUtil;
import app.util.PathUtil2;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.chat.meta_model.FileMsgMeta;
import ws.cysano.im.ui.chat.meta_model.FileVoiceMsgMeta;
import ws.cysano.im.ui.chat.meta_model.RequestSaveMsgMeta;

/**
 * One row of the chatgroupmessage table. The columns keep their stored names: messgeType, subMessage
 * (subPath), albumlevel, aeskeyDecryptFailed and data3 to data8 (fileTimeDuration, talkCanPlay,
 * requestSaveFlag, fileDescribeInfo, giftType, offlineMsg).
 */
public class ChatGroupMessage implements Serializable {
    public long id;
    public int chatGroupId;
    public long jucoreMsgId;
    public String message;
    public int messageType;
    public String kexinId;
    public int isSelf;
    public String chatterName;
    public String time;
    public int isReadedFlag;
    public int lockLevel;
    public int messageHigh;
    public String subPath;
    public String faceIndex;
    public int albumLevel;
    public String lockTime;
    public String lockBeginTime;
    public int readedCount;
    public int deleteCount;
    public long fileObjectId;
    public int aeskeyDecryptFlag;
    public int fileProgress;
    public long fileTimeDuration;
    public int talkCanPlay;
    public int requestSaveFlag;
    public String fileDescribeInfo;
    public int giftType;
    public int offlineMsg;
    public int isDeleteFromRemote;
    public int deliverConfirm;
    public int receiverReceivedFlag;
    public String senderReceivedReceiverReadTime;
    public int block;
    public int blockModify;
    public int modifyFlag;
    public int vcardIsHiddenContact;
    /** The authority index the text is encrypted under; set by the caller, not stored. */
    public int pwdId;
    /** Read from the joined chatgroup columns by the migration query only. */
    public int authorityId;
    /** When a read-and-delete message was first shown, in milliseconds; not stored. */
    public long timeShowScreenForReadDeleteMsg;

    public ChatGroupMessage() {
        super();
    }

    /**
     * Reads the stored columns as they are: message and subPath stay encrypted.
     */
    public ChatGroupMessage(Cursor cursor) {
        readColumns(cursor);
    }

    /**
     * Reads the row and decrypts message and subPath with authorityId. Message types 0, 9 and 100
     * are text and keep no path prefix, nor do the notices (150, 1101 to 1104), which carry no
     * file; the others get it back, as ChatGroupChatGroupMessage does, except a location's place.
     */
    public ChatGroupMessage(Cursor cursor, int authorityId) {
        readColumns(cursor);
        decrypt(authorityId);
    }

    private void decrypt(int authorityId) {
        LocalCrypto crypto = new LocalCrypto();
        message = crypto.decryptTextWithIndex(message, authorityId);
        subPath = crypto.decryptTextWithIndex(subPath, authorityId);
        if (messageType != 0 && 9 != messageType && 100 != messageType && 150 != messageType
                && !CircleSystemMessageHelper.isCircleSystemType(messageType)) {
            message = PathUtil2.addPrefix(message);
            if (3 != messageType && 103 != messageType) { // a location's subPath is its place ("longitude,latitude,zoom"), not a file
                subPath = PathUtil2.addPrefix(subPath);
            }
        }
    }

    /**
     * For rows whose key was missing when they were saved: with keepStoredText the text stays as
     * stored, to be decrypted once the key is there; pwdId records the authority either way.
     */
    public ChatGroupMessage(Cursor cursor, int authorityId, boolean keepStoredText) {
        readColumns(cursor);
        if (!keepStoredText) {
            decrypt(authorityId);
        }
        pwdId = authorityId;
    }

    /**
     * For a row joined with its chatgroup: the stored columns as they are, and when withGroup is
     * true the group's authorityId as well.
     */
    public ChatGroupMessage(Cursor cursor, boolean withGroup) {
        readColumns(cursor);
        if (withGroup) {
            authorityId = getInt(cursor, "authorityId");
        }
    }

    /**
     * A new message stamped with the current time.
     */
    public static ChatGroupMessage getInstance(String message, int messageType, int isSelf,
            String kexinId, int isReadedFlag, int lockLevel, int chatGroupId, String chatterName,
            String subPath, int messageHigh, String faceIndex, String lockTime, long jucoreMsgId) {
        ChatGroupMessage msg = new ChatGroupMessage();
        msg.message = message;
        msg.messageType = messageType;
        msg.isSelf = isSelf;
        msg.kexinId = kexinId;
        msg.isReadedFlag = isReadedFlag;
        msg.lockLevel = lockLevel;
        msg.chatGroupId = chatGroupId;
        msg.chatterName = chatterName;
        msg.subPath = subPath;
        msg.messageHigh = messageHigh;
        msg.faceIndex = faceIndex;
        msg.lockTime = lockTime;
        msg.jucoreMsgId = jucoreMsgId;
        msg.time = DateUtil.nowDateTime();
        return msg;
    }

    /**
     * Same as above for a message that carries its own send time, in seconds.
     */
    public static ChatGroupMessage getInstance(String message, int messageType, int isSelf,
            String kexinId, int isReadedFlag, int lockLevel, int chatGroupId, String chatterName,
            String subPath, int messageHigh, String faceIndex, String lockTime, long jucoreMsgId,
            long timestampSeconds) {
        ChatGroupMessage msg = getInstance(message, messageType, isSelf, kexinId, isReadedFlag,
                lockLevel, chatGroupId, chatterName, subPath, messageHigh, faceIndex, lockTime,
                jucoreMsgId);
        if (timestampSeconds > 0) {
            msg.time = DateUtil.formatDateTime(new Date(timestampSeconds * 1000L));
        }
        return msg;
    }

    /**
     * Fills this as a received, unread notice from number in the given group.
     */
    public void compositeReceiveBriveToRefillNotificationMsg(String content, String number,
            ChatGroup chatGroup, long timeMillis, int type) {
        compositeNotice(content, number, number, chatGroup, timeMillis, type);
        isReadedFlag = -2;
    }

    /**
     * Fills this as a read notice shown in the middle of the chat, e.g. that a read alert went
     * out, naming the chatter it concerns.
     */
    public void compositeMiddleNotificationMsg(String content, String id, ChatGroup chatGroup,
            long timeMillis, int type, String name) {
        compositeNotice(content, id, name, chatGroup, timeMillis, type);
        isReadedFlag = 0;
    }

    private void compositeNotice(String content, String id, String name, ChatGroup chatGroup,
            long timeMillis, int type) {
        message = content;
        subPath = content;
        messageType = type;
        kexinId = id;
        chatterName = name;
        chatGroupId = chatGroup.id;
        isSelf = 0;
        lockLevel = 0;
        lockTime = "0";
        time = DateUtil.formatDateTime(new Date(timeMillis));
    }

    /**
     * Fills this from a received file message (photo 2, location 3, card 4, video 5, note 60,
     * document 61): not yet downloaded, with message naming the local file the download writes.
     * chatterName carries the sender's public id, which the download task reads as a number.
     */
    public void compositeChatGroupMessage(FileMsgMeta meta, IncomingMessage in, ChatGroup chatGroup,
            long senderId) {
        compositeReceived(in, chatGroup, senderId, meta.publidUsrID, meta.lockLevel, meta.yellowTime);
        message = receivedFilePath(messageType, meta.objectID);
        fileObjectId = meta.objectID;
        fileTimeDuration = meta.videoDuration;
        fileDescribeInfo = meta.fileName;
    }

    /** As above for a received voice message (type 18). */
    public void compositeChatGroupMessage(FileVoiceMsgMeta meta, IncomingMessage in, ChatGroup chatGroup,
            long senderId) {
        compositeReceived(in, chatGroup, senderId, meta.publidUsrID, meta.lockLevel, meta.yellowTime);
        message = receivedFilePath(messageType, meta.objectID);
        fileObjectId = meta.objectID;
        fileTimeDuration = meta.videoDuration;
    }

    /**
     * Fills this as a circle system notice (types 1101 to 1104) whose content names the circle
     * and the member it concerns.
     */
    public void compositeReceiveCircleSystemMsg(ChatGroup chatGroup, String content, IncomingMessage in,
            int type) {
        compositeReceived(in, chatGroup, in.fromUser.userID, 0, 0, 0);
        messageType = type;
        message = content;
        subPath = content;
    }

    /**
     * Fills this as the notice, in the chat of the file's sender, that the friend asks to save the
     * file (requestSaveFlag 1).
     */
    public void compositeRequestSaveChatGroupMessage(ChatGroupChatGroupMessage original,
            RequestSaveMsgMeta meta, IncomingMessage in, long fromUserId, Friend friend) {
        compositeSaveNotice(original, meta, in, fromUserId, friend);
        requestSaveFlag = 1;
    }

    /**
     * Fills this as the notice, in the chat of the file's receiver, that the sender agreed to the
     * save (requestSaveFlag 3); the file is then saved from message.
     */
    public void compositeReceiveAgreeRequestSaveChatGroupMessage(ChatGroupChatGroupMessage original,
            RequestSaveMsgMeta meta, IncomingMessage in, long fromUserId, Friend friend) {
        compositeSaveNotice(original, meta, in, fromUserId, friend);
        requestSaveFlag = 3;
    }

    private void compositeSaveNotice(ChatGroupChatGroupMessage original, RequestSaveMsgMeta meta,
            IncomingMessage in, long fromUserId, Friend friend) {
        compositeReceived(in, original.cg, fromUserId, 0, original.cgm.lockLevel, 0);
        if (friend != null) {
            chatterName = friend.getName();
        }
        messageType = original.cgm.messageType;
        message = original.cgm.message;
        subPath = original.cgm.subPath;
        fileTimeDuration = original.cgm.fileTimeDuration;
        fileObjectId = meta.objectId;
    }

    private void compositeReceived(IncomingMessage in, ChatGroup chatGroup, long senderId, long publicId,
            int level, int yellowTime) {
        messageType = in.msg.enumMsgType;
        jucoreMsgId = in.msg.msgId;
        chatGroupId = chatGroup.id;
        isSelf = 0;
        kexinId = String.valueOf(senderId);
        chatterName = String.valueOf(publicId);
        lockLevel = level;
        lockTime = String.valueOf(yellowTime);
        isReadedFlag = -2;
        fileProgress = -2;
        offlineMsg = (16L == in.msgFlag) ? 1 : 0;
        time = in.msgTimestamp > 0
                ? DateUtil.formatDateTime(new Date(in.msgTimestamp * 1000L))
                : DateUtil.nowDateTime();
    }

    private static String receivedFilePath(int type, long objectId) {
        String dir;
        switch (type) {
            case 2:
                dir = AppPaths.scompressDir;
                break;
            case 3:
            case 18:
                dir = AppPaths.voiceDir;
                break;
            case 4:
                dir = AppPaths.vcardDir;
                break;
            case 5:
                dir = AppPaths.videoThumbDir;
                break;
            case 60:
                dir = AppPaths.noteDir;
                break;
            case 61:
                dir = AppPaths.docDir;
                break;
            default:
                dir = AppPaths.fileDataDir;
                break;
        }
        new File(dir).mkdirs(); // the download writes the file there
        // a document's manifest, beside which the download puts the document (DocUtils reads both)
        return dir + objectId + (61 == type ? ".manifest" : ".dat");
    }

    /**
     * The yellow (self-destruct) time in minutes: the inverse of MsgMeta.lockLevelFor. Other levels
     * send lockTime when it is a number, else 0.
     */
    public int getSenderYellowTime() {
        switch (lockLevel) {
            case 1:
                return 5;
            case 2:
                return 15;
            case -1:
                return 30;
            case 3:
                return 60;
            case -2:
                return 180;
            case 4:
                return 720;
            case 5:
                return 1440;
            case 6:
                return 10080;
            case 7:
                return 43200;
            default:
                try {
                    return Integer.parseInt(lockTime);
                } catch (Exception e) {
                    return 0;
                }
        }
    }

    /**
     * The lock level as the iPhone client knows it (0 to 3): every timed level beyond those is sent
     * as 1, and the receiver reads the exact time from the yellow time.
     */
    public int convertIphoneLockLevel() {
        if (lockLevel < 0 || lockLevel > 3) {
            return 1;
        }
        return lockLevel;
    }

    private void readColumns(Cursor cursor) {
        id = getLong(cursor, "_id");
        chatGroupId = getInt(cursor, "chatGroupId");
        jucoreMsgId = getLong(cursor, "jucoreMsgId");
        message = getString(cursor, "message");
        messageType = getInt(cursor, "messgeType");
        kexinId = getString(cursor, "kexinId");
        isSelf = getInt(cursor, "isSelf");
        chatterName = getString(cursor, "chatterName");
        time = getString(cursor, "time");
        isReadedFlag = getInt(cursor, "isReadedFlag");
        lockLevel = getInt(cursor, "lockLevel");
        messageHigh = getInt(cursor, "messageHigh");
        subPath = getString(cursor, "subMessage");
        faceIndex = getString(cursor, "faceIndex");
        albumLevel = getInt(cursor, "albumlevel");
        lockTime = getString(cursor, "lockTime");
        lockBeginTime = getString(cursor, "lockBeginTime");
        readedCount = getInt(cursor, "readedCount");
        deleteCount = getInt(cursor, "deleteCount");
        fileObjectId = getLong(cursor, "fileObjectId");
        aeskeyDecryptFlag = getInt(cursor, "aeskeyDecryptFailed");
        fileProgress = getInt(cursor, "fileProgress");
        fileTimeDuration = getLong(cursor, "data3");
        talkCanPlay = getInt(cursor, "data4");
        requestSaveFlag = getInt(cursor, "data5");
        fileDescribeInfo = getString(cursor, "data6");
        giftType = getInt(cursor, "data7");
        offlineMsg = getInt(cursor, "data8");
        isDeleteFromRemote = getInt(cursor, "isDeleteFromRemote");
        deliverConfirm = getInt(cursor, "deliverConfirm");
        receiverReceivedFlag = getInt(cursor, "receiverReceivedFlag");
        senderReceivedReceiverReadTime = getString(cursor, "senderReceivedReceiverReadTime");
        block = getInt(cursor, "block");
        blockModify = getInt(cursor, "block_modify");
        modifyFlag = getInt(cursor, "modify_flag");
    }

    // A column the query did not select reads as 0 or null.
    private static int getInt(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0 : cursor.getInt(index);
    }

    private static long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0L : cursor.getLong(index);
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }

    /** The secretary notice type of a secretary row shown in the chat list (e.g. 181). */
    public int secretaryType;

    /**
     * Fills this from a received text message (text, sticker, gift) whose splits have all come
     * in: their contents, in split order, are decrypted with the key of the chat as MsgIdUtil
     * encrypted them (for a single chat the sender's key, filed by GroupMessageDecryptor under
     * (0, sender); the sender's or else the group's key for a group) and joined. A part that cannot be decrypted leaves the cipher text in message,
     * Base64, with aeskeyDecryptFlag -2 for a single chat and -1 for a group, so that
     * GroupMessageDecryptor can decrypt it once the key arrives. isEdit marks a text that
     * replaces an earlier one.
     */
    public void compositeChatGroupMessage(ws.cysano.im.ui.chat.meta_model.MsgMeta meta, IncomingMessage in,
            ChatGroup chatGroup, long senderId, boolean isEdit) {
        compositeReceived(in, chatGroup, senderId, meta.kexinId, meta.lockLevel, meta.yellowTime);
        try {
            messageType = Integer.parseInt(meta.type);
        } catch (NumberFormatException e) {
            messageType = 0;
        }
        giftType = meta.giftType;
        modifyFlag = isEdit ? 1 : 0;
        java.util.Map parts = (java.util.Map) app.chat3.TextMsgReceiver.pendingSplits.get(meta.mainMsgID);
        java.io.ByteArrayOutputStream cipher = new java.io.ByteArrayOutputStream();
        StringBuilder text = new StringBuilder();
        crypto.CryptoUtil cryptoUtil = new crypto.CryptoUtil();
        boolean decrypted = true;
        for (int i = 0; i < Math.max(1, meta.splitCount); i++) {
            IncomingMessage part = parts != null && parts.get(i) != null ? (IncomingMessage) parts.get(i) : in;
            byte[] body = part.msg.pUTF8_Content;
            if (body == null) {
                continue;
            }
            cipher.write(body, 0, body.length);
            byte[] plain = chatGroup.groupType == 0
                    ? cryptoUtil.aesDecryptById(body, 0, senderId, 0)
                    : cryptoUtil.aesDecryptById(body, meta.targetId, senderId, chatGroup.groupType);
            if (plain == null && chatGroup.groupType != 0) {
                plain = cryptoUtil.aesDecryptById(body, meta.targetId, meta.targetId, chatGroup.groupType);
            }
            if (plain == null) {
                decrypted = false;
            } else {
                text.append(new String(plain, java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        if (!decrypted) {
            aeskeyDecryptFlag = chatGroup.groupType == 0 ? -2 : -1;
            message = android.util.Base64.encodeToString(cipher.toByteArray(), android.util.Base64.NO_WRAP);
            return;
        }
        aeskeyDecryptFlag = 0;
        message = app.chat.support.EmojiCodec.toUnicodeEscapes(text.toString());
        java.util.HashMap codes = app.chat.support.SearchHighlightUtil.extractEmojiCodes(message);
        subPath = meta.stickerFileName != null && meta.stickerFileName.length() > 0
                ? meta.stickerFileName : (String) codes.get(1);
        faceIndex = (String) codes.get(2);
    }
}
