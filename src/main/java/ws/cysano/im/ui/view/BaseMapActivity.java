/*
 * Activity base that locks the app behind LockoutActivity after inactivity or after a return from
 * the background. A static handler holds one delayed lock event (what 3). scheduleLockTimer arms
 * it from the security settings, and every key or touch event restarts it once LOCK_TIMEOUT_MILLIS
 * is positive. onStop sets ScreenLockManager.lockInProgress, and the timer sets
 * AppSession.isRegistered when it fires while AppStateUtil.isAppRunning reports true. onResume
 * turns either flag into a lock screen and then clears both, and because the handler, timeout and
 * current_activity are static, all instances share one timer.
 */
package ws.cysano.im.ui.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.alerts.SecuritySettings;
import app.core2.ActivityStack;
import app.core2.AppSession;
import app.core2.FileLogger;
import app.core3.ScreenLockManager;
import app.util.AppStateUtil;
import app.util.CMTracer;
import app.util.PhoneUtils;

import ws.cysano.im.ui.call.ReceiveCallActivity;
import ws.cysano.im.ui.others.LockoutActivity;

public class BaseMapActivity extends Activity {

	public static String TAG = BaseMapActivity.class.getSimpleName();
	public static Activity current_activity;

	public boolean mNotFocused = false;

	// auto lock screen, message id 3 is the lock timer event

