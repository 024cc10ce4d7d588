/*
 * Builds JSON meta payloads for Jucore control messages and for file, voice and document transfer
 * announcements, then sends them through the Jucore message instance. The control messages are
 * save requests, agrees, cancels, deletes, acknowledgements, read flags, typing indicators and
 * read alerts. Most senders follow one order: create a DtMessage, set its id (freshly allocated,
 * or the upload task's own id for transfer announcements), set type and subtype, build the meta
 * with a build helper, store the bytes and their length with zero content length, log the meta,
 * then send to a user or a group. Every meta is a JSON array serialised by toMetaString, which
 * appends a NUL terminator. Cancel and transfer messages are routed by sendToTarget, which chooses
 * user or group delivery from the chat type and the signed-in user's id.
 */
package app.chat3;

import app.analytics.Analytics;
import app.transfer.UploadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import app.chat.support.DateUtils2;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.private_doc.SyveViaData;
import app.storage.ClientTag;
import app.util.CMTracer;
import app.core2.AppSession;
import app.chat.support.Chat5MinsReadFlagUtil;
import app.chat.support.ChatMessageDeleter;
import readalert.ReadAlertPush;
import syvevia.DocUtils;

/**
 * Builds and sends Jucore control and transfer messages.
 */
public abstract class SendMsgUtil {

    /**
     * Asks a single user to save a message, identified by its id, send time and original type; the
     * same three values are packed by buildSaveMeta, and the message goes out with subtype 11.
     */
    public static void sendRequestSaveCommand(long userId, long sendMsgId, int msgType, long iSendTime) {
        DtMessage dtMsg = new DtMessage();
        dtMsg.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        // Maps the original message type to a request type, for example msgType 5 gives
        // enumMsgType 23; a msgType outside the five cases leaves enumMsgType as a new DtMessage
        // holds it, and the message is still sent.
        switch (msgType) {
            case 2:
                dtMsg.enumMsgType = 22;
                break;
            case 5:
                dtMsg.enumMsgType = 23;
                break;
            case 18:
                dtMsg.enumMsgType = 36;
                break;
            case 60:
                dtMsg.enumMsgType = 24;
                break;
            case 61:
                dtMsg.enumMsgType = 33;
                break;
        }
        dtMsg.msgSubType = 11;
        byte[] buff = buildSaveMeta(sendMsgId, msgType, iSendTime);
        dtMsg.pUTF8_Meta = buff;
        dtMsg.msgContentLen = 0;
        dtMsg.msgMetaLen = buff.length;
        logMetaData("sendRequestSaveCommand", dtMsg);
        Jucore.getInstance().getMessageInstance().SendMsgToUser(userId, dtMsg, 769, true);
        CMTracer.info("sendRequestSaveCommand", "msgId=" + sendMsgId + " msgType=" + msgType);
    }

    /**
     * Replies to a save request with the same meta layout, using subtype 12 and its own type
     * table.
     */
    public static void sendAgreeCommand(long userId, long sendMsgId, int msgType, long iSendTime) {
        DtMessage dtMsg = new DtMessage();
        dtMsg.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        // The agree table differs from the request table for every case, for example msgType 18
        // gives 35 here but 36 in sendRequestSaveCommand, so the two must be changed together.
        switch (msgType) {
            case 2:
                dtMsg.enumMsgType = 25;
                break;
            case 5:
                dtMsg.enumMsgType = 26;
                break;
            case 18:
                dtMsg.enumMsgType = 35;
                break;
            case 60:
                dtMsg.enumMsgType = 27;
                break;
            case 61:
                dtMsg.enumMsgType = 32;
                break;
        }
        dtMsg.msgSubType = 12;
        byte[] buff = buildSaveMeta(sendMsgId, msgType, iSendTime);
        dtMsg.pUTF8_Meta = buff;
        dtMsg.msgContentLen = 0;
        dtMsg.msgMetaLen = buff.length;
        logMetaData("sendAgreeCommand", dtMsg);
        Jucore.getInstance().getMessageInstance().SendMsgToUser(userId, dtMsg, 769, true);
    }

