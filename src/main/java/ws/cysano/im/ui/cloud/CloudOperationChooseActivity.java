/*
 * Shows the cloud backup and restore menu and keeps its rows, status texts and settings row in
 * step with backup and restore state. While the screen is started it binds to CMCoreService, hands
 * it messageHandler, and turns the state numbers the service posts into views through
 * applyBackupStatus and applyRestoreStatus. On creation it reads the stored backup, restore and
 * message backup states; if all are idle it shows a blocking loading dialog and starts
 * DownloadThread, which fetches an archive through downloadFromCloud and posts message 12 or 11 to
 * close it. Row clicks check the same stored states, and the storage quota text is checked on
 * create and restart, offering a subscription when space is low.
 */
package ws.cysano.im.ui.cloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.database.SettingTableOperation;

import app.db2.AppPreferences;
import app.db2.SettingDao;

import app.analytics.Analytics;
import app.analytics.Analytics2;

import app.dialog2.MessageDialog;

import app.util.CMTracer;
import app.util.LoadingDialog;
import app.util.PhoneUtils;
import app.util.ZipUtil;

import app.config.AppPaths;
import app.config.FilePaths;

import app.core2.AppSession;

import app.storage2.AppUtils;
import app.storage2.VaultQuota;

import app.backup3.BackupTaskDao;
import app.backup3.CloudVaultSettings;

import model.BackupRecord;

import ws.cysano.im.R;

import java.io.File;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.view.BaseActivity;

public class CloudOperationChooseActivity extends BaseActivity implements View.OnClickListener {
    public static String TAG = "CloudOperationChooseActivity";
    /**
     * serviceBinder and coreService are filled in onServiceConnected; coreService is only assigned
     * while null, so it keeps the first service instance across later rebinds.
     */
    public CMCoreService.LocalBinder serviceBinder;
    public CMCoreService coreService;
    public Intent serviceIntent;
    public ServiceConnection serviceConnection;

    public TextView statusTextTop;
    public TextView subStatusText, statusText, lastBackupText, lastBackupTimeText,
            storageSizeText;

    public ImageView backupRowIcon, restoreRowIcon, settingIcon;

    public TextView backupRowText, restoreRowText;
    public RelativeLayout lastBackupLayout, backupRowLayout, restoreRowLayout, settingLayout;
    public RelativeLayout lastBackupDetailLayout;
    public ProgressBar progressBar;
    public String pendingText = "";
    /**
     * Created in findViews as non-cancelable, so once firstCheck shows it, only message 11 or 12
     * (or the not-connected path of downloadFromCloud) closes it.
     */
    public LoadingDialog progressDialog;
    /**
     * Built with no Looper argument during construction, so it handles messages on the main
     * thread; DownloadThread and the service post here so view changes run there.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Sent by DownloadThread after a successful download; the last backup row is
                // refreshed because the local database may have changed.
                case 12:
                    dismissProgressDialog();
                    updateLastBackupInfo();
                    break;
                // Backup state from the service; the same filter as in applyBackupStatus, so in
                // backupMode 0 only state 5 gets through.
                case 401:
                    if (coreService != null) {
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            int state = bundle.getInt("state");
                            if (coreService.backupMode != 0 || 5 == state) {
                                applyBackupStatus(state);
                            }
                        }
                    }
                    break;
                // Restore state from the service, applied without a null check on coreService
                // since applyRestoreStatus does not use it.
                case 501:
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        int state = bundle.getInt("state");
                        onRestoreFlag(state == 5);
                        applyRestoreStatus(state);
                    }
                    break;

                // Sent by DownloadThread when the download fails; only the dialog is closed and
                // the last backup row stays as it was.
                case 11:
                    dismissProgressDialog();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // findViews must run before firstCheck, because firstCheck shows progressDialog and
        // updateStorageInfo writes to storageSizeText.
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.cloud_operation_choose);
        this.setTitleText(this.getString(R.string.cloud_backup_restore_title));
        findViews();
        firstCheck();
        Analytics.logEvent("Vault", "show_backup_restore_view");
    }

    /**
     * Looks up every view this screen touches and builds the loading dialog. restoreRowText is the
     * same view as statusText, and restoreRowLayout the same as lastBackupDetailLayout, since each
     * pair is looked up by one id.
     */
    private void findViews() {
        statusTextTop = (TextView) findViewById(R.id.cloud_backup_choose_statusText);
        subStatusText = (TextView) findViewById(R.id.cloud_backup_choose_substatusText);
        statusText = (TextView) findViewById(R.id.cloud_backup_choose_backupstatusText);
        backupRowIcon = (ImageView) findViewById(R.id.cloud_backup_choose_backup_icon);
        progressBar = (ProgressBar) findViewById(R.id.cloud_backup_choose_loading);
        lastBackupText = (TextView) findViewById(R.id.cloud_last_backup);
        lastBackupLayout = (RelativeLayout) findViewById(R.id.RelativeLayout8);
        lastBackupDetailLayout = (RelativeLayout) findViewById(R.id.cloud_backup_choose_laststatus_detail);
        lastBackupTimeText = (TextView) findViewById(R.id.cloud_backup_choose_laststatus_time_text);
        progressDialog = new LoadingDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        storageSizeText = (TextView) findViewById(R.id.cloud_data_size_new);

        settingIcon = (ImageView) findViewById(R.id.cloud_setting_icon);
        settingIcon.setBackgroundResource(R.drawable.btn_right);
        settingLayout = (RelativeLayout) findViewById(R.id.cloud_setting_layout);
        settingLayout.setVisibility(View.VISIBLE);

        restoreRowIcon = (ImageView) findViewById(R.id.cloud_restore_row_icon);
        backupRowText = (TextView) findViewById(R.id.cloud_backup_row_text);
        restoreRowText = (TextView) findViewById(R.id.cloud_backup_choose_backupstatusText);
        backupRowLayout = (RelativeLayout) findViewById(R.id.RelativeLayout5);
        restoreRowLayout = (RelativeLayout) findViewById(R.id.cloud_backup_choose_laststatus_detail);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        updateStorageInfo();
    }

