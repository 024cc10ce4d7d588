/*
 * Handles a friend's reply to a save request. It resolves the sender's chat authority and finds
 * the stored group message whose object id is carried in the message meta. It then stores a new
 * message built from both, flags its error state, and for some message types updates related
 * tables, broadcasts the result and starts an asynchronous save through the SaveRequest singleton.
 * Finally it may hand the stored message to the service callback.
 */
package app.receiver;

import android.content.Context;
import android.os.Bundle;

import app.chat3.ChatAuthorityState;
import app.core3.BroadcastActions;
import app.db2.AlbumDataTable;
import app.db2.ChatGroupMessageTable;
import app.db2.SyveViaDao;
import app.db2.SaveRequestTable;
import app.transfer.SaveRequest;
import app.util.AppStateUtil;
import app.util.CMTracer;

import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupChatGroupMessage;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.IJucoreServiceCallback;
import ws.cysano.im.ui.chat.meta_model.RequestSaveMsgMeta;

public class SaveRequestReceiver {

    /**
     * Each early return (authority id -1 or 0, unknown friend, no matching stored message) logs
     * and drops the message without storing anything or calling the callback.
     */
    public void handleRequest(Context context, IncomingMessage incomingMessage, IJucoreServiceCallback callback) {
        long fromUserId = incomingMessage.fromUser.userID;
        Friend friend = AppStateUtil.findFriend(fromUserId);
        ChatAuthorityState authorityState = new ChatAuthorityState();
        authorityState.resolveFriendAuthority(fromUserId, context);
        if (-1 == authorityState.authorityId || 0 == authorityState.authorityId) {
            CMTracer.info(TAG, "authorityId = -1");
            return;
        }

        if (friend == null) {
            CMTracer.info(TAG, "friend null");
            return;
        }
        RequestSaveMsgMeta requestSaveMsgMeta = new RequestSaveMsgMeta(incomingMessage.msg.pUTF8_Meta);
        // The lookup is keyed by the meta's objectId together with the resolved authority id, so
        // the same object id under another authority is not found.
        ChatGroupChatGroupMessage chatGroupChatGroupMessage = ChatGroupMessageTable.getJoinedMessageWithFileTime(requestSaveMsgMeta.objectId, authorityState.authorityId);
        if (chatGroupChatGroupMessage == null) {
            CMTracer.info(TAG, "chatGroupChatGroupMessage null . objectId = " + requestSaveMsgMeta.objectId);
            return;
        }
        ChatGroup chatGroup = chatGroupChatGroupMessage.cg;
        ChatGroupMessage incomingChatGroupMessage = new ChatGroupMessage();
        incomingChatGroupMessage.compositeReceiveAgreeRequestSaveChatGroupMessage(chatGroupChatGroupMessage, requestSaveMsgMeta, incomingMessage, fromUserId, friend);
        // The row is saved under the authority and group type of the joined group found by the
        // lookup, not the values held in authorityState.
        long id = ChatGroupMessageTable.saveMessage(incomingChatGroupMessage, context, chatGroup.authorityId, chatGroup.groupType);
        // errFlag is 1 only when msgFlag equals 16, otherwise 0, and is written into the "data8"
        // column of the row just saved.
        long errFlag = (16 == incomingMessage.msgFlag) ? 1 : 0;
        ChatGroupMessageTable.updateColumnById(context, id, errFlag, "data8");

        SaveRequest saveRequest = SaveRequest.getInstance();
        // Only message types 2, 5, 60 and 61 cause side effects; any other type goes straight on
        // to the callback check. Types 2, 5 and 61 broadcast applySaveResult keyed by the original
        // message's jucoreMsgId, while type 60 broadcasts "approve_save_request_bc" keyed by the
        // file object id.
        switch (incomingChatGroupMessage.messageType) {
            case 2:
            case 5:
                // Sets the album entry to state 4 before the broadcast goes out, so receivers that
                // query the table see the new state.
                AlbumDataTable.updateField2ByMsgId(chatGroupChatGroupMessage.cgm.jucoreMsgId, context, 4);
                Bundle b = new Bundle();
                b.putLong("msgId", chatGroupChatGroupMessage.cgm.jucoreMsgId);
                BroadcastActions.sendBroadcastWithBundle(BroadcastActions.applySaveResult, context, b);
                saveRequest.saveAlbumAsync(chatGroupChatGroupMessage.cgm.jucoreMsgId, chatGroup.authorityId, context);
                break;
            case 60:
                // Writes SaveRequestTable.retryLimit as the status of the save request for this
                // object id.
                SaveRequestTable.updateSaveRequestStatus(requestSaveMsgMeta.objectId, SaveRequestTable.retryLimit, context);
                Bundle bundle = new Bundle();
                bundle.putLong("fileObjectId", requestSaveMsgMeta.objectId);
                BroadcastActions.sendBroadcastWithBundle("approve_save_request_bc", context, bundle);

                saveRequest.saveNoteAsync(context, incomingChatGroupMessage.message, chatGroup.authorityId);
                break;
            case 61:
                // Sets the record for this message id to state 3 before broadcasting, in the same
                // way as the album branch.
                SyveViaDao.updateSyveViaState(chatGroupChatGroupMessage.cgm.jucoreMsgId, context, 3);
                Bundle b1 = new Bundle();
                b1.putLong("msgId", chatGroupChatGroupMessage.cgm.jucoreMsgId);
                BroadcastActions.sendBroadcastWithBundle(BroadcastActions.applySaveResult, context, b1);

                saveRequest.saveDocumentAsync(context, incomingChatGroupMessage.message, chatGroup.authorityId);
                break;
        }

        // The callback runs only when the authority status is 0, 1 or -1 and aeskeyDecryptFlag is
        // 0; otherwise the message stays stored but is not delivered.
        if (authorityState.status == 0 || 1 == authorityState.status || -1 == authorityState.status) {
            if (incomingChatGroupMessage.aeskeyDecryptFlag==0)
                callback.newMessage(incomingChatGroupMessage, chatGroup, null, incomingMessage);
        }

    }

    /**
     * The same tag text is used by SimpleSaveRequestReceiver, so log lines from the two classes
     * share one tag.
     */
    private static final String TAG = "ReceiverRequestSaveMsg";
}
