/*
 * Holds one group-chat message row in the flat form used by the database and converts it to and
 * from the ChatGroupMessage model. The Cursor constructor fills the fields from a row.
 * toChatGroupMessage builds a model, running the text-like types through SegmentedFileCrypto and
 * then LocalCrypto keyed by pwdId, and fromChatGroupMessage does the reverse mapping. Most field
 * conversions go through MessageFactory, and the type checks in both directions test the model's
 * message type, not the stored code.
 */
package app.chat.store;

import android.database.Cursor;

import java.util.HashMap;

import app.chat.support.EmojiCodec;
import app.chat.support.SearchHighlightUtil;
import app.core2.AppSession;
import app.crypto2.LocalCrypto;
import app.crypto3.SegmentedFileCrypto;
import app.resources.ResourceIds3;
import app.util.StringHelper;
import app.voicemail.TransactionMessage;

import ws.cysano.im.model.messages.ChatGroupMessage;

public class ChatGroupRecord {
    public int cloudBlock;
    public int deleteCount;
    public int deliverConfirm;
    public long fileObjectId;
    public int giftType;
    public long id;
    public int pwdId;
    public int chatGroupId = 0;
    public long jucoreMsgId = 0;
    public String message = null;
    public String subMessage = null;
    public int messageType = 0;
    public String userId = null;
    public String kexinId = null;
    public int isSelf = 0;
    public String time = null;
    public int msgStatus = 0;
    public int msgSubStatus = 0;
    public int lockLevel = 0;
    public String lockTime = null;
    public String lockBeginOrDeleteTime = null;
    public int readedCount = 0;
    public String senderReceivedReceiverReadTime = null;
    public int vcardIsHiddenContact = 0;
    public long fileTimeDuration = 0;
    public int requestSaveFlag = 0;
    public String fileDescribeInfo = null;

    public ChatGroupRecord() {}

