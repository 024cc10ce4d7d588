/*
 * Runs the screen that waits for the user to confirm a linked email during a super-password reset,
 * and then either finishes the reset or cancels it. onCreate lays out the views and calls
 * initData, which shows the stored email, picks recovery or normal wording, and either connects to
 * the server or starts ResetPasswordQueryTimer. Requests to the client instance return
 * asynchronously: connect results come to connectHandler, and confirmation or cancel results come
 * as broadcasts to emailReceiver. Boolean flags record why a connect or check was started, so the
 * matching callback knows what to do next. onResume registers the receiver and callback, and
 * onPause removes them.
 */
package ws.cysano.im.ui.my_account;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.analytics.Analytics2;
import app.core2.ActivityStack;
import app.core2.AppSession;
import app.data.Country;
import app.data.Notifier;
import app.db2.AppPreferences;
import app.db2.KexinUserDao;
import app.db2.SettingDao;
import app.crypto.KeyedAesCipher;
import app.crypto2.LocalKeyChain;
import app.dialog2.MessageDialog;
import app.profile.MediaRecord;
import ws.cysano.im.model.user.ReSetSuperPwdCmd;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import resources.ResourceLayouts;
import app.session.CountdownTimer;
import app.session.ResetPasswordQueryTimer;
import app.superpassword.SuperPasswordUtils;
import app.util.CMTracer;
import app.util.LoadingDialog;
import app.util.LoginSupport;
import app.util.PhoneSmsUtil;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.util.FileUtils;
import syvevia.DocUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.login_registe.WelcomeActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Acts as the click listener for nextButton, resendButton and emailReceiveButton; onClick tells
 * them apart by view id.
 */
public class ModifySuperPasswordConfirmEmailActivity extends BaseActivity implements View.OnClickListener {
    public TextView emailText;

    public boolean isSetupPending = false;

    /**
     * The shared AppSession singleton; its isSearching, isBusy and isDisconnected state decides
     * the wording, the exit route and whether a connect is needed first.
     */
    public AppSession userSettings;
    public Jucore jucore;// 引擎句柄
    public IClientInstance clientInstance; // 进程单例
    public Country deviceInfo;
    public LoadingDialog progressDialog = null; // 等待对话框
    public Button nextButton;
    public Button resendButton;

    public String linkEmail;
    public String pinCode;
    public TextView titleText;

    public TextView messageText;
    /**
     * Set by the resend button when the session is disconnected; connectHandler clears it and runs
     * checkEmailConfirmed once the connect succeeds. isCheckingEmailPending is not set on that
     * path, so a failed confirmation then shows no dialog.
     */
    public boolean isRecoverFromNextButton = false;
    /**
     * Set by the confirm button of dialog 6 when disconnected; after a successful connect,
     * connectHandler turns it into isCheckingEmailFromButton before checking, so a failed check
     * leads to cancelling the setup.
     */
    public boolean isCancelingSetup = false;
    /**
     * Set when the resend button checks while connected; if the reply is a failure, emailReceiver
     * clears it and shows dialog 5.
     */
    public boolean isCheckingEmailPending = false;
    /**
     * When set and the confirmation check fails, emailReceiver cancels the setup instead of
     * showing a dialog. The receiver tests this flag before isCheckingEmailPending.
     */
    public boolean isCheckingEmailFromButton;

