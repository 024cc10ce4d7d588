/*
 * Locks the app after a period of inactivity, and again when it returns from the background, for
 * screens built on FragmentActivity. Every key or touch event re-posts message 3 on lockHandler
 * with a delay of lockTimeout, so the message is only handled once input has stopped for that
 * long. LockHandler then starts LockoutActivity, or, when AppStateUtil reports the app as running,
 * sets AppSession.isRegistered so that the next onResume does the lock instead. onStop arms
 * ScreenLockManager.lockInProgress and onResume consumes it together with isRegistered, clearing
 * both afterwards.
 */
package ws.cysano.im.ui.view;

import android.app.Activity;
import android.app.KeyguardManager;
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

import app.secretary.SecretaryAlarms;
import app.analytics.Analytics2;
import app.core2.ActivityStack;
import app.core2.AppSession;
import app.core3.ScreenLockManager;
import app.alerts.SecuritySettings;
import app.util.AppStateUtil;
import app.util.CMTracer;
import app.util.PhoneUtils;

import java.lang.ref.SoftReference;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.call.ReceiveCallActivity;
import ws.cysano.im.ui.others.LockoutActivity;

public class BaseFragmentActivity extends FragmentActivity {
    public static String logTag = "BaseFragmentActivity";
    /**
     * Shared by every instance of this class and measured in milliseconds. It stays zero until
     * refreshLockTimer sees a positive auto-lock setting, and while it is zero the input handlers
     * post no lock message.
     */
    public static long lockTimeout;
    public String localClassName;
    public KexinApp kexinApp;
    public Activity currentActivity = null;

    // Register the user come back , Will trigger the locking screen
    public boolean inForeground = false;

    /**
     * The handler keeps only a soft reference to this activity, so a pending delayed message does
     * not by itself keep the activity in memory.
     */
    public Handler lockHandler = new LockHandler(this);

