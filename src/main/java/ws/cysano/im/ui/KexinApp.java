/*
 * Sets up the Android application process. onCreate stores the singleton and picks the storage
 * layout. It starts analytics only when consent can be skipped, then branches on the process name:
 * the main process sets up directories, settings, session, logging, push and the permission
 * thread, while the ":remote" and ":bdservice_v1" processes only run the startup task. Storage
 * flows in a fixed order: buildStorageState sets isNewStorage, initLogDir uses it to pick
 * ROOT_DIR, and initLogFile passes it to AppPaths. A granted storage permission comes back through
 * PermissionListener into initLog, which may recreate the Jucore client with dated log files.
 */
package ws.cysano.im.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.adjust.sdk.Adjust;
import com.google.android.maps.MapActivity;
import com.google.firebase.FirebaseApp;

import adblock.AdBlocker;
import ads.AdConfig;
import analytics.AdjustTracker;
import app.analytics.Analytics;
import app.analytics.Analytics2;
import app.analytics.AnalyticsStub;
import app.analytics.FirebaseTracker;
import app.config.AppPaths;
import app.config.CloudKeys;
import app.core3.BroadcastActions;
import app.core3.NetworkManager;
import app.db2.KexinUserDao;
import app.db2.SettingDao;
import app.gdpr.ConsentManager;
import app.network.NetworkUtil;
import app.permission.PermissionManager;
import app.push.AppVersionUtil;
import app.push.PushTokenManager;
import resources.GroupLocalStore;
import app.core2.AppSession;
import session.CoreInitializer;
import app.core2.DefenderCleaner;
import app.settings.SettingValue;
import task.BackgroundTask;
import app.util.AppContextHolder;
import app.util.CMTracer;
import app.core2.FileLogger;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.MarketUtil;
import app.util.PackageUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AppVersion;
import ws.cysano.im.model.android_pay_new.BillingClientLifecycle;

/**
 * Application singleton.
 */