    /**
     * Builds a new model and leaves this record unchanged. Worked case: for a stored type that
     * maps to 17, message and subMessage go through decryptTextWithIndex. The decoded message is
     * then moved into subPath, message becomes the messagePlaceholder string resource, and both
     * pass through LocalCrypto.encryptTextWithIndex before return.
     */
    public ChatGroupMessage toChatGroupMessage() throws CloudMessageException {
        ChatGroupMessage msg = new ChatGroupMessage();
        msg.id = this.id;
        msg.chatGroupId = this.chatGroupId;
        msg.jucoreMsgId = this.jucoreMsgId;
        // Every later branch tests this mapped model type, so changing the mapping in
        // MessageFactory changes which branches run.
        msg.messageType = MessageFactory.toMessageType(this.messageType);
        // These four types keep text in message and subMessage, and both go through
        // decryptTextWithIndex with this record's pwdId before any other handling.
        if (msg.messageType == 0 || 17 == msg.messageType || 6 == msg.messageType || 100 == msg.messageType) {
            SegmentedFileCrypto dec = new SegmentedFileCrypto();
            msg.message = dec.decryptTextWithIndex(this.message, this.pwdId);
            msg.subPath = dec.decryptTextWithIndex(this.subMessage, this.pwdId);
        } else if (104 == msg.messageType) {
            SegmentedFileCrypto dec2 = new SegmentedFileCrypto();
            String plainJson = dec2.decryptTextWithIndex(this.message, this.pwdId);
            TransactionMessage ts = new TransactionMessage();
            ts.parseHeader(plainJson);
            String jsonStr = ts.toSimpleJson();
            msg.message = "";
            msg.subPath = jsonStr;
        }
        // The crossed mapping mirrors fromChatGroupMessage: the model's kexinId comes from userId
        // and its chatterName from kexinId.
        msg.kexinId = this.userId;
        msg.chatterName = this.kexinId;
        msg.isSelf = MessageFactory.toIsSelf(this.isSelf);
        // A time string that MessageFactory.toTime rejects is ignored, so msg.time keeps the value
        // the new model started with.
        try {
            msg.time = MessageFactory.toTime(this.time);
        } catch (Exception e) {
        }
        msg.isReadedFlag = MessageFactory.toReadedFlag(this);
        msg.isDeleteFromRemote = MessageFactory.toDeleteFromRemote(this);
        msg.lockLevel = MessageFactory.toLockLevel(this);
        msg.lockTime = this.lockTime;
        msg.lockBeginTime = MessageFactory.toLockBeginTime(this);
        msg.readedCount = this.readedCount;
        msg.deleteCount = this.deleteCount;
        msg.fileObjectId = this.fileObjectId;
        msg.deliverConfirm = MessageFactory.toDeliverConfirm(this);
        msg.senderReceivedReceiverReadTime = MessageFactory.toSenderReceivedTime(this);
        // Type 4 always gets 2 here; the stored vcardIsHiddenContact is not copied in this
        // direction.
        if (4 == msg.messageType) {
            msg.vcardIsHiddenContact = 2;
        }
        // Type 61 never receives the stored duration.
        if (61 != msg.messageType) {
            msg.fileTimeDuration = this.fileTimeDuration;
        }
        msg.requestSaveFlag = this.requestSaveFlag;
        msg.fileDescribeInfo = MessageFactory.toFileDescribeInfo(this);
        msg.giftType = this.giftType;
        msg.block = this.cloudBlock;
        // Only types 6 and 102 get messageHigh, and 102 takes the fixed value -12 instead of a
        // factory result.
        if (6 == msg.messageType) {
            msg.messageHigh = MessageFactory.toMessageHigh(this);
        } else if (102 == msg.messageType) {
            msg.messageHigh = -12;
        }
        // For type 0, the text goes through EmojiCodec.toUnicodeEscapes. The map from
        // extractEmojiCodes then supplies subPath from key 1 and faceIndex from key 2, replacing
        // the subMessage text decoded above.
        if (msg.messageType == 0) {
            msg.message = EmojiCodec.toUnicodeEscapes(msg.message);
            HashMap<Integer, String> map = SearchHighlightUtil.extractEmojiCodes(msg.message);
            msg.subPath = map.get(1);
            msg.faceIndex = map.get(2);
        } else if (17 == msg.messageType) {
            msg.subPath = msg.message;
            msg.message = AppSession.getInstance().getContext().getResources().getString(ResourceIds3.messagePlaceholder);
        } else if (3 == msg.messageType) {
            msg.subPath = this.fileDescribeInfo;
        }
        // This step runs after the emoji and placeholder steps so that their output is what
        // LocalCrypto encodes. It uses the same pwdId and also covers 104.
        if (msg.messageType == 0 || 17 == msg.messageType || 6 == msg.messageType || 100 == msg.messageType || 104 == msg.messageType) {
            LocalCrypto enc = new LocalCrypto();
            msg.message = enc.encryptTextWithIndex(msg.message, this.pwdId);
            msg.subPath = enc.encryptTextWithIndex(msg.subPath, this.pwdId);
        }
        msg.albumLevel = 0;
        // Type 0 keeps its initial fileProgress, 102 gets -12 and every other type gets -2.
        if (102 == msg.messageType) {
            msg.fileProgress = -12;
        } else if (msg.messageType != 0) {
            msg.fileProgress = -2;
        }
        msg.aeskeyDecryptFlag = 0;
        if (18 == msg.messageType) {
            msg.talkCanPlay = 1;
        }
        // These flags are reset on each conversion, not copied from the record.
        msg.offlineMsg = 0;
        msg.blockModify = 0;
        msg.modifyFlag = 0;
        return msg;
    }

    /**
     * Copies a model into this record, overwriting each field assigned below. For type 0 with a
     * non-empty faceIndex, the passed model's own message field is rewritten by EmojiCodec.toEmoji
     * first.
     */
    public void fromChatGroupMessage(ChatGroupMessage msg) throws CloudMessageException {
        this.id = msg.id;
        this.chatGroupId = msg.chatGroupId;
        this.jucoreMsgId = msg.jucoreMsgId;
        this.pwdId = msg.pwdId;
        // Among these types, only 104 assigns subMessage, so for 0, 6, 17 and 100 it keeps
        // whatever this record already held.
        if (msg.messageType == 0 || 17 == msg.messageType || 6 == msg.messageType || 100 == msg.messageType || 104 == msg.messageType) {
            SegmentedFileCrypto enc = new SegmentedFileCrypto();
            if (msg.messageType == 0) {
                if (!StringHelper.isEmpty(msg.faceIndex)) {
                    msg.message = EmojiCodec.toEmoji(msg.message);
                }
                this.message = enc.encryptTextWithIndex(msg.message, msg.pwdId);
            }
            if (100 == msg.messageType || 6 == msg.messageType) {
                this.message = enc.encryptTextWithIndex(msg.message, msg.pwdId);
            }
            // Type 17 stores the model's subPath, not its message, matching toChatGroupMessage,
            // which puts the decoded text into subPath.
            if (17 == msg.messageType) {
                this.message = enc.encryptTextWithIndex(msg.subPath, msg.pwdId);
            }
            if (104 == msg.messageType) {
                this.message = msg.message;
                this.subMessage = msg.subPath;
            }
        } else {
            // Every other type keeps message as given and gets subMessage from
            // MessageFactory.toSubMessage.
            this.message = msg.message;
            this.subMessage = MessageFactory.toSubMessage(msg);
        }
        this.messageType = MessageFactory.toMessageTypeCode(msg.messageType);
        this.userId = msg.kexinId;
        this.kexinId = msg.chatterName;
        this.isSelf = MessageFactory.toIsSelfCode(msg.isSelf);
        this.time = MessageFactory.toTimeString(msg.time);
        this.msgStatus = MessageFactory.toMsgStatus(msg);
        this.msgSubStatus = MessageFactory.toMsgSubStatus(msg);
        this.lockLevel = MessageFactory.toLockLevel(msg);
        this.lockTime = msg.lockTime;
        this.lockBeginOrDeleteTime = MessageFactory.toLockBeginTime(msg);
        this.readedCount = MessageFactory.toReadedCount(msg);
        this.deleteCount = MessageFactory.toDeleteCount(msg);
        this.fileObjectId = msg.fileObjectId;
        this.deliverConfirm = msg.deliverConfirm;
        this.senderReceivedReceiverReadTime = MessageFactory.toSenderReceivedTime(msg);
        this.vcardIsHiddenContact = msg.vcardIsHiddenContact;
        this.fileTimeDuration = MessageFactory.toFileTimeDuration(msg);
        this.requestSaveFlag = msg.requestSaveFlag;
        this.fileDescribeInfo = MessageFactory.toFileDescribeInfo(msg);
        this.giftType = MessageFactory.toGiftType(msg);
        this.cloudBlock = msg.block;
    }

