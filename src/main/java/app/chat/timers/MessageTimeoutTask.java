/*
 * Marks a sent message as timed out 15 s after schedule. schedule records msgId in the shared
 * pendingMsgs map and starts a one-shot Timer. When it fires, run stops that timer; if msgId is
 * positive and still pending, it sets the message's read flag to 0 through ChatGroupMessageTable.
 * It then drops the id from MsgIdUtil.sendingMsgIds and pendingMsgs and broadcasts
 * NORMAL_SMS_DELIVERED_ACTION. An id no longer in pendingMsgs when the timer fires is skipped.
 */
package app.chat.timers;

import android.content.Context;

import app.chat3.MsgIdUtil;
import app.core3.BroadcastActions;
import app.db2.ChatGroupMessageTable;
import app.util.CMTracer;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class MessageTimeoutTask extends TimerTask {

	public long msgId;
	public Context appContext;
	private Timer timer;

	public static ConcurrentHashMap<Long, Boolean> pendingMsgs = new ConcurrentHashMap<Long, Boolean>();

	public MessageTimeoutTask(long msgId, Context appContext) {
		this.msgId = msgId;
		this.appContext = appContext;
	}

	public void schedule() {
		pendingMsgs.put(msgId, false);
		timer = new Timer();
		int timeoutTime = 15000; // 15s
		// Each call starts its own Timer thread. A TimerTask can be scheduled only once, so a
		// second schedule on the same object throws IllegalStateException.
		timer.schedule(this, timeoutTime);
	}

	@Override
	public void run() {
		if (timer != null) {
			// Cancelling from inside the single run ends the timer's background thread.
			timer.cancel();
		}
		if (msgId > 0 && pendingMsgs.containsKey(msgId)) {
			CMTracer.info("MessageTimeoutTimeTask", "time out msgId = " + msgId);
			if (MsgIdUtil.sendingMsgIds.containsKey(msgId)) {
				ChatGroupMessageTable.updateReadFlagIfSelf(appContext, msgId, 0);
				MsgIdUtil.sendingMsgIds.remove(msgId);
			} else {
				ChatGroupMessageTable.updateReadFlagIfSelf(appContext, msgId, 0);
			}
			pendingMsgs.remove(msgId);

			BroadcastActions.sendBroadcast("NORMAL_SMS_DELIVERED_ACTION", appContext);
		}
	}
}
