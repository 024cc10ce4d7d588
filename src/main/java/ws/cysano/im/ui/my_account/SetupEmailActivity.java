/*
 * Lets the user enter an email address and, when the resend button is tapped, builds and sends a
 * setup-super-password command that bundles that email with newly generated key material. onResume
 * registers a client-instance callback that feeds resultHandler, plus a broadcast receiver for two
 * actions; onPause unregisters both, so results only arrive while the screen is in front. A valid
 * click runs setupSuperPassword, and the SET_SUPERPASSWORD broadcast then either starts
 * KeyUploadThread or shows a failure dialog. A SET_SPACEURL broadcast with code 0 stores the email
 * and opens ConfirmEmailActivity with request code 5, and its result decides whether this screen
 * closes or clears its input. The fields filled in initData are used by every later step, so
 * onCreate runs it before any callback or click can arrive.
 */
package ws.cysano.im.ui.my_account;

import android.app.Activity;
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
import android.widget.EditText;
import android.widget.TextView;

import app.config.AppPaths;
import app.core2.AppSession;
import app.crypto.AesCipher;
import app.data.Country;
import app.dialog2.MessageDialog;
import app.crypto2.LocalKeyChain;
import crypto.AESKeyManager;
import ws.cysano.im.model.user.SetupSuperPwdCmd;
import resources.Ids;
import resources.Layouts;
import resources.Strings;
import session.SessionIdGenerator;
import app.db2.AppPreferences;
import app.db2.SettingDao;
import app.storage.CloudFileReader;
import app.lorrovel.KeyUploadThread;
import app.util.LoadingDialog;
import app.util.LoginSupport;
import app.util.PackageUtil;
import app.util.PhoneSmsUtil;
import app.util.PhoneUtils;
import app.util.SoftKeyboardUtil;
import app.util.StringHelper;
import app.util.ToastUtil;
import util.Tracer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.json.simple.JSONArray;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SetupSuperPasswordCmd;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Activity for setting up the account email.
 */
