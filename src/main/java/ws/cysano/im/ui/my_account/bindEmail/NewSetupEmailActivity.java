/*
 * Drives the screen where a user enters an email to bind while setting up a super password, and
 * reacts to the server replies for each step. A valid, lowercased email first goes to
 * CheckActivaterUser; the reply arrives as a message on the inner handler, which either reports
 * that the email is already bound or opens the security-question screen. The callback that feeds
 * that handler is registered in onResume and removed in onPause, so replies are handled only while
 * the screen is in the foreground. An unbind reply (message 32) leads into sendSetupSuperPassword,
 * which derives and wraps keys, stores local copies and sends SetupSuperPassword. Broadcast
 * results of that call either start the key upload or open ConfirmEmailActivity.
 */
package ws.cysano.im.ui.my_account.bindEmail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.Analytics2;

import app.core3.BroadcastActions;

import app.crypto.AesCipher;

import app.storage.CloudFileReader;

import app.config.AppPaths;

import app.data.Country;

import app.dialog2.MessageDialog;

import app.crypto2.LocalKeyChain;

import crypto.AESKeyManager;

import app.session.PinCodeGenerator;

import ws.cysano.im.model.user.SetupSuperPwdCmd;

import ws.cysano.im.R;

import app.core2.AppSession;

import app.db2.AppPreferences;
import app.db2.SettingDao;

import app.lorrovel.KeyUploadThread;

import app.util.CMTracer;
import app.util.DialogUtils;
import app.util.LoadingDialog;
import app.util.LoginSupport;
import app.util.PackageUtil;
import app.util.PhoneSmsUtil;
import app.util.SoftKeyboardUtil;
import app.util.StringHelper;
import app.util.ToastUtil;

import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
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
import ws.cysano.im.ui.my_account.ConfirmEmailActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Both child screens are started with request code 5, and onActivityResult treats their results
 * the same way.
 */
public class NewSetupEmailActivity extends BaseActivity implements OnClickListener {
    public IClientInstance clientInstance;
    public Jucore jucore;
    public EditText emailInput;
    public Button checkButton;
    public TextView countdownView;
    /**
     * Filled with a fresh value from PinCodeGenerator on every accepted check tap; nothing else in
     * this class reads it.
     */
    public String pinCode;
    public double longitude;
    public double latitude;
    public boolean isPending = false;
    public LoadingDialog progressDialog = null;
    /**
     * The email loaded from settings in initData; it also supplies the address that the unbind
     * dialog sends to UnregisterEmail.
     */
    public String savedEmail;
    public Country countryCodeInfo;
    public RelativeLayout fromConfirmLayout;
    public RelativeLayout setupLayout;
    public TextView titleView;

    /**
     * Passed to the instance callback in onResume, so server replies are delivered to
     * handleMessage on this handler.
     */
    public Handler handler = new ActivityHandler(this);

    /**
     * Static, so the handler keeps no implicit reference to the activity; it reaches the activity
     * only through the soft reference below.
     */
    public static class ActivityHandler extends Handler {
        public SoftReference activityRef;

