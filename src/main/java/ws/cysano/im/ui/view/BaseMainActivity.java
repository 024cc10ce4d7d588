/*
 * Provides the base for the main screens built on AppCompatActivity. It tracks lifecycle state,
 * routes pending calls and locks on resume, and records backgrounding on stop. onStop arms
 * ScreenLockManager.lockInProgress and schedules the auto-lock alarm; onResume either starts a
 * call screen or runs the lock checks, then clears the shared flags and marks
 * BaseActivity.isForeground. It also offers helpers for the status bar, back handling, permission
 * requests with guide dialogs, and a full exit that disconnects the client and kills the process.
 */
package ws.cysano.im.ui.view;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import app.secretary.SecretaryAlarms;

import app.analytics.Analytics2;

import app.applock.AppLockManager;
import app.applock.AppLockStub;

import cmn.CmnIntentFactory;

import app.config.FilePaths;

import app.core2.ActivityFinisher;
import app.core2.ActivityStack;
import app.core2.AppSession;

import app.core3.BroadcastActions;
import app.core3.ScreenLockManager;

import app.data.Notifier;

import app.db2.AppPreferences;

import app.dialog2.TitleBarHelper;

import app.permission.PermissionManager;

import app.alerts.SecuritySettings;

import app.transfer.MessageSender;

import app.update.UpdateInfoHolder;

import app.util.AppStateUtil;
import app.util.CMTracer;
import app.util.PackageUtil;
import app.util.PermissionDialog;

import java.util.List;

import syvevia.DocUtils;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.googleupdate.InAppUpdateManager;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.applockmanager.AppLockManagerActivity;
import ws.cysano.im.ui.call.ReceiveCallActivity;
import ws.cysano.im.ui.others.LockoutActivity;
import ws.cysano.im.ui.telvivex.PrivateReceiveCallActivity;

public class BaseMainActivity extends AppCompatActivity implements InAppUpdateManager.UpdateListener {
    public static String logTag = "BaseMainActivity";
    public PermissionManager permissionManager = PermissionManager.getInstance();


    /**
     * These fields mirror the lifecycle state: onPause sets paused, onStop sets stopped, and
     * onResume resets both and sets resumed.
     */
    public boolean paused = false;
    public boolean stopped = false;
    public boolean resumed = false;


