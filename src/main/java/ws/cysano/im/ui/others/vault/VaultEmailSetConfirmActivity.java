/*
 * Shows the email passed in the launching intent and, on confirm, writes it into the user's
 * profile through the client instance. The result of FileUtils.getRegisterStatus() decides the
 * path. Status 1 sends the update at once. Statuses 2 and 3 show a loading dialog, arm a timeout
 * on a shared Timer and wait for a connectState broadcast, received while the session is idle,
 * before calling updateEmail. The handler, wired to a vault callback in onResume and dropped in
 * onPause, gets the reply: errCode 0 saves the profile and finishes with RESULT_OK, any other code
 * puts the old email back. timeoutTask and the progress dialog are touched by the click path, the
 * receiver and the timer thread.
 */
package ws.cysano.im.ui.others.vault;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.core2.AppSession;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.core3.BroadcastActions;

import app.dialog2.MessageDialog;

import app.profile.UserProfile;

import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.PhoneUtils;

import resources.Ids;
import resources.Layouts;
import resources.Strings;

import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateProfileResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;
import ws.cysano.im.ui.others.EmailSetActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.RegisterUtil;

/**
 * Confirms a new email address and saves it to the user's profile.
 */
public class VaultEmailSetConfirmActivity extends BaseActivity implements View.OnClickListener {
    public static String TAG = "VaultEmailSetConfirmActivity";
    public TextView emailTextView;
    public Button confirmButton;

    public Jucore jucore = null;
    public IClientInstance clientInstance = null;
    public AppSession appConfig;

    public UserProfile accountInfo;

    /**
     * Read from the "email" extra in initData; it is null if the extra is absent.
     */
    public String newEmail = null;

    public Timer timer;

    /**
     * The profile's email from before updateEmail replaced it; the handler writes it back when the
     * update fails or message 22 arrives.
     */
    public String oldEmail = null;

    public LoadingDialog progressDialog;

    /**
     * Set when a click has to wait for registration; the connectState branch calls updateEmail
     * only while this is true.
     */
    public boolean isRegistering = false;

    /**
     * The pending timeout of the current wait, or null when none is armed.
     */
    public RegisterTimeoutTask timeoutTask;