    /**
     * Receives messages from the MyClientInstCallback registered in onResume. Only what == 100000
     * is handled; that message carries a ClientConnectedIndication under the "connect" key.
     */
    public Handler connectHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100000:
                    Bundle bundle = msg.getData();
                    ClientConnectedIndication connectInfo = (ClientConnectedIndication) bundle
                            .getSerializable("connect");
                    // Closes the loading dialog that callers show before connectToServer, whatever
                    // the outcome.
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    if (connectInfo.result == 0) {
						// isRecoverFromNextButton is tested before isCancelingSetup, so if both
						// were set only the resend path runs on this connect.
						if (isRecoverFromNextButton) {
                            isRecoverFromNextButton = false;
							checkEmailConfirmed();
						} else if (isCancelingSetup) {
                            isCancelingSetup = false;
                            isCheckingEmailFromButton = true;
                            checkEmailConfirmed();
						} else {
							// Neither flag is set, so the connect came from initData; start
							// polling here, just as initData does when the session is already
							// connected.
							ResetPasswordQueryTimer.getInstance().start();
						}
                    } else {
                        // On a failed connect the flags stay set, so a later successful connect
                        // still resumes the pending resend or cancel.
                        MessageDialog dialog = new MessageDialog(ModifySuperPasswordConfirmEmailActivity.this);
                        dialog.setTitle(ResourceIds.connectFailedTitle);
                        dialog.showMessage(ResourceIds.connectFailedMessage);
                        dialog.setExtraButton(ResourceIds.ok, null);
                        dialog.show();
                    }
                    break;
            }
        }
    };

    public CountdownTimer accountManager;

    /**
     * Must run after findViews, because it writes to emailText, titleText, messageText and
     * nextButton; onCreate keeps that order.
     */
    private void initData() {
        userSettings = AppSession.getInstance();
        progressDialog = new LoadingDialog(this);

        linkEmail = SettingDao.getStringSetting(AppPreferences.linkEmailKey, this);
        emailText.setText(linkEmail);
        pinCode = getIntent().getStringExtra("PinCode");

        deviceInfo = PhoneSmsUtil.getSimCountry(this);
        jucore = Jucore.getInstance();// 得到引擎句柄
        clientInstance = jucore.getClientInstance();

        // Only one of these runs: a disconnected session connects first and connectHandler starts
        // the timer later, otherwise the timer starts now.
        if (userSettings.isDisconnected()) {
            connectToServer();
        } else {
            ResetPasswordQueryTimer.getInstance().start();
        }

        // The recovery wording is used while the super-password process is active or while the
        // session is searching; it replaces the title set in findViews.
        if (SuperPasswordUtils.isSuperPasswordProcessActive() || userSettings.isSearching) {
            titleText.setText(getResources().getString(ResourceIds.recoverConfirmEmailTitle));
            messageText.setText(getString(ResourceIds.recoverConfirmEmailMessage));
            nextButton.setText(getString(ResourceIds.recoverCancelSetup));

        } else {
            titleText.setText(getResources().getString(ResourceIds.confirmEmailTitle));
            messageText.setText(getString(ResourceIds.confirmEmailMessage));
            nextButton.setText(getString(ResourceIds.cancelSetup));

        }

	        // Marks a reset as in progress; goToSuccess and a successful cancel reply set it back
	        // to false.
	        SettingDao.saveBooleanSetting(AppPreferences.isReSettingSuperPasswordKey, true, this);
    }

    /**
     * Handles the replies to checkEmailConfirmed and cancelSetupSuperPassword. It is only
     * registered between onResume and onPause, so replies that arrive while the screen is paused
     * do not reach it.
     */
    public BroadcastReceiver emailReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("ws.cysano.im.model.constant.CANCEL.SET_SUPER_PASSWORD".equals(intentAction)) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A missing errCode defaults to -1 and counts as failure; a failed cancel only
                // closes the loading dialog.
                int errCode = intent.getIntExtra("errCode", -1);
                if (errCode == 0) {
					SettingDao.saveBooleanSetting(AppPreferences.isReSettingSuperPasswordKey, false, ModifySuperPasswordConfirmEmailActivity.this);
                    // After a successful cancel there are three exits: a searching session clears
                    // the activity stack and reopens WelcomeActivity, a busy session returns
                    // RESULT_OK to the caller, and otherwise shutdownApp logs the user out.
                    if (userSettings.isSearching) {
                        ActivityStack.getInstance().finishAll();
                        userSettings.isSearching = false;
                        Intent intent2 = new Intent(ModifySuperPasswordConfirmEmailActivity.this, WelcomeActivity.class);
                        startActivity(intent2);
                        ModifySuperPasswordConfirmEmailActivity.this.finish();
                    } else if (userSettings.isBusy) {
                        ModifySuperPasswordConfirmEmailActivity.this.setResult(RESULT_OK);
                        userSettings.isBusy = false;
                        finish();
                    } else {
                        shutdownApp();
                    }
                    return;
                }
            } else if ("ws.cysano.im.model.constant.GET.CONFIRMED_EMAIL".equals(intentAction)) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                int errCode2 = intent.getIntExtra("errCode", -1);
                // On confirmation, goToSuccess re-encrypts the main key and opens the success
                // screen before FileUtils.handleEmailConfirmed runs.
                if (errCode2 == 0) {
                    goToSuccess(context);
					FileUtils.handleEmailConfirmed(ModifySuperPasswordConfirmEmailActivity.this);
                } else {
                    // A failed check either continues into cancelling (when it came from dialog 6)
                    // or explains that the email is not yet confirmed (when it came from resend).
                    if (isCheckingEmailFromButton) {
                        isCheckingEmailFromButton = false;
                        cancelSetupSuperPassword();
                    } else if (isCheckingEmailPending) {
                        isCheckingEmailPending = false;
                        showMessageDialog(5);
                    }
                }
            }

        }
    };

    /**
     * Called on every onResume and matched by unregisterReceiver in onPause, so the receiver is
     * registered only once at a time.
     */
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.CANCEL.SET_SUPER_PASSWORD");
        filter.addAction("ws.cysano.im.model.constant.GET.CONFIRMED_EMAIL");
        PhoneUtils.registerNotExportedReceiver(this, emailReceiver, filter);
    }

    /**
     * The title set here is a default; initData replaces it with the wording for the current mode.
     */
    private void findViews() {
        emailText = (TextView) findViewById(ResourceIds2.emailText);
        nextButton = (Button) findViewById(ResourceIds2.nextButton);
        nextButton.setOnClickListener(this);
        resendButton = (Button) findViewById(ResourceIds2.resendButton);
        resendButton.setOnClickListener(this);
        titleText = findViewById(ResourceIds2.titleText);
        titleText.setText(ResourceIds.confirmEmailTitle);
        findViewById(ResourceIds2.hiddenView).setVisibility(View.GONE);
        messageText = findViewById(ResourceIds2.messageText);
    }

    /**
     * Builds and shows one of six fixed dialogs chosen by id; any other id shows nothing.
     */
    private void showMessageDialog(int id) {
        MessageDialog dialog = new MessageDialog(this);
        switch (id) {
            case 1:
                dialog.setTitle(ResourceIds.simNotSupportedTitle);
                dialog.showMessage(ResourceIds.simNotSupportedMessage);
                dialog.setExtraButton(ResourceIds.ok, null);
                dialog.show();
                break;
            case 2:
                dialog.setTitle(ResourceIds.networkUnavailableTitle);
                dialog.showMessage(ResourceIds.networkUnavailableMessage);
                dialog.setExtraButton(ResourceIds.ok, null);
                dialog.show();
                break;
            case 3:
                dialog.setTitle(ResourceIds.verifyEmailTitle);
                String emailString = getString(ResourceIds.verifyEmailMessage) + '\n'
                        + getString(ResourceIds.verifyEmailHint);
                dialog.alignMessageLeft();
                dialog.showMessageText(emailString);
                // The send button of dialog 3 only shows the loading dialog and sends no request
                // itself.
                dialog.setConfirmButton(ResourceIds.verifyEmailSend, new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        progressDialog.show();
                    }
                });
                dialog.setCancelButton(ResourceIds.cancel, null);
                dialog.show();
                break;
            case 4:

                dialog.showTitleText(getString(ResourceIds.checkEmailReceiverTitle));
                dialog.showMessageText(getString(ResourceIds.checkEmailReceiverMessage));
                dialog.setConfirmButton(ResourceIds.confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancelling is attempted only when the session is idle; otherwise the
                        // network-unavailable dialog (id 2) is shown.
                        if (AppSession.getInstance().isIdle) {
                            progressDialog.show();
                            cancelSetupSuperPassword();
                        } else {
                            showMessageDialog(2);
                        }
                    }
                });
                dialog.setCancelButton(ResourceIds.cancel, null);
                dialog.show();
                break;
            case 5:
                dialog.showTitleText(getString(ResourceIds.emailNotConfirmedTitle));
                dialog.showMessageText(getString(ResourceIds.emailNotConfirmedMessage));
                dialog.setExtraButton(ResourceIds.confirm, null);
                dialog.show();
                break;
            case 6:
                dialog.showTitleText(getString(ResourceIds.cancelSetup));
                dialog.showMessageText(getString(ResourceIds.checkEmailReceiverMessage));
                // Dialog 6 is the next button's cancel prompt. Before any cancel is sent, it first
                // checks whether the email was already confirmed, connecting first if needed; the
                // receiver only cancels when that check fails.
                dialog.setConfirmButton(ResourceIds.confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (userSettings.isDisconnected()) {
                            isCancelingSetup = true;
                            progressDialog.show();
                            connectToServer();
                        } else {
                            progressDialog.show();
                            isCheckingEmailFromButton = true;
                            checkEmailConfirmed();
                        }
                    }
                });
                dialog.setCancelButton(ResourceIds.cancel, null);
                dialog.show();
                break;
            default:
                break;
        }
    }

    /**
     * Logs the user out. It cancels notifications, resets transfers for the current user,
     * disconnects the client and resets the session flags, then clears data, zeroes the stored
     * currentUserId, finishes every activity and opens SignInActivity.
     */
    private void shutdownApp() {
        CMTracer.info("appStatus", "logout");
        // cancel all notifications
        NotificationManager notificationManager = GenericService.notificationManager;
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }

        DocUtils.resetTransfer(userSettings.getCurrentUserId());
        Notifier notifier = new Notifier();
        notifier.notifyChange();

        jucore = Jucore.getInstance();
		FirebaseCrashlytics.getInstance().log("ModifySuperPasswordConfirmEmailActivity Disconnect");
        jucore.getClientInstance().Disconnect();
        userSettings.userStatus = 0;
        userSettings.isIdle = false;
        userSettings.isLoaded = false;
        userSettings.isReady = false;
        userSettings.isRefreshing = false;

        userSettings.cleanAllData(false);
        AppPreferences.putInt2("currentUserId", 0, this);
        ActivityStack.getInstance().finishAll();

        Intent i = new Intent(ModifySuperPasswordConfirmEmailActivity.this, SignInActivity.class);
        startActivity(i);
    }

    /**
     * Sends the confirmation query, and the reply comes back as the GET.CONFIRMED_EMAIL broadcast.
     * The long argument comes from the saved "reSetSuperPasswordCmd" object when one exists,
     * otherwise from the session timestamp.
     */
    private void checkEmailConfirmed() {
        progressDialog.show();

        int userID = 0;
        String szDeviceID = clientInstance.GetDeviceID(null, 0);
        int msgTag = 12;
        ReSetSuperPwdCmd resetPwdCommand = (ReSetSuperPwdCmd) LoginSupport.readSerializedObject(this,
                "reSetSuperPasswordCmd");
        long timestamp;

        if (resetPwdCommand != null) {
            timestamp = resetPwdCommand.userId;
        } else {
            timestamp = AppSession.getInstance().timestamp;
        }
        clientInstance.checkEmailConfirmed(userID, msgTag, szDeviceID, timestamp);
    }

    /**
     * Uses the same source for the long argument as checkEmailConfirmed; the reply comes as the
     * CANCEL.SET_SUPER_PASSWORD broadcast. It shows no loading dialog itself, so on the receiver's
     * fallback path no dialog is visible while the cancel is pending.
     */
    private void cancelSetupSuperPassword() {
        int userID = 0;
        int msgTag = 5;
        String szDeviceID = clientInstance.CopyDeviceID();
        long timestamp;
        ReSetSuperPwdCmd resetPwdCommand = (ReSetSuperPwdCmd) LoginSupport.readSerializedObject(this,
                "reSetSuperPasswordCmd");
        if (resetPwdCommand != null) {
            timestamp = resetPwdCommand.userId;
        } else {
            timestamp = AppSession.getInstance().timestamp;
        }
        clientInstance.CancelSetupSuperPassword(userID, msgTag, szDeviceID, timestamp);
    }

    /**
     * Pings the server synchronously and starts an asynchronous connect whose result arrives in
     * connectHandler. userStatus is 3 during the ping and 1 once connecting. A null ping, or an
     * error code other than 0, -1 or -2, leaves userStatus at 3 and any loading dialog still open.
     */
    private void connectToServer() {
        AppSession.getInstance().userStatus = 3;
        PingRespond pingInfo = clientInstance.Ping(12000);
        if (pingInfo != null) {
            if (pingInfo.errorCode == 0) {
                AppSession.getInstance().userStatus = 1;
                clientInstance.Connect(pingInfo.bestServerPing, pingInfo.nPort);
            } else if (pingInfo.errorCode == -1 || pingInfo.errorCode == -2) {
                showMessageDialog(2);
            }

        }
    }

    /**
     * Used when no encrypted main key is stored yet. The new double-MD5 password, taken from the
     * saved command or computed as MD5 of MD5 of the session description, is encrypted with the
     * local AES key for the current user id and written to that user's record. If there is no
     * current user, nothing is written but the trace is still logged.
     */
    public void saveProtectedSuperPassword() {
        ReSetSuperPwdCmd resetPwdCommand = (ReSetSuperPwdCmd) LoginSupport.readSerializedObject(this,
                "reSetSuperPasswordCmd");
        KeyedAesCipher cipher = new KeyedAesCipher();
        LocalKeyChain localKeyChain = new LocalKeyChain();
        byte[] oldAesKey = localKeyChain.getAes128KeyById(AppSession.getInstance().getCurrentUserId());

        String newMd5SuperPassword;

        if (resetPwdCommand == null) {
            newMd5SuperPassword = clientInstance.MD5Digest(clientInstance.MD5Digest(userSettings.description));
        } else {
            newMd5SuperPassword = resetPwdCommand.newDoubleMd5Superpassword;
        }

        String newMainKey = cipher.encryptBase64Text(newMd5SuperPassword, oldAesKey);

        MediaRecord user = AppSession.getInstance().getCurrentUser();

        if (user != null) {
            KexinUserDao.updateEncryptMainKey(user.recordId, this, newMainKey);
        }

        CMTracer.info("protected", "has protected");
    }

    public void goToSuccess(Context context) {
		SettingDao.saveBooleanSetting(AppPreferences.isReSettingSuperPasswordKey, false, context);
        Intent intent = new Intent();
        // The "from" extra is added only when the session is neither searching nor busy.
        if (!userSettings.isSearching && !userSettings.isBusy) {
            intent.putExtra("from", "modifypwd");
        }

        // If the session has no description, it falls back to the "forgetnewSuperPassword"
        // setting, which the new password hash is derived from when no command is saved.
        if (StringHelper.isEmpty(userSettings.description)) {
            userSettings.description = SettingDao.getStringSetting("forgetnewSuperPassword", ModifySuperPasswordConfirmEmailActivity.this);
        }

        KeyedAesCipher cipher = new KeyedAesCipher();
        String oldMainKey = KexinUserDao.getMainEncryptKeyRow(this);
        String newMainKey;
        // A fresh key is created only when no main key is stored, isMuted is false and isAutoSync
        // is true; every other case re-encrypts the existing key.
        if (StringHelper.isEmpty(oldMainKey) && !userSettings.isMuted && userSettings.isAutoSync) {
            saveProtectedSuperPassword();
        } else {
            ReSetSuperPwdCmd cmdSavedInStorage = (ReSetSuperPwdCmd) LoginSupport.readSerializedObject(this,
                    "reSetSuperPasswordCmd");
            byte[] oldAesKey;

            String newMd5SuperPassword;
            // The old AES key is recovered by decrypting the stored main key: with userName when
            // no command is saved, or with the saved old double-MD5 password when one is.
            if (cmdSavedInStorage == null) {
                oldAesKey = cipher.decryptBase64Text(userSettings.userName, oldMainKey);
                newMd5SuperPassword = clientInstance.MD5Digest(clientInstance.MD5Digest(userSettings.description));
            } else {
                oldAesKey = cipher.decryptBase64Text(cmdSavedInStorage.oldDoubleMd5Superpassword, oldMainKey);
                newMd5SuperPassword = cmdSavedInStorage.newDoubleMd5Superpassword;
            }

            // A key that fails to decrypt logs an error and logs the user out without the success
            // screen, unless the session is searching; in that case the code goes on with a null
            // key.
            if (oldAesKey == null && !userSettings.isSearching) {
                // trace the error
                Analytics2.logEvent(this, "error", "Mainkey_Null_Error", "ModifySuperPasswordConfirmEmail", 0L);
                CMTracer.info("ModifySuperPasswordConfirmEmailActivity", "mainkey null . inRecoverAccount = " + userSettings.isBusy);
                shutdownApp();
                return;
            }

            if (SuperPasswordUtils.isNewSetSuperPasswordProcess()) {
                SuperPasswordUtils.saveEncryptedPassword(this, userSettings.description, oldAesKey);
            }

            newMainKey = cipher.encryptBase64Text(newMd5SuperPassword, oldAesKey);

            KexinUserDao.updateMainEncryptKey(this, newMainKey);
        }

        // setResult runs right after the launch; onActivityResult then finishes this screen when
        // the success screen returns OK.
        intent.setClass(this, SetSuperPasswordSuccessActivity.class);
        startActivityForResult(intent, 0);
        setResult(RESULT_OK);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceIds2.nextButton) {
            // Both buttons first check the network; without it they show dialog 2 and send
            // nothing.
            if (!FileUtils.isNetworkAvailable(ModifySuperPasswordConfirmEmailActivity.this)) {
                showMessageDialog(2);
            } else {
                showMessageDialog(6);
            }
        } else if (id == ResourceIds2.emailReceiveButton) {
            Intent emailIntent = new Intent();
            emailIntent.putExtra("from", "ModifySuperPasswordConfirmEmailActivity");
            emailIntent.setClass(this, EmailReceiveActivity.class);
            startActivityForResult(emailIntent, 0);
        } else if (id == ResourceIds2.resendButton) {
			if (!FileUtils.isNetworkAvailable(ModifySuperPasswordConfirmEmailActivity.this)) {
				showMessageDialog(2);
			} else {
				if (userSettings.isDisconnected()) {
                    progressDialog.show();
					isRecoverFromNextButton = true;
					connectToServer();
				} else {
					isCheckingEmailPending = true;
					checkEmailConfirmed();
				}
			}

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 这里设置页面的Title栏属性 fullscreen去掉标题 可以显示程序 顶部 状态栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceLayouts.modifySuperPasswordConfirmEmail);
        findViewById(ResourceIds2.emailReceiveButton).setOnClickListener(this);

        findViews();
        initData();
    }

    @Override
    public void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        ResetPasswordQueryTimer.getInstance().stop();

        jucore.unRegistInstCallback();

        unregisterReceiver(emailReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        accountManager = CountdownTimer.getInstance();

        registerReceivers();

        MyClientInstCallback clientInstCallback = new MyClientInstCallback(this);
        clientInstCallback.registHandler(connectHandler);
        jucore.registInstCallback(clientInstCallback);
    }
}