    /**
     * Sends a cancel for several ids as type 16, subtype 50; delivery depends on the chat type in
     * sendToTarget, so with a type outside 0 to 3 nothing is sent.
     */
    public static void sendCancelCommand(long[] cancelIds, int type, long userId, long chatOwnerId) {
        DtMessage dtMsg = new DtMessage();
        dtMsg.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        dtMsg.enumMsgType = 16;
        dtMsg.msgSubType = 50;
        byte[] buff = buildIdListMeta(cancelIds);
        dtMsg.pUTF8_Meta = buff;
        dtMsg.msgContentLen = 0;
        dtMsg.msgMetaLen = buff.length;
        logMetaData("jucoreSendCancelCommand", dtMsg);
        sendToTarget(type, userId, chatOwnerId, dtMsg);
    }

    public static void sendSenderDeleteMsg(long receiverId, List<Long> deleteIds, int type) {
        // Local copies are deleted before the network message is built, so they are gone even if
        // the send later fails; a null list throws here before anything is sent.
        for (Long id : deleteIds) {
            ChatMessageDeleter.deleteSynchronizedMessage(id, true);
        }
        DtMessage dtMsg = new DtMessage();
        dtMsg.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        dtMsg.enumMsgType = 12;
        dtMsg.msgSubType = 9;
        // Unlike sendDeleteMsg, this meta lists the ids alone, without a timestamp.
        byte[] buff = buildDeleteListMeta(deleteIds);
        dtMsg.pUTF8_Meta = buff;
        dtMsg.msgContentLen = 0;
        dtMsg.msgMetaLen = buff.length;
        logMetaData("jucoreSenderSendDeleteMsg", dtMsg);

        // Chat types 0 and 9 treat receiverId as a user id; any other type treats it as a group
        // id.
        if (type == 0 || 9 == type) {
            Jucore.getInstance().getMessageInstance().SendMsgToUser(receiverId, dtMsg, 768, true);
        } else {
            Jucore.getInstance().getMessageInstance().SendMsgToGroup(receiverId, 0, dtMsg, 768, true);
        }
    }

    /**
     * Sends a single delete as subtype 8, with meta [msgId, current unix seconds]; sendBatchDelete
     * uses the same subtype with many id and time pairs.
     */
    public static void sendDeleteMsg(Long receiverId, Long msgId) {
        DtMessage dtMsg = new DtMessage();
        dtMsg.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        dtMsg.enumMsgType = 12;
        dtMsg.msgSubType = 8;
        byte[] buff = buildDeleteMeta(msgId);
        dtMsg.pUTF8_Meta = buff;
        dtMsg.msgContentLen = 0;
        dtMsg.msgMetaLen = buff.length;
        logMetaData("jucoreSendDeleteMsg", dtMsg);
        Jucore.getInstance().getMessageInstance().SendMsgToUser(receiverId, dtMsg, 768, true);
    }

    /**
     * Tells the receiver a send failed, reusing the single-id acknowledgement meta under subtype
     * 10.
     */
    public static void sendSendFailedNotify(Long receiverId, Long msgId) {
        DtMessage dtMsg = new DtMessage();
        dtMsg.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        dtMsg.enumMsgType = 12;
        dtMsg.msgSubType = 10;
        byte[] buff = buildDeliverAckMeta(msgId);
        dtMsg.pUTF8_Meta = buff;
        dtMsg.msgContentLen = 0;
        dtMsg.msgMetaLen = buff.length;
        logMetaData("jucoreSendNotifySenderSendFailed", dtMsg);
        Jucore.getInstance().getMessageInstance().SendMsgToUser(receiverId, dtMsg, 768, true);
    }

