/*
 * Handles an incoming edit to a text message that has already been stored. It checks the sender's
 * authority for direct or group chats and finds the original row by its main message id and the
 * sender. It buffers split parts in a static map until the message is whole. It then builds the
 * chat group and the edited message and overwrites the original row in place. A new-command
 * callback fires only for accepted senders whose message decrypted cleanly.
 */
package app.chat3;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.db2.ChatGroupMessageTable;
import app.group.ChatGroupMemberData;
import app.util.CMTracer;

import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingGroupMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.IJucoreServiceCallback;
import ws.cysano.im.ui.chat.meta_model.MsgMeta;

public class EditTextMsgReceiver {
    /**
     * Holds the parts of each message that is still incomplete, keyed by main message id, each
     * value a map from split index to the received part; the map is static, so every instance of
     * this class shares it.
     */
    public static Map pendingSplits = new HashMap();

    /**
     * Runs in this order: sender authority, group authority, lookup of the original message, split
     * buffering, group build, decryption check, row update and notification; each early return
     * stops the rest.
     */
    public void handleEditTextMsg(Context context, IncomingMessage message, IJucoreServiceCallback callback, IncomingGroupMessage incomingGroupMsg) {
        long senderUserId = message.fromUser.userID;
        CMTracer.info("ReceiverEditTextMsg dealTextMsg+++++++++++++++++++++++++++++ sender user id", senderUserId + "");

        ChatAuthorityState authorityState = new ChatAuthorityState();
        authorityState.resolveFriendAuthority(senderUserId, context);

        MsgMeta meta = new MsgMeta(message.msg.pUTF8_Meta);
        int msgSubType = message.msg.msgSubType;
        if (30 == msgSubType) {
            authorityState.addFriendIfAbsent(senderUserId, meta.kexinId, context);

            // For a direct message (subtype 30), both -1 and 0 count as no authority after the
            // friend is added if absent, so the edit is dropped.
            if (-1 == authorityState.authorityId || 0 == authorityState.authorityId) {
                CMTracer.info("ReceiverEditTextMsg", "initReceiveTextMsg authorityId = -1");
                return;
            }
        }
        CMTracer.info("ReceiverEditTextMsg", "receive msg in initReceiveTextMsg  jucoreMsgId = " + message.msg.msgId);

        // Group subtypes take their target from the incoming group message; only 31 and 32 require
        // a usable authority, while 33 continues even with -1 or 0.
        if ((33 == msgSubType) || (31 == msgSubType) || (32 == msgSubType)) {
            meta.targetId = incomingGroupMsg.toGroupID;
            authorityState.resolveGroupAuthority(meta.targetId, context, msgSubType);

            if ((31 == msgSubType) || (32 == msgSubType)) {
                if ((-1 == authorityState.authorityId) || (0 == authorityState.authorityId)) {
                    CMTracer.info("ReceiverEditTextMsg", "mix or circle chat authrorityId = -1");
                    return;
                }
            }
            // Group edits whose meta has no version are ignored.
            if (null == meta.version) {
                CMTracer.info("ReceiverEditTextMsg", "initReceiveTextMsg old circle");
                return;
            }
        }

        // 按mainMsgID查找被编辑的原消息
        ChatGroupMessage srcMessage = ChatGroupMessageTable.getMessageByMsgIdAndKexinLong(context, meta.mainMsgID, senderUserId);
        // This lookup runs before any caching, so an edit whose original is missing leaves nothing
        // in pendingSplits.
        if (null == srcMessage) {
            CMTracer.info("ReceiverEditTextMsg", "old cgm inexist! id = " + meta.mainMsgID);
            return;
        }

        // Returns until every part of a multi-part edit has arrived; each earlier call only adds
        // its part to the cache.
        if (!receiveSplit(meta, message)) {
            return;
        }
        // 内容上接收齐全了
        ChatGroup chatGroup = null;
        long memberDataId = senderUserId;
        // Maps the subtype to a group-type argument (30→0 with the sender as target, 33→1, 32→2,
        // 31→3); only 31 passes the effective user id instead of the sender's id.
        switch (msgSubType) {
            case 30:
                chatGroup = IncomingMessageHandler.buildChatGroupObject(context, senderUserId, 0, authorityState.authorityId, senderUserId);
                break;
            case 32:
                chatGroup = IncomingMessageHandler.buildChatGroupObject(context, meta.targetId, 2, authorityState.authorityId, senderUserId);
                ChatGroupMemberData chatMemberData = new ChatGroupMemberData();
                chatMemberData.addMember(chatGroup, senderUserId, meta.kexinId);
                break;
            case 33:
                chatGroup = IncomingMessageHandler.buildChatGroupObject(context, meta.targetId, 1, authorityState.authorityId, senderUserId);
                break;
            case 31:
                memberDataId = authorityState.resolveEffectiveUserId(senderUserId);
                chatGroup = IncomingMessageHandler.buildChatGroupObject(context, meta.targetId, 3, authorityState.authorityId, memberDataId);
                break;
            default:
                break;
        }

        // A still-unresolved authority (-1) takes the value stored on the built group.
        if (-1 == authorityState.authorityId) {
            authorityState.authorityId = chatGroup.authorityId;
        }

        ChatGroupMessage cgm = new ChatGroupMessage();
        // Passes true here, where the plain text path passes false.
        cgm.compositeChatGroupMessage(meta, message, chatGroup, senderUserId, true);
        int groupType = chatGroup.groupType;
        // 如果接收消息（来自好友的单聊）的时候，解密错误(对应,jucoreADPT的-2)，
        if ((0 == groupType) && (-2 == cgm.aeskeyDecryptFlag)) {
            CMTracer.info("ReceiverEditTextMsg", "rsa decrypt failed . msgId = " + cgm.jucoreMsgId);
            // 通知发送方解密失败
            SendMsgUtil.sendSendFailedNotify(senderUserId, cgm.jucoreMsgId);
            return;
        }

        // Reusing the original row's id makes the update below overwrite that message rather than
        // add a new one.
        cgm.id = srcMessage.id;
        ChatGroupMessageTable.updateReceivedMessage(cgm, context, chatGroup.authorityId, groupType);
        // start-创建通知
        int authorityStatus = authorityState.status;
        // Statuses 0, 1 and -1 allow the callback; any other status updates the row silently.
        if (0 == authorityStatus || 1 == authorityStatus
                || -1 == authorityStatus) {

            if (0 == cgm.aeskeyDecryptFlag) {

                callback.newCmdMessage();

            }
        }
        // end-创建通知

        removeSplit(cgm.jucoreMsgId);

    }

