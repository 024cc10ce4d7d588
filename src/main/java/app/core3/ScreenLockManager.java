/*
 * Locks the app, or shuts it down, in response to the screen turning off or the handset being
 * shaken. Registered broadcast receivers react to screen on/off and to a package-local
 * SENSOR_START action, and the shake listener calls onShake. On screen off a Timer is armed whose
 * task posts exitApp onto the UI handler, and that timer is torn down again if the screen comes
 * back on first. Each trigger splits into an ExCmn path and a default path by
 * PackageUtil.isExCmnApp and then starts LockoutActivity, SignInActivity, an RSS or "cmn"
 * activity, or exits. lastLockTime drives a two-second shake throttle, and the shake listener is
 * stopped after a shake and restarted by SENSOR_START.
 */
package app.core3;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.PowerManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.alerts.CloudAlertManager;
import app.alerts.SecuritySettings;
import app.core2.ActivityFinisher;
import app.core2.ActivityStack;
import app.core2.AppSession;
import app.core2.FileLogger;
import app.data.Notifier;
import app.db2.AppPreferences;
import app.db2.KexinUserDao;
import app.transfer.MessageSender;
import app.util.AppStateUtil;
import app.util.CMTracer;
import app.util.PackageUtil;
import app.util.PhoneUtils;
import cmn.CmnIntentFactory;
import shake.ShakeCallback;
import shake.ShakeListener;
import syvevia.DocUtils;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.cmn.RssNewsListActivity;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.others.LockoutActivity;
import ws.cysano.im.ui.view.BaseActivity;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ScreenLockManager implements ShakeCallback {
    public static String logTag = "Lockouter";

    public Context context;
    /**
     * Static and true by default; the lock paths below start an activity only while it is true.
     */
    public static boolean lockInBackground = true;
    /**
     * Static; while true, screen off still arms the timer but does not call lockForScreenOff.
     */
    public static boolean lockInProgress = false;
    public Intent lockIntent = null;
    /**
     * True while a screen-off timer is armed. Screen off arms the timer only when this is false,
     * and screen on tears it down only when it is true.
     */
    public boolean screenOffPending = false;
    /**
     * Read once when the class is initialised. If BaseActivity.lockHandler is null at that moment,
     * postLockRunnable never posts anything.
     */
    public static Handler uiHandler = BaseActivity.lockHandler;
    /**
     * Set when shake listening starts and after each shake-driven lock attempt; onShake ignores
     * shakes within two whole seconds of it.
     */
    public Date lastLockTime;
    public PowerManager.WakeLock wakeLock = null;

    public ScreenReceiver screenReceiver;
    public SensorStartReceiver sensorStartReceiver;

    public ShakeListener shakeListener;
    public Timer lockTimer;
    public TimerTask lockTask;

    /**
     * Runs on the Timer's own thread, so it only posts lockRunnable to the UI handler and does no
     * work itself.
     */
    public class LockTimerTask extends TimerTask {
        @Override
        public void run() {
            postLockRunnable();
        }
    }

    public Runnable lockRunnable = new Runnable() {
        @Override
        public void run() {
            exitApp();
        }
    };

    public ScreenLockManager(Context context) {
        // Both receivers start with isRegistered false, and registerReceivers uses that flag to
        // decide what to register.
        screenReceiver = new ScreenReceiver(this);
        sensorStartReceiver = new SensorStartReceiver(this);
        this.context = context;
        shakeListener = new ShakeListener(context, this);
    }

    /**
     * Disconnects, resets the session state and kills the process,
     * unless the session is still connected.
     */
    private void exitApp() {
        AppSession cSession = AppSession.getInstance();
        // A still-connected session stops the exit, so a timer tick or a shake while connected
        // does nothing.
        if (cSession.isConnected) {
            return;
        }
        CMTracer.info(logTag, "---------------------exit---------------");
        MessageSender.enableSync();
        try {
            // Failures while clearing notifications are swallowed so the disconnect and reset
            // steps below still run.
            if (GenericService.notificationManager != null) {
                GenericService.notificationManager.cancelAll();
            }
        } catch (Exception ignored) {
        }
        new Notifier().notifyChange();

        FirebaseCrashlytics.getInstance().log("Lockouter disconnect");
        Jucore.getInstance().getClientInstance().Disconnect();
        cSession = AppSession.getInstance();
        // The user id is read before cleanAllData and before currentUserId is zeroed, so the
        // transfer reset gets the id of the user who is leaving.
        long currentUid = cSession.getCurrentUserId();
        DocUtils.resetTransfer((int) currentUid);
        cSession.userStatus = 0;
        cSession.isIdle = false;
        cSession.isLoaded = false;
        cSession.isReady = false;
        cSession.isRegistered = false;
        cSession.isSyncEnabled = false;
        cSession.cleanAllData(false);
        AppPreferences.putInt2("currentUserId", 0, context);

        // Open activities are finished before the process is killed.
        ActivityStack.getInstance().finishAll();
        ActivityFinisher.getInstance().finishAll();
        android.os.Process.killProcess(android.os.Process.myPid());
        cSession.isRunning = false;
    }

    // when the user shake the handset, will do it
    @Override
    public void onShake() {
        // A shake is ignored whenever isAppRunning reports true for the tag "Lockout_OnShake".
        if (AppStateUtil.isAppRunning(context, "Lockout_OnShake")) {
            return;
        }

        String top = getTopActivityName();

        if (top.equals("ws.cysano.im.ui.applockmanager.AppLockPwdActivity")) {
            return;
        }

        // On the default path with shake-to-close on, a shake exits at once, unless
        // LockoutActivity or SignInActivity is on top. That exit also skips the two-second
        // throttle.
        if ((!PackageUtil.isExCmnApp(context))
                && AppSession.getInstance().getNotificationHelper().shakeToClose
                && (!top.equals("ws.cysano.im.ui.others.LockoutActivity"))
                && (!top.equals("ws.cysano.im.ui.login_registe.SignInActivity"))) {
            this.exitApp();
            return;
        }
        FileLogger.writeLog("Handset is shaked, prepare to enter lock screen\n");

        Date nowTime = new Date();
        if (this.lastLockTime != null) {
            // Integer seconds, truncated. For example, 1,900 ms gives 1, so the shake is ignored,
            // while 2,000 ms gives 2 and the shake proceeds.
            long interval = (nowTime.getTime() - this.lastLockTime.getTime()) / 1000;
            if (interval < 2) {
                CMTracer.info("appStatus", "Time isn't enough " + interval + ", it's not time to lock screen for shake");
                return;
            }
        }

        this.lockOnShake(top);

        // On the default path listening stops after each shake. It restarts only when SENSOR_START
        // reaches SensorStartReceiver, which lockFromShake sends when it does not lock.
        if (shakeListener.isListening) {
            if (!PackageUtil.isExCmnApp(context)) {
                shakeListener.stop();
                CMTracer.info("ShakeListener", "Lockouter shakeListener.stop() ");
            }
        }

    }

    /**
     * Reads up to four running tasks and returns the class name of the first task's top activity.
     * It returns "" when getRunningTasks throws SecurityException.
     */
    public final String getTopActivityName() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> rti = null;
        try {
            rti = activityManager.getRunningTasks(4);
        } catch (SecurityException e) {
        }
        if (rti != null) {
            return rti.get(0).topActivity.getClassName();
        } else {
            return "";
        }
    }

    public void registerReceivers() {
        CMTracer.info(logTag, "registerReceiver mScreenReceiver.hasRegist:" + screenReceiver.isRegistered
                + ",mSensorStartReceiver.hasRegist:" + sensorStartReceiver.isRegistered);
        // One receiver object is registered under two filters; unregisterReceiver later removes
        // both registrations at once.
        if (!screenReceiver.isRegistered) {
            IntentFilter filterOn = new IntentFilter(Intent.ACTION_SCREEN_ON);
            IntentFilter filterOff = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            PhoneUtils.registerExportedReceiver(context, screenReceiver, filterOff);
            PhoneUtils.registerExportedReceiver(context, screenReceiver, filterOn);
            screenReceiver.isRegistered = true;
        }

        // SENSOR_START is registered as not exported and sent by lockFromShake with the app's own
        // package set, so the broadcast stays inside the app.
        if (!sensorStartReceiver.isRegistered) {
            CMTracer.info(logTag, "registerReceiver SENSOR_START");
            IntentFilter filterSensorStart = new IntentFilter("android.intent.action.SENSOR_START");
            PhoneUtils.registerNotExportedReceiver(context, sensorStartReceiver, filterSensorStart);
            sensorStartReceiver.isRegistered = true;
        }
    }

    // runs exitApp on the UI handler
    public final void postLockRunnable() {
        if (uiHandler != null) {
            uiHandler.post(lockRunnable);
        }
    }

    /**
     * ExCmn screen-off lock. It acts only when the session is not active, background locking is
     * on, and neither an RSS nor a lockout activity is already on top. It then opens
     * LockoutActivity when canShowCloudUpgrade is true and RssNewsListActivity otherwise.
     */
    public final void startLockoutForScreenOff() {
        AppSession cSession = AppSession.getInstance();
        boolean unLockInActivity = cSession.isActive;
        CMTracer.info(logTag, "startLockoutActivityForCmnScreenOff with unLockInActivity:"
                + unLockInActivity
                + ",needLockinBG:"
                + lockInBackground
                + ",localLogin:" + cSession.isLoaded);
        String topActivity = getTopActivityName();
        if (!(unLockInActivity)
                && (lockInBackground)
                && !AppStateUtil.isRssActivityName(topActivity)
                && !AppStateUtil.isLockoutActivityName(topActivity)) {
            if (CloudAlertManager.getInstance().canShowCloudUpgrade()) {
                lockIntent = new Intent(context,
                        LockoutActivity.class);
                lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    AppSession.getInstance().selectedPath = "screen off";
                    context.startActivity(lockIntent);
                } catch (Exception e) {
                    CMTracer.info(logTag, "lock screen exception: " + e.toString());
                }
            } else {
                lockIntent = new Intent(context,
                        RssNewsListActivity.class);
                lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppSession.getInstance().selectedPath = "screen off";
                context.startActivity(lockIntent);
            }
        }
    }

    /**
     * ExCmn shake handling, split by the top activity. From an RSS screen it opens
     * LockoutActivity, or SignInActivity when the session is not loaded, and finishes the tracked
     * activities. From a lockout screen it pops that screen and starts the cmn intent. Otherwise
     * it exits with shake-to-close on, or else locks.
     */
    public final void startLockoutForShake(String top) {
        AppSession cSession = AppSession.getInstance();
        boolean unLockInActivity = cSession.isActive;

        CMTracer.info(logTag, "startLockoutActivityForCmnShake with unLockInActivity:"
                + unLockInActivity
                + ",needLockinBG:" + lockInBackground
                + ",localLogin:" + cSession.isLoaded
                + ",className:" + top);
        if (AppStateUtil.isRssActivityName(top)) {
            CMTracer.info(logTag, "I am in cmn model " + top + ", and I want switch to kexin model");
            lockIntent = new Intent(context,
                    LockoutActivity.class);
            if (!cSession.isLoaded) {
                lockIntent = new Intent(context,
                        SignInActivity.class);
            }
            lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppSession.getInstance().selectedPath = "shake";
            context.startActivity(lockIntent);
            ActivityFinisher.getInstance().finishAll();
            // Each branch that does not exit resets lastLockTime, even when no activity was
            // started, which restarts the two-second throttle.
            this.lastLockTime = new Date();
            return;
        }
        if (AppStateUtil.isLockoutActivityName(top)) {
            Intent intent = CmnIntentFactory.createCmnIntent(context);
            if (null != intent) {
                ActivityStack.getInstance().popActivity(top);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppSession.getInstance().selectedPath = "start cmn";
                context.startActivity(intent);
            }
            this.lastLockTime = new Date();
            return;
        }
        if (AppSession.getInstance().getNotificationHelper().shakeToClose) {
            this.exitApp();
        } else {
            // Locks only if the session is not loaded or not active. It prefers the cmn intent and
            // falls back to LockoutActivity or SignInActivity only when at least one stored user
            // exists; otherwise nothing is shown.
            if (!cSession.isLoaded || !unLockInActivity) {
                if (lockInBackground) {
                    Intent intent = CmnIntentFactory.createCmnIntent(context);
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        CMTracer.info(logTag, "it's time to lock screen for shake");
                        AppSession.getInstance().selectedPath = "start cmn";
                        context.startActivity(intent);
                    } else {
                        int userCount = KexinUserDao.countKexinUsers(context);
                        if (userCount > 0) {
                            lockIntent = new Intent(context,
                                    LockoutActivity.class);
                            if (!cSession.isLoaded) {
                                lockIntent = new Intent(context,
                                        SignInActivity.class);
                            }
                            lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            AppSession.getInstance().selectedPath = "shake";
                            context.startActivity(lockIntent);
                        }
                    }
                }
            }
            this.lastLockTime = new Date();
        }
    }

    /**
     * Default-path shake handling, which does not read top. When the session is inactive and
     * background locking is on, it shows LockoutActivity only if a passcode is to be shown and
     * sends no SENSOR_START. In every other case it broadcasts SENSOR_START so that shake
     * listening resumes.
     */
    public final void lockFromShake(String top) {
        AppSession cSession = AppSession.getInstance();
        if (!cSession.isActive && lockInBackground) {
            if (cSession.shouldShowPasscode()) {// user has set passcode
                lockIntent = new Intent(context,
                        LockoutActivity.class);
                lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    CMTracer.info(logTag, "it's time to lock screen for shake");
                    AppSession.getInstance().selectedPath = "shake";
                    context.startActivity(lockIntent);
                } catch (Exception e) {
                    CMTracer.info(logTag, "lock screen exception: " + e.toString());
                }
            }
        } else {
            Intent intent = new Intent("android.intent.action.SENSOR_START");
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    /**
     * Starts the lock screen after the screen went off, if a passcode is set.
     */
    public final void startLockoutForCysanoScreenOff() {
        // The local variable holds shouldShowPasscode, not a load state; without a passcode the
        // method returns before any check or log line.
        boolean isCurrentLoaded = AppSession.getInstance().shouldShowPasscode();

        if (!isCurrentLoaded) {
            CMTracer.debug("logLockScreen", "前台 几分钟后进入锁屏 未设置密码");
            return;
        }
        AppSession cSession = AppSession.getInstance();
        boolean unLockInActivity = cSession.isActive;
        CMTracer.info(logTag, "startLockoutActivityForCysanoScreenOff with unLockInActivity:"
                + unLockInActivity
                + ",needLockinBG:"
                + lockInBackground
                + ",localLogin:" + cSession.isLoaded);
        // The passcode path has the same session and background conditions as the ExCmn path, but
        // it does not check the top activity and always targets LockoutActivity.
        if (!(unLockInActivity) && (lockInBackground)) {
            lockIntent = new Intent(context,
                    LockoutActivity.class);
            lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                AppSession.getInstance().selectedPath = "screen off";
                context.startActivity(lockIntent);
            } catch (Exception e) {
                CMTracer.info(logTag, "lock screen exception: " + e.toString());
            }
        }
    }

    public final void lockForScreenOff() {
        if (PackageUtil.isExCmnApp(context)) {
            startLockoutForScreenOff();
            return;
        }
        startLockoutForCysanoScreenOff();
    }

    public final void lockOnShake(String top) {
        if (PackageUtil.isExCmnApp(context)) {
            this.startLockoutForShake(top);
            return;
        }
        AppSession cSession = AppSession.getInstance();
        // While the session is refreshing, a default-path shake only gets through onShake's
        // throttle and listener stop, with no lock and no SENSOR_START.
        if (cSession.isRefreshing) {
            return;
        }
        lockFromShake(top);
    }

    /**
     * Unregisters only what the flags mark as registered, so calling it twice does not unregister
     * a receiver twice, and shake listening is stopped in every case.
     */
    public void unregisterReceivers() {
        CMTracer.info(logTag, "unRegisterReceiver mScreenReceiver.hasRegist:"
                + screenReceiver.isRegistered
                + ",mSensorStartReceiver.hasRegist:" + sensorStartReceiver.isRegistered);

        if (screenReceiver.isRegistered) {
            context.unregisterReceiver(screenReceiver);
            screenReceiver.isRegistered = false;
        }

        if (sensorStartReceiver.isRegistered) {
            context.unregisterReceiver(sensorStartReceiver);
            sensorStartReceiver.isRegistered = false;
        }

        shakeListener.stop();
        CMTracer.info("ShakeListener", "Lockouter shakeListener.stop() in unRegisterReceiver");
    }

    /**
     * isRegistered is kept by registerReceivers and unregisterReceivers, not by the receiver
     * itself.
     */
    public abstract class LockReceiver extends BroadcastReceiver {
        public boolean isRegistered;
    }

    public class ScreenReceiver extends LockReceiver {
        private final ScreenLockManager lockManager;

        public ScreenReceiver(ScreenLockManager manager) {
            lockManager = manager;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                CMTracer.info(logTag, "----------------- android.intent.action.SCREEN_ON------");
                // Screen on before the timer fires cancels the task and its timer and clears them.
                // The next screen off creates a new timer and task.
                if (lockManager.screenOffPending) {
                    // The task is cancelled as well as the timer, and the field is nulled because
                    // Timer refuses to schedule a cancelled TimerTask.
                    if (lockManager.lockTask != null) {
                        lockManager.lockTask.cancel();
                    }
                    if (lockManager.lockTimer != null) {
                        lockManager.lockTimer.cancel();
                        lockManager.lockTimer = null;
                    }
                    lockManager.lockTask = null;
                    lockManager.screenOffPending = false;
                }
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                CMTracer.info(logTag, "----------------- android.intent.action.SCREEN_OFF------");
                SecuritySettings noticationHelp = AppSession.getInstance().getNotificationHelper();

                if (!lockManager.screenOffPending) {
                    // A new Timer is made on each arming because a cancelled Timer cannot take new
                    // tasks.
                    lockManager.lockTimer = new Timer();
                    if (lockManager.lockTask == null) {
                        LockTimerTask task = new LockTimerTask();
                        lockManager.lockTask = task;
                    }
                    // The first run comes two minutes after screen off and then every ten minutes,
                    // until screen on cancels it.
                    lockManager.lockTimer.schedule(lockManager.lockTask, 120000, 600000);
                    lockManager.screenOffPending = true;
                }
                // Whether the timer was armed just now or earlier, the immediate lock also depends
                // on the settings' lockInBackground flag and on the static lockInProgress.
                if ((!lockInProgress) && (noticationHelp.lockInBackground)) {
                    CMTracer.info(logTag, "Screen is off, enter lock screen");
                    lockManager.lockForScreenOff();
                }
            }
        }
    }

    public class SensorStartReceiver extends LockReceiver {
        private final ScreenLockManager lockManager;

        public SensorStartReceiver(ScreenLockManager manager) {
            lockManager = manager;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("android.intent.action.SENSOR_START")) {
                // Only restarts a stopped listener. Setting lastLockTime at restart means a shake
                // in the next two seconds is ignored by onShake; for example, a restart at 0 s
                // followed by a shake at 1 s is dropped.
                if (!lockManager.shakeListener.isListening) {
                    CMTracer.info("ShakeListener", "Lockouter shakeListener.start() ");
                    lockManager.lastLockTime = new Date();
                    lockManager.shakeListener.start();
                }
            }
        }
    }
}
