/*
 * Records when a received group message gets locked: lockReceivedMessage filters by sender, read
 * flag and type, then lockMessage puts the current Unix second on the message object and in the
 * database row matched by jucoreMsgId and kexinId.
 */
package app.chatmsg;

import android.content.Context;

import app.db2.ChatGroupMessageTable;

import app.chat.support.DateUtils2;

import ws.cysano.im.model.messages.ChatGroupMessage;

public abstract class GroupMessageLock {

	public static void lockMessage(long msgId, long jucoreMsgId, String keixinId, ChatGroupMessage groupMessage, Context context) {
		try {
			groupMessage.lockBeginTime = DateUtils2.nowUnixSeconds();
			// The clock is read a second time here, so the stored time can be one second later
			// than lockBeginTime.
			ChatGroupMessageTable.updateLockTimeByMsgIdAndKexinId(context, jucoreMsgId, DateUtils2.nowUnixSeconds(), keixinId);
		} catch (Exception e) {
		}
	}

	public static void lockReceivedMessage(ChatGroupMessage groupMessage, Context context) {
		do {
			if (groupMessage == null) break;
			// Only incoming messages (isSelf 0) with isReadedFlag -2 go on; each break leaves the
			// do/while(false) block.
			if (groupMessage.isSelf != 0) break;
			if (groupMessage.isReadedFlag != -2) break;
			int messageType = groupMessage.messageType;
			boolean isMessageTypeCanLock = (5 == messageType ||
					2 == messageType ||
					3 == messageType ||
					4 == messageType ||
					60 == messageType ||
					61 == messageType ||
					18 == messageType);
			if (isMessageTypeCanLock) {
				lockMessage(groupMessage.id, groupMessage.jucoreMsgId, groupMessage.kexinId, groupMessage, context);
			}
		} while (false);
	}

}
