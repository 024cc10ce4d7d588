/*
 * Links an email address to the account. When the user sends an address, a pin code is generated
 * and both go to the client, whose reply arrives at messageHandler. A successful reply stores the
 * pin's MD5, the address and a linked flag, starts the super password setup timer and opens
 * ConfirmEmailActivity with the pin. A RESULT_OK from that screen closes this one. The handler is
 * attached to the client callback and the shared countdown timer only between onResume and
 * onPause, and onResume restores whether the resend button or the countdown is shown.
 */
package ws.cysano.im.ui.my_account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.session.CountdownTimer;
import app.session.PinCodeGenerator;
import app.session.SuperPasswordSetupTimer;
import app.db2.AppPreferences;
import app.db2.SettingDao;
import app.dialog2.MessageDialog;
import app.data.Country;
import app.core2.AppSession;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.util.LoadingDialog;
import app.util.PackageUtil;
import app.util.PhoneSmsUtil;
import app.util.SoftKeyboardUtil;
import app.util.ToastUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * setup account by linking an email address
 */
public class SetupAccountActivity extends BaseActivity implements View.OnClickListener {
    // UI object
    public Button resendButton;
    public EditText emailInput;
    public RelativeLayout countdownLayout;
    public TextView countdownText;

    // background object
    public Jucore jucore;
    public IClientInstance clientInstance;
    public CountdownTimer pinCountdown;
    public Country country;
    /**
     * Generated on each valid send and read again when the result message arrives, both for the
     * stored MD5 and for the extra passed to ConfirmEmailActivity. A second send before the reply
     * replaces it.
     */
    public String pinCode;
    public LoadingDialog progressDialog = null;

    /**
     * Dispatches on msg.what. 29 carries the link result code in arg1, 60 carries a
     * remaining-seconds count in arg1, 50 brings the resend button back, and 30 closes the screen;
     * any other value is ignored.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 29:
                // link email result
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Only 0, 60108, 80301 and -2 get a reaction. Any other code just dismisses the
                // progress dialog and leaves the form as it is.
                int errorCode = msg.arg1;
                if (errorCode == 0) // success
                {
                    // save setting: md5code
                    String md5Code = Jucore.getInstance().getCrypto().MD5String(pinCode);
                    SettingDao.saveSetting(AppPreferences.passwordAtMd5Key, md5Code, SetupAccountActivity.this);
                    // The address is saved trimmed but in the case the user typed, while
                    // requestLinkEmail sends it lowercased.
                    SettingDao.saveSetting(AppPreferences.linkEmailKey, emailInput.getText().toString().trim(),
                        SetupAccountActivity.this);
                    SettingDao.saveBooleanSetting(AppPreferences.queryBindedEmailKey, true, SetupAccountActivity.this);
                    SuperPasswordSetupTimer superPasswordSetupTimer = SuperPasswordSetupTimer.getInstance();
                    superPasswordSetupTimer.start();

                    Intent intent = new Intent();
                    intent.putExtra("PinCode", pinCode);
                    intent.setClass(SetupAccountActivity.this, ConfirmEmailActivity.class);
                    // onActivityResult handles request code 5: RESULT_OK closes this screen.
                    startActivityForResult(intent, 5);
                } else if (errorCode == 60108) {
                    ToastUtil.showToastRes(SetupAccountActivity.this, ResourceIds3.invalidEmailMessage);
                } else if (errorCode == 80301) {
                    showAlertDialog(1);
                } else if (errorCode == -2) {
                    showAlertDialog(2);
                }
                break;
            case 50:
                resendButton.setVisibility(View.VISIBLE);
                countdownLayout.setVisibility(View.GONE);
                break;
            case 60:
                String seconds = String.valueOf(msg.arg1);
                countdownText.setText(seconds);
                break;
            case 30:
                finish();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Called from onCreate after bindViews. It also saves the clickInAccountView setting as true
     * each time the screen is created.
     */
    private void initServices() {
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        progressDialog = new LoadingDialog(this);
        // The SIM country supplies the phone code that requestLinkEmail parses as an integer.
        country = PhoneSmsUtil.getSimCountry(this);
        SettingDao.saveBooleanSetting(AppPreferences.clickInAccountViewKey, true, this);
    }

    private void bindViews() {
        emailInput = (EditText) this.findViewById(ResourceIds2.emailInput);
        countdownLayout = (RelativeLayout) this.findViewById(ResourceIds2.countdownLayout);
        resendButton = (Button) this.findViewById(ResourceIds2.sendEmailButton);
        resendButton.setOnClickListener(this);
        countdownText = (TextView) this.findViewById(ResourceIds2.countdownText);
    }

    private boolean isValidEmail(String email) {
        String check = "^[a-z0-9A-Z](?:[-|_|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
        Pattern regex = Pattern.compile(check);
        Matcher matcher = regex.matcher(email);
        return matcher.matches();
    }

