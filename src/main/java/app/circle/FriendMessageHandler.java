package app.circle;

import android.content.Context;

import app.chat.list.FriendHandler;
import app.core2.AppSession;
import app.invite.InviteFriendResult;
import app.util.CMTracer;
import crypto.CryptoUtil;

import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.service.IJucoreServiceCallback;

/**
 * Incoming friend messages (type 10), as InviteMessageSender and FriendHandler send them: the
 * sender's InviteFriendResult in the metadata (send time = public id, expire time = user id,
 * share URL = public key). Subtype 64 is an invitation, 65 a friend asking to be added again
 * after losing our key (answered with our key at once), 66 and 67 the answer to our invitation.
 * The sender's public key is stored in every case. Type 15 tells that the sender removed us;
 * types 13 and 14 are only logged.
 */
public abstract class FriendMessageHandler {
    private static final String TAG = "FriendMessageHandler";

    public static void handleIncomingMessage(Context context, IncomingMessage message, IJucoreServiceCallback callback) {
        if (message.msg.enumMsgType == 15) {
            callback.newFriendDelete(message.fromUser.userID);
            return;
        }
        if (message.msg.enumMsgType != 10 || message.msg.pUTF8_Meta == null) {
            CMTracer.info(TAG, "ignored type " + message.msg.enumMsgType + " subtype " + message.msg.msgSubType);
            return;
        }
        InviteFriendResult invite = InviteFriendResult.fromJson(new String(message.msg.pUTF8_Meta).replace("\0", ""));
        Friend friend = new Friend();
        friend.kID = invite.getSendTime();
        friend.userId = message.fromUser.userID;
        friend.nickName = invite.getNickname();
        // the friend is the current account's
        friend.authorityId = AppSession.getInstance().getCurrentUserId();
        if (invite.getShareUrl().length() > 0) {
            new CryptoUtil().addFriendPubKey(friend.userId, invite.getShareUrl(), context);
        }
        switch (message.msg.msgSubType) {
            case 64:
                callback.newFriendInviteIn(invite.getInviteCode(), friend);
                break;
            case 65:
                FriendHandler.sendFriendMessage(true, friend);
                break;
            case 66:
            case 67:
                callback.newFriendInviteResponse(invite.getInviteCode(), message.msg.msgSubType == 66, friend);
                break;
            default:
                CMTracer.info(TAG, "ignored subtype " + message.msg.msgSubType);
                break;
        }
    }
}