	public static long LOCK_TIMEOUT_MILLIS = 0;
	/**
	 * Static, so one pending lock event serves every instance and outlives the activity that armed
	 * it; it opens LockoutActivity from current_activity, the last instance created.
	 */
	public static Handler lockHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 3) {
				CMTracer.error(TAG, "get WHAT_LOCK_TIME event");
				AppSession appSession = AppSession.getInstance();
				if (appSession != null) {
					boolean isShow = AppSession.getInstance().shouldShowPasscode();
					// Locks only when the session is not active, not refreshing and a passcode
					// should be shown; otherwise the event is dropped.
					if (!appSession.isActive && !appSession.isRefreshing && isShow) {
						AppSession.getInstance().selectedPath = "systemTimeout";
						boolean isOnBackground = AppStateUtil.isAppRunning(current_activity, TAG);
						// When isAppRunning reports true the lock is deferred: isRegistered is
						// set, and the next onResume shows the lock screen with path
						// systemTimeout.
						if (isOnBackground) {
							FileLogger.writeLog("Time is over, it's time to enter lock screen, but app is in backgroud, later lock\n");
							appSession.isRegistered = true;
						} else {
							FileLogger.writeLog("Time is over, it's time to enter lock screen\n");
							ScreenLockManager.lockInProgress = false;
							appSession.isRegistered = false;
							Intent intent = new Intent(current_activity, LockoutActivity.class);
							current_activity.startActivity(intent);
						}
					}
				}
			}
		}
	};

	/**
	 * Re-reads the auto-lock setting whenever a SENSOR_START broadcast arrives; it is registered
	 * in onCreate and unregistered in onDestroy, so each instance holds it for its whole life.
	 */
	public BroadcastReceiver sensorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.intent.action.SENSOR_START")) {
				scheduleLockTimer();
			}
		}
	};

	public void scheduleLockTimer() {
		CMTracer.error(TAG, "setlock=====" + LOCK_TIMEOUT_MILLIS);
		SecuritySettings securitySet = AppSession.getInstance().getNotificationHelper();
		if (securitySet != null) {
			if (securitySet.autoLockTime > 0) {
				// minutes to milliseconds
				LOCK_TIMEOUT_MILLIS = securitySet.autoLockTime * 60000;
				// Removing any queued event first keeps at most one pending lock; with a 300000 ms
				// timeout, a touch at 0 s and another at 100 s fire the lock at 400 s.
				lockHandler.removeMessages(3);
				lockHandler.sendEmptyMessageDelayed(3, LOCK_TIMEOUT_MILLIS);
				CMTracer.error("TAG", "send WHAT_LOCK_TIME event");
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (LOCK_TIMEOUT_MILLIS > 0) {
			lockHandler.removeMessages(3);
			lockHandler.sendEmptyMessageDelayed(3, LOCK_TIMEOUT_MILLIS);
			CMTracer.error("TAG", "send WHAT_LOCK_TIME event");
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// do any processing here, then pass the event through
		if (LOCK_TIMEOUT_MILLIS > 0) {
			lockHandler.removeMessages(3);
			lockHandler.sendEmptyMessageDelayed(3, LOCK_TIMEOUT_MILLIS);
			CMTracer.error("TAG", "send WHAT_LOCK_TIME event");
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CMTracer.error(TAG, "Base baidu map activity create");
		current_activity = this;

		IntentFilter sensorFilter = new IntentFilter("android.intent.action.SENSOR_START");
		PhoneUtils.registerNotExportedReceiver(this, sensorReceiver, sensorFilter);

		ActivityStack.getInstance().add(this);

	}

	@Override
	public void onDestroy() {

		ActivityStack.getInstance().remove(this);
		CMTracer.error(TAG, "Base baidu map activity destroy");

		unregisterReceiver(sensorReceiver);

		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		AppSession appSession = AppSession.getInstance();
		SecuritySettings settings = appSession.getNotificationHelper();
		// A pending incoming call is shown first, yet the lock checks below still run in the same
		// resume.
		if (appSession.getImageCache().showIncomingCall) {
			Intent callIntent = new Intent(this, ReceiveCallActivity.class);
			callIntent.putExtra("friend", AppSession.getInstance().selectedFriend);
			callIntent.putExtra("notification", true);
			callIntent.putExtra("callLog", AppSession.getInstance().currentMessage);
			callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
					| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			startActivity(callIntent);
		}

		// Two lock paths: lockInProgress (set in onStop) and isRegistered (set by the timer while in
		// the background). The first clears isRegistered, so one resume starts one lock screen.
		boolean isShow = AppSession.getInstance().shouldShowPasscode();
		// Background path: needs the flag set by onStop plus the lockInBackground setting, and is
		// skipped while sync is enabled, which CmnBaseActivity turns on once the session is
		// loaded.
		if (ScreenLockManager.lockInProgress && !appSession.isActive && !appSession.isSyncEnabled && settings.lockInBackground && !appSession.isRefreshing
				&& isShow) {
			FileLogger.writeLog("app is back from backgroud, according to setting, it need to lock screen\n");
			appSession.selectedPath = "enterBackground";
			ScreenLockManager.lockInProgress = false;
			appSession.isRegistered = false;
			Intent intent = new Intent(this, LockoutActivity.class);
			startActivity(intent);
		}

		if (AppSession.getInstance().isRegistered && !appSession.isRefreshing && isShow) {
			FileLogger.writeLog("Time is over, and app is back from backgroud, it's time to lock screen\n");
			appSession.selectedPath = "systemTimeout";

			ScreenLockManager.lockInProgress = false;
			Intent intent = new Intent(this, LockoutActivity.class);
			startActivity(intent);
		}

		// Clearing both flags on every resume keeps a stale flag from locking a later, unrelated
		// resume.
		AppSession.getInstance().isRegistered = false;
		ScreenLockManager.lockInProgress = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Only this check decides lockInProgress here; the lockInBackground setting is not
		// consulted until onResume.
		if (AppStateUtil.isAppRunning(this, "MainActivity")) {
			// app is on backgroud
			ScreenLockManager.lockInProgress = true;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		mNotFocused = !hasFocus;
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Returns the last instance whose onCreate ran; onDestroy leaves it unchanged.
	 */
	public static Activity getCurrentActivity() {
		return current_activity;
	}

	public static String getLogTag() {
		return TAG;
	}
}
