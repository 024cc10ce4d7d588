/*
 * Handles the email-confirmation step of setting up or resetting a super password. onResume loads
 * the session and client handles, registers a receiver for three result actions and attaches a
 * Handler to the shared CountdownTimer; onPause detaches both, so each resume must register again.
 * A submit click starts the countdown and sends one of four requests, chosen by the "from" extra
 * and the new-process flag. A resend click asks the server whether setup or email confirmation is
 * done. On success, broadcasts re-encrypt a double-MD5 super password with an AES key, persist it
 * and open the success screen. Command data moves between screens as serialized objects stored
 * under "setSuperPasswordCmd" or "reSetSuperPasswordCmd".
 */
package ws.cysano.im.ui.my_account;

import app.session.CountdownTimer;
import app.session.SuperPasswordSetupTimer;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.crypto.AesCipher;
import app.crypto.KeyedAesCipher;
import crypto.AESKeyManager;

import app.data.Notifier;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import account.AccountDataCleaner;

import app.db2.SettingDao;
import app.db2.AppPreferences;
import app.db2.KexinUserDao;

import app.core2.ActivityStack;
import app.core2.AppSession;

import app.analytics.Analytics;
import app.crypto2.LocalKeyChain;
import app.dialog2.MessageDialog;
import app.profile.MediaRecord;
import ws.cysano.im.model.user.ReSetSuperPwdCmd;
import ws.cysano.im.model.user.SetupSuperPwdCmd;
import app.secretary.SecretaryAlarms;
import app.superpassword.SuperPasswordRequests;
import app.superpassword.SuperPasswordUtils;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.LoginSupport;
import app.util.PhoneSmsUtil;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.util.ToastUtil;
import app.config.AppPaths;
import app.config.AppRuntime;
import resources.ViewIds;
import resources.StringIds;
import resources.LayoutIds;

import app.storage.CloudFileReader;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.simple.JSONArray;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ResetSuperPasswordCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SetupSuperPasswordCmd;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.view.BaseActivity;

/*
 *  Resend button in configure super password dialog page
 */
