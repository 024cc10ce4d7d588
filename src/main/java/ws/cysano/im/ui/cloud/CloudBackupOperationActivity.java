/*
 * Runs the screen that starts, pauses, resumes, cancels and shows progress for a cloud backup
 * upload, which is carried out by a bound CMCoreService. onCreate must find the views before
 * initData and bindListeners use them, and must build the service connection before binding,
 * because the bind only happens when both the intent and the connection exist. Once connected, the
 * activity gives messageHandler to the service and redraws itself from the service's upload state.
 * Later service messages go through messageHandler to handleStateChange, updateProgressFromService
 * and readPartNo, while clicks act on the service and on the Jucore S3 storage instance. The
 * AppSession singleton holds the flags this screen shares with the rest of the app:
 * isUploadPaused, isActive and userStatus.
 */
package ws.cysano.im.ui.cloud;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.db2.AppPreferences;
import app.db2.SettingDao;

import app.analytics.Analytics;
import app.analytics.Analytics2;

import app.core2.AppSession;

import backup.BackupState;

import app.more.GoogleReviewHelper;

import app.dialog2.MessageDialog;

import app.storage2.AppUtils;

import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.LoadingDialog;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.util.ToastUtil;

import app.backup.BcbRecord;

import ws.cysano.im.JucoreAdp.CbImplement.ClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.chat.view.ChatTalkSeekBar;
import ws.cysano.im.ui.view.BaseActivity;

import app.resources.ColorRes;
import resources.DrawableRes;
import resources.IdRes;
import resources.LayoutRes;
import resources.StringRes;

import app.config.AppPaths;
import app.config.FilePaths;

public class CloudBackupOperationActivity extends BaseActivity implements View.OnClickListener {
    public static String TAG = "CloudBackupOperationActivity";

    /**
     * Loading dialog created in findViews that cannot be cancelled. It is shown while the screen
     * waits for the service, and nearly every message handled by messageHandler closes it.
     */
    public LoadingDialog progressDialog;
    /**
     * Bind intent for CMCoreService, tagged with the data Uri "CloudOperationClass" in
     * initServiceConnection.
     */
    public Intent serviceIntent;
    public ServiceConnection serviceConnection;
    public CMCoreService.LocalBinder serviceBinder;
    /**
     * Stays null until onServiceConnected runs, so the click paths check it before use. A
     * disconnect only logs and leaves the field set.
     */
    public CMCoreService coreService;

    // HEAD VIEWS
    public RelativeLayout backupButtonLayout;
    public TextView backupButtonText;
    public RelativeLayout progressContainer;
    public RelativeLayout idleLayout;

    // NOTICE & PROGRESS CONTROLS
    public TextView statusLabel;
    public TextView actionButton;
    public TextView statusText;
    public TextView noticeText;
    public ProgressBar progressBar;
    public View progressDivider;

    // STEP VIEWS
    public RelativeLayout section1Layout;
    public RelativeLayout cloudRowLayout;
    public RelativeLayout vaultRowLayout;
    public RelativeLayout otherRowLayout;
    public TextView step1Label;
    public TextView step2Label;
    public TextView step3Label;
    public TextView step4Label;
    public TextView sumSizeText;
    public ProgressBar step1Progress;
    public ProgressBar step2Progress;
    public ProgressBar step3Progress;
    public ProgressBar step4Progress;

    // LOWER BAR
    public TextView stateText;
    public TextView secondaryActionText;
    public TextView progressSizeText;
    public TextView speedText;
    public ImageView toggleButton;
    public ChatTalkSeekBar progressSeekBar;
    /**
     * Set as the service's UI handler when the service connects and again in onResume, and
     * registered with clientCallback in onResume. It dispatches on msg.what, and each case takes
     * its data from the message Bundle.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 313:
                    dismissProgressDialog();
                    break;
                // Marks the backup active, then passes the state bundle ("state", "module", sizes
                // and times) to handleStateChange.
                case 401: {
                    setBackupRunning();
                    dismissProgressDialog();
                    Bundle data = msg.getData();
                    dismissProgressDialog();
                    handleStateChange(data);
                    break;
                }
                // Progress tick: the bundle's "ulnow" value is combined with the service's sizes
                // and the current partIndex.
                case 402: {
                    Bundle data = msg.getData();
                    dismissProgressDialog();
                    updateProgressFromService(coreService, data);
                    break;
                }
                // Stores the reported part number so the next progress tick counts the parts
                // already sent.
                case 403: {
                    Bundle data = msg.getData();
                    dismissProgressDialog();
                    readPartNo(coreService, data);
                    break;
                }
                // Switches to the progress view and starts the backup with the same call that the
                // start button uses.
                case 601:
                    dismissProgressDialog();
                    showProgressUi();
                    if (coreService != null) {
                        coreService.startAutoBackup(1);
                    }
                    break;
                case 602:
                    ToastUtil.showToast(CloudBackupOperationActivity.this,
                            "\u83b7\u53d6CloudEncrypt AES key\u5931\u8d25\uff0c\u7a0d\u540e\u518d\u8bd5\uff01");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Uploaded KB at the previous speed sample. updateSpeed subtracts it from the current value to
     * get the amount sent since then.
     */
    public long lastProgressBytes = 0;
    /**
     * Number of 5 MB (5242880-byte) parts of the current file that are already uploaded. Message
     * 403 and syncProgressWithPart set it, and a state-2 bundle in handleStateChange resets it to
     * 0.
     */
    public int partIndex = 0;
    public long lastSpeedTime = 0;
    /**
     * Set once a finished state (5) is handled. After that, the action button closes the screen
     * instead of starting a backup.
     */
    public boolean uploadFinished = false;

