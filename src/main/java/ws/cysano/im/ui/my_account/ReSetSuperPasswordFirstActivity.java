/*
 * Runs the first step of resetting the super password, or of account recovery: the user enters an
 * email address, the server checks it, and the screen fetches that account's secret question.
 * Clicking Next checks the address format and compares it with the locally bound email. It then
 * either connects to the server first or sends the email check right away. Server callbacks reach
 * the SoftActivityHandler as messages, and the secret-question lookup result arrives as a
 * broadcast. Together they lead to the second reset screen or to the geofence screen. Callbacks
 * and the receiver are registered in onResume and removed in onPause, so results are only handled
 * while the screen is in front.
 */
package ws.cysano.im.ui.my_account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import app.analytics.Analytics2;
import app.core2.AppSession;
import app.crypto.AesCipher;
import app.db2.AppPreferences;
import app.db2.SettingDao;
import app.dialog2.MessageDialog;
import app.profile.UserProfile;
import resources.Layouts;
import resources.Strings;
import resources.ViewIds;
import app.superpassword.SuperPasswordUtils;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.LoadingDialog;
import app.util.PackageUtil;
import app.util.PhoneSmsUtil;
import app.util.PhoneUtils;
import app.util.SoftKeyboardUtil;
import app.util.StringHelper;
import app.util.ToastUtil;

import java.lang.ref.SoftReference;
import java.util.regex.Pattern;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Handles the Next, back and forgot-email clicks through the one onClick method, because it
 * registers itself as the listener on all three views.
 */
public class ReSetSuperPasswordFirstActivity extends BaseActivity implements View.OnClickListener {
    public TextView forgotPasswordView;
    public TextView hintView;
    public TextView secondaryView;
    public TextView statusView;

    public TextView titleView;

    /**
     * Email bound to this device, read from SettingDao on each Next click; when it is empty, no
     * comparison is made.
     */
    public String savedEmail;
    public EditText emailInput;
    public EditText passwordInput;
    public EditText confirmInput;

    public UserProfile userProfile;
    public LoadingDialog progressDialog = null;
    public AppSession accountState = null;

    public Jucore jucore;
    public IClientInstance clientInstance;

    /**
     * The address that is actually sent to the server; sendEmailCheckAgain overwrites it with the
     * lowercased form, and requestSecretQuestions hashes it.
     */
    public String emailAddress;

    public boolean connectStarted = false;
    /**
     * Counts connection failures for the life of this screen; nothing in this class resets it to
     * zero.
     */
    public int retryCount = 0;
    public String fromSource;

    public final String appPackage = "com.kexing.im";
    /**
     * Tracks which email check is in flight: 0 before any check, 1 for the address as typed, 2 for
     * the lowercased retry. Message 27 reads it to decide whether a retry is still allowed.
     */
    public int checkStep = 0;
    /**
     * When set, a successful connection posts connectRetryTask, which moves straight to the
     * secret-question request.
     */
    public boolean pendingConnect = false;
    /**
     * Set only when Next is clicked while the session is idle, so that a successful connection
     * goes on to the email check.
     */
    public boolean connecting = false;
    /**
     * User id returned by the email check and compared with the logged-in profile's id.
     */
    public long userId;

    /**
     * Passed to the client callbacks in onResume; all server results for this screen come back as
     * messages on it.
     */
    public Handler eventHandler = new SoftActivityHandler(this);

    /**
     * Holds the activity only through a SoftReference, so a queued message does not keep a
     * finished activity alive. handleMessage drops messages once the reference is cleared or the
     * activity is finishing.
     */
    public static class SoftActivityHandler extends Handler {
        public SoftReference activityRef;

