/*
 * Drives the email-confirmation step of super-password setup: the user can confirm linking the
 * shown email, ask the client to check the setup, open the email-receive screen or cancel setup.
 * Each onResume reloads state, registers a broadcast receiver for check and cancel results and
 * registers a client callback; onPause undoes all three, so they are live only while the screen is
 * in front. Results arrive as broadcasts whose errCode extra decides success. A successful check
 * saves the new super-password settings, stores an encrypted copy of the password hash and opens
 * the success screen.
 */
package ws.cysano.im.ui.my_account;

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
import java.util.Locale;

import app.core2.AppSession;

import app.crypto.KeyedAesCipher;
import app.crypto2.LocalKeyChain;

import app.data.Country;

import app.db2.AppPreferences;
import app.db2.KexinUserDao;
import app.db2.SettingDao;

import app.dialog2.MessageDialog;

import app.profile.MediaRecord;
import ws.cysano.im.model.user.SetupSuperPwdCmd;

import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;
import resources.StringRes;

import app.secretary.SecretaryAlarms;

import app.session.SuperPasswordSetupTimer;

import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.LoginSupport;
import app.util.PackageUtil;
import app.util.PhoneSmsUtil;
import app.util.PhoneUtils;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.ui.view.BaseActivity;

@Deprecated
public class ConfirmEmailActivity extends BaseActivity implements View.OnClickListener {

    public TextView emailText;
    public Button confirmButton;
    public Button forgotButton;
    public Button submitButton;
    /**
     * Read from the link-email setting in loadState; shown in emailText and saved as the bound
     * email after a successful check.
     */
    public String  account;
    /**
     * Taken from the PinCode intent extra and passed to LinkEmailAccount; null if the extra is
     * absent.
     */
    public String pinCode;
    /**
     * SIM country from PhoneSmsUtil; its phoneCode is parsed as an int in linkEmail.
     */
    public Country userInfo;
    public IClientInstance clientInstance;
    public Jucore jucore;
    public boolean requested = false;
    public LoadingDialog progressDialog = null;
    /**
     * True only from a tap on the check button until a failed check result arrives; a failure
     * broadcast while it is false shows no dialog.
     */
    public boolean busy = false;

    /**
     * Given to the client callback in onResume; its switch has only a default case, so messages
     * delivered to it cause no action.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    break;
            }
        };
    };
    public BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cancel result: errCode defaults to -1 when the extra is missing, so only an explicit
            // 0 counts as success.
            if ("ws.cysano.im.model.constant.CANCEL.SET_SUPER_PASSWORD".equals(intent.getAction())) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                int errCode = intent.getIntExtra("errCode", -1);
                // A non-zero or missing errCode only dismisses the progress dialog and leaves the
                // user on this screen.
                if (errCode == 0) {
                    // Result code 3 marks the cancel path, distinct from the RESULT_OK set after a
                    // successful check; the in-progress flag set by loadState is cleared before
                    // finishing.
                    ConfirmEmailActivity.this.setResult(3);
                    SettingDao.saveBooleanSetting(AppPreferences.isSettingSuperPasswordKey, false, ConfirmEmailActivity.this);
                    finish();
                }
            } else if ("ws.cysano.im.model.constant.CHECK.SET_SUPER_PASSWORD".equals(intent.getAction())) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                int errCode = intent.getIntExtra("errCode", -1);
                if (errCode == 0) {
                    SecretaryAlarms.scheduleNetworkNotice(ConfirmEmailActivity.this);

                    // Marks the current user record with mimeType "main" and persists it before
                    // the settings below change.
                    MediaRecord chatUser = AppSession.getInstance().getCurrentUser();
                    chatUser.mimeType = "main";
                    KexinUserDao.updateKexinUser(chatUser, context);
                    SettingDao.saveBooleanSetting(AppPreferences.hasSuperPasswordKey, true, context);
                    // Promotes the pending account to the bound email, the value
                    // CheckSuccessActivity displays, and clears the name stored under
                    // passwordOnSettingSuperPasswordKey during loadState.
                    SettingDao.saveSetting(AppPreferences.bindedEmailKey, account, context);
                    SettingDao.saveSetting(AppPreferences.passwordOnSettingSuperPasswordKey, null, context);
                    SettingDao.saveBooleanSetting(AppPreferences.isSettingSuperPasswordKey, false, context);

                    KeyedAesCipher aesCipher = new KeyedAesCipher();
                    LocalKeyChain localKeyChain = new LocalKeyChain();
                    // The AES-128 key is looked up in the local key chain by current user id; the
                    // password hash below is encrypted with it to Base64 text and stored as the
                    // user's encrypted main key.
                    byte[] localKey = localKeyChain.getAes128KeyById(AppSession.getInstance().getCurrentUserId());

                    // Expects a SetupSuperPwdCmd saved under this name earlier in setup. Its
                    // doubleMd5Superpassword is what gets encrypted.
                    SetupSuperPwdCmd setSuperPasswordCmd = (SetupSuperPwdCmd) LoginSupport.readSerializedObject(ConfirmEmailActivity.this, "setSuperPasswordCmd");
                    String doubleMd5Superpassword = setSuperPasswordCmd.doubleMd5Superpassword;

                    String encryptText = aesCipher.encryptBase64Text(doubleMd5Superpassword, localKey);
                    KexinUserDao.updateEncryptMainKey(AppSession.getInstance().getCurrentUser().recordId, ConfirmEmailActivity.this, encryptText);

                    Intent intent2 = new Intent();
                    intent2.setClass(ConfirmEmailActivity.this, SetSuperPasswordSuccessActivity.class);
                    startActivity(intent2);
                    // The result is set before finish so the caller receives RESULT_OK.
                    ConfirmEmailActivity.this.setResult(RESULT_OK);
                    FileUtils.cleanUp(ConfirmEmailActivity.this);
                    ConfirmEmailActivity.this.finish();
                } else {
                    // Resetting busy keeps this to one failure dialog per tap on the check button,
                    // even if further failure broadcasts arrive.
                    if (busy) {
                        busy = false;
                        showDialogForState(5);
                    }
                }
            }
        }
    };



    /**
     * Runs on every onResume: replaces any showing progress dialog with a new one, reloads the
     * email, PIN and SIM country, looks up the client instance again and registers the receiver
     * that onPause unregisters. It also marks setup as in progress and stores the current user's
     * name under passwordOnSettingSuperPasswordKey; a successful check clears both, a successful
     * cancel clears only the flag.
     */
    private void loadState() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = new LoadingDialog(this);

