/*
 * Starts the app through a chain of steps. onCreate stops early when the package check fails, when
 * AppLauncher.launchCysanoApp handles the start, or when a repeated launcher intent reaches a task
 * that is already running. Otherwise runStartAnimation leads to checkLoginState (the consent
 * gate), then proceedToStorageCheck and checkStoragePermission, and last scheduleLaunch, which
 * routes after a 100 ms delay. When the user is sent to system settings, restartPending carries
 * the launch over to onRestart. onActivityResult turns a returned kexinId into a launch state for
 * WelcomeActivity.
 */
package ws.cysano.im.ui.login_registe;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import app.alerts.CloudAlertManager;
import app.analytics.RemoteConfigManager;
import app.db2.KexinUserDao;
import app.db2.ProfileTable;
import app.db2.SettingDao;
import app.gdpr.ConsentManager;
import app.gdpr.GdprDialog;
import app.permission.PermissionManager;
import resources.Layouts;
import resources.ViewIds;
import app.util.AppLauncher;
import app.util.CMTracer;
import app.util.LauncherRouter;
import app.util.PackageUtil;

import com.airbnb.lottie.LottieAnimationView;

import app.migration.IntentExtras;

import ws.cysano.im.ui.KexinApp;

public class LauncherActivity extends Activity {
    /**
     * Assigned only on the legacy storage-dialog path of checkStoragePermission.
     * onRequestPermissionsResult forwards results through this field, so it has to be set before a
     * permission result arrives.
     */
    public PermissionManager permissionManager;
    public LottieAnimationView animationView;
    /**
     * Set by the settings callback and consumed once by onRestart, so coming back from settings
     * resumes the launch exactly once.
     */
    public boolean restartPending = false;

    /**
     * Entry of the launch chain once the start animation is done or skipped. The launch continues
     * directly only when canSkipConsentRequest() returns true; otherwise it waits for the consent
     * dialog.
     */
    public final void checkLoginState() {
        if (ConsentManager.getInstance().canSkipConsentRequest()) {
            proceedToStorageCheck();
        } else {
            // onAgree is the only listener set here, so the launch continues from this dialog only
            // after the user agrees. The SDKs are initialised and consent is stored before moving
            // on.
            final GdprDialog dialog = new GdprDialog(this);
            dialog.setListener(new GdprDialog.ConfirmListener() {
                                   @Override
                                   public void onAgree() {
                                       dialog.dismiss();
                                       KexinApp.getInstance().initThirdPartySdks();
                                       ConsentManager.getInstance().setConsent(true);
                                       proceedToStorageCheck();
                                   }
                               }
            ).show();
        }
    }

    public final void runStartAnimation() {
        // The animation plays at most once: only when the stored flag is not yet true and
        // isCysaNoApp holds. The flag is saved before playing, so every later launch takes the
        // else branch and goes straight to checkLoginState.
        if (!SettingDao.isSettingTrue("isShowStartAppAnimation", this) && PackageUtil.isCysaNoApp(this)) {
            SettingDao.saveBooleanSetting("isShowStartAppAnimation", true, this);
            animationView = (LottieAnimationView) findViewById(ViewIds.launcherAnimation);
            animationView.playAnimation();
            // The listener is attached after playAnimation starts. Only onAnimationEnd moves the
            // chain forward; a cancelled animation does not call checkLoginState.
            animationView.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    checkLoginState();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } else {
            checkLoginState();
        }
    }

    public final void checkStoragePermission() {
        // No stored accounts yet
        if(KexinUserDao.countKexinUsers(this) == 0){
            // The storage dialog runs only when canShowPermissionDialog is false and the device is
            // not Android 13 or later. Otherwise this step falls through to scheduleLaunch.
            boolean androidVersionKLaterOne = PermissionManager.getInstance().canShowPermissionDialog() || PermissionManager.isAndroid13OrLater();
            if (!androidVersionKLaterOne) {
                String[] storagePermissions = {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };

                permissionManager = PermissionManager.getInstance();

                // A false return means the dialog is showing, and its callbacks decide whether
                // scheduleLaunch runs. A true return falls through to the scheduleLaunch at the
                // end of the method.
                if (!permissionManager.requestPermissionsWithDialog(
                        "LauncherActivity",
                        "storage",
                        true,
                        storagePermissions,
                        new PermissionManager.PermissionCallback() {
                            @Override
                            public void onGranted(PermissionManager.PermissionResult result) {
                                // Continue to app after permission granted
                                scheduleLaunch();
                            }

                            @Override
                            public void onDenied(PermissionManager.PermissionResult result, boolean permanentlyDenied) {
                                // Only a denial that is not permanent continues the launch from
                                // this callback.
                                if (!permanentlyDenied) {
                                    scheduleLaunch();
                                }
                            }
                        },
                        new PermissionManager.DialogCallback() {
                            @Override
                            public void onOpenSettings() {
                                // Launch is resumed in onRestart
                                restartPending = true;
                            }

                            @Override
                            public void onCancel() {
                                // Continue to app when user cancels
                                scheduleLaunch();
                            }
                        },
                        this)) {
                    // Permission dialog is showing, don't continue to app
                    return;
                }
            }
        }else{
            // With stored accounts, the private-call build triggers delayLoad(true) before the
            // launch is scheduled.
            if (PackageUtil.isPrivateCallApp(this)) {
                KexinApp.getInstance().delayLoad(true);
            }
        }

        // Continue to main app
        scheduleLaunch();
    }