    /**
     * The AppSession singleton, so it is the same object that AppSession.getInstance() returns
     * elsewhere in this class.
     */
    public AppSession backupState;
    public String storedAccount;

    public Jucore jucore;
    public ClientInstCallback clientCallback;
    public IClientInstance clientInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Routes clicks by view id to four controls: the header backup layout (leave), the action
     * button (start), the toggle (pause or resume) and the secondary text (stop).
     */
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == IdRes.backup_button_layout) {
            exitIfIdle();
        } else if (viewId == IdRes.action_button) {

            CMTracer.debug(TAG, "click in start backup");

            // Once a run has completed, this button only closes the screen.
            if(uploadFinished) {
                finish();
                return;
            }

            if (coreService == null) {
                CMTracer.debug(TAG, "mService null");
                return;
            }
            CMTracer.debug(TAG, "mService.backUpProcessState = " + coreService.uploadState);

            // A backup starts only from upload state 0. In any other state this click does nothing
            // beyond logging.
            if (coreService.uploadState == 0) {
                // The user must be online, meaning userStatus equals s3readyStatus (2). Otherwise
                // an offline dialog is shown and nothing starts.
                if (backupState.userStatus != s3readyStatus) {
                    Analytics2.trackEvent(this, "Cloud Storage", "Cloud_Backup_View_Click_Backup_Offline_Alert", null, 0);
                    showErrorDialog(alert_not_online, "");
                    CMTracer.debug(TAG, "not on line");
                    return;
                }

                // The loading dialog goes up before the space check. On failure it is closed here;
                // on success a later service message closes it.
                showProgressDialog();

                // Local free space must cover the current size of the backup folder. For example,
                // with a 300 MB folder and too little room, the no-space dialog shows the
                // formatted 300 MB and the backup is not started.
                long dirSize = PhoneUtils.getFolderSizeByPath(AppPaths.backupDirPath);
                if (!AppUtils.hasEnoughSpace(this, dirSize)) {
                    Analytics2.trackEvent(this, "Cloud Storage", "Cloud_Backup_View_Click_Backup_No_Space_Alert", null, 0);
                    CMTracer.debug(TAG, "have no free size. dirSize = " + dirSize);
                    showErrorDialog(error_no_space, AppUtils.formatSizeDecimal(this, dirSize));
                    dismissProgressDialog();
                    return;
                }

                showProgressUi();
                if (coreService == null) {
                    CMTracer.debug(TAG, "mService null");
                    return;
                }
                Analytics.logEvent("Vault", "backup_view_enter");
                CMTracer.debug(TAG, "click in BTL_STATUS_NONE");
                coreService.startAutoBackup(1);
            }
        } else if (viewId == IdRes.toggle_button) {
            if (coreService == null) {
                return;
            }
            // Ignores a second tap on the toggle within 1000 ms, so one double tap cannot pause
            // and then immediately resume.
            if (!ClickGuard.isFastClickOnButton(1000, IdRes.toggle_button)) {
                // 2: upload running, 6: upload paused
                if (coreService.uploadState == 2) {
                    showProgressDialog();
                    // isUploadPaused is set before both cancels run, so it is already true while the
                    // upload stops.
                    backupState.isUploadPaused = true;

                    showPauseUi();

                    CMTracer.debug(TAG, "pause upload++++++++++");
                    // Both the service-side upload and the S3 transfer are cancelled. The speed is
                    // set to zero because no more progress ticks will update it.
                    coreService.cancelUploadNow();
                    jucore.getS3StorageInstance().CloudCancelUpload();
                    showSpeedZero();
                } else if (coreService.uploadState == 6) {
                    // Resuming needs the same online check as starting.
                    if (backupState.userStatus != s3readyStatus) {
                        showErrorDialog(alert_not_online, "");
                        return;
                    }
                    showProgressDialog();
                    // isUploadPaused is cleared before the next file is requested.
                    backupState.isUploadPaused = false;

                    showPlayUi();

                    CMTracer.debug(TAG, "resume upload+++++++++");
                    coreService.resumeUploadNext();
                }
            }
        } else if (viewId == IdRes.secondary_action_text) {
            // In states 2, 3 and 4 the upload is paused at once, just as the toggle pauses it, and
            // then the stop-or-continue dialog appears. In state 6 the upload is already paused,
            // so only the cancel dialog is shown.
            if (coreService != null) {
                if (coreService.uploadState == 2
                        || coreService.uploadState == 3
                        || coreService.uploadState == 4) {
                    AppSession.getInstance().isUploadPaused = true;
                    showPauseUi();
                    coreService.cancelUploadNow();
                    jucore.getS3StorageInstance().CloudCancelUpload();
                    showSpeedZero();
                    showErrorDialog(backup_cancel, "");
                } else if (coreService.uploadState == 6) {
                    showErrorDialog(cancel_backup_upload, "");
                }
            }
        }
    }

    /**
     * The back action is sent to exitIfIdle. requestWindowFeature must run before setContentView,
     * because Android rejects window features once content is set. findViews must come before
     * initData, which uses the seek bar and the row layouts.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addBackCallback(() -> exitIfIdle());
        requestWindowFeature(1);
        setContentView(LayoutRes.activity_cloud_backup_operation);
        setTitleText(getString(StringRes.cloud_backup_title));
        findViews();
        initData();
        bindListeners();
        initServiceConnection();
        bindCoreService();
    }

    /**
     * With no service, or in any of states 0 and 2 to 7, the screen closes. Only state 5 first
     * clears the service's backup state. Any state outside this list, for example 1, leaves the
     * screen open.
     */
    private void exitIfIdle() {
        if (coreService == null) {
            finish();
        } else {
            switch (coreService.uploadState) {
                case 0:
                    finish();
                    break;
                case 2:
                    finish();
                    break;
                case 3:
                case 4:
                    finish();
                    break;
                case 5:
                    coreService.resetBackupState(true);
                    finish();
                    break;
                case 6:
                    finish();
                    break;
                case 7:
                    finish();
                    break;
            }
        }
    }

    /**
     * Product id from the launching intent. applyProductVisibility uses it here and again on every
     * module change.
     */
    public String productId = "";
    /**
     * clientCallback is created here and registered in onResume, so onResume depends on onCreate
     * having run this first. fromAlbum is read last. It decides whether onDestroy stops the backup
     * and whether refreshUiFromService redraws when the service's backupMode is 0.
     */
    private void initData() {
        productId = getIntent().getStringExtra("productId");
        backupState = AppSession.getInstance();
        // A range of 0–100 matches the percentage computed in updateProgressBar.
        progressSeekBar.setMax(100);

        Jucore jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        this.jucore = jucore;
        clientCallback = new ClientInstCallback(this);
        storedAccount = SettingDao.getStringSetting(AppPreferences.bindedEmailKey, this);

        backupHelper = new LoadingDialog(this);

        applyProductVisibility(productId);
        fromAlbum = getIntent().getBooleanExtra("fromAlbum",false);
    }

    public boolean fromAlbum;
    /**
     * The exception receiver is registered as not exported, for the cloud exception action only.
     * onDestroy unregisters it.
     */
    private void bindListeners() {
        actionButton.setOnClickListener(this);
        toggleButton.setOnClickListener(this);
        secondaryActionText.setOnClickListener(this);
        IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.ACTION_CLOUD_EXCEPTION_DEAL_ACTION");
        PhoneUtils.registerNotExportedReceiver(this, exceptionReceiver, intentFilter);
    }

    /**
     * The header layout gets its click listener here rather than in bindListeners. The loading
     * dialog cannot be cancelled by back or by an outside touch, so only dismissProgressDialog
     * closes it.
     */
    private void findViews() {
        backupButtonLayout = (RelativeLayout) findViewById(IdRes.backup_button_layout);
        backupButtonLayout.setOnClickListener(this);
        backupButtonText = (TextView) findViewById(IdRes.backup_button_text);
        progressContainer = (RelativeLayout) findViewById(IdRes.progress_container);
        idleLayout = (RelativeLayout) findViewById(IdRes.idle_layout);
        statusLabel = (TextView)findViewById(IdRes.status_label);
        actionButton = (TextView) findViewById(IdRes.action_button);
        statusText = (TextView) findViewById(IdRes.status_text);
        noticeText = (TextView) findViewById(IdRes.notice_text);
        progressBar = (ProgressBar) findViewById(IdRes.progress_bar);
        progressDivider = findViewById(IdRes.progress_divider);
        section1Layout = (RelativeLayout) findViewById(IdRes.section1_layout);

        cloudRowLayout = (RelativeLayout) findViewById(IdRes.cloud_row_layout);
        vaultRowLayout = (RelativeLayout) findViewById(IdRes.vault_row_layout);
        otherRowLayout = (RelativeLayout) findViewById(IdRes.other_row_layout);

        step1Label = (TextView)findViewById(IdRes.step1_label);
        step2Label = (TextView)findViewById(IdRes.step2_label);
        step3Label = (TextView)findViewById(IdRes.step3_label);
        step4Label = (TextView)findViewById(IdRes.step4_label);

        sumSizeText = (TextView) findViewById(IdRes.sum_size_text);

        step1Progress = (ProgressBar)findViewById(IdRes.step1_progress);
        step2Progress = (ProgressBar)findViewById(IdRes.step2_progress);
        step3Progress = (ProgressBar)findViewById(IdRes.step3_progress);
        step4Progress = (ProgressBar)findViewById(IdRes.step4_progress);

        stateText = (TextView)findViewById(IdRes.state_text);
        secondaryActionText = (TextView)findViewById(IdRes.secondary_action_text);
        progressSizeText = (TextView)findViewById(IdRes.progress_size_text);
        toggleButton = (ImageView)findViewById(IdRes.toggle_button);
        progressSeekBar = (ChatTalkSeekBar) findViewById(IdRes.progress_seek_bar);
        speedText = (TextView)findViewById(IdRes.speed_text);
        progressDialog = new LoadingDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Only an in-process LocalBinder is accepted. An existing coreService is kept rather than
     * replaced. The handler is attached before refreshUiFromService so that messages sent right
     * after the redraw reach this screen.
     */
    private void initServiceConnection() {
        serviceIntent = new Intent(this, CMCoreService.class);
        Uri data = Uri.parse("CloudOperationClass");
        serviceIntent.setData(data);
        serviceConnection = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) {
                CMTracer.debug(TAG, "service connection disconnected");
            }

            public void onServiceConnected(ComponentName name, IBinder service) {
                if (service instanceof CMCoreService.LocalBinder) {
                    serviceBinder = (CMCoreService.LocalBinder)service;
                    if (coreService == null) {
                        coreService = serviceBinder.getService();
                    }
                    coreService.setUiHandler(messageHandler);
                    refreshUiFromService(coreService);
                }
            }
        };
    }

    /**
     * The binding is made on the application context, and unbindCoreService unbinds through the
     * same context.
     */
    private void bindCoreService() {
        if (serviceIntent != null && serviceConnection != null) {
            getApplicationContext().bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }
    }

    private void unbindCoreService() {
        if (serviceConnection != null) {
            getApplicationContext().unbindService(serviceConnection);
        }
    }

    /**
     * An empty id leaves all rows visible. "CM_AND_IAP_STANDARD_VAULT" keeps all three rows. Any
     * other id, say "X", fails both checks and hides the vault, other and cloud rows.
     */
    public final void applyProductVisibility(String productId) {
        if (!StringHelper.isEmpty(productId)) {
            if (!productId.equals("CM_AND_IAP_STANDARD_VAULT") && !productId.equals("CM_AND_IAP_STANDARD_VAULT")) {
                vaultRowLayout.setVisibility(View.GONE);
                otherRowLayout.setVisibility(View.GONE);
            }
            if (!productId.equals("CM_AND_IAP_STANDARD_VAULT")) {
                cloudRowLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The module number comes from a state-1 bundle. The product rows are applied again, then the
     * step views are set: modules 1–6 and 9 show labels 1–3 with a spinner on step 4; module 7
     * shows label 1 with a spinner on step 2; module 8 shows a spinner on step 1; module 10 shows
     * labels 1–2 with a spinner on step 3. Other values change nothing.
     */
    public final void showUiForModule(int module) {
        switch (module) {
            case 1: // fall-through
            case 2: // fall-through
            case 3: // fall-through
            case 4: // fall-through
            case 5: // fall-through
            case 6: // fall-through
            case 9:
                applyProductVisibility(productId);
                showInitialSteps();
                break;
            case 7:
                applyProductVisibility(productId);
                showStepOneOnly();
                break;
            case 8:
                applyProductVisibility(productId);
                showStepOneProgress();
                break;
            case 10:
                applyProductVisibility(productId);
                showUploadingSteps();
                break;
            default:
                break;
        }
    }

    /**
     * Uploaded bytes are the service's finished bytes plus completed 5 MB parts plus the bytes of
     * the current part, converted to KB. For example, 20971520 + 2×5242880 + 1048576 = 32505856
     * bytes, which is 31744 KB. Against a 65536 KB total that gives 48%. Outside state 2, or with
     * missing data, only the speed is zeroed.
     */
    public void updateProgressFromService(CMCoreService service, Bundle bundle) {
        if (service == null || bundle == null) {
            showSpeedZero();
            return;
        }
        if (service.uploadState != 2) {
            showSpeedZero();
            return;
        }
        long uploadedKb = (service.dealtSize + 5242880l * partIndex + (long)bundle.getDouble("ulnow")) / 1024;
        this.progressKb = uploadedKb;
        long totalKb = service.totalSize / 1024;
        updateProgressBar(uploadedKb, totalKb);
        updateSpeed(uploadedKb, totalKb);
    }

    /**
     * Overwrites partIndex. The next progress tick multiplies it by 5242880 bytes.
     */
    public final void readPartNo(CMCoreService service, Bundle data) {
        this.partIndex = data.getInt("partNo");
    }

    /**
     * Last uploaded amount in KB, written by progress ticks and by restoreProgress.
     */
    public long progressKb = 0;
    /**
     * Bundle.getLong gives 0 for a missing key. Missing sizes therefore make dealt equal total (0
     * = 0), which shows the loading dialog while the bar stays unchanged. When real sizes match,
     * the upload is complete and the dialog waits for the next message.
     */
    public final void restoreProgress(Bundle data) {
        long dealtSize = data.getLong("dealtSize") / 1024;
        long totalSize = data.getLong("sumSize") / 1024;
        progressKb = dealtSize;
        updateProgressBar(dealtSize, totalSize);
        if (dealtSize == totalSize) {
            showProgressDialog();
        }
    }

    /**
     * Cleared again by setBackupStopped.
     */
    public final void setBackupRunning() {
        backupState.isActive = true;
    }

    public final void showStepOneProgress() {
        toggleStepViews(step1Progress, step1Label, false);
    }

    public final void showCompletedSteps() {
        toggleStepViews(step1Progress, step1Label, true);
        toggleStepViews(step2Progress, step2Label, true);
        toggleStepViews(step3Progress, step3Label, true);
        toggleStepViews(step4Progress, step4Label, true);
    }

    /**
     * Shows the finished view with no action button, marks all four steps done, and formats the
     * elapsed time and total size into the summary text.
     */
    public final void showCompletedSummary(long sumTime, long sumSize) {
        progressContainer.setVisibility(View.VISIBLE);
        progressDivider.setVisibility(View.VISIBLE);
        idleLayout.setVisibility(View.GONE);

        statusLabel.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        enableBackupButton();
        statusText.setText(StringRes.backup_finished);
        statusText.setTextColor(getResources().getColor(ColorRes.backup_finished_text));
        actionButton.setVisibility(View.GONE);

        showCompletedSteps();

        sumSizeText.setVisibility(View.VISIBLE);
        sumSizeText.setText(AppUtils.formatTimeAndSize(this, sumTime, sumSize));
    }

    /**
     * Restores the action button as the start button. The background, gravity and padding are set
     * again because showProgressUi swaps the background.
     */
    public final void showStartUi() {
        noticeText.setVisibility(View.VISIBLE);
        idleLayout.setVisibility(View.GONE);
        progressContainer.setVisibility(View.VISIBLE);
        progressDivider.setVisibility(View.GONE);
        statusLabel.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        actionButton.setVisibility(View.VISIBLE);
        enableBackupButton();
        statusText.setText(StringRes.cloud_backup_title);
        actionButton.setBackgroundResource(DrawableRes.analytics_update_btn_ripple_bg);
        actionButton.setText(StringRes.start_backup);
        actionButton.setGravity(Gravity.CENTER);
        actionButton.setPadding(dpToPx(10), dpToPx(5), dpToPx(10), dpToPx(5));
    }

    public final void showSpeedZero() {
        speedText.setText("0KB/S");
    }

    /**
     * A total of 0 or less returns early, which avoids dividing by zero. Multiplying by 100 before
     * dividing keeps whole-percent precision in long arithmetic: for example, 512 of 2048 KB gives
     * 51200 / 2048 = 25.
     */
    public final void updateProgressBar(long uploadedKb, long totalKb) {
        if (totalKb <= 0) {
            return;
        }
        int progressPercent = (int)(uploadedKb * 100L / totalKb);
        progressSeekBar.setProgress(progressPercent);
        progressSizeText.setText(AppUtils.formatSizeRatio(this, uploadedKb, totalKb));
    }

    /**
     * Speed is the KB sent since the previous sample over the milliseconds since then, and the
     * current values become the next sample. Once the current amount reaches the total, 0KB/S is
     * shown and the sample is not advanced.
     */
    public final void updateSpeed(long currentKb, long totalKb) {
        if (currentKb >= totalKb) {
            showSpeedZero();
            return;
        }
        speedText.setVisibility(View.VISIBLE);
        long nowTime = System.currentTimeMillis();
        long deltaKb = currentKb - lastProgressBytes;
        long elapsedTime = nowTime - lastSpeedTime;
        speedText.setText(AppUtils.getSpeedText(this, deltaKb, elapsedTime));
        lastProgressBytes = currentKb;
        lastSpeedTime = nowTime;
    }

    /**
     * Looks up the record at backupState.largeFileIndex. A null record or content, or a file under
     * 10485760 bytes, adds nothing and keeps partIndex. For a 12 MB file at part 2, partIndex
     * becomes 2 and 10485760 bytes (10240 KB) are added to the service's finished bytes.
     */
    public final void syncProgressWithPart(CMCoreService service) {
        long dealtSize = 0;
        BcbRecord syncRecord = backupState.currentList.getRecord(backupState.largeFileIndex);
        // uploads of at least two 5 MB parts resume from the stored part number
        if (syncRecord != null && syncRecord.content != null && syncRecord.content.size >= 10485760L) {
            partIndex = syncRecord.content.partNo;
            dealtSize = 5242880l * partIndex;
        }
        long totalKb = service.totalSize / 1024;
        long currentKb = (service.dealtSize + dealtSize) / 1024;
        updateProgressBar(currentKb, totalKb);
    }

    /**
     * A saved upload state of 6 draws the paused view first, even when the service's backupMode is
     * 0. The live service state is then drawn only if backupMode is not 0 or the screen was opened
     * from the album: 0, 5 and 7 show start; 1 shows progress; 2, 3 and 4 show the lower bar with
     * the play image; 6 shows it with the pause image.
     */
    public final void refreshUiFromService(CMCoreService service) {
        int uploadState = SettingDao.getIntSetting(AppPreferences.uploadStateKey, this);
        if (uploadState == 6) {
            showPausedUi();
            showPauseUi();
            syncProgressWithPart(service);
        }
        if (service.backupMode != 0 || fromAlbum) {
            switch (coreService.uploadState) {
                case 0:                 // fall-through
                case 5:      // fall-through
                case 7:
                    showStartUi();
                    break;
                case 1:
                    setBackupRunning();
                    showProgressUi();
                    break;
                case 3:             // fall-through
                case 4:
                    setBackupRunning();
                    showPausedUi();
                    showPlayUi();
                    syncProgressWithPart(service);
                    break;
                case 2:
                    setBackupRunning();
                    showPausedUi();
                    showPlayUi();
                    syncProgressWithPart(service);
                    break;
                case 6:
                    showPausedUi();
                    showPauseUi();
                    syncProgressWithPart(service);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The action button is hidden and the header button is disabled, so only the back action can
     * leave the screen while this view is up.
     */
    public final void showProgressUi() {
        idleLayout.setVisibility(View.GONE);
        noticeText.setVisibility(View.GONE);
        progressDivider.setVisibility(View.VISIBLE);
        statusLabel.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        actionButton.setVisibility(View.GONE);
        disableBackupButton();
        statusText.setText(StringRes.backing_up);
        actionButton.setBackgroundResource(DrawableRes.update_backup_bg_selector);
        actionButton.setGravity(Gravity.CENTER);
        actionButton.setPadding(dpToPx(10), dpToPx(5), dpToPx(10), dpToPx(5));
    }

    /**
     * Swaps the progress container for idleLayout, sets the state text and enables the header
     * button again.
     */
    public final void showPausedUi() {
        progressContainer.setVisibility(View.GONE);
        progressDivider.setVisibility(View.GONE);
        idleLayout.setVisibility(View.VISIBLE);
        stateText.setText(StringRes.uploading);
        enableBackupButton();
    }

    /**
     * Image that refreshUiFromService shows in states 2–4 and that resume shows.
     */
    public final void showPlayUi() {
        toggleButton.setBackgroundResource(DrawableRes.chat_talking_play_button);
        enableBackupButton();
    }

    /**
     * Image that the pause click shows and that state 6 shows.
     */
    public final void showPauseUi() {
        toggleButton.setBackgroundResource(DrawableRes.chat_talking_pause_button);
        enableBackupButton();
    }

    public final void showStepOneOnly() {
        toggleStepViews(step1Progress, step1Label, true);
        toggleStepViews(step2Progress, step2Label, false);
    }

    public final void showInitialSteps() {
        toggleStepViews(step1Progress, step1Label, true);
        toggleStepViews(step2Progress, step2Label, true);
        toggleStepViews(step3Progress, step3Label, true);
        toggleStepViews(step4Progress, step4Label, false);
    }

    public final void showUploadingSteps() {
        toggleStepViews(step1Progress, step1Label, true);
        toggleStepViews(step2Progress, step2Label, true);
        toggleStepViews(step3Progress, step3Label, false);
    }

    /**
     * Exactly one of the two views is visible: true shows the label, false shows the spinner.
     */
    public final void toggleStepViews(View progress, View label, boolean showLabel) {
        if (showLabel) {
            label.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
        } else {
            label.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Data comes from the exception broadcast. Only category one with action state 2 or 6 shows
     * the loading dialog, and the next handler message closes it. Other categories change nothing.
     */
    public final void handleCloudActionResult(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        int cloudAction = bundle.getInt("cloud_action");
        int actionState = bundle.getInt("cloud_action_state");
        if (cloudAction == FilePaths.categoryOne) {
            if (actionState == 2) {
                showProgressDialog();
            } else if (actionState == 6) {
                showProgressDialog();
            }
        } else if (cloudAction == FilePaths.categoryTwo) {

        } else {
            int defaultCategory = FilePaths.categoryOne;
        }
    }

    /**
     * Converts dp to pixels with the display density and truncates. For example, 10 dp at density
     * 2.0 gives 20 px.
     */
    private int dpToPx(int dp) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Clears the active flag, then lets the service clear a finished run.
     */
    public final void setBackupStopped() {
        backupState.isActive = false;
        finishBackupIfNeeded();
    }

    /** A backup that has ended (state 5) is cleared in the service once the screen lets it go. */
    private void finishBackupIfNeeded() {
        if (coreService != null && coreService.uploadState == 5) {
            coreService.resetBackupState(true);
        }
    }

    /**
     * Avoids showing the dialog twice and never shows it while the activity is finishing.
     */
    private void showProgressDialog() {
        if (progressDialog != null && !progressDialog.isShowing() && !isFinishing()) {
            progressDialog.show();
        }
    }

    /**
     * Closes the dialog only if it is showing and the activity is not finishing.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The header button is clickable again and shows its normal icon.
     */
    public final void enableBackupButton() {
        backupButtonText.setBackgroundResource(DrawableRes.main_icon_backup);
        backupButtonLayout.setClickable(true);
    }

    /**
     * Grey icon, and clicks are ignored while a backup is in progress.
     */
    public final void disableBackupButton() {
        backupButtonText.setBackgroundResource(DrawableRes.main_icon_backup_gray);
        backupButtonLayout.setClickable(false);
    }

    /**
     * Only the cloud exception action is handled; its extras go to handleCloudActionResult.
     */
    public BroadcastReceiver exceptionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ws.cysano.im.model.constant.ACTION_CLOUD_EXCEPTION_DEAL_ACTION".equals(action)) {
                Bundle bundle = intent.getExtras();
                handleCloudActionResult(bundle);
            }
        }
    };

    /**
     * The UI handler is detached first so the service stops posting to this screen. Then the
     * receiver, the service binding and the Jucore callback are released. When opened from the
     * album, the backup is left marked active.
     */
    public void onDestroy() {
        super.onDestroy();
        CMCoreService service = coreService;
        if (service != null) {
            service.setUiHandler((Handler)null);
        }
        if (exceptionReceiver != null) {
            unregisterReceiver(exceptionReceiver);
        }
        unbindCoreService();
        jucore.unRegistInstCallback();
        if (!fromAlbum) {
            setBackupStopped();
        }
    }

    /**
     * The handler is attached again on each resume if the service is already bound; otherwise
     * onServiceConnected attaches it later.
     */
    public void onResume() {
        super.onResume();
        if (coreService != null) {
            coreService.setUiHandler(messageHandler);
        }
        clientCallback.registHandler(messageHandler);
        jucore.registInstCallback(clientCallback);
    }

    /**
     * Acts only on states 0, 1, 2, 5 and 6. State 2 resets partIndex to 0 before restoring
     * progress, so part counts left from earlier ticks do not add to the restored size. State 5
     * shows the summary, clears the service state and marks the backup stopped.
     */
    public final void handleStateChange(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        int newState = bundle.getInt("state");
        if (newState == 0) {
            showStartUi();
        } else if (newState == 1) {
            int module = bundle.getInt("module");
            showUiForModule(module);
        } else if (newState == 2) {
            partIndex = 0;
            showPausedUi();
            showPlayUi();
            restoreProgress(bundle);
        } else if (newState == 5) {
            dismissProgressDialog();
            uploadFinished = true;
            long sumTime = bundle.getLong("sumTime");
            long sumSize = bundle.getLong("sumSize");
            showCompletedSummary(sumTime, sumSize);
            coreService.resetBackupState(true);
            setBackupStopped();
            GoogleReviewHelper.getInstance().checkAws();
        } else if (newState == 6) {
            showPausedUi();
            showPauseUi();
        }
    }

    public LoadingDialog backupHelper = null;

    /**
     * Builds one MessageDialog for the given type. The confirm actions stop the upload through the
     * service and return to the start view. The continue actions check that the user is online,
     * clear isUploadPaused and request the next upload. A type not listed here builds a dialog
     * that is never shown.
     */
    public final void showErrorDialog(int errorType, String info) {
        final MessageDialog messageDialog = new MessageDialog(this);
        // Copied into a final local so the listeners created below can read it.
        final int finalErrorType = errorType;
        switch (errorType) {
            case prompt_backup_sure_confirm:
                messageDialog.setTitle(StringRes.backup_dialog_title);
                messageDialog.showMessage(StringRes.cancel_backup_message);
                messageDialog.setConfirmButton(StringRes.cancel_backup_confirm, new View.OnClickListener() {
                    public void onClick(View v) {
                        if (coreService != null) {
                            coreService.cancelBackupUpload();
                            showStartUi();
                        }
                    }
                });
                messageDialog.setCancelButton(StringRes.cancel_backup_dismiss, null);
                messageDialog.setOnCancelListener(null);
                messageDialog.show();
                break;
            case error_no_space:
                messageDialog.setTitle(StringRes.no_space_title);
                // The formatted size passed in by the caller fills the no-space message.
                messageDialog.showMessageText(getString(StringRes.no_space_message, new Object[]{info}));
                messageDialog.setExtraButton(StringRes.ok, null);
                messageDialog.setOnCancelListener(null);
                messageDialog.show();
                break;
            case cancel_backup_upload:
                messageDialog.setTitle(StringRes.backup_dialog_title);
                messageDialog.showMessage(StringRes.stop_backup_message);
                messageDialog.setConfirmButton(StringRes.stop_backup, new View.OnClickListener() {
                    public void onClick(View v) {
                        Analytics2.trackEvent(CloudBackupOperationActivity.this, "Cloud Storage", "Cloud_Backup_View_Click_Cancel", null, 0);
                        if (finalErrorType == cancel_backup_upload) {
                            backupState.isUploadPaused = true;
                            jucore.getS3StorageInstance().CloudCancelUpload();
                        }
                        if (coreService != null) {
                            coreService.cancelBackupUpload();
                            showStartUi();
                        }
                    }
                });
                messageDialog.setCancelButton(StringRes.continue_backup, new View.OnClickListener() {
                    public void onClick(View v) {
                    }
                });
                // Dismissing with back does nothing, so a paused upload stays paused.
                messageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                    }
                });
                messageDialog.show();
                break;
            case backup_no_network:
                messageDialog.setTitle(StringRes.backup_dialog_title);
                messageDialog.showMessage(StringRes.stop_backup_message);
                messageDialog.setConfirmButton(StringRes.stop_backup, new View.OnClickListener() {
                    public void onClick(View v) {
                        Analytics2.trackEvent(CloudBackupOperationActivity.this, "Cloud Storage", "Cloud_Backup_View_Click_Cancel", null, 0);
                        if (finalErrorType == backup_cancel) {
                            AppSession.getInstance().isUploadPaused = true;
                            jucore.getS3StorageInstance().CloudCancelUpload();
                        }
                        if (coreService != null) {
                            coreService.cancelBackupUpload();
                            showStartUi();
                        }
                    }
                });
                messageDialog.setCancelButton(StringRes.continue_backup, new View.OnClickListener() {
                    public void onClick(View v) {
                        if (backupState.userStatus != s3readyStatus) {
                            showErrorDialog(alert_not_online, "");
                            return;
                        }
                        backupState.isUploadPaused = false;
                        showPlayUi();
                        coreService.resumeUploadNext();
                    }
                });
                // Dismissing with back acts the same as pressing continue.
                messageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (backupState.userStatus != s3readyStatus) {
                            showErrorDialog(alert_not_online, "");
                            return;
                        }
                        backupState.isUploadPaused = false;
                        showPlayUi();
                        coreService.resumeUploadNext();
                    }
                });
                messageDialog.show();
                break;
            case alert_not_online:
                messageDialog.setTitle(StringRes.offline_title);
                messageDialog.showMessage(StringRes.offline_message);
                messageDialog.setExtraButton(StringRes.ok, null);
                messageDialog.setOnCancelListener(null);
                messageDialog.show();
                break;
            case backup_cancel:
                messageDialog.setTitle(StringRes.backup_dialog_title);
                messageDialog.showMessage(StringRes.stop_backup_message);
                messageDialog.setConfirmButton(StringRes.stop_backup, new View.OnClickListener() {
                    public void onClick(View v) {
                        Analytics2.trackEvent(CloudBackupOperationActivity.this, "Cloud Storage", "Cloud_Backup_View_Click_Cancel", null, 0);
                        if (finalErrorType == backup_cancel) {
                            AppSession.getInstance().isUploadPaused = true;
                            jucore.getS3StorageInstance().CloudCancelUpload();
                        }
                        if (coreService != null) {
                            coreService.cancelBackupUpload();
                            showStartUi();
                        }
                    }
                });
                messageDialog.setCancelButton(StringRes.continue_backup, new View.OnClickListener() {
                    public void onClick(View v) {
                        if (backupState.userStatus != s3readyStatus) {
                            showErrorDialog(alert_not_online, "");
                            return;
                        }
                        backupState.isUploadPaused = false;
                        showPlayUi();
                        coreService.resumeUploadNext();
                    }
                });
                // Dismissing with back resumes the upload, just like the continue button.
                messageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (backupState.userStatus != s3readyStatus) {
                            showErrorDialog(alert_not_online, "");
                            return;
                        }
                        backupState.isUploadPaused = false;
                        showPlayUi();
                        coreService.resumeUploadNext();
                    }
                });
                messageDialog.show();
                break;
        }
    }

    /**
     * Marks the screen visible through the static BackupState flag until onStop clears it.
     */
    public void onStart() {
        super.onStart();
        BackupState.isForeground = true;
    }

    public void onStop() {
        super.onStop();
        BackupState.isForeground = false;
    }

    /**
     * Dialog type codes passed to showErrorDialog.
     */
    private static final int alert_not_online = 15;
    private static final int cancel_backup_upload = 6;
    private static final int backup_cancel = 5;
    public final int codeSetupStep = 7;
    public final int codeUploadStep = 8;
    public final int codeDownloadStep = 9;
    public final int codeFinished = 101;
    private static final int error_no_space = 3;
    private static final int backup_no_network = 2;
    private static final int prompt_backup_sure_confirm = 1;

    /**
     * Value that AppSession.userStatus must equal before a backup may start or resume.
     */
    private static final int s3readyStatus = 2;
}