    @Override
    public void onStart() {
        super.onStart();
        createServiceConnection();
        bindCoreService();
        updateRowStates();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateLastBackupInfo();
        if (null != coreService) {
            if (coreService.backupMode == 1) {
                applyBackupStatus(coreService.uploadState);
            } else if (coreService.backupMode == 0) {
                hideStatusTop();
            }
            applyRestoreStatus(coreService.restoreState);
        }
    }

    /**
     * The quota text decides the warning: any text with "KB" turns it to the warning color and
     * opens the subscribe dialog. With "MB" the number before it is parsed, e.g. "35.5 MB" gives
     * 35.5, below 100, so the same happens; "250 MB" or a text with neither unit only sets the
     * text.
     */
    public final void updateStorageInfo() {
        String productId = CloudVaultSettings.getProductId(this);
        VaultQuota quota = new VaultQuota();
        String storageText = quota.getVaultSpaceText(this, productId);
        if (storageText.contains("KB")) {
            storageSizeText.setTextColor(getResources().getColor(
                    R.color.resume_experience_bg));
            showSubscribeDialog(productId);
        }
        if (storageText.contains("MB")) { // dont display dialog when storage is big enough
            String str = storageText.substring(0, storageText.indexOf("MB"));
            // parseDouble ignores surrounding spaces but throws NumberFormatException if the part
            // before "MB" is not a number.
            double size = Double.parseDouble(str);
            if (size < 100) { // less than 100M
                storageSizeText.setTextColor(getResources().getColor(
                        R.color.resume_experience_bg));
                showSubscribeDialog(productId);
            }
        }
        storageSizeText.setText(storageText);
    }

    @Override
    public void onStop() {
        // The handler is cleared before unbinding so the service stops posting state to a screen
        // that is no longer visible.
        super.onStop();
        if (null != coreService) {
            coreService.setUiHandler(null);
        }
        unbindCoreService();
    }

