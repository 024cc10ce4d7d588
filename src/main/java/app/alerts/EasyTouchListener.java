/*
 * Turns raw touch events into gesture messages sent to a Handler: 17 for a strong pinch, 16 for a
 * long press, 15 with the tap count in arg1 for three or more quick taps away from the corners,
 * and 20 when downs land in at least two of four corner regions within 2000 ms. onTouch records
 * down and up positions and times in shared fields, then posts LongPressRunnable and TapRunnable
 * on the handler. Those runnables read the same fields when they fire, so the latest down decides.
 * Until setTapWindow is called the window is 0, so the long-press check is posted with no delay
 * and a press counts as a tap only if released in the same millisecond.
 */
package app.alerts;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import app.util.CMTracer;
import app.util.PackageUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class EasyTouchListener implements View.OnTouchListener {
	public long screenWidth;
	public long screenHeight;
	public Handler handler;
	public LongPressRunnable longPressTask;
	public TapRunnable tapTask;
	public ScaleGestureDetector scaleDetector;
	public Context context;
	/**
	 * Corner-region flags keyed 1 to 4. Key 1 is x within the first quarter of screenHeight and y
	 * within the first sixth of screenWidth. Key 2 has the same x with y in the last sixth. Keys 3
	 * and 4 use the same y bands with x in the last quarter. This code only ever sets a flag TRUE,
	 * and resetTapFlags is the only code in this class that clears them.
	 */
	public Map tapFlags = new HashMap();

	/**
	 * Serves both as the delay of the long-press check and as the longest down-to-up time that
	 * still counts as a tap.
	 */
	public long tapWindowMs;
	public long downTime;
	public int downX;
	public int downY;
	public int upX;
	public int upY;
	public int tapCount;
	/**
	 * Start of the current 2000 ms window for both corner and middle taps; 0 means no window, so
	 * an epoch downTime minus it always exceeds 2000.
	 */
	public long lastTapTime = 0;
	public long lastScaleTime=0;

	public EasyTouchListener(Handler handler, long screenWidth, long screenHeight, Context context) {
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.tapWindowMs = 0;// default
		this.tapCount = 0;
		this.handler = handler;
		this.context = context;
		this.initScaleDetector();
		this.tapFlags.put(1, Boolean.FALSE);
		this.tapFlags.put(2, Boolean.FALSE);
		this.tapFlags.put(3, Boolean.FALSE);
		this.tapFlags.put(4, Boolean.FALSE);
	}

	public void initScaleDetector() {
		// pinch support
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				CMTracer.info("EasyTouchListener", "scaleFactor:" + detector.getScaleFactor());
				float scaleFactor = detector.getScaleFactor();
				// Only factors below 0.58 or above 1.3 act, so 1.1 is ignored. Every path returns
				// the superclass result, which is false, so the detector keeps accumulating the
				// span change and the factor grows over the whole pinch until it crosses a
				// threshold.
				if (scaleFactor < 0.58 || scaleFactor > 1.3) {
					if (handler != null) {
						CMTracer.info("EasyTouchListener", "onScale with " + scaleFactor);
						long curTime = System.currentTimeMillis();
						// When PackageUtil.isExCmnApp is true, a pinch within 3000 ms of the last
						// accepted one is dropped. lastScaleTime moves only on acceptance:
						// accepted at 10000, ignored at 12000, accepted at 13500.
						if(PackageUtil.isExCmnApp(context)){
							long timeDuration = curTime-lastScaleTime;
							if(timeDuration<3000){ // 3 seconds
								CMTracer.info("EasyTouchListener","EXCMN onScale too Frequent, time duration only:"+timeDuration+",so do not scale!");
								return super.onScale(detector);
							}
							lastScaleTime = curTime;
						}
						// After reporting the pinch, pending long-press and tap checks are
						// cancelled so the same touch is not also reported as a press or a tap.
						handler.sendEmptyMessage(17);
						handler.removeCallbacks(longPressTask);
						handler.removeCallbacks(tapTask);
						return super.onScale(detector);
					}
				}
				return super.onScale(detector);
			}
		});
	}

	// whether the pointer moved more than 15 px between down and up
	public final boolean isMovedFar() {
		// Either axis alone is enough: down (100,100) and up (110,120) differ by 20 in y, so this
		// returns true.
		if (Math.abs(downX - upX) > 15 || Math.abs(downY - upY) > 15) {
			return true;
		}
		return false;
	}

	/**
	 * Counts corner flags that are TRUE, so two downs in the same corner count once. With two or
	 * more set, the current down must come within 2000 ms of lastTapTime; success clears
	 * lastTapTime, and any other outcome moves it to this down. Example: corner 1 at t=1000 gives
	 * count 1 and lastTapTime 1000; corner 3 at t=2500 then gives count 2 and span 1500, so it
	 * returns true.
	 */
	public boolean isMultiTapGesture() {
		int count = 0;
		for (Map.Entry<Integer, Boolean> entry : (Set<Map.Entry<Integer, Boolean>>) tapFlags.entrySet()) {
			if (entry.getValue() == true) {
				count++;
			}
		}
		if (count >= 2) {
			long tapSpan = downTime - lastTapTime;
			if (tapSpan <= 2000) {
				lastTapTime = 0;
				return true;
			}
			lastTapTime = downTime;
			return false;
		} else {
			lastTapTime = downTime;
			return false;
		}

	}

	public void setTapCount(int tapCount) {
		this.tapCount = tapCount;
	}

	public void resetTapFlags() {
		this.tapFlags.put(1, Boolean.FALSE);
		this.tapFlags.put(2, Boolean.FALSE);
		this.tapFlags.put(3, Boolean.FALSE);
		this.tapFlags.put(4, Boolean.FALSE);// all region flags reset to FALSE
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Fed first, so pinch detection sees every event whatever the switch below returns.
		scaleDetector.onTouchEvent(event);

		// getAction is not masked, so only plain ACTION_DOWN and ACTION_UP match; moves and
		// extra-finger pointer events go to default.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = (int) event.getRawX();
			downY = (int) event.getRawY();
			Calendar cal = Calendar.getInstance();
			downTime = cal.getTimeInMillis();

			// Raw screen coordinates are used, with x checked against screenHeight and y against
			// screenWidth. A down in a corner flags that corner, resets the middle tap count,
			// cancels pending checks and skips the middle-tap logic.
			if (downX > 0 && downX <= this.screenHeight / 4 && downY > 0 && downY <= this.screenWidth / 6) {
				this.tapFlags.put(1, Boolean.TRUE);
				this.setTapCount(0);
				if (this.isMultiTapGesture()) {
					handler.sendEmptyMessage(20);
				}
				handler.removeCallbacks(this.longPressTask);
				handler.removeCallbacks(this.tapTask);
				return false;
			} else if (downX > 0 && downX <= this.screenHeight / 4 && downY > this.screenWidth * 5 / 6
					&& downY <= this.screenWidth) {
				this.tapFlags.put(2, Boolean.TRUE);
				this.setTapCount(0);
				if (this.isMultiTapGesture()) {
					handler.sendEmptyMessage(20);
				}
				handler.removeCallbacks(this.longPressTask);
				handler.removeCallbacks(this.tapTask);
				return false;
			} else if (downX > this.screenHeight * 3 / 4 && downX <= this.screenHeight && downY > 0
					&& downY <= this.screenWidth / 6) {
				this.tapFlags.put(3, Boolean.TRUE);
				this.setTapCount(0);
				if (this.isMultiTapGesture()) {
					handler.sendEmptyMessage(20);
				}
				handler.removeCallbacks(this.longPressTask);
				handler.removeCallbacks(this.tapTask);
				return false;
			} else if (downX > this.screenHeight * 3 / 4 && downX <= this.screenHeight
					&& downY > this.screenWidth * 5 / 6 && downY <= this.screenWidth) {
				this.tapFlags.put(4, Boolean.TRUE);
				this.setTapCount(0);
				if (this.isMultiTapGesture()) {
					handler.sendEmptyMessage(20);
				}
				handler.removeCallbacks(this.longPressTask);
				handler.removeCallbacks(this.tapTask);
				return false;
			} else {

				// Tap gesture logic:
				// on the second tap, the current down time becomes lastTapTime
				if (tapCount == 1) {
					// Taps at t, t+500 and t+1200: the second down sets lastTapTime to t+500, the
					// third makes tapCount 3, and TapRunnable sees 700 < 2000 and sends 15 with
					// arg1 3.
					lastTapTime = this.downTime;
				}
				tapCount++;
				if (tapTask != null) {
					handler.removeCallbacks(tapTask);
				}
				// schedule the long-press check
				longPressTask = new LongPressRunnable();
				// Each middle down posts a fresh long-press check delayed by tapWindowMs; a short
				// release or a far move cancels it before it runs.
				handler.postDelayed(longPressTask, tapWindowMs);
			}

			break;

		case MotionEvent.ACTION_UP:
			upX = (int) event.getRawX();
			upY = (int) event.getRawY();
			// A release inside any corner region only resets the middle tap count and returns.
			if (upX > 0 && upX <= this.screenHeight / 4 && upY > 0 && upY <= this.screenWidth / 6) {
				this.setTapCount(0);
				return false;
			} else if (upX > 0 && upX <= this.screenHeight / 4 && upY > this.screenWidth * 5 / 6
					&& upY <= this.screenWidth) {
				this.setTapCount(0);
				return false;
			} else if (upX > this.screenHeight * 3 / 4 && upX <= this.screenHeight && upY > 0 && upY <= this.screenWidth / 6) {
				this.setTapCount(0);
				return false;
			} else if (upX > this.screenHeight * 3 / 4 && upX <= this.screenHeight && upY > this.screenWidth * 5 / 6
					&& upY <= this.screenWidth) {
				this.setTapCount(0);
				return false;
			} else if (isMovedFar()) {
				// moved too far: cancel the pending long-press and tap checks
				handler.removeCallbacks(longPressTask);
				handler.removeCallbacks(tapTask);
				this.tapCount = 0;// reset tap counter
				return false;
			} else {
				// short press: schedule the tap check
				Calendar calNow = Calendar.getInstance();
				// Press length decides. With a 300 ms window, a 120 ms press cancels the
				// long-press check and posts TapRunnable 30 ms later. A 400 ms press, whose
				// long-press check has already fired, zeroes the count instead.
				long tapTimespan = calNow.getTimeInMillis() - this.downTime;
				if (tapTimespan <= this.tapWindowMs) {
					handler.removeCallbacks(longPressTask);
					tapTask = new TapRunnable();
					handler.postDelayed(tapTask, 30);
				} else {
					// pressed too long, reset tap counter
					tapCount = 0;
				}
			}
			break;
		default:
			break;
		}
		// Every path returns false, leaving the event unconsumed so the view's own touch handling
		// still runs.
		return false;
	}

	public void setTapWindow(long windowMs) {
		this.tapWindowMs = windowMs;
	}

	public class LongPressRunnable implements Runnable {

		@Override
		public void run() {
			CMTracer.info("EasyTouchListener",
					"LongPressedThread with " + Calendar.getInstance().getTimeInMillis() + "-" + downTime);
			long timespan = Calendar.getInstance().getTimeInMillis() - downTime;
			// Sends 16 only if at least tapWindowMs have passed since the latest down, and zeroes
			// tapCount so the long press does not count toward a multi-tap.
			if (timespan >= tapWindowMs) {
				handler.sendEmptyMessage(16);// long pressed at somewhere
				tapCount = 0;
			}
		}

	}

	public class TapRunnable implements Runnable {
		@Override
		public void run() {
			// Runs after each short release; three or more taps whose latest down is under 2000 ms
			// after lastTapTime send 15 with the count.
			if (tapCount >= 3 && downTime - lastTapTime < 2000) {
				Message msg = handler.obtainMessage();
				msg.arg1 = tapCount;
				msg.what = 15;
				handler.sendMessage(msg);
				// tapCount is left as is, but clearing lastTapTime sends the next tap into the
				// branch below, which restarts the series at one tap.
				lastTapTime = 0;
				handler.removeCallbacks(tapTask);
			} else if (downTime - lastTapTime >= 2000) {
				// long time,tap will not take effect
				lastTapTime = downTime;
				tapCount = 1;
			}
		}

	}
}