        account = SettingDao.getStringSetting(AppPreferences.linkEmailKey, this);
        emailText.setText(account);
        // Kept paired with unregisterReceiver in onPause; registering on each resume without that
        // would leave a second registration behind.
        registerResultReceiver();

        pinCode = getIntent().getStringExtra("PinCode");
        userInfo = PhoneSmsUtil.getSimCountry(this);
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();

        SettingDao.saveBooleanSetting(AppPreferences.isSettingSuperPasswordKey, true, this);
        SettingDao.saveSetting(AppPreferences.passwordOnSettingSuperPasswordKey, AppSession.getInstance().getCurrentUser().name, this);
    }


    private void registerResultReceiver() {
        IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.CANCEL.SET_SUPER_PASSWORD");
        intentFilter.addAction("ws.cysano.im.model.constant.CHECK.SET_SUPER_PASSWORD");
        // One filter carries both actions, so resultReceiver gets check and cancel results alike.
        PhoneUtils.registerNotExportedReceiver(this, resultReceiver, intentFilter);
    }

    /**
     * bind views
     */
    private void bindViews() {
        emailText = (TextView) findViewById(ResourceIds2.confirmEmailAddress);
        confirmButton = (Button) findViewById(ResourceIds2.confirmEmailConfirm);
        confirmButton.setOnClickListener(this);
        forgotButton = (Button) findViewById(ResourceIds2.confirmEmailCancel);
        forgotButton.setOnClickListener(this);
        submitButton = (Button) findViewById(ResourceIds2.confirmEmailCheck);
        submitButton.setOnClickListener(this);
    }

    /**
     * Builds and shows a new MessageDialog for a numbered state: 1 generic notice, 2 not
     * connected, 3 confirm linking the email, 4 confirm cancelling setup, 5 check failed. Any
     * other number shows nothing.
     */
    private void showDialogForState(int state) {
        MessageDialog dialog = new MessageDialog(this);
        switch (state) {
            case 1: {
                dialog.setTitle(StringRes.noticeTitle);
                dialog.showMessage(StringRes.noticeMessage);
                dialog.setExtraButton(StringRes.no, null);
                dialog.show();
                break;
            }
            case 2: {
                dialog.setTitle(StringRes.notConnectedTitle);
                dialog.showMessage(StringRes.notConnectedMessage);
                dialog.setExtraButton(StringRes.no, null);
                dialog.show();
                break;
            }
            case 3: {
                dialog.setTitle(StringRes.linkEmailTitle);
                String messageString = getString(StringRes.linkEmailMessage) + "\n" + getString(StringRes.linkEmailMessageDetail);
                dialog.alignMessageLeft();
                dialog.showMessageText(messageString);
                dialog.setConfirmButton(StringRes.linkEmailConfirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        progressDialog.show();
                        ConfirmEmailActivity.this.linkEmail();
                    }
                });
                dialog.setCancelButton(StringRes.cancel, null);
                dialog.show();
                break;
            }
            case 4: {
                dialog.showTitleText(getString(StringRes.noticeTitle));
                dialog.showMessageText(getString(StringRes.cancelSetupMessage));
                dialog.setConfirmButton(StringRes.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Connection state is checked again when the user confirms, not when the
                        // dialog opened, since it can change in between.
                        if (AppSession.getInstance().isIdle) {
                            progressDialog.show();
                            ConfirmEmailActivity.this.cancelSuperPasswordSetup();
                        } else {
                            showDialogForState(2);
                        }
                    }
                });
                dialog.setCancelButton(StringRes.cancel, null);
                dialog.show();
                break;
            }
            case 5: {
                dialog.showTitleText(getString(StringRes.confirmEmailTitle));
                dialog.showMessageText(getString(StringRes.superPasswordCheckFailed));
                dialog.setExtraButton(StringRes.ok, null);
                dialog.show();
                break;
            }
            default:
                break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the EmailReceiveActivity launch; when it returns RESULT_OK this screen
        // passes RESULT_OK on and closes.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Confirm and check proceed only when AppSession.isIdle is true; otherwise the
        // not-connected dialog (state 2) appears and no request is sent.
        if (v.getId() == ResourceIds2.confirmEmailConfirm) {
            if (AppSession.getInstance().isIdle) {
                showDialogForState(3);
            } else {
                showDialogForState(2);
            }
        } else if (v.getId() == ResourceIds2.backButton) {
            // cancel superpassword setup
            showDialogForState(4);

        } else if (v.getId() == ResourceIds2.confirmEmailCancel) {
            showDialogForState(4);

        } else if (v.getId() == ResourceIds2.confirmEmailReceive) {
            Intent ii = new Intent();
            ii.setClass(this, EmailReceiveActivity.class);
            startActivityForResult(ii, 0);
        } else if (v.getId() == ResourceIds2.confirmEmailCheck) {
            if (AppSession.getInstance().isIdle) {
                progressDialog.show();
                // busy is set so that a failed CHECK broadcast shows the failure dialog.
                busy = true;
                checkSuperPasswordSetup();
            } else {
                showDialogForState(2);
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.confirmEmailLayout);
        // confirmEmailReceive and backButton get their listeners here; the other three buttons get
        // them in bindViews.
        findViewById(ResourceIds2.confirmEmailReceive).setOnClickListener(this);
        findViewById(ResourceIds2.backButton).setOnClickListener(this);
        setTitleText(getString(StringRes.confirmEmailTitle));

        bindViews();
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
        // disable back key
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Consuming KEYCODE_BACK keeps the hardware back key from leaving mid-setup; the
            // on-screen back button opens the cancel dialog instead.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the three registrations from onResume: callback, timer and receiver. jucore is
        // set in loadState, which onResume runs first.
        jucore.unRegistInstCallback();
        SuperPasswordSetupTimer.getInstance().stop();
        unregisterReceiver(resultReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // loadState must run first because it sets jucore, which the callback registration below
        // uses.
        loadState();
        SuperPasswordSetupTimer.getInstance().start();

        // The vault build registers its own callback type; either way the callback gets the same
        // handler.
        if (PackageUtil.isVaultApp(this)) {
            MyVaultClientInstCallback callback = new MyVaultClientInstCallback(this);
            callback.registHandler(handler);
            jucore.registInstCallback(callback);
        } else {
            MyClientInstCallback callback = new MyClientInstCallback(this);
            callback.registHandler(handler);
            jucore.registInstCallback(callback);
        }
    }

    public final void checkSuperPasswordSetup() {
        String copyDeviceID = clientInstance.CopyDeviceID();
        long userID = clientInstance.GetUserID();
        String LoginToken = clientInstance.GetLoginToken();
        // Sends fixed leading arguments 0 and 6, then the login token, copied device id and user
        // id.
        clientInstance.CheckSuperPasswordSetup(0, 6, LoginToken, copyDeviceID, userID);
    }

    public final void cancelSuperPasswordSetup() {
        String copyDeviceID = clientInstance.CopyDeviceID();
        // Sends fixed arguments 0 and 5 around the copied device id, with 0 last.
        clientInstance.CancelSetupSuperPassword(0, 5, copyDeviceID, 0);
    }

    public final void linkEmail() {
        String countryCode = getResources().getConfiguration().locale.getCountry();
        String newAccount = emailText.getText().toString().trim().toLowerCase(Locale.ROOT);
        int language = 0;
        // The language value is 1 only when the configured locale's country is CN in any letter
        // case, otherwise 0; zh_CN gives 1, en_US gives 0.
        if (countryCode.equalsIgnoreCase("CN")) {
            language = 1;
        } else {
            language = 0;
        }
        // Unlike the check and cancel calls, cookie and tag come from CmdCookieAndTag rather than
        // fixed values; Integer.parseInt throws NumberFormatException if phoneCode isn't a plain
        // integer.
        clientInstance.LinkEmailAccount(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), newAccount, pinCode,
                Integer.parseInt(userInfo.phoneCode), language);
    }
}
