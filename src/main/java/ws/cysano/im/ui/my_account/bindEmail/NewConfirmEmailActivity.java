/*
 * Drives the step where the user confirms a linked email so that super-password setup can finish.
 * Each onResume marks setup as in progress in settings, stores the current user's name under the
 * pending-password key, registers the result receiver, starts SuperPasswordSetupTimer and attaches
 * a client callback; onPause undoes the last three. Button actions send resend, check or cancel
 * requests through the client instance. superPasswordReceiver handles the CHECK and CANCEL
 * outcomes by their errCode. A successful check saves the bound email, clears the in-progress
 * flags, stores the encrypted password and finishes with RESULT_OK. A successful cancel returns to
 * GuidePageLinkEmailActivity with a flag that reopens email setup.
 */
package ws.cysano.im.ui.my_account.bindEmail;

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
import android.widget.Toast;

import java.util.Locale;

import app.db2.AppPreferences;
import app.db2.KexinUserDao;
import app.db2.SettingDao;

import app.analytics.Analytics;
import app.analytics.Analytics2;

import app.core2.AppSession;

import app.crypto.KeyedAesCipher;

import app.crypto2.LocalKeyChain;

import app.data.Country;

import app.dialog2.MessageDialog;

import app.profile.MediaRecord;
import ws.cysano.im.model.user.SetupSuperPwdCmd;

import app.secretary.SecretaryAlarms;

import app.session.SuperPasswordSetupTimer;

import app.util.CMTracer;
import app.util.FileUtils2;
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
import ws.cysano.im.ui.my_account.EmailReceiveActivity;
import ws.cysano.im.ui.view.BaseActivity;

import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import resources.ResourceLayouts;

public class NewConfirmEmailActivity extends BaseActivity implements View.OnClickListener {

    public final String TAG = "NewConfirmEmailActivity";

    public TextView emailText;
    public Button confirmButton;
    public Button changeButton;
    public Button receiveButton;

    /**
     * Read from the link-email setting on every resume. On a successful check it is saved as the
     * bound email.
     */
    public String email;
    /**
     * Taken from the "PinCode" extra and sent with each resend request; it is null if the extra is
     * absent.
     */
    public String pinCode;
    public Jucore jucore;

    public IClientInstance clientInstance;

    public boolean isChecking = false;
    public Country userInfo;

    public LoadingDialog progressDialog = null;
    /**
     * Set only when the user taps the confirmed button. It makes a failed check show the
     * not-confirmed dialog once per tap, and never for a check result the user did not ask for.
     */
    public boolean isWaitingResult = false;