public class KexinApp extends MultiDexApplication {
    public static String logTag = "kexin app";
    public static boolean freeTrial;
    /**
     * Assigned at the top of onCreate, so getInstance returns null until the application object
     * has been created.
     */
    public static KexinApp instance;
    /**
     * Reset to false by the main process in onCreate.
     */
    public static boolean appOnline;
    public static byte[] keyBytes = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, };
    public static byte[] acceptInfo = null;
    /**
     * Empty until initLogDir runs; afterwards it holds whichever storage directory that method
     * could resolve.
     */
    public static String ROOT_DIR = "";

    public double lastLatitude;
    public double lastLongitude;
    public boolean hasMaps;
    public AppSession appSession;
    public byte[] keyData;
    public SettingValue appSettings;

    /**
     * Raised by onConnectionFailed and set back to 0 once it passes five, or by
     * resetDisconnectCount and resetConnectionState.
     */
    public int disconnectCount; // disconnect number
    public Handler handler = null;
    /**
     * Guards delayLoad so its work happens at most once per process.
     */
    public boolean hasDelayLoad = false;

    public boolean enablePush = true;
    public boolean autoConnect = true;
    public boolean enableSetting = true;
    public boolean cancelDisconnect = false;

    // new storage was used
    public boolean isNewStorage = true;
    /**
     * Copied from AdConfig by refreshEnableAd, which the main process calls during onCreate.
     */
    public boolean enableAd = false;
    /**
     * Becomes true only in initLogDir's last fallback, when no app-specific external directory was
     * available.
     */
    public boolean onMediaMountedException = false;

    /**
     * PermissionManager is initialised on a separate named thread rather than the caller's. Its
     * results come back through PermissionListener.
     */
    public final void startPermissionThread() {
        Thread permissionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                PermissionManager.getInstance().init(KexinApp.this,
                        new PermissionListener());
            }
        }, "PermissionThread");
        permissionThread.start();
    }

    /**
     * A singleton of the app
     */
    public static KexinApp getInstance() {
        return instance;
    }

    /**
     * Each failure adds one, and the broadcast and event fire when the count passes five. For
     * example, starting from 0, the sixth consecutive call takes it to 6, resets it to 0 and
     * broadcasts, so another six failures are needed before the next broadcast.
     */
    public void onConnectionFailed() {
        disconnectCount++;
        if (disconnectCount > 5) {
            resetDisconnectCount();
            CMTracer.info(logTag, "disconnect *********");
            BroadcastActions.sendBroadcast("action_disconnect_5_times", this);
            Analytics.logEvent("connect", "connect_5times_fail");
        }
    }

    /**
     * create log file
     */
    public final void initLog(Activity activity) {
        // If LOG_DIR is missing, a FileLogger is constructed and the client is rebuilt only when
        // Jucore.initDone is set. Any exception there is logged and not rethrown. If LOG_DIR
        // exists, initJucoreClient is called directly and does its own checks.
        File logRoot = new File(AppPaths.LOG_DIR);
        if (!logRoot.exists()) {
            try {
                new FileLogger();
                if (Jucore.initDone) {
                    initJucoreClient(activity);
                }
            } catch (Exception e) {
                Log.e("Exception", "initLog:" + e);
            }
        } else {
            initJucoreClient(activity);
        }
    }

    /**
     * Called when a permission is granted. Only the two external storage permissions reach
     * initLog; any other permission string returns at once.
     */
    public final void checkStoragePerssionAfterNewAboutThirtyDialogCancel(String permission, Activity activity) {
        if (!android.Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission) &&
                !android.Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            return;
        }
        initLog(activity);
    }

    /**
     * Runs the same tracking calls that onCreate makes when consent can be skipped, but without
     * FirebaseApp.initializeApp.
     */
    public void initThirdPartySdks() {
        String market = MarketUtil.getMarket(getApplicationContext());
        Analytics2.sendEvent(getApplicationContext(), "marketId_ga", "Activation",
                "cysano_market", market);
        AnalyticsStub.trackSession(KexinApp.this, false, GroupLocalStore.trackerConfig, AppVersionUtil.getVersionName(this));

        FirebaseTracker.init(this);
        Analytics.init(this);
    }

    /**
     * Acts only for the package that isPrivateCallApp matches, and only the first time; later
     * calls find hasDelayLoad set and do nothing.
     */
    public void delayLoad(boolean forExCmn) {
        if (!hasDelayLoad && PackageUtil.isPrivateCallApp(this)) {
            hasDelayLoad = true;
            CMTracer.info(logTag, "delayLoadForPrivateCall()");
        }
    }

    /**
     * Get getBillingLifecycle
     */
    public BillingClientLifecycle getBillingLifecycle() {
        // Delegates to BillingClientLifecycle.getInstance, passing this application as the
        // context.
        return BillingClientLifecycle.getInstance(this);
    }

    /**
     * @return the handler
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * @param handler the handler to set
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Creates the settings on first use if initAppSettings has not run yet, so callers never see
     * null from this getter.
     */
    public SettingValue getAppSettings() {
        if (appSettings == null) {
            initAppSettings();
        }
        return appSettings;
    }

    public void initLifecycleTracking() {
        // Adjust is set up only for the package that isCysaNoApp matches. Other packages get
        // neither the tracker nor the callbacks.
        if (PackageUtil.isCysaNoApp(this)) {
            AdjustTracker.init(this);

            AdjustLifecycleCallbacks mCallbacks = new AdjustLifecycleCallbacks();
            registerActivityLifecycleCallbacks(mCallbacks);
        }
    }

    /**
     * Forwards only the resume and pause events to the Adjust SDK; the other lifecycle callbacks
     * do nothing. initLifecycleTracking registers it.
     */
    public static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }
    }

    public final void refreshEnableAd() {
        enableAd = AdConfig.isAdEnabled();
    }

    /**
     * Each call replaces appSettings with a fresh object loaded from NetworkUtil, dropping any
     * earlier changes such as setEnabled.
     */
    public final void initAppSettings() {
        appSettings = new SettingValue();
        appSettings.setValue(NetworkUtil.getSettingValue(this));
    }

    /**
     * doInBackground casts its Object array to Void[], so the task must be started with a Void
     * array, as runStartupTask does.
     */
    public static class StartupTask extends BackgroundTask {
        @Override
        public Object doInBackground(Object[] params) {
            return runTask((Void[]) params);
        }

        public Void runTask(Void... voids) {
            android.os.Process.myPid();
            PackageUtil.getProcessName(KexinApp.getInstance().getApplicationContext());
            KexinApp.getInstance().getApplicationContext().getPackageName();
            return null;
        }
    }

    /**
     * A new task object is built on every call.
     */
    public final void runStartupTask() {
        StartupTask aBackgroundTask = new StartupTask();
        aBackgroundTask.execute(new Void[0]);
    }

    public void resetDisconnectCount() {
        disconnectCount = 0;
    }

    /**
     * Also clears cancelDisconnect, unlike resetDisconnectCount on its own.
     */
    public void resetConnectionState() {
        resetDisconnectCount();
        cancelDisconnect = false;
    }

    /**
     * initLogDir runs first so that ROOT_DIR is set before the package-specific AppPaths
     * initialiser runs. The ExCmn check wins over the vault check, and the vault path setup is the
     * only one not given isNewStorage.
     */
    public final void initLogFile() {
        initLogDir();
        if (PackageUtil.isExCmnApp(this)) {
            AppPaths.initCmnPaths(isNewStorage, this);
        } else if (PackageUtil.isVaultApp(this)) {
            AppPaths.initVaultPaths();
        } else {
            AppPaths.initCysaNoPaths(isNewStorage, this);
        }
    }

    /**
     * Tries locations in this order: the external "cysano" files directory, the external cache
     * directory, the external files root plus "/cysano", and finally the shared external storage
     * root. Reaching the last one also sets onMediaMountedException and persists it as
     * "mediaMountedException". The old layout always uses the shared root.
     */
    public final void initLogDir() {

        if (isNewStorage) {
            File downloadFile = getExternalFilesDir("cysano");

            if (downloadFile == null) {
                // fall back to other external locations when the shared media dir is unavailable
                File cacheFile = getExternalCacheDir();
                if (cacheFile != null) {
                    ROOT_DIR = cacheFile.getAbsolutePath();
                    CMTracer.info(logTag, "cache root dir:" + ROOT_DIR);
                } else {
                    File nullFile = getExternalFilesDir(null);
                    if (nullFile != null) {
                        // Builds "<external files root>/cysano" by hand, mirroring the
                        // sub-directory name used by the first choice.
                        ROOT_DIR = new StringBuffer().append(nullFile.getAbsolutePath()).append(File.separator).append("cysano").toString();
                        CMTracer.info(logTag, "root type null dir:" + ROOT_DIR);
                        Analytics.logLabeledEvent("cm_other", "sdcard_share_storage_null", Build.MODEL);
                    } else {
                        ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
                        onMediaMountedException = true;
                        // Persisted as a boolean setting as well as set on the field.
                        SettingDao.saveBooleanSetting("mediaMountedException", true, this);
                        CMTracer.info(logTag, "exception dir:" + ROOT_DIR);
                        Analytics.logLabeledEvent("cm_other", "sdcard_share_storage", Build.MODEL);
                    }
                }
            } else {
                ROOT_DIR = downloadFile.getAbsolutePath();
            }

        } else {
            ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
    }

    /**
     * Does nothing unless Jucore.initDone is set and the old storage layout is in use. onCreate
     * clears initDone, so this only acts after something else sets it again.
     */
    public final void initJucoreClient(Activity activity) {
        if (Jucore.initDone && !isNewStorage) {
            LoadingDialog loadingDialog = null;
            if (activity != null) {
                // A failure to build or show the dialog is swallowed, leaving loadingDialog null
                // so the later dismiss is skipped.
                try {
                    loadingDialog = new LoadingDialog(activity);
                    loadingDialog.show();
                } catch (Exception e) {
                    // ignore
                }
            }
            // Final copies are needed because the anonymous Runnable can only capture effectively
            // final locals, and loadingDialog is reassigned above.
            final LoadingDialog dialog = loadingDialog;
            final Activity act = activity;
            // Runs 300 ms later on the main thread. It destroys the client before creating it
            // again, then reconnects the network.
            AppContextHolder.runOnMainThreadDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            Jucore.getInstance().getClientInstance().DestroyClientInstance();

                            // Locale.US keeps the date digits ASCII whatever the device locale, so
                            // the log file is named "<LOG_DIR><yyyy-MM-dd>.log", one file per day.
                            SimpleDateFormat sdf =
                                    new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                            String fileName = sdf.format(new Date());

                            AppVersion av = FileUtils.getAppVersion(KexinApp.this);
                            Jucore.getInstance().getClientInstance().CreateClientInstance(
                                    AppPaths.DATA_DIR, true, AppPaths.LOG_DIR
                                            + fileName + ".log", av);
                            NetworkManager.reconnectAfterPermission();

                            // The dialog is dismissed only while its activity is still alive.
                            if (dialog != null &&
                                    act != null &&
                                    !act.isFinishing()) {
                                dialog.dismiss();
                            }
                        }
                    }, 300L);

        }
    }

    /**
     * Catching Throwable means a missing maps class, which raises an Error rather than an
     * Exception, sets hasMaps to false instead of crashing startup.
     */
    public final void checkMapsAvailable() {
        try {
            int version = MapActivity.a;
            hasMaps = true;
            System.out.println("have maps*****************************");
        } catch (Throwable ignored) {
            hasMaps = false;
        }
    }

    /**
     * Inner, non-static class, so it calls checkStoragePerssionAfterNewAboutThirtyDialogCancel on
     * the enclosing application. Any result other than 1 is ignored, and resets do nothing.
     */
    public class PermissionListener implements PermissionManager.PermissionListener {
        @Override
        public void onPermissionResult(String groupId, String permission,
                                       int result, Activity activity) {
            // 1 means the permission was granted
            if (result == 1) {
                checkStoragePerssionAfterNewAboutThirtyDialogCancel(permission, activity);
            }
        }

        @Override
        public void onPermissionReset(String groupId, String permission) {
        }
    }

    @Override
    public void onCreate() {
        // Set before super.onCreate so that any code that runs during startup can already reach
        // getInstance.
        instance = this;
        super.onCreate();
        // the build code that About and feedback show after the version name
        AppSession.appVersionCode = String.valueOf(FileUtils.getAppVersionCode(this));
        initLifecycleTracking();
        CMTracer.setForceLog(false);
        // Must run before initLogFile, because it sets isNewStorage, which initLogDir and the
        // AppPaths setup read.
        String storageState = buildStorageState();

        String versionName;
        // Tracking and Firebase start here only when canSkipConsentRequest returns true. Otherwise
        // versionName stays empty in the startup log line.
        if (ConsentManager.getInstance().canSkipConsentRequest()) {
            String market = MarketUtil.getMarket(getApplicationContext());

            Analytics2.sendEvent(getApplicationContext(), "marketId_ga", "Activation",
                    "cysano_market", market);
            versionName = AppVersionUtil.getVersionName(this);
            AnalyticsStub.trackSession(KexinApp.this, false, GroupLocalStore.trackerConfig, versionName);

            FirebaseApp.initializeApp(this);
            FirebaseTracker.init(this);
            Analytics.init(this);
        } else {
            versionName = "";
        }
        String currentProcessName = PackageUtil.getProcessName(this);
        String packageName = this.getPackageName();
        AppContextHolder.setApplication(this);
        // When the process name can't be read, the context holder is set but no main- or
        // secondary-process setup runs.
        if (currentProcessName == null) {
            CMTracer.info(logTag, "KexinApp processName is null");
            return;
        }

        if (packageName.equals(currentProcessName)) {
            // main process
            initLogFile();
            runStartupTask();
            // load settings
            initAppSettings();
            // getAppSettings returns the object just created, so this disables that fresh instance
            // and does not trigger a second load.
            getAppSettings().setEnabled(false);
            refreshEnableAd();
            CloudKeys.refreshKeys(this);
            checkMapsAvailable();
            appSession = AppSession.getOrCreateInstance(getApplicationContext());

            appOnline = false;
            AppSession.isDataReady = true;
            // pushes are taken from here on (PushNotifier drops them while this is unset)
            AppSession.isFirstLaunch = true;
            System.out.println("kexin app onCreate");

            new CoreInitializer();
            clientReady = true;
            new FileLogger();
            // Cleared here, so initJucoreClient stays a no-op until something else marks the core
            // as initialised.
            Jucore.initDone = false;

            // Writes a blank-looking separator into the trace log before the startup line.
            CMTracer.info("\n\n", " ");
            // For example, new storage, no consent and state "3truefalse" log "onCreate:true v:
            // r:3truefalse"; versionName is empty when consent could not be skipped.
            CMTracer.info(logTag, "onCreate:" + isNewStorage + " v:" + versionName + " r:" + storageState);

            PushTokenManager.loadPushProvider(this);
            DefenderCleaner.deleteDefenderLog();

            startPermissionThread();

            // The hosts list for AdBlocker is loaded only for the package that isExCmnApp matches.
            if (PackageUtil.isExCmnApp(this)) {
                AdBlocker.loadHostsAsync(this);
            }

        } else if (currentProcessName.contains(":remote")) {
            // The ":remote" and ":bdservice_v1" processes get only the startup task; other
            // non-main processes do nothing more.
            runStartupTask();
        } else if (currentProcessName.contains(":bdservice_v1")) {
            runStartupTask();
        }
    }

    @Override
    public void onLowMemory() {
        CMTracer.info(logTag, "onSystemLowMemory");
        super.onLowMemory();
    }

    /**
     * Returns userCount, isCysaNo and the stored flag joined without separators. For example, 3
     * users, true and false give "3truefalse".
     */
    public final String buildStorageState() {
        StringBuffer sbToUserCount = new StringBuffer();

        // New users and users who already ran the new storage layout use the new directory
        String useDirTip;
        // The setting key depends on the package, so each package keeps its own layout flag.
        int userCount = KexinUserDao.countKexinUsers(this);
        boolean isCysaNo = PackageUtil.isCysaNoApp(this);
        if (isCysaNo) {
            useDirTip = "cysanoIsNewAndroidStorage";
        } else {
            useDirTip = "cmnIsNewAndroidStorage";
        }
        boolean newUseDir = SettingDao.isSettingTrue(useDirTip,
                this);

        // With no users yet, the new layout is chosen and the flag is saved, so once users exist
        // on a later start the stored flag keeps them on it.
        if (userCount == 0) {
            isNewStorage = true;
            SettingDao.saveBooleanSetting(useDirTip, true, this);
        } else {
            // With existing users, the saved flag alone decides the layout.
            if (newUseDir) {
                isNewStorage = true;
            } else {
                isNewStorage = false;
            }
        }
        // newUseDir is the value read before any save. With 0 users and no stored flag in the
        // package that isCysaNoApp matches, the result is "0truefalse" even though the flag is now
        // true.
        sbToUserCount.append(userCount).append(isCysaNo).append(newUseDir);
        return sbToUserCount.toString();
    }

    public void trackGuidePage(int position) {
        // Only the first page, position 0, sends a broadcast; every other position does nothing.
        if (position == 0) {
            BroadcastActions.sendBroadcast("action_main_google_caution_guide_page", this);
        }
    }

    /**
     * Set once the main process has finished its start in onCreate. Screens other than the
     * welcome pages close themselves while it is false, and a push click then opens the app anew.
     */
    public static boolean clientReady;
    /**
     * Set when the server asks for an upgrade this version can't skip.
     */
    public static boolean debugEnabled;
    /** The app runs with reduced features (the ad flow build); off unless a build sets it. */
    public boolean reducedFeatures;
    /** GDPR values: every account counts as exempt when set. */
    public boolean exemptMode;
    /** GDPR values: the collected values are switched off app-wide when set. */
    public boolean valuesDisabled;
}
