/*
 * Runs a 5000 ms refresh loop that sends message 47 to the handler while
 * ChatListViewActivityUnreadMsg.deleteOnReadMap has entries; stopTimerIfEmpty cancels the Timer
 * once that map is empty.
 */
package app.chat.timers;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.ui.chat.nativechat.unread.ChatListViewActivityUnreadMsg;

public class UnreadRefreshTimerTask extends TimerTask {

	public Timer timer;
	public Handler handler;

	public UnreadRefreshTimerTask(Handler handler) {
		this.handler = handler;
	}

	public void stopTimerIfEmpty() {
		if (timer != null) {
			if (ChatListViewActivityUnreadMsg.deleteOnReadMap.isEmpty()) {
				timer.cancel();
				timer = null;
			}
		}
	}

	/**
	 * The Timer lives on this object while the passed task runs, and a TimerTask schedules only
	 * once, so restarting after a stop needs a new task.
	 */
	public void startTimer(UnreadRefreshTimerTask task) {
		if (timer == null) {
			if (ChatListViewActivityUnreadMsg.deleteOnReadMap.size() > 0) {
				int delay = 5000;
				timer = new Timer();
				timer.scheduleAtFixedRate(task, delay, delay);
			}
		}
	}

	@Override
	public void run() {
		if (handler != null) {
			handler.sendEmptyMessage(47);
		}
	}

}