    /**
     * Deletes the local copy first, then asks the remote side to delete it, routing by chat type
     * as sendSenderDeleteMsg does.
     */
    public static void sendRemoteDeleteMsg(Long receiverId, Long msgId, int type) {
        ChatMessageDeleter.deleteSynchronizedMessage(msgId, true);
        DtMessage dtMsg = new DtMessage();
        dtMsg.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        dtMsg.enumMsgType = 12;
        dtMsg.msgSubType = 6;
        byte[] buff = buildRemoteDeleteMeta(msgId);
        dtMsg.pUTF8_Meta = buff;
        dtMsg.msgContentLen = 0;
        dtMsg.msgMetaLen = buff.length;
        logMetaData("jucoreSendRemoteDeleteMsg", dtMsg);

        if (type == 0 || type == 9) {
            Jucore.getInstance().getMessageInstance().SendMsgToUser(receiverId, dtMsg, 768, true);
        } else {
            Jucore.getInstance().getMessageInstance().SendMsgToGroup(receiverId, 0, dtMsg, 768, true);
        }
    }

    /**
     * The meta is the message id followed by the fixed tag "3_6_0", for example [42,"3_6_0"] plus
     * the terminator.
     */
    public static byte[] buildRemoteDeleteMeta(Long msgId) {
        JSONArray jsArr = new JSONArray();
        jsArr.put(msgId);
        String metastr = "3_6_0";
        jsArr.put(metastr);
        String meta = toMetaString(jsArr);
        return meta.getBytes();
    }

    /**
     * Acknowledges delivery of a normal message as type 12, subtype 1; the meta carries only the
     * acknowledged id, while the outgoing message gets a new id.
     */
    public static void sendDeliverAckConfirm(long msgId, long userId) {
        DtMessage dtMsg = new DtMessage();
        dtMsg.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        dtMsg.enumMsgType = 12;
        dtMsg.msgSubType = 1;
        byte[] buff = buildDeliverAckMeta(msgId);
        dtMsg.pUTF8_Meta = buff;
        dtMsg.msgContentLen = 0;
        dtMsg.msgMetaLen = buff.length;
        logMetaData("sendMessageDeliverAckConfirm", dtMsg);
        Jucore.getInstance().getMessageInstance().SendMsgToUser(userId, dtMsg, 768, true);
        CMTracer.info("sendMessageDeliverAckConfirm", "jucoreMsgId = " + msgId);
    }

    /**
     * The file counterpart of sendDeliverAckConfirm, sent as type 16, subtype 51 with the same
     * one-id meta.
     */
    public static void sendFileDeliverAckConfirm(long msgId, long userId) {
        DtMessage dtMsg = new DtMessage();
        dtMsg.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        dtMsg.enumMsgType = 16;
        dtMsg.msgSubType = 51;
        byte[] buff = buildDeliverAckMeta(msgId);
        dtMsg.pUTF8_Meta = buff;
        dtMsg.msgContentLen = 0;
        dtMsg.msgMetaLen = buff.length;
        logMetaData("sendMessageFileDeliverAckConfirm", dtMsg);
        Jucore.getInstance().getMessageInstance().SendMsgToUser(userId, dtMsg, 768, true);
        CMTracer.info("sendMessageFileDeliverAckConfirm", "jucoreMsgId = " + msgId);
    }