    /**
     * SENSOR_START re-reads the auto-lock setting from SecuritySettings. RESET_SCREEN_LOCK_TIMER
     * only restarts the countdown with the current lockTimeout and does nothing while that is
     * still zero.
     */
    public BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("android.intent.action.SENSOR_START")) {
                refreshLockTimer();
            } else if (action.equals("android.intent.action.RESET_SCREEN_LOCK_TIMER")) {
                if (BaseFragmentActivity.getLockTimeout() > 0) {
                    lockHandler.removeMessages(3);
                    lockHandler.sendEmptyMessageDelayed(3, BaseFragmentActivity.getLockTimeout());
                }
            }
        }
    };

    /**
     * Declared static so it holds no implicit reference to the outer activity. Message 3 is the
     * only code it acts on.
     */
    public static final class LockHandler extends Handler {
        public SoftReference activityRef;

        public LockHandler(BaseFragmentActivity activity) {
            activityRef = new SoftReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // lock timeout has expired
                case 3:
                    AppSession session = AppSession.getInstance();
                    // No lock happens while there is no session or while it is active, refreshing
                    // or syncing; the timer is not re-posted here, so the next input event has to
                    // restart it.
                    if (session == null || session.isActive
                            || session.isRefreshing || session.isSyncEnabled) {
                        return;
                    }
                    // Deferred path: only the flags are set here, and the onResume branch that
                    // checks isRegistered later starts the lockout.
                    if (AppStateUtil.isAppRunning(KexinApp.getInstance()
                            .getApplicationContext(), getLogTag())) {
                        CMTracer
                                .info(
                                        getLogTag(),
                                        "Time is over, it's time to enter lock screen, but app is in backgroud, later lock\n");
                        AppSession.getInstance().isRegistered = true;
                        AppSession.getInstance().selectedPath = "systemTimeout";
                        return;
                    }
                    Activity activity = (Activity) activityRef.get();
                    // Nothing happens if the activity has been collected, is finishing or has been
                    // paused outside the keyguard. In that case isRegistered is left as it was.
                    if (null != activity && !activity.isFinishing() && ((BaseFragmentActivity) activity).inForeground) {
                        CMTracer.info(getLogTag(),"it's time to lock screen in baseHandler");
                        AppSession.getInstance().selectedPath = "systemTimeout";
                        ScreenLockManager.lockInProgress = false;
                        AppSession.getInstance().isRegistered = false;
                        // The flags are reset whether or not the passcode screen is actually
                        // required.
                        if (AppSession.getInstance().shouldShowPasscode()) {
                            Intent intent = new Intent(activity,
                                    LockoutActivity.class);
                            activity.startActivity(intent);
                        }
                    }

                    break;
            }
        }
    }

    public static String getLogTag() {
        return logTag;
    }

    public static long getLockTimeout() {
        return lockTimeout;
    }

    /**
     * getLocalClassName is looked up once per instance and then reused on every onResume.
     */
    public final String getCachedLocalClassName() {
        if (localClassName == null) {
            localClassName = getLocalClassName();
        }
        return localClassName;
    }

    public void refreshLockTimer() {
        SecuritySettings security = AppSession.getInstance().getNotificationHelper();
        if (security != null) {
            int autoLock = security.autoLockTime;
            if (autoLock > 0) {
                // The setting is in minutes. For example, autoLock 5 gives 5 * 60000 = 300000 ms.
                // removeMessages runs first so that only one lock message is ever pending.
                lockTimeout = autoLock * 60000;
                lockHandler.removeMessages(3);
                lockHandler.sendEmptyMessageDelayed(3, lockTimeout);
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Any key press restarts the idle countdown from zero.
        if (lockTimeout > 0) {
            lockHandler.removeMessages(3);
            lockHandler.sendEmptyMessageDelayed(3, lockTimeout);
        }
        // Any exception thrown during dispatch is swallowed, and the event is then reported as not
        // handled.
        try {
            return super.dispatchKeyEvent(event);
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (lockTimeout > 0) {
            lockHandler.removeMessages(3);
            lockHandler.sendEmptyMessageDelayed(3, lockTimeout);
        }
        // Only IllegalArgumentException is caught here; other exceptions still propagate.
        try {
            return super.dispatchTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CMTracer.info("#### UI SWITCH #### onCreate", getLocalClassName());
        kexinApp = (KexinApp) getApplication();
        String activityAlias = getLocalClassName();
        // Until the client is ready, only the welcome and first-guide screens may open. Any other
        // screen finishes and returns before the receiver is registered, which is why onDestroy
        // tolerates the unregister failing.
        if (!KexinApp.clientReady && !activityAlias.contains("WelcomeActivity") &&
                !activityAlias.contains("FirstGuideActivity")) {
            CMTracer.info("finished cause no initialization!", activityAlias);
            finish();
            return;
        }

        AppSession session = AppSession.getInstance();
        Intent intent = getIntent();
        boolean isFromNotification = intent.getBooleanExtra("fromNotification", false);
        // finish is not followed by a return, so the receiver is still registered and the activity
        // is still added to the stack. This keeps the cleanup in onDestroy matched.
        if (isFromNotification && session.isSyncEnabled) {
            finish();
        }
        currentActivity = BaseFragmentActivity.this;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.SENSOR_START");
        intentFilter.addAction("android.intent.action.RESET_SCREEN_LOCK_TIMER");
        // The receiver must be registered before any broadcast can refresh or reset the timer.
        PhoneUtils.registerNotExportedReceiver(this, screenReceiver, intentFilter);
        ActivityStack.getInstance().add(this);//add this activity to main stack
    }

    @Override
    public void onDestroy() {
        CMTracer.info("#### UI SWITCH #### onDestroy", getLocalClassName());
        ActivityStack.getInstance().remove(this);
        try {
            unregisterReceiver(screenReceiver);
        } catch (IllegalArgumentException e) {
            // not registered when onCreate finished early
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        CMTracer.info("#### UI SWITCH #### onPause", getLocalClassName());

        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        boolean isLocked = km.inKeyguardRestrictedInputMode();
        // While the keyguard is showing, inForeground stays true, so a timeout that fires while
        // the device is locked can still start LockoutActivity.
        if (isLocked) {// do nothing when system lock
            CMTracer.info(logTag,"keyguard now");
        } else {
            inForeground = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        CMTracer.info("#### UI SWITCH #### onResume ", getLocalClassName());
        // Every screen except those whose names end with SignInActivity or MainActivity cancels
        // the cleanup that onStop marked as pending.
        if (!getCachedLocalClassName().endsWith("SignInActivity") && !getCachedLocalClassName().endsWith("MainActivity")) {
            AppSession.cleanupPending = false;
        }

        AppSession session = AppSession.getInstance();
        SecuritySettings security = session.getNotificationHelper();

        // check whether is incomming call
        if (session.getImageCache().incomingCall) {
            // The call screen is started even when selectedFriend is null; in that case the friend
            // extra is just null.
            Intent intent = new Intent(this, ReceiveCallActivity.class);
            Friend callFriend = AppSession.getInstance().selectedFriend;
            if (callFriend == null) {
                CMTracer.info(logTag,"KexinData.getInstance().callFriend is null");
            } else {
                callFriend.printInfo();
            }
            intent.putExtra("friend", callFriend);
            intent.putExtra("notification", false);
            intent.putExtra("callLog", AppSession.getInstance().currentMessage);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(intent);
        }

        // This value is evaluated once and shared by both lock branches below.
        boolean showPasscode = session.shouldShowPasscode();
        // Background lock: it needs lockInProgress to have been armed by onStop and the user
        // setting to be enabled. It clears isRegistered, so the timeout branch below cannot start
        // a second lockout on the same resume.
        if (ScreenLockManager.lockInProgress
                && !session.isActive
                && !session.isSyncEnabled
                && security.lockInBackground
                && !session.isRefreshing) {
            CMTracer.info(logTag,"it's time to lock screen, background lock");
            session.selectedPath = "enterBackground";
            ScreenLockManager.lockInProgress = false;
            session.isRegistered = false;
            if (showPasscode) {
                Intent intent = new Intent(this, LockoutActivity.class);
                this.startActivity(intent);
            }
        }

        // Timeout lock that was deferred earlier by LockHandler while the app was reported as
        // running.
        if (AppSession.getInstance().isRegistered && !session.isRefreshing) {
            CMTracer.info(logTag,"it's time to lock screen from back lock");
            session.selectedPath = "systemTimeout";
            ScreenLockManager.lockInProgress = false;
            if (showPasscode) {
                Intent intent = new Intent(this, LockoutActivity.class);
                this.startActivity(intent);
            }
        }

        // Each pending lock request is consumed by a single resume, whether or not a lockout was
        // actually shown.
        this.inForeground = true;
        // clear flags
        session.isRegistered = false;
        session.isMultiSelect = true;
        ScreenLockManager.lockInProgress = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // This fixed pair is written before the superclass saves its state and is never read back
        // in this class.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        CMTracer.info("onSaveInstanceState", getLocalClassName());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        CMTracer.info("#### UI SWITCH #### onStart", getLocalClassName());
        // Paired with endSession in onStop, so each visible period forms one analytics session.
        Analytics2.startSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        CMTracer.info("#### UI SWITCH #### onStop", getLocalClassName());
        Analytics2.endSession(this);
        // When the app is reported as running, the auto-lock alarm is scheduled and lockInProgress
        // is armed only if background locking is on. isMultiSelect stays true only when keepAlive
        // is set.
        if (AppStateUtil.isAppRunning(this, logTag)) {
            SecretaryAlarms.scheduleAutoLockAlarm();
            AppSession.cleanupPending = true;
            if (ScreenLockManager.lockInBackground) {
                ScreenLockManager.lockInProgress = true;
            }
            AppSession.getInstance().isMultiSelect = false;
            if (AppSession.getInstance().getImageCache().keepAlive) {
                AppSession.getInstance().isMultiSelect = true;
            }
        }
    }

}