        public ActivityHandler(NewSetupEmailActivity activity) {
            activityRef = new SoftReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The referent can be cleared once memory runs low, so get() may return null.
            final NewSetupEmailActivity activity = (NewSetupEmailActivity) activityRef.get();

            // Drops replies that arrive after the activity is gone or finishing, so no views or
            // dialogs are touched on a dead screen.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            switch (msg.what) {
                // Reply to checkActivaterUser; the progress dialog shown in onClick is closed
                // first, whatever the result.
                case 27:
                    if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                        activity.progressDialog.dismiss();
                    }
                    // arg1 of 0 means the email is already bound to someone, so dialog type 1 is
                    // shown and the flow stops here.
                    if (msg.arg1 == 0) {// Found
                        CMTracer.debugLog("NewSetupEmailActivity", "logEmail WHAT_OnCheckActivaterUserResponse 已绑定", false);
                        activity.showResultDialog(1);
                        Analytics2.trackEvent(activity, "bind email", "已经绑定到其他用户", null, 0L);
                    } else { // 未绑定
                        // The lowercased email is stored in the session's authToken, where the
                        // security-question screen can pick it up.
                        CMTracer.debugLog("NewSetupEmailActivity", "logEmail WHAT_OnCheckActivaterUserResponse 未绑定", false);
                        // 跳转到安全问题设置界面
                        AppSession.getInstance().authToken = activity.emailInput.getText().toString().trim().toLowerCase();
                        Intent intent = new Intent(activity, NewSuperPasswordSecurityQuestionActivity.class);
                        // A RESULT_OK (-1) from this screen makes onActivityResult finish this
                        // screen as well.
                        activity.startActivityForResult(intent, 5);
                    }
                    break;
                // Makes the check button visible again, for a sender that had hidden it.
                case 50: // 显示按钮
                    activity.checkButton.setVisibility(View.VISIBLE);
                    break;
                // arg1 holds the remaining seconds, shown as plain text; for example, arg1 = 42
                // displays "42".
                case 60:// 更新倒计时
                    int second = msg.arg1;
                    activity.countdownView.setText(String.valueOf(second));
                    break;
                case 32: // 解除邮箱绑定响应消息
                    CMTracer.debugLog("NewSetupEmailActivity", "logEmail WHAT_OnUnregisterEmailResponse", false);
                    if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                        activity.progressDialog.dismiss();
                    }
                    // Only a successful unbind clears the stored bound email and moves on to the
                    // super-password setup; 60320 maps to the "unbind in progress" dialog and any
                    // other code maps to the generic error dialog.
                    if (msg.arg1 == 0) {
                        SettingDao.saveSetting(AppPreferences.bindedEmailKey, "", activity);
                        activity.sendSetupSuperPassword();
                    } else if (msg.arg1 == 60320) {
                        activity.showResultDialog(6);
                    } else {
                        activity.showResultDialog(7);
                    }
                    break;
                // A bound-email query reply simply closes the screen.
                case 30:
                    CMTracer.debugLog("NewSetupEmailActivity", "logEmail WHAT_OnQueryBindedEmailResponse", false);
                    activity.finish();
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView; Android throws if a window feature
        // is requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.new_link_email);
        setTitleText(getString(R.string.link_email_title));