    /**
     * Announces an uploaded file; the meta slots are 0, source id, 0 or user id, lock level, name,
     * size, create time, extra, chat tag, msg id, client tag, 0, 0, empty string, yellow time.
     */
    public static void sendFileTransfer(UploadTask task) {
        Analytics.logEvent("message", "send_file_type_" + task.messageType);
        CMTracer.info("SendMsgUtil", "sendMessageFileTransfer, type= " + task.chatType + " userId = " + task.userId + " chatGroupOwnerId = " + task.groupOwnerId + " msgId = " + task.msgId + " messageType=" + task.messageType);
        DtMessage dtMsg = new DtMessage();
        dtMsg.enumMsgType = task.messageType;
        dtMsg.msgSubType = 52;
        JSONArray jsArr = new JSONArray();
        jsArr.put(0);
        jsArr.put(task.sourceId);
        // Slot 2 is 0 for a one-to-one chat and the user id for group chat types.
        if (task.chatType == 0) {
            jsArr.put(0);
        } else {
            jsArr.put(task.userId);
        }
        jsArr.put(lockLevelOf(task));
        jsArr.put(task.fileName);
        jsArr.put(task.fileSize);
        jsArr.put(task.createTime);
        jsArr.put(task.extra);

        // Chat types 0 to 3 each add one tag string; any other chat type adds none, so every later
        // slot shifts down by one.
        if (task.chatType == 0) {
            jsArr.put("4_0_6");
        } else if (task.chatType == 1) {
            jsArr.put("4_0_7");
        } else if (task.chatType == 3) {
            jsArr.put("4_0_4");
        } else if (task.chatType == 2) {
            jsArr.put("4_0_5");
        }

        jsArr.put(task.msgId);
        jsArr.put(ClientTag.buildClientTag());

        jsArr.put(0);
        jsArr.put(0);
        jsArr.put("");
        jsArr.put(yellowTimeOf(task));

        // The announcement reuses the task's msgId instead of allocating one, so it carries the
        // same id as the upload task, and that id also sits in slot 9.
        dtMsg.msgId = task.msgId;

        byte[] buff = toMetaString(jsArr).getBytes();
        dtMsg.pUTF8_Meta = buff;
        dtMsg.msgContentLen = 0;
        dtMsg.msgMetaLen = buff.length;

        logMetaData("sendMessageFileTransfer", dtMsg);
        sendToTarget(task.chatType, task.userId, task.groupOwnerId, dtMsg);
        CMTracer.info("sendMessageFileTransfer meta**************", jsArr.toString());
    }

    /**
     * send read flag out !
     */
    public static void sendReadFlag(ChatGroupMessage chatmsg, long usrID) {
        // Called before the read flag message is built, so its work happens even if building or
        // sending this message fails.
        Chat5MinsReadFlagUtil.sendReadFlagIfNeeded(chatmsg);
        DtMessage dtMsg = new DtMessage();
        dtMsg.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        dtMsg.msgContentLen = 0;
        dtMsg.enumMsgType = 12;
        dtMsg.msgSubType = 2;
        // The meta is the tag "3_3_1" followed by the message's jucoreMsgId.
        byte[] buff = buildReadFlagMeta(chatmsg);
        dtMsg.pUTF8_Meta = buff;
        dtMsg.msgMetaLen = buff.length;
        logMetaData("sendMessageReadFlag", dtMsg);
        Jucore.getInstance().getMessageInstance().SendMsgToUser(usrID, dtMsg, 768, true);
        CMTracer.info("sendMessage ReadFlag", "jucoreMsgID = " + chatmsg.jucoreMsgId + " usrID=" + usrID);
    }

    /**
     * Keys must be String user ids and values ArrayList<Long> id lists; other types throw
     * ClassCastException, and a non-numeric key throws NumberFormatException at send time after
     * that entry's chunks are built.
     */
    public static void sendBatchDelete(HashMap map) {
        for (Object o : map.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            String receiverId = (String) entry.getKey();
            ArrayList<Long> msgIds = (ArrayList<Long>) entry.getValue();
            // ids are sent in chunks of 50
            int deleteTimes;
            // Counts chunks by rounding up, for example 120 ids give 120 / 50 + 1 = 3 chunks and
            // 100 ids give exactly 2; an empty list gives 0 chunks and sends nothing.
            if (msgIds.size() % 50 == 0) {
                deleteTimes = msgIds.size() / 50;
            } else {
                deleteTimes = msgIds.size() / 50 + 1;
            }
            for (int i = 0; i < deleteTimes; i++) {
                JSONArray deleteArray = new JSONArray();
                List<Long> subList;
                // The last chunk runs to the end of the list, so with 120 ids the chunks cover 0
                // to 50, 50 to 100 and 100 to 120.
                if (i == deleteTimes - 1) {
                    subList = msgIds.subList(i * 50, msgIds.size());
                } else {
                    subList = msgIds.subList(i * 50, (i + 1) * 50);
                }
                // Each id adds two entries, the id and the current unix seconds, so a full chunk
                // holds 100 values.
                appendDeleteItems(subList, deleteArray);
                DtMessage dtMsg = new DtMessage();
                dtMsg.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
                dtMsg.enumMsgType = 12;
                dtMsg.msgSubType = 8;
                byte[] buff = toMetaString(deleteArray).getBytes();
                dtMsg.pUTF8_Meta = buff;
                dtMsg.msgContentLen = 0;
                dtMsg.msgMetaLen = buff.length;
                logMetaData("jucoreSendDeleteMsg", dtMsg);
                // Each chunk is a separate message with its own allocated id.
                Jucore.getInstance().getMessageInstance().SendMsgToUser(Long.parseLong(receiverId), dtMsg, 768, true);

            }
        }

    }

