/*
 * Entry screen that either hands off or continues startup. It finishes at once when
 * AppLauncher.isAppInstalled reports its own package missing, or when AppLauncher.launchCysanoApp
 * returns true. Otherwise a zipFileSize extra marks a zip import, the ad layout is shown only for
 * other starts, and checkStoragePermission runs. Once permission is settled, handleIntentData
 * records the caller and runs either ZipImportTask or migrateData. Starts that are not zip imports
 * then move on to WelcomeActivity after 100 ms.
 */
package ws.cysano.im.ui.login_registe;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.db2.SettingDao;
import app.db2.AppPreferences;

import app.analytics.Analytics2;

import app.permission.PermissionManager;

import app.fileimport.ZipImportTask;

import app.util.AppLauncher;
import app.util.CMTracer;
import app.util.FileUtils;
import app.util.PackageUtil;
import app.util.StartupTask;

import ws.cysano.im.ui.KexinApp;

import app.config.AppPaths;

import app.resources.ResourceIdsGroupG;

public class AdActivity extends Activity implements View.OnClickListener {
    public static String advertiseNone = "";
    public static String advertise91Name = "advertise91";
    public static String advertise91AndroidName = "advertise91_android";
    public static String advertise360Name = "advertise360";
    public static String advertiseHiCloudName = "advertiseHiCloud";
    public ProgressBar progressBar;
    public TextView statusText;
    public RelativeLayout relativeLayout;
    public LinearLayout linearLayout;
    public Button retryButton;
    public PermissionManager permissionManager;
    public String launchTime = null;
    public String callerPackage = null;
    /**
     * Set when the user chooses to open system settings from the permission dialog. onRestart
     * clears it and rechecks permission once when the user returns.
     */
    public boolean retryOnRestart = false;
    /**
     * True when the launch intent has a zipFileSize extra. It suppresses the ad layout and the
     * delayed WelcomeActivity start, and sends handleIntentData to ZipImportTask instead of
     * migrateData.
     */
    public boolean isZipImport = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CMTracer.info("#### UI SWITCH #### onCreate", getLocalClassName() + "," + getPackageName());

        String packageName = getPackageName();
        if (!AppLauncher.isAppInstalled(this, packageName)) {
            finish();
            return;
        }

        // When launchCysanoApp returns true, this screen closes without doing anything else.
        if (AppLauncher.launchCysanoApp(this)) {
            finish();
            return;
        }

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("zipFileSize")) {
            isZipImport = true;
        }

        if (!isZipImport) {
            setContentView(ResourceIdsGroupG.ad_layout);
        }

        checkStoragePermission();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        if (retryOnRestart) {
            retryOnRestart = false;
            checkStoragePermission();
        }
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    /**
     * Runs only after the permission step lets the flow continue. With no intent, or with no
     * caller package extra, it returns early. A plain launch therefore skips analytics, import and
     * migration, but still reaches the WelcomeActivity handoff.
     */
    public final void handleIntentData() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        callerPackage = intent.getStringExtra(AppPreferences.dataMigrateCallerKey);
        if (callerPackage == null) {
            return;
        }

        Analytics2.trackEvent(this, "adactivity_ga", "Migration", "adactivity_entercmn", null);

        AppPreferences.putString2(AppPreferences.dataMigrateCallerKey, callerPackage, this);

        if (isZipImport) {
            // Defaults to 0 when absent, though isZipImport is true only when this extra exists.
            long zipSize = intent.getLongExtra("zipFileSize", 0L);
            new ZipImportTask(AdActivity.this, progressBar, statusText, linearLayout,
                    relativeLayout, retryButton, zipSize, getIntent()).execute();
        } else {
            migrateData(getIntent());
        }
    }

    /**
     * Chooses the storage layout from the caller package. "ws.cysano.im" stores false for
     * cmnIsNewAndroidStorage, "ws.cysano.im.new" stores true, and any other caller leaves the
     * settings unchanged. The chosen flag is mirrored into KexinApp, and into AppPaths when
     * PackageUtil.isExCmnApp holds. Directory setup and StartupTask run afterwards in every case.
     */
    public final void migrateData(Intent intent) {
        launchTime = intent.getStringExtra(AppPreferences.dataMigrateTimeKey);
        CMTracer.info("DataMigrate", getPackageName() + " was launchered by "
                + callerPackage + " app ,time:" + launchTime);
        if ("ws.cysano.im".equals(callerPackage)) {
            SettingDao.saveBooleanSetting("cmnIsNewAndroidStorage", false, AdActivity.this);
            KexinApp.getInstance().isNewStorage = false;

            if (PackageUtil.isExCmnApp(this)) {
                AppPaths.setUseNewStorage(false, this);
            }

            CMTracer.info("AdActivity", "cysano immigrate to excmn ,use old storage");
        } else if (("ws.cysano.im" + ".new").equals(callerPackage)) {
            SettingDao.saveBooleanSetting("cmnIsNewAndroidStorage", true, AdActivity.this);
            KexinApp.getInstance().isNewStorage = true;

            if (PackageUtil.isExCmnApp(this)) {
                AppPaths.setUseNewStorage(true, this);
            }

            CMTracer.info("AdActivity", "new cysano immigrate to excmn ,use new storage");
        }

        FileUtils.initAppDirectories(this);
        new StartupTask(this).execute();
        AppPreferences.putString2(AppPreferences.dataMigrateCallerKey, callerPackage, this);
    }

    public final void checkStoragePermission() {
        // From Android 13 on, the legacy storage permissions are not requested and the flow goes
        // straight to handleIntentData.
        if (!PermissionManager.isAndroid13OrLater()) {
            String[] permissions = {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };

            permissionManager = PermissionManager.getInstance();
            // On a false return this call stops here. Continuing is left to the callbacks below,
            // each of which re-enters this method to try again.
            if (!permissionManager.requestPermissionsWithDialog(
                    "AdActivity",
                    "storage",
                    true,
                    permissions,
                    new PermissionManager.PermissionCallback() {
                        @Override
                        public void onGranted(PermissionManager.PermissionResult result) {
                            checkStoragePermission();
                        }

                        @Override
                        public void onDenied(PermissionManager.PermissionResult result, boolean neverAskAgain) {
                            // After a permanent denial there is no automatic retry. The flow can
                            // only resume through the settings route, via retryOnRestart and
                            // onRestart.
                            if (!neverAskAgain) {
                                checkStoragePermission();
                            }
                        }
                    },
                    new PermissionManager.DialogCallback() {
                        @Override
                        public void onOpenSettings() {
                            retryOnRestart = true;
                        }

                        @Override
                        public void onCancel() {
                            checkStoragePermission();
                        }
                    },
                    this
            )) {
                return;
            }
        }

        handleIntentData();

        if (!isZipImport) {
            startWelcomeDelayed();
        }
    }

    public final void startWelcomeDelayed() {
        // new Handler() binds to the looper of the calling thread. callerPackage is read when the
        // runnable runs and is null for plain launches.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent mainIntent = new Intent(AdActivity.this, WelcomeActivity.class);
                mainIntent.putExtra("fromAnotherApp", callerPackage);
                mainIntent.putExtra(AppPreferences.dataMigrateCallerKey, callerPackage);
                CMTracer.info("DataMigrate", getPackageName() + " want to start WelcomeActivity with params from:AdActivity,caller:"
                        + callerPackage);
                startActivity(mainIntent);
                finish();
            }
        }, 100);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the system result on to the PermissionManager that checkStoragePermission stored.
        permissionManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