public class EmailReceiveActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Shared singleton fetched in onResume. onPause calls setHandler(null) on it, so onPause
     * relies on onResume having run first.
     */
    public CountdownTimer countdownTimer;
    public TextView statusText;
    public Button submitButton;

    /**
     * Created lazily in initState and reused across resumes. Each receiver branch and onDestroy
     * dismiss it if it is showing.
     */
    public LoadingDialog progressDialog = null;

    /**
     * Set only by the resend button. A failed set or confirm broadcast shows an error dialog only
     * while this is true, and clears it, so one request yields at most one dialog.
     */
    public boolean emailRequested = false;
    /**
     * Value of the "from" extra. Equal to "ModifySuperPasswordConfirmEmailActivity" selects the
     * reset flows in onClick; any other value, including null, selects the first-time setup flows.
     */
    public String sourceActivity;
    /**
     * From the "exit" extra, default false. When true, setup success shows a toast instead of
     * opening SetSuperPasswordSuccessActivity.
     */
    public boolean exitAfterSave;
    /**
     * Re-read from settings on every resume. The new-process setup sends it with linkEmail, and
     * setup success stores it as the bound email.
     */
    public String linkedEmail;

    public Jucore jucore;
    public IClientInstance clientInstance;
    public AppSession accountData;
    public final int retryLimit = 4;

    /**
     * Runs from onResume, not onCreate, so extras and the linked email are re-read and the
     * receiver is registered again, matching the unregisterReceiver in onPause.
     */
    private void initState() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
        }
        jucore = Jucore.getInstance();
        accountData = AppSession.getInstance();
        sourceActivity = getIntent().getStringExtra("from");
        exitAfterSave = getIntent().getBooleanExtra("exit", false);
        clientInstance = jucore.getClientInstance();

        linkedEmail = SettingDao.getStringSetting(AppPreferences.linkEmailKey, this);

        registerReceivers();
    }

    private void registerReceivers() {
        // Holds exactly the three actions that resultReceiver tests. An action handled there must
        // also be added here, or it is never delivered.
        IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.CHECK.SET_SUPER_PASSWORD");
        intentFilter.addAction("ws.cysano.im.model.constant.RESET_SUPERPASSWORD");
        intentFilter.addAction("ws.cysano.im.model.constant.GET.CONFIRMED_EMAIL");

        // Paired with unregisterReceiver in onPause; the two calls must stay balanced across
        // resume and pause.
        PhoneUtils.registerNotExportedReceiver(this, resultReceiver, intentFilter);
    }

    private void bindViews() {
        statusText = (TextView) findViewById(ViewIds.statusTextId);
        submitButton = (Button) findViewById(ViewIds.submitButtonId);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(LayoutIds.emailReceiveLayout);
        findViewById(ViewIds.resendButtonId).setOnClickListener(this);
        findViewById(ViewIds.backButtonId).setOnClickListener(this);
        setTitleText(this.getString(StringIds.titleTextId));

        // Runs after setContentView, because findViewById needs the inflated layout.
        bindViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        initState();
        // The countdown may still be running from an earlier visit. Re-attaching the handler lets
        // its ticks update this screen.
        countdownTimer = CountdownTimer.getInstance();
        countdownTimer.setHandler(uiHandler);
        // There are three cases. If the timer is running with seconds left, for example 42, the
        // button is disabled, dimmed to alpha 100 and the text reads the 42-second countdown. If
        // it is running with 0 left, the text is hidden and the button enabled. If it is not
        // running, only the text is hidden.
        if (CountdownTimer.running) {
            int remaining = countdownTimer.getRemainingSeconds();
            if (remaining > 0) {
                submitButton.setEnabled(false);
                submitButton.getBackground().setAlpha(100);
                statusText.setText(getString(StringIds.countdownFormatId, String.valueOf(remaining)));
                // Returning here skips the final setVisibility(INVISIBLE), which keeps the
                // countdown text on screen.
                return;
            }
            statusText.setVisibility(View.INVISIBLE);
            submitButton.setEnabled(true);
            return;
        }
        statusText.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the handler stops the shared timer posting into a paused screen. The unregister
        // balances the registration in initState.
        countdownTimer.setHandler(null);
        unregisterReceiver(resultReceiver);
    }

    @Override
    public void onDestroy() {
        // Dismissing before super.onDestroy keeps the dialog window, which belongs to this
        // activity, from outliving it.
        Dialog dialog = progressDialog;
        if (dialog != null && dialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Created while the activity is constructed on the main thread, so messages run there and may
     * touch views. Message 60 shows msg.arg1 as remaining seconds. Message 50 hides the text and
     * restores the button to full alpha 255. Message 30 finishes with RESULT_OK. Message 29
     * dismisses the progress dialog.
     */
    public Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 60: {
                    statusText.setText(getString(StringIds.countdownFormatId, msg.arg1 + ""));
                    break;
                }
                case 50: {
                    statusText.setVisibility(View.INVISIBLE);
                    submitButton.setEnabled(true);
                    submitButton.getBackground().setAlpha(255);
                    break;
                }
                case 30: {
                    setResult(RESULT_OK);
                    finish();
                    break;
                }
                case 29: {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Both timers start only when arg1 is 0; any other value just dismisses the
                    // dialog.
                    if (msg.arg1 == 0) {
                        SuperPasswordSetupTimer.getInstance().start();
                        countdownTimer.start();
                    }
                }
            }
        }
    };

    /**
     * Every branch first dismisses the progress dialog. errCode defaults to -1 when the extra is
     * missing, so an intent without it counts as a failure.
     */
    public BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ws.cysano.im.model.constant.CHECK.SET_SUPER_PASSWORD".equals(intent.getAction())) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                int errCode = intent.getIntExtra("errCode", -1);
                // On setup success it schedules the notice, marks the current user record as
                // "main", records that a super password exists, saves the linked email as bound,
                // clears the stored in-progress password and the setting-in-progress flag.
                if(errCode == 0){
                    SecretaryAlarms.scheduleNetworkNotice(EmailReceiveActivity.this);
                    MediaRecord newUser = AppSession.getInstance()
                            .getCurrentUser();
                    newUser.mimeType = "main";
                    KexinUserDao.updateKexinUser(newUser, context);

                    SettingDao.saveBooleanSetting(AppPreferences.hasSuperPasswordKey,
                            true, context);
                    SettingDao.saveSetting(AppPreferences.bindedEmailKey,
                            linkedEmail, context);
                    SettingDao.saveSetting(AppPreferences.passwordOnSettingSuperPasswordKey, null,
                            context);
                    SettingDao.saveBooleanSetting(AppPreferences.isSettingSuperPasswordKey, false,
                            context);
                    // Reads the saved setup command, encrypts its double-MD5 super password with
                    // this user's AES-128 key from LocalKeyChain, and stores the Base64 result on
                    // the current user's record. The command must have been written under
                    // "setSuperPasswordCmd" beforehand, because its field is read without a null
                    // check.
                    KeyedAesCipher aesCrypt = new KeyedAesCipher();
                    byte[] aesKey = new LocalKeyChain().getAes128KeyById(AppSession.getInstance().getCurrentUserId());
                    SetupSuperPwdCmd superPasswordCommand = (SetupSuperPwdCmd) LoginSupport.readSerializedObject(EmailReceiveActivity.this, "setSuperPasswordCmd");
                    String doubleMd5Superpassword = superPasswordCommand.doubleMd5Superpassword;
                    String doubleMd5SuperpasswordEncrypt = aesCrypt.encryptBase64Text(
                            doubleMd5Superpassword, aesKey);
                    KexinUserDao.updateEncryptMainKey(AppSession.getInstance().getCurrentUser().recordId, EmailReceiveActivity.this, doubleMd5SuperpasswordEncrypt);
                    if (!exitAfterSave) {
                        Intent intent2 = new Intent();
                        intent2.setClass(EmailReceiveActivity.this, SetSuperPasswordSuccessActivity.class);
                        startActivity(intent2);
                    } else {
                        Toast.makeText(EmailReceiveActivity.this, StringIds.savedToastId,
                                Toast.LENGTH_SHORT).show();
                    }

                    // setResult must come before finish so the caller receives RESULT_OK.
                    EmailReceiveActivity.this.setResult(RESULT_OK);
                    FileUtils.refreshAccount(EmailReceiveActivity.this);
                    Analytics.logEvent(EmailReceiveActivity.this,
                            "bind email",
                            "绑定邮箱成功",
                            null, 0);
                    finish();
                } else {
                    // A failure reaches the user only when the resend button started the check;
                    // otherwise the broadcast just dismisses the dialog.
                    if (emailRequested) {
                        emailRequested = false;
                        showErrorDialog(5);
                    }
                }
            } else if ("ws.cysano.im.model.constant.RESET_SUPERPASSWORD".equals(intent
                    .getAction())) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                int errCode = intent.getIntExtra("errCode", -1);

                // Only errCode 80865 produces feedback, the toast from showErrorDialog(4). Every
                // other result only closes the dialog.
                if (errCode == 80865) {
                    showErrorDialog(4);
                }

            } else if ("ws.cysano.im.model.constant.GET.CONFIRMED_EMAIL".equals(intent
                    .getAction())) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                int errCode = intent.getIntExtra("errCode", -1);
                // completeSetupAndFinish calls finish(), but finish does not stop execution, so
                // refreshAccount still runs afterward, even on the logout path.
                if (errCode == 0) {
                    completeSetupAndFinish(context);
                    FileUtils.refreshAccount(EmailReceiveActivity.this);
                } else {
                    if (emailRequested) {
                        emailRequested = false;
                        showErrorDialog(5);
                    }
                }
            }
        }
    };

    /**
     * The argument is a local selector, not a server code. Value 5 shows a titled message with a
     * confirm button. Value 2 shows the resource title and message with an OK button. Value 4
     * shows only a toast. Any other value builds a dialog that is never shown.
     */
    private void showErrorDialog(int errCode) {
        MessageDialog dialog = new MessageDialog(this);
        switch (errCode) {
            case 5: {
                dialog.showTitleText(getString(StringIds.dialogTitleId));
                dialog.showMessageText(getString(StringIds.dialogMessageId));
                dialog.setExtraButton(StringIds.confirmButtonId, null);
                dialog.show();
                break;
            }
            case 2: {
                dialog.setTitle(StringIds.titleId);
                dialog.showMessage(StringIds.messageId);
                dialog.setExtraButton(StringIds.okButtonId, null);
                dialog.show();
                break;
            }
            case 4: {
                ToastUtil.showToast(this, "supperpassword change blocked");
                break;
            }
        }
    }

    /**
     * Set by generateAndSaveKeys or deriveCookieKeys and appended as the last segment of
     * secureCookie. If neither ran in this call it keeps an earlier value, or null, which string
     * concatenation writes as the text "null".
     */
    public String encodedSalt;
    /**
     * Computed alongside encodedSalt, but from the secondary key inputs.
     */
    public String encodedKeyHash;

    /**
     * Logs the account out. It cancels notifications, clears this user's stored data, disconnects
     * the client, resets the session flags, zeroes the stored currentUserId, closes tracked
     * activities and opens SignInActivity.
     */
    private void shutdownApp() {
        CMTracer.info("appStatus", "logout");
        NotificationManager notificationManager = GenericService.notificationManager;
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
        // Must run before currentUserId is set to 0 and the session is reset, because it uses the
        // current user's id.
        AccountDataCleaner.clear(accountData.getCurrentUserId());
        new Notifier().notifyChange();
        jucore = Jucore.getInstance();
        FirebaseCrashlytics.getInstance().log("ModifySuperPasswordConfirmEmailActivity Disconnect");
        jucore.getClientInstance().Disconnect();
        AppSession session = accountData;
        session.userStatus = 0;
        session.isLoggedIn = false;
        session.isConnected = false;
        session.isSyncing = false;
        session.isUnlocked = false;
        session.setActive(false);
        AppPreferences.putInt2("currentUserId", 0, this);
        ActivityStack.getInstance().finishAll();
        startActivity(new Intent(this, SignInActivity.class));
    }

    /**
     * Queries the server for setup status using the client's device id, user id and login token.
     * onClick shows the progress dialog just before calling this.
     */
    private void checkPasswordSetup() {
        CMTracer.debugLog("EmailReceiveActivity", "begin checkPasswordSetup ", false);

        String deviceId = clientInstance.CopyDeviceID();
        long userId = clientInstance.GetUserID();
        String token = clientInstance.GetLoginToken();

        clientInstance.CheckSuperPasswordSetup(
                0, 6, token, deviceId, userId);
    }

    /**
     * Encrypts the saved reset command's new double-MD5 password with this user's AES-128 key and
     * writes it to the current user's record. If the command cannot be read, it only logs and
     * nothing is stored.
     */
    public void applySavedResetPassword() {
        ReSetSuperPwdCmd resetSuperPasswordCmd = (ReSetSuperPwdCmd) LoginSupport.readSerializedObject(
                this, "reSetSuperPasswordCmd");

        if (resetSuperPasswordCmd == null) {
            CMTracer.error("EmailReceiveActivity", "Deserialization ReSetSuperPwdCmd error");
        } else {
            KeyedAesCipher aesCrypt = new KeyedAesCipher();
            byte[] aesKey = new LocalKeyChain().getAes128KeyById(AppSession.getInstance().getCurrentUserId());
            String doubleMd5Superpassword = resetSuperPasswordCmd.newDoubleMd5Superpassword;
            String doubleMd5SuperpasswordEncrypt = aesCrypt.encryptBase64Text(
                    doubleMd5Superpassword, aesKey);
            KexinUserDao.updateEncryptMainKey(AppSession.getInstance().getCurrentUser().recordId, this, doubleMd5SuperpasswordEncrypt);
            CMTracer.info("protected", "has protected");
        }
    }

    /**
     * Takes the generate path when no encrypted main-key row exists, the session is muted, or auto
     * sync is off. That path recovers the AES key from the row, encrypts the new double-MD5
     * password with it and saves it. Otherwise applySavedResetPassword updates the record. Both
     * paths end on the success screen with RESULT_OK, except the null-key logout.
     */
    public void completeSetupAndFinish(Context context) {
        byte[] aesKey = null;

        // update database
        SettingDao.saveBooleanSetting(AppPreferences.isReSettingSuperPasswordKey, false, context);
        Intent intent = new Intent();
        // The "modifypwd" origin is passed to the success screen only when the session is neither
        // searching nor busy.
        if (!accountData.isSearching && !accountData.isBusy) {
            intent.putExtra("from", "modifypwd");
        }
        KeyedAesCipher aesCrypt = new KeyedAesCipher();
        String encryptedMainkeyPassword = KexinUserDao.getMainEncryptKeyRow(EmailReceiveActivity.this);
        if (!StringHelper.hasValue(encryptedMainkeyPassword)
                || accountData.isMuted
                || accountData.isAutoSync == false) {
            // generate
            String doubleMd5Superpassword;
            String doubleMd5SuperpasswordEncrypt;
            ReSetSuperPwdCmd resetSuperPasswordCmd = (ReSetSuperPwdCmd) LoginSupport.readSerializedObject(
                    this, "reSetSuperPasswordCmd");
            // Without a saved reset command, the row is decrypted using userName, and the new
            // value is the double MD5 of the session description. With a command, its old
            // double-MD5 password decrypts the row and its new one is stored.
            if (resetSuperPasswordCmd == null) {
                aesKey = aesCrypt.decryptBase64Text(accountData.userName,
                        encryptedMainkeyPassword);
                doubleMd5Superpassword = clientInstance.MD5Digest(clientInstance.MD5Digest(accountData.description));
            } else {
                aesKey = aesCrypt.decryptBase64Text(resetSuperPasswordCmd.oldDoubleMd5Superpassword,
                        encryptedMainkeyPassword);
                doubleMd5Superpassword = resetSuperPasswordCmd.newDoubleMd5Superpassword;
            }
            // A key that cannot be decrypted while not searching logs an error event and logs the
            // user out. The return skips the success screen.
            if (aesKey == null && accountData.isSearching == false) {
                Analytics.logEvent(EmailReceiveActivity.this, "error", "Mainkey_Null_Error",
                        "EmailReceive", 0);
                CMTracer
                        .info("EmailReceiveActivity", "mainkey null . inRecoverAccount = " + accountData.isBusy);
                shutdownApp();
                return;
            } else {
                // In the new setup process, the description-based password is also saved,
                // encrypted with the recovered key.
                if (SuperPasswordUtils.isNewSetSuperPasswordProcess()) {
                    SuperPasswordUtils.saveEncryptedPassword(this, accountData.description, aesKey);
                }

                doubleMd5SuperpasswordEncrypt = aesCrypt.encryptBase64Text(doubleMd5Superpassword, aesKey);
                KexinUserDao.updateMainEncryptKey(EmailReceiveActivity.this,
                        doubleMd5SuperpasswordEncrypt);
            }
        } else {
            // update
            applySavedResetPassword();
        }
        intent.setClass(EmailReceiveActivity.this, SetSuperPasswordSuccessActivity.class);
        startActivity(intent);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Copies the saved reset command into a ResetSuperPasswordCmd, adding the current device id,
     * local IP, noCode "0" and radius 1, and sends it. If the command is missing it only logs,
     * while the countdown started in onClick keeps running.
     */
    public final void sendResetSuperPassword() {
        ReSetSuperPwdCmd resetSuperPasswordCmd = (ReSetSuperPwdCmd) LoginSupport.readSerializedObject(
                this, "reSetSuperPasswordCmd");

        if (resetSuperPasswordCmd == null) {
            CMTracer.error("EmailReceiveActivity", "Deserialization ReSetSuperPwdCmd error");
        } else {
            ResetSuperPasswordCmd cmd = new ResetSuperPasswordCmd();
            cmd.deviceId = clientInstance.CopyDeviceID();
            cmd.userId = resetSuperPasswordCmd.userId;
            cmd.noCode = "0";
            cmd.json = resetSuperPasswordCmd.json;
            cmd.clientIp = jucore.getSystemContext().getLocalIpAddress();
            cmd.oldPasswordToken = resetSuperPasswordCmd.oldPasswordToken;
            cmd.latitude = resetSuperPasswordCmd.latitude;
            cmd.longitude = resetSuperPasswordCmd.longitude;
            cmd.radius = 1;
            cmd.gpsHint = resetSuperPasswordCmd.gpsHint;

            try {
                cmd.secureCookie = resetSuperPasswordCmd.secureCookie;
            } catch (Exception e) {
                e.printStackTrace();
            }

            cmd.passwordToken = resetSuperPasswordCmd.passwordToken;
            cmd.secureQAs = resetSuperPasswordCmd.secureQAs;
            clientInstance.ResetSuperPassword(0, 9, cmd, 0);
        }
    }

    /**
     * Builds a reset request from the session rather than a saved command. It picks or creates
     * cookie keys by checksum, builds secureCookie, saves a ReSetSuperPwdCmd under
     * "reSetSuperPasswordCmd" for later screens, stores the cookie, then sends a "forgetPassword"
     * REST call.
     */
    public final void sendRewrittenResetPassword() {
        CMTracer.debugLog("EmailReceiveActivity", "logEmail resetSupperPasswordRewrite ", false);
        ResetSuperPasswordCmd cmd = new ResetSuperPasswordCmd();

        // The first value is three MD5 passes over the description and the second is two. The
        // two-pass value is what completeSetupAndFinish later uses, through the saved command, to
        // decrypt the main-key row.
        String doubleMd5Password = clientInstance.MD5Digest(clientInstance.MD5Digest(clientInstance.MD5Digest(accountData.description)));
        String doubleMd5OldPassword = clientInstance.MD5Digest(clientInstance.MD5Digest(accountData.description));
        cmd.deviceId = clientInstance.GetDeviceID(null, 0);
        cmd.userId = accountData.timestamp;
        cmd.noCode = "0";
        // utf-8 is a required Java charset, so the catch does not run in practice. If it did,
        // json, passwordToken and secureQAs would stay unset.
        try {
            String jsonStr = buildEmailJson();
            String jsonEncoded = URLEncoder.encode(jsonStr, "utf-8");

            String tempSecureQAs = buildSecurityQuestionsJson();
            String tempPasswordToken = doubleMd5Password;
            String tempPasswordTokenEncoded = URLEncoder.encode(tempPasswordToken, "utf-8");
            String tempSecureQAsEncoded = URLEncoder.encode(tempSecureQAs, "utf-8");
            cmd.secureQAs = tempSecureQAsEncoded;
            cmd.json = jsonEncoded;
            cmd.passwordToken = tempPasswordTokenEncoded;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        cmd.clientIp = jucore.getSystemContext().getLocalIpAddress();
        cmd.oldPasswordToken = clientInstance
                .MD5Digest(accountData.userName);

        // When checksum is "version2", keys are derived from the session's existing sessionKey.
        // When it is "version1", three tags mean fresh keys are generated, and six mean sessionKey
        // is restored from the tags first. Any other checksum or tag count leaves encodedSalt
        // untouched.
        if ("version2".equals(accountData.checksum)) {
            // use the ones stored in the session
            LocalKeyChain localKeyChain = new LocalKeyChain();
            deriveCookieKeys(accountData, cmd, localKeyChain);
        } else if ("version1".equals(accountData.checksum)) {
            // check to see if the session variable has keys
            LocalKeyChain localKeyChain = new LocalKeyChain();
            if ((accountData.tags != null) && (accountData.tags.length == 3)) {
                // generate the keys
                // use the keys
                generateAndSaveKeys(accountData, cmd, localKeyChain);
            } else if ((accountData.tags != null) && (accountData.tags.length == 6)) {
                restoreKeysFromCookie(accountData, accountData.tags, localKeyChain);
                deriveCookieKeys(accountData, cmd, localKeyChain);
            }
        }

        try {
            // The old double-MD5 password is encrypted with the app-wide KexinApp.keyBytes. Base64
            // flag 10 is URL_SAFE|NO_WRAP, so the text has no '+', '/' or line breaks to clash
            // with the dot-separated cookie.
            AesCipher scrambler = new AesCipher();
            byte[] scrambled = scrambler.encryptAesWithIv(doubleMd5OldPassword.getBytes(),
                    KexinApp.keyBytes);
            // The cookie takes the form
            // "version2.100.<scrambled>.algver1.<sessionId>.<encodedSalt>". It stays unset if
            // encryption throws.
            cmd.secureCookie = "version2.100." + android.util.Base64.encodeToString(scrambled, 10) + ".algver1."
                    + accountData.sessionId + "." + encodedSalt;
        } catch (Exception e) {
            e.printStackTrace();
        }
        clientInstance.GetClientCoreVersion();

        CMTracer.info("reSetupSuperPassword", "resetSupperPasswordRewrite deviceId=" + cmd.deviceId
        + ", userId=" + cmd.userId + ", json=" + cmd.json + ", gpsHint=" + cmd.gpsHint);
        // The assignment inside the argument list also stores the cookie in accountData.signature.
        // The saved userId is what checkEmailConfirmed later reads.
        ReSetSuperPwdCmd setSuperPasswordCmd = new ReSetSuperPwdCmd(cmd.userId,
                cmd.json, cmd.oldPasswordToken, cmd.gpsHint, accountData.signature = cmd.secureCookie,
                cmd.passwordToken, cmd.secureQAs, cmd.latitude, cmd.longitude,
                accountData.userName, doubleMd5OldPassword);
        LoginSupport.writeSerializedObject(this, "reSetSuperPasswordCmd",
                setSuperPasswordCmd);

        LoginSupport.writeSecureString(this, cmd.secureCookie);
        String myvars = buildResetParams(cmd);
        clientInstance.CommonRestCall(0, 31, myvars, "forgetPassword", cmd.userId);
    }

    /**
     * ClickGuard drops rapid repeat taps. Submit disables and dims the button, shows the status
     * text, starts the countdown once and sends a request. Resend marks emailRequested and queries
     * status. Back just finishes.
     */
    @Override
    public void onClick(View v) {
        if (ClickGuard.isFastClick()) return;

        int id = v.getId();
        if (id == ViewIds.backButtonId) {
            finish();
        } else if (id == ViewIds.submitButtonId) {
            submitButton.setEnabled(false);
            submitButton.getBackground().setAlpha(100);
            statusText.setVisibility(View.VISIBLE);
            // The static running flag keeps a second submit from restarting a countdown that is
            // already running.
            if (!CountdownTimer.running) {
                countdownTimer.start();
                CountdownTimer.running = true;
            }
            // In the reset flow, the new process or a searching session sends the session-built
            // request, and otherwise the saved command. In the setup flow, the new process links
            // the email, and otherwise the saved setup command is sent.
            if ("ModifySuperPasswordConfirmEmailActivity".equals(sourceActivity)) {
                if (SuperPasswordUtils.isNewSetSuperPasswordProcess()
                        || accountData.isSearching) {
                    sendRewrittenResetPassword();
                } else {
                    sendResetSuperPassword();
                }
            } else {
                if (SuperPasswordUtils.isNewSetSuperPasswordProcess()) {
                    SuperPasswordRequests.linkEmail(clientInstance, jucore,
                            this, linkedEmail);
                } else {
                    sendSetSuperPassword();
                }
            }
        } else if (id == ViewIds.resendButtonId) {
            emailRequested = true;
            if ("ModifySuperPasswordConfirmEmailActivity".equals(sourceActivity)) {
                checkEmailConfirmed();
            } else {
                // The progress dialog is shown only in the setup branch; the reset branch queries
                // without it.
                progressDialog.show();
                checkPasswordSetup();
            }
        }
    }

    /**
     * Mirrors sendResetSuperPassword for first-time setup, but takes user id and login token live
     * from the client instead of the saved command. A missing command is only logged.
     */
    public final void sendSetSuperPassword() {
        SetupSuperPwdCmd setupSaveCmd = (SetupSuperPwdCmd) LoginSupport.readSerializedObject(this, "setSuperPasswordCmd");

        if (setupSaveCmd == null) {
            CMTracer.error("EmailReceiveActivity", "Deserialization setupSaveCmd error");
        } else {
            SetupSuperPasswordCmd cmd = new SetupSuperPasswordCmd();
            cmd.deviceId = clientInstance.CopyDeviceID();
            cmd.userId = clientInstance.GetUserID();
            cmd.token = clientInstance.GetLoginToken();
            cmd.noCode = "0";
            cmd.json = setupSaveCmd.json;
            cmd.latitude = setupSaveCmd.latitude;
            cmd.longitude = setupSaveCmd.longitude;
            cmd.radius = 1;
            cmd.gpsHint = setupSaveCmd.gpsHint;
            cmd.clientIP = jucore.getSystemContext().getLocalIpAddress();

            try {
                cmd.secureCookie = setupSaveCmd.secureCookie;
            } catch (Exception e) {
                e.printStackTrace();
            }

            cmd.passwordToken = setupSaveCmd.passwordToken;
            cmd.secureQAs = setupSaveCmd.secureQAs;
            clientInstance.SetupSuperPassword(
                    0, 4, cmd, 0);
        }
    }

    /**
     * The user id comes from the saved reset command, falling back to the session timestamp. That
     * is the same value sendRewrittenResetPassword puts in its command, so both paths query the
     * same id.
     */
    public final void checkEmailConfirmed() {
        String deviceId = clientInstance.CopyDeviceID();
        long userId;
        ReSetSuperPwdCmd setupSaveCmd = (ReSetSuperPwdCmd) LoginSupport.readSerializedObject(this, "reSetSuperPasswordCmd");
        if (setupSaveCmd == null) {
            userId = AppSession.getInstance().timestamp;
        } else {
            userId = setupSaveCmd.userId;
        }
        clientInstance.checkEmailConfirmed(
                0, 12, deviceId,
                userId);
    }

    /**
     * Integer.parseInt runs outside the try, so a non-numeric SIM phone code throws from this
     * method. Failures inside the try return null. For example, region "CN" with phone code "86"
     * gives Language 1 and CountryCode 86.
     */
    public final String buildEmailJson() {
        String language = getResources().getConfiguration().locale.getCountry();

        int countryCode = Integer.parseInt(PhoneSmsUtil.getSimCountry(this).phoneCode);
        long clientVersion = clientInstance.GetClientCoreVersion();

        String email = accountData.name;
        String emailEncrypt = clientInstance.Encrypt(email);

        CMTracer.info("resetsuperpassword---email", emailEncrypt);
        String emailMd5 = clientInstance.MD5Digest(email);

        int lang = 0;
        // getCountry returns the region, so the comparison is against the country code, ignoring
        // case, not the language.
        if (language.equalsIgnoreCase("CN")) {
            lang = 1;
        } else {
            lang = 0;
        }

        try {
            JSONObject json = new JSONObject();

            URLEncoder.encode(emailEncrypt, "utf-8");

            json.put("Email", email);

            json.put("EmailEncrypt", emailEncrypt);

            json.put("EmailMd5", emailMd5);

            json.put("Language", lang); // CN 1; others 0

            json.put("CountryCode", countryCode);

            json.put("ClientVersion", clientVersion);
            Log.i("JsonString :", json.toString());
            return json.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns a one-element array, [{"q": md5(md5(email)), "a": md5(md5(phoneNumber))}], or null
     * if building it throws.
     */
    public final String buildSecurityQuestionsJson() {
        KexinApp application = (KexinApp) getApplication();
        try {
            org.json.simple.JSONObject jsonObject = new org.json.simple.JSONObject();
            String qEmail = clientInstance.MD5Digest(clientInstance.MD5Digest(accountData.email));
            jsonObject.put("q", qEmail);
            String aPhone = clientInstance.MD5Digest(clientInstance.MD5Digest(accountData.phoneNumber));
            jsonObject.put("a", aPhone);
            List<org.json.simple.JSONObject> jsonData = new ArrayList<org.json.simple.JSONObject>();
            jsonData.add(jsonObject);
            JSONArray result = new JSONArray();
            result.addAll(jsonData);
            return result.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Every pair starts with '&', including the first, and values are appended as given. The
     * caller URL-encodes json, passwordToken and secureQAs; the other fields are sent raw, and a
     * null field becomes the text "null".
     */
    public final String buildResetParams(ResetSuperPasswordCmd cmd) {
        StringBuffer sMB = new StringBuffer();
        sMB.append("&deviceId=" + cmd.deviceId);
        sMB.append("&userId=" + cmd.userId);
        sMB.append("&noCode=" + cmd.noCode);
        sMB.append("&json=" + cmd.json);
        sMB.append("&clientIp=" + cmd.clientIp);
        sMB.append("&oldPasswordToken=" + cmd.oldPasswordToken);
        sMB.append("&secureCookie=" + cmd.secureCookie);
        sMB.append("&passwordToken=" + cmd.passwordToken);
        sMB.append("&secureQAs=" + cmd.secureQAs);
        sMB.append("&apiVersion=1");

        return sMB.toString();
    }

    /**
     * Sets sessionId from one tag and derives a 256-bit PBKDF2 key from userName, salted with
     * sessionId plus primaryKey and given primaryPort. It then URL-safe Base64 decodes another tag
     * and AES-decrypts it into sessionKey. deriveCookieKeys needs both values, so this must run
     * first.
     */
    public final void restoreKeysFromCookie(AppSession accountData2,
                                       String[] extractedTags,
                                       LocalKeyChain localKeyChain) {
        accountData2.sessionId = extractedTags[AppRuntime.statusFailed];
        String clearText = accountData2.sessionId
            + accountData2.primaryKey;
        byte[] key = localKeyChain.pbkdf2Bytes(accountData2.userName,
            clearText.getBytes(),
            accountData2.primaryPort,
            256);
        byte[] encrypted = android.util.Base64.decode(extractedTags[AppRuntime.statusDone], 10);
        accountData2.sessionKey = new AesCipher().decryptAes(
            encrypted, key);
    }

    /**
     * Creates a 128-bit base key and a random 16-character sessionId, then wraps the base key
     * twice. The primary derivation from the double-MD5 password gives encodedSalt, and the
     * secondary one from fallbackKey, an MD5 of five profile fields, gives encodedKeyHash.
     */
    public final void generateAndSaveKeys(AppSession accountData2,
                                     ResetSuperPasswordCmd cmd,
                                     LocalKeyChain localKeyChain) {
        AESKeyManager keyMan = new AESKeyManager();
        byte[] baseKey = keyMan.generateKey128();
        accountData2.sessionId = StringHelper.randomString(16);

        byte[] key1 = null;

        String md5SuperPassword = clientInstance.MD5Digest(clientInstance
            .MD5Digest(accountData2.description));

        String clearText = accountData2.sessionId
            + accountData2.primaryKey;
        key1 = localKeyChain.pbkdf2Bytes(md5SuperPassword,
            clearText.getBytes(),
            accountData2.primaryPort,
            256);
        byte[] encKey = new AesCipher().encryptAesWithIv(
            baseKey, key1);
        encodedSalt = android.util.Base64.encodeToString(encKey, 10);

        accountData2.fallbackKey = clientInstance
            .MD5Digest(accountData2.name + "_"
                + accountData2.gender + "_"
                + accountData2.level + "_"
                + accountData2.email + "_"
                + accountData2.phoneNumber);

        String cipherText = accountData2.fallbackKey;
        clearText = accountData2.sessionId
            + accountData2.secondaryKey;
        key1 = localKeyChain.pbkdf2Bytes(cipherText,
            clearText.getBytes(),
            accountData2.secondaryPort,
            256);
        encKey = new AesCipher().encryptAesWithIv(baseKey,
            key1);
        encodedKeyHash = android.util.Base64.encodeToString(encKey, 10);

        // A fresh 256-bit key, wrapped under a key derived from the base key's Base64 text, is
        // written to keys.txt. A write failure is only logged.
        String sessionKeyData = null;
        byte[] sessionKey = keyMan.generateKey256();

        // Flag 2 is NO_WRAP with the standard alphabet, unlike the URL-safe flag 10 used for the
        // cookie parts.
        clearText = android.util.Base64.encodeToString(baseKey, 2);
        key1 = localKeyChain.pbkdf2Bytes(clearText,
            (accountData2.sessionId + accountData2.tertiaryKey).getBytes(),
            accountData2.tertiaryPort, 256);
        sessionKeyData = android.util.Base64.encodeToString(new AesCipher()
                .encryptAes(sessionKey, key1), 2);
        CloudFileReader ios = new CloudFileReader();
        try {
            ios.writeFile(AppPaths.keyFileDir, "keys.txt", sessionKeyData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the existing sessionKey twice. The double-MD5-password derivation gives encodedSalt.
     * The fallbackKey gives encodedKeyHash; here it is name, latitude, longitude, email and phone
     * joined by "_", unhashed. sessionId and sessionKey must already be set.
     */
    public final void deriveCookieKeys(AppSession accountData2,
                                  ResetSuperPasswordCmd cmd, LocalKeyChain localKeyChain) {
        String md5SuperPassword = clientInstance.MD5Digest(clientInstance
            .MD5Digest(accountData2.description));

        byte[] key = localKeyChain.pbkdf2Bytes(md5SuperPassword,
                (accountData2.sessionId + accountData2.primaryKey).getBytes(),
                accountData2.primaryPort,
                256);
        byte[] encKey = new AesCipher().encryptAesWithIv(
                accountData2.sessionKey, key);
        encodedSalt = android.util.Base64
                .encodeToString(encKey, 10);

        accountData2.fallbackKey = accountData2.name + "_"
                + cmd.latitude + "_" + cmd.longitude + "_"
                + accountData2.email + "_" + accountData2.phoneNumber;

        key = localKeyChain.pbkdf2Bytes(accountData2.fallbackKey,
                (accountData2.sessionId + accountData2.secondaryKey).getBytes(),
                accountData2.secondaryPort, 256);
        encKey = new AesCipher().encryptAesWithIv(accountData2.sessionKey, key);
        encodedKeyHash = android.util.Base64.encodeToString(encKey, 10);
    }
}