    /**
     * Sends the first announcement of a voice upload with the same slot layout as
     * sendFileTransfer, but size, create time and extra are fixed values.
     */
    public static void sendVoiceFirstTransfer(UploadTask task) {
        Analytics.logEvent("message", "send_file_type_" + task.messageType);
        DtMessage dtMsg = new DtMessage();
        dtMsg.enumMsgType = task.messageType;
        dtMsg.msgSubType = 52;
        JSONArray jsArr = new JSONArray();
        jsArr.put(0);

        jsArr.put(task.sourceId);
        if (task.chatType == 0) {
            jsArr.put(0);
        } else {
            jsArr.put(task.userId);
        }
        jsArr.put(lockLevelOf(task));
        jsArr.put(task.fileName);
        // The size slot is the fixed 614400 rather than the task's fileSize, and the next two
        // slots are 0.
        jsArr.put(614400);
        jsArr.put(0);

        jsArr.put(0);
        if (task.chatType == 0) {
            jsArr.put("4_0_6");
        } else if (task.chatType == 1) {
            jsArr.put("4_0_7");
        } else if (task.chatType == 3) {
            jsArr.put("4_0_4");
        } else if (task.chatType == 2) {
            jsArr.put("4_0_5");
        }

        jsArr.put(task.msgId);
        jsArr.put(ClientTag.buildClientTag());

        jsArr.put(0);
        jsArr.put(0);
        jsArr.put("");
        jsArr.put(yellowTimeOf(task));

        dtMsg.msgId = task.msgId;

        byte[] buff = toMetaString(jsArr).getBytes();
        dtMsg.pUTF8_Meta = buff;
        dtMsg.msgContentLen = 0;
        dtMsg.msgMetaLen = buff.length;

        logMetaData("sendMessageVoiceFirstTransfer", dtMsg);
        sendToTarget(task.chatType, task.userId, task.groupOwnerId, dtMsg);
        CMTracer.info("sendMessageVoiceFirstTransfer meta**************", jsArr.toString());
    }

    /**
     * Re-announces a voice file that already has its real size and extra; only the create time
     * slot is fixed at 0, and unlike the other announcements nothing is logged to analytics.
     */
    public static void sendVoiceForward(UploadTask task) {
        DtMessage dtMsg = new DtMessage();
        dtMsg.enumMsgType = task.messageType;
        dtMsg.msgSubType = 52;
        JSONArray jsArr = new JSONArray();
        jsArr.put(0);

        jsArr.put(task.sourceId);
        if (task.chatType == 0) {
            jsArr.put(0);
        } else {
            jsArr.put(task.userId);
        }
        jsArr.put(lockLevelOf(task));
        jsArr.put(task.fileName);
        jsArr.put(task.fileSize);
        jsArr.put(0);

        jsArr.put(task.extra);
        if (task.chatType == 0) {
            jsArr.put("4_0_6");
        } else if (task.chatType == 1) {
            jsArr.put("4_0_7");
        } else if (task.chatType == 3) {
            jsArr.put("4_0_4");
        } else if (task.chatType == 2) {
            jsArr.put("4_0_5");
        }

        jsArr.put(task.msgId);
        jsArr.put(ClientTag.buildClientTag());
        jsArr.put(0);
        jsArr.put(0);
        jsArr.put("");
        jsArr.put(yellowTimeOf(task));

        dtMsg.msgId = task.msgId;

        byte[] buff = toMetaString(jsArr).getBytes();
        dtMsg.pUTF8_Meta = buff;
        dtMsg.msgContentLen = 0;
        dtMsg.msgMetaLen = buff.length;

        logMetaData("sendMessageVoiceForward", dtMsg);
        sendToTarget(task.chatType, task.userId, task.groupOwnerId, dtMsg);
    }

