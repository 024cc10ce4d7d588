/*
 * While ChatListViewActivity.deleteOnReadMsgIds has entries, a Timer owned by this object runs a
 * task every 5000 ms that sends message 47 to the handler. stopTimerIfEmpty cancels that Timer
 * once the map is empty.
 */
package app.chat.timers;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

public class ChatRefreshTimerTask extends TimerTask {

	public Timer timer;
	public Handler handler;

	public ChatRefreshTimerTask(Handler handler) {
		this.handler = handler;
	}

	public void stopTimerIfEmpty() {
		if (timer != null) {
			if (ChatListViewActivity.deleteOnReadMsgIds.isEmpty()) {
				timer.cancel();
				timer = null;
			}
		}
	}

	/**
	 * The timer is stored on this object but the passed task is what runs, so stopTimerIfEmpty
	 * must be called on the same object. A TimerTask can be scheduled only once, so a restart
	 * after stopping needs a new task or scheduleAtFixedRate throws IllegalStateException.
	 */
	public void startTimer(ChatRefreshTimerTask task) {
		if (timer == null) {
			if (ChatListViewActivity.deleteOnReadMsgIds.size() > 0) {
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
