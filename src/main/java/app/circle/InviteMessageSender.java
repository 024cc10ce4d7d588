package app.circle;

import android.content.Context;

import app.core2.AppSession;
import app.invite.InviteFriendResult;
import app.profile.UserProfile;
import crypto.CryptoUtil;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;

/**
 * Sends friend invitations to a user, in the form FriendHandler uses for the replies: message
 * type 10 with the InviteFriendResult JSON of this user (ids, nickname, public key) as metadata
 * and an empty body. Subtype 64 is an invitation, 65 asks a friend who lost our key to add us
 * again; FriendHandler answers with 66 (agree) or 67 (decline).
 */
public abstract class InviteMessageSender {
    public static final int SUBTYPE_INVITE = 64;
    public static final int SUBTYPE_REINSTALL = 65;

    private static void sendToUser(long userId, int subType, String inviteCode, String remark) {
        UserProfile my = AppSession.getInstance().getMyProfile();
        InviteFriendResult invite = new InviteFriendResult();
        // The same field use as FriendHandler: send time carries publicUserId, expire time userId.
        invite.setSendTime(my.publicUserId);
        invite.setExpireTime(my.userId);
        invite.setNickname(my.nickName);
        invite.setShareUrl(new CryptoUtil().getMyPubKeyBase64());
        invite.setInviteCode(inviteCode);
        invite.setExt(remark);

        DtMessage message = new DtMessage();
        message.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        message.enumMsgType = 10;
        message.msgSubType = subType;
        message.msgContentLen = 0L;
        byte[] meta = (invite.toJson() + "\0").getBytes();
        message.pUTF8_Meta = meta;
        message.msgMetaLen = meta.length;
        Jucore.getInstance().getMessageInstance().SendMsgToUser(userId, message, 768);
    }

    /** Invites userId, answering or quoting the invitation inviteId. */
    public static void sendInvite(long userId, long inviteId, Context context) {
        sendToUser(userId, SUBTYPE_INVITE, String.valueOf(inviteId), "");
    }

    public static void send(long userId, long inviteId, Context context) {
        sendInvite(userId, inviteId, context);
    }

    /** Invites userId with no earlier invitation. */
    public static void sendInviteWithTag(long userId, Context context) {
        sendToUser(userId, SUBTYPE_INVITE, "", "");
    }

    public static void send(long userId, Context context) {
        sendInviteWithTag(userId, context);
    }

    /** Invites userId (found under kId) with the user's own words. */
    public static void sendInviteWithContent(long userId, Context context, String reason, long kId) {
        sendToUser(userId, SUBTYPE_INVITE, String.valueOf(kId), reason);
    }

    public static void sendReinstallInvite(long userId, Context context) {
        sendToUser(userId, SUBTYPE_REINSTALL, "", "");
    }
}