@Deprecated
public class SetupEmailActivity extends BaseActivity implements View.OnClickListener {
    public EditText emailInput;
    public Button resendButton;
    public TextView countdownText;
    public Country accountInfo;
    public String sessionId;
    public IClientInstance clientInstance;
    /**
     * Loaded once in initData. When it is non-empty, a click with a different address opens the
     * unlink dialog instead of sending.
     */
    public String savedEmail;      // Saved email
    public boolean pending = false;
    /**
     * Created in initData. Every result path dismisses it only if it is showing, so the repeated
     * dismiss checks in different callbacks don't conflict.
     */
    public LoadingDialog progressDialog = null;
    public Jucore jucore;
    /**
     * Copied from the application's last known location in initData. setupSuperPassword truncates
     * these with a long cast, so 31.97 becomes "31".
     */
    public double latitude;
    public double longitude;
    /**
     * Receives events from the registered client-instance callback. msg.what selects the event,
     * and arg1 carries either an error code or the seconds left.
     */
    public Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 32:    // Space update result
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Code 0 clears the stored bound-email setting and then starts the password setup.
                // 60320 shows dialog 6, and any other code shows dialog 7.
                int errCode = msg.arg1;
                if (errCode == 0) {
                    // Clear the linked email setting and set up the super password.
                    SettingDao.saveSetting(AppPreferences.bindedEmailKey, "", SetupEmailActivity.this);
                    setupSuperPassword();
                } else if (errCode == 60320) {
                    showResultDialog(6);
                } else {
                    showResultDialog(7);
                }
                break;
            case 60:    // Seconds left
                int leftTime = msg.arg1;
                countdownText.setText(String.valueOf(leftTime));
                break;
            // Makes the resend button visible again, for example after a countdown.
            case 50:
                resendButton.setVisibility(View.VISIBLE);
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
     * Handles both actions registered in registerResultReceiver. A missing errCode extra reads as
     * -1 and falls into the default failure branch.
     */
    public BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ws.cysano.im.model.constant.SET_SUPERPASSWORD".equals(action)) {
                int errCode = intent.getIntExtra("errCode", -1);
                switch (errCode) {
                case 0:    // Success	
                    // On success the progress dialog stays showing. The thread gets the session
                    // region, which setupSuperPassword set to the triple-MD5 password hash, and
                    // the lower-cased email.
                    KeyUploadThread k = new KeyUploadThread(SetupEmailActivity.this, AppSession.getInstance().region, emailInput.getText().toString().trim().toLowerCase());
                    k.start();
                    break;
                // Codes 80860 and default both map to dialog 7, while 80303 and 80301 map to
                // dialogs 2 and 1, which differ only in title.
                case 80860:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    showResultDialog(7);
                    break;
                case 80303:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    showResultDialog(2);
                    break;
                case 80301:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    showResultDialog(1);
                    break;
                default:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    showResultDialog(7);
                    break;
                }
            } else if ("ws.cysano.im.model.constant.SET_SPACEURL".equals(action)) {
                // The dialog is dismissed for any code. Only code 0 saves the trimmed email, which
                // is not lower-cased here, and opens the confirm screen; other codes show nothing.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                int errCode = intent.getIntExtra("errCode", -1);
                if (errCode == 0) {
                    SettingDao.saveSetting(AppPreferences.linkEmailKey, emailInput.getText().toString().trim(), SetupEmailActivity.this);
                    Intent toConfirmIntent = new Intent();
                    toConfirmIntent.setClass(SetupEmailActivity.this, ConfirmEmailActivity.class);
                    startActivityForResult(toConfirmIntent, 5);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, because Android rejects window
        // features requested after content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Layouts.setup_email);
        findViewById(Ids.back_layout).setOnClickListener(this);
        setTitleText(getString(Strings.setup_email_title));
        // bindViews must precede initData, because initData writes the saved email into
        // emailInput.
        bindViews();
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
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so each resume and pause cycle registers the
        // receiver and callback exactly once.
        unregisterReceiver(resultReceiver);
        jucore.unRegistInstCallback();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Vault and regular builds use different callback classes, but both forward to the same
        // resultHandler.
        if (PackageUtil.isVaultApp(this)) {
            MyVaultClientInstCallback myVaultClientInstCallback = new MyVaultClientInstCallback(this);
            myVaultClientInstCallback.registHandler(resultHandler);
            jucore.registInstCallback(myVaultClientInstCallback);
        } else {
            MyClientInstCallback myClientInstCallback = new MyClientInstCallback(this);
            myClientInstCallback.registHandler(resultHandler);
            jucore.registInstCallback(myClientInstCallback);
        }
        registerResultReceiver();
    }

    /**
     * Build a JSON string describing the email: the email itself, its
     * encrypted form and MD5, language, country code and client version.
     * 
     * @return The email JSON.
     */
    private String buildEmailJson() {
        // Language is 1 only when the locale country is CN, in any case, and 0 otherwise.
        // phoneCode is parsed outside the try, so a non-numeric SIM phone code throws
        // NumberFormatException to the caller.
        String countryCode = getResources().getConfiguration().locale.getCountry();
        int phoneCode = Integer.parseInt(accountInfo.phoneCode);
        long clientVersion = clientInstance.GetClientCoreVersion();
        String email = emailInput.getText().toString().trim().toLowerCase();
        String encodeEmail = clientInstance.Encrypt(email);
        Tracer.info("setsuperpassword---email", encodeEmail);
        String emailMD5 = clientInstance.MD5Digest(email);
        int language = countryCode.equalsIgnoreCase("CN") ? 1 : 0;

        try {
            // Build result JSON.
            JSONObject json = new JSONObject();
            json.put("Email", email);
            try {
                // EmailEncrypt holds the raw encrypted string and is added only when this encode
                // call completes.
                URLEncoder.encode(encodeEmail, "utf-8");
                json.put("EmailEncrypt", encodeEmail);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            json.put("EmailMd5", emailMD5);
            json.put("Language", language);
            json.put("CountryCode", phoneCode);
            json.put("ClientVersion", clientVersion);
            Log.i("JsonString :", json.toString());
            return json.toString();
        } catch (Exception e) {

            // Any JSON failure returns null instead of throwing.
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public final String buildSecureQAsJson() {
        AppSession session = AppSession.getInstance();
        // Build a JSON secure question/answer string
        try {
            AbstractMap obj = new org.json.simple.JSONObject();
            obj.put("q", clientInstance.MD5Digest(clientInstance.MD5Digest(session.email)));
            obj.put("a", clientInstance.MD5Digest(clientInstance.MD5Digest(session.phoneNumber)));
            List<AbstractMap<String, Object>> secureQAs = new ArrayList<AbstractMap<String, Object>>();
            secureQAs.add(obj);
            JSONArray jsonArray = new JSONArray();
            jsonArray.addAll(secureQAs);
            return jsonArray.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Called from the click handler and again when resultHandler receives space-update code 0. A
     * failure during key building shows dialog 7 and returns without sending anything.
     */
    private void setupSuperPassword() {
        KexinApp app = (KexinApp) getApplication();
        AppSession session = AppSession.getInstance();
        SetupSuperPasswordCmd cmd = new SetupSuperPasswordCmd();
        // pass is MD5 applied three times. It is URL-encoded into passwordToken and also stored
        // raw in the session region field, which the success branch of resultReceiver reads.
        String pass = clientInstance.MD5Digest(clientInstance.MD5Digest(clientInstance.MD5Digest(AppSession.lastErrorMessage)));
        cmd.deviceId = clientInstance.CopyDeviceID();
        cmd.userId = clientInstance.GetUserID();
        cmd.token = clientInstance.GetLoginToken();
        cmd.noCode = "0";
        try {
            String jsonStr = buildEmailJson();
            String cmdString = buildSecureQAsJson();
            // The three fields and region are assigned only after all three encode calls succeed.
            String encodeString = URLEncoder.encode(jsonStr, "utf-8");
            String cmdString1 = URLEncoder.encode(cmdString, "utf-8");
            String password = URLEncoder.encode(pass, "utf-8");
            cmd.secureQAs = cmdString1;
            cmd.json = encodeString;
            cmd.passwordToken = password;
            AppSession.getInstance().region = pass;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        cmd.latitude = String.valueOf((long) latitude);
        cmd.longitude = String.valueOf((long) longitude);
        cmd.radius = 1;
        // gpsHint is the session country code encrypted with the app-wide key, then URL-safe
        // Base64 encoded without line breaks.
        cmd.gpsHint = Base64.encodeToString(new AesCipher()
                .encryptAesWithIv(session.countryCode.getBytes(), KexinApp.keyBytes), Base64.URL_SAFE
                | Base64.NO_WRAP);
        cmd.clientIP = jucore.getSystemContext().getLocalIpAddress();
        // Generate the new key set.
        try {
            // A fresh 128-bit primary key is wrapped twice. Each wrap uses a 256-bit PBKDF2 key
            // built from the same random 16-character salt, joined with a different session key
            // string and session port value.
            AESKeyManager keyManager = new AESKeyManager();
            byte[] primaryKey128 = keyManager.generateKey128();
            String salt = StringHelper.randomString(16);
            LocalKeyChain keyChain = new LocalKeyChain();
            // epassword applies MD5 twice, one round fewer than pass above.
            String epassword = clientInstance.MD5Digest(clientInstance.MD5Digest(AppSession.lastErrorMessage));
            byte[] k1kdf = keyChain.pbkdf2Bytes(epassword, (salt + session.primaryKey).getBytes(),
                    session.primaryPort, /* keyBitSize= */256);
            String primaryCookie = Base64.encodeToString(
                    new AesCipher().encryptAesWithIv(primaryKey128, k1kdf), Base64.URL_SAFE | Base64.NO_WRAP);
            String k2material = emailInput.getText().toString().trim().toLowerCase() + "_" + cmd.latitude + "_"
                    + cmd.longitude + "_" + session.email + "_" + session.phoneNumber;
            session.fallbackKey = clientInstance.MD5Digest(k2material);
            byte[] k2kdf = keyChain.pbkdf2Bytes(session.fallbackKey, (salt + session.secondaryKey)
                    .getBytes(), session.secondaryPort, /* keyBitSize= */256);
            String gpsCookie = Base64.encodeToString(new AesCipher().encryptAesWithIv(primaryKey128, k2kdf),
                    Base64.URL_SAFE | Base64.NO_WRAP);
            // The third derivation swaps roles. A new 256-bit key is encrypted under a key derived
            // from the Base64 form of the primary key, and this envelope is written to keys.txt
            // rather than into the cookie.
            byte[] key = keyManager.generateKey256();
            byte[] k3kdf = keyChain.pbkdf2Bytes(/* password= */Base64.encodeToString(primaryKey128, Base64.NO_WRAP),
                    (salt + session.tertiaryKey).getBytes(), session.tertiaryPort, /* keyBitSize= */256);
            byte[] envelope = new AesCipher().encryptAes(key, k3kdf);
            String keyEnvelopeBase64 = Base64.encodeToString(envelope, Base64.NO_WRAP);
            // The parts are joined by dots: a fixed prefix, the encrypted double-MD5 password, a
            // fixed tag, the salt, primaryCookie and gpsCookie. URL-safe Base64 output never
            // contains '.', so the encoded parts cannot be confused with the separators.
            cmd.secureCookie = "version2.200." + Base64.encodeToString(new AesCipher().encryptAesWithIv(clientInstance.MD5Digest(clientInstance.MD5Digest(AppSession.lastErrorMessage)).getBytes(), KexinApp.keyBytes), Base64.URL_SAFE | Base64.NO_WRAP)
                    + ".algver1." + salt + "." + primaryCookie + "." + gpsCookie;
            CloudFileReader cloudFile = new CloudFileReader();
            cloudFile.writeFile(AppPaths.keysDirectory, "keys.txt", keyEnvelopeBase64);
            // The double-MD5 password is also kept locally, encrypted under the app-wide key.
            SettingDao.saveSetting("encryptpasswordtoken",
                    Base64.encodeToString(new AesCipher().encryptAesWithIv(epassword.getBytes(), KexinApp.keyBytes), Base64.URL_SAFE | Base64.NO_WRAP), this);
        } catch (Exception e) {
            e.printStackTrace();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            showResultDialog(7);
            return;
        }
        Tracer.info("SetupSuperPassword", "deviceId =" + cmd.deviceId + ", userId=" + cmd.userId +
                ", json=" + cmd.json + ", secureQAs=" + cmd.secureQAs + ", gpsHint=" + cmd.gpsHint);
        // Save the request, then send it.
        String password1 = clientInstance.MD5Digest(clientInstance
                .MD5Digest(AppSession.lastErrorMessage));
        // The command is serialized and the cookie stored before SetupSuperPassword is called, so
        // both are on the device whatever the reply turns out to be.
        SetupSuperPwdCmd setSuperPasswordCmd = new SetupSuperPwdCmd(cmd.json, cmd.gpsHint, cmd.secureCookie, cmd.passwordToken, cmd.secureQAs, cmd.latitude, cmd.longitude, password1);
        LoginSupport.writeSerializedObject(this, "setSuperPasswordCmd", setSuperPasswordCmd);
        SetupSuperPwdCmd setSuperPasswordCmd1 = (SetupSuperPwdCmd) LoginSupport.readSerializedObject(this, "setSuperPasswordCmd");
        LoginSupport.writeSecureString(this, cmd.secureCookie);
        clientInstance.SetupSuperPassword(0L, 4, cmd, 0L);
    }

    /**
     * Init data of view.
     */
    private void initData() {
        KexinApp app = (KexinApp) getApplication();

        // The coordinates are read only here, so later location changes don't reach the command.
        latitude = app.lastLatitude;
        longitude = app.lastLongitude;

        // Restore the saved email into the email edit text.
        savedEmail = SettingDao.getStringSetting(AppPreferences.bindedEmailKey, this);
        if (!StringHelper.isEmpty(savedEmail)) {
            emailInput.setText(savedEmail);
        }
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        progressDialog = new LoadingDialog(this);
        // Supplies the phone code that buildEmailJson parses.
        accountInfo = PhoneSmsUtil.getSimCountry(this);
        SettingDao.saveBooleanSetting(AppPreferences.clickInAccountViewKey, true, this);
    }

    private void registerResultReceiver() {
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.SET_SUPERPASSWORD");
        filter.addAction("ws.cysano.im.model.constant.SET_SPACEURL");
        // One receiver covers both actions, and onReceive tells them apart by the action string.
        PhoneUtils.registerNotExportedReceiver(this, resultReceiver, filter);
    }

    /**
     * Bind views.
     */
    private void bindViews() {
        emailInput = (EditText) findViewById(Ids.new_email);
        resendButton = (Button) findViewById(Ids.resent_email_btn);
        resendButton.setOnClickListener(this);
        countdownText = (TextView) findViewById(Ids.count_down);

    }

    /**
     * Checks whether the email has a valid format.
     */
    private boolean isValidEmail(String email) {
        String regex = "^[a-z0-9A-Z]([-|_|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
        return Pattern.compile(regex).matcher(email).matches();
    }

    /**
     * Maps a dialog id to its title, message and buttons. Any id without a branch shows nothing,
     * and nothing is shown once the activity is finishing.
     */
    private void showResultDialog(int id) {
        if (!isFinishing()) {
            MessageDialog dialog = new MessageDialog(this);
            if (id == 0) {    // Unlink the saved email
                dialog.setTitle(Strings.warning_title);
                dialog.showMessage(Strings.email_unlink_dialog);
                dialog.setCancelButton(Strings.cancel, null);
                dialog.setConfirmButton(Strings.yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The unlink request goes out only while the session is idle; otherwise
                        // dialog 4 reports the lock.
                        if (AppSession.getInstance().isIdle) {
                            // Unregister the saved email.
                            progressDialog.show();
                            clientInstance.UnregisterEmail(
                                    CmdCookieAndTag.getIncCmdCookie(),
                                    CmdCookieAndTag.getIncCmdTag(),
                                    savedEmail);
                        } else {
                            showResultDialog(4);
                        }
                    }
                });
                dialog.show();
            } else if (id == 1) {
                dialog.setTitle(Strings.warning_title);
                dialog.showMessage(Strings.release_email_fail);
                dialog.setExtraButton(Strings.ok, null);
                dialog.show();
            } else if (id == 2) {
                dialog.setTitle(Strings.release_email_fail_title);
                dialog.showMessage(Strings.release_email_fail);
                dialog.setExtraButton(Strings.ok, null);
                dialog.show();
            } else if (id == 4) {
                dialog.setTitle(Strings.fail_info_email_title);
                dialog.showMessage(Strings.fail_email_lock);
                dialog.setExtraButton(Strings.ok, null);
                dialog.show();
            } else if (id == 6) {
                dialog.setTitle(Strings.warning_title);
                dialog.showMessage(Strings.dialog_account_update_space_last);
                dialog.setExtraButton(Strings.ok, null);
                dialog.show();
            } else if (id == 7) {    // SetupSuperPassword failed
                dialog.setTitle(Strings.email_link_fail_title_info);
                dialog.showMessage(Strings.email_link_fail_content);
                dialog.setExtraButton(Strings.ok, null);
                dialog.show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 5 comes from the confirm screen. RESULT_OK is passed up and closes this screen,
        // result 3 clears the input for a new entry, and other codes change nothing.
        if (requestCode == 5) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            } else if (resultCode == 3) {
                emailInput.setText("");
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == Ids.back_layout) {
            SoftKeyboardUtil.hideKeyboard(this);
            finish();
        } else if (id == Ids.resent_email_btn) {
            String email = emailInput.getText().toString().trim();
            if (isValidEmail(email)) {
                // Sending is allowed when no email is saved, or when the entry equals the saved
                // one exactly after trimming. A different address opens dialog 0, which offers to
                // unlink the saved email.
                if (StringHelper.isEmpty(savedEmail) || savedEmail.equals(email)) {
                    if (AppSession.getInstance().isIdle) {
                        progressDialog.show();
                        SessionIdGenerator sessionIdGenerator = new SessionIdGenerator();
                        sessionId = sessionIdGenerator.nextId();
                        // The shared session's authToken is set to the entered email before the
                        // command is built.
                        AppSession.getInstance().authToken = email;
                        setupSuperPassword();
                    } else {
                        showResultDialog(4);
                    }
                } else {
                    showResultDialog(0);
                }
            } else {
                ToastUtil.showToastRes(this, Strings.edit_email_format);
            }
        }
    }

}