    @Override
    public String toString() {
        return "id = " + this.id + " cGId = " + this.chatGroupId + " jMsgId = " + this.jucoreMsgId + " mType = " + this.messageType + " userId = " + this.userId + " kexinId = " + this.kexinId + " isSelf = " + this.isSelf + " msgStatus = " + this.msgStatus + " msgSubStatus = " + this.msgSubStatus + " lockLevel = " + this.lockLevel + " lockTime = " + this.lockTime + " lockBeginOrDeleteTime = " + this.lockBeginOrDeleteTime + " readedCount = " + this.readedCount + " deleteCount = " + this.deleteCount + " fileObjectId = " + this.fileObjectId + " senderReceivedReceiverReadTime = " + this.senderReceivedReceiverReadTime + " cloudBlock = " + this.cloudBlock;
    }

    /**
     * The cursor must sit on a row that has every column named below, since getColumnIndex returns
     * -1 for a missing name.
     */
    public ChatGroupRecord(Cursor c) {
        this.id = c.getLong(c.getColumnIndex("id"));
        this.chatGroupId = c.getInt(c.getColumnIndex("chatGroupId"));
        this.jucoreMsgId = c.getLong(c.getColumnIndex("jucoreMsgId"));
        this.message = c.getString(c.getColumnIndex("message"));
        this.subMessage = c.getString(c.getColumnIndex("subMessage"));
        this.messageType = c.getInt(c.getColumnIndex("messageType"));
        this.userId = c.getString(c.getColumnIndex("userId"));
        this.kexinId = c.getString(c.getColumnIndex("kexinId"));
        this.isSelf = c.getInt(c.getColumnIndex("isSelf"));
        this.time = c.getString(c.getColumnIndex("time"));
        this.msgStatus = c.getInt(c.getColumnIndex("msgStatus"));
        this.msgSubStatus = c.getInt(c.getColumnIndex("msgSubStatus"));
        this.lockLevel = c.getInt(c.getColumnIndex("lockLevel"));
        this.lockTime = c.getString(c.getColumnIndex("lockTime"));
        this.lockBeginOrDeleteTime = c.getString(c.getColumnIndex("lockBeginOrDeleteTime"));
        this.readedCount = c.getInt(c.getColumnIndex("readedCount"));
        this.deleteCount = c.getInt(c.getColumnIndex("deleteCount"));
        this.fileObjectId = c.getLong(c.getColumnIndex("fileObjectId"));
        this.deliverConfirm = c.getInt(c.getColumnIndex("deliverConfirm"));
        this.senderReceivedReceiverReadTime = c.getString(c.getColumnIndex("senderReceivedReceiverReadTime"));
        this.vcardIsHiddenContact = c.getInt(c.getColumnIndex("vcardIsHiddenContact"));
        this.fileTimeDuration = c.getLong(c.getColumnIndex("fileTimeDuration"));
        this.requestSaveFlag = c.getInt(c.getColumnIndex("requestSaveFlag"));
        this.fileDescribeInfo = c.getString(c.getColumnIndex("fileDescribeInfo"));
        this.giftType = c.getInt(c.getColumnIndex("giftType"));
        this.cloudBlock = c.getInt(c.getColumnIndex("cloudBlock"));
        this.pwdId = c.getInt(c.getColumnIndex("pwdId"));
    }
}