    /**
     * Sends the lowercased address together with the current pinCode, so the pin must be generated
     * before this call. The last argument is 1 when the configuration locale's country is CN,
     * compared case-insensitively, and 0 otherwise.
     */
    private void requestLinkEmail() {
        String email = emailInput.getText().toString().trim().toLowerCase();

        boolean isChina = false;
        String languageAdp = getResources().getConfiguration().locale.getCountry();
        if (languageAdp.equalsIgnoreCase("CN")) {
            isChina = true;
        }

        int uisChina = 0;
        if (isChina) {
            uisChina = 1;
        } else {
            uisChina = 0;
        }
        // Integer.parseInt throws NumberFormatException if the phone code is not a plain decimal
        // number.
        clientInstance.LinkEmailAccount(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), email, pinCode,
            Integer.parseInt(country.phoneCode), uisChina);
    }

    /**
     * Only 1 (link error) and 2 (connection error) show a dialog; other values show nothing. Each
     * dialog gets one OK button with a null action.
     */
    private void showAlertDialog(int ret) {
        // No dialog is built once the activity is finishing, since its window may no longer be
        // usable.
        if (isFinishing()) {
            return;
        }
        MessageDialog messageDialog = new MessageDialog(this);
        if (ret == 1) {
            messageDialog.setTitle(ResourceIds3.linkEmailErrorTitle);
            messageDialog.showMessage(ResourceIds3.linkEmailErrorMessage);
            messageDialog.setExtraButton(ResourceIds3.dialogOkButton, null);
            messageDialog.show();
        } else if (ret == 2) {
            messageDialog.setTitle(ResourceIds3.connectionErrorTitle);
            messageDialog.showMessage(ResourceIds3.connectionErrorMessage);
            messageDialog.setExtraButton(ResourceIds3.dialogOkButton, null);
            messageDialog.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 5) {
            if (resultCode == RESULT_OK) {
                finish();
            } else {
                // Any other result, including a cancelled confirmation, empties the field, so a
                // new address must be typed before the next send.
                emailInput.setText("");
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == ResourceIds2.headerBackButton) {
            SoftKeyboardUtil.hideKeyboard(this);
            finish();
        } else if (id == ResourceIds2.sendEmailButton) {
            String email = emailInput.getText().toString().trim();
            // Validation runs on the trimmed text as typed; the regex accepts either case, and
            // lowercasing happens later in requestLinkEmail.
            if (isValidEmail(email)) {
                AppSession appSession = AppSession.getInstance();
                // The request is sent only while the session is idle. Otherwise the connection
                // error dialog is shown and no pin is generated.
                if (appSession.isIdle) {
                    // Closed again by the result message, by onResume or by onDestroy, whichever
                    // comes first.
                    progressDialog.show();

                    // generate pinCode
                    PinCodeGenerator pinCodeGenerator = new PinCodeGenerator();
                    pinCode = pinCodeGenerator.generatePinCode();

                    requestLinkEmail();
                } else {
                    showAlertDialog(2);
                }
            } else {
                ToastUtil.showToastRes(this, ResourceIds3.invalidEmailMessage);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.setupAccountLayout);
        findViewById(ResourceIds2.headerBackButton).setOnClickListener(this);
        setTitleText(getString(ResourceIds3.setupAccountTitle));

        bindViews();
        initServices();
    }

    @Override
    public void onDestroy() {
        // Dismissed before super.onDestroy so the dialog's window does not outlive the activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching the handler from the shared timer and unregistering the client callback stop
        // messages from reaching this screen while it is paused. pinCountdown is always set here,
        // because onResume runs before any onPause.
        pinCountdown.setHandler(null);
        jucore.unRegistInstCallback();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A result that came while paused was dropped, so a still-showing dialog would never close.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // reset countdown timer
        pinCountdown = CountdownTimer.getInstance();
        pinCountdown.setHandler(messageHandler);

        // A positive value keeps the countdown in place of the resend button and shows the seconds
        // left. Zero or less brings the resend button back.
        int currentSeconds = pinCountdown.getRemainingSeconds();

        if (currentSeconds > 0) {
            resendButton.setVisibility(View.GONE);
            countdownLayout.setVisibility(View.VISIBLE);
            countdownText.setText(String.valueOf(currentSeconds));
        } else {
            resendButton.setVisibility(View.VISIBLE);
            countdownLayout.setVisibility(View.GONE);
        }

        // Both callback types deliver to the same messageHandler; the vault variant is chosen when
        // PackageUtil reports a vault app. Registration repeats on every resume, matching the
        // unregister in onPause.
        if (PackageUtil.isVaultApp(this)) {
            MyVaultClientInstCallback myClientInstCallback = new MyVaultClientInstCallback(this);
            myClientInstCallback.registHandler(messageHandler);
            jucore.registInstCallback(myClientInstCallback);
        } else {
            MyClientInstCallback myClientInstCallback = new MyClientInstCallback(this);
            myClientInstCallback.registHandler(messageHandler);
            jucore.registInstCallback(myClientInstCallback);
        }
    }
}