    /**
     * Receives the two actions registered in initData. A registration failure ends the wait with
     * the failure dialog. A connectState broadcast counts only while AppSession reports idle; it
     * ends the wait and then sends the email if a click is waiting.
     */
    public BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("notifyActivityRegisterFailed")) {
                if (timeoutTask != null) {
                    try {
                        // Cancelling stops the timer thread from firing its own failure dialog
                        // later; the null marks that no wait is pending.
                        timeoutTask.cancel();
                        timeoutTask = null;
                    } catch (Exception e) {
                        CMTracer.info(getLogTag(), "task cancell:" + e.toString());
                    }
                }
                dismissProgress();
                showFailureDialog();
            } else if (intent.getAction().equals(BroadcastActions.connectState)
                    && AppSession.getInstance().isIdle) {
                if (timeoutTask != null) {
                    try {
                        timeoutTask.cancel();
                        timeoutTask = null;
                    } catch (Exception e) {
                        CMTracer.info(getLogTag(), "task cancell:" + e.toString());
                    }
                }
                dismissProgress();
                // connectState can arrive without any click having started a wait, so the email is
                // sent only when one did.
                if (isRegistering) {
                    updateEmail();
                }
            }
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread building the activity, so messages
     * from the vault callback run there.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // profile update response
                case 14:
                    // errCode 0 counts as success; any other value rolls the in-memory email back.
                    UpdateProfileResponse response = (UpdateProfileResponse) msg.getData().getSerializable(
                            "updateProfileResponse");
                    if (response.errCode == 0) {
                        Intent intent = new Intent(VaultEmailSetConfirmActivity.this, EmailSetActivity.class);
                        // accountInfo already holds newEmail from updateEmail, so this saves the
                        // new address before the activity returns to its caller.
                        accountInfo.updateProfileToDb(VaultEmailSetConfirmActivity.this);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        // The database write is skipped here, and only the in-memory profile is
                        // restored.
                        accountInfo.email = oldEmail;
                    }
                    break;
                case 22:
                    // accountInfo stays null until updateEmail has run at least once, hence the
                    // check.
                    if (accountInfo != null) {
                        accountInfo.email = oldEmail;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public static String getLogTag() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout must be set before initViews looks up views, and initViews must run before
        // initData, which writes into emailTextView.
        setContentView(Layouts.activity_email_setconfirm);
        findViewById(Ids.email_setconfirm_topbar_back).setOnClickListener(this);
        initViews();
        initData();
    }

    private void initViews() {
        confirmButton = (Button) findViewById(Ids.email_setconfirm_button);
        confirmButton.setOnClickListener(this);

        emailTextView = (TextView) findViewById(Ids.email_setconfirm_TextView);
        progressDialog = new LoadingDialog(this);
    }

    private void initData() {
        appConfig = AppSession.getInstance();
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();

        FileUtils.initVault();
        FileUtils.setVaultFlag(true);

        Intent intent = getIntent();
        if (intent != null) {
            newEmail = intent.getStringExtra("email");
            emailTextView.setText(newEmail);
        }

        // The Timer runs every RegisterTimeoutTask; onDestroy cancels it along with the receiver
        // registered below.
        timer = new Timer();
        IntentFilter filter = new IntentFilter("notifyActivityRegisterFailed");
        filter.addAction(BroadcastActions.connectState);
        PhoneUtils.registerNotExportedReceiver(this, statusReceiver, filter);
    }

    private void showFailureDialog() {
        // Posted to the UI thread because RegisterTimeoutTask calls this from the Timer's
        // background thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageDialog message = new MessageDialog(VaultEmailSetConfirmActivity.this);
                message.setTitle(Strings.net_Init_title);
                message.showMessage(Strings.vault_login_init_failed);
                message.setExtraButton(Strings.monitor_sure, null);
                message.show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == Ids.email_setconfirm_button) {
            // A press that ClickGuard flags as fast for this button within a 3000 ms window is
            // dropped, so a double tap cannot start two waits or two updates.
            if (ClickGuard.isFastClickOnButton(3000L, Ids.email_setconfirm_button)) {
                return;
            }
            // Statuses 2 and 3 differ in the work they start and the wait length: 2 calls
            // RegisterUtil.registerProcess with a 20000 ms timeout, 3 only sets the vault flag
            // again and waits 10000 ms. Any value other than 1 to 4 does nothing.
            int registerStatus = FileUtils.getRegisterStatus();
            // 1: registered and online
            if (registerStatus == 1) {
                updateEmail();
            } else if (registerStatus == 2) {
                CMTracer.info(TAG, "not online, not regist");
                showProgress();
                isRegistering = true;
                timeoutTask = new RegisterTimeoutTask();
                // If neither broadcast ends the wait within 20 s, RegisterTimeoutTask hides the
                // dialog and shows the failure message.
                timer.schedule(timeoutTask, 20000L);
                CMTracer.info("EmailSetConfirmActivity", "registerProcess");
                RegisterUtil.registerProcess(this);
            } else if (registerStatus == 3) {
                CMTracer.info(TAG, "not online, but has regist");
                showProgress();
                isRegistering = true;
                timeoutTask = new RegisterTimeoutTask();
                timer.schedule(timeoutTask, 10000L);
                FileUtils.setVaultFlag(true);
            } else if (registerStatus == 4) {
                CMTracer.info(TAG, "has not net work");
                showNoNetworkDialog();
            }
        } else if (id == Ids.email_setconfirm_topbar_back) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling the Timer discards its queued tasks and ends its thread. The steps below undo
        // initData: the receiver registration and the vault opened by initVault.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timeoutTask != null) {
            try {
                timeoutTask.cancel();
                timeoutTask = null;
            } catch (Exception e) {
                CMTracer.info(TAG, "task cancell:" + e.toString());
            }
        }
        unregisterReceiver(statusReceiver);
        FileUtils.releaseVault();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, which registers a fresh callback each time the activity comes
        // back.
        jucore.unRegistInstCallback();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each callback is bound to this activity and forwards to its handler, where messages 14
        // and 22 are handled.
        MyVaultClientInstCallback instCallBack = new MyVaultClientInstCallback(this);
        instCallBack.registHandler(handler);
        jucore.registInstCallback(instCallBack);
    }

    public final void dismissProgress() {
        // Skips the call when there is no visible dialog or when the activity is already finishing
        // and its window may be gone.
        if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
            progressDialog.dismiss();
        }
    }

    public final void showProgress() {
        if (progressDialog != null && !progressDialog.isShowing() && !isFinishing()) {
            progressDialog.show();
        }
    }

    public final void showNoNetworkDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageDialog message = new MessageDialog(VaultEmailSetConfirmActivity.this);
                message.setTitle(Strings.No_network_title);
                message.showMessage(Strings.vault_login_init_no_network);
                message.setExtraButton(Strings.monitor_sure, null);
                message.show();
            }
        });
    }

    /**
     * Runs on the Timer's thread and acts only while the dialog is still showing, that is when no
     * broadcast ended the wait first.
     */
    public class RegisterTimeoutTask extends TimerTask {
        @Override
        public void run() {
            if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
                progressDialog.dismiss();
                CMTracer.info(getLogTag(), "task time out");
                showFailureDialog();
            }

        }
    }

    public final void updateEmail() {
        // Each request gets a fresh cookie and tag pair, recorded in the session's map before the
        // request is sent.
        long cookie = CmdCookieAndTag.getIncCmdCookie();
        int tag = CmdCookieAndTag.getIncCmdTag();
        Map<Long, Integer> map = appConfig.getContactNameMap();
        map.put(cookie, tag);
        appConfig.setContactNameMap(map);
        accountInfo = appConfig.getMyProfile();
        // The old value is kept so the handler can restore it if the server rejects the change.
        oldEmail = accountInfo.email;
        accountInfo.email = newEmail;
        UserProfileInfo profile = accountInfo.getUserProfileInfo();
        // The reply comes back asynchronously as message 14 on the handler.
        clientInstance.UpdateMyProfile(cookie, tag, profile);
        CMTracer.debug(TAG, "setEmail clientInstance.UpdateMyProfile");
    }
}
