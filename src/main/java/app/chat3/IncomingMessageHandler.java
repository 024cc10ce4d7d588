/*
 * Routes messages arriving from the messaging core to handlers chosen by message type and sub
 * type, and applies their effects to the local chat database, system notifications and UI.
 * dispatchMessage is the entry point. It switches on enumMsgType, hands the message to one of the
 * deal* methods or to a receiver class, and then confirms offline delivery when msgFlag is 16. The
 * file and voice handlers resolve the sender's or group's authority, find or create a ChatGroup
 * through buildChatGroupObject, save the message and queue a download task. The command handlers
 * parse a JSON meta array, then update, recall or delete stored messages and broadcast the
 * affected ids so open views drop stale entries.
 */
package app.chat3;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import app.chat.support.DateUtils2;
import app.chat.support.GroupMessageDeduper;

import app.util.AppStateUtil;
import app.util.CMTracer;
import app.util.HandlerRegistry;

import app.core2.AppSession;
import app.core3.BroadcastActions;
import app.db2.AlbumDataTable;
import app.db2.ChatGroupMessageTable;
import app.db2.ChatGroupTableOperation;
import app.group.ChatGroupMemberData;
import app.groupmsg.GroupMessageUtil;
import app.receiver.SaveRequestReceiver;
import app.receiver.SimpleSaveRequestReceiver;
import app.storage.DeletedMessageHandler;
import app.storage.GroupMessageDecryptor;
import app.storage.KeyInfo;
import app.storage.PendingKeySender;
import app.transfer.MessageSender;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingGroupMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupChatGroupMessage;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.IJucoreServiceCallback;
import ws.cysano.im.ui.chat.meta_model.FileMsgMeta;
import ws.cysano.im.ui.chat.meta_model.FileVoiceMsgMeta;
import ws.cysano.im.ui.chat.nativechat.DownloadAdapter;

/**
 * Has no fields and only static methods, so it keeps no state between messages; everything
 * persistent lives in the database tables and the AppSession singleton.
 */
public abstract class IncomingMessageHandler {

    // build a ChatGroup object to save single and groupChat message
    public static ChatGroup buildChatGroupObject(Context context, long chatterUid,
            int groupType, int authorityId, long chattedGroupOwnerId) {
        // The lookup key depends on groupType. Type 0 matches on id, type and authority, so one
        // chatter under two authorities gets two groups. Type 10 matches on id, type and owner.
        // Every other type matches on id and type only.
        ChatGroup cg = null;
        if (groupType == 0) {
            cg = ChatGroupTableOperation.getChatGroupByGroupIdTypeAuthority(context, chatterUid, groupType, authorityId);
        } else if (10 == groupType) {
            cg = ChatGroupTableOperation.getChatGroupByGroupIdTypeOwner(context,
                    chatterUid, chattedGroupOwnerId, groupType);
        } else {
            cg = ChatGroupTableOperation.getChatGroupByGroupIdAndType(context, chatterUid, groupType);
        }

        // if ChatGroup does not exist, create a ChatGroup object and save it
        if (cg == null) {
            // On a miss a new row is built and inserted, so callers always get a persisted group
            // back, never null.
            CMTracer.info("buildChatGroupObject", "cg create");
            cg = new ChatGroup();
            cg.groupType = groupType;
            // The id and owner are stored as decimal strings. The file and voice handlers parse
            // them back with Long.parseLong when they build download tasks.
            cg.groupId = "" + chatterUid;
            cg.authorityId = authorityId;
            cg.groupOwnerId = "" + chattedGroupOwnerId;
            // Default lock settings for a new group: type 10 gets level 3 with time 0, and every
            // other type gets level 1 with time 5.
            if (10 == groupType) {
                cg.lastLockLevel = 3;
                cg.lastLockTime = 0;
            } else {
                cg.lastLockLevel = 1;
                cg.lastLockTime = 5;
            }
            // The id returned by the insert is written back onto the object, so later saves and
            // updates can reference this row.
            cg.id = ChatGroupTableOperation.insertChatGroup(cg, context);
        } else {
            // For an existing one-to-one group with isReadAlertReceivedShow at 1, only the stored
            // data6 column is reset to "0". The field on the returned object is left as it was
            // loaded.
            if (groupType == 0 && 1 == cg.isReadAlertReceivedShow) {
                ChatGroupTableOperation.updateStringField(context, cg.id, "0", "data6");
            }
        }
        CMTracer.info("buildChatGroupObject", cg.toString());

        return cg;
    }

    /**
     * Keeps only the messages with requestSaveFlag 10 and a non-zero fileObjectId, then deletes
     * their rows by file object id in one call. Example: of three messages flagged 10, 10 and 0,
     * with file ids 7, 0 and 9, only the first is deleted.
     */
    public static void collectFileMessages(ArrayList<ChatGroupMessage> allCgmList) {
        // to delete request save messages.
        ArrayList<ChatGroupMessage> fileMessageList = new ArrayList<ChatGroupMessage>();

        for (ChatGroupMessage cgm : allCgmList) {
            if (10 == cgm.requestSaveFlag && 0 != cgm.fileObjectId) {
                fileMessageList.add(cgm);
            }
        }
        // Skips the database call when nothing qualified.
        if (fileMessageList.size() > 0) {
            ChatGroupMessageTable.deleteByFileObjectIds(fileMessageList);
        }
    }