    private void bindCoreService() {
        // Binds through the application context, so unbindCoreService must use the same context to
        // release this connection.
        if (null != serviceIntent && null != serviceConnection) {
            getApplicationContext().bindService(serviceIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindCoreService() {
        if (null != serviceConnection) {
            getApplicationContext().unbindService(serviceConnection);
        }
    }

    private void createServiceConnection() {
        // Intent equality includes data, so this binding intent is treated as distinct from
        // intents for the same service with other data.
        serviceIntent = new Intent(CloudOperationChooseActivity.this, CMCoreService.class);
        Uri bindClass = Uri.parse("CloudOperationClass");
        serviceIntent.setData(bindClass);

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Only a LocalBinder is used, which gives direct access to the in-process
                // CMCoreService instance.
                if (service instanceof CMCoreService.LocalBinder) {
                    serviceBinder = (CMCoreService.LocalBinder) service;
                    if (coreService == null) {
                        coreService = serviceBinder.getService();
                    }
                    if (coreService != null) {
                        // After registering the handler, the current states are applied at once so
                        // the screen is correct before the next message arrives; restore is
                        // applied last, so its state decides whether settings are clickable.
                        coreService.setUiHandler(messageHandler);
                        applyBackupStatus(coreService.uploadState);
                        applyRestoreStatus(coreService.restoreState);
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                CMTracer.info(getLogTag(), "service connection disconnected");
            }

        };
    }

    public static String getLogTag() {
        return TAG;
    }

    /**
     * States 0, 5 and 7 hide the top text and enable settings; 1 only disables settings; 2 to 4
     * show the upload notice; 6 shows the error text with settings enabled. Other values change
     * nothing. Example: backupMode 0 and state 3 returns early.
     */
    public final void applyBackupStatus(int state) {
        if (null == coreService) {
            return;
        }
        // in mode 0 only the completed state is shown
        if (coreService.backupMode == 0 && 5 != state) {
            return;
        }
        switch (state) {
            case 0:
            case 5:
            case 7:
                hideStatusTop();
                setSettingEnabled(true);
                break;
            case 1:
                setSettingEnabled(false);
                break;
            case 2:
            case 3:
            case 4:
                showTopInfo();
                setSettingEnabled(false);
                break;
            case 6:
                showTopWarning();
                setSettingEnabled(true);
                break;
        }
    }

    /**
     * States 0, 6 and 9 show the ready row; 1 to 4 show the waiting sub text; 5 swaps the icon for
     * the spinner; 8 shows the error sub text. Other values, such as 7, change nothing.
     */
    public final void applyRestoreStatus(int state) {
        switch (state) {
            case 0:
            case 6:
            case 9:
                showBackupReadyState();
                setSettingEnabled(true);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                showRetryState();
                setSettingEnabled(false);
                break;
            case 5:
                showLoadingState();
                setSettingEnabled(false);
                break;
            case 8:
                showBackupErrorState();
                setSettingEnabled(true);
                break;
        }
    }

    /**
     * Has an empty body, so the calls from the handler and isBackupPending have no effect.
     */
    public final void onRestoreFlag(boolean flag) {
    }

    /**
     * Crosswise gating: the stored restore state decides whether backupRowLayout is clickable, and
     * the stored upload state decides restoreRowLayout. The allowed sets, 0, 6 and 9 for restore
     * and 0, 5 and 7 for upload, are the ones onClick checks.
     */
    public final void updateRowStates() {
        // The restore state is read from the settings table of kexin.db in appDataDir, while the
        // upload state is read through SettingDao with this context.
        int restoreState = SettingTableOperation.getIntSetting(AppPreferences.restoreStateKey, AppPaths.appDataDir + "kexin.db");
        if (restoreState == 0 || restoreState == 6 || restoreState == 9) {
            restoreRowIcon.setBackgroundResource(R.drawable.cloud_restore_icon);
            backupRowText.setTextColor(getResources().getColor(R.color.ui_default_color));
            backupRowLayout.setClickable(true);
        } else {
            restoreRowIcon.setBackgroundResource(R.drawable.cloud_restore_icon_disabled);
            backupRowText.setTextColor(getResources().getColor(R.color.disable_grayed_out_color));
            backupRowLayout.setClickable(false);
        }
        int backupState = SettingDao.getIntSetting(AppPreferences.uploadStateKey, CloudOperationChooseActivity.this);
        if (backupState == 0 || backupState == 5 || backupState == 7) {
            backupRowIcon.setBackgroundResource(R.drawable.cloud_backup_icon);
            restoreRowText.setTextColor(getResources().getColor(R.color.ui_default_color));
            restoreRowLayout.setClickable(true);
        } else {
            backupRowIcon.setBackgroundResource(R.drawable.cloud_backup_icon_disabled);
            restoreRowText.setTextColor(getResources().getColor(R.color.disable_grayed_out_color));
            restoreRowLayout.setClickable(false);
        }
    }

    public final void setSettingEnabled(boolean enabled) {
        if (enabled) {
            settingLayout.setClickable(true);
            settingIcon.setBackgroundResource(R.drawable.btn_right);
        } else {
            settingLayout.setClickable(false);
            settingIcon.setBackgroundResource(R.drawable.btn_right_disable);
        }
    }

    /**
     * Idle restore view: the icon replaces the spinner and the sub text is hidden.
     */
    public final void showBackupReadyState() {
        subStatusText.setVisibility(View.GONE);
        backupRowIcon.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        statusText.setText(R.string.cloud_switch_label);
    }

    public final void hideStatusTop() {
        statusTextTop.setVisibility(View.GONE);
    }

    public final void showBackupErrorState() {
        backupRowIcon.setVisibility(View.VISIBLE);
        subStatusText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        statusText.setText(R.string.cloud_switch_label);
        subStatusText.setText(R.string.cloud_restore_error);
    }

    public final void showRetryState() {
        backupRowIcon.setVisibility(View.VISIBLE);
        subStatusText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        statusText.setText(R.string.cloud_switch_label);
        subStatusText.setText(R.string.cloud_data_wait);
    }

    /**
     * Confirm opens CloudPlanSubscribeActivity with productId as the "productId" extra; cancel has
     * no listener and only closes the dialog.
     */
    public final void showSubscribeDialog(final String productId) {
        MessageDialog msgDialog = new MessageDialog(this);
        msgDialog.setTitle(R.string.cloud_vault_title);
        msgDialog.showMessageText(getResources().getString(R.string.cloud_vault_msg));
        msgDialog.setConfirmButton(R.string.cloud_vault_subscribe_now, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CloudOperationChooseActivity.this, CloudPlanSubscribeActivity.class);
                intent.putExtra("productId", productId);
                startActivity(intent);
            }
        });
        msgDialog.setCancelButton(R.string.cancel, null);
        msgDialog.show();
    }

