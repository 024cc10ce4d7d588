/*
 * Runs the cloud restore screen. It binds to CMCoreService and reads the service's restoreState to
 * choose the layout, step indicators and buttons, and it sends start, pause, resume and cancel
 * taps back to the service and to the Jucore S3 storage instance. State and progress updates
 * arrive as Messages on uiHandler, which is handed both to the service and to the Jucore instance
 * callback, and as a broadcast handled by cloudExceptionReceiver. Byte counts become KB and
 * integer percentages before display. The bar position and size text are saved into AppUtils
 * statics on destroy so updateTransferProgress can show them again later.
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
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.db2.AppPreferences;
import app.db2.SettingDao;

import app.core2.AppSession;

import app.dialog2.MessageDialog;

import app.dialog.DialogHelper;

import app.util.CMTracer;
import app.util.LoadingDialog;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.util.ToastUtil;

import app.storage2.AppUtils;

import app.backup3.BackupTaskDao;

import model.BackupRecord;

import app.analytics.Analytics;
import app.analytics.Analytics2;

import app.superpassword.SuperPasswordUtils;

import app.resources.ColorRes;
import resources.LayoutIds;
import app.resources.ResourceIds;
import resources.StringIds;
import resources.ViewIds;

import app.config.CloudExceptionDealActionClass;

import ws.cysano.im.JucoreAdp.CbImplement.ClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.chat.view.ChatTalkSeekBar;
import ws.cysano.im.ui.my_account.ReSetSuperPasswordFirstActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * 恢复操作
 */
