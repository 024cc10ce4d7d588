package profile;

import android.content.Context;

import app.chat.group.ChatGroupHelper;
import app.core2.AppSession;
import app.db2.CallPlanDao;
import app.db2.ChatGroupMessageTable;
import app.db2.ChatGroupTableOperation;
import app.model.JsonInfo;
import app.solrarex.BriveToParser;
import app.util.CMTracer;
import app.voicemail.TransactionMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.IJucoreServiceCallback;

/**
 * Incoming message type 249: a voicemail left on one of the account's private numbers.
 * The meta is {"k1": code, "info": base64 record}; the record names the private number
 * (toPhoneNum), the caller (fromPhoneNum) and the recording's object id. The voicemail is saved
 * as a type 103 message of the number's chat (group type 10) with an empty text and
 * {"transactionId", "objectID"} as subPath; the chat screen fetches the recording URL later
 * (ChatListViewActivity.resignRecording).
 */
public class ProfileMessageHandler {

    private static final String TAG = "ProfileMessageHandler";
    public static final int MESSAGE_TYPE_VOICEMAIL = 103;

    public static void handleProfileMessage(Context context, IncomingMessage message, IJucoreServiceCallback callback) {
        if (message == null || message.msg == null || message.msg.pUTF8_Meta == null) {
            return;
        }
        JsonInfo info = new JsonInfo(message.msg.pUTF8_Meta);
        if (info.detail == null) {
            CMTracer.info(TAG, "voicemail meta without info");
            return;
        }
        TransactionMessage record = new BriveToParser().parseAccountRecord(info.detail);
        String targetPhone = record.toPhoneNum;
        String authorityId = targetPhone == null ? null : CallPlanDao.getAuthorityId(targetPhone);
        if (authorityId == null) {
            CMTracer.info(TAG, "voicemail for a number without authority: " + targetPhone);
            return;
        }
        int authority = Integer.parseInt(authorityId);
        String caller = record.fromPhoneNum == null ? "" : record.fromPhoneNum;
        long sender;
        try {
            sender = Long.parseLong(caller);
        } catch (NumberFormatException e) {
            sender = 19696;
        }
        long owner;
        try {
            owner = Long.parseLong(targetPhone);
        } catch (NumberFormatException e) {
            CMTracer.info(TAG, "voicemail for a non-numeric number: " + targetPhone);
            return;
        }

        ChatGroup group = ChatGroupTableOperation.getChatGroupByGroupIdTypeAuthority(context, sender, 10, authority);
        if (group == null || !String.valueOf(owner).equals(group.groupOwnerId)) {
            group = ChatGroupHelper.getOrCreateGroup(sender, owner, 10, authority, context);
        }
        if (group == null) {
            return;
        }

        ChatGroupMessage voicemail = ChatGroupMessage.getInstance("", MESSAGE_TYPE_VOICEMAIL, 0, caller, -2, 3,
                group.id, caller, record.toSimpleJson(), 0, "", "0", message.msg.msgId, message.msgTimestamp);
        ChatGroupMessageTable.saveMessage(voicemail, context, group.authorityId, group.groupType);

        if (callback != null && AppSession.getInstance().getCurrentUserId() == group.authorityId) {
            callback.newMessage(voicemail, group, null, message);
        }
    }
}
