package app.util;

import android.os.SystemClock;

/**
 * Drops a second tap that comes too soon after the first, so a button does not start its job twice.
 */
public abstract class ClickGuard {

	/** The window of the calls without one. */
	private static final long DEFAULT_INTERVAL = 500L;

	private static long lastClickTime;
	private static int lastViewId;

	/** True when the last accepted tap was less than interval ms ago; else the tap is accepted. */
	public static synchronized boolean isFastClickWithin(long interval) {
		long now = SystemClock.elapsedRealtime();
		if (lastClickTime != 0 && now - lastClickTime >= 0 && now - lastClickTime < interval) {
			return true;
		}
		lastClickTime = now;
		return false;
	}

	public static boolean isFastClick() {
		return isFastClickWithin(DEFAULT_INTERVAL);
	}

	public static boolean isFastClick(long interval) {
		return isFastClickWithin(interval);
	}

	/** As isFastClickWithin, counted for one view: a tap on another view is never too fast. */
	public static synchronized boolean isFastClick(long interval, int viewId) {
		if (viewId != lastViewId) {
			lastViewId = viewId;
			lastClickTime = SystemClock.elapsedRealtime();
			return false;
		}
		return isFastClickWithin(interval);
	}

	public static boolean isFastClickOnButton(long interval, int viewId) {
		return isFastClick(interval, viewId);
	}

	public static boolean isRapidClick(long interval) {
		return isFastClickWithin(interval);
	}

	public static boolean isRepeatClick(long interval) {
		return isFastClickWithin(interval);
	}

	public static boolean isClickedWithin(long interval) {
		return isFastClickWithin(interval);
	}

	public static boolean isDoubleClick() {
		return isFastClickWithin(DEFAULT_INTERVAL);
	}

	/** Forgets the last tap, so the next one is accepted. */
	public static synchronized void reset() {
		lastClickTime = 0;
		lastViewId = 0;
	}
}
