/*
 * Base screen for the app's activities that keeps the idle auto-lock timer, routes incoming calls
 * and lock screens on resume, and sets up shared window and permission helpers. On create, each
 * instance registers a lock-timer receiver and a connection receiver and pushes itself onto
 * ActivityStack, and on destroy it undoes both. Key and touch input restarts message 3 on the
 * static lockHandler. When that message fires, the handler either opens the lock screen or, when
 * AppStateUtil.isAppRunning reports true, sets AppSession.isRegistered so the next onResume locks
 * instead. onStop and onResume share static flags on ScreenLockManager and AppSession: onStop
 * marks lockInProgress and cleanupPending, and onResume reads and then clears them. Messages 20
 * and 4 drive a sync followed by a full process shutdown.
 */
package ws.cysano.im.ui.view;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentActivity;

import app.alerts.CloudAlertManager;
import app.alerts.SecuritySettings;
import app.analytics.Analytics2;
import app.applock.AppLockManager;
import app.applock.AppLockStub;
import app.config.FilePaths;
import app.core2.ActivityFinisher;
import app.core2.ActivityStack;
import app.core2.AppSession;
import app.core3.BroadcastActions;
import app.core3.ScreenLockManager;
import app.data.Notifier;
import app.db2.AppPreferences;
import app.dialog2.NetworkBarHelper;
import app.dialog2.TitleBarHelper;
import app.permission.PermissionManager;
import app.resources.ResourceIds2;
import app.secretary.SecretaryAlarms;
import app.session.AdFlowHelper;
import app.transfer.MessageSender;
import app.util.AppContextHolder;
import app.util.AppStateUtil;
import app.util.CMTracer;
import app.util.PackageUtil;
import app.util.PermissionDialog;
import app.util.PhoneUtils;
import app.util.ThemeHelper;

import java.util.List;

import cmn.CmnIntentFactory;
import syvevia.DocUtils;
import statusbar.StatusBarHelper;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.applockmanager.AppLockManagerActivity;
import ws.cysano.im.ui.call.ReceiveCallActivity;
import ws.cysano.im.ui.cmn.RssNewsListActivity;
import ws.cysano.im.ui.others.LockoutActivity;
import ws.cysano.im.ui.telvivex.PrivateReceiveCallActivity;

public class BaseActivity extends FragmentActivity {
    public static String logTag = "BaseActivity";
    /**
     * Idle lock delay in milliseconds, shared by all instances; 0 means auto-lock is off, and
     * every site that re-posts message 3 checks for a value above 0 first.
     */
    public static long lockTimeoutMillis = 0;
    /**
     * Created when the class is initialised, so it uses the Looper of that thread; it handles what
     * codes 3 (lock timer expired), 4 (exit) and 20 (sync, then exit).
     */
    public static Handler lockHandler = new LockTimerHandler();

    // Indicates a BaseActivity is in the foreground.
    public static boolean isForeground = false;
    public static boolean statusFlag;
    public KexinApp kexinApp;
    public boolean finishedFlag = false;

    public BroadcastReceiver lockScreenReceiver = new LockScreenReceiver();

    public static String getLogTag() {
        return logTag;
    }

    public static long getLockTimeout() {
        return lockTimeoutMillis;
    }

