/*
 * Handles an incoming save request in the same way as the reply handler, with fewer steps. It
 * resolves the sender's authority, finds the stored group message named by the meta's object id,
 * and saves a new message composed from them. It sets the error flag column and may notify the
 * callback. It has no per-type side effects and does not reject an unknown sender.
 */
package app.receiver;

import android.content.Context;

import app.chat3.ChatAuthorityState;
import app.db2.ChatGroupMessageTable;
import app.util.AppStateUtil;
import app.util.CMTracer;

import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupChatGroupMessage;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.IJucoreServiceCallback;
import ws.cysano.im.ui.chat.meta_model.RequestSaveMsgMeta;

public class SimpleSaveRequestReceiver {


    public void handleRequest(Context context, IncomingMessage incomingMessage, IJucoreServiceCallback callback) {
        long fromUserId = incomingMessage.fromUser.userID;
        // friend may be null here; unlike the reply handler there is no null check, and it is
        // passed as is to compositeRequestSaveChatGroupMessage.
        Friend friend = AppStateUtil.findFriend(fromUserId);

        ChatAuthorityState authorityState = new ChatAuthorityState();
        authorityState.resolveFriendAuthority(fromUserId, context);
        if (-1 == authorityState.authorityId || 0 == authorityState.authorityId) {
            CMTracer.info(TAG, "authorityId = -1");
            return;
        }
        RequestSaveMsgMeta requestSaveMsgMeta = new RequestSaveMsgMeta(incomingMessage.msg.pUTF8_Meta);
        ChatGroupChatGroupMessage chatGroupChatGroupMessage = ChatGroupMessageTable.getJoinedMessageWithFileTime(requestSaveMsgMeta.objectId, authorityState.authorityId);
        // When no stored message matches, the request is dropped silently: nothing is saved,
        // logged or delivered.
        if (chatGroupChatGroupMessage != null) {
            ChatGroup chatGroup = chatGroupChatGroupMessage.cg;
            ChatGroupMessage incomingChatGroupMessage = new ChatGroupMessage();
            incomingChatGroupMessage.compositeRequestSaveChatGroupMessage(chatGroupChatGroupMessage, requestSaveMsgMeta, incomingMessage, fromUserId, friend);

            long id = ChatGroupMessageTable.saveMessage(incomingChatGroupMessage, context, chatGroup.authorityId, chatGroup.groupType);
            // errFlag is 1 only for msgFlag 16, otherwise 0, and is stored in "data8" of the new
            // row.
            long errFlag = (16 == incomingMessage.msgFlag) ? 1 : 0;
            ChatGroupMessageTable.updateColumnById(context, id, errFlag, "data8");

            // Delivery needs an authority status of 0, 1 or -1 and an aeskeyDecryptFlag of 0.
            if (authorityState.status == 0 || 1 == authorityState.status || -1 == authorityState.status) {
                if (incomingChatGroupMessage.aeskeyDecryptFlag==0)
                    callback.newMessage(incomingChatGroupMessage, chatGroup, null, incomingMessage);
            }
        }


    }

    private static final String TAG = "ReceiverRequestSaveMsg";
}
