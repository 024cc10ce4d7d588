/*
 * Provides the same inactivity and background locking for the map screen, but keeps its handler
 * and the current activity in static fields. Key and touch events re-post message 3 with the delay
 * lockTimeout, and when it fires the handler either starts LockoutActivity from currentActivity or
 * sets AppSession.isRegistered so that the next onResume locks instead. onStop arms
 * ScreenLockManager.lockInProgress, onResume consumes both flags, and permission results are
 * forwarded to PermissionManager.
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

import androidx.fragment.app.FragmentActivity;

import app.core2.ActivityStack;
import app.core2.AppSession;
import app.core2.FileLogger;

import app.core3.ScreenLockManager;

import app.alerts.SecuritySettings;

import app.permission.PermissionManager;

import app.util.AppStateUtil;
import app.util.CMTracer;
import app.util.PhoneUtils;

import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.call.ReceiveCallActivity;
import ws.cysano.im.ui.others.LockoutActivity;

public class BaseGoogleMapActivity extends FragmentActivity {
    public static String logTag = "BaseGoogleMapActivity";
    /**
     * Both fields are static and therefore shared by every map activity instance. lockTimeout is
     * in milliseconds and is zero until startLockTimer sees a positive setting.
     */
    public static long lockTimeout;
    public static Activity currentActivity;
    public KexinApp kexinApp;
    public boolean unfocused = false;
    public PermissionManager permissionManager = PermissionManager.getInstance();

    /**
     * The handler holds no reference to an activity; it reads the static currentActivity each time
     * a message arrives. Unlike the fragment base, it sets selectedPath before deciding whether to
     * defer.
     */
    public static Handler lockHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // lock timeout has expired
                case 3:
                    CMTracer.error("BaseActivity", "get WHAT_LOCK_TIME event");
                    AppSession session = AppSession.getInstance();
                    boolean showPassode = AppSession.getInstance().shouldShowPasscode();
                    // Without a current activity there is nowhere to start the lockout from, so
                    // the message is dropped.
                    if (session == null || session.isActive
                            || session.isRefreshing || getCurrentActivity() == null) {
                        return;
                    }
                    AppSession.getInstance().selectedPath = "systemTimeout";
                    // Deferred path: isRegistered is set here and onResume acts on it later.
                    if (AppStateUtil.isAppRunning(getCurrentActivity(), getLogTag())) {
                        FileLogger.writeLog("Time is over, it's time to enter lock screen, but app is in backgroud, later lock\n");
                        AppSession.getInstance().isRegistered = true;
                        return;
                    }

                    FileLogger.writeLog("Time is over, it's time to enter lock screen\n");
                    ScreenLockManager.lockInProgress = false;
                    AppSession.getInstance().isRegistered = false;
                    // The flags are cleared even when no passcode is required.
                    if (showPassode) {
                        Intent intent = new Intent(getCurrentActivity(), LockoutActivity.class);
                        getCurrentActivity().startActivity(intent);
                    }
                    break;
            }
        }
    };
    /**
     * This receiver handles only SENSOR_START, which restarts the timer from the current setting.
     */
    public BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            CMTracer.info(getLogTag(), intent.toString());

            if (action.equals("android.intent.action.SENSOR_START")) {
                startLockTimer();
            }
        }
    };

    public static String getLogTag() {
        return logTag;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public void startLockTimer() {
        CMTracer.error(logTag, "setlock=====" + lockTimeout);
        SecuritySettings seSettings = AppSession.getInstance()
                .getNotificationHelper();
        if (seSettings != null) {
            int autoLock = seSettings.autoLockTime;
            if (autoLock > 0) {
                // The setting is in minutes. For example, autoLock 2 gives 120000 ms. Old messages
                // are removed first so that only one lock message is pending.
                lockTimeout = autoLock * 60000;
                lockHandler.removeMessages(3);
                lockHandler
                        .sendEmptyMessageDelayed(3,
                                lockTimeout);
                CMTracer.error("TAG", "send WHAT_LOCK_TIME event");
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Each key event pushes the lock deadline back by the full timeout.
        if (lockTimeout > 0) {
            lockHandler.removeMessages(3);
            lockHandler.sendEmptyMessageDelayed(3,
                    lockTimeout);
            CMTracer.error("TAG", "send WHAT_LOCK_TIME event");
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each touch event pushes the lock deadline back in the same way.
        if (lockTimeout > 0) {
            lockHandler.removeMessages(3);
            lockHandler.sendEmptyMessageDelayed(3,
                    lockTimeout);
            CMTracer.error("TAG", "send WHAT_LOCK_TIME event");
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CMTracer.error(logTag, "Base Google map activity create");
        kexinApp = (KexinApp) getApplication();
        String activityAlias = getLocalClassName();
        // finish is not followed by a return, so registration still happens. This matches the
        // unregister call in onDestroy, which is not guarded.
        if (!KexinApp.clientReady && !activityAlias.contains("WelcomeActivity")) {
            CMTracer.info("finished cause no initialization!", activityAlias);
            finish();
        }
        currentActivity = BaseGoogleMapActivity.this;

        IntentFilter intentFilter = new IntentFilter(
                "android.intent.action.SENSOR_START");
        PhoneUtils.registerNotExportedReceiver(this, screenReceiver, intentFilter);
        ActivityStack.getInstance().add(this);
    }

    @Override
    public void onDestroy() {
        ActivityStack.getInstance().remove(this);
        CMTracer.error(logTag, "Base Google map activity destroy");
        unregisterReceiver(screenReceiver);
        // The static field is cleared only if it still points to this instance, so a newer
        // instance that set it is not overwritten.
        if (currentActivity == this) {
            currentActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionManager receives every result, so callbacks from requests it started can
        // complete.
        permissionManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The field is refreshed on every resume so the static handler locks from whichever map
        // screen is visible.
        currentActivity = this;
        AppSession session = AppSession.getInstance();
        SecuritySettings security = session.getNotificationHelper();

        // check whether is incomming call
        if (session.getImageCache().incomingCall) {
            Intent intent = new Intent(this, ReceiveCallActivity.class);
            intent.putExtra("friend", AppSession.getInstance().selectedFriend);
            // Unlike the fragment base, this path passes notification as true.
            intent.putExtra("notification", true);
            intent.putExtra("callLog", AppSession.getInstance().currentMessage);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(intent);
        }

        boolean showPasscode = AppSession.getInstance().shouldShowPasscode();
        if (ScreenLockManager.lockInProgress && !session.isActive
                && !session.isSyncEnabled && security.lockInBackground
                && !session.isRefreshing) {
            // The flags are changed here only when a passcode is required. Otherwise they are
            // simply cleared at the end of this method.
            if (showPasscode) {
                FileLogger.writeLog("app is back from backgroud, according to setting, it need to lock screen\n");
                session.selectedPath = "enterBackground";
                ScreenLockManager.lockInProgress = false;
                session.isRegistered = false;
                Intent intent = new Intent(this, LockoutActivity.class);
                this.startActivity(intent);
            }
        }

        if (AppSession.getInstance().isRegistered && !session.isRefreshing) {
            if (showPasscode) {
                FileLogger.writeLog("Time is over, and app is back from backgroud, it's time to lock screen\n");
                session.selectedPath = "systemTimeout";
                ScreenLockManager.lockInProgress = false;
                Intent intent = new Intent(this, LockoutActivity.class);
                this.startActivity(intent);
            }
        }

        // clear flags
        AppSession.getInstance().isRegistered = false;
        // Clearing the flags unconditionally means that each lock request is consumed by the first
        // resume.
        ScreenLockManager.lockInProgress = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // lockInProgress is armed without checking ScreenLockManager.lockInBackground. Only
        // onResume looks at the user's security.lockInBackground setting.
        if (AppStateUtil.isAppRunning(this, "MainActivity")) {
            ScreenLockManager.lockInProgress = true;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The field is updated before the superclass runs, so it already reflects the new focus
        // state.
        unfocused = !hasFocus;
        super.onWindowFocusChanged(hasFocus);
    }

}
