/*
 * Shows the email bound to this account and offers three actions: mail a freshly generated
 * password, unbind the email, or unbind it and then open account setup. Clicks are allowed only
 * while AppSession reports idle. Confirmed actions show the loading dialog and send a command
 * through the client instance. Results reach resultHandler, which onResume hands to the callback
 * it registers and onPause unregisters. The fields email, newPassword and needsSetup carry state
 * from the moment a command is sent until its result is handled.
 */
package ws.cysano.im.ui.my_account;

import app.session.CountdownTimer;
import session.PasswordGenerator;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import app.db2.SettingDao;
import app.db2.AppPreferences;

import app.dialog2.MessageDialog;

import app.util.PackageUtil;
import app.util.PhoneSmsUtil;
import app.util.LoadingDialog;
import app.util.StringHelper;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.ui.view.BaseActivity;

import resources.Ids;
import resources.Layouts;
import resources.Strings;
import app.core2.AppSession;
import app.data.Country;

public class MyLoginAccountActivity extends BaseActivity implements View.OnClickListener {
    public IClientInstance clientInstance;
    public Jucore jucore;
    public TextView accountText;
    public String email;
    public String newPassword;

    /**
     * Set by the confirm button of dialog 3 (true) or dialog 5 (false), then read when result 32
     * arrives to decide whether SetupAccountActivity opens before this screen closes.
     */
    public boolean needsSetup = false;
    /**
     * Created in initData and shown just before a command is sent; the handler dismisses it
     * whatever the result code is.
     */
    public LoadingDialog progressDialog = null;

    /**
     * Built with no Looper, so it binds to the thread that constructs the activity and runs its
     * cases there.
     */
    public Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // change app password result
            case 31:
                if (null != progressDialog && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // arg1 holds the result code: 0 is success, 60320 shows dialog 4 (email error),
                // and any other value shows the generic dialog 1.
                int result = msg.arg1;
                if (result == 0) {
                    // The MD5 of newPassword is saved inside sendPasswordEmail, so it happens only
                    // after a success code; a failed change keeps the old stored hash.
                    sendPasswordEmail();
                    openCheckSuccess();
                } else if (result == 60320) {
                    showErrorDialog(4);
                } else {
                    showErrorDialog(1);
                }

                break;
            // unregister email result
            case 32:
                if (null != progressDialog && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                result = msg.arg1;
                if (result == 0) {
                    CountdownTimer.getInstance().stop();
                    // Writing an empty string means initData will leave the account label
                    // unchanged the next time this screen opens.
                    SettingDao.saveSetting(
                            AppPreferences.bindedEmailKey, "", MyLoginAccountActivity.this);
                    // Both branches finish this screen; needsSetup only decides whether
                    // SetupAccountActivity is started first.
                    if (needsSetup) {
                        openSetupAccount();
                        finish();
                    } else {
                        finish();
                    }
                } else if (result == 60320) {
                    showErrorDialog(4);
                } else {
                    showErrorDialog(1);
                }

                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, otherwise Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(Layouts.ui_my_release_account_main);
        findViewById(Ids.ui_action_bar_back).setOnClickListener(this);
        findViewById(Ids.my_release_account_sign_out).setOnClickListener(this);
        findViewById(Ids.my_release_account_remake).setOnClickListener(this);
        findViewById(Ids.my_release_account_modify_correctly).setOnClickListener(this);
        setTitleText(getString(Strings.my_release_account_title));

        // initViews has to run before initData, because initData writes the email into
        // accountText.
        initViews();
        initData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so this screen's handler has a callback only
        // while it is in the foreground.
        jucore.unRegistInstCallback();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks the vault or the normal callback class by package type; both get the same
        // resultHandler.
        if (PackageUtil.isVaultApp(this)) {
            MyVaultClientInstCallback clientInstCallback = new MyVaultClientInstCallback(this);
            clientInstCallback.registHandler(resultHandler);
            jucore.registInstCallback(clientInstCallback);
        } else {
            MyClientInstCallback clientInstCallback = new MyClientInstCallback(this);
            clientInstCallback.registHandler(resultHandler);
            jucore.registInstCallback(clientInstCallback);
        }
    }

    /**
     * Also sets jucore, which onResume relies on; onCreate always runs before onResume, so it is
     * never null there.
     */
    private void initData() {
        email = SettingDao.getStringSetting(AppPreferences.bindedEmailKey, this);
        if (!StringHelper.isEmpty(email)) {
            accountText.setText(email);
        }

        progressDialog = new LoadingDialog(this);
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
    }

    private void initViews() {
        accountText = (TextView) findViewById(Ids.my_release_account_title);
    }

    @Override
    public void onClick(View v) {
        // When the session is not idle, each action except back shows dialog 2 instead of acting.
        int id = v.getId();
        if (id == Ids.ui_action_bar_back) {
            finish();
        } else if (id == Ids.my_release_account_sign_out) {
            // unregister the email, then open the account setup
            if (AppSession.getInstance().isIdle) {
                showErrorDialog(3);
            } else {
                showErrorDialog(2);
            }
        } else if (id == Ids.my_release_account_modify_correctly) {
            // change to a new generated password and mail it
            if (AppSession.getInstance().isIdle) {
                // Unlike the other actions, the password change starts straight away with no
                // confirmation dialog.
                progressDialog.show();
                changePassword();
            } else {
                showErrorDialog(2);
            }
        } else if (id == Ids.my_release_account_remake) {
            // unregister the email
            if (AppSession.getInstance().isIdle) {
                showErrorDialog(5);
            } else {
                showErrorDialog(2);
            }
        }
    }

    /**
     * Does nothing while the activity is finishing, so no dialog is attached to a closing window.
     * Types 3 and 5 have confirm and cancel buttons, the others a single OK. A type outside 1 to 5
     * shows nothing.
     */
    private void showErrorDialog(int dialogType) {
        if (!isFinishing()) {
            final MessageDialog messageDialog = new MessageDialog(this);
            if (dialogType == 1) {
                messageDialog.setTitle(Strings.title_warning);
                messageDialog.showMessage(Strings.change_release_account_error);
                messageDialog.setExtraButton(Strings.ok, null);
                messageDialog.show();
            } else if (dialogType == 2) {
                messageDialog.setTitle(Strings.my_release_account_unregister_email);
                messageDialog.showMessage(Strings.my_release_account_unregister_email_hint);
                messageDialog.setExtraButton(Strings.ok, null);
                messageDialog.show();
            } else if (dialogType == 3) {
                messageDialog.setTitle(Strings.browser_downlaod_loading);
                messageDialog.showMessage(Strings.my_release_account_sign_out_hint);
                messageDialog.setConfirmButton(Strings.ui_confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Shown before the request so the user sees progress until case 32
                        // dismisses it.
                        progressDialog.show();
                        needsSetup = true;
                        unregisterEmail();
                    }
                });

                messageDialog.setCancelButton(Strings.ui_cancel, null);
                messageDialog.show();
            } else if (dialogType == 4) {
                messageDialog.setTitle(Strings.browser_downlaod_loading);
                messageDialog.showMessage(Strings.my_release_account_email_error);
                messageDialog.setExtraButton(Strings.ok, null);
                messageDialog.show();
            } else if (dialogType == 5) {
                messageDialog.setTitle(Strings.my_release_account_remake_tips_title);
                messageDialog.showMessage(Strings.my_release_account_remake_tips_msg);
                messageDialog.setConfirmButton(Strings.ui_confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        progressDialog.show();
                        needsSetup = false;
                        unregisterEmail();
                    }
                });