    public Handler callbackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
        }
    };

    public BroadcastReceiver superPasswordReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ws.cysano.im.model.constant.CANCEL.SET_SUPER_PASSWORD".equals(intent.getAction())) {
                // Both branches dismiss the loading dialog first, whatever errCode turns out to
                // be.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // A missing extra reads as -1 and is treated like any other failure.
                int errorCode = intent.getIntExtra("errCode", -1);
                CMTracer.debugLog(TAG, "logEmail ACTION_CANCEL_SET_SUPER_PASSWORD 更新邮件 errorCode:" + errorCode, false);

                // Clearing the in-progress flag stops the guide's checkBindState from sending the
                // user straight back here. CLEAR_TOP with fromConfirm makes the guide's onStart
                // open setup again. A non-zero code only dismisses the loading dialog.
                if (errorCode == 0) {
                    SettingDao.saveBooleanSetting(AppPreferences.isSettingSuperPasswordKey, false, NewConfirmEmailActivity.this);
                    Intent in = new Intent(NewConfirmEmailActivity.this, GuidePageLinkEmailActivity.class);
                    in.putExtra("fromConfirm", "fromConfirmChangeBtn");
                    in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(in);
                    finish();
                }
            } else if ("ws.cysano.im.model.constant.CHECK.SET_SUPER_PASSWORD".equals(intent.getAction())) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                int errorCode = intent.getIntExtra("errCode", -1);
                CMTracer.debugLog(TAG, "logEmail ACTION_CHECK_SET_SUPER_PASSWORD 检测邮件 errorCode:" + errorCode, false);


                if (errorCode == 0) {//设置superpassword成功
                    SecretaryAlarms.scheduleNetworkNotice(NewConfirmEmailActivity.this);
                    MediaRecord record = AppSession.getInstance().getCurrentUser();
                    record.mimeType = "main";
                    KexinUserDao.updateKexinUser(record, context);
                    SettingDao.saveBooleanSetting(AppPreferences.hasSuperPasswordKey, true, context);
                    SettingDao.saveSetting(AppPreferences.bindedEmailKey, email, context);
                    // Clears the temporary value that initData stored under this key.
                    SettingDao.saveSetting(AppPreferences.passwordOnSettingSuperPasswordKey, null, context);
                    SettingDao.saveBooleanSetting(AppPreferences.isSettingSuperPasswordKey, false, context);
                    KeyedAesCipher keyedAesCipher = new KeyedAesCipher();
                    LocalKeyChain localKeyChain = new LocalKeyChain();
                    // The double-MD5 password comes from the object saved under the name
                    // setSuperPasswordCmd; the cast assumes it is a SetupSuperPwdCmd. That
                    // password is encrypted with this user's AES-128 key into Base64 text, which
                    // is stored as the user's encrypted main key.
                    byte[] key = localKeyChain.getAes128KeyById(AppSession.getInstance().getCurrentUserId());
                    SetupSuperPwdCmd setSuperPasswordCmd = (SetupSuperPwdCmd) LoginSupport.readSerializedObject(NewConfirmEmailActivity.this, "setSuperPasswordCmd");
                    String enPwd = keyedAesCipher.encryptBase64Text(setSuperPasswordCmd.doubleMd5Superpassword, key);
                    KexinUserDao.updateEncryptMainKey(AppSession.getInstance().getCurrentUser().recordId, NewConfirmEmailActivity.this, enPwd);
                    NewConfirmEmailActivity.this.setResult(RESULT_OK);
                    FileUtils2.refreshAfterSetup(NewConfirmEmailActivity.this);
                    Toast.makeText(NewConfirmEmailActivity.this, ResourceIds3.superPasswordSetToast,
                            Toast.LENGTH_SHORT).show();
                    Analytics.trackEvent("Vault", "mail_set_su");
                    finish();
                } else {
                    if (isWaitingResult) {
                        // Reset before the dialog is shown, so a repeated failure broadcast does
                        // not stack a second dialog.
                        isWaitingResult = false;
                        showTipDialog(5);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);// no title
        setContentView(ResourceLayouts.newConfirmEmail);
        findViewById(ResourceIds2.noEmailReceivedButton).setOnClickListener(this);
        findViewById(ResourceIds2.closeButton).setOnClickListener(this);
        findViewById(ResourceIds2.backButton).setOnClickListener(this);
        setTitleText(getString(ResourceIds3.confirmEmailPageName));
        initViews();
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
        // Consumes the hardware back key, so the screen can only be left through the on-screen
        // back button (which asks first with dialog 4), the close button or a result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume. The receiver is registered again in initData on every resume, so
        // unregistering here keeps it from being registered twice.
        jucore.unRegistInstCallback();
        SuperPasswordSetupTimer.getInstance().stop();
        unregisterReceiver(superPasswordReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Must run before the callback is attached, because initData assigns jucore, which is
        // still null on the first resume.
        initData();
        SuperPasswordSetupTimer.getInstance().start();
        // The callback class depends on the app variant; both kinds get the same handler.
        if (PackageUtil.isVaultApp(NewConfirmEmailActivity.this)) {
            MyVaultClientInstCallback clientInstCallback = new MyVaultClientInstCallback(NewConfirmEmailActivity.this);
            clientInstCallback.registHandler(callbackHandler);
            jucore.registInstCallback(clientInstCallback);
        } else {
            MyClientInstCallback clientInstCallback = new MyClientInstCallback(NewConfirmEmailActivity.this);
            clientInstCallback.registHandler(callbackHandler);
            jucore.registInstCallback(clientInstCallback);
        }
    }

    private void checkSuperPassword() {
        String deviceId = clientInstance.CopyDeviceID();
        long userId = clientInstance.GetUserID();
        String loginToken = clientInstance.GetLoginToken();
        // Sends the check with cookie 0 and tag 6. The receiver's CHECK branch is where this
        // screen handles the outcome.
        clientInstance.CheckSuperPasswordSetup(0L, 6, loginToken, deviceId, userId);
    }

    private void cancelSetupSuperPassword() {
        String deviceId = clientInstance.CopyDeviceID();
        // The receiver's CANCEL branch is where this screen handles the outcome of this request.
        clientInstance.CancelSetupSuperPassword(0L, 5, deviceId, 0L);
    }

    private void initData() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
        }
        // Read again on each resume, so the shown address follows the saved setting.
        email = SettingDao.getStringSetting(AppPreferences.linkEmailKey, this);
        emailText.setText(email);
        registerResultReceiver();
        pinCode = getIntent().getStringExtra("PinCode");
        userInfo = PhoneSmsUtil.getSimCountry(NewConfirmEmailActivity.this);
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        // This is the flag that GuidePageLinkEmailActivity checks before forwarding here. It is
        // set back to false on a successful check or cancel, but not when the close button is
        // used.
        SettingDao.saveBooleanSetting(AppPreferences.isSettingSuperPasswordKey, true, NewConfirmEmailActivity.this);
        String superpassword = AppSession.getInstance().getCurrentUser().name;
        SettingDao.saveSetting(AppPreferences.passwordOnSettingSuperPasswordKey, superpassword, NewConfirmEmailActivity.this);
    }

    private void registerResultReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ws.cysano.im.model.constant.CANCEL.SET_SUPER_PASSWORD");
        intentFilter.addAction("ws.cysano.im.model.constant.CHECK.SET_SUPER_PASSWORD");
        PhoneUtils.registerNotExportedReceiver(this, superPasswordReceiver, intentFilter);
    }

    private void initViews() {
        emailText = (TextView) findViewById(ResourceIds2.emailText);
        confirmButton = (Button) findViewById(ResourceIds2.resendEmailButton);
        confirmButton.setOnClickListener(this);
        changeButton = (Button) findViewById(ResourceIds2.changeEmailButton);
        changeButton.setOnClickListener(this);
        receiveButton = (Button) findViewById(ResourceIds2.emailConfirmedButton);
        receiveButton.setOnClickListener(this);
        TextView titleText = (TextView) findViewById(ResourceIds2.titleText);
        titleText.setText(ResourceIds3.confirmEmailTitle);
        findViewById(ResourceIds2.closeButton).setVisibility(View.VISIBLE);
    }


    private void linkEmailAccount() {
        // Only the country part of the current locale is used: zh_CN gives cnFlag 1, while en_US
        // or a locale with no country gives 0.
        Locale locale = getResources().getConfiguration().locale;
        String region = locale.getCountry();
        String formatEmail = emailText.getText().toString().trim().toLowerCase(Locale.ROOT);
        int cnFlag;
        if (region.equalsIgnoreCase("CN")) {
            cnFlag = 1;
        } else {
            cnFlag = 0;
        }
        // The SIM country's phoneCode must be a decimal string for parseInt. Cookie and tag come
        // from incrementing counters rather than fixed values.
        clientInstance.LinkEmailAccount(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), formatEmail, pinCode, Integer.parseInt(userInfo.phoneCode), cnFlag);
    }

    /**
     * Builds one of five dialogs: 1 a general tip, 2 unavailable while the session is not idle, 3
     * resend confirmation, 4 confirmation to cancel setup, 5 email not yet confirmed. Any other
     * type builds a dialog but never shows it.
     */
    private void showTipDialog(int type) {
        final MessageDialog messageDialog = new MessageDialog(this);
        switch (type) {
        case 1:
            messageDialog.setTitle(ResourceIds3.tipDialogTitle);
            messageDialog.showMessage(ResourceIds3.tipDialogMessage);
            messageDialog.setExtraButton(ResourceIds3.dismissButtonText, null);
            messageDialog.show();
            break;
        case 2:
            messageDialog.setTitle(ResourceIds3.unavailableDialogTitle);
            messageDialog.showMessage(ResourceIds3.unavailableDialogMessage);
            messageDialog.setExtraButton(ResourceIds3.dismissButtonText, null);
            messageDialog.show();
            break;
        case 3:
            messageDialog.setTitle(ResourceIds3.resendEmailDialogTitle);
            String tipMessage = getString(ResourceIds3.resendEmailDialogMessage) + "\n" + getString(ResourceIds3.resendEmailDialogHint);
            messageDialog.alignMessageLeft();
            messageDialog.showMessageText(tipMessage);
            messageDialog.setConfirmButton(ResourceIds3.resendButtonText, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    progressDialog.show();
                    linkEmailAccount();
                }
            });
            messageDialog.setCancelButton(ResourceIds3.cancelButtonText, null);
            messageDialog.show();
            break;
        case 4:
            messageDialog.showTitleText(getString(ResourceIds3.changeEmailDialogTitle));
            messageDialog.showMessageText(getString(ResourceIds3.changeEmailDialogMessage));
            messageDialog.setConfirmButton(ResourceIds3.okButtonText, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Idle state is checked at the moment of the tap, not when the dialog opened,
                    // since it can change while the dialog is up.
                    if (AppSession.getInstance().isIdle) {
                        progressDialog.show();
                        cancelSetupSuperPassword();
                    } else {
                        showTipDialog(2);
                    }
                }
            });
            messageDialog.setCancelButton(ResourceIds3.cancelButtonText, null);
            messageDialog.show();
            break;
        case 5:
            messageDialog.showTitleText(getString(ResourceIds3.confirmEmailPageName));
            messageDialog.showMessageText(getString(ResourceIds3.emailNotConfirmedMessage));
            messageDialog.setExtraButton(ResourceIds3.okButtonText, null);
            messageDialog.show();
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 0 belongs to EmailReceiveActivity. An OK result from it closes this screen with OK
        // as well.
        if(requestCode == 0 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceIds2.resendEmailButton) {
            if (AppSession.getInstance().isIdle) {
                showTipDialog(3);
            } else {
                showTipDialog(2);
            }
        } else if (id == ResourceIds2.backButton) {
            // Back and change both lead to the cancel-setup dialog; only change is tracked.
            showTipDialog(4);
        } else if (id == ResourceIds2.changeEmailButton) {
            showTipDialog(4);
            Analytics2.trackEvent(this, "bind email", "修改邮箱", null, 0);
        } else if (id == ResourceIds2.noEmailReceivedButton) {
            Intent intent = new Intent();
            intent.setClass(NewConfirmEmailActivity.this, EmailReceiveActivity.class);
            intent.putExtra("exit", true);
            startActivityForResult(intent, 0);
            Analytics2.trackEvent(this, "bind email", "没有收到link邮件按钮事件", null, 0);
        } else if (id == ResourceIds2.emailConfirmedButton) {
            if (AppSession.getInstance().isIdle) {
                progressDialog.show();
                // Set before the request so the receiver's failure branch knows the user is
                // waiting for this check.
                isWaitingResult = true;
                checkSuperPassword();
                Analytics2.trackEvent(this, "bind email", "确认邮箱-点击ok", null, 0);
            } else {
                showTipDialog(2);
            }
        } else if (id == ResourceIds2.closeButton) {
            Analytics2.trackEvent(this, "bind email", "退出绑定邮箱", null, 0);
            // Closes with OK without cancelling setup. The in-progress flag stays true, so the
            // guide may forward the user back here later.
            setResult(RESULT_OK);
            finish();
        }
    }
}