    /**
     * The spinner takes the icon's place while restore state is 5.
     */
    public final void showLoadingState() {
        backupRowIcon.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        subStatusText.setVisibility(View.GONE);
        statusText.setText(R.string.cloud_backup_loading);
    }

    public final void showTopWarning() {
        statusTextTop.setVisibility(View.VISIBLE);
        statusTextTop.setText(R.string.cloud_restore_error);
    }

    public final void showTopInfo() {
        statusTextTop.setVisibility(View.VISIBLE);
        statusTextTop.setText(R.string.cloud_data_upload);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.zoom_back_button) {
            Analytics2.logEvent(this, "Cloud Storage", "Cloud_Choose_Operation_Back", null, 0L);
            this.finish();
        } else if (viewId == R.id.RelativeLayout5) {
            // When the password recovery notice has been shown but the restore alert has not, the
            // notice dialog is shown and the click goes no further.
            if (AppUtils.isSuperPasswordRecoverShown(this) && !AppUtils.isRestoreAlertShown(this)) {
                AppUtils.showNoticeDialog(this);
                return;
            }
            int restoreState = SettingTableOperation.getIntSetting(AppPreferences.restoreStateKey, AppPaths.appDataDir + "kexin.db");
            // A click opens the backup screen only in the same restore states in which
            // updateRowStates leaves the row enabled.
            if (restoreState == 0 || restoreState == 6 || restoreState == 9) {
                Analytics2.logEvent(this, "Cloud Storage", "Cloud_Choose_Operation_Click_Backup", null, 0L);
                Intent intent = new Intent();
                intent.setClass(CloudOperationChooseActivity.this, CloudBackupOperationActivity.class);
                this.startActivity(intent);
            }
        } else if (viewId == R.id.cloud_backup_choose_laststatus_detail) {
            int backupState = SettingDao.getIntSetting(AppPreferences.uploadStateKey, CloudOperationChooseActivity.this);

            // Needs both an idle upload state and a restore state other than 5; e.g. upload state
            // 5 with restore state 5 does nothing.
            if ((backupState == 0 || backupState == 5 || backupState == 7)
                    && SettingTableOperation.getIntSetting(AppPreferences.restoreStateKey,
                    AppPaths.appDataDir + "kexin.db") != 5) {
                Analytics2.logEvent(this, "Cloud Storage", "Cloud_Choose_Operation_Click_Restore", null, 0L);
                Intent intent = new Intent();
                intent.setClass(CloudOperationChooseActivity.this, CloudRestoreOperationActivity.class);
                this.startActivity(intent);
            }

        } else if (viewId == R.id.RelativeLayout8) {
            // the last backup row opens the backup history
            startActivity(new Intent(this, CloudBackupHistoryActivity.class));
        } else if (viewId == R.id.cloud_setting_layout) {
            Analytics2.logEvent(this, "Cloud Storage", "Cloud_Choose_Operation_Click_Setting", null, 0L);
            Intent intent = new Intent();
            intent.setClass(CloudOperationChooseActivity.this, CloudBackupSettingActivity.class);
            // Copies the extras this activity was launched with into the settings screen's intent.
            intent.putExtras(getIntent());
            this.startActivity(intent);
        }
    }

    private void dismissProgressDialog() {
        if (null != progressDialog) {
            // The isShowing and isFinishing checks keep the dialog from being dismissed twice or
            // touched while the activity window is going away.
            if (progressDialog.isShowing() && !isFinishing()) {
                progressDialog.dismiss();
            }
        }
    }

    private void showProgressDialog() {
        if (null != progressDialog) {
            if (!progressDialog.isShowing() && !isFinishing()) {
                progressDialog.show();
            }
        }
    }

    /**
     * Downloads the BTL database archive when no backup, restore or message backup is in progress.
     */

    private void firstCheck() {
        // The download runs only when all three checks are false, e.g. upload state 2 makes
        // isRestoreRunning true and skips both the dialog and the thread; updateStorageInfo runs
        // either way.
        boolean restoreMode = isRestoreRunning();
        boolean pendingMode = isBackupPending();
        boolean autoBackupMode = isAutoBackupNeeded();
        // The three booleans are joined without separators, e.g. "download falsefalsetrue".
        CMTracer.info(TAG, "download " + restoreMode + pendingMode + autoBackupMode);
        if (pendingMode || restoreMode || autoBackupMode) {
            // do nothing, don't need to download
        } else {
            showProgressDialog();
            DownloadThread downloadThread = new DownloadThread();
            downloadThread.start();
        }
        updateStorageInfo();
    }

    /**
     * Does the network download off the main thread and reports back only by message 11 or 12 to
     * messageHandler.
     */
    public class DownloadThread extends Thread {
        @Override
        public void run() {
            super.run();
            String bkpRootPath = AppPaths.appDataDir;
            // Path of this app's databases directory, built from the package name; the extracted
            // file is copied there.
            String dbRootPath = "/data/data/" + getApplicationContext().getPackageName() + "/databases/";

            PhoneUtils.ensureDirectory(bkpRootPath);

            // If the activity is already finishing, the thread stops without sending a message, so
            // the dialog is left as it is.
            if (CloudOperationChooseActivity.this.isFinishing()) {
                return;
            }

            // download the archive and update the local database
            CMTracer.info(getLogTag(), "btl zip download");
            // Fetches the archive named by FilePaths.btlArchiveName into appDataDir, extracts
            // "BTL_2015.db" from it and copies that file into the databases directory.
            boolean fetch = downloadFromCloud(bkpRootPath, dbRootPath, "BTL_2015.db", FilePaths.btlArchiveName);
            if (!fetch) {
                CMTracer.info(getLogTag(), "btl zip download error");
                messageHandler.sendEmptyMessage(11);//error ,dismiss the dialog
                return;
            }
            messageHandler.sendEmptyMessage(12);//done, dismiss the dialog and refresh the last backup info
        }
    }

    /**
     * Shows the last backup row only when BackupTaskDao.findFirstRunning returns a record; the
     * three views are shown or hidden together, and the time text only changes visibility here.
     */
    public final void updateLastBackupInfo() {
        BackupRecord lastBackupRecord = BackupTaskDao.findFirstRunning(this);
        if (lastBackupRecord != null) {
            lastBackupLayout.setVisibility(View.VISIBLE);
            String lastBackupTypeName = AppUtils.getTypeLabel(this, lastBackupRecord);
            lastBackupText.setText(lastBackupTypeName);
            lastBackupDetailLayout.setVisibility(View.VISIBLE);
            lastBackupTimeText.setVisibility(View.VISIBLE);
        } else {
            CMTracer.info(TAG, "lastBackupTask non-exist");
            lastBackupLayout.setVisibility(View.GONE);
            lastBackupDetailLayout.setVisibility(View.GONE);
            lastBackupTimeText.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the message backup state; 0, 6 and 7 return false and any other value returns true.
     */
    public final boolean isAutoBackupNeeded() {
        int autoBackupStatus = SettingDao.getIntSetting(AppPreferences.msgBackupStateKey, this);
        if (autoBackupStatus == 0
                || autoBackupStatus == 7
                || autoBackupStatus == 6) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reads the upload state, not a restore state: 1, 2, 3, 4, 6 and 7 return true; 0, 5 and any
     * other value return false.
     */
    public final boolean isRestoreRunning() {
        int backupStatus = SettingDao.getIntSetting(AppPreferences.uploadStateKey, this);
        if (backupStatus == 1 ||
                backupStatus == 2 ||
                backupStatus == 3 ||
                backupStatus == 4 ||
                backupStatus == 6 ||
                backupStatus == 7) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the restore state from kexin.db: 1 to 5 return true, any other value false.
     */
    public final boolean isBackupPending() {
        int restoreState = SettingTableOperation.getIntSetting(AppPreferences.restoreStateKey, AppPaths.appDataDir + "kexin.db");

        if (restoreState == 5) {
            onRestoreFlag(true);
        } else {
            onRestoreFlag(false);
        }
        if (restoreState == 1 ||
                restoreState == 2 ||
                restoreState == 3 ||
                restoreState == 4 ||
                restoreState == 5) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Downloads an archive from the cloud, extracts it and copies the extracted file.
     *
     * @param path               local directory the archive is downloaded to and extracted in
     * @param cloud_file_path    directory the extracted file is copied to
     * @param filename_zip       name of the file extracted from the archive
     * @param cloud_file_zipPath name of the archive
     */
    public final boolean downloadFromCloud(String path, String cloud_file_path, String filename_zip, String cloud_file_zipPath) {
        // Downloads only when the session's userStatus is 2; otherwise the dialog is dismissed
        // here and false makes DownloadThread also send message 11.
        int connectStatus = AppSession.getInstance().userStatus;
        if (connectStatus != 2) {
            CMTracer.info(TAG, "connect status = " + connectStatus);
            dismissProgressDialog();
            return false;
        }
        // The local archive path is the download directory plus the archive name, and the cloud
        // path is FilePaths.otherDir plus the same name.
        String filepath_zip = path + cloud_file_zipPath;
        String cloudPath_zip = FilePaths.otherDir + cloud_file_zipPath;
        boolean result = Jucore.getInstance().getS3StorageInstance().DownloadFileFromCloud(
                filepath_zip, cloudPath_zip, "", "", "",
                FilePaths.cloudUser, FilePaths.cloudSpaceUrl);
        if (result) {
            File zipFile = new File(filepath_zip);
            // A zero-length file counts as a failed download, so nothing is extracted or copied.
            if (zipFile.length() > 0) {
                unzipFile(path, filename_zip, cloud_file_zipPath);
                // The copy result is only logged; the return value depends on the download and the
                // file size alone.
                boolean copy = PhoneUtils.copyFile(path + filename_zip, cloud_file_path + filename_zip);
                CMTracer.info(TAG, "copy=" + copy);
                // The extracted file is removed from the download directory, so only the copy in
                // the destination remains.
                new File(path + filename_zip).delete();
            } else {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /*
     * return filePath that unzipped
     */
    public final String unzipFile(String path, String filename_unzip, String filename_zip) {
        // Extracts the whole archive into path and deletes it; exceptions are logged and
        // swallowed, so the returned path is built the same way whether or not extraction worked.
        String filepath_zip = path + filename_zip;
        String filepath_unzip = path + filename_unzip;
        try {
            File targetFile = new File(filepath_zip);
            ZipUtil.unzip(targetFile, path);
            targetFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.info(TAG, "e:" + e.getLocalizedMessage());
        }
        return filepath_unzip;
    }

}