    /**
     * SENSOR_START re-reads the auto-lock setting through resetLockTimer, while
     * RESET_SCREEN_LOCK_TIMER only restarts the countdown with the current timeout; an intent with
     * any other action has no effect.
     */
    public static final class LockScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("android.intent.action.SENSOR_START")) {
                resetLockTimer();
            } else if (action.equals("android.intent.action.RESET_SCREEN_LOCK_TIMER")) {
                if (getLockTimeout() > 0) {
                    // Removing first keeps at most one pending expiry, so the lock fires once,
                    // timed from the latest reset.
                    lockHandler.removeMessages(3);
                    lockHandler.sendEmptyMessageDelayed(3, getLockTimeout());
                }
            }
        }
    }

    public static final class LockTimerHandler extends Handler {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                // exit the app
                case 4:
                    exitApp();
                    break;
                // sign out, then exit
                case 20:
                    // Runs only when AppStateUtil.isAppRunning reports true; sync is enabled first
                    // and exit is posted 100 ms later, so message 4 is handled after this call
                    // returns.
                    if (AppStateUtil.isAppRunning(AppSession.getInstance().getContext(), BaseActivity.getLogTag())) {
                        MessageSender.enableSync();
                        lockHandler.sendEmptyMessageDelayed(4, 100);
                    }
                    break;
                // lock timer expired
                case 3:
                    checkLockScreen();
                    break;
            }
        }

        /**
         * Bails out when there is no session or when any of isActive, isRefreshing or
         * isSyncEnabled is set, so no lock screen is stacked on those states.
         */
        private void checkLockScreen() {
            AppSession kexinData = AppSession.getInstance();
            if (kexinData == null || kexinData.isActive || kexinData.isRefreshing || kexinData.isSyncEnabled) {
                return;
            }
            ActivityStack activityStack = ActivityStack.getInstance();

            if (activityStack == null || activityStack.isEmpty()) {
                return;
            }
            // The last element is the most recently created activity still alive, because onCreate
            // adds and onDestroy removes.
            Activity activity = (Activity) activityStack.lastElement();
            if (activity != null) {
                // Instead of locking now, this marks isRegistered with path "systemTimeout";
                // onResume's second lock block picks that flag up when the user returns.
                if (AppStateUtil.isAppRunning(activity, getLogTag())) {
                    CMTracer.info(getLogTag(), "logLockScreen Time is over, it's time to enter lock screen, but app is in backgroud, later lock\n");
                    AppSession.getInstance().isRegistered = true;
                    AppSession.getInstance().selectedPath = "systemTimeout";
                    return;
                }
                // 确保BaseActivity在前台状态
                if (isForeground) {
                    CMTracer.info(getLogTag(), "logLockScreen it's time to lock screen in BaseHandler");
                    // isForeground is set in onResume and cleared in onPause unless the keyguard
                    // is up, so an expiry with no resumed BaseActivity does nothing here.
                    boolean showLock = kexinData.shouldShowPasscode();
                    if (showLock) {
                        AppSession.getInstance().selectedPath = "systemTimeout";
                        // Clearing lockInProgress keeps onResume's background-lock branch from
                        // opening a second lock screen for the same event.
                        ScreenLockManager.lockInProgress = false; // reset screen lock
                        AppSession.getInstance().isRegistered = false;
                        Intent lockIntent = new Intent(activity, LockoutActivity.class);
                        // In the ex-cmn package variant, the news list is opened instead of
                        // LockoutActivity, unless a cloud upgrade prompt can be shown.
                        if (PackageUtil.isExCmnApp(activity) && !CloudAlertManager.getInstance().canShowCloudUpgrade()) {
                            lockIntent = new Intent(activity, RssNewsListActivity.class);
                        }
                        activity.startActivity(lockIntent);
                    }
                }
            }
        }
    }

    // 关闭程序
    public static void exitApp() {
        shutdownApp();
    }

    // shutdown the App
    private static void shutdownApp() {
        // Does nothing while the session reports isConnected; otherwise it tears down
        // notifications, the client connection, session state and all activities, and then kills
        // its own process.
        AppSession kexinData = AppSession.getInstance();
        // 未连接状态下才能退出app
        if (kexinData.isConnected) {
            return;
        }

        IClientInstance client = Jucore.getInstance().getClientInstance();
        CMTracer.info(logTag, "exit app");
        // Failures while cancelling notifications are swallowed so the rest of the shutdown still
        // runs.
        try {
            if (null != GenericService.notificationManager) {
                GenericService.notificationManager.cancelAll();
            }
        } catch (Exception e) {
        }
        new Notifier().notifyChange();

        // The current user id is read here, before cleanAllData and before the stored
        // "currentUserId" is set to 0.
        DocUtils.resetTransfer(kexinData.getCurrentUserId());
        CMTracer.logToCrashlytics("BaseActivity Disconnect");
        client.Disconnect();
        kexinData.userStatus = 0;
        kexinData.isIdle = false;
        kexinData.isLoaded = false;
        kexinData.isReady = false;
        kexinData.isRegistered = false;
        kexinData.isSyncEnabled = false;
        kexinData.cleanAllData(false);
        AppPreferences.putInt2("currentUserId", 0, kexinData.getContext());
        // Both activity registries are finished before the process is killed, so open screens
        // close through their normal finish path.
        ActivityStack.getInstance().finishAll();
        ActivityFinisher.getInstance().finishAll();

        CMTracer.logToCrashlytics("BaseActivity destory client Instance");
        android.os.Process.killProcess(android.os.Process.myPid());
        kexinData.shuttingDown = false;
    }

    public static void restartLockTimer() {
        // Restarts the countdown with the stored timeout without re-reading settings;
        // resetLockTimer is the variant that re-reads autoLockTime.
        if (lockTimeoutMillis > 0) {
            lockHandler.removeMessages(3);
            lockHandler.sendEmptyMessageDelayed(3, lockTimeoutMillis);
        }
    }

    /**
     * Recomputes lockTimeoutMillis from the security settings and restarts or cancels message 3; a
     * missing settings object or an autoLockTime of 0 or less turns auto-lock off.
     */
    public static void resetLockTimer() {
        AppSession kexinData = AppSession.getInstance();
        SecuritySettings security = kexinData.getNotificationHelper();
        if (security != null && security.autoLockTime > 0) {
            CMTracer.info(logTag, "setLockScreen, reset time " + security.autoLockTime);
            // security.autoLockTime, minutes
            lockTimeoutMillis = security.autoLockTime * 60 * 1000;
            lockHandler.removeMessages(3);
            lockHandler.sendEmptyMessageDelayed(3, lockTimeoutMillis);
        } else {
            CMTracer.info(logTag, "setLockScreen, reset time never");
            lockTimeoutMillis = 0;
            lockHandler.removeMessages(3);
        }
    }

    /**
     * Returns false until onCreate has set kexinApp; after that it returns the app-wide
     * clientReady flag.
     */
    public boolean isAppInitialized() {
        if (kexinApp != null) {
            return KexinApp.clientReady;
        }
        return false;
    }


    public Boolean defaultEnabled = Boolean.TRUE;

    /**
     * The callback starts enabled and is bound to this activity's lifecycle, so the dispatcher
     * drops it when the activity is destroyed; it is returned so the caller can disable or remove
     * it early.
     */
    public final OnBackPressedCallback addBackCallback(Runnable action) {
        OnBackPressedCallback cb =
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        action.run();
                    }
                };
        getOnBackPressedDispatcher().addCallback(this, cb);
        return cb;
    }

    /**
     * Maps four actions onto the network bar: the two show calls and the two refresh calls each
     * pass a different boolean, depending on whether the event is a repeated disconnect, a state
     * change, a manual connect start or a delayed manual result.
     */
    public BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_disconnect_5_times".equals(intent.getAction())) {
                NetworkBarHelper.showNetworkBar(BaseActivity.this, true);
            } else if (BroadcastActions.connectState.equals(intent.getAction())) {
                NetworkBarHelper.refreshNetworkBar(BaseActivity.this, false);
            } else if ("action_manual_connecting".equals(intent.getAction())) {
                NetworkBarHelper.showNetworkBar(BaseActivity.this, false);
            } else if ("action_manual_connect_delay_result".equals(intent.getAction())) {
                NetworkBarHelper.refreshNetworkBar(BaseActivity.this, true);
            }
        }
    };

    // 注册广播接收网络变化
    public final void registerBaseReceivers() {
        // Called from onCreate; onDestroy unregisters connectionReceiver inside a try, so an
        // unregistered receiver does not crash teardown.
        IntentFilter f = new IntentFilter("action_disconnect_5_times");
        f.addAction(BroadcastActions.connectState);
        f.addAction("action_manual_connecting");
        f.addAction("action_manual_connect_delay_result");
        PhoneUtils.registerNotExportedReceiver(this, connectionReceiver, f);
    }

    public void setTitleText(String text) {
        TextView tvTitle = findViewById(ResourceIds2.head_title);
        // Does nothing on layouts without a head_title view.
        if (tvTitle != null) tvTitle.setText(text);
    }

    // 权限管理工具
    public PermissionManager permissionManager = PermissionManager.getInstance();

    /**
     * Returns true only when none of the permissions are missing. Otherwise it starts an
     * asynchronous request and returns false, and the outcome reaches the callback through
     * onRequestPermissionsResult.
     */
    public boolean requestPermissions(String action, String type, boolean isContinue, String[] permissions, PermissionManager.PermissionCallback callback) {
        if (PermissionManager.anyPermissionMissing(this, permissions)) {
            permissionManager.startRequest(action, this, type, isContinue, permissions, callback);
            return false;
        }
        return true;
    }

    public void showPermissionGuide(String[] permissions, final PermissionDialog.PermissionDialogCallback callback) {
        List<String> missingPermissions = permissionManager.getMissingPermissions(BaseActivity.this, permissions);
        // A null or empty missing list confirms at once without a dialog; otherwise the guide
        // dialog is shown and an analytics event is recorded.
        if (missingPermissions != null && missingPermissions.size() > 0) {
            PermissionDialog permissionDialog = new PermissionDialog(BaseActivity.this, missingPermissions, callback);
            permissionDialog.show();
            Analytics2.trackEvent(this, "permission", "permission_show_guide_in_setuppasswordview_or_firstloginview", null, 0L);
        } else {
            callback.onConfirm();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Any key event, including key up, pushes the lock expiry back by the full timeout.
        if (lockTimeoutMillis > 0) {
            lockHandler.removeMessages(3);
            lockHandler.sendEmptyMessageDelayed(3, lockTimeoutMillis);
        }
        try {
            // Exceptions from the normal dispatch are swallowed and reported as not handled, so a
            // failing view does not crash the screen.
            return super.dispatchKeyEvent(event);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (lockTimeoutMillis > 0) {
            // Only ACTION_DOWN restarts the timer, so one gesture counts once instead of once per
            // move event.
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                lockHandler.removeMessages(3);
                lockHandler.sendEmptyMessageDelayed(3, lockTimeoutMillis);
            }
        }
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void refreshLockTimer() {
        // Unlike restartLockTimer, this re-reads autoLockTime, so a changed setting takes effect
        // immediately.
        resetLockTimer();
    }

    /**
     * 适配顶部导航栏
     */
    public void adjustContentView() {
        // The chat list screen is skipped and keeps its own handling of system bar insets.
        if (BaseActivity.this instanceof ws.cysano.im.ui.chat.nativechat.ChatListViewActivity) {
            return;
        }
        TitleBarHelper.fitSystemBars(findViewById(android.R.id.content), false, true);
    }

    /**
     * 设置状态栏样式并调整顶部栏
     */
    public final void applyStatusBar(View topBar, int titleTextColor, boolean lightIcons) {
        setWindowStatusBar(titleTextColor, lightIcons);

        // The status bar style is applied even when there is no top bar; only the padding step
        // needs one.
        if (topBar == null) return;

        // The top padding is reset to 0 before fitStatusBar, keeping the start, end and bottom
        // padding, so fitStatusBar always starts from a zero top.
        topBar.setPaddingRelative(
                topBar.getPaddingStart(),
                0,
                topBar.getPaddingEnd(),
                topBar.getPaddingBottom()
        );
        TitleBarHelper.fitStatusBar(topBar);
    }

    /**
     * 设置状态栏颜色与文本明暗
     */
    public final void setWindowStatusBar(int titleTextColor, boolean lightStatus) {
        Window window = getWindow();

        StatusBarHelper.setStatusBarLight(window, false);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        int sdk = Build.VERSION.SDK_INT;
        // On SDK 35 and above, the bar is transparent and the titleTextColor argument is ignored;
        // below that, titleTextColor is used as the status bar background colour.
        if (sdk >= 35) {
            window.setStatusBarColor(Color.TRANSPARENT);
            if (sdk >= Build.VERSION_CODES.Q) {
                window.setStatusBarContrastEnforced(false);
            }
        } else {
            window.setStatusBarColor(titleTextColor);
        }

        // 文本明暗
        View decor = window.getDecorView();
        int vis = decor.getSystemUiVisibility();
        // true sets SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which gives dark status icons, and false
        // clears it; both branches add LAYOUT_FULLSCREEN and LAYOUT_STABLE, so content is laid out
        // behind the status bar.
        if (lightStatus) {//dark
            vis = vis | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        } else {// light
            vis = (vis | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
                    & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;  // 清除状态栏文本变暗
        }
        decor.setSystemUiVisibility(vis);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CMTracer.info("#### UI SWITCH #### onCreate", this.getLocalClassName() + "," + getPackageName());

        ThemeHelper.applyTheme(this, false);

        kexinApp = (KexinApp) this.getApplication();
        final String activityName = this.getLocalClassName();
        // finish() does not end onCreate, so an activity finished here still registers its
        // receivers and joins ActivityStack; onDestroy later undoes both.
        if (!KexinApp.clientReady && !activityName.contains("WelcomeActivity")) {
            CMTracer.info("finished cause no initialization!", activityName);
            BaseActivity.this.finish();
        }
        final AppSession kexinData = AppSession.getInstance();
        boolean fromPushNotification = this.getIntent().getBooleanExtra("fromNotification", false);
        if (fromPushNotification) {
            // A screen opened from a notification is closed at once while isSyncEnabled is set.
            if (kexinData.isSyncEnabled) {
                CMTracer.info(logTag, "logPush finish notification Activity: app locked, activity=" + activityName);
                BaseActivity.this.finish();
            }
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.SENSOR_START");
        intentFilter.addAction("android.intent.action.RESET_SCREEN_LOCK_TIMER");
        IntentFilter friendFilter = new IntentFilter("action_friend_get_prize_msg");
        // The same receiver is registered under two filters; the prize action matches neither
        // branch of its onReceive.
        PhoneUtils.registerNotExportedReceiver(this, lockScreenReceiver, friendFilter);
        PhoneUtils.registerNotExportedReceiver(this, lockScreenReceiver, intentFilter);

        //register connectReceiver
        registerBaseReceivers();

        // Added last, so checkLockScreen's lastElement sees this activity once creation has
        // finished.
        ActivityStack.getInstance().add(this);
    }

    @Override
    public void onDestroy() {
        CMTracer.info("#### UI SWITCH #### onDestroy", this.getLocalClassName() + "," + getPackageName());
        // The activity is removed from the stack before its receivers go, so a timer expiry during
        // teardown does not target it.
        ActivityStack.getInstance().remove(this);
        this.unregisterReceiver(lockScreenReceiver);
        try {
            unregisterReceiver(connectionReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        CMTracer.info("#### UI SWITCH #### onPause", this.getLocalClassName() + "," + getPackageName());
        KeyguardManager keyguardManager = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
        boolean locked = keyguardManager.inKeyguardRestrictedInputMode();
        // While the keyguard is showing, isForeground stays true, so a timer expiry behind the
        // keyguard can still open the lock screen.
        if (!locked) {
            BaseActivity.isForeground = false;
        } else {
            CMTracer.info(logTag, "keyguard now");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards results to the shared manager that requestPermissions started.
        permissionManager.onRequestPermissionsResult(BaseActivity.this, requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        CMTracer.info("#### UI SWITCH #### onResume ", this.getLocalClassName() + "," + this.getPackageName());
        // onStop sets cleanupPending; any resumed screen except the sign-in screen clears it.
        if (!this.getLocalClassName().endsWith("SignInActivity")) {
            AppSession.cleanupPending = false;
        }
        final AppSession kexinData = AppSession.getInstance();
        SecuritySettings security = kexinData.getNotificationHelper();
        // call state: 0 idle, 1 friend calling, 2 private number calling
        if (kexinData.getImageCache().callState != 0) {
            Intent intent;
            // For state 1, no call screen is opened when selectedFriend is null; the event is only
            // logged.
            if (1 == kexinData.getImageCache().callState) {
                intent = new Intent(this, ReceiveCallActivity.class);
                Friend friend = kexinData.selectedFriend;
                if (friend == null) {
                    CMTracer.info(logTag, "KexinData.getInstance().callFriend is null");
                } else {
                    friend.printInfo();
                    intent.putExtra("friend", friend);
                    intent.putExtra("notification", kexinData.isEncrypted);
                    intent.putExtra("callLog", kexinData.currentMessage);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    this.startActivity(intent);
                }
            } else if (2 == kexinData.getImageCache().callState) {
                intent = new Intent(this, PrivateReceiveCallActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.putExtra("launchState", kexinData.lastMessageText);
                this.startActivity(intent);
            }

        } else {
            CMTracer.info("baselock", getLocalClassName() + " Lockouter.isInBackground:" + ScreenLockManager.lockInProgress + ",kexinData.unLockInActivity:" + kexinData.isActive + ",kexinData.isLocked:"
                    + kexinData.isSyncEnabled + ",security.autoLockInBackground:" + security.lockInBackground + ",kexinData.inRegisting:" + kexinData.isRefreshing + ",KexinData.getInstance().isBackLocked:" + AppSession.getInstance().isRegistered);
            // Computed once, before both lock blocks; in the ex-cmn variant CmnIntentFactory is
            // launched whether or not showLock is true.
            boolean showLock = AppSession.getInstance().shouldShowPasscode();
            // Background lock: this needs onStop to have set lockInProgress, the
            // lock-in-background setting on, and none of isActive, isSyncEnabled or isRefreshing.
            if (ScreenLockManager.lockInProgress && !kexinData.isActive
                    && !kexinData.isSyncEnabled
                    && security.lockInBackground
                    && !kexinData.isRefreshing)
            {
                CMTracer.info(logTag, "logLockScreen it's time to lock screen, background lock");
                AppSession.getInstance().selectedPath = "enterBackground";
                ScreenLockManager.lockInProgress = false;
                // Clearing isRegistered here means the deferred block below does not fire as well
                // on the same resume.
                AppSession.getInstance().isRegistered = false;
                Intent lockIntent = new Intent(this, LockoutActivity.class);
                if (PackageUtil.isExCmnApp(this)) {
                    CmnIntentFactory.launchIntent(this);
                } else if (showLock) {
                    this.startActivity(lockIntent);
                }
            }
            // Deferred timeout lock, set by checkLockScreen when the timer expired while
            // AppStateUtil.isAppRunning reported true.
            if (AppSession.getInstance().isRegistered &&
                    !kexinData.isRefreshing) {
                CMTracer.info(logTag, "it's time to lock screen from back lock");
                AppSession.getInstance().selectedPath = "systemTimeout";
                ScreenLockManager.lockInProgress = false; // reset screen lock
                Intent lockIntent = new Intent(this, LockoutActivity.class);
                if (PackageUtil.isExCmnApp(this)) {
                    CmnIntentFactory.launchIntent(this);
                } else if (showLock) {
                    this.startActivity(lockIntent);
                }
            }
        }

        // Runs on every resume, including the call branches: the deferred flag and lockInProgress
        // are cleared, so a later resume without an onStop does not lock again.
        isForeground = true;
        kexinData.isRegistered = false;
        kexinData.isMultiSelect = true;
        ScreenLockManager.lockInProgress = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        adjustContentView();

        CMTracer.info("#### UI SWITCH #### onStart", this.getLocalClassName() + "," + getPackageName());
        Analytics2.trackStart(this);

        // The cloud alert check is delayed by 500 ms and runs on the main thread after onStart has
        // returned.
        NetworkBarHelper.showBarIfOffline(this);

        // 延迟触发云提示检查
        AppContextHolder.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                CloudAlertManager.getInstance().checkAndShowAlerts(BaseActivity.this);
            }
        }, 500L);
    }

    @Override
    public void onStop() {
        super.onStop();
        CMTracer.info("#### UI SWITCH #### onStop", this.getLocalClassName() + "," + getPackageName());
        Analytics2.trackStop(this);

        // directLogin is cleared on every stop; the rest runs only when AppStateUtil.isAppRunning
        // reports true.
        AppPreferences.putBoolean2("directLogin", false, this);
        if (AppStateUtil.isAppRunning(this, logTag)) {
            // The cloud broadcast is sent only once the session is loaded and the profile has not
            // been marked as deactivated.
            if (AppSession.getInstance().isLoaded && !AppSession.getInstance().getMyProfile().readHasDeactivate(BaseActivity.this)) {
                Bundle bundle = new Bundle();
                bundle.putInt("cloud_action", FilePaths.categoryThree);
                bundle.putInt("cloud_action_state", 8);
                BroadcastActions.sendBroadcastWithBundle("ws.cysano.im.model.constant.ACTION_CLOUD_EXCEPTION_DEAL_ACTION",
                        this,
                        bundle);
            }

            if (!AppSession.getInstance().isRefreshing && !AdFlowHelper.isAdFlowUser()) {
                SecretaryAlarms.scheduleAutoLockAlarm();
            }

            // The first time this branch runs with secretary disabled, it probes support and then
            // enables it, so later stops skip it.
            if (!AppLockManager.isSecretaryEnabled(this)) {
                AppLockStub.isSupported(this);
                AppLockManager.setSecretaryEnabled(this, true);
            }

            AppLockManagerActivity.onAppBackground(this);
            AppSession.cleanupPending = true;
            // lockInProgress is what onResume's background-lock block needs; it is set only when
            // ScreenLockManager.lockInBackground is on.
            if (ScreenLockManager.lockInBackground) {
                ScreenLockManager.lockInProgress = true;
            }
            // isMultiSelect is false after a stop unless the image cache has pendingLock set;
            // onResume sets it back to true.
            AppSession.getInstance().isMultiSelect = false;
            if (AppSession.getInstance().getImageCache().pendingLock) {
                AppSession.getInstance().isMultiSelect = true;
            }
        }
    }

    /**
     * Set by the share screens when a share started from the vault, so the screen that finishes
     * it returns to the vault tab; that screen clears it.
     */
    public static boolean pendingFlag;
}