    /**
     * Always caches the part first, so even a single-part message gets an entry in pendingSplits.
     */
    public boolean receiveSplit(MsgMeta meta, IncomingMessage message) {
        // 缓存分包，判断是否已收齐
        int splitCount = meta.splitCount;
        cacheSplit(meta, message);
        // For example, with splitCount 3 and parts at indexes 0 and 2, the map size is 2, so this
        // returns false; the part at index 1 makes it 3 and true.
        if (1 == splitCount) {
            return true;
        }
        // 收到所有分包
        if (isSplitComplete(meta)) {
            return true;
        }
        return false;
    }

    /**
     * 收到文本消息后立即写到缓存分包
     */
    public void cacheSplit(MsgMeta meta, IncomingMessage message) {
        long mainMsgID = meta.mainMsgID;
        int splitIndex = meta.splitIndex;
        // Creates the inner map on the first part and adds to it for later ones; a repeated split
        // index replaces the earlier part and does not raise the count.
        if (pendingSplits.containsKey(mainMsgID)) {
            putSplit(message, mainMsgID, splitIndex);
        } else {
            Map splitMap = new HashMap();
            splitMap.put(splitIndex, message);
            pendingSplits.put(mainMsgID, splitMap);
        }
    }

    public boolean isSplitComplete(MsgMeta meta) {
        int splitCount = meta.splitCount;
        long mainMsgID = meta.mainMsgID;
        // An entry always exists here because receiveSplit calls cacheSplit first; a splitCount of
        // 0 never matches, since the map already holds at least one part.
        Map splitMap = (HashMap) pendingSplits.get(mainMsgID);
        int currentSplitCount = splitMap.size();
        if (splitCount != currentSplitCount) {
            return false;
        }
        return true;
    }

    /**
     * 处理完成后移除缓存的分包
     */
    public void removeSplit(long mainMsgID) {
        // Does nothing when the key is absent.
        if (pendingSplits.containsKey(mainMsgID)) {
            pendingSplits.remove(mainMsgID);
        }
    }

    /**
     * 把一个后续的分包塞进缓存
     */
    public void putSplit(IncomingMessage message, long mainMsgID, int splitIndex) {
        // Needs an existing entry for mainMsgID; cacheSplit only calls this after checking
        // containsKey.
        Map splitMap = (HashMap) pendingSplits.get(mainMsgID);
        splitMap.put(splitIndex, message);
    }
}