    /**
     * Closes a voice transfer with subtype 82 and the short meta [msgId, fileSize, extra].
     */
    public static void sendVoiceLastTransfer(UploadTask task) {
        DtMessage dtMsg = new DtMessage();
        dtMsg.enumMsgType = task.messageType;
        dtMsg.msgSubType = 82;
        JSONArray jsArr = new JSONArray();

        jsArr.put(task.msgId);
        jsArr.put(task.fileSize);
        jsArr.put(task.extra);
        // Unlike the other transfer messages, this one gets a fresh id, and the task's msgId
        // travels only inside the meta.
        dtMsg.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        byte[] buff = toMetaString(jsArr).getBytes();
        dtMsg.pUTF8_Meta = buff;
        dtMsg.msgContentLen = 0;
        dtMsg.msgMetaLen = buff.length;

        logMetaData("sendMessageVoiceLastTransfer", dtMsg);
        sendToTarget(task.chatType, task.userId, task.groupOwnerId, dtMsg);
        CMTracer.info("sendMessageVoiceLastTransfer meta**************", jsArr.toString());
    }

    /**
     * Announces a document upload; it differs from sendFileTransfer in slot 7 (the document id),
     * slots 11 and 12 (both 1) and slot 13 (the encoded title).
     */
    public static void sendDocumentTransfer(UploadTask task) {
        Analytics.logEvent("message", "send_file_type_" + task.messageType);
        CMTracer.info("SendMsgUtil",
                "sendMessageDocumentFileTransfer, type= " + task.chatType + " userId = " + task.userId + " chatGroupOwnerId = " + task.groupOwnerId +
                        " msgId = " + task.msgId + " messageType=" + task.messageType);
        DtMessage dtMsg = new DtMessage();
        dtMsg.enumMsgType = task.messageType;
        dtMsg.msgSubType = 52;
        JSONArray jsArr = new JSONArray();
        jsArr.put(0);
        jsArr.put(task.sourceId);
        if (task.chatType == 0) {
            jsArr.put(0);
        } else {
            jsArr.put(task.userId);
        }
        jsArr.put(lockLevelOf(task));

        jsArr.put(task.fileName);
        jsArr.put(task.fileSize);
        jsArr.put(task.createTime);

        // Reads the document data from the task's local path before sending, so the file must
        // still exist at task.path.
        File docFile = new File(task.path);
        SyveViaData docData = DocUtils.readDocData(docFile);
        jsArr.put(docData.docId);

        if (task.chatType == 0) {
            jsArr.put("4_0_6");
        } else if (task.chatType == 1) {
            jsArr.put("4_0_7");
        } else if (task.chatType == 3) {
            jsArr.put("4_0_4");
        } else if (task.chatType == 2) {
            jsArr.put("4_0_5");
        }
        jsArr.put(task.msgId);
        jsArr.put(ClientTag.buildClientTag());
        jsArr.put(1);
        jsArr.put(1);
        // The title is encoded by DocUtils before it goes into the meta.
        jsArr.put(DocUtils.encodeName(docData.title));
        jsArr.put(yellowTimeOf(task));

        dtMsg.msgId = task.msgId;

        byte[] buff = toMetaString(jsArr).getBytes();
        dtMsg.pUTF8_Meta = buff;
        dtMsg.msgContentLen = 0;
        dtMsg.msgMetaLen = buff.length;

        logMetaData("sendMessageDocumentFileTransfer", dtMsg);
        sendToTarget(task.chatType, task.userId, task.groupOwnerId, dtMsg);
        CMTracer.info("sendMessageDocumentFileTransfer meta**************", jsArr.toString());
    }