                messageDialog.setCancelButton(Strings.ui_cancel, null);
                messageDialog.show();
            }
        }
    }

    public final void unregisterEmail() {
        // Sends the email loaded in initData, with a cookie and tag taken from CmdCookieAndTag for
        // this request.
        clientInstance.UnregisterEmail(CmdCookieAndTag.getIncCmdCookie(),
                CmdCookieAndTag.getIncCmdTag(), email);
    }

    public final void changePassword() {
        PasswordGenerator helper = new PasswordGenerator();
        // Kept in a field rather than a local because sendPasswordEmail reads it later, once
        // result 31 reports success.
        newPassword = helper.generate();
        // The old password is passed as the value stored under this key, which sendPasswordEmail
        // overwrites with the MD5 of each new password.
        String oldPassword = SettingDao.getStringSetting(AppPreferences.passwordAtMd5Key, this);
        long userNumber = AppSession.getInstance().getMyProfile().userId;
        String clientId = clientInstance.GetDeviceID("", 0);
        Country country = PhoneSmsUtil.getSimCountry(this);
        // A numeric code such as "44" becomes 44; a non-numeric code throws NumberFormatException
        // before any command is sent.
        int region = Integer.parseInt(country.phoneCode);
        String deviceToken = "com.example.im";
        clientInstance.ChangeAppPassword(CmdCookieAndTag.getIncCmdCookie(),
                CmdCookieAndTag.getIncCmdTag(), oldPassword, newPassword, userNumber, region,
                clientId, deviceToken);
    }

    public final void sendPasswordEmail() {
        long cookie = CmdCookieAndTag.getIncCmdCookie();
        int tag = CmdCookieAndTag.getIncCmdTag();
        // newPassword is passed as the format argument, so the mail text contains the plain new
        // password.
        String content = getString(Strings.activate_account_email, newPassword);

        // Replacing the stored hash here means the next changePassword sends this password's hash
        // as the old one.
        String encodePassword = Jucore.getInstance().getCrypto().MD5String(newPassword);
        SettingDao.saveSetting(AppPreferences.passwordAtMd5Key, encodePassword, this);
        String from = getString(Strings.app_name);
        // Uses the app name as sender and the bound email as recipient; this screen does not
        // handle the send result.
        clientInstance.SendEmail(cookie, tag, email, from, content, null, null, null);
    }

    public final void openSetupAccount() {
        Intent intent = new Intent();
        // Called only after a successful unregister with needsSetup true; the handler then
        // finishes this screen.
        intent.setClass(MyLoginAccountActivity.this, SetupAccountActivity.class);
        startActivity(intent);
    }

    public final void openCheckSuccess() {
        Intent intent = new Intent();
        // Started as soon as the email send is requested, without waiting for it to complete.
        intent.setClass(MyLoginAccountActivity.this, CheckSuccessActivity.class);
        startActivity(intent);
    }
}
