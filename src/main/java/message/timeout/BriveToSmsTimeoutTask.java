/*
 * Timer task that treats an outgoing message as failed if its id is still pending when the task
 * fires. Senders share the static pendingMsgIds set; if the id has already been removed, run does
 * nothing. Otherwise it resets the gateway for the number and text and drops the pending entry. It
 * then sets the stored message's read flag to 0, broadcasts the id under "jucoreMsgId" and logs a
 * timeout event.
 */
package message.timeout;

import android.content.Context;
import android.os.Bundle;

import app.db2.ChatGroupMessageTable;

import app.analytics.Analytics;

import java.util.HashSet;
import java.util.TimerTask;

import app.util.CMTracer;

import ws.cysano.im.model.messages.ChatGroupMessage;

import briveto.BriveToGateway;

import app.core3.BroadcastActions;

/**
 * 虚拟号码发短信超时任务
 */
public class BriveToSmsTimeoutTask extends TimerTask {
	public long msgId;
	public Context context;
	/**
	 * The long msgId is boxed to Long for contains and remove, so entries must be added as Long
	 * values to match.
	 */
	public static HashSet pendingMsgIds = new HashSet();// 记录pending状态msgId，超时认定为发送失败
	public String briveTo;//虚拟号码
	public String smsText;
	public BriveToSmsTimeoutTask(long msgId,Context context,String briveTo,String smsText) {
		this.msgId = msgId;
		this.context = context;
		this.briveTo = briveTo;
		this.smsText = smsText;
	}

	@Override
	public void run() {
		CMTracer.info("BriveToSmsTimeoutTimeTask", "BriveToSmsTimeoutTimeTask run() msgId = " + msgId);
		// Ids of 0 or below never act, and removing the id before the database work means a second
		// task for the same id finds nothing to do.
		if (msgId > 0 && pendingMsgIds.contains(msgId)) {
			BriveToGateway.resetGateway(briveTo, smsText);
			pendingMsgIds.remove(msgId);
			ChatGroupMessage msg = ChatGroupMessageTable.getSelfMessageByMsgId(context, msgId);
			if(msg != null){
				// Type 102 messages go through a separate update call from all other types; both
				// write 0 as the flag.
				if (msg.messageType == 102) {
					ChatGroupMessageTable.updateReadFlagForSelfStatus(context, msgId, 0);
				} else {
					ChatGroupMessageTable.updateReadFlagIfSelf(context, msgId, 0);
				}
				Bundle bundle = new Bundle();
				bundle.putLong("jucoreMsgId", msgId);
				BroadcastActions.sendBroadcastWithBundle(BroadcastActions.updateBriveToSendStatus, context, bundle);
				Analytics.logEvent("message", "chat_phone_send_text_fail_timeout");	
			}
		}
	}
}