    /**
     * Handles transfer commands: cancel download and deliver confirm.
     */
    public static void dealTransferCmd(int msgSubType, IncomingMessage inMsg, Context activity,
            IJucoreServiceCallback serviceCallback) {
        // The sender must be a known friend. Messages from unknown users are dropped before the
        // meta is even parsed.
        long sndId = inMsg.fromUser.userID;
        Friend friend = AppSession.getInstance().getOwnedFriends().getByUserId(sndId);
        if (friend == null) {
            CMTracer.info("MsgInManage", "#################dealSubType friend is NULL");
            return;
        }
        // The friend's authority scopes the own-message lookup in sub type 51.
        int kexinId = friend.authorityId;

        JSONArray jaMeta = null;
        try {
            // The meta bytes are decoded with the platform default charset, which is UTF-8 on
            // Android. Malformed JSON ends the handler after printing the stack trace, with no
            // callback.
            jaMeta = new JSONArray(new String(inMsg.msg.pUTF8_Meta));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        switch (msgSubType) {
            case 50:
                DownloadAdapter dAdapter = new DownloadAdapter();
                // Sub type 50 expects meta laid out as [count, [id, id, ...]]. optInt returns 0
                // for a missing count, which skips the whole branch.
                int vfileOIDNum = jaMeta.optInt(0);
                ArrayList<String> idList = new ArrayList<String>();
                if (vfileOIDNum > 0) {
                    JSONArray objArr = jaMeta.optJSONArray(1);
                    // The loop runs over the smaller of the declared count and the real array
                    // length. A count of 3 with a two-element array runs twice, and a missing
                    // array runs zero times.
                    int objCount = (objArr == null) ? 0 : Math.min(vfileOIDNum, objArr.length());
                    for (int i = 0; i < objCount; i++) {
                        String objIdStr = objArr.optString(i);
                        long tmpFileObjId;
                        try {
                            // A non-numeric id is logged and skipped, so one bad entry does not
                            // stop the others from being cancelled.
                            tmpFileObjId = Long.parseLong(objIdStr);
                        } catch (NumberFormatException e) {
                            CMTracer.info("MsgInManage", "invalid fileObjectId = " + objIdStr);
                            continue;
                        }
                        // Only positive ids cancel a download and are queued for deletion. Entries
                        // such as "0" or "-5" are ignored.
                        if (tmpFileObjId > 0) {
                            dAdapter.compositCancelDownloadTask(tmpFileObjId);
                            idList.add(objIdStr);
                        }
                    }
                    if (idList.size() > 0) {
                        // The rows are deleted by their fileObjectId column for this sender. The
                        // callback then reports -1 once, however many ids were removed.
                        ChatGroupMessageTable.deleteMessagesByIdList(idList, "fileObjectId", sndId, activity);
                        serviceCallback.newCmdMessageNumsChange(-1);
                    }
                }
                break;

            case 51: {
                // Sub type 51 reads the message id from meta index 0, or 0 if it is absent. Only a
                // message this user sent, matched under the sender's authority, is marked with
                // deliverConfirm 1.
                long jcMsgId = jaMeta.optLong(0);
                ChatGroupMessage cgm = ChatGroupMessageTable.getSelfMessageByMsgIdWithSize(activity,
                        jcMsgId, kexinId);
                CMTracer.info("enumMSGSubType_TransferCmd_Deliverconfirm", " msgId=" + jcMsgId);
                if (cgm != null) {
                    CMTracer.info("enumMSGSubType_TransferCmd_Deliverconfirm", " msgId=" + jcMsgId + " cgm=" + cgm);
                    int lockLevel = cgm.lockLevel;
                    ChatGroupMessageTable.updateColumnById(activity, cgm.id,
                            1L, "deliverConfirm");
                    serviceCallback.newCmdMessage();
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Handles read flag and batch commands.
     */
    public static void dealReadFlagMsg(int msgSubType, IncomingMessage inMsg, Context activity,
            IJucoreServiceCallback serviceCallback) {
        // A parse failure returns before any sub type is examined, so a bad meta has no effect.
        JSONArray jaMeta = null;
        try {
            jaMeta = new JSONArray(new String(inMsg.msg.pUTF8_Meta));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        long sndId = inMsg.fromUser.userID;

        switch (msgSubType) {
            case 2:
                // Unlike the other handlers, the read receipt takes its message id from meta index
                // 1, not index 0.
                long jMsgId = jaMeta.optLong(1);
                CMTracer.info("MsgInManage ReadFlag", "msgId = " + jMsgId + " userId = "
                        + sndId);
                GroupMessageDeduper deduper = new GroupMessageDeduper();
                // When the deduper reports this message and sender pair as a duplicate, nothing
                // below runs: no count increment, no lock time and no callback.
                if (!deduper.isDuplicateGroupMessage(activity, jMsgId, sndId)) {
                    ChatGroupMessageTable.incrementReadCount(activity, jMsgId, 4);

                    // 处理自动锁
                    ChatGroupMessage msgSelfUpdate = ChatGroupMessageTable.getSelfMessageByMsgId(activity,
                            jMsgId);
                    // Only own messages with lockLevel 1 get a lock begin time, taken from the
                    // device clock in Unix seconds. The read time saved next comes from the
                    // message timestamp instead.
                    if (msgSelfUpdate != null
                            && 1 == msgSelfUpdate.lockLevel) {
                        CMTracer.info("update LockBeginTime :::: msgId ==============", " msgId=" + jMsgId);
                        ChatGroupMessageTable.updateLockBeginTimeForSelf(activity, jMsgId,
                                DateUtils2.nowUnixSeconds());
                    }

                    // 保存绝对接收时间
                    ChatGroupMessageTable.updateColumnForSelfMsg(activity, jMsgId,
                            DateUtils2.formatUnixDateTime(inMsg.msgTimestamp), "senderReceivedReceiverReadTime");
                    // serviceCallback is null-checked here, while some other branches in this
                    // class call it directly.
                    if (serviceCallback != null) {
                        serviceCallback.newCmdMessage();
                    }
                }
                break;
            case 9:
                // The batch path receives msgFlag so it can leave notifications alone for offline
                // messages.
                dealBatchMessages(jaMeta, sndId, activity, serviceCallback, inMsg.msgFlag);
                break;

            default:
                break;
        }
    }

    /**
     * Sub type 34 passes the raw meta to GroupMessageDecryptor and asks it to decrypt and send a
     * key, given the sender and the current user id. Sub type 35 has PendingKeySender send a key
     * message to the sender. Any other sub type does nothing.
     */
    public static void dealSpecialCmd(int msgSubType, IncomingMessage inMsg, Context activity,
            IJucoreServiceCallback serviceCallback) {
        switch (msgSubType) {
            case 34: {
                GroupMessageDecryptor decryptor = new GroupMessageDecryptor(inMsg.msg.pUTF8_Meta);
                decryptor.decryptAndSendKey(
                        inMsg.fromUser.userID,
                        activity,
                        AppSession.getInstance().getCurrentUserId());
            }
            break;
            case 35: {
                PendingKeySender sender = new PendingKeySender(inMsg.msg.pUTF8_Meta);
                sender.sendKeyMessage(inMsg.fromUser.userID, activity);
            }
            break;
            default:
                break;
        }
    }

    /**
     * A fresh receiver is created for each message, so no state carries over between calls.
     */
    public static void dealRelayMsgB(Context activity, IncomingMessage inMsg,
            IJucoreServiceCallback serviceCallback) {
        SimpleSaveRequestReceiver receiver = new SimpleSaveRequestReceiver();
        receiver.handleRequest(activity, inMsg, serviceCallback);
    }

    /**
     * Same pattern as dealRelayMsgB, but with SaveRequestReceiver for the other set of message
     * types.
     */
    public static void dealRelayMsgA(Context activity, IncomingMessage inMsg,
            IJucoreServiceCallback serviceCallback) {
        SaveRequestReceiver receiver = new SaveRequestReceiver();
        receiver.handleRequest(activity, inMsg, serviceCallback);
    }

    /**
     * All group chat handling lives in GroupMessageReceiver. This method passes the extra group
     * payload through unchanged.
     */
    public static void dealGroupMessage(Context activity, IncomingMessage inMsg,
            IJucoreServiceCallback serviceCallback, IncomingGroupMessage incomingGroupMessage) {
        new GroupMessageReceiver().handleMessage(activity, inMsg, serviceCallback, incomingGroupMessage);
    }

    public static void dealFileMsg(Context activity, IncomingMessage inMsg,
            IJucoreServiceCallback serviceCallback) {

        ChatGroup chatGroup = null;
        long chatterUid = 0;

        long sndId = inMsg.fromUser.userID;
        CMTracer.info("MsgInManage dealFileMsg+++++++++++++++++++++++++++++ sender user id", "" + sndId);
        // Starts from the sender's friend authority. Both authorityId and status on this object
        // are read again after the message is saved.
        ChatAuthorityState authorityState = new ChatAuthorityState();
        authorityState.resolveFriendAuthority(sndId, activity);

        // chatType from the parsed meta selects the path: 0 is one-to-one, and 1, 2 and 3 are
        // kinds of group chat handled below.
        FileMsgMeta metaFileMsg = new FileMsgMeta(inMsg.msg.pUTF8_Meta);
        int chatType = metaFileMsg.chatType;

        // For one-to-one messages the sender is added as a friend if missing, then an authority of
        // -1 or 0 drops the message unsaved.
        if (chatType == 0) {
            authorityState.addFriendIfAbsent(sndId, metaFileMsg.publidUsrID, activity);
            if (-1 == authorityState.authorityId || authorityState.authorityId == 0) {
                CMTracer.info("MsgInManage", "dealFileMsg authorityId = -1");
                return;
            }
        }
        // Types 2 and 3 replace the friend authority with the group's, asking with 31 for type 3
        // and 32 for type 2. Type 1 keeps the sender's friend authority.
        if (1 == chatType || 3 == chatType || 2 == chatType) {
            if (3 == chatType || 2 == chatType) {
                // A zero groupId falls back to targetID. Example: groupId 0 with targetID 777
                // gives 777, and the group authority is then looked up for 777.
                if (metaFileMsg.groupId == 0) {
                    metaFileMsg.groupId = metaFileMsg.targetID;
                }

                authorityState.resolveGroupAuthority(
                        metaFileMsg.groupId,
                        activity,
                        3 == chatType ? 31 : 32);
                if (-1 == authorityState.authorityId || authorityState.authorityId == 0) {
                    CMTracer.info("MsgInManage", "mix or circle chat authrorityId = -1");
                    return;
                }
            }
            // Group messages with a null version are logged and dropped without being saved.
            if (null == metaFileMsg.version) {
                CMTracer.info("MsgInManage", "dealFileMsg old circle");
                return;
            }
        }

        switch (chatType) {
            case 0: {
                // In one-to-one chat the sender id is used as both the group id and the owner id.
                chatterUid = sndId;
                chatGroup = buildChatGroupObject(activity,
                        chatterUid,
                        chatType,
                        authorityState.authorityId,
                        chatterUid);
            }
            break;

            case 1: {
                // Type 1 keys the group by the meta's groupId and records the sender as owner.
                chatterUid = metaFileMsg.groupId;
                chatGroup = buildChatGroupObject(activity, chatterUid, 1,
                        authorityState.authorityId,
                        sndId);
            }
            break;

            case 2: {
                if (metaFileMsg.groupId == 0) {
                    metaFileMsg.groupId = metaFileMsg.targetID;
                }
                chatterUid = metaFileMsg.groupId;

                chatGroup = buildChatGroupObject(activity, chatterUid, 2,
                        authorityState.authorityId,
                        sndId);
                // The sender is recorded as a member of this group together with the public user
                // id from the meta.
                ChatGroupMemberData memData = new ChatGroupMemberData();
                memData.saveMember(
                        chatGroup,
                        sndId,
                        metaFileMsg.publidUsrID);
            }
            break;

            case 3: {
                if (metaFileMsg.groupId == 0) {
                    metaFileMsg.groupId = metaFileMsg.targetID;
                }
                chatterUid = metaFileMsg.groupId;
                // The circle's owner id is resolved from the sender through the authority state
                // rather than taken from the sender id directly.
                long circleOwnerId = authorityState.resolveEffectiveUserId(sndId);

                chatGroup = buildChatGroupObject(activity,
                        chatterUid,
                        3,
                        authorityState.authorityId,
                        circleOwnerId);
            }
            break;

            default:
                // An unrecognised chat type returns here, so nothing is saved and no task is
                // queued.
                return;
        }
        // Only type 1 can reach here with -1, since types 0, 2 and 3 returned on -1 above and
        // unlisted types returned in the switch. In that case the group's stored authority is used.
        if (-1 == authorityState.authorityId) {
            authorityState.authorityId = chatGroup.authorityId;
        }

        // save file msg to DB
        ChatGroupMessage chatMessage = new ChatGroupMessage();
        // Fills the new message from the meta, the raw message, the resolved group and the sender.
        // This includes aeskeyDecryptFlag, which is checked next.
        chatMessage.compositeChatGroupMessage(metaFileMsg, inMsg, chatGroup, sndId);

        // Only one-to-one messages are rejected on a failed key decryption (flag -1). The failure
        // is logged and reported, and nothing is written. Group messages are saved either way.
        if (0 == chatGroup.groupType &&
                -1 == chatMessage.aeskeyDecryptFlag) {
            CMTracer.info("MsgInManage", "aes decrypt failed . msgId = " + inMsg.msg.msgId);
            Logger.reportDecryptFailed(sndId, inMsg.msg.msgId);
            return;
        }
        // The returned row id is used for the data8 update, the download task and the isReadedFlag
        // write below.
        long msgId = ChatGroupMessageTable.saveMessage(
                chatMessage,
                activity,
                chatGroup.authorityId,
                chatGroup.groupType);
        // data8 records whether this arrived as an offline message: 1 when msgFlag is 16,
        // otherwise 0.
        ChatGroupMessageTable.updateColumnById(activity, msgId,
                (16L == inMsg.msgFlag) ? 1L : 0L,
                "data8");
        // add to download adapter
        switch (authorityState.status) {
            // For status 0, 1 or -1 the download is queued and the callback announces a new
            // message, passing null for the adapter. Any status not listed leaves a saved row with
            // no task.
            case 0:
            case 1:
            case -1: {
                DownloadAdapter dAdapter = new DownloadAdapter();
                // The row id is narrowed to int, and the group owner and id strings written by
                // buildChatGroupObject are parsed back to longs.
                dAdapter.compositTask(chatMessage.message, (int) msgId,
                        Long.parseLong(chatGroup.groupOwnerId),
                        Long.parseLong(chatGroup.groupId),
                        sndId,
                        metaFileMsg.objectID,
                        metaFileMsg.thumbnailLength,
                        metaFileMsg.totalLength,
                        chatGroup.groupType,
                        authorityState.authorityId,
                        chatMessage.messageType,
                        chatMessage.lockLevel,
                        chatMessage.jucoreMsgId,
                        chatMessage.chatterName);
                serviceCallback.newMessage(chatMessage, chatGroup, null, inMsg);
            }
                break;
            // For status 2 the task is queued but no newMessage callback is made. Instead the
            // row's isReadedFlag is set to -2.
            case 2: {
                DownloadAdapter dAdapter = new DownloadAdapter();
                dAdapter.compositTask(chatMessage.message, (int) msgId,
                        Long.parseLong(chatGroup.groupOwnerId),
                        Long.parseLong(chatGroup.groupId),
                        sndId,
                        metaFileMsg.objectID,
                        metaFileMsg.thumbnailLength,
                        metaFileMsg.totalLength,
                        chatGroup.groupType,
                        authorityState.authorityId,
                        chatMessage.messageType,
                        chatMessage.lockLevel,
                        chatMessage.jucoreMsgId,
                        chatMessage.chatterName);
                ChatGroupMessageTable.updateColumnById(activity, msgId, -2L, "isReadedFlag");
            }
                break;
        }
    }

    /**
     * Acts only on save-request messages (flag 10). Rows matching the file object id are deleted
     * only when a joined message for that id exists.
     */
    public static void deleteSavedFile(ChatGroupMessage msg) {

        // 如果是存储请求/存储提醒 直接删除database里的消息
        if (10 == msg.requestSaveFlag) {
            if (ChatGroupMessageTable.getJoinedMessageByFileObjectId(msg.fileObjectId) != null) {
                ChatGroupMessageTable.deleteMessageByFileObjectIdAndReceiver(msg.fileObjectId);
            }
        }
    }

    /**
     * Processes a batch of message ids sent by a peer.
     */
    public static void dealBatchMessages(JSONArray jaMeta, long sndId,
            Context activity,
            IJucoreServiceCallback serviceCallback,
            long msgFlag) {
        // An empty meta array does nothing, not even the count callback.
        if (jaMeta.length() > 0) {
            ArrayList<String> unreadMsgJucoreIdList = new ArrayList<String>();
            ArrayList<String> readedMsgJucoreIdList = new ArrayList<String>();
            ArrayList<ChatGroupMessage> allCgmList = new ArrayList<ChatGroupMessage>();

            // The meta holds message ids. Only rows this user received from the sender are
            // returned.
            ArrayList<ChatGroupMessage> lstcgm = ChatGroupMessageTable.getMessagesByMsgIdsForReceiver(activity,
                    jaMeta,
                    sndId);

            // Both arrays are sized to the result list. A null entry leaves its slots at 0 in
            // both, and those zeros are still broadcast and passed to the album delete.
            long[] msgJuCoreIdArray = new long[lstcgm.size()];
            long[] msgIdArray = new long[lstcgm.size()];

            for (int i = 0; i < lstcgm.size(); i++) {
                ChatGroupMessage cgm = lstcgm.get(i);
                if (null != cgm) {
                    msgJuCoreIdArray[i] = cgm.jucoreMsgId;
                    // Offline messages (flag 16) skip notification cancelling. Any other flag
                    // clears the notification of an unread incoming message before the row
                    // changes.
                    if (msgFlag != 16L) {
                        IncomingMessageHandler.cancelMessageNotification(msgJuCoreIdArray[i], cgm, activity);
                    }
                    msgIdArray[i] = (cgm.id);

                    // The stored read flag picks the fate: rows with -2 are marked recalled, and
                    // all others are deleted outright.
                    if (-2 == cgm.isReadedFlag) {
                        readedMsgJucoreIdList.add(String.valueOf(msgJuCoreIdArray[i]));
                    } else {
                        unreadMsgJucoreIdList.add(String.valueOf(msgJuCoreIdArray[i]));
                    }
                    allCgmList.add(cgm);
                }
            }

            // Save-request file rows go first, while allCgmList still holds their file object ids.
            collectFileMessages(allCgmList);

            ChatGroupMessageTable.deleteMessagesByMsgIdList(unreadMsgJucoreIdList, "" + sndId, activity);
            ChatGroupMessageTable.markRecalledByMsgIds(readedMsgJucoreIdList, "" + sndId, activity);

            // The whole collected list is synced regardless of which of the two paths each message
            // took.
            GroupMessageUtil.syncGroupMessages(allCgmList);

            // Album entries are keyed by messaging core id, not by row id.
            for (int i = 0; i < msgJuCoreIdArray.length; i++) {
                AlbumDataTable.deleteByMsgId(msgJuCoreIdArray[i], activity);
            }

            // After a UI refresh, two broadcasts follow on the same action and key: one with the
            // local row ids and one with the messaging core ids, so receivers keyed by either can
            // match.
            sendUiRefresh();
            notifyMsgIdsChanged(msgIdArray, activity);
            notifyMsgIdsChanged(msgJuCoreIdArray, activity);

            // The count change is the number of ids requested, not rows found. Five ids in the
            // meta with three matches still reports 5.
            serviceCallback.newCmdMessageNumsChange(jaMeta.length());
        }
    }

    /**
     * Handles text command sub types sent by a friend.
     */
    public static void dealTextSubType(int msgSubType, IncomingMessage inMsg, Context activity,
            IJucoreServiceCallback serviceCallback) {

        // The sender must be a known friend, because its authority scopes the lookups in sub types
        // 1, 6 and 10.
        long sndId = inMsg.fromUser.userID;
        Friend friend = AppSession.getInstance().getOwnedFriends().getByUserId(sndId);
        if (friend == null) {
            CMTracer.info("MsgInManage", "dealSubType friend is NULL");
            return;
        }
        int kexinId = friend.authorityId;

        JSONArray jaMeta = null;
        try {
            // An unparseable meta ends the handler, so sub types that ignore the meta are dropped
            // too.
            jaMeta = new JSONArray(new String(inMsg.msg.pUTF8_Meta));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        switch (msgSubType) {
            case 1: {
                // Sub type 1 marks one of this user's sent messages with deliverConfirm 1, matched
                // by message id under the friend's authority.
                long jcMsgId = jaMeta.optLong(0);
                ChatGroupMessage cgm = ChatGroupMessageTable.getSelfMessageByMsgIdWithSize(activity, jcMsgId, kexinId);
                CMTracer.info("enumMSGSubType_TextCmd_deliverConfirm", " msgId=" + jcMsgId);
                if (cgm != null) {
                    CMTracer.info("enumMSGSubType_TextCmd_deliverConfirm", " msgId=" + jcMsgId + " cgm=" + cgm);
                    int lockLevel = cgm.lockLevel;
                    ChatGroupMessageTable.updateColumnById(activity, cgm.id,
                            1L, "deliverConfirm");

                    // Only lock levels 0 and 3 also get a sender received time, formatted from the
                    // incoming message timestamp.
                    if (cgm.lockLevel == 0
                            || cgm.lockLevel == 3) {
                        ChatGroupMessageTable.updateStringColumnById(activity, cgm.id,
                                DateUtils2.formatUnixDateTime(inMsg.msgTimestamp), "senderReceivedTime");
                    }
                    if (serviceCallback != null) {
                        serviceCallback.newCmdMessage();
                    }
                }
                break;
            }
            case 6: {
                // Sub type 6 removes a single message, matched by message id, authority and sender
                // id string.
                long jMsgId = jaMeta.optLong(0);
                ChatGroupMessage msgSelf = ChatGroupMessageTable.getMessageByMsgIdAndKexin(activity, jMsgId,
                        kexinId, "" + sndId);
                if (msgSelf != null) {
                    // The notification must be cancelled before the row is removed, because
                    // cancelMessageNotification reads the joined message from the table.
                    cancelMessageNotification(jMsgId, msgSelf, activity);
                    // As in the batch path, a read flag of -2 marks the row recalled and deletes
                    // its photo, while any other value deletes both the message and its photo.
                    if (-2 == msgSelf.isReadedFlag) {
                        ChatGroupMessageTable.markRecalledAndDeletePhoto(msgSelf, activity);
                    } else {
                        ChatGroupMessageTable.deleteMessageAndPhoto(msgSelf, activity);
                    }
                    deleteSavedFile(msgSelf);
                    serviceCallback.newCmdMessageNumsChange(-1);
                    sendUiRefresh();
                    notifyMsgIdsChanged(new long[] { msgSelf.id }, activity);
                }
                // The messaging core id is broadcast and reported even when no local row matched,
                // so file views can still drop the entry.
                notifyJucoreMsgIds(new String[] { "" + jMsgId }, activity);
                Logger.reportMessageDeleted(inMsg.fromUser.userID, jMsgId);
            }
                break;
            // batch delete
            case 8:
                // Sub type 8 leaves parsing and deletion of the whole id list to
                // DeletedMessageHandler, then signals one command message.
                DeletedMessageHandler messageHandler = new DeletedMessageHandler();
                messageHandler.deleteMessages(jaMeta, activity);
                serviceCallback.newCmdMessage();
                break;
            case 14:
                // Sub type 14 passes the same inputs as the batch path, including msgFlag, to
                // GroupMessageSync.
                GroupMessageSync sync = new GroupMessageSync();
                sync.syncGroupMessages(jaMeta, sndId, activity, serviceCallback, inMsg.msgFlag);
                break;
            case 10: {
                // Sub type 10 resets isReadedFlag to 0, and only on a message this user sent
                // (isSelf 1).
                long jMsgId = jaMeta.optLong(0);
                ChatGroupMessage msgSelf = ChatGroupMessageTable.getSelfMessageByMsgIdWithSize(activity,
                        jMsgId, kexinId);
                if (msgSelf != null && 1 == msgSelf.isSelf) {
                    CMTracer.info("MsgInManage", "enumMSGSubType_TextCmd_NotifySenderSendFailed msgId = " + jMsgId);
                    ChatGroupMessageTable.updateColumnById(activity, msgSelf.id,
                            0L, "isReadedFlag");
                    serviceCallback.newCmdMessage();
                }
            }
                break;
            case 0: {
                // Sub type 0 acts only when meta index 0 equals "3_2_0" and a callback exists. It
                // then signals a command message for the sender with 0. Sub types without a case
                // are ignored.
                if ("3_2_0".equals(jaMeta.optString(0)) && serviceCallback != null) {
                    serviceCallback.newCmdMessage(sndId, 0);
                }
            }
                break;
        }
    }

    /**
     * Posts a Message with what 7 to the handler registered under key 140 in HandlerRegistry.
     */
    public static void sendUiRefresh() {
        Message message = new Message();
        message.what = 7;
        HandlerRegistry.sendMessage(140, message);
    }

    /**
     * Sends the deleteCircle broadcast with the circle id under the key "circleId".
     */
    public static void openCircleScreen(long circleId, Context context) {
        Bundle bundle = new Bundle();
        bundle.putLong("circleId", circleId);
        BroadcastActions.sendBroadcastWithBundle(BroadcastActions.deleteCircle, context, bundle);
    }

    /**
     * notify the gallery to delete item
     *
     * @param msIdArray
     * @param activity
     */
    public static void notifyMsgIdsChanged(long[] msIdArray, Context activity) {
        // The row ids travel as a long array under "msgIdArray" on the deleteFileByMsgId action.
        Bundle bundle = new Bundle();
        bundle.putLongArray("msgIdArray", msIdArray);
        BroadcastActions.sendBroadcastWithBundle(BroadcastActions.deleteFileByMsgId, activity, bundle);
    }

    /**
     * The string array is put as a Serializable under "jucoreMsgIdStringArray" on the deleteFile
     * action, separate from the row-id broadcast.
     */
    public static void notifyJucoreMsgIds(String[] idsStrList, Context activity) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("jucoreMsgIdStringArray", idsStrList);
        BroadcastActions.sendBroadcastWithBundle(BroadcastActions.deleteFile, activity, bundle);
    }

    /**
     * kexinId is stored as a string and parsed here, so a non-numeric value throws before any
     * lookup.
     */
    public static void cancelMessageNotification(long jucoreMsgId, ChatGroupMessage chatMsg, Context context) {
        ChatGroupChatGroupMessage msgAndCg = ChatGroupMessageTable.getJoinedMessageByMsgIdAndKexinId(
                jucoreMsgId, Long.parseLong(chatMsg.kexinId));
        // A notification is cancelled only for an incoming message (isSelf 0) whose read flag is
        // -2 and whose joined row still exists.
        if (null != msgAndCg && 0 == chatMsg.isSelf
                && -2 == chatMsg.isReadedFlag) {
            cancelGroupNotification(msgAndCg.cg, context);
        }
    }

    public static void cancelGroupNotification(ChatGroup cg, Context context) {
        // Groups of type 9 never have notifications cancelled here.
        if (9 != cg.groupType) {
            AppSession appSession = AppSession.getInstance();
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            long toBeCancelId = 0;
            try {
                // A non-numeric groupId is logged and the method returns without cancelling
                // anything.
                toBeCancelId = Long.parseLong(cg.groupId);
            } catch (NumberFormatException e) {
                CMTracer.info("MsgInManage", "NumberFormatException = " + cg.groupId);
                return;
            }
            // For one-to-one chats the groupId is a user id, and the friend's kID is used as the
            // notification id. If no friend matches, nothing is cancelled.
            if (cg.groupType == 0) {
                Friend f = appSession.getOwnedFriends().getByUserId(toBeCancelId);
                if (f != null) {
                    notificationManager.cancel((int) f.kID);
                }
            } else {
                // For other groups the id is first narrowed to int and then made positive. "-42"
                // gives 42, and "4294967297" narrows to 1 and gives 1.
                toBeCancelId = Math.abs((int) toBeCancelId);
                notificationManager.cancel((int) toBeCancelId);
            }
        }
    }

    public static void dealVoiceMsg(Context activity, IncomingMessage inMsg, IJucoreServiceCallback serviceCallback) {
        long sndId = inMsg.fromUser.userID;
        CMTracer.info("MsgInManage dealVoiceMsg+++++++++++++++++++++++++++++ sender user id", "" + sndId);
        ChatGroup chatGroup = null;
        long chatterUid = 0;
        // Follows the dealFileMsg flow with voice metadata, but has no decryption-failure check.
        ChatAuthorityState authorityState = new ChatAuthorityState();
        authorityState.resolveFriendAuthority(sndId, activity);

        // The voice meta supplies the same fields as the file meta: chat type, group and target
        // ids, public user id, version, object id and lengths.
        FileVoiceMsgMeta metaFileMsg = new FileVoiceMsgMeta(inMsg.msg.pUTF8_Meta);

        int chatType = metaFileMsg.chatType;
        // One-to-one voice messages are dropped when the friend authority is -1 or 0, after the
        // sender is added as a friend if missing.
        if (chatType == 0) {
            authorityState.addFriendIfAbsent(sndId, metaFileMsg.publidUsrID, activity);
            if (-1 == authorityState.authorityId || authorityState.authorityId == 0) {
                CMTracer.info("MsgInManage", "authorityId = -1");
                return;
            }
        }
        // Types 2 and 3 switch to group authority, asking with 31 or 32, and fall back from a zero
        // groupId to targetID. Groups of types 1 to 3 with a null version are dropped, this time
        // without logging.
        if (1 == chatType || 3 == chatType || 2 == chatType) {
            if (3 == chatType || 2 == chatType) {
                if (metaFileMsg.groupId == 0) {
                    metaFileMsg.groupId = metaFileMsg.targetID;
                }

                authorityState.resolveGroupAuthority(
                        metaFileMsg.groupId,
                        activity,
                        3 == chatType ? 31 : 32);
                if (-1 == authorityState.authorityId || authorityState.authorityId == 0) {
                    CMTracer.info("MsgInManage", "mix or circle chat authrorityId = -1");
                    return;
                }
            }
            if (null == metaFileMsg.version) {
                return;
            }
        }

        // The group is resolved per type exactly as in dealFileMsg: the sender for type 0, the
        // meta groupId for 1 to 3, a saved membership for type 2 and a resolved owner for type 3.
        switch (chatType) {
            case 0: {
                chatterUid = sndId;
                chatGroup = buildChatGroupObject(activity,
                        chatterUid,
                        chatType,
                        authorityState.authorityId,
                        chatterUid);
            }
                break;
            case 1: {
                chatterUid = metaFileMsg.groupId;
                chatGroup = buildChatGroupObject(activity,
                        chatterUid,
                        1,
                        authorityState.authorityId,
                        sndId);
            }
                break;
            case 2: {
                if (metaFileMsg.groupId == 0) {
                    metaFileMsg.groupId = metaFileMsg.targetID;
                }
                chatterUid = metaFileMsg.groupId;
                chatGroup = buildChatGroupObject(activity,
                        chatterUid,
                        2,
                        authorityState.authorityId,
                        sndId);
                ChatGroupMemberData memData = new ChatGroupMemberData();
                memData.saveMember(
                        chatGroup,
                        sndId,
                        metaFileMsg.publidUsrID);
            }
                break;
            case 3: {
                if (metaFileMsg.groupId == 0) {
                    metaFileMsg.groupId = metaFileMsg.targetID;
                }
                chatterUid = metaFileMsg.groupId;
                long circleOwnerId = authorityState.resolveEffectiveUserId(sndId);

                chatGroup = buildChatGroupObject(activity,
                        chatterUid,
                        3,
                        authorityState.authorityId,
                        circleOwnerId);
            }
                break;
        }

        // As in dealFileMsg, a remaining -1 authority is replaced by the group's stored authority
        // before it goes into the download task.
        if (-1 == authorityState.authorityId) {
            authorityState.authorityId = chatGroup.authorityId;
        }
        // save file msg to DB
        ChatGroupMessage chatMessage = new ChatGroupMessage();

        chatMessage.compositeChatGroupMessage(metaFileMsg, inMsg, chatGroup, sndId);
        long msgId = ChatGroupMessageTable.saveMessage(
                chatMessage,
                activity,
                chatGroup.authorityId,
                chatGroup.groupType);
        // data8 flags offline delivery (msgFlag 16) exactly as in the file path.
        ChatGroupMessageTable.updateColumnById(activity, msgId,
                (16L == inMsg.msgFlag) ? 1L : 0L,
                "data8");
        // add to download adapter
        switch (authorityState.status) {
            case 0:
            case 1:
            case -1:
            {
                DownloadAdapter dAdapter = new DownloadAdapter();
                dAdapter.compositVoiceTask(chatMessage.message, (int) msgId,
                        Long.parseLong(chatGroup.groupOwnerId),
                        Long.parseLong(chatGroup.groupId),
                        sndId,
                        metaFileMsg.objectID,
                        metaFileMsg.thumbnailLength,
                        metaFileMsg.totalLength,
                        chatGroup.groupType,
                        authorityState.authorityId,
                        chatMessage.messageType,
                        chatMessage.lockLevel,
                        chatMessage.jucoreMsgId,
                        chatMessage.chatterName);
                // Unlike the file path, the adapter holding the voice task is passed to newMessage
                // so the callback can use it.
                serviceCallback.newMessage(chatMessage, chatGroup, dAdapter, inMsg);
            }
                break;
            case 2:
            {
                DownloadAdapter dAdapter = new DownloadAdapter();
                dAdapter.compositVoiceTask(chatMessage.message, (int) msgId,
                        Long.parseLong(chatGroup.groupOwnerId),
                        Long.parseLong(chatGroup.groupId),
                        sndId,
                        metaFileMsg.objectID,
                        metaFileMsg.thumbnailLength,
                        metaFileMsg.totalLength,
                        chatGroup.groupType,
                        authorityState.authorityId,
                        chatMessage.messageType,
                        chatMessage.lockLevel,
                        chatMessage.jucoreMsgId,
                        chatMessage.chatterName);
                // For status 2 the voice task is added to the download queue immediately on
                // receipt, and the row's isReadedFlag is set to -2.
                dAdapter.addVoiceTaskToDownloadTaskOnReceive();
                ChatGroupMessageTable.updateColumnById(activity, msgId, -2L, "isReadedFlag");
            }
                break;
        }
    }

    public static void dealVoiceEndMsg(Context activity, IncomingMessage inMsg,
            IJucoreServiceCallback serviceCallback) {
        long sndId = inMsg.fromUser.userID;
        CMTracer.info("MsgInManage dealVoiceEndMsg+++++++++++++++++++++++++++++ sender user id", "" + sndId);
        // The friend may be absent. AppStateUtil turns it into an authority value, which then
        // drives the switch below.
        Friend friend = AppStateUtil.findFriend(sndId);
        int authorityId = AppStateUtil.getFriendAuthority(friend);
        KeyInfo keyInfo = new KeyInfo(inMsg.msg.pUTF8_Meta);
        // The key flag from the meta is written as a string into the data3 column of the message
        // matching the id and sender.
        ChatGroupMessageTable.updateColumnByMsgIdAndKexin(activity, keyInfo.msgId,
                "" + keyInfo.keyFlag, "data3", sndId);

        // Progress is posted with the message id and keyVersion. The log line labels that same
        // value as totalLength.
        MessageSender.postNoteProgress(keyInfo.msgId, keyInfo.keyVersion);
        CMTracer.info("MsgInManage", "dealVoiceEndMsg totalLength = " + keyInfo.keyVersion);

        serviceCallback.newCmdMessage();
        // Only authority 2 marks the message with isReadedFlag -2. The other listed values, and
        // any unlisted one, change nothing.
        switch (authorityId) {
            case 0:
            case 1:
            case -1:
                break;
            case 2:
            {
                ChatGroupMessageTable.updateColumnByMsgIdAndKexin(activity, keyInfo.msgId,
                        "-2", "isReadedFlag", sndId);
            }
                break;
        }
    }

    public static void dispatchMessage(Context activity, IncomingMessage inMsg,
            IJucoreServiceCallback serviceCallback, IncomingGroupMessage incomingGroupMessage) {
        // Both values come from the inner message and together select the handler.
        int enumMsgType = inMsg.msg.enumMsgType;
        int msgSubType = inMsg.msg.msgSubType;

        CMTracer.info("MsgInManage", "test enumMsgType-->" + enumMsgType + "msgSubType-->" + msgSubType);
        switch (enumMsgType) {
            case 16:
                dealTransferCmd(msgSubType, inMsg, activity, serviceCallback);
                break;
            case 1:
                dealGroupMessage(activity, inMsg, serviceCallback, incomingGroupMessage);
                break;
            case 12:
            case 17:
                // For types 12 and 17, sub types 34 and 35 go to the key handlers, 2 and 9 go to
                // the read-flag path, and every other sub type goes to the text command handler.
                if (msgSubType == 34 ||
                        msgSubType == 35) {
                    dealSpecialCmd(msgSubType, inMsg, activity, serviceCallback);
                } else if (9 == msgSubType || 2 == msgSubType) {
                    dealReadFlagMsg(msgSubType, inMsg, activity, serviceCallback);
                } else {
                    dealTextSubType(msgSubType, inMsg, activity, serviceCallback);
                }
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 60:
            case 61:
                // Six message types share the file path. dealFileMsg itself branches on the chat
                // type in the meta.
                dealFileMsg(activity, inMsg, serviceCallback);
                break;
            case 18:
                // Type 18 handles only sub types 52 (voice message) and 82 (voice end). Any other
                // sub type is ignored.
                if (52 == msgSubType) {
                    dealVoiceMsg(activity, inMsg, serviceCallback);
                } else if (82 == msgSubType) {
                    dealVoiceEndMsg(activity, inMsg, serviceCallback);
                }
                break;
            case 25:
            case 26:
            case 27:
            case 32:
            case 35:
                dealRelayMsgA(activity, inMsg, serviceCallback);
                break;
            case 22:
            case 23:
            case 24:
            case 33:
            case 36:
                dealRelayMsgB(activity, inMsg, serviceCallback);
                break;
            case 101:
                // Type 101 gets a new CompressedGroupMessageReceiver per message, which receives
                // the extra group payload just as the type 1 path does.
                new CompressedGroupMessageReceiver().handleMessage(
                        activity, inMsg, serviceCallback, incomingGroupMessage);
                break;
            default:
                break;
        }

        // Offline messages are confirmed after the handler returns, even if the type was unknown
        // or the handler dropped the message early. If a handler throws, this confirmation is not
        // sent.
        if (inMsg.msgFlag == 16L) {
            CMTracer.info("MsgInManage", "it is an offline messag");
            Jucore.getInstance().getMessageInstance().ConfirmOfflineMsgDelivered(inMsg.fromUser.userID, inMsg.msg.msgId);
        }
    }
}
