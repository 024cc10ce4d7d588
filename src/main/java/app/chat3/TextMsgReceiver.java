/*
 * Receives a new text message, which may arrive in several split parts. It checks the sender's
 * authority for direct or group chats and buffers parts in a static map until the message is
 * whole. It then builds the chat group and the message, saves it as a new row and records flags.
 * It also sets the delivery state from whether the app runs or the lock screen shows. A
 * new-message callback fires only for accepted senders, and gift messages may unlock a feature or
 * refresh the balance.
 */
package app.chat3;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.billing3.SkuMapper;
import app.core2.AppSession;
import app.core3.BroadcastActions;
import app.db2.ChatGroupMessageTable;
import app.group.ChatGroupMemberData;
import app.iap.PremiumSkus;
import app.premium.FeatureGate;
import app.util.AppStateUtil;
import app.util.CMTracer;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingGroupMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.IJucoreServiceCallback;
import ws.cysano.im.ui.chat.meta_model.MsgMeta;

/**
 * 1. 接收方收到一个分包，需要添加到处理队列
 * 2. 添加到处理队列，需要关联是哪个消息的，是第几个分包
 */
public class TextMsgReceiver {
    /**
     * The shared cache, keyed by main message id, with each value a map from split index to part;
     * every instance uses this same static map, separate from the one in the edit receiver.
     */
    public static Map pendingSplits = new HashMap();

