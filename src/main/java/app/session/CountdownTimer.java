/*
 * Runs a single 60-second countdown on a java.util.Timer and reports each tick and the end to
 * whichever Android Handler was last set. State lives in one shared instance, and the handler and
 * running flag are static, so all callers see the same countdown.
 */
package app.session;

import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class CountdownTimer {
	public static CountdownTimer instance;
	public Timer timer = null;
	public TimerTask task;
	public int seconds;
	public static Handler handler;
	public static boolean running;
	
		
	public static synchronized CountdownTimer getInstance(){
		if(instance==null){
			instance = new CountdownTimer();
		}
		return instance;
	}
	
	
	/**
	 * Returns 0 once stop() has cleared the timer, even though seconds is also reset there.
	 */
	public int getRemainingSeconds() {
		if(timer != null) {
			return seconds;
		}else {
			return 0;
		}
	}
	

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	
	public void start() {	
		if(timer != null) {
			timer.cancel();
		}
		seconds = 60; // T = 60 S
		timer = new Timer("accountTimer");

		running = true;
		
		// With no initial delay the first run happens at once, so seconds go 59, 58 … 1 with a
		// what-60 message each. The 60th run, about 59 s after start, reaches 0 and calls stop(),
		// which sends what 50.
		task = new TimerTask() {
			@Override
			public void run() {
				seconds--;
				if(seconds > 0) {
					if(handler != null){
						Message msg = handler.obtainMessage();
						msg.what = 60;
						msg.arg1 = seconds;
						handler.sendMessage(msg);
					}
				}else {
					stop();
				}
			}
		};
		
		// tick every second
		timer.schedule(task, 0, 1000); 
	}
	
	
	public void stop() {		
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
		running = false;
		seconds = 0;
		
		if(handler != null){
			Message msg = handler.obtainMessage();
			msg.what = 50;
			handler.sendMessage(msg);
		}
	}
}