    /**
     * send type indicator out!
     */
    public static void sendTypeIndicator(long userId) {
        // Sends a typing indicator as type 12, subtype 0, with only the tag "3_2_0" as meta.
        DtMessage dtMsg = new DtMessage();
        dtMsg.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        dtMsg.enumMsgType = 12;
        dtMsg.msgSubType = 0;

        JSONArray jsArr = new JSONArray();
        jsArr.put("3_2_0");
        String meta = toMetaString(jsArr);
        byte[] utf8MetaBuf = meta.getBytes();
        dtMsg.pUTF8_Meta = utf8MetaBuf;
        dtMsg.msgContentLen = 0;
        dtMsg.msgMetaLen = utf8MetaBuf.length;
        logMetaData("sendMessageTypeIndicator", dtMsg);
        // This call uses the overload without the trailing boolean, unlike most sends here, and
        // passes 512 instead of 768 or 769.
        Jucore.getInstance().getMessageInstance().SendMsgToUser(userId, dtMsg, 512);
    }

    /**
     * send read alert out !
     */
    public static void sendReadAlert(long userId, long owernUerId) {
        // The meta carries userId while the message goes to owernUerId, so the two arguments must
        // not be swapped.
        DtMessage dtMsg = new DtMessage();
        dtMsg.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        dtMsg.enumMsgType = 40;
        dtMsg.msgSubType = 103;
        JSONArray jsArr = new JSONArray();
        jsArr.put(userId);
        String meta = toMetaString(jsArr);
        byte[] utf8MetaBuf = meta.getBytes();
        dtMsg.pUTF8_Meta = utf8MetaBuf;
        dtMsg.msgContentLen = 0;
        dtMsg.msgMetaLen = utf8MetaBuf.length;
        logMetaData("sendReadAlert", dtMsg);
        Jucore.getInstance().getMessageInstance().SendMsgToUser(owernUerId, dtMsg, 769);
    }

    /**
     * build the meta holding a single message id
     */
    public static byte[] buildDeliverAckMeta(long msgId) {
        // Produces one element, for example [42] plus the terminator; shared by the delivery and
        // file acknowledgements and the send-failed notice.
        JSONArray jsArr = new JSONArray();
        jsArr.put(msgId);
        String meta = toMetaString(jsArr);
        return meta.getBytes();
    }

    /**
     * build the meta holding the id count followed by the ids
     */
    public static byte[] buildIdListMeta(long[] cancelIds) {
        // Produces the count followed by a nested array, for example ids 7 and 9 give [2,[7,9]];
        // an empty array gives [0,[]].
        JSONArray jsArr = new JSONArray();
        jsArr.put(cancelIds.length);
        JSONArray itemArr = new JSONArray();
        for (long id : cancelIds) {
            itemArr.put(id);
        }
        jsArr.put(itemArr);
        String meta = toMetaString(jsArr);
        return meta.getBytes();

    }

    /**
     * append the delete items for send delete command
     */
    public static void appendDeleteItems(List<Long> subList, JSONArray deleteArray) {
        // The clock is read once per id, so pairs in a large chunk can carry different seconds.
        for (Long msgId : subList) {
            deleteArray.put(msgId);
            deleteArray.put(DateUtils2.nowUnixSeconds());
        }
    }

    public static byte[] buildDeleteMeta(Long msgId) {
        JSONArray jsArr = new JSONArray();
        jsArr.put(msgId);
        jsArr.put(DateUtils2.nowUnixSeconds());
        String meta = toMetaString(jsArr);
        return meta.getBytes();
    }