    /**
     * Unlike the edit path, the split check comes first and a new row is saved; the online-message
     * broadcast goes out only once the message is complete.
     */
    public void handleTextMsg(Context context, IncomingMessage message, IJucoreServiceCallback callback, IncomingGroupMessage incomingGroupMsg) {
        long senderUserId = message.fromUser.userID;
        CMTracer.info("ReceiverTextMsg dealTextMsg+++++++++++++++++++++++++++++ sender user id", senderUserId + "");

        ChatAuthorityState authorityState = new ChatAuthorityState();
        authorityState.resolveFriendAuthority(senderUserId, context);

        MsgMeta meta = new MsgMeta(message.msg.pUTF8_Meta);
        int msgSubType = message.msg.msgSubType;
        if (30 == msgSubType) {
            authorityState.addFriendIfAbsent(senderUserId, meta.kexinId, context);

            // For subtype 30, authority -1 or 0 after adding the friend if absent rejects the
            // message before anything is cached.
            if (-1 == authorityState.authorityId || 0 == authorityState.authorityId) {
                CMTracer.info("ReceiverTextMsg", "initReceiveTextMsg authorityId = -1");
                return;
            }
        }
        CMTracer.info("Trace Msg", "receive msg in initReceiveTextMsg  jucoreMsgId = " + message.msg.msgId);

        if ((33 == msgSubType) || (31 == msgSubType) || (32 == msgSubType)) {
            meta.targetId = incomingGroupMsg.toGroupID;
            authorityState.resolveGroupAuthority(meta.targetId, context, msgSubType);

            // Only subtypes 31 and 32 need a usable group authority; 33 and a meta without a
            // version are still treated as described below.
            if ((31 == msgSubType) || (32 == msgSubType)) {
                if ((-1 == authorityState.authorityId) || (0 == authorityState.authorityId)) {
                    CMTracer.info("ReceiverTextMsg", "mix or circle chat authrorityId = -1");
                    return;
                }
            }
            // Returns before caching, so pendingSplits holds no parts of such a message.
            if (null == meta.version) {
                CMTracer.info("ReceiverTextMsg", "initReceiveTextMsg old circle");
                return;
            }
        }

        // For a partial multi-part message, this stores the part and returns; processing continues
        // only on the call that completes it.
        if (!receiveSplit(meta, message)) {
            return;
        }
        // 内容上接收齐全了
        ChatGroup chatGroup = null;
        long memberDataId = senderUserId;
        // Sent once per complete message, before the group is built.
        BroadcastActions.sendBroadcast(BroadcastActions.onlineMsg, context);
        // Maps the subtype to a group-type argument (30→0 with the sender as target, 33→1, 32→2,
        // 31→3); for 32 the sender is also added as a group member.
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

        // Any other subtype leaves chatGroup null; its cached parts are dropped here so later
        // dereferences are never reached.
        if (chatGroup == null) {
            removeSplit(meta.mainMsgID);
            return;
        }

        // A still-unresolved authority (-1) takes the group's stored authority.
        if (-1 == authorityState.authorityId) {
            authorityState.authorityId = chatGroup.authorityId;
        }

        ChatGroupMessage cgm = new ChatGroupMessage();
        cgm.compositeChatGroupMessage(meta, message, chatGroup, senderUserId, false);
        int groupType = chatGroup.groupType;
        // 如果接收消息（来自好友的单聊）的时候，解密错误(对应,jucoreADPT的-2)，
        if ((0 == groupType) && (-2 == cgm.aeskeyDecryptFlag)) {
            CMTracer.info("ReceiverTextMsg", "rsa decrypt failed . msgId = " + cgm.jucoreMsgId);
            // 通知发送方解密失败
            SendMsgUtil.sendSendFailedNotify(senderUserId, cgm.jucoreMsgId);
            removeSplit(meta.mainMsgID);
            return;
        }

        // The row id returned here is the key for every column update that follows.
        long id = ChatGroupMessageTable.saveMessage(cgm, context, chatGroup.authorityId, groupType);
        // Stores 1 in data8 when the message flag equals 16, otherwise 0.
        ChatGroupMessageTable.updateColumnById(context, id, (16 == message.msgFlag) ? 1 : 0, "data8");
        updateReceivedFlag(id, authorityState.status, cgm.jucoreMsgId, message.fromUser.userID, context);
        // start-创建通知
        int authorityStatus = authorityState.status;
        // Statuses 0, 1 and -1 trigger the callback, but only if decryption gave flag 0; status 2
        // marks the saved row with -2 in isReadedFlag and sends no callback.
        if ((0 == authorityStatus) || (1 == authorityStatus)
                || (-1 == authorityStatus)) {
            if (0 == cgm.aeskeyDecryptFlag) {
                callback.newMessage(cgm, chatGroup, null, message);
            }
        } else if (2 == authorityStatus) {
            // 忽略好友
            ChatGroupMessageTable.updateColumnById(context, id, -2, "isReadedFlag");
        }
        // end-创建通知

        removeSplit(cgm.jucoreMsgId);
        // Gift handling runs only for message type 6; gift type 1 turns the premium extension
        // feature on, queries purchases and updates the notice row, while types 2 to 6 only
        // request the balance again.
        if ((6 == cgm.messageType)) {
            switch (cgm.giftType) {
                case 1:
                    // 解锁高级扩展功能
                    FeatureGate.setFeature(true, context, "NewPremiunExtFeatursPurchase");
                    Jucore.getInstance().getClientInstance().QueryFriendProductPurchased(0L, 3, 6754958L, AppSession.getInstance().getMyProfileForLogin(true).userId, PremiumSkus.premiumFeatures);
                    SkuMapper skuMapper = new SkuMapper();
                    ChatGroupMessageTable.updateColumnForReceivedNotice(null, 1, "messageHigh", senderUserId, skuMapper.getPlanTier("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT"));
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    // 刷新余额
                    Jucore.getInstance().getBriveToInst().GetMyBalance(0L, 0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Caches the part before deciding, so a single-part message also gets an entry in the cache.
     */
    public boolean receiveSplit(MsgMeta meta, IncomingMessage message) {
        // 缓存分包，判断是否已收齐
        int splitCount = meta.splitCount;
        cacheSplit(meta, message);
        // For example, with splitCount 2, the first part leaves one entry and returns false; the
        // second makes the size 2 and returns true.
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
        // The first part creates the inner map; a later part with an index already present
        // replaces it and adds nothing to the count.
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
        // The entry is present because cacheSplit ran first; a splitCount of 0 never matches,
        // since at least one part is cached.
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
        // Removing an absent key is a no-op.
        if (pendingSplits.containsKey(mainMsgID)) {
            pendingSplits.remove(mainMsgID);
        }
    }

    /**
     * 把一个后续的分包塞进缓存
     */
    public void putSplit(IncomingMessage message, long mainMsgID, int splitIndex) {
        // Expects an inner map to exist for mainMsgID, as cacheSplit ensures.
        Map splitMap = (HashMap) pendingSplits.get(mainMsgID);
        splitMap.put(splitIndex, message);
    }

    /**
     * Sets receiverReceivedFlag: 2 for any status other than 0, 1 or -1; otherwise 1 when the app
     * is running or the lock screen is shown, and 0 after sending a delivery ack when neither is
     * true.
     */
    public void updateReceivedFlag(long id, int authorityStatus, long msgId, long userId, Context context) {
        boolean isAppRunning = AppStateUtil.isAppRunning(context, "ReceiverTextMsg");
        boolean lockout = AppStateUtil.isLockScreenShown();
        CMTracer.info("ReceiveTextMsg", "background = " + isAppRunning + " lockout=" + lockout + " isCurrentFriend=" + authorityStatus + " jucoreMsgId=" + msgId);
        // For example, status 0 with the app not running and no lock screen sends the ack and
        // stores 0; the same status while the lock screen shows stores 1 and sends no ack.
        if (isAppRunning || lockout) {
            if ((0 == authorityStatus) || (1 == authorityStatus)
                    || (-1 == authorityStatus)) {
                ChatGroupMessageTable.updateColumnById(context, id, 1, "receiverReceivedFlag");
            } else {
                ChatGroupMessageTable.updateColumnById(context, id, 2, "receiverReceivedFlag");
            }
        } else {
            if ((0 == authorityStatus) || (1 == authorityStatus)
                    || (-1 == authorityStatus)) {
                // 发送APP回执， 投递成功
                SendMsgUtil.sendDeliverAckConfirm(msgId, userId);
                ChatGroupMessageTable.updateColumnById(context, id, 0, "receiverReceivedFlag");
            } else {
                ChatGroupMessageTable.updateColumnById(context, id, 2, "receiverReceivedFlag");
            }
        }
    }
}