public class CloudRestoreOperationActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Log tag passed to CMTracer.info in this class.
     */
    public static String TAG = "CloudRestoreOperationActivity";

    /**
     * Baseline for updateSpeed, in KB: the dealt amount at the previous speed sample. Both
     * baselines start at zero, and only updateSpeed moves them; resetSpeedStatic changes the label
     * but not these.
     */
    public long lastTransferred = 0;
    /**
     * Wall-clock time in milliseconds of the previous speed sample, paired with lastTransferred.
     */
    public long lastTimeMillis = 0;

    public RelativeLayout headerLayout;
    public TextView headerView;
    /**
     * The two layouts act as alternatives. The retry, downloading and completed views make
     * progressLayout visible and hide resultLayout, while the view for states 4 and 8 does the
     * reverse.
     */
    public RelativeLayout progressLayout, resultLayout;
    public TextView statusLabel;
    public TextView actionButton;
    public TextView statusText;
    public ProgressBar statusProgress;
    public TextView progressTitleText;
    public TextView cancelButton;
    public TextView progressText;
    public TextView speedText;
    public ImageView pauseButton;
    public ChatTalkSeekBar progressSeekBar;
    public View divider;

    /**
     * Each step has a text and a progress bar in the same spot, and toggleVisibility keeps exactly
     * one of each pair visible.
     */
    public TextView stepOneText, stepTwoText, stepThreeText, stepFourText;
    public TextView sizeInfoText;
    public ProgressBar stepOneBar, stepTwoBar, stepThreeBar, stepFourBar;
    /**
     * Read once in initServices from SettingDao, and hashed by verifyEmailAccount.
     */
    public String cloudKey;

    public LinearLayout accountInfoLayout, accountLayoutOne, accountLayoutTwo, accountLayoutThree, accountLayoutFour;
    public TextView accountTextOne, accountTextTwo, accountTextThree, accountTextFour;

    /**
     * Set in onServiceConnected and null until the asynchronous bind completes, so most handlers
     * check coreService before using it.
     */
    public CMCoreService.LocalBinder coreBinder;
    public CMCoreService coreService;
    public Jucore jucore;
    public IClientInstance clientInstance;
    public ClientInstCallback instCallback;
    /**
     * Shared AppSession singleton. userStatus must equal 2 before a restore starts or resumes.
     * isChecked is set true when the pause or cancel button halts the download and false when a
     * resume calls downloadNextIndex.
     */
    public AppSession cloudState;

    public ServiceConnection serviceConnection;
    public Intent serviceIntent;

    /**
     * Set only when the service reports state 6. After that, a tap on the action button closes the
     * screen instead of starting a restore.
     */
    public boolean restoreFinished = false;

    /**
     * Created in initServices. Shown while waiting on the service and dismissed by messages 314,
     * 501 and 502 and by handleServiceState for states 4 and 9.
     */
    public LoadingDialog progressDialog = null;

    /**
     * Declared final with constant initializers, which makes them compile-time constants that can
     * serve as case labels in dispatchModule.
     */
    public final int moduleSevenCode = 7;
    public final int moduleEightCode = 8;
    public final int moduleNineCode = 9;
    /**
     * Latest dealt amount in KB, written by updateUploadProgress and by handleServiceState for
     * state 4.
     */
    public long dealtKb = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Back presses go through handleBackPressed, the same path as a tap on the header. In
        // state 5 the press therefore shows a notice instead of closing the screen.
        addBackCallback(() -> handleBackPressed());

        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.cloud_restore_operation);
        setTitleText(getString(StringIds.backup_info));
        // The order matters. findViews runs first because initServices sets the seek bar max and
        // fills the account views. The connection must exist before bindCoreService, which skips
        // binding when it is null.
        findViews();
        initServices();
        registerListeners();
        createServiceConnection();
        bindCoreService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs while the view fields are still set, so the bar position and text can be copied
        // into AppUtils.
        saveTransferStatus();
        dismissProgressDialogInternal();
        // Detach the handler so the service no longer posts to this screen.
        if (coreService != null) {
            coreService.setUiHandler(null);
        }
        if (cloudExceptionReceiver != null) {
            unregisterReceiver(cloudExceptionReceiver);
        }
        // Unbinds through the application context, matching the context bindCoreService used.
        unbindCoreService();
        // The instance callback is registered on every onResume, stays in place across pauses and
        // is removed only here.
        jucore.unRegistInstCallback();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume the bind has usually not completed, so coreService is null here;
        // onServiceConnected then installs the handler itself.
        if (coreService != null) {
            coreService.setUiHandler(uiHandler);
        }
        // Jucore client callbacks are routed to the same uiHandler, so both sources feed one
        // handleMessage.
        instCallback.registHandler(uiHandler);
        jucore.registInstCallback(instCallback);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Looks up each widget once. The header tap acts like back; the other click listeners are
     * attached in registerListeners.
     */
    private void findViews() {
        headerLayout = (RelativeLayout) findViewById(ViewIds.backup_header_layout);
        headerLayout.setOnClickListener(this);
        headerView = (TextView) findViewById(ViewIds.backup_header_text);
        progressLayout = (RelativeLayout) findViewById(ViewIds.backup_status_layout);
        resultLayout = (RelativeLayout) findViewById(ViewIds.backup_success_layout);
        statusLabel = (TextView) findViewById(ViewIds.backup_action_text);
        actionButton = (TextView) findViewById(ViewIds.backup_retry_button);
        statusText = (TextView) findViewById(ViewIds.backup_retry_text);
        statusProgress = (ProgressBar) findViewById(ViewIds.backup_retry_progressbar);
        progressTitleText = (TextView) findViewById(ViewIds.backup_progress_text);
        cancelButton = (TextView) findViewById(ViewIds.backup_cancel_button);
        progressText = (TextView) findViewById(ViewIds.backup_progress_bottom_text);
        speedText = (TextView) findViewById(ViewIds.backup_speed_text);
        pauseButton = (ImageView) findViewById(ViewIds.backup_pause_button);
        progressSeekBar = (ChatTalkSeekBar) findViewById(ViewIds.backup_progress_bar);
        divider = findViewById(ViewIds.backup_progress_divider);

        stepOneText = (TextView) findViewById(ViewIds.backup_action_step1);
        stepTwoText = (TextView) findViewById(ViewIds.backup_action_step2);
        stepThreeText = (TextView) findViewById(ViewIds.backup_action_step3);
        stepFourText = (TextView) findViewById(ViewIds.backup_action_step4);
        sizeInfoText = (TextView) findViewById(ViewIds.backup_size_time_textview);

        stepOneBar = (ProgressBar) findViewById(ViewIds.backup_progressbar_step1);
        stepTwoBar = (ProgressBar) findViewById(ViewIds.backup_progressbar_step2);
        stepThreeBar = (ProgressBar) findViewById(ViewIds.backup_progressbar_step3);
        stepFourBar = (ProgressBar) findViewById(ViewIds.backup_progressbar_step4);

        accountInfoLayout = (LinearLayout) findViewById(ViewIds.backup_info_layout);

        accountLayoutOne = (LinearLayout) findViewById(ViewIds.backup_info_layout_one);
        accountLayoutTwo = (LinearLayout) findViewById(ViewIds.backup_info_layout_two);
        accountLayoutThree = (LinearLayout) findViewById(ViewIds.backup_info_layout_three);
        accountLayoutFour = (LinearLayout) findViewById(ViewIds.backup_info_layout_four);
        accountTextOne = (TextView) findViewById(ViewIds.backup_info_text_one);
        accountTextTwo = (TextView) findViewById(ViewIds.backup_info_text_two);
        accountTextThree = (TextView) findViewById(ViewIds.backup_info_text_three);
        accountTextFour = (TextView) findViewById(ViewIds.backup_info_text_four);
    }

    private void initServices() {
        cloudState = AppSession.getInstance();
        // Assigns jucore as a side effect and takes the client instance from it in the same
        // expression.
        clientInstance = (jucore = Jucore.getInstance()).getClientInstance();
        instCallback = new ClientInstCallback(this);
        // A max of 100 lets the integer percentages from updateProgress and updateTransferProgress
        // map straight onto the bar.
        progressSeekBar.setMax(100);
        cloudKey = SettingDao.getStringSetting(app.config.FilePaths.cloudEncryptKeyName, this);
        progressDialog = new LoadingDialog(this);

        // Shows the latest backup's date label when a record exists, or hides the account block
        // otherwise.
        refreshAccountInfo();
    }

    private void registerListeners() {
        actionButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // onReceive checks the same action string again before handling the extras.
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.ACTION_CLOUD_EXCEPTION_DEAL_ACTION");
        // Registered through PhoneUtils as a not-exported receiver and unregistered in onDestroy.
        PhoneUtils.registerNotExportedReceiver(this, cloudExceptionReceiver, filter);
    }

    private void createServiceConnection() {
        serviceIntent = new Intent(this, CMCoreService.class);
        // The data URI is part of the intent's identity under Intent.filterEquals, so this binding
        // intent differs from one that targets the same service without data.
        serviceIntent.setData(Uri.parse("CloudOperationClass"));

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                CMTracer.info(TAG, "service connection disconnected");
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Only a LocalBinder is accepted; any other binder leaves coreService unset.
                if (binder instanceof CMCoreService.LocalBinder) {
                    coreBinder = (CMCoreService.LocalBinder) binder;
                    // A service object that is already held is kept. The handler is reinstalled
                    // and the screen resynced on every connection anyway.
                    if (coreService == null) {
                        coreService = coreBinder.getService();
                    }
                    coreService.setUiHandler(uiHandler);
                    syncWithService(coreService);
                }
            }
        };
    }

    private void bindCoreService() {
        if (serviceIntent != null && serviceConnection != null) {
            // BIND_AUTO_CREATE creates the service if it is not running. The application context
            // is used, so unbinding must use it too.
            getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindCoreService() {
        if (serviceConnection != null) {
            getApplicationContext().unbindService(serviceConnection);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id to the header, action, pause/resume and cancel buttons.
        int vid = v.getId();
        if (vid == ViewIds.backup_header_layout) {
            handleBackPressed();
        } else if (vid == ViewIds.backup_retry_button) {

            // After a completed restore the action button only closes the screen.
            if (restoreFinished) {
                finish();
                return;
            }
            if (coreService == null) {
                return;
            }
            // Only state 0 starts a restore, and taps in any other state do nothing. A userStatus
            // other than 2 shows dialog 15 instead of starting.
            if (coreService.restoreState == 0) {
                if (cloudState.userStatus != 2) {
                    showDialog(15, 0);
                } else {
                    // The spinner stays up until the service answers through uiHandler.
                    showProgressDialog();
                    coreService.startRestore(false);
                    Analytics.logEvent("Vault", "restore_view_enter");
                }
            }
        } else if (vid == ViewIds.backup_pause_button) {
            if (coreService == null) {
                return;
            }
            // State 4 pauses: it stops the Jucore S3 download, swaps the button to the resume
            // image and asks the service to cancel now. State 8 resumes from the next index and
            // resets the speed label.
            if (coreService.restoreState == 4) {

                showProgressDialog();

                cloudState.isChecked = true;
                jucore.getS3StorageInstance().CloudCancelDownload();
                showPauseButtonActive();
                CMTracer.info(TAG, "pause***********");
                coreService.cancelDownloadNow();
            } else if (coreService.restoreState == 8) {
                if (cloudState.userStatus != 2) {
                    showDialog(15, 0);
                } else {

                    showProgressDialog();

                    cloudState.isChecked = false;
                    showPauseButton();

                    CMTracer.info(TAG, "resume+++++++++++");

                    coreService.downloadNextIndex();
                    // The label reads 0KB/S until the next progress message computes a new speed.
                    resetSpeedStatic();
                }
            }
        } else if (vid == ViewIds.backup_cancel_button) {
            if (coreService == null) {
                return;
            }

            // States 1 to 4 halt the download at once and then ask, through dialog 12, whether to
            // abandon it; declining or dismissing that dialog resumes. State 8 is already halted,
            // so dialog 13 only asks, and declining leaves it paused.
            int state = coreService.restoreState;
            if (state == 1 || state == 2 || state == 3 || state == 4) {
                cloudState.isChecked = true;
                jucore.getS3StorageInstance().CloudCancelDownload();
                showPauseButtonActive();
                coreService.cancelDownloadNow();
                showDialog(12, 0);
            } else if (state == 8) {
                showDialog(13, 0);
            }
        }
    }

    /**
     * Created during field initialization on the thread that builds the activity, so handleMessage
     * runs on that thread's Looper and can touch views. Codes not listed below are ignored.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // 206 asks whether to go ahead with the restore download; 208 shows a notice whose
                // only button closes the screen.
                case 206:
                    showDialog(9, 0);
                    break;
                case 208:
                    showDialog(17, 0);
                    break;
                case 314:
                    dismissProgressDialogInternal();
                    break;
                case 501:
                    // 501 carries a state bundle for handleServiceState; 502 carries a progress
                    // bundle. Both dismiss the spinner first.
                    Bundle stateBundle = msg.getData();
                    dismissProgressDialogInternal();
                    handleServiceState(stateBundle);
                    break;
                case 502:
                    Bundle progressBundle = msg.getData();
                    dismissProgressDialogInternal();
                    updateUploadProgress(coreService, progressBundle);
                    break;
                // 601 restarts the restore if the service is bound; 602 only shows a toast.
                case 601:
                    if (coreService != null) {
                        coreService.startRestore(false);
                    }
                    break;
                case 602:
                    ToastUtil.showToast(CloudRestoreOperationActivity.this, "获取CloudEncrypt AES key失败，稍后再试！");
                    break;
                default:
                    break;
            }
        }
    };

    public BroadcastReceiver cloudExceptionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again even though the filter registers only this one.
            if ("ws.cysano.im.model.constant.ACTION_CLOUD_EXCEPTION_DEAL_ACTION".equals(intent.getAction())) {
                handleActionBundle(intent.getExtras());
            }
        }
    };

    private void syncWithService(CMCoreService service) {
        // Switches on coreService rather than the parameter. The only caller passes coreService,
        // so both refer to the same object.
        switch (coreService.restoreState) {
            // States 0, 6 and 9 show the idle layout with the action button.
            case 0:
            case 6:
            case 9:
                showRetryState();
                break;

            // States 1 to 3 show the idle layout but keep a spinner up until the service reports
            // again.
            case 1:
            case 2:
            case 3:
                showRetryState();
                showProgressDialog();
                break;

            // States 4 and 8 share the restoring layout and differ only in the pause/resume image.
            // Progress comes from the service's counters, divided by 1024 into KB.
            case 4:
                showRestoringState();
                showPauseButton();
                updateTransferProgress(service.dealtSize / 1024, service.totalSize / 1024);
                break;

            // State 5 shows the spinner view with step one's bar visible and its text hidden.
            case 5:
                showDownloadingState();
                hideStepOne();
                break;

            case 8:
                showRestoringState();
                showPauseButtonActive();
                updateTransferProgress(service.dealtSize / 1024, service.totalSize / 1024);
                break;

            // Unlisted states such as 7 leave the layout as inflated.
            default:
                break;
        }
    }

    /**
     * Hashes the stored cloud key once with the client instance's MD5Digest, and the entered
     * password three times, each pass hashing the previous result. It then hands both digests to
     * VeryfyEmailAccount. In this class it is called only from dialog 16's confirm button.
     */
    public void verifyEmailAccount(String emailPassword) {

        String ucloudKey = cloudKey;
        String md5CloudKey = clientInstance.MD5Digest(ucloudKey);
        String md5Email = clientInstance.MD5Digest(emailPassword);
        String md5EmailTwice = clientInstance.MD5Digest(md5Email);
        String md5EmailThree = clientInstance.MD5Digest(md5EmailTwice);

        clientInstance.VeryfyEmailAccount(0, 10, md5CloudKey, md5EmailThree, 0);
    }

    /**
     * Ignores progress unless the service is in state 4; a missing service or bundle only resets
     * the speed label.
     */
    public void updateUploadProgress(CMCoreService cmCoreService, Bundle b) {
        if (cmCoreService == null || b == null) {
            resetSpeedStatic();
            return;
        }
        if (cmCoreService.restoreState == 4) {
            // ulnow arrives as a double and is truncated to a long before being added to the
            // service's dealtSize. For example, dealtSize 2,048,000 plus ulnow 512,000 gives
            // 2,560,000, which divided by 1024 is 2500 KB.
            long uploadSize = (long) b.getDouble("ulnow");
            long dealt = (cmCoreService.dealtSize + uploadSize) / 1024;
            long total = cmCoreService.totalSize / 1024;
            dealtKb = dealt;

            // Both calls take KB values: the percentage and size text first, then the speed.
            updateProgress(dealt, total);
            updateSpeed(dealt, total);

        } else {
            resetSpeedStatic();
        }
    }

    /**
     * Idle layout: the header is usable, the status label is visible with the action button padded
     * in dp, and the account info is refreshed.
     */
    private void showRetryState() {
        enableHeader();
        resultLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        divider.setVisibility(View.GONE);
        statusLabel.setVisibility(View.VISIBLE);
        statusProgress.setVisibility(View.GONE);
        statusText.setText(StringIds.backup_info);

        actionButton.setVisibility(View.VISIBLE);
        actionButton.setText(StringIds.backup_action_button);
        actionButton.setBackgroundResource(ResourceIds.backup_action_button_bg);
        actionButton.setGravity(Gravity.CENTER);
        // Padding of 10 by 5 dp, converted to pixels for the current screen density.
        actionButton.setPadding(dpToPx(10), dpToPx(5), dpToPx(10), dpToPx(5));

        refreshAccountInfo();
    }

    /**
     * Spinner view shown during state 5. The header is disabled, so tapping it cannot trigger
     * handleBackPressed.
     */
    public final void showDownloadingState() {
        disableHeader();

        progressLayout.setVisibility(View.VISIBLE);
        resultLayout.setVisibility(View.GONE);
        divider.setVisibility(View.VISIBLE);

        statusLabel.setVisibility(View.GONE);
        statusProgress.setVisibility(View.VISIBLE);
        statusText.setText(StringIds.backup_retry_download);

        actionButton.setVisibility(View.GONE);

        accountInfoLayout.setVisibility(View.GONE);
    }

    /**
     * Shows step one's progress bar and hides its text.
     */
    private void hideStepOne() {
        toggleVisibility(stepOneBar, stepOneText, false);
    }

    /**
     * Shows resultLayout for states 4 and 8. saveTransferStatus uses this visibility to decide
     * whether to save progress.
     */
    private void showRestoringState() {
        enableHeader();
        progressLayout.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
        resultLayout.setVisibility(View.VISIBLE);
        progressTitleText.setText(StringIds.backup_pause_text);

        accountInfoLayout.setVisibility(View.GONE);
    }

    /**
     * Pause image, used while the download runs.
     */
    private void showPauseButton() {
        pauseButton.setBackgroundResource(ResourceIds.cloud_pause_button);
        accountInfoLayout.setVisibility(View.GONE);
    }

    /**
     * Resume image, used while the download is halted.
     */
    public final void showPauseButtonActive() {
        pauseButton.setBackgroundResource(ResourceIds.cloud_resume_button);
        accountInfoLayout.setVisibility(View.GONE);
    }

    /**
     * Final view after state 6: every step shows its text, and the size/time line is filled.
     */
    public final void showCompletedState(long totalTime, long totalSize) {
        enableHeader();
        progressLayout.setVisibility(View.VISIBLE);
        divider.setVisibility(View.VISIBLE);

        resultLayout.setVisibility(View.GONE);
        statusText.setText(StringIds.backup_complete);
        statusText.setTextColor(getResources().getColor(ColorRes.restore_complete_text));

        actionButton.setVisibility(View.GONE);
        showAllStepsDone();

        statusLabel.setVisibility(View.VISIBLE);
        statusProgress.setVisibility(View.GONE);

        sizeInfoText.setVisibility(View.VISIBLE);
        // sumTime and sumSize are passed as received, without the KB division used for progress.
        sizeInfoText.setText(AppUtils.formatTimeAndSize(this, totalTime, totalSize));

        accountInfoLayout.setVisibility(View.GONE);
    }

    /**
     * Percentage and size text from KB values. A total of zero or less returns early, avoiding a
     * division by zero.
     */
    private void updateProgress(long dealt, long total) {
        if (total <= 0) {
            return;
        }

        // Integer division truncates: 2500 KB of 10000 KB gives 2500*100/10000 = 25, and 9999 of
        // 10000 gives 99.
        int percent = (int) (dealt * 100 / total);
        progressSeekBar.setProgress(percent);
        String sizeText = AppUtils.formatSizeRatio(this, dealt, total);
        progressText.setText(sizeText);
    }

    /**
     * Speed from the change since the previous sample. The parameters are in KB, and the elapsed
     * time is in milliseconds.
     */
    private void updateSpeed(long hasDealSize, long totolSize) {

        // At or past the total the transfer is done, so the label shows 0KB/S and the baselines
        // keep their old values.
        if (hasDealSize >= totolSize) {
            resetSpeedStatic();
            return;
        }

        speedText.setVisibility(View.VISIBLE);

        long curTime = System.currentTimeMillis();
        // For example, 2000 KB at the last sample and 2500 KB now, 1000 ms later, passes 500 and
        // 1000 to getSpeedText.
        long transfer = hasDealSize - lastTransferred;
        String speed = AppUtils.getSpeedText(this, transfer, curTime - lastTimeMillis);
        speedText.setText(speed);

        lastTransferred = hasDealSize;
        lastTimeMillis = curTime;
    }

    private void resetSpeedStatic() {
        speedText.setText("0KB/S");
    }

    /**
     * Sets the bar and text when the screen first syncs with a service in state 4 or 8. A total of
     * zero or less leaves them untouched.
     */
    public final void updateTransferProgress(long dealt, long total) {

        if (total <= 0) {
            return;
        } else {

            // restore the progress saved when the screen was last closed
            if (!StringHelper.isEmpty(AppUtils.lastMessage) && AppUtils.retryCount != 0) {
                // Saved values take priority whenever both are set, so the live dealt/total values
                // are ignored. A saved position of 0 counts as absent.
                progressSeekBar.setProgress(AppUtils.retryCount);
                progressText.setText(AppUtils.lastMessage);
                return;
            }

            // Reached when no text was saved or the saved position was 0; uses the same truncating
            // percentage as updateProgress.
            int percent = (int) (dealt * 100 / total);
            progressSeekBar.setProgress(percent);
            String sizeText = AppUtils.formatSizeRatio(this, dealt, total);
            progressText.setText(sizeText);
        }
    }

    /**
     * Saves only while resultLayout is visible. Otherwise the earlier statics are left as they
     * were, not cleared.
     */
    public final void saveTransferStatus() {
        if (resultLayout != null && resultLayout.getVisibility() == View.VISIBLE) {
            if (progressSeekBar != null) {

                AppUtils.retryCount = progressSeekBar.getProgress();
            }
            if (progressText != null) {
                AppUtils.lastMessage = progressText.getText().toString();
            }
        }
    }

    /**
     * Fills all four account text views with the same date label from the latest backup record, or
     * hides the whole block when there is none.
     */
    public final void refreshAccountInfo() {
        BackupRecord backupRecord = BackupTaskDao.findLatest(this);
        if (backupRecord != null) {
            accountInfoLayout.setVisibility(View.VISIBLE);
            String text = AppUtils.getDateLabel(this, backupRecord);
            accountTextOne.setText(text);
            accountTextTwo.setText(text);
            accountTextThree.setText(text);
            accountTextFour.setText(text);
        } else {
            accountInfoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Restores the normal back image and makes the header respond to taps again.
     */
    private void enableHeader() {
        headerLayout.setClickable(true);
        headerView.setBackgroundResource(ResourceIds.top_button_back);
    }

    /**
     * Swaps to the alternate back image and ignores header taps.
     */
    public final void disableHeader() {
        headerLayout.setClickable(false);
        headerView.setBackgroundResource(ResourceIds.top_button_back01);
    }

    /**
     * Steps one and two show text; step three shows its bar.
     */
    private void showPartialSteps() {
        toggleVisibility(stepOneBar, stepOneText, true);
        toggleVisibility(stepTwoBar, stepTwoText, true);
        toggleVisibility(stepThreeBar, stepThreeText, false);
    }

    /**
     * Handles the cloud exception broadcast. A null bundle is ignored.
     */
    private void handleActionBundle(Bundle bundle) {
        if (bundle == null) {
            return;
        }

        int action = bundle.getInt("cloud_action");
        int actionState = bundle.getInt("cloud_action_state");

        // Moving to the next file needs no change on this screen.
        if (action == CloudExceptionDealActionClass.CLOUD_UPLOAD_NEXT_FILE) {
            return;
        }
        // A retry in state 4 or 8 shows the spinner; other states are ignored.
        if (action == CloudExceptionDealActionClass.CLOUD_UPLOAD_RETRY_FILE) {
            if (actionState == 4) {
                showProgressDialog();
            } else if (actionState == 8) {
                showProgressDialog();
            }
        }
    }

    /**
     * A missing service closes the screen at once. Otherwise the result depends on restoreState.
     */
    private void handleBackPressed() {

        if (coreService == null) {
            finish();
            return;
        }

        switch (coreService.restoreState) {
            case 0:
                finish();
                break;

            case 1:
            case 2:
            case 3:
            case 4:
                finish();
                break;

            // In state 5 the screen stays open and dialog 10 explains why.
            case 5:
                showDialog(10, 0);
                break;

            // The service's finished state is reset before closing.
            case 6:
                coreService.resetRestoreState(true);
                finish();
                break;

            case 8:
                finish();
                break;

            case 9:
                finish();
                break;

            // Unlisted states such as 7 ignore the press, so the screen stays open.
            default:
                break;
        }
    }

    /**
     * All four steps show their text.
     */
    public final void showAllStepsDone() {
        toggleVisibility(stepOneBar, stepOneText, true);
        toggleVisibility(stepTwoBar, stepTwoText, true);
        toggleVisibility(stepThreeBar, stepThreeText, true);
        toggleVisibility(stepFourBar, stepFourText, true);
    }

    /**
     * Steps one to three show text; step four shows its bar.
     */
    private void showAllSteps() {
        toggleVisibility(stepOneBar, stepOneText, true);
        toggleVisibility(stepTwoBar, stepTwoText, true);
        toggleVisibility(stepThreeBar, stepThreeText, true);
        toggleVisibility(stepFourBar, stepFourText, false);
    }

    /**
     * Despite the parameter names, true shows the second view and hides the first, and false does
     * the reverse. Callers pass (bar, text), so true shows the text and false shows the bar.
     */
    private void toggleVisibility(View hideView, View showView, boolean showFirst) {
        if (showFirst) {
            showView.setVisibility(View.VISIBLE);
            hideView.setVisibility(View.GONE);
        } else {
            showView.setVisibility(View.GONE);
            hideView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Step one shows text; step two shows its bar.
     */
    private void showStepsOneTwo() {
        toggleVisibility(stepOneBar, stepOneText, true);
        toggleVisibility(stepTwoBar, stepTwoText, false);
    }

    /**
     * Converts dp to pixels with the display density and truncates. At density 2.0, 10 dp gives 20
     * px; at 1.5, 5 dp gives 7 px.
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    /**
     * Applies a state bundle from message 501. It reads the keys state, dealtSize, sumSize,
     * sumTime and module, and ignores a null bundle.
     */
    private void handleServiceState(Bundle b) {
        if (b == null) {
            return;
        }

        int state = b.getInt("state");

        if (state == 0) {
            showRetryState();
        } else if (state == 4) {
            dismissProgressDialogInternal();
            showRestoringState();
            showPauseButton();

            // Byte counts are divided by 1024 into KB before display, as in syncWithService.
            long dealt = b.getLong("dealtSize") / 1024;
            long total = b.getLong("sumSize") / 1024;
            dealtKb = dealt;
            updateProgress(dealt, total);

        } else if (state == 5) {
            showDownloadingState();

            // The module id picks which step indicators are shown.
            int moduleId = b.getInt("module");
            dispatchModule(moduleId);
        } else if (state == 6) {
            // The flag makes a later tap on the action button close the screen. The service's
            // restore state is then reset with true, as handleBackPressed does for state 6.
            restoreFinished = true;
            showCompletedState(b.getLong("sumTime"), b.getLong("sumSize"));
            coreService.resetRestoreState(true);
        } else if (state == 8) {
            showRestoringState();
            showPauseButtonActive();
        } else if (state == 9) {
            dismissProgressDialogInternal();
        }
    }

    /**
     * Maps a module id to a step display: 1 to 6 and 9 use showAllSteps, 7 showStepsOneTwo, 8
     * hideStepOne, 10 showPartialSteps. Other ids change nothing.
     */
    private void dispatchModule(int moduleId) {
        switch (moduleId) {
            case 1:
                showAllSteps();
                break;

            case 2:
                showAllSteps();
                break;

            case 3:
                showAllSteps();
                break;

            case 4:
                showAllSteps();
                break;

            case 5:
                showAllSteps();
                break;

            case 6:
                showAllSteps();
                break;

            case moduleSevenCode:
                showStepsOneTwo();
                break;

            case moduleEightCode:
                hideStepOne();
                break;

            case moduleNineCode:
                showAllSteps();
                break;

            case 10:
                showPartialSteps();
                break;

            default:
                break;
        }
    }

    /**
     * Builds and shows a MessageDialog for the given id; ids not listed below show nothing.
     */
    public final void showDialog(int dialogId, long dealt) {
        final MessageDialog dialog = new MessageDialog(CloudRestoreOperationActivity.this);
        switch (dialogId) {

            // Dialog 9: confirm starts the download, and cancel stops the S3 transfer and the
            // service download and returns to the idle layout.
            case 9:

                dialog.setTitle(StringIds.restore_confirm_title);
                dialog.showMessage(StringIds.restore_confirm_message);
                dialog.setConfirmButton(StringIds.button_ok, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (coreService == null) {
                            return;
                        }

                        Analytics2.trackEvent(CloudRestoreOperationActivity.this, "Cloud Storage", "Cloud_Restore_View_Click_Confirm_Restore", null, 0);
                        coreService.startDownload();
                    }
                });

                dialog.setCancelButton(StringIds.cancel, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (coreService == null) {
                            return;
                        }

                        Analytics2.trackEvent(CloudRestoreOperationActivity.this, "Cloud Storage", "Cloud_Restore_View_Click_Cancel", null, 0);
                        jucore.getS3StorageInstance().CloudCancelDownload();
                        coreService.cancelDownload();
                        showRetryState();
                    }
                });

                // No cancel listener, so dismissing the dialog takes no further action.
                dialog.setOnCancelListener(null);
                dialog.show();
                break;

            // Dialog 10 is informational only, with a single acknowledge button.
            case 10:
                dialog.setTitle(StringIds.restore_in_progress_title);
                dialog.showMessage(StringIds.restore_in_progress_message);
                dialog.setExtraButton(StringIds.alert_i_know, null);

                dialog.setOnCancelListener(null);
                dialog.show();
                break;

            // Dialog 12 follows an immediate halt. Confirm abandons the download; decline resumes
            // it.
            case 12:
                dialog.setTitle(StringIds.cancel_cloud_restore_title);
                dialog.showMessage(StringIds.cancel_cloud_restore_message);
                dialog.setConfirmButton(StringIds.button_ok, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (coreService == null) {
                            return;
                        }

                        Analytics2.trackEvent(CloudRestoreOperationActivity.this, "Cloud Storage", "Cloud_Restore_View_Click_Cancel", null, 0);
                        jucore.getS3StorageInstance().CloudCancelDownload();
                        coreService.cancelDownload();
                        showRetryState();
                    }
                });

                // Declining, by button or by dismissing, resumes the same way as the pause
                // button's resume path, including the userStatus check.
                dialog.setCancelButton(StringIds.cancel, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (cloudState.userStatus != 2) {
                            showDialog(15, 0);
                        } else {
                            cloudState.isChecked = false;
                            showPauseButton();
                            coreService.downloadNextIndex();
                            resetSpeedStatic();
                        }
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (cloudState.userStatus != 2) {
                            showDialog(15, 0);
                        } else {
                            cloudState.isChecked = false;
                            showPauseButton();
                            coreService.downloadNextIndex();
                            resetSpeedStatic();
                        }
                    }
                });
                dialog.show();
                break;

            // Dialog 13 is used while already paused. Confirm abandons the download.
            case 13:
                dialog.setTitle(StringIds.cancel_cloud_restore_title);
                dialog.showMessage(StringIds.cancel_cloud_restore_message);
                dialog.setConfirmButton(StringIds.button_ok, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (coreService == null) {
                            return;
                        }

                        Analytics2.trackEvent(CloudRestoreOperationActivity.this, "Cloud Storage", "Cloud_Restore_View_Click_Cancel", null, 0);
                        jucore.getS3StorageInstance().CloudCancelDownload();
                        coreService.cancelDownload();
                        showRetryState();
                    }
                });

                // Declining does nothing, so the restore stays paused.
                dialog.setCancelButton(StringIds.cancel, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
                dialog.show();
                break;

            // Dialog 15 is shown whenever userStatus is not 2 and blocks a start or resume.
            case 15:
                dialog.setTitle(StringIds.backup_alert_title);
                dialog.showMessage(StringIds.backup_alert_message2);
                dialog.setExtraButton(StringIds.alert_i_know, null);

                dialog.setOnCancelListener(null);
                dialog.show();
                break;

            // Dialog 16 uses its own MessageDialog with a password field. The message text and
            // link differ depending on whether the super password process is active.
            case 16:
                final MessageDialog alertDialog = new MessageDialog(this);
                if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
                    alertDialog.showSpannedMessage(Html.fromHtml(getString(StringIds.super_forgot_cloud_password_msg)));
                    alertDialog.showLinkMessage(getString(StringIds.super_reset_real_cloud_tip));
                } else {
                    alertDialog.showSpannedMessage(Html.fromHtml(getString(StringIds.forgot_cloud_password_msg)));
                    alertDialog.showLinkMessage(getString(StringIds.reset_cloud_password));
                }
                final EditText etPassword = alertDialog.showPasswordInput();
                // Tapping the message opens ReSetSuperPasswordFirstActivity with request code 2
                // and closes this dialog.
                alertDialog.messageLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(CloudRestoreOperationActivity.this, ReSetSuperPasswordFirstActivity.class);
                        intent.putExtra("from", "resetpwd");
                        startActivityForResult(intent, 2);
                        alertDialog.dismiss();
                    }
                });

                // Not cancelable, so only its buttons close it.
                alertDialog.setCancelable(false);
                alertDialog.setConfirmButton(StringIds.button_ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String emailPassword = etPassword.getText().toString();
                        // Empty input keeps the dialog open through DialogHelper. Otherwise the
                        // loading dialog is shown directly before the verification call.
                        if (!StringHelper.isEmpty(emailPassword)) {
                            progressDialog.show();
                            verifyEmailAccount(emailPassword);
                            DialogHelper.closeDialog(alertDialog);
                        } else {
                            DialogHelper.keepDialogOpen(alertDialog);
                        }
                    }
                });
                alertDialog.setCancelButton(StringIds.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogHelper.closeDialog(alertDialog);
                    }
                });
                alertDialog.show();
                break;

            // Dialog 17 cannot be closed by back or by an outside tap; its only button closes the
            // screen.
            case 17:

                dialog.setTitle(StringIds.backup_alert_title);
                dialog.showMessage(StringIds.backup_alert_message2);
                dialog.setExtraButton(StringIds.yes, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                break;

            default:
                break;
        }
    }

    private void showProgressDialog() {
        // Skips when already showing, so the dialog is not shown twice. Also skips while the
        // activity is finishing, so no dialog is attached to a window that is being torn down.
        if (progressDialog != null && !progressDialog.isShowing() && !isFinishing()) {
            progressDialog.show();
        }
    }

    private void dismissProgressDialogInternal() {
        // Safe to call repeatedly; it dismisses only a dialog that is currently showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