    /**
     * The existing visibility bits are kept; the light-status-bar flag is only ever added and
     * never removed. The layout flags let content draw behind the coloured status bar.
     */
    public static void setImmersiveStatusBar(Window window, int color, boolean isLightStatusBar) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        int visibility = window.getDecorView().getSystemUiVisibility();
        if (isLightStatusBar) visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        visibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        window.getDecorView().setSystemUiVisibility(visibility);
    }

    public void exitApp() {
        AppSession session = AppSession.getInstance();
        // Exit is skipped entirely while the session is connected.
        if (session.isConnected) {
            return;
        }
        MessageSender.enableSync();
        IClientInstance clientInstance = Jucore.getInstance().getClientInstance();
        CMTracer.info(logTag, "exit app");
        NotificationManager notificationManager = GenericService.notificationManager;
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
        new Notifier().notifyChange();
        DocUtils.resetTransfer(session.getCurrentUserId());
        CMTracer.logToCrashlytics("BaseActivity Disconnect");
        // The disconnect happens only after notifications have been cancelled and transfers reset
        // for the current user.
        clientInstance.Disconnect();
        session.userStatus = 0;
        session.isIdle = false;
        session.isLoaded = false;
        session.isReady = false;
        session.isRegistered = false;
        session.isSyncEnabled = false;
        session.cleanAllData(false);
        // Zero is stored as the current user id, so the saved user is dropped for the next start.
        AppPreferences.putInt2("currentUserId", 0, session.getContext());
        ActivityStack.getInstance().finishAll();
        ActivityFinisher.getInstance().finishAll();
        CMTracer.logToCrashlytics("BaseActivity destory client Instance");
        // Killing the process comes after all the stack cleanup, so everything above runs first.
        android.os.Process.killProcess(android.os.Process.myPid());
        session.sessionAlive = false;
    }

    public boolean isScreenResumed() {
        return this.resumed;
    }

    /**
     * The callback is enabled from the start and is tied to this activity's lifecycle, so it is
     * removed when the activity is destroyed.
     */
    public final void registerBackPressHandler(final Runnable onBack) {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBack.run();
            }
        });
    }

    /**
     * Returns true immediately when every permission is already granted. Otherwise it starts a
     * request and returns false, and the result then arrives through the callback after
     * onRequestPermissionsResult forwards it.
     */
    public boolean requestPermissionWithGuide(String source, String eventPrefix, boolean showDialog, String[] permStrings, PermissionManager.PermissionCallback permissionCallback) {
        if (!PermissionManager.anyPermissionMissing(this, permStrings)) {
            return true;
        }
        permissionManager.startRequest(source, this, eventPrefix, showDialog, permStrings, permissionCallback);
        return false;
    }

    /**
     * Same contract as above, with an extra callback for the dialog that PermissionManager may
     * show.
     */
    public boolean requestPermissionWithCallback(String source, String eventPrefix, boolean showDialog, String[] permStrings, PermissionManager.PermissionCallback permissionCallback, PermissionManager.DialogCallback dialogCallback) {
        if (!PermissionManager.anyPermissionMissing(this, permStrings)) {
            return true;
        }
        permissionManager.startRequestWithDialog(source, this, eventPrefix, showDialog, permStrings, permissionCallback, dialogCallback);
        return false;
    }

    @Override
    public void onInAppUpdateError(int i, Throwable th) {
    }

    public void showPermissionGuide(String[] permission, PermissionDialog.PermissionDialogCallback permissionDialogCallback) {

        List<String> missingPermissions = permissionManager.getMissingPermissions(this, permission);
        // A null or empty list counts as nothing missing, so onConfirm runs immediately without a
        // dialog.
        if (missingPermissions != null && missingPermissions.size() > 0) {
            PermissionDialog permissionDialog = new PermissionDialog(this, missingPermissions, permissionDialogCallback);
            permissionDialog.show();
            // The dialog state is recorded on the session alongside the analytics event.
            AppSession.getInstance().setMainDialogState("runWithPermissionWithGuide", true);
            Analytics2.logEvent(this, "permission", "permission_show_request_storage_in_mainview", null, 0L);
            return;
        }
        permissionDialogCallback.onConfirm();
    }

    @Override
    public void onUpdateEvent(UpdateInfoHolder updateInfoHolder) {
    }

    public void setupStatusBar() {
        // Colour 0 is fully transparent as an ARGB int, so the content shows through the status
        // bar.
        setImmersiveStatusBar(getWindow(), 0, false);
        TitleBarHelper.setStatusBarStyle(findViewById(android.R.id.content), false, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.paused = true;
        this.resumed = false;
        CMTracer.info("#### UI SWITCH #### onPause", getLocalClassName() + "," + getPackageName());
        // While the keyguard is showing, BaseActivity.isForeground keeps its value.
        if (((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode()) {
            CMTracer.info(logTag, "keyguard now");
        } else {
            BaseActivity.isForeground = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        this.permissionManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.paused = false;
        this.stopped = false;
        this.resumed = true;
        AppSession session = AppSession.getInstance();
        SecuritySettings security = session.getNotificationHelper();
        // callType 1 opens ReceiveCallActivity and 2 opens PrivateReceiveCallActivity. Any other
        // nonzero value starts nothing, and any nonzero value skips the lock checks entirely while
        // the flags below are still cleared.
        if (session.getImageCache().callType != 0) {
            if (1 == session.getImageCache().callType) {
                Intent intent = new Intent(this, ReceiveCallActivity.class);
                Friend callFriend = session.selectedFriend;
                // Unlike the other bases, no call screen is started when selectedFriend is null.
                if (callFriend == null) {
                    CMTracer.info(logTag, "KexinData.getInstance().callFriend is null");
                } else {
                    callFriend.printInfo();
                    intent.putExtra("friend", callFriend);
                    intent.putExtra("notification", session.isEncrypted);
                    intent.putExtra("callLog", session.currentMessage);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    startActivity(intent);
                }
            } else if (2 == session.getImageCache().callType) {
                Intent intent2 = new Intent(this, PrivateReceiveCallActivity.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent2.putExtra("launchState", session.lastMessageText);
                startActivity(intent2);
            }
        } else {
            // Logs every flag that takes part in the lock decisions below.
            CMTracer.info("baselock", getLocalClassName() + " Lockouter.isInBackground:" + ScreenLockManager.lockInProgress + ",kexinData.unLockInActivity:" + session.isActive + ",kexinData.isLocked:" + session.isSyncEnabled + ",security.autoLockInBackground:" + security.lockInBackground + ",kexinData.inRegisting:" + session.isRefreshing + ",KexinData.getInstance().isBackLocked:" + AppSession.getInstance().isRegistered);
            boolean shouldShowPasscode = session.shouldShowPasscode();
            // Background lock. It clears isRegistered, so the timeout branch cannot fire on the
            // same resume. In the Cmn build, CmnIntentFactory is launched whether or not a
            // passcode is required.
            if (ScreenLockManager.lockInProgress && !session.isActive && !session.isSyncEnabled && security.lockInBackground && !session.isRefreshing) {
                CMTracer.info(logTag, "it's time to lock screen, background lock");
                session.selectedPath = "enterBackground";
                ScreenLockManager.lockInProgress = false;
                session.isRegistered = false;
                if (PackageUtil.isExCmnApp(this)) {
                    CmnIntentFactory.launch(this);
                } else if (shouldShowPasscode) {
                    startActivity(new Intent(this, LockoutActivity.class));
                }
            }
            // Timeout lock that was deferred while the app was reported as running.
            if (AppSession.getInstance().isRegistered && !session.isRefreshing) {
                CMTracer.info(logTag, "it's time to lock screen from back lock");
                session.selectedPath = "systemTimeout";
                ScreenLockManager.lockInProgress = false;
                if (PackageUtil.isExCmnApp(this)) {
                    CmnIntentFactory.launch(this);
                } else if (shouldShowPasscode) {
                    startActivity(new Intent(this, LockoutActivity.class));
                }
            }
        }
        // The flags are cleared unconditionally, so each pending lock request is used by exactly
        // one resume.
        BaseActivity.isForeground = true;
        session.isRegistered = false;
        session.isMultiSelect = true;
        ScreenLockManager.lockInProgress = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The status bar style is reapplied on every start.
        setupStatusBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        this.stopped = true;
        this.resumed = false;
        CMTracer.info("#### UI SWITCH #### onStop", getLocalClassName() + "," + getPackageName());
        Analytics2.endSession(this);
        // The directLogin preference is reset on every stop, not only when the app goes to the
        // background.
        AppPreferences.putBoolean2("directLogin", false, this);
        if (AppStateUtil.isAppRunning(this, logTag)) {
            // The cloud broadcast is sent only for a loaded session whose profile is not
            // deactivated.
            if (AppSession.getInstance().isLoaded && !AppSession.getInstance().getMyProfile().readHasDeactivate(this)) {
                Bundle bundle = new Bundle();
                bundle.putInt("cloud_action", FilePaths.categoryThree);
                bundle.putInt("cloud_action_state", 8);
                BroadcastActions.sendBroadcastWithBundle("ws.cysano.im.model.constant.ACTION_CLOUD_EXCEPTION_DEAL_ACTION", this, bundle);
            }
            // The auto-lock alarm is not scheduled while the session is refreshing.
            if (!AppSession.getInstance().isRefreshing) {
                SecretaryAlarms.scheduleAutoLockAlarm();
            }
            // The secretary flag is turned on the first time the app is backgrounded, after the
            // support check has run.
            if (!AppLockManager.isSecretaryEnabled(this)) {
                AppLockStub.isSupported(this);
                AppLockManager.setSecretaryEnabled(this, true);
            }
            AppLockManagerActivity.onAppBackground(this);
            AppSession.cleanupPending = true;
            // isMultiSelect is cleared when backgrounding, unless keepAlive requires it to stay
            // true.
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
