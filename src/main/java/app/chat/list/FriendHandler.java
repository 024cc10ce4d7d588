/*
 * Sends the reply to a friend invite or a circle invite, and cleans up after a friend is deleted.
 * Both send methods fill an InviteFriendResult with the signed-in user's profile values, this
 * device's public key in Base64, and fixed marker strings. They serialize it as NUL-terminated
 * JSON meta and send it as message type 10, subtype 66 when agreeing and 67 when refusing. They
 * differ only in the avatar marker string and in whether the recipient is the friend's userId or
 * the inviter's id. onFriendDeleted removes the friend's group and messages, then broadcasts the
 * change.
 */
package app.chat.list;

import android.content.Context;

import app.util.AppTracer;
import app.core2.AppSession;
import app.core3.BroadcastActions;
import crypto.CryptoUtil;
import app.db2.ChatGroupMessageTable;
import app.db2.ChatGroupTableOperation;
import app.invite.InviteFriendResult;
import app.profile.UserProfile;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Message.IMessageInstance;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.model.friends.Friend;

public class FriendHandler {

    public FriendHandler(Context context) {
        this.context = context;
    }

    public Context context;

    /**
     * The receiver must read each profile value from the same InviteFriendResult field it is
     * written to here, for example publicUserId through setSendTime.
     */
    public static void sendFriendMessage(boolean isAgree, Friend f) {
        UserProfile my = AppSession.getInstance().getMyProfile();

        IMessageInstance msgInstance = Jucore.getInstance().getMessageInstance();
        CryptoUtil crypto = new CryptoUtil();
        String content = crypto.getMyPubKeyBase64();

        // 封装信息
        InviteFriendResult friendResult = new InviteFriendResult();
        friendResult.setSendTime(my.publicUserId);
        friendResult.setExpireTime(my.userId);
        friendResult.setFriendEmail(my.getGender());
        friendResult.setNickname(my.nickName);

        String inviteCode = "";
        friendResult.setInviteCode(inviteCode);
        friendResult.setProcessed(isAgree);
        // The share URL field carries this device's own public key in Base64.
        friendResult.setShareUrl(content);

        String hidePhone = "1_3_1";
        friendResult.setFriendPhone(hidePhone);

        String hideHead = "1_4_0";
        friendResult.setFriendAvatar(hideHead);

        int ret = 0;
        friendResult.setStatus(ret);

        // The remark marker and the subtype below both follow isAgree, so they always agree with
        // each other.
        if (isAgree) {
            friendResult.setFriendRemark("1_5_1");
        } else {
            friendResult.setFriendRemark("1_5_2");
        }

        DtMessage message = new DtMessage();
        message.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        message.enumMsgType = 10;
        if (isAgree) {
            message.msgSubType = 66;
        } else {
            message.msgSubType = 67;
        }

        message.msgContentLen = 0L;
        // A trailing NUL is appended and counted in msgMetaLen, so JSON of 40 bytes gives a length
        // of 41.
        byte[] meta = (friendResult.toJson() + "\0").getBytes();
        message.pUTF8_Meta = meta;
        message.msgMetaLen = meta.length;

        msgInstance.SendMsgToUser(f.userId, message, 768);

    }

    /**
     * Same reply as sendFriendMessage, except that the avatar marker is "1_4_2" and the message
     * goes to the inviter's id.
     */
    public static void sendGroupMessage(boolean isAgree, long inviter) {
        UserProfile my = AppSession.getInstance().getMyProfile();
        IMessageInstance msgInstance = Jucore.getInstance().getMessageInstance();
        CryptoUtil crypto = new CryptoUtil();
        String content = crypto.getMyPubKeyBase64();

        // 封装信息
        InviteFriendResult fri = new InviteFriendResult();
        fri.setSendTime(my.publicUserId);
        fri.setExpireTime(my.userId);
        fri.setFriendEmail(my.getGender());
        fri.setNickname(my.nickName);

        String inviteCode = "";
        fri.setInviteCode(inviteCode);
        fri.setProcessed(isAgree);
        fri.setShareUrl(content);
        String str = "1_3_1";
        fri.setFriendPhone(str);
        str = "1_4_2";
        fri.setFriendAvatar(str);
        int ret = 0;
        fri.setStatus(ret);

        if (isAgree) {
            fri.setFriendRemark("1_5_1");
        } else {
            fri.setFriendRemark("1_5_2");
        }

        DtMessage message = new DtMessage();
        message.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        message.enumMsgType = 10;
        if (isAgree) {
            message.msgSubType = 66;
        } else {
            message.msgSubType = 67;
        }

        message.msgContentLen = 0L;

        String tmp = fri.toJson();
        // The NUL terminator is added before encoding, so the sent length counts it, as in
        // sendFriendMessage.
        tmp += "\0";

        byte[] meta = tmp.getBytes();

        message.pUTF8_Meta = meta;
        message.msgMetaLen = meta.length;

        msgInstance.SendMsgToUser(inviter, message, 768);
    }

    /**
     * Deletes the friend's chat group and members, then their messages that are not from self, and
     * only then broadcasts chatDeleteFriend, so listeners reload after the data is gone.
     */
    public void onFriendDeleted(long kid) {
        AppTracer.info("FriendHandler", "kid = " + kid);
        ChatGroupTableOperation.deleteGroupAndMembers(context, kid);
        ChatGroupMessageTable.deleteMessagesByKexinIdNotSelf(kid, context);
        BroadcastActions.sendBroadcast(BroadcastActions.chatDeleteFriend, context);
    }
}
