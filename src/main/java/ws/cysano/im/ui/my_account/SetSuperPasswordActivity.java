/*
 * Collects a new super password twice, validates it, and then either hands it to a
 * security-question screen or, in the forgotten-password flow, builds and sends a reset request to
 * the client core. For a reset, the password is stored in appSession.description. MD5Digest rounds
 * turn it into tokens, the session key is wrapped under keys derived with pbkdf2Bytes, and the
 * wrapped parts are joined into a dot-separated secureCookie that is persisted and saved on the
 * session. The core's answers come back as broadcasts to resetReceiver, which is registered in
 * initData on every resume and unregistered in onPause. On success it may upload a key file to
 * cloud storage and set a space URL before opening the email confirmation screen. keyCipherPart1,
 * keyCipherPart2 and keysSaved carry state from the key helpers to the cookie builder and the
 * receiver.
 */
package ws.cysano.im.ui.my_account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.json.simple.JSONArray;

import app.dialog2.MessageDialog;

import app.profile.UserProfile;
import ws.cysano.im.model.user.ReSetSuperPwdCmd;
import app.profile.MediaRecord;

import app.util.PhoneSmsUtil;
import app.util.LoadingDialog;
import app.util.CMTracer;
import app.util.SoftKeyboardUtil;
import app.util.LoginSupport;
import app.util.StringHelper;
import app.util.ToastUtil;
import app.util.PhoneUtils;
import app.util.ClickGuard;

import app.crypto2.LocalKeyChain;
import app.crypto2.HashChecker;
import app.crypto.AesCipher;
import app.data.Country;
import app.core2.AppSession;
import app.db2.SettingDao;
import app.config.AppPaths;
import app.config.FilePaths;
import config.TagIndex;
import app.superpassword.SuperPasswordUtils;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import crypto.AESKeyManager;
import app.storage.CloudFileReader;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ResetSuperPasswordCmd;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Listens for its own next and back buttons; the reset flow it drives is asynchronous, so most
 * results arrive through resetReceiver rather than as return values.
 */
public class SetSuperPasswordActivity extends BaseActivity implements View.OnClickListener {

    public EditText firstPasswordEdit;
    public EditText confirmPasswordEdit;

    /**
     * Replaced on every resume by initData, so onClick, onDestroy and the receiver always act on
     * the most recently created dialog.
     */
    public LoadingDialog progressDialog = null;
    /**
     * Flow selector taken from the "from" extra: "modifypwd", "forgetpwd", or anything else
     * (including absent), which is treated as a first-time set.
     */
    public String from;

    public UserProfile cloudAccount;

    public IClientInstance clientInstance;
    public Jucore jucore;
    public KexinApp kexinApp;

    /**
     * Copied from the application in initData and turned into strings on the reset command;
     * encryptKeysVersion2 also mixes them into the secondary key input.
     */
    public double latitude;
    public double longitude;
    public AppSession appSession = null;

    public boolean hasRegistered = false;
    public Country countryInfo;

    /**
     * Local code that showBlockedMessage checks for; the receiver passes it when the server
     * reports error 80865.
     */
    public final int blockedErrorCode = 4;
    public final int resetFailedCode = 5;
    public TextView tipTextView;
    public TextView headerTextView;

    /**
     * Base64url text of the session key wrapped under the password-derived key; set by
     * firstSetEncryptKeys or encryptKeysVersion2 and read as a secureCookie part.
     */
    public String keyCipherPart1;
    /**
     * Session key wrapped under the profile-derived key; only the legacy resetSuperPassword puts
     * it into its cookie.
     */
    public String keyCipherPart2;

    /**
     * Becomes true only after firstSetEncryptKeys writes keys.txt without an exception; on success
     * the receiver uses it to choose between the cloud upload path and going straight to
     * confirmation.
     */
    public boolean keysSaved = false;