    /**
     * An empty list gives an empty array, which is still sent by sendSenderDeleteMsg.
     */
    public static byte[] buildDeleteListMeta(List<Long> deleteIds) {
        JSONArray jsArr = new JSONArray();
        for (Long msgId : deleteIds) {
            jsArr.put(msgId);
        }
        String meta = toMetaString(jsArr);
        return meta.getBytes();
    }

    public static byte[] buildReadFlagMeta(ChatGroupMessage chatmsg) {
        JSONArray jsArr = new JSONArray();
        String metadata = "3_3_1";
        jsArr.put(metadata);
        jsArr.put(chatmsg.jucoreMsgId);
        String meta = toMetaString(jsArr);
        return meta.getBytes();
    }

    /**
     * build the meta for save command type
     */
    public static byte[] buildSaveMeta(long sendMsgId, int msgType, long iSendTime) {
        // The order is id, send time, then type, while the callers pass type before time, for
        // example (42, 5, 1000) yields [42,1000,5].
        JSONArray jsArr = new JSONArray();
        jsArr.put(sendMsgId);
        jsArr.put(iSendTime);
        jsArr.put(msgType);
        String meta = toMetaString(jsArr);
        return meta.getBytes();
    }

    public static void logMetaData(String method, DtMessage dtMsg) {
        // Metas of zero or one byte are skipped; a meta that fails to parse is reported and
        // swallowed, so logging never stops a send.
        if (dtMsg.pUTF8_Meta != null && dtMsg.pUTF8_Meta.length > 1) {
            try {
                JSONArray jsArr = new JSONArray(new String(dtMsg.pUTF8_Meta));
                CMTracer.info("send msg util", method + " meta data: " + jsArr.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                CMTracer.error("send msg util", method + " print meta data failed!");
            }
        }
    }

    /**
     * Builds a throwaway ChatGroupMessage from the task's lock level and lock time as a string,
     * only to reuse its yellow time calculation.
     */
    public static int yellowTimeOf(UploadTask task) {
        ChatGroupMessage msg = new ChatGroupMessage();
        msg.lockLevel = task.lockLevel;
        msg.lockTime = task.lockTime + "";
        return msg.getSenderYellowTime();
    }

    /**
     * Uses the same throwaway message to convert the task's lock level for the lock level slot of
     * a transfer meta.
     */
    public static int lockLevelOf(UploadTask task) {
        ChatGroupMessage msg = new ChatGroupMessage();
        msg.lockLevel = task.lockLevel;
        msg.lockTime = task.lockTime + "";
        return msg.convertIphoneLockLevel();
    }

    public static void sendToTarget(int type, long userId, long chatOwnerId, DtMessage dtMsg) {
        // The profile is read on every call, even though only chat type 1 uses myId.
        long myId = AppSession.getInstance().getMyProfile().userId;
        if (type == 0) {
            Jucore.getInstance().getMessageInstance().SendMsgToUser(userId, dtMsg, 769, true);
            // After a one-to-one send, the read alert state for that user is cleared.
            ReadAlertPush.clearReadAlertShown(userId);
        } else if (type == 1) {
            // the group owner sends to the group, other members send to the owner
            if (myId == chatOwnerId) {
                Jucore.getInstance().getMessageInstance().SendMsgToGroup(userId, 0, dtMsg, 769, true);
            } else {
                Jucore.getInstance().getMessageInstance().SendMsgToUser(chatOwnerId, dtMsg, 769, true);
            }
        } else if (type == 3) {
            Jucore.getInstance().getMessageInstance().SendMsgToGroup(userId, 0, dtMsg, 769, true);
        } else if (type == 2) {
            Jucore.getInstance().getMessageInstance().SendMsgToGroup(userId, 0, dtMsg, 769, true);
        }
    }

    /**
     * to create the meta string.
     */
    public static String toMetaString(JSONArray jsArr) {
        // A NUL is appended after the JSON text, so every meta ends with a zero byte and
        // msgMetaLen includes it, for example "[42]" becomes five bytes.
        StringBuffer sb = new StringBuffer();
        sb.append(jsArr.toString()).append("\0");
        return sb.toString();
    }
}