        public SoftActivityHandler(ReSetSuperPasswordFirstActivity activity) {
            activityRef = new SoftReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final ReSetSuperPasswordFirstActivity activity = (ReSetSuperPasswordFirstActivity) activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            switch (msg.what) {
                // Message 16 always ends in the generic server error dialog, with no retry offer.
                case 16:
                    if (!activity.isFinishing()) {
                        if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                            activity.progressDialog.dismiss();
                        }
                        MessageDialog messageDialog = new MessageDialog(activity);
                        messageDialog.setTitle(Strings.serverErrorTitle);
                        messageDialog.showMessage(Strings.serverErrorMessage);
                        messageDialog.setExtraButton(Strings.okButton, null);
                        messageDialog.show();
                        Analytics2.logEvent(activity, "bind email", "忘记密码_下一步网络连接失败事件", null, 0);
                    }
                    break;
                // Message 19 goes through handleConnectFailure, so it counts toward the retry
                // limit.
                case 19:
                    activity.handleConnectFailure();
                    Analytics2.logEvent(activity, "bind email", "忘记密码_下一步网络连接失败事件", null, 0);
                    break;
                case 100000:
                    // Message 100000 carries a serialized connect indication, and a result of 0
                    // means the connection succeeded.
                    ClientConnectedIndication clientConnectedIndication = (ClientConnectedIndication) msg.getData().getSerializable("connect");

                    // Maps result 0 to 1 and every other result to 0, so only a failed connection
                    // enters the error branch below.
                    int havePassword = clientConnectedIndication.result == 0 ? 1 : 0;
                    if (havePassword == 0) {
                        Analytics2.logEvent(activity, "bind email", "忘记密码_下一步网络连接失败事件", null, 0);
                        // connection to the server failed
                        if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                            activity.progressDialog.dismiss();
                        }
                        MessageDialog messageDialog = new MessageDialog(activity);
                        messageDialog.setTitle(Strings.serverErrorTitle);
                        messageDialog.showMessage(Strings.serverErrorMessage);
                        messageDialog.setExtraButton(Strings.okButton, null);
                        messageDialog.show();
                    } else {
                        // Both flags are checked independently, so if both are set, the
                        // secret-question request and the email check both start.
                        if (activity.pendingConnect) {
                            activity.eventHandler.postDelayed(activity.connectRetryTask, 0);
                        }
                        if (activity.connecting) {
                            activity.sendEmailCheck();
                        }
                    }
                    break;
                // For message 100002, only error codes -99, -1 and -2 count as a connection
                // failure; any other code is ignored.
                case 100002:
                    Bundle bundleLogin = msg.getData();
                    int errorCodeLogin = bundleLogin.getInt("errorCode");
                    switch (errorCodeLogin) {
                        case -99:
                        case -1:
                        case -2:
                            activity.handleConnectFailure();
                            Analytics2.logEvent(activity, "bind email", "忘记密码_下一步网络连接失败事件", null, 0);
                            break;
                    }
                    break;
                // Message 27 is the email-check response: arg1 is 0 on success, and the bundle
                // carries the user id the address belongs to.
                case 27:
                    CMTracer.debugLog("SetAccountPasswordActivity", "logEmail WHAT_OnCheckActivaterUserResponse errorCode:" + msg.arg1, false);
                    boolean isSendEmailOk = msg.arg1 == 0;
                    if (isSendEmailOk) {
                        Bundle b = msg.getData();
                        activity.userId = b.getLong("userID");
                        UserProfile userProfile = activity.accountState.getMyProfile();

                        // The user id differs and the logged-in profile has a non-zero id, so the
                        // address may belong to another account. A profile id of 0 skips this test
                        // and goes straight to the question request.
                        if (userProfile.userId != activity.userId && 0 != userProfile.userId) {
                            // A second check with the lowercased address is only tried after the
                            // first check (step 1) and only when the server returned a real id.
                            // After step 2, a mismatch shows the email-mismatch dialog.
                            if (userProfile.userId != activity.userId && 0 != activity.userId && 1 == activity.checkStep) {
                                activity.sendEmailCheckAgain();
                            } else {
                                if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                                    activity.progressDialog.dismiss();
                                }
                                activity.showStepDialog(0);
                            }
                        } else {
                            // Saves the returned id in lastTimestamp, because
                            // requestSecretQuestions falls back to that field when the client has
                            // no user id.
                            activity.accountState.lastTimestamp = activity.userId;
                            activity.accountState.name = activity.emailAddress;

                            activity.requestSecretQuestions();
                        }
                    } else {
                        if (1 == activity.checkStep) {
                            activity.sendEmailCheckAgain();
                        } else {
                            if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                                activity.progressDialog.dismiss();
                            }
                            activity.showStepDialog(0);
                        }
                    }
                    break;
                // Message 5 comes from connectRetryTask and skips the email check, going straight
                // to the secret-question request.
                case 5:
                    if (activity.pendingConnect) {
                        activity.accountState.name = activity.emailAddress;
                        activity.requestSecretQuestions();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Chooses a dialog by code: 0 email mismatch, 10 forgot email, 4 notice, 5 retryable
     * connection failure, 6 final connection failure. Any other code shows nothing.
     */
    private void showStepDialog(int which) {
        if(!isFinishing()) {
            MessageDialog dialog = new MessageDialog(this);
            if (which == 0) {
                dialog.setTitle(Strings.emailMismatchTitle);
                dialog.showMessage(Strings.emailMismatchMessage);
                dialog.setExtraButton(Strings.okButton, null);
                dialog.show();
            } else if (which == 10) {
                dialog.setTitle(Strings.forgotEmailTitle);
                dialog.showMessage(Strings.forgotEmailMessage);
                dialog.setExtraButton(Strings.okButton, null);
                dialog.show();
            } else if (which == 4) {
                dialog.setTitle(Strings.noticeTitle);
                dialog.showMessage(Strings.noticeMessage);
                dialog.setExtraButton(Strings.okButton, null);
                dialog.show();
            } else if (which == 5) {
                dialog.setTitle(Strings.connectionFailedTitle);
                dialog.showMessage(Strings.connectionRetryMessage);
                // The OK button of dialog 5 reconnects with the loading dialog showing, which is
                // the path a retry takes.
                dialog.setExtraButton(Strings.okButton, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ReSetSuperPasswordFirstActivity.this.connectWithProgress();
                    }
                });
                dialog.show();
            } else if (which == 6) {
                // Both buttons of dialog 6 have null listeners, so they only close the dialog.
                dialog.setTitle(Strings.connectionFailedTitle);
                dialog.showMessage(Strings.connectionFailedMessage);
                dialog.setCancelButton(Strings.okButton, null);
                dialog.setConfirmButton(Strings.confirmButton, null);
                dialog.show();
            }
        }
    }

    // after more than two failed attempts the retry offer is replaced by a final failure dialog
    private void handleConnectFailure() {
        if(isFinishing()) {
            return;
        }

        if((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Worked example: the first and second failures leave retryCount at 1 and 2 and show
        // dialog 5. The third makes it 3, sets the session status to 4 and shows dialog 6.
        retryCount++;
        if(retryCount > 2) {
            AppSession.getInstance().userStatus = 4;
            showStepDialog(6);
        } else {
            showStepDialog(5);
        }
    }

    // sends message 5 so the handler requests the secret questions
    public Runnable connectRetryTask = new Runnable() {
        @Override
        public void run() {
            Message message = eventHandler.obtainMessage();
            message.what = 5;
            eventHandler.sendMessage(message);
        }
    };

    /**
     * Status 0 is the only value that makes Next connect before checking the email;
     * connectToServer and connectWithProgress set 3 and then 1.
     */
    private boolean isStateIdle() {
        return(accountState.userStatus == 0);
    }

    /**
     * Used on the first Next click when the session is idle; unlike connectWithProgress, it does
     * not show the loading dialog.
     */
    private void connectToServer() {
        AppSession.getInstance().userStatus = 3;
        int port = 12000;

        // Ping is called synchronously, and the best server and port it returns are what Connect
        // is given.
        PingRespond result = clientInstance.Ping(port);
        int indicate = result.errorCode;

        switch(indicate) {
            case 0:
                AppSession.getInstance().userStatus = 1;
                // The actual connect result comes back later as message 100000, not from this
                // call.
                clientInstance.Connect(result.bestServerPing, result.nPort);
                break;
            case -1:
            case -2:
                handleConnectFailure();
                break;
        }
    }

    /**
     * Called from the OK button of dialog 5; it shows the loading dialog, which the connect-result
     * handling or handleConnectFailure later dismisses.
     */
    private void connectWithProgress() {
        progressDialog.show();

        AppSession.getInstance().userStatus = 3;
        int port = 10000;

        PingRespond result = clientInstance.Ping(port);
        int indicate = result.errorCode;

        switch(indicate) {
            case 0:
                clientInstance.Connect(result.bestServerPing, result.nPort);
                AppSession.getInstance().userStatus = 1;
                break;
            case -1:
            case -2:
                // Puts the status back to 0 so the next Next click takes the idle path and tries
                // to connect again.
                AppSession.getInstance().userStatus = 0;
                handleConnectFailure();
                break;
        }
    }

    /**
     * First email check: sends the trimmed address with its case unchanged and sets checkStep to
     * 1, so message 27 allows one lowercased retry.
     */
    private void sendEmailCheck() {
        checkStep = 1;
        String deviceId = Jucore.getInstance().getClientInstance().GetDeviceID("", 0);
        String emailS = emailInput.getText().toString().trim();
        accountState.name = emailS;
        emailAddress = emailS;

        CMTracer.info("checkEmailUser", "logEmail emailS" + emailS);

        // The country code comes from the SIM country's phone code parsed with Integer.parseInt,
        // so a non-numeric code would throw NumberFormatException here. The reply arrives as
        // message 27.
        clientInstance.CheckActivaterUser(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), 1, Integer.parseInt(PhoneSmsUtil.getSimCountry(this).phoneCode), deviceId, appPackage, emailS);

        Analytics2.logEvent(this, "bind email", "忘记密码_下一步验证邮箱接口", null, 0);
    }

    /**
     * Second and last email check, with checkStep set to 2 so message 27 does not retry again.
     */
    private void sendEmailCheckAgain() {
        checkStep = 2;
        String deviceId = Jucore.getInstance().getClientInstance().GetDeviceID("", 0);
        // Lowercases the address; this is the only difference from sendEmailCheck apart from the
        // step number and logging.
        String emailS = emailInput.getText().toString().trim().toLowerCase();
        accountState.name = emailS;
        emailAddress = emailS;

        CMTracer.info("checkEmailUser", "logEmail check 2 emailS" + emailS);

        clientInstance.CheckActivaterUser(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), 1, Integer.parseInt(PhoneSmsUtil.getSimCountry(this).phoneCode), deviceId, appPackage, emailS);
    }

    /**
     * Flow on Next: drop fast repeat clicks, validate the format, compare with the bound email,
     * then either connect first or check the email directly.
     */
    private void onNextClicked() {
        if (ClickGuard.isFastClick()) {
            return;
        }

        emailAddress = emailInput.getText().toString().trim();

        if (!isValidEmail(emailAddress)) {
            ToastUtil.showToastRes(this, Strings.invalidEmail);
            Analytics2.logEvent(this, "bind email", "忘记密码_输入的邮箱无效", null, 0);
            return;
        }

        CMTracer.debugLog("SetAccountPasswordActivity", "logEmail begin click " + emailAddress, false);
        savedEmail = SettingDao.getStringSetting(AppPreferences.bindedEmailKey, this);
        if (!StringHelper.isEmpty(savedEmail)) {
            if (!emailAddress.equals(savedEmail)
                    && !emailAddress.toLowerCase().equals(savedEmail.toLowerCase())) {
                showStepDialog(0);
                return;
            }
        }

        // When idle, the email check is sent later from message 100000 once the connection
        // succeeds, because connecting is set here.
        if (isStateIdle()) {
            CMTracer.info("SetAccountPasswordActivity", "connectToServer");
            Log.e("hohe", "1");
            connecting = true;
            connectToServer();
        } else {
            // Already connected or connecting: the check goes out at once, and the loading dialog
            // stays up until a reply or an error dismisses it.
            progressDialog.show();
            sendEmailCheck();
        }
    }

    /**
     * Reads the shared session and, from its two flags, picks the hint and status texts. It must
     * run after initWidget, because it writes to views that initWidget looks up.
     */
    private void initData() {
        accountState = AppSession.getOrCreateInstance(this);
        userProfile = accountState.getMyProfile();

        // Four hint texts: modify or reset, each in a plain or a recover form. The recover form is
        // used when the super-password process is active or the session is searching.
        if (accountState.isNotificationOn) {
            if (SuperPasswordUtils.isSuperPasswordProcessActive() || accountState.isSearching) {
                hintView.setText(getResources().getString(Strings.modifyPasswordRecoverHint));
            } else {
                hintView.setText(getResources().getString(Strings.modifyPasswordHint));
            }
        } else {
            if (SuperPasswordUtils.isSuperPasswordProcessActive() || accountState.isSearching) {
                hintView.setText(getString(Strings.resetPasswordRecoverHint));
            } else {
                hintView.setText(getString(Strings.resetPasswordHint));
            }
        }

        getIntent().getLongExtra("kexinId", 0);
        getIntent().getLongExtra("userID", 0);

        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();

        CMTracer.debugLog("SetAccountPasswordActivity", "logEmail isInRecoverAccount:" + accountState.isSearching + " isInRecoverAccountModifySuperPwd:" + accountState.isNotificationOn, false);
        // In the recover flow, the secondary text and the forgot-email link are hidden.
        if (SuperPasswordUtils.isSuperPasswordProcessActive() || accountState.isSearching) {
            secondaryView.setVisibility(View.GONE);
            statusView.setText(getString(Strings.recoverAccountStatus));
            forgotPasswordView.setVisibility(View.GONE);
        } else {
            statusView.setText(getString(Strings.resetPasswordStatus));
        }
    }

    // listen for the secret question / GPS hint lookup result
    private void registerGpsHintReceiver() {
        PhoneUtils.registerNotExportedReceiver(this, gpsHintReceiver, new IntentFilter("ws.cysano.im.model.constant.GET.SECURE_QUESTION_GPS_HINT"));
    }

    /**
     * Registers the broadcast receiver and the client callback that feeds eventHandler; onPause
     * removes both, so the two methods must stay paired.
     */
    @Override
    public void onResume() {
        super.onResume();

        registerGpsHintReceiver();

        // Vault builds get the vault callback type, and other builds get the standard one; both
        // deliver to the same handler.
        if(PackageUtil.isVaultApp(this)) {
            MyVaultClientInstCallback vaultClientInstCallback = new MyVaultClientInstCallback(this);
            vaultClientInstCallback.registHandler(eventHandler);
            jucore.registInstCallback(vaultClientInstCallback);
        } else {
            MyClientInstCallback clientInstCallback = new MyClientInstCallback(this);
            clientInstCallback.registHandler(eventHandler);
            jucore.registInstCallback(clientInstCallback);
        }

        // Fetches the client instance again after the callback is registered, so later calls use
        // the current instance.
        clientInstance = jucore.getClientInstance();
    }

    private boolean isValidEmail(String email) {
        Pattern pattern = Pattern.compile("^[a-z0-9A-Z]([-|_.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$");
        return pattern.matcher(email).matches();
    }

    /**
     * Looks up the views, creates the loading dialog and reads the "from" extra. Views used later
     * by initData and the click handlers must be found here first.
     */
    private void initWidget() {
        titleView = (TextView) findViewById(ViewIds.titleText);
        emailInput = (EditText) findViewById(ViewIds.emailEdit);

        SoftKeyboardUtil.disableSoftInputOnFocus(this, passwordInput);
        SoftKeyboardUtil.disableSoftInputOnFocus(this, confirmInput);

        hintView = (TextView) findViewById(ViewIds.hintText);
        hintView.setText(Strings.resetPasswordHint);

        titleView.setText(Strings.resetPasswordTitle);

        findViewById(ViewIds.nextButton).setVisibility(View.VISIBLE);
        fromSource = getIntent().getStringExtra("from");
        CMTracer.debugLog("SetAccountPasswordActivity", "logEmail initWidget from:" + fromSource, false);

        // Created once here; later code only shows or dismisses it, and onDestroy dismisses it if
        // it is still showing.
        progressDialog = new LoadingDialog(this);
        progressDialog.setMessage(getString(Strings.loadingMessage));

        forgotPasswordView = (TextView) findViewById(ViewIds.forgotEmailText);
        forgotPasswordView.setOnClickListener(this);
        forgotPasswordView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        statusView = (TextView) findViewById(ViewIds.statusText);
        secondaryView = (TextView) findViewById(ViewIds.secondaryText);
    }

    //get securityquestions
    public final void requestSecretQuestions() {
        // The email is sent as an MD5 digest, not as plain text, and the result comes back through
        // gpsHintReceiver.
        progressDialog.show();
        String emailMd5 = clientInstance.MD5Digest(emailAddress);

        // A client user id of 0 means none is known, so the id saved from the email check in
        // message 27 is used instead.
        long userId = clientInstance.GetUserID();
        if (userId == 0) {
            userId = accountState.lastTimestamp;
        }
        CMTracer.info("getGpsHintAndQuestionByEmail", "logEmail emailMd5:" + emailMd5 + " userId:" + userId);
        clientInstance.getSecretQuestions(0, 11, emailMd5, userId);
    }

    // the question arrives as a double MD5 of its index
    public int getQuestionIndex(String questionStr) {
        // Tries indexes 0 to 19, hashing each index's decimal string twice. For example, index 3
        // matches when MD5(MD5("3")) equals the received string.
        for (int i = 0; i < 20; i++) {
            String md5 = clientInstance.MD5Digest("" + i);
            String m = clientInstance.MD5Digest(md5);
            if (m.equals(questionStr)) {
                return i;
            }

        }
        // A question that matches no index also gives 0, the same as index 0.
        return 0;
    }

    // handles the secret question / GPS hint lookup result
    public BroadcastReceiver gpsHintReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Checks the action again, because this receiver only handles the secret-question
            // lookup result.
            if ("ws.cysano.im.model.constant.GET.SECURE_QUESTION_GPS_HINT".equals(action)) {
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // A missing error code defaults to -1, which falls to the default case and does
                // nothing after the loading dialog is dismissed.
                int errorX = intent.getIntExtra("errCode", -1);

                CMTracer.debugLog("SetAccountPasswordActivity", "logEmail ACTION_GET_SECURE_QUESTION_GPS_HINT errorCode:" + errorX, false);
                switch(errorX) {
                    case 0:

                        String question = intent.getStringExtra("extra_question");
                        int questionIndex = getQuestionIndex(question);

                        // The question index is stored in the shared session so later screens can
                        // read it.
                        accountState.questionIndex = questionIndex;

                        CMTracer.debugLog("SetAccountPasswordActivity", "logEmail ACTION_GET_SECURE_QUESTION_GPS_HINT questionIndex:" + questionIndex, false);
                        // Saves the verified address under the linked-email setting before leaving
                        // this screen.
                        SettingDao.saveSetting(AppPreferences.linkEmailKey, emailAddress, ReSetSuperPasswordFirstActivity.this);

                        // The new-setup or recover flow goes to the second reset screen;
                        // otherwise, the GPS hint is decrypted and the geofence screen is opened.
                        if (SuperPasswordUtils.isNewSetSuperPasswordProcess() || accountState.isSearching) {
                            Intent stepSecondIntent = new Intent(ReSetSuperPasswordFirstActivity.this, ReSetSuperPasswordSecondActivity.class);
                            startActivityForResult(stepSecondIntent, 2);
                            Analytics2.logEvent(ReSetSuperPasswordFirstActivity.this, "bind email", "忘记密码_验证安全问题成功", null, 0);
                        } else {

                            String forgetPwdGpsHint = intent.getStringExtra("extra_gps_hint");
                            // The hint is URL-safe Base64 without line breaks and is AES-decrypted
                            // with the app key. The bytes become a String in the platform default
                            // charset.
                            forgetPwdGpsHint = new String(new AesCipher().decryptAes(Base64.decode(forgetPwdGpsHint, Base64.URL_SAFE | Base64.NO_WRAP), KexinApp.keyBytes));

                            accountState.gpsHint = forgetPwdGpsHint;
                            Intent intent2 = new Intent(ReSetSuperPasswordFirstActivity.this, SuperPasswordSetupGeoFenceChooseActivity.class);
                            intent2.putExtra("from", "resetpwd");
                            intent2.putExtra("gpshint", forgetPwdGpsHint);
                            intent2.putExtra("questionIndex", questionIndex);
                            // Both next screens use request code 2, so onActivityResult handles
                            // their results the same way.
                            startActivityForResult(intent2, 2);
                        }

                        break;
                    // Error 80854 reuses the email-mismatch dialog.
                    case 80854:
                        showStepDialog(0);
                        Analytics2.logEvent(ReSetSuperPasswordFirstActivity.this, "bind email", "忘记密码_这个邮箱没有与帐号绑定", null, 0);
                        break;
                    case 80857:
                        ToastUtil.showToast(ReSetSuperPasswordFirstActivity.this, "GPS question not Found");
                        Analytics2.logEvent(ReSetSuperPasswordFirstActivity.this, "bind email", "忘记密码_安全问题等信息不存在", null, 0);
                        break;
                    default:
                        break;
                }

            }
        }
    };

    /**
     * Only request code 2 is handled; any other code is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2: {
                // Success in the next screen is passed back to this screen's caller, and this
                // screen finishes. A cancelled result keeps the user here.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }

                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.nextButton) {
            onNextClicked();
        } else if (id == ViewIds.backButton) {
            finish();
        } else if (id == ViewIds.forgotEmailText) {
            showStepDialog(10);
        }

    }

    /**
     * Registers the Next and back listeners before initWidget, which registers the forgot-email
     * listener itself.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Layouts.resetSuperPasswordFirst);
        findViewById(ViewIds.nextButton).setOnClickListener(this);
        findViewById(ViewIds.backButton).setOnClickListener(this);

        initWidget();
        initData();
    }

    /**
     * Dismisses the loading dialog before the activity is destroyed, in case a request is still
     * pending.
     */
    @Override
    public void onDestroy() {
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onDestroy();
    }

    /**
     * Removes the client callback and the receiver registered in onResume. unregisterReceiver
     * throws IllegalArgumentException if the receiver was not registered.
     */
    @Override
    public void onPause() {
        super.onPause();

        jucore.unRegistInstCallback();

        unregisterReceiver(gpsHintReceiver);
    }
}