    public String newPassword;
    public String confirmPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.setSuperPasswordLayout);
        findViewById(ResourceIds2.nextButton).setOnClickListener(this);
        findViewById(ResourceIds2.backButton).setOnClickListener(this);

        // initWidget must run here because it creates appSession, which initData dereferences in
        // onResume immediately afterwards.
        initWidget();
    }

    @Override
    public void onDestroy() {
        // Dismissing a dialog that is still showing before the activity goes away avoids a leaked
        // window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration done in initData on each resume; both intent filters were
        // registered for this same receiver object, so one call removes both.
        unregisterReceiver(resetReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so the receiver is re-registered and the header
        // text is refreshed each time.
        initData();
    }

    private void initData() {
        // Relies on appSession having been set by initWidget during onCreate.
        cloudAccount = appSession.getMyProfile();

        kexinApp = (KexinApp) getApplication();
        latitude = kexinApp.lastLatitude;
        longitude = kexinApp.lastLongitude;

        registerResetReceivers();

        // The header is only overridden when notifications are on; otherwise the text chosen in
        // initWidget stays.
        if (appSession.isNotificationOn) {
            if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
                headerTextView.setText(getResources().getString(ResourceIds3.forgetSuperPasswordHeaderNew));
            } else {
                headerTextView.setText(getResources().getString(ResourceIds3.forgetSuperPasswordHeader));
            }

        }

        jucore = Jucore.getInstance();

        clientInstance = jucore.getClientInstance();
        // A fresh dialog without the loading message that initWidget sets; it replaces the earlier
        // instance.
        progressDialog = new LoadingDialog(this);
        Intent inte = getIntent();
        inte.getLongExtra("kexinId", 0L);
        inte.getLongExtra("userID", 0L);


        // Defaults to false when the "hasRegist" extra is missing.
        hasRegistered = inte.getBooleanExtra("hasRegist", false);

        // Source of phoneCode, which buildEmailJson parses as an integer country code.
        countryInfo = PhoneSmsUtil.getSimCountry(this);
    }

    /**
     * Both actions go to the single resetReceiver, which tells them apart by intent action.
     */
    private void registerResetReceivers() {
        IntentFilter filter1 = new IntentFilter("ws.cysano.im.model.constant.RESET_SUPERPASSWORD");
        PhoneUtils.registerNotExportedReceiver(this, resetReceiver, filter1);

        IntentFilter spaceUrlFilter = new IntentFilter("ws.cysano.im.model.constant.SET_SPACEURL");
        PhoneUtils.registerNotExportedReceiver(this, resetReceiver, spaceUrlFilter);
    }

    private void initWidget() {
        appSession = AppSession.getOrCreateInstance(this);

        firstPasswordEdit = (EditText) findViewById(ResourceIds2.passwordEdit);
        confirmPasswordEdit = (EditText) findViewById(ResourceIds2.confirmPasswordEdit);

        tipTextView = (TextView) findViewById(ResourceIds2.tipText);

        tipTextView.setText(ResourceIds3.setSuperPasswordTip);

        findViewById(ResourceIds2.nextButton).setVisibility(View.VISIBLE);

        headerTextView = (TextView) findViewById(ResourceIds2.headerText);
        Intent intent = getIntent();
        from = intent.getStringExtra("from");
        // Using equals on the constant keeps this safe when the "from" extra is null; such a value
        // falls into the last branch.
        if ("modifypwd".equals(from)) {
            if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
                headerTextView.setText(getString(ResourceIds3.modifySuperPasswordHeaderNew));
            } else {
                headerTextView.setText(getString(ResourceIds3.modifySuperPasswordHeader));
            }

        } else if ("forgetpwd".equals(from)) {
            // Unlike the modify flow, the forget and set flows also show the newer header while a
            // search is in progress.
            if (SuperPasswordUtils.isSuperPasswordProcessActive()
                    || appSession.isSearching) {
                headerTextView.setText(getString(ResourceIds3.forgetSuperPasswordHeaderNew));
            } else {
                headerTextView.setText(getString(ResourceIds3.forgetSuperPasswordHeader));
            }
            // Only the forget flow replaces the default tip set above.
            tipTextView.setText(getString(ResourceIds3.forgetSuperPasswordTip));
        } else {
            if (SuperPasswordUtils.isSuperPasswordProcessActive()
                    || appSession.isSearching) {
                headerTextView.setText(getString(ResourceIds3.setSuperPasswordHeaderNew));
            } else {
                headerTextView.setText(getString(ResourceIds3.setSuperPasswordHeader));
            }
        }
        progressDialog = new LoadingDialog(this);
        progressDialog.setMessage(getString(ResourceIds3.loadingMessage));

        CMTracer.debugLog("SetAccountPasswordActivity", "logEmail " + "initWidget" + " from:" + from, false);

    }

    /**
     * Shown when the entered password resolves to a decoy entry; the button only closes the
     * dialog, so the user stays here to enter another password and nothing is sent.
     */
    private void showInfoDialog() {
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(ResourceIds3.decoyPasswordTitle);
        dialog.showMessage(ResourceIds3.decoyPasswordMessage);
        dialog.setConfirmButton(ResourceIds3.ok, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceIds2.nextButton) {
            // Ignores repeated taps in quick succession so one reset is not started twice.
            if (ClickGuard.isFastClick()) {
                return;
            }
            // Both inputs are trimmed, so leading and trailing spaces never become part of the
            // super password.
            newPassword = firstPasswordEdit.getText().toString().trim();
            confirmPassword = confirmPasswordEdit.getText().toString().trim();
            if (validatePasswords(newPassword, confirmPassword)) {
                // In the forget flow, every hash later derived by the reset builders reads the
                // password from appSession.description, so it must be stored there before either
                // reset method runs.
                if ("forgetpwd".equals(from)) {
                    AppSession.getInstance().description = newPassword;
                    SettingDao.saveSetting("forgetnewSuperPassword", newPassword, this);
                    progressDialog.show();
                    // The legacy reset runs only when neither the new set-password process nor a
                    // search is active; the decoy check applies only to the other branch.
                    if (!SuperPasswordUtils.isNewSetSuperPasswordProcess() && !appSession.isSearching) {
                        resetSuperPassword();
                    } else {
                        if (isDecoyAccount(confirmPassword)) {
                            // No request was sent, so the loading dialog must be closed here or it
                            // would stay up with nothing to dismiss it.
                            progressDialog.dismiss();
                            showInfoDialog();
                        } else {
                            resetSuperPasswordRewrite();
                        }
                    }

                } else {
                    // Other flows hand the password over through a static session field; a
                    // RESULT_OK for request 1 in onActivityResult closes this screen as well.
                    AppSession.pendingSuperPassword = newPassword;
                    Intent intent = new Intent(SetSuperPasswordActivity.this, SuperPasswordSecurityQuestionActivity.class);
                    if ("modifypwd".equals(from)) {
                        intent.putExtra("from", "modifypwd");
                    }
                    startActivityForResult(intent, 1);
                }
            }
        } else if (id == ResourceIds2.backButton) {
            finish();
        }
    }

    /**
     * Builds a query-style string in which every pair starts with "&"; values are appended as they
     * are, and only json, secureQAs and passwordToken were URL-encoded earlier by the callers. For
     * example, deviceId "d1" gives text beginning "&deviceId=d1&userId=" and ending
     * "&apiVersion=1".
     */
    private String buildResetParams(ResetSuperPasswordCmd reset) {
        String resetStr = "";
        resetStr += "&deviceId=" + reset.deviceId;
        resetStr += "&userId=" + reset.userId;
        resetStr += "&noCode=" + reset.noCode;
        resetStr += "&json=" + reset.json;
        resetStr += "&clientIp=" + reset.clientIp;
        resetStr += "&oldPasswordToken=" + reset.oldPasswordToken;
        resetStr += "&secureCookie=" + reset.secureCookie;
        resetStr += "&passwordToken=" + reset.passwordToken;
        resetStr += "&secureQAs=" + reset.secureQAs;
        resetStr += "&apiVersion=" + 1;
        return resetStr;
    }

    /**
     * Used for version1 sessions that carry six tags. It takes the session id from the tags,
     * derives a 256-bit key with pbkdf2Bytes from userName, using sessionId plus primaryKey as
     * salt and primaryPort as a further argument, then base64url-decodes the SESSION_KEY tag and
     * AES-decrypts it. The recovered bytes become appSession.sessionKey, which encryptKeysVersion2
     * re-wraps right after.
     */
    private void decryptVersion1Keys(AppSession appSession, String[] tags, LocalKeyChain keyChain) {
        appSession.sessionId = tags[TagIndex.SESSION_ID];
        String primaryKey = (appSession.sessionId + appSession.primaryKey);
        byte[] primaryKeySalt = primaryKey.getBytes();
        byte[] primaryKeyStrongKey1 = keyChain.pbkdf2Bytes(appSession.userName, primaryKeySalt, appSession.primaryPort, 256);

        byte[] primaryMask = tags[TagIndex.SESSION_KEY].getBytes();
        byte[] decodedMask = Base64.decode(primaryMask, Base64.URL_SAFE | Base64.NO_WRAP);
        byte[] decipheredKey = new AesCipher().decryptAes(decodedMask, primaryKeyStrongKey1);

        appSession.sessionKey = decipheredKey;
    }

    /**
     * Used for version1 sessions that carry three tags. It creates a new 128-bit session key and a
     * random 16-character session id, wraps the key under a password-derived key and under a
     * profile-derived key, and then generates a 256-bit encryption key. That key is wrapped under
     * a key derived from the session key and written to keys.txt.
     */
    private void firstSetEncryptKeys(AppSession appSession, ResetSuperPasswordCmd reset, LocalKeyChain keyChain) {

        CMTracer.info("SetAccountPasswordActivity", "logEmail " + "firstSetEncrptCloudKeyFile ");

        AESKeyManager keyManager = new AESKeyManager();
        byte[] sessionKey = keyManager.generateKey128();
        String sessionId = StringHelper.randomString(16);
        // Must be stored on the session because the reset builders read appSession.sessionId as a
        // cookie part after this returns.
        appSession.sessionId = sessionId;

        // Double MD5 of the new password, the same value the callers hold as newPasswordHash4.
        String primaryKey0 = clientInstance.MD5Digest(clientInstance.MD5Digest(appSession.description));
        byte[] primaryKeySalt = (sessionId + appSession.primaryKey).getBytes();
        byte[] primaryKeyStrongKey1 = keyChain.pbkdf2Bytes(primaryKey0, primaryKeySalt, appSession.primaryPort, 256);

        AesCipher primaryAesCipher = new AesCipher();
        byte[] primaryEncipheredSessionKey = primaryAesCipher.encryptAesWithIv(sessionKey, primaryKeyStrongKey1);
        // The URL-safe alphabet has no "." character, and NO_WRAP adds no line breaks, so the text
        // can sit between the dot separators of secureCookie.
        keyCipherPart1 = Base64.encodeToString(primaryEncipheredSessionKey, Base64.URL_SAFE | Base64.NO_WRAP);

        // The field order and the "_" separators are part of the key input; changing either yields
        // a different derived key.
        String secondaryKey0 = "" + appSession.name + "_" + appSession.gender + "_" + appSession.level + "_"
                + appSession.email + "_" + appSession.phoneNumber;
        secondaryKey0 = clientInstance.MD5Digest(secondaryKey0);

        byte[] secondaryKeySalt = (sessionId + appSession.secondaryKey).getBytes();
        byte[] secondaryKeyStrongKey = keyChain.pbkdf2Bytes(secondaryKey0, secondaryKeySalt, appSession.secondaryPort, 256);

        AesCipher secondaryAesCipher = new AesCipher();
        byte[] secondaryEncipheredSessionKey = secondaryAesCipher.encryptAesWithIv(sessionKey, secondaryKeyStrongKey);
        keyCipherPart2 = Base64.encodeToString(secondaryEncipheredSessionKey, Base64.URL_SAFE | Base64.NO_WRAP);

        appSession.fallbackKey = secondaryKey0;

        // the new encryption key is stored encrypted in the cloud key file
        byte[] encryptionKey = keyManager.generateKey256();
        // Standard Base64 here, not URL-safe, so the mask input depends on that exact encoding of
        // the session key.
        String maskKey0 = Base64.encodeToString(sessionKey, Base64.NO_WRAP);
        byte[] tertiaryKeySalt = (sessionId + appSession.tertiaryKey).getBytes();
        byte[] encryptionKeyMask = keyChain.pbkdf2Bytes(maskKey0, tertiaryKeySalt, appSession.tertiaryPort, 256);

        AesCipher tertiaryAesCipher = new AesCipher();
        byte[] encryptedEncryptionKey = tertiaryAesCipher.encryptAes(encryptionKey, encryptionKeyMask);
        String content = Base64.encodeToString(encryptedEncryptionKey, Base64.NO_WRAP);

        CloudFileReader cloudFileReader = new CloudFileReader();

        // A failed write is only logged; keysSaved then stays false, and on success the receiver
        // goes straight to the confirmation screen without uploading.
        try {
            cloudFileReader.writeFile(AppPaths.keyDir, "keys.txt", content);
            keysSaved = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-wraps the existing appSession.sessionKey under the current session id, first with the
     * double-MD5 password key and then with a key from the profile string. reset.latitude and
     * reset.longitude must already be set, because they are part of that string; both callers set
     * them before calling.
     */
    private void encryptKeysVersion2(AppSession appSession, ResetSuperPasswordCmd reset, LocalKeyChain keyChain) {
        String primaryKey0 = clientInstance.MD5Digest(clientInstance.MD5Digest(appSession.description));
        String sessionId = appSession.sessionId;
        byte[] primaryKeySalt = (sessionId + appSession.primaryKey).getBytes();
        byte[] primaryKeyStrongKey1 = keyChain.pbkdf2Bytes(primaryKey0, primaryKeySalt, appSession.primaryPort, 256);

        AesCipher primaryAesCipher = new AesCipher();
        byte[] primaryEncipheredSessionKey = primaryAesCipher.encryptAesWithIv(appSession.sessionKey, primaryKeyStrongKey1);
        keyCipherPart1 = Base64.encodeToString(primaryEncipheredSessionKey, Base64.URL_SAFE | Base64.NO_WRAP);

        // Unlike firstSetEncryptKeys, this profile string is not hashed before key derivation, and
        // fallbackKey keeps the raw text.
        String secondaryKey0 = appSession.name + "_" + reset.latitude + "_" + reset.longitude + "_" + appSession.email + "_" + appSession.phoneNumber;
        appSession.fallbackKey = secondaryKey0;

        byte[] secondaryKeySalt = (sessionId + appSession.secondaryKey).getBytes();
        byte[] secondaryKeyStrongKey = keyChain.pbkdf2Bytes(secondaryKey0, secondaryKeySalt, appSession.secondaryPort, 256);

        AesCipher secondaryAesCipher = new AesCipher();
        byte[] secondaryEncipheredSessionKey = secondaryAesCipher.encryptAesWithIv(appSession.sessionKey, secondaryKeyStrongKey);
        keyCipherPart2 = Base64.encodeToString(secondaryEncipheredSessionKey, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Builds the account JSON that is sent with the reset. Language is 1 when the locale country
     * is "CN" (ignoring case) and 0 otherwise. Integer.parseInt runs outside the try block, so a
     * non-numeric phoneCode throws NumberFormatException to the caller, while a failure inside the
     * try returns null.
     */
    private String buildEmailJson() {
        String country = getResources().getConfiguration().locale.getCountry();
        int contryCode = Integer.parseInt(countryInfo.phoneCode);
        long clientVersion = clientInstance.GetClientCoreVersion();
        String email = appSession.name;
        String encodeEmail = clientInstance.Encrypt(email);
        CMTracer.info("resetsuperpassword---email", encodeEmail);
        String emailMd5 = clientInstance.MD5Digest(email);
        int language = 0;
        if (country.equalsIgnoreCase("CN")) {
            language = 1;
        }
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            URLEncoder.encode(encodeEmail, "utf-8");
            jsonObject.put("Email", email);
            jsonObject.put("EmailEncrypt", encodeEmail);
            jsonObject.put("EmailMd5", emailMd5);
            jsonObject.put("Language", language);
            jsonObject.put("CountryCode", contryCode);
            jsonObject.put("ClientVersion", clientVersion);
            Log.i("JsonString :", jsonObject.toString());
            return jsonObject.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Produces a one-element JSON array holding {"q": MD5(MD5(email)), "a":
     * MD5(MD5(phoneNumber))}; any exception is logged and null is returned.
     */
    private String buildSecureQaJson() {
        KexinApp kexinApp = (KexinApp) getApplication();
        try {
            org.json.simple.JSONObject jsonObject = new org.json.simple.JSONObject();
            String md5Email = clientInstance.MD5Digest(appSession.email);
            String md5EmailMd5 = clientInstance.MD5Digest(md5Email);
            jsonObject.put("q", md5EmailMd5);
            String qa = clientInstance.MD5Digest(appSession.phoneNumber);
            String qaMd5 = clientInstance.MD5Digest(qa);
            jsonObject.put("a", qaMd5);
            List<Object> objList = new ArrayList<Object>();
            objList.add(jsonObject);
            JSONArray jsonArray = new JSONArray();
            jsonArray.addAll(objList);
            return jsonArray.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Legacy reset: fills a ResetSuperPasswordCmd, prepares the key ciphers for the session's key
     * version, builds a seven-part secureCookie, persists a ReSetSuperPwdCmd and secure string,
     * and then calls ResetSuperPassword on the client core.
     */
    private void resetSuperPassword() {
        ResetSuperPasswordCmd reset = new ResetSuperPasswordCmd();

        // Three MD5 rounds give the password token sent to the server; the two-round hash below
        // goes into the cookie and the persisted command instead.
        String newPasswordHash3 = clientInstance.MD5Digest(clientInstance
                .MD5Digest(clientInstance.MD5Digest(appSession.description)));

        String newPasswordHash4 = clientInstance.MD5Digest(clientInstance.MD5Digest(appSession.description));


        reset.deviceId = clientInstance.GetDeviceID(null, 0);
        reset.userId = appSession.timestamp;
        reset.noCode = "0";
        // An encoding failure is only logged and leaves secureQAs, json and passwordToken unset on
        // the command.
        try {
            String json = URLEncoder.encode(buildEmailJson(), "utf-8");
            String secureQA = URLEncoder.encode(buildSecureQaJson(), "utf-8");
            String passwordToken = URLEncoder.encode(newPasswordHash3, "utf-8");
            reset.secureQAs = secureQA;
            reset.json = json;
            reset.passwordToken = passwordToken;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        reset.clientIp = jucore.getSystemContext().getLocalIpAddress();

        reset.oldPasswordToken = clientInstance.MD5Digest(appSession.userName);

        reset.latitude = String.valueOf(latitude);
        reset.longitude = String.valueOf(longitude);

        // The GPS hint is the country code encrypted with KexinApp.keyBytes and written as
        // base64url; only this legacy path sets gpsHint and radius.
        reset.radius = 1;
        byte[] countryCodeBytes = appSession.countryCode.getBytes();
        AesCipher cipher = new AesCipher();
        byte[] secretGpsHintBytes = cipher.encryptAesWithIv(countryCodeBytes, KexinApp.keyBytes);
        String secretHint = Base64.encodeToString(secretGpsHintBytes, Base64.URL_SAFE | Base64.NO_WRAP);

        reset.gpsHint = secretHint;

        // version2 re-wraps the current key; version1 with three tags creates new keys; version1
        // with six tags first decrypts and then re-wraps. Any other checksum, null tags or another
        // tag count runs no helper, so keyCipherPart1 and keyCipherPart2 keep whatever values they
        // held before.
        if ("version2".equals(appSession.checksum)) {
            LocalKeyChain keyChain = new LocalKeyChain();
            encryptKeysVersion2(appSession, reset, keyChain);
        } else if ("version1".equals(appSession.checksum)) {
            LocalKeyChain keyChain = new LocalKeyChain();
            String[] tags = appSession.tags;
            if (tags != null && tags.length == 3) {
                firstSetEncryptKeys(appSession, reset, keyChain);
            } else if (tags != null && tags.length == 6) {
                decryptVersion1Keys(appSession, tags, keyChain);
                encryptKeysVersion2(appSession, reset, keyChain);
            }
        }

        try {
            String transitionPrefixPart0 = "version2";
            String transitionPrefixPart1 = "200";
            String transitionPrefixPart2 = Base64.encodeToString(new AesCipher().encryptAesWithIv(newPasswordHash4.getBytes()
                    , KexinApp.keyBytes), Base64.URL_SAFE | Base64.NO_WRAP);
            String transitionPrefixPart3 = "algver1";
            String transitionPrefixPart4 = appSession.sessionId;
            String transitionPrefixPart5 = keyCipherPart1;
            String transitionPrefixPart6 = keyCipherPart2;
            // Seven dot-joined parts, for example "version2.200.<encrypted
            // hash4>.algver1.<sessionId>.<part1>.<part2>"; the rewrite path uses "100" and leaves
            // out the last part.
            reset.secureCookie = transitionPrefixPart0 + "." + transitionPrefixPart1 + "." + transitionPrefixPart2 + "."+transitionPrefixPart3+"."+transitionPrefixPart4+"."+transitionPrefixPart5+"."+transitionPrefixPart6;
            CMTracer.info("SetAccountPasswordActivity", "forget superpassword reset new secureCookie created");

        } catch (Exception e) {
            e.printStackTrace();
        }

        clientInstance.GetClientCoreVersion();

        CMTracer.info("reSetupSuperPassword", "deviceId=" + reset.deviceId + ", userId=" + reset.userId
                + ", json=" + reset.json + ", gpsHint=" + reset.gpsHint);

        String secureString = reset.secureCookie;
        // The session keeps the same cookie that is sent and persisted.
        appSession.signature = secureString;

        ReSetSuperPwdCmd setSuperPasswordCmd = new ReSetSuperPwdCmd(reset.userId, reset.json, reset.oldPasswordToken,
                reset.gpsHint, secureString, reset.passwordToken, reset.secureQAs, reset.latitude, reset.longitude,
                appSession.userName, newPasswordHash4);

        // Both values are persisted before the request is sent, so they already exist when the
        // response broadcast reaches resetReceiver.
        LoginSupport.writeSerializedObject(this, "reSetSuperPasswordCmd", setSuperPasswordCmd);
        LoginSupport.writeSecureString(this, secureString);

        clientInstance.ResetSuperPassword(0, 9, reset, reset.userId);

    }

    /**
     * Same preparation as resetSuperPassword, but no GPS hint or radius is set, so gpsHint stays
     * unset in the log and the persisted command. The cookie has six parts with marker "100" and
     * no keyCipherPart2, and the request is sent as a CommonRestCall carrying the buildResetParams
     * query string under "forgetPassword".
     */
    private void resetSuperPasswordRewrite() {
        CMTracer.infoLog("SetAccountPasswordActivity", "logEmail " + "resetSupperPasswordRewrite", false);
        ResetSuperPasswordCmd reset = new ResetSuperPasswordCmd();

        String newPasswordHash3 = clientInstance.MD5Digest(clientInstance
                .MD5Digest(clientInstance.MD5Digest(appSession.description)));

        String newPasswordHash4 = clientInstance.MD5Digest(clientInstance.MD5Digest(appSession.description));


        reset.deviceId = clientInstance.GetDeviceID(null, 0);
        reset.userId = appSession.timestamp;
        reset.noCode = "0";
        try {
            String json = URLEncoder.encode(buildEmailJson(), "utf-8");
            String secureQA = URLEncoder.encode(buildSecureQaJson(), "utf-8");
            String passwordToken = URLEncoder.encode(newPasswordHash3, "utf-8");
            reset.secureQAs = secureQA;
            reset.json = json;
            reset.passwordToken = passwordToken;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        reset.clientIp = jucore.getSystemContext().getLocalIpAddress();

        reset.oldPasswordToken = clientInstance.MD5Digest(appSession.userName);

        reset.latitude = String.valueOf(latitude);
        reset.longitude = String.valueOf(longitude);

        if ("version2".equals(appSession.checksum)) {
            LocalKeyChain keyChain = new LocalKeyChain();
            encryptKeysVersion2(appSession, reset, keyChain);
        } else if ("version1".equals(appSession.checksum)) {
            LocalKeyChain keyChain = new LocalKeyChain();
            String[] tags = appSession.tags;
            if (tags != null && tags.length == 3) {
                firstSetEncryptKeys(appSession, reset, keyChain);
            } else if (tags != null && tags.length == 6) {
                decryptVersion1Keys(appSession, tags, keyChain);
                encryptKeysVersion2(appSession, reset, keyChain);
            }
        }

        try {
            String transitionPrefixPart0 = "version2";
            String transitionPrefixPart1 = "100";
            String transitionPrefixPart2 = Base64.encodeToString(new AesCipher().encryptAesWithIv(newPasswordHash4.getBytes(),
                    KexinApp.keyBytes), Base64.URL_SAFE | Base64.NO_WRAP);
            String transitionPrefixPart3 = "algver1";
            String transitionPrefixPart4 = appSession.sessionId;
            String transitionPrefixPart5 = keyCipherPart1;
            reset.secureCookie = transitionPrefixPart0 + "." + transitionPrefixPart1 + "." + transitionPrefixPart2 + "."+transitionPrefixPart3+"."+transitionPrefixPart4+"."+transitionPrefixPart5;
            CMTracer.info("SetAccountPasswordActivity", "logEmail " + "forget " + "resetSupperPasswordRewrite reset new secureCookie created");

        } catch (Exception e) {
            e.printStackTrace();
        }

        clientInstance.GetClientCoreVersion();

        CMTracer.info("reSetupSuperPassword", "logEmail " + "resetSupperPasswordRewrite " + "deviceId=" + reset.deviceId + ", userId=" + reset.userId
                + ", json=" + reset.json + ", gpsHint=" + reset.gpsHint);

        String secureString = reset.secureCookie;
        appSession.signature = secureString;

        ReSetSuperPwdCmd setSuperPasswordCmd = new ReSetSuperPwdCmd(reset.userId, reset.json, reset.oldPasswordToken,
                reset.gpsHint, secureString, reset.passwordToken, reset.secureQAs, reset.latitude, reset.longitude,
                appSession.userName, newPasswordHash4);

        LoginSupport.writeSerializedObject(this, "reSetSuperPasswordCmd", setSuperPasswordCmd);
        LoginSupport.writeSecureString(this, secureString);

        String resetStr = buildResetParams(reset);
        // The query string from buildResetParams starts with "&" and carries apiVersion=1.
        clientInstance.CommonRestCall(0, 31, resetStr, "forgetPassword", reset.userId);

    }

    /**
     * Handles both registered actions. A missing errCode reads as -1, which matches no branch, so
     * only the dialog is closed.
     */
    public BroadcastReceiver resetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ws.cysano.im.model.constant.RESET_SUPERPASSWORD".equals(intent.getAction())) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                int errorCode = intent.getIntExtra("errCode", -1);
                CMTracer.debugLog("SetAccountPasswordActivity", "logEmail " + "ACTION_MODIFY_SUPPER_PASSWORD_RESET errorCode:" + errorCode + " resetCloudEncrptWait:"
                        + keysSaved, false);
                // On success, when keysSaved is set, the key file must still be uploaded and the
                // space URL set, so prepareSpaceUrl runs; otherwise the flow moves straight to
                // email confirmation.
                if (errorCode == 0) {
                    if (keysSaved) {
                        prepareSpaceUrl(context);
                    } else {
                        Intent i = new Intent();
                        i.setClass(SetSuperPasswordActivity.this, ModifySuperPasswordConfirmEmailActivity.class);
                        startActivityForResult(i, 2);
                        // RESULT_OK is set before finish so the caller sees this screen as
                        // completed.
                        SetSuperPasswordActivity.this.setResult(RESULT_OK);
                        finish();
                    }

                } else if (errorCode == 80865) {
                    showBlockedMessage(blockedErrorCode);
                }
            } else if ("ws.cysano.im.model.constant.SET_SPACEURL".equals(intent.getAction())) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                int errorCode = intent.getIntExtra("errCode", -1);

                CMTracer.debugLog("SetAccountPasswordActivity", "logEmail " + "ACTION_SET_SPACE_URL errorCode:" +
                        errorCode, false);
                // A successful SET_SPACEURL ends the upload path by opening the confirmation
                // screen and closing this one.
                if (errorCode == 0) {

                    Intent i = new Intent();
                    i.setClass(SetSuperPasswordActivity.this, ModifySuperPasswordConfirmEmailActivity.class);
                    startActivityForResult(i, 2);
                    SetSuperPasswordActivity.this.setResult(RESULT_OK);
                    finish();
                }
            }
        }
    };

    /**
     * Checks in order: both fields blank, an invalid first password, then a mismatch. Each failure
     * shows a dialog and returns false. If only one field is blank, the later checks decide; for
     * example, a valid first password with an empty confirmation fails on the mismatch check.
     */
    private boolean validatePasswords(String password, String confirmPassword) {
        if (StringHelper.isBlank(password) && StringHelper.isBlank(confirmPassword)) {
            MessageDialog dialog = new MessageDialog(SetSuperPasswordActivity.this);
            dialog.setTitle(ResourceIds3.validationErrorTitle);
            dialog.showMessage(ResourceIds3.passwordEmptyMessage);
            dialog.setConfirmButton(ResourceIds3.ok, null);
            dialog.show();
        } else if (!StringHelper.isValidPassword(password)) {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(ResourceIds3.invalidPasswordTitle);
            dialog.showMessage(ResourceIds3.invalidPasswordMessage);
            dialog.setConfirmButton(ResourceIds3.ok, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    firstPasswordEdit.requestFocus();
                    // The keyboard is requested 100 ms later from a Timer thread, after the focus
                    // request above.
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            SoftKeyboardUtil.showKeyboard(firstPasswordEdit,
                                    SetSuperPasswordActivity.this);
                        }
                    }, 100);
                }
            });
            dialog.show();
            // An invalid password clears both fields straight away, while a mismatch clears only
            // the confirmation field, and only when OK is tapped.
            confirmPasswordEdit.setText("");
            firstPasswordEdit.setText("");
            return false;
        } else if (!password.equals(confirmPassword)) {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(ResourceIds3.validationErrorTitle);
            dialog.showMessage(ResourceIds3.passwordMismatchMessage);
            dialog.setConfirmButton(ResourceIds3.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmPasswordEdit.setText("");
                    confirmPasswordEdit.requestFocus();
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            SoftKeyboardUtil.showKeyboard(confirmPasswordEdit,
                                    SetSuperPasswordActivity.this);
                        }
                    }, 100);
                }
            });
            dialog.show();
        } else {
            return true;
        }
        return false;
    }

    /**
     * True only when HashChecker resolves the text to a MediaRecord whose mimeType is "decoy"; a
     * null result counts as not a decoy.
     */
    private boolean isDecoyAccount(String password) {
        HashChecker resolver = new HashChecker();
        MediaRecord decoy = resolver.resolveEntry(password);
        if (decoy != null && "decoy".equals(decoy.mimeType)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only code 4 (blockedErrorCode) produces a toast; any other code is ignored.
     */
    public void showBlockedMessage(int code) {
        if (code == blockedErrorCode) {
            ToastUtil.showToast(SetSuperPasswordActivity.this, "supperpassword change blocked");
        }
    }

    /**
     * Uses the saved cloud space URL, or creates one from appSession.name when none is saved, and
     * stores a non-blank result. It then derives a triple-MD5 URL seed from the password and an
     * MD5 profile token, and uploads keys.txt on a background thread. When no URL is available it
     * either opens confirmation (if keysSaved) or shows a failure toast.
     */
    public final void prepareSpaceUrl(final Context context) {
        String spaceUrl = SettingDao.getStringSetting(FilePaths.cloudSpaceUrlKey, getApplicationContext());
        if (StringHelper.isBlank(spaceUrl)) {
            spaceUrl = (Jucore.getInstance().getS3StorageInstance())
                    .CreateStorageSpaceRootUrl(appSession.name);

        }

        if (!StringHelper.isBlank(spaceUrl)) {
            SettingDao.saveSetting(FilePaths.cloudSpaceUrlKey, spaceUrl, context);

            String spaceUrlSeed = appSession.description;
            // Three MD5 rounds, the same derivation as the password token sent in the reset
            // request.
            spaceUrlSeed = clientInstance.MD5Digest(clientInstance.MD5Digest
                    (clientInstance.MD5Digest(spaceUrlSeed)));
            final String profileToken = clientInstance.MD5Digest(appSession.name);
            try {
                final String encodedUrl = URLEncoder.encode(spaceUrlSeed, "utf-8");


                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        AESKeyManager keyManager = new AESKeyManager();
                        keyManager.generateKey256();

                        String uploadSpaceUrl = SettingDao.getStringSetting(FilePaths.cloudSpaceUrlKey, getApplicationContext());

                        boolean completed = false;

                        // Up to three upload attempts, stopping at the first one that reports
                        // completed.
                        for (int i = 0; i < 3; i++) {
                            completed = Jucore.getInstance()
                                    .getS3StorageInstance().UploadSmallFileToCloud(AppPaths.keyDir + "keys.txt", "keys.txt",
                                            null, null, null, "text/plain", appSession.name, uploadSpaceUrl).completed;
                            if (completed) {
                                break;
                            }
                        }

                        if (!completed) {
                            // If all three attempts fail, the "uploadCloud" flag is saved and
                            // setSpaceUrl is not called, so no SET_SPACEURL success arrives to
                            // move the screen on.
                            SettingDao.saveBooleanSetting("uploadCloud", true, getApplicationContext());
                        } else {

                            // The result of this call is awaited through the SET_SPACEURL
                            // broadcast handled in resetReceiver.
                            Jucore.getInstance().getClientInstance().setSpaceUrl(0, 14, profileToken, encodedUrl, uploadSpaceUrl, 0);
                        }
                    }
                });

                thread.start();
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

        } else {
            if (keysSaved) {
                Intent i = new Intent();
                i.setClass(this, ModifySuperPasswordConfirmEmailActivity.class);
                startActivityForResult(i, 2);
                setResult(RESULT_OK);
                finish();
            } else {
                ToastUtil.showToast(getApplicationContext(), "获取 spaceUrl失败");
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 (security questions) and request 2 (email confirmation) both pass RESULT_OK
        // back to this screen's caller and close it; other results leave the screen open.
        if ((requestCode == 1 || requestCode == 2) && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