        // Views must exist before initData, because initData writes the saved email into
        // emailInput.
        initViews();
        initData();
    }

    /**
     * Takes the last known location from the application object; the setup command later truncates
     * it to whole degrees.
     */
    private void initData() {
        KexinApp app = (KexinApp) getApplication();
        latitude = app.lastLatitude;
        longitude = app.lastLongitude;

        // Prefills the field with the previously bound email, if one was saved.
        savedEmail = SettingDao.getStringSetting(AppPreferences.bindedEmailKey, this);
        if (!StringHelper.isEmpty(savedEmail)) {
            emailInput.setText(savedEmail);
        }

        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        progressDialog = new LoadingDialog(this);
        countryCodeInfo = PhoneSmsUtil.getSimCountry(this);
        // Sets a flag that other screens can read; this class only writes it.
        SettingDao.saveBooleanSetting(AppPreferences.clickInAccountViewKey, true, this);
    }

    /**
     * 初始化布局
     */
    private void initViews() {
        emailInput = (EditText) findViewById(R.id.email_edit);
        checkButton = (Button) findViewById(R.id.check_button);
        checkButton.setOnClickListener(this);
        countdownView = (TextView) findViewById(R.id.countdown_text);
        titleView = (TextView) findViewById(R.id.title_text);
        titleView.setText(R.string.setup_email_title);
        // Only one of these two header layouts is visible at a time, depending on the fromConfirm
        // extra checked in onStart.
        fromConfirmLayout = (RelativeLayout) findViewById(R.id.close_layout);
        fromConfirmLayout.setOnClickListener(this);
        setupLayout = (RelativeLayout) findViewById(R.id.back_layout);
        setupLayout.setOnClickListener(this);

        TextView note = (TextView) findViewById(R.id.note_text);
        note.setText(Html.fromHtml(getString(R.string.setup_email_note)));
    }

    @Override
    public void onStart() {
        super.onStart();

        Intent intent = getIntent();
        // When opened with the fromConfirm extra, the close layout replaces the back layout; it is
        // re-applied on every onStart.
        if (intent.hasExtra("fromConfirm")) {
            if (fromConfirmLayout != null && setupLayout != null) {
                fromConfirmLayout.setVisibility(View.VISIBLE);
                setupLayout.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; while paused, no server replies reach the
        // handler.
        jucore.unRegistInstCallback();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Vault builds and regular builds use different callback classes, but both forward replies
        // to the same handler.
        if (PackageUtil.isVaultApp(this)) {
            MyVaultClientInstCallback instanceCallback = new MyVaultClientInstCallback(this);
            instanceCallback.registHandler(handler);
            jucore.registInstCallback(instanceCallback);
        } else {
            MyClientInstCallback myClientInstCallback = new MyClientInstCallback(this);
            myClientInstCallback.registHandler(handler);
            jucore.registInstCallback(myClientInstCallback);
        }
    }

    @Override
    public void onDestroy() {
        // Closes any open progress dialog before the activity is torn down.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back_layout) {// 返回键
            SoftKeyboardUtil.hideKeyboard(NewSetupEmailActivity.this);
            finish();
        } else if (id == R.id.check_button) {// 检查按钮
            // Binding requires a passcode; without one, the user is sent to the set-password
            // dialog and nothing is sent.
            if (!AppSession.getInstance().isPasscodeEnabled()) {
                DialogUtils.showSetPasswordDialog(this);
                return;
            }

            String email = emailInput.getText().toString().trim();
            if (isValidEmail(email)) {
                // Network commands are only sent when the session is idle; otherwise dialog type 4
                // tells the user to wait.
                if (AppSession.getInstance().isIdle) {
                    progressDialog.show();
                    PinCodeGenerator pinCodeGenerator = new PinCodeGenerator();
                    pinCode = pinCodeGenerator.generate();
                    CMTracer.debugLog("NewSetupEmailActivity", "logEmail pinCode generated", false);
                    checkActivaterUser();
                } else {
                    showResultDialog(4);
                }
            } else {
                ToastUtil.showToastRes(this, R.string.invalid_email_message);
            }
        } else if (id == R.id.close_layout) {// shown when opened from ConfirmEmailActivity
            // Tells listeners that this screen was closed from its close button, then finishes.
            BroadcastActions.sendBroadcast("action_new_link_email_activity_close_btn", this);
            finish();
        }

    }

    /**
     * activaterUser
     */
    private void checkActivaterUser() {
        String DeviceID = "";
        // Passes an empty string and its length 0 to GetDeviceID and keeps the value that the call
        // returns.
        DeviceID = Jucore.getInstance().getClientInstance().GetDeviceID(DeviceID, DeviceID.length());
        String email = emailInput.getText().toString().trim().toLowerCase();
        // phoneCode must parse as an integer; a non-numeric SIM country code makes
        // Integer.parseInt throw NumberFormatException here. The reply comes back as handler
        // message 27.
        clientInstance.CheckActivaterUser(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), 1, Integer.parseInt(countryCodeInfo.phoneCode), DeviceID, "com.example.im", email);
    }

    // 广播接收者
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Result of SetupSuperPassword. Every error code closes the progress dialog; success
            // leaves it open while the upload thread runs.
            if ("ws.cysano.im.model.constant.SET_SUPERPASSWORD".equals(intent.getAction())) {
                int errCode = intent.getIntExtra("errCode", -1);
                switch (errCode) {
                    case 0:
                        // On success, uploads keys using the token saved in sendSetupSuperPassword
                        // and the lowercased email.
                        new KeyUploadThread(NewSetupEmailActivity.this, AppSession.getInstance().superPasswordToken, emailInput.getText().toString().trim().toLowerCase()).start();

                        break;
                    // Code 80301 (bound to another user) shows dialog 1, 80303 (bound to this
                    // user) shows dialog 2, and 80860 or any unlisted code shows the generic error
                    // dialog 7.
                    case 80301:
                        CMTracer.debugLog("NewSetupEmailActivity", "logEmail receiver enum_SP_errorcode_Email_Is_Binded_Other", false);
                        if (NewSetupEmailActivity.this.progressDialog != null && NewSetupEmailActivity.this.progressDialog.isShowing()) {
                            NewSetupEmailActivity.this.progressDialog.dismiss();
                        }
                        NewSetupEmailActivity.this.showResultDialog(1);
                        break;
                    case 80303:
                        CMTracer.debugLog("NewSetupEmailActivity", "logEmail receiver enum_SP_errorcode_Email_Is_Binded_Email", false);
                        if (NewSetupEmailActivity.this.progressDialog != null && NewSetupEmailActivity.this.progressDialog.isShowing()) {
                            NewSetupEmailActivity.this.progressDialog.dismiss();
                        }
                        NewSetupEmailActivity.this.showResultDialog(2);
                        break;
                    case 80860:
                        CMTracer.debugLog("NewSetupEmailActivity", "logEmail receiver enum_SP_errorcode_PasswordAlreadySetup", false);
                        if (NewSetupEmailActivity.this.progressDialog != null && NewSetupEmailActivity.this.progressDialog.isShowing()) {
                            NewSetupEmailActivity.this.progressDialog.dismiss();
                        }
                        NewSetupEmailActivity.this.showResultDialog(7);
                        break;
                    default:
                        if (NewSetupEmailActivity.this.progressDialog != null && NewSetupEmailActivity.this.progressDialog.isShowing()) {
                            NewSetupEmailActivity.this.progressDialog.dismiss();
                        }
                        NewSetupEmailActivity.this.showResultDialog(7);
                        break;
                }
            } else if ("ws.cysano.im.model.constant.SET_SPACEURL".equals(intent.getAction())) {
                // Any space-URL result closes the progress dialog, but only errCode 0 has any
                // further effect.
                if (NewSetupEmailActivity.this.progressDialog != null && NewSetupEmailActivity.this.progressDialog.isShowing()) {
                    NewSetupEmailActivity.this.progressDialog.dismiss();
                }
                int errCode = intent.getIntExtra("errCode", -1);
                switch (errCode) {
                    // Saves the lowercased email under linkEmailKey and opens the confirmation
                    // screen with request code 5.
                    case 0:// 设置邮箱成功
                        String saveEmail = emailInput.getText().toString().trim().toLowerCase();
                        SettingDao.saveSetting(AppPreferences.linkEmailKey, saveEmail, NewSetupEmailActivity.this);
                        Intent intent3 = new Intent();
                        intent3.setClass(NewSetupEmailActivity.this, ConfirmEmailActivity.class);
                        startActivityForResult(intent3, 5);
                        break;
                }
            }
        }
    };

    /**
     * @param email
     * @return whether the email address is valid
     */
    private boolean isValidEmail(String email) {
        boolean valid = false;
        String check = "^[a-z0-9A-Z]([-|_|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
        Pattern regex = Pattern.compile(check);
        Matcher matcher = regex.matcher(email);
        valid = matcher.matches();
        return valid;
    }

    /**
     * Reached only after a successful unbind reply. Builds a SetupSuperPasswordCmd from the device
     * and login identity, the URL-encoded email and Q&A JSON, the location, a GPS hint and a
     * secure cookie, writes local copies, then sends it.
     */
    private void sendSetupSuperPassword() {
        KexinApp app = (KexinApp) getApplication();
        AppSession session = AppSession.getInstance();
        SetupSuperPasswordCmd cmdData = new SetupSuperPasswordCmd();
        // The password token is a triple MD5 of lastErrorMessage; the key derivation and the
        // cookie below use the double MD5 of the same value.
        String passwordToken = clientInstance.MD5Digest(clientInstance.MD5Digest(clientInstance.MD5Digest(AppSession.lastErrorMessage)));
        cmdData.deviceId = clientInstance.CopyDeviceID();
        cmdData.userId = clientInstance.GetUserID();
        cmdData.token = clientInstance.GetLoginToken();
        cmdData.noCode = "0";

        try {
            String jsonString = buildEmailJson();
            // UTF-8 is a charset that every Java platform must support, so this catch branch is
            // not expected to run.
            String encodeJsonString = URLEncoder.encode(jsonString, "utf-8");
            String secureQAsString = buildSecureQAJson();
            String encodeQAsString = URLEncoder.encode(secureQAsString, "utf-8");
            String encodeToken = URLEncoder.encode(passwordToken, "utf-8");

            cmdData.secureQAs = encodeQAsString;
            cmdData.json = encodeJsonString;
            cmdData.passwordToken = encodeToken;

            // Stored so that the receiver can pass the same token to KeyUploadThread after a
            // successful setup.
            AppSession.getInstance().superPasswordToken = passwordToken;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The long cast truncates toward zero; for example, 31.97 becomes "31" and -0.6 becomes
        // "0".
        cmdData.latitude = String.valueOf((long) latitude);
        cmdData.longitude = String.valueOf((long) longitude);
        cmdData.radius = 1;
        AesCipher aes = new AesCipher();
        // Encrypts the country code with the app-wide key bytes. Base64 flag 10 is NO_WRAP
        // together with URL_SAFE, so the output has no line breaks or '+' and '/' characters.
        byte[] aesResult = aes.encryptAesWithIv(session.countryCode.getBytes(), KexinApp.keyBytes);
        cmdData.gpsHint = Base64.encodeToString(aesResult, 10);

        cmdData.clientIP = jucore.getSystemContext().getLocalIpAddress();

        // Any failure in this block closes the progress dialog, shows error dialog 7 and returns
        // before the command is sent.
        try {
            // One random 128-bit key is wrapped twice, under two PBKDF2-derived keys built from
            // the same random 16-character salt and different session key and port fields.
            AESKeyManager aesKeyManager = new AESKeyManager();
            byte[] k = aesKeyManager.generateKey128();
            String salt = StringHelper.randomString(16);
            LocalKeyChain keyChain = new LocalKeyChain();
            String newToken = clientInstance.MD5Digest(clientInstance.MD5Digest(AppSession.lastErrorMessage));
            String password = salt + session.primaryKey;
            // First wrapping key: derived from the double-MD5 token, with salt plus primaryKey as
            // the second argument and primaryPort as the third.
            byte[] pbBytes = keyChain.pbkdf2Bytes(newToken, password.getBytes(), session.primaryPort, 256);

            AesCipher aesCipher = new AesCipher();
            byte[] c = aesCipher.encryptAesWithIv(k, pbBytes);
            String base64K = Base64.encodeToString(c, 10);

            String strE = cmdData.latitude + "_" + cmdData.longitude + "_" + session.email + "_" + session.phoneNumber;
            String md5 = clientInstance.MD5Digest(emailInput.getText().toString().trim().toLowerCase() + "_" + strE);
            session.locationDigest = md5;
            String password2 = salt + session.secondaryKey;
            // Second wrapping key: the same scheme, with the location digest as the first argument
            // and secondaryKey and secondaryPort.
            byte[] pbBytes2 = keyChain.pbkdf2Bytes(md5, password2.getBytes(), session.secondaryPort, 256);

            byte[] c2 = new AesCipher().encryptAesWithIv(k, pbBytes2);
            String base64k2 = Base64.encodeToString(c2, 10);

            // 第三个key
            byte[] keyBytes = aesKeyManager.generateKey256();
            // Third key: a fresh 256-bit key is encrypted under a key derived from the NO_WRAP
            // Base64 of the 128-bit key, so it can only be recovered by someone holding that key.
            String base64k = Base64.encodeToString(k, Base64.NO_WRAP);
            String password3 = salt + session.tertiaryKey;
            byte[] c3 = keyChain.pbkdf2Bytes(base64k, password3.getBytes(), session.tertiaryPort, 256);
            byte[] key3 = new AesCipher().encryptAes(keyBytes, c3);
            String base64Key3 = Base64.encodeToString(key3, Base64.NO_WRAP);

            // Cookie layout: "version2.200." then the encrypted token, then ".algver1.", then the
            // salt and the two wrapped copies of the 128-bit key, separated by dots.
            cmdData.secureCookie = "version2.200." +
                    Base64.encodeToString(new AesCipher().encryptAesWithIv(clientInstance.MD5Digest(clientInstance.MD5Digest(AppSession.lastErrorMessage)).getBytes(), KexinApp.keyBytes), 10)
                    + ".algver1." + salt + "." + base64K + "." + base64k2;

            // The third key goes only to a local file, not into the command.
            new CloudFileReader().writeFile(AppPaths.keysDirectory, "keys.txt", base64Key3);
            AesCipher aesCipher1 = new AesCipher();
            SettingDao.saveSetting("encryptpasswordtoken", Base64.encodeToString(aesCipher1.encryptAesWithIv(newToken.getBytes(), KexinApp.keyBytes), 10), NewSetupEmailActivity.this);
        } catch (Exception e) {
            e.printStackTrace();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            showResultDialog(7);
            return;
        }

        // Logs identity fields and the URL-encoded email JSON, but not the cookie or the token.
        String logStr = "deviceId =" + cmdData.deviceId + ", userId=" + cmdData.userId + ", json=" + cmdData.json +
                ", gpsHint=" + cmdData.gpsHint;
        CMTracer.info("SetupSuperPassword", logStr);
        // 存储用户注册信息
        SetupSuperPwdCmd sOBJ = new SetupSuperPwdCmd(cmdData.json, cmdData.gpsHint,
                cmdData.secureCookie, cmdData.passwordToken,
                cmdData.secureQAs, cmdData.latitude,
                cmdData.longitude,
                clientInstance.MD5Digest(clientInstance.MD5Digest(AppSession.lastErrorMessage)));
        // Persists the command fields locally under "setSuperPasswordCmd" before the command is
        // sent.
        LoginSupport.writeSerializedObject(this, "setSuperPasswordCmd", sOBJ);
        SetupSuperPwdCmd sOBJ1 = (SetupSuperPwdCmd) LoginSupport.readSerializedObject(this, "setSuperPasswordCmd");

        // Keeps the secure cookie through LoginSupport's secure-string storage.
        LoginSupport.writeSecureString(this, cmdData.secureCookie);

        // The result arrives as a broadcast with an errCode extra, which the receiver handles.
        clientInstance.SetupSuperPassword(0L,
                4,
                cmdData,
                0L);
    }

    /**
     * Builds the email JSON: the plain, encrypted and MD5 forms of the lowercased email, a
     * language flag, the SIM phone code and the client core version. Returns null if building the
     * JSON throws.
     */
    private String buildEmailJson() {
        Locale locale = this.getResources().getConfiguration().locale;
        // getCountry returns the region part of the locale, such as "CN" for zh_CN, not the
        // language.
        String language = locale.getCountry();
        int areaCode = Integer.parseInt(countryCodeInfo.phoneCode);
        long coreVerion = clientInstance.GetClientCoreVersion();

        String email = emailInput.getText().toString().trim().toLowerCase();
        String encEmail = clientInstance.Encrypt(email);
        CMTracer.info("setsuperpassword---email", encEmail);
        String emailMd5 = clientInstance.MD5Digest(email);
        // Only the region "CN" gives 1 (case-insensitive); every other region, including an empty
        // one, gives 0.
        int tempLanguage = 0;
        if (language.equalsIgnoreCase("CN")) {
            tempLanguage = 1;
        }

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Email", email);
            try {
                String encodeEmailString = URLEncoder.encode(encEmail, "utf-8");
                jsonObject.put("EmailEncrypt", encEmail);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            jsonObject.put("EmailMd5", emailMd5);
            jsonObject.put("Language", tempLanguage);
            jsonObject.put("CountryCode", areaCode);
            jsonObject.put("ClientVersion", coreVerion);
            Log.i("JsonString :", jsonObject.toString());
            return jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * JSONArray and JSONObject in json-simple are raw collections, so the adds below are
     * unchecked.
     */
    @SuppressWarnings("unchecked")
    private String buildSecureQAJson() {
        AppSession session = AppSession.getInstance();
        try {
            org.json.simple.JSONObject object = new org.json.simple.JSONObject();
            // Builds exactly one question/answer pair: the double MD5 of the session email and of
            // the session phone number, wrapped in a one-element array.
            object.put("q", clientInstance.MD5Digest(clientInstance.MD5Digest(session.email)));
            object.put("a", clientInstance.MD5Digest(clientInstance.MD5Digest(session.phoneNumber)));

            List<org.json.simple.JSONObject> jsonList = new ArrayList<org.json.simple.JSONObject>();
            jsonList.add(object);

            JSONArray jsonArray = new JSONArray();
            jsonArray.addAll(jsonList);
            return jsonArray.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps a result type to a dialog: 0 asks to confirm an unbind, 1 and 2 report an already bound
     * email, 4 reports that the session is busy, 6 reports an unbind in progress and 7 is the
     * generic error. Any other value shows nothing.
     */
    private void showResultDialog(int resultType) {
        // Showing a dialog on a finishing activity can fail, so late results are dropped here.
        if (isFinishing()) {
            return;
        }
        final MessageDialog dialog = new MessageDialog(this);
        if (resultType == 0) {

            dialog.setTitle(R.string.dialog_notice_title);
            dialog.showMessage(R.string.unbind_email_message);
            dialog.setCancelButton(R.string.dialog_cancel, null);
            // Confirming sends UnregisterEmail for the saved email, but only while idle; the reply
            // comes back to the handler as message 32.
            dialog.setConfirmButton(R.string.dialog_confirm, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AppSession.getInstance().isIdle) {
                        NewSetupEmailActivity.this.progressDialog.show();
                        long mCookie = CmdCookieAndTag.getIncCmdCookie();
                        NewSetupEmailActivity.this.clientInstance.UnregisterEmail(mCookie, CmdCookieAndTag.getIncCmdTag(), NewSetupEmailActivity.this.savedEmail);
                    } else {
                        NewSetupEmailActivity.this.showResultDialog(4);
                    }
                }
            });
            dialog.show();
        } else if (resultType == 1) {
            // 绑定到另一个用户
            dialog.setTitle(R.string.dialog_notice_title);
            dialog.showMessage(R.string.email_already_bound_message);
            dialog.setExtraButton(R.string.dialog_ok, null);
            dialog.show();
        } else if (resultType == 2) {// SECURITYPASSWORD_ERRORCODE_Email_Is_Binded_Email
            // 绑定到本用户
            dialog.setTitle(R.string.email_bound_title);
            dialog.showMessage(R.string.email_already_bound_message);
            dialog.setExtraButton(R.string.dialog_ok, null);
            dialog.show();
        } else if (resultType == 4) {
            dialog.setTitle(R.string.not_idle_title);
            dialog.showMessage(R.string.not_idle_message);
            dialog.setExtraButton(R.string.dialog_ok, null);
            dialog.show();
        } else if (resultType == 6) {
            dialog.setTitle(R.string.dialog_notice_title);
            dialog.showMessage(R.string.unbind_in_progress_message);
            dialog.setExtraButton(R.string.dialog_ok, null);
            dialog.show();
        } else if (resultType == 7) { // other error
            // The shared fallback for server failures and local exceptions in
            // sendSetupSuperPassword.
            dialog.setTitle(R.string.dialog_error_title);
            dialog.showMessage(R.string.dialog_error_message);
            dialog.setExtraButton(R.string.dialog_ok, null);
            dialog.show();
        }
    }

    /**
     * Both child screens use request code 5. RESULT_OK (-1) closes this screen and passes the same
     * result to its parent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 5:
                if (resultCode == -1) {
                    setResult(-1);// 向父activity返回非0的值
                    finish();
                } else if (resultCode == 3) {
                    // A result code of 3 from the child screen clears the email field so the user
                    // can enter a different address.
                    emailInput.setText("");
                }
                break;
            default:
                break;
        }
    }

}