    public final void scheduleLaunch() {
        // The Handler binds to the calling thread's looper. The 100 ms delay lets the current UI
        // step finish first. If this activity is no longer the task root when the runnable fires,
        // nothing is routed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isTaskRoot()) {
                    // WelcomeActivity is used only when isExCmnApp and hasMultipleApps are both
                    // true; every other case goes to LauncherRouter. Only the WelcomeActivity
                    // branch finishes this activity here.
                    if (!PackageUtil.isExCmnApp(LauncherActivity.this) || !PackageUtil.hasMultipleApps(LauncherActivity.this)) {
                        LauncherRouter.routeLaunch(LauncherActivity.this);
                    } else {
                        Intent intent = new Intent(LauncherActivity.this, WelcomeActivity.class);
                        intent.putExtra(IntentExtras.LAUNCH_STATE, 65292);
                        CMTracer.info("LauncherActivity", "You have install multiple cysano app");
                        startActivity(intent);
                        finish();
                    }
                }
            }
        }, 100);
    }

    /**
     * Shared continuation point, reached from both the skip-consent path and onAgree.
     */
    public final void proceedToStorageCheck() {
        checkStoragePermission();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A WelcomeActivity start happens for every request code. LAUNCH_STATE is added only when
        // the matching case finds a usable kexinId, so unknown codes start it with no extra.
        Intent intent = new Intent(this, WelcomeActivity.class);
        String kexinId = null;
        String cysaNoKexinId = null;
        switch (requestCode) {
            case 65287:
                // If data is null, kexinId stays null. A null, empty or "0" id all count as having
                // no private data and take the normal branch.
                kexinId = data != null ? data.getStringExtra("kexinId") : null;
                if (kexinId != null && !"".equals(kexinId) && !"0".equals(kexinId)) {
                    CMTracer.info("LauncherActivity", "onActivityResult,CMN has private data,CysaNo also has private data,so CMN must pop dialog!");
                    intent.putExtra(IntentExtras.LAUNCH_STATE, 65287);
                } else {
                    CMTracer.info("LauncherActivity", "onActivityResult,CMN has private data,CysaNo do not have,so CMN work normal!");
                }
                break;
            case 65289:
                kexinId = data != null ? data.getStringExtra("kexinId") : null;
                cysaNoKexinId = ProfileTable.getKexinId(LauncherActivity.this);
                // Example: with request 65289, a returned id "123" and a profile id "123", state
                // 65289 is set. With profile id "456", an error is logged and no extra is added.
                if (kexinId != null && !"".equals(kexinId) && !"0".equals(kexinId)) {
                    if (kexinId.equals(cysaNoKexinId)) {
                        CMTracer.info("LauncherActivity", "onActivityResult,CysaNo has private data,CMN also have the same KexinId,so CysaNo must pop dialog!");
                        intent.putExtra(IntentExtras.LAUNCH_STATE, 65289);
                    } else {
                        CMTracer.error("LauncherActivity", "onActivityResult The situation is IMPOSSIBLE,because CysaNo and CMN can not be use alone!");
                    }
                } else {
                    CMTracer.info("LauncherActivity", "onActivityResult,CysaNo has private data,CMN do not have,so CysaNo work normal!");
                }
                break;
            case 65290:
                kexinId = data != null ? data.getStringExtra("kexinId") : null;
                if (kexinId != null && !"".equals(kexinId) && !"0".equals(kexinId)) {
                    CMTracer.info("LauncherActivity", "onActivityResult,CysaNo do not have private data,CMN have private data,so CysaNo must pop dialog!");
                    intent.putExtra(IntentExtras.LAUNCH_STATE, 65290);
                } else {
                    CMTracer.info("LauncherActivity", "onActivityResult,CysaNo do not have private data,CMN do not have,so CysaNo work normal!");
                }
                break;
        }
        CMTracer.info("LauncherActivity", "onActivityResult,start WelcomeActivity");
        startActivity(intent);

        // The finish runs 1000 ms after startActivity, so this activity stays alive while
        // WelcomeActivity starts.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                LauncherActivity.this.finish();
            }
        }, 1000);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CMTracer.info("#### UI SWITCH #### onCreate", getLocalClassName() + "," + getPackageName());
        setContentView(Layouts.activityLauncher);

        // Validate app installation
        if (!AppLauncher.isAppInstalled(this, getPackageName())) {
            finish();
            return;
        }

        if (AppLauncher.launchCysanoApp(this)) {
            finish();
            return;
        }

        // Prevent multiple launches
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            // A second MAIN/LAUNCHER start into a task that already has activities finishes
            // itself, which leaves the existing screen in front.
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction.equals(Intent.ACTION_MAIN)) {
                CMTracer.info("restartlaunch launcheractivity", getLocalClassName() + "," + getPackageName());
                finish();
                return;
            }
        }

        // Run start animation
        this.runStartAnimation();

        CloudAlertManager.getInstance().markPremiumExpiredArmed();

        // Initialize remote config
        try {
            // Any exception from the fetch is swallowed, so a config failure cannot stop the
            // launch that has already been started.
            RemoteConfigManager.getInstance().fetchConfig();
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CMTracer.info("#### UI SWITCH #### onDestroy", getLocalClassName() + "," + getPackageName());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onRestart(){
        super.onRestart();
        // Cleared before scheduling, so a later restart without a new settings visit does not
        // launch again.
        if(restartPending){
            restartPending = false;
            scheduleLaunch();
        }
    }
}
