/*
 * Builds and sends the two requests that set up the super password. setupPassword and linkEmail
 * share one path: the password in the static AppSession.lastErrorMessage is hashed into tokens,
 * and a random key with a 16-character session id yields an encrypted session key and a version2
 * secure cookie. A second random key is written encrypted to keys.txt, and the double-MD5 password
 * is saved encrypted in settings. Each method then stores a SetupSuperPwdCmd and the cookie
 * through LoginSupport and posts the query string from one of the two builders. linkEmail reads
 * lastErrorMessage without setting it, so an earlier call such as setupPassword must have set it;
 * linkEmail alone also attaches the email JSON and the security question list.
 */
package app.superpassword;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import app.config.AppPaths;
import app.core2.AppSession;
import app.crypto.AesCipher;
import app.crypto2.LocalKeyChain;
import app.data.Country;
import app.db2.SettingDao;
import ws.cysano.im.model.user.SetupSuperPwdCmd;
import app.storage.CloudFileReader;
import app.util.CMTracer;
import app.util.LoginSupport;
import app.util.PhoneSmsUtil;
import app.util.StringHelper;

import crypto.AESKeyManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.simple.JSONArray;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SetupSuperPasswordCmd;
import ws.cysano.im.ui.KexinApp;

public abstract class SuperPasswordRequests {

    /**
     * Values are joined as they are, so the callers URL-encode json, secureQAs and passwordToken
     * beforehand; the string begins with an ampersand. linkEmail uses this builder.
     */
    public static String buildSetupParams(SetupSuperPasswordCmd cmd) {
        String params = "&deviceId=" + cmd.deviceId + "&userId=" + cmd.userId + "&token=" + cmd.token + "&noCode=" + cmd.noCode + "&json=" + cmd.json + "&clientIp=" + cmd.clientIP + "&secureCookie=" + cmd.secureCookie + "&passwordToken=" + cmd.passwordToken + "&secureQAs=" + cmd.secureQAs;
        return params;
    }

    /**
     * Leaves out json and secureQAs and adds apiVersion=1, compared with buildSetupParams;
     * setupPassword uses this builder.
     */
    public static String buildLinkEmailParams(SetupSuperPasswordCmd cmd) {
        String params = "&deviceId=" + cmd.deviceId + "&userId=" + cmd.userId + "&token=" + cmd.token + "&noCode=" + cmd.noCode + "&clientIp=" + cmd.clientIP + "&secureCookie=" + cmd.secureCookie + "&passwordToken=" + cmd.passwordToken + "&apiVersion=1";
        return params;
    }

    /**
     * Returns JSON text holding the plain email, the client's encrypted form and MD5 of it, a
     * language flag, the SIM country phone code and the client core version. Returns null if
     * building the object throws.
     */
    public static String buildEmailJson(IClientInstance jniClient, Context context, String email) {
        Country country = PhoneSmsUtil.getSimCountry(context);
        String resountry = context.getResources()
                .getConfiguration().locale.getCountry();
        // A phoneCode that is not numeric throws here; this line is outside the try block, so the
        // exception reaches linkEmail.
        int countryCode = Integer.parseInt(country.phoneCode);
        long clientCoreVersion = jniClient.GetClientCoreVersion();
        String emailEncrypt = jniClient.Encrypt(email);
        CMTracer.info("setsuperpassword---email", emailEncrypt);
        String emailMd5 = jniClient.MD5Digest(email);
        int language = 0;
        // The flag comes from the device locale, not the SIM: 1 only for country CN in any letter
        // case, otherwise 0.
        if (resountry.equalsIgnoreCase("CN")) {
            language = 1;
        } else {
            language = 0;
        }
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            obj.put("Email", email);
            try {
                URLEncoder.encode(emailEncrypt, "utf-8");
                obj.put("EmailEncrypt", emailEncrypt);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            obj.put("EmailMd5", emailMd5);
            obj.put("Language", language);
            obj.put("CountryCode", countryCode);
            obj.put("ClientVersion", clientCoreVersion);
            Log.i("JsonString :", obj.toString());
            return obj.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns a one-element JSON array. The entry's q is double-MD5 of the session email and its a
     * is double-MD5 of the session phone number. Returns null if anything in building it throws.
     */
    public static String buildSecurityQuestionsJson(IClientInstance jniClient) {
        AppSession appSession = AppSession.getInstance();
        List<org.json.simple.JSONObject> jsonObjList = new ArrayList<org.json.simple.JSONObject>();
        try {
            org.json.simple.JSONObject qaObj = new org.json.simple.JSONObject();
            qaObj.put("q", jniClient.MD5Digest(jniClient.MD5Digest(appSession.email)));
            qaObj.put("a", jniClient.MD5Digest(jniClient.MD5Digest(appSession.phoneNumber)));
            jsonObjList.add(qaObj);
            JSONArray jsonArray = new JSONArray();
            jsonArray.addAll(jsonObjList);
            return jsonArray.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void linkEmail(IClientInstance jniClient, Jucore jucore,
                                 Context context, String email) {
        CMTracer.debugLog("logEmail", "linkEmail:" + email, false);
        AppSession appSession = AppSession.getInstance();
        SetupSuperPasswordCmd setupSuperPwdCmd = new SetupSuperPasswordCmd();
        /*
         * pwdToken = MD5 x 3
         */
        String pwdToken = jniClient.MD5Digest(jniClient.MD5Digest(jniClient.MD5Digest(AppSession.lastErrorMessage)));

        setupSuperPwdCmd.deviceId = jniClient.CopyDeviceID();
        setupSuperPwdCmd.userId = jniClient.GetUserID();
        setupSuperPwdCmd.token = jniClient.GetLoginToken();
        setupSuperPwdCmd.noCode = "0";
        try {
            // Both JSON strings are URL-encoded here because buildSetupParams inserts values
            // without encoding them.
            setupSuperPwdCmd.json = java.net.URLEncoder.encode(buildEmailJson(jniClient, context, email), "utf-8");
            setupSuperPwdCmd.secureQAs = java.net.URLEncoder.encode(buildSecurityQuestionsJson(jniClient), "utf-8");
            setupSuperPwdCmd.passwordToken = java.net.URLEncoder.encode(pwdToken, "utf-8");
            // region keeps the raw triple-MD5 token, while the command holds its URL-encoded form.
            AppSession.getInstance().region = pwdToken;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        setupSuperPwdCmd.clientIP = jucore.getSystemContext().getLocalIpAddress();

        // Any failure in key generation, encryption or file writes ends the method before the
        // command is stored or sent. keys.txt may already be written if a later step throws.
        try {
                AESKeyManager akm = new AESKeyManager();
                byte[] key1 = akm.generateKey128();
                String sessionId = StringHelper.randomString(16);

                LocalKeyChain localKeyChain = new LocalKeyChain();
                // The random sessionId joined with primaryKey, together with primaryPort, feeds
                // pbkdf2Bytes. restoreVersion2Keys in SuperPasswordChanger repeats this derivation
                // with the sessionId read back from the cookie, so cotiToken can be decrypted
                // later.
                byte[] sessoionIdAndElements = (sessionId + appSession.primaryKey).getBytes();
                // MD5 x 2
                String passwordKey = jniClient.MD5Digest(jniClient.MD5Digest(AppSession.lastErrorMessage));

                byte[] passcodeKey = localKeyChain.pbkdf2Bytes(
                        passwordKey, sessoionIdAndElements, appSession.primaryPort,256);
                AesCipher cipher = new AesCipher();
                byte[] cotiToken1 = cipher.encryptAesWithIv(key1, passcodeKey);
                String cotiToken = Base64.encodeToString(
                        cotiToken1, Base64.NO_WRAP | Base64.URL_SAFE);

                // key2 is encrypted under a key derived from key1's Base64 text, so reading
                // keys.txt back needs key1, which the cookie carries only in encrypted form as
                // cotiToken.
                byte[] key2 = akm.generateKey256();
                byte[] sesAndTertiaryKey = (sessionId + appSession.tertiaryKey).getBytes();
                byte[] dataKey1 = localKeyChain.pbkdf2Bytes(Base64.encodeToString(key1, Base64.NO_WRAP), sesAndTertiaryKey, appSession.tertiaryPort,256);
                byte[] dataKey1Enc = cipher.encryptAes(key2, dataKey1);
                String keysB64 = Base64.encodeToString(dataKey1Enc, Base64.NO_WRAP);

                // encrypt Cookie
                byte[] byteCookie = cipher.encryptAesWithIv(jniClient.MD5Digest(jniClient.MD5Digest(AppSession.lastErrorMessage)).getBytes(),
                        KexinApp.keyBytes);
                String sCookie = Base64.encodeToString(byteCookie, Base64.NO_WRAP | Base64.URL_SAFE);
                // Six dot-separated fields, the layout that changeMainPassword splits and treats
                // as version2.
                setupSuperPwdCmd.secureCookie = "version2.100." + sCookie + ".algver1." + sessionId + "." + cotiToken;

                CloudFileReader reader = new CloudFileReader();
                reader.writeFile(AppPaths.dataDir, "keys.txt", keysB64);

                // The double-MD5 password is encrypted with the application's static keyBytes and
                // stored under the encryptpasswordtoken setting.
                String passwordEncryptToken = passwordKey;
                byte[] passWordEnc = cipher.encryptAesWithIv(
                        passwordEncryptToken.getBytes(),
                        KexinApp.keyBytes);
                String sPassWordEnc = Base64.encodeToString(passWordEnc, Base64.NO_WRAP | Base64.URL_SAFE);
                SettingDao.saveSetting("encryptpasswordtoken", sPassWordEnc, context);
                CMTracer.info("RemoveSuperPasswordServer",
                        setupSuperPwdCmd.secureCookie);

            } catch (Exception e) {
               e.printStackTrace();
               return;
            }
            CMTracer.info(
                    "RemoveSuperPasswordServer",
                    "deviceId =" + setupSuperPwdCmd.deviceId + ", userId="
                            + setupSuperPwdCmd.userId + ", json="
                            + setupSuperPwdCmd.json + ", secureQAs="
                            + setupSuperPwdCmd.secureQAs + ", secureCookie="
                            + setupSuperPwdCmd.secureCookie + ", gpsHint="
                            + setupSuperPwdCmd.gpsHint);

            // Receives json, secureQAs and passwordToken in their URL-encoded form, plus the
            // double-MD5 password. gpsHint, latitude and longitude are whatever the new command
            // held, since nothing here sets them.
            SetupSuperPwdCmd superPasswordInfo = new SetupSuperPwdCmd(setupSuperPwdCmd.json,
                    setupSuperPwdCmd.gpsHint, setupSuperPwdCmd.secureCookie,
                    setupSuperPwdCmd.passwordToken, setupSuperPwdCmd.secureQAs,
                    setupSuperPwdCmd.latitude, setupSuperPwdCmd.longitude,
                    jniClient.MD5Digest(jniClient.MD5Digest(AppSession.lastErrorMessage)));
            LoginSupport.writeSerializedObject(context,
                    "setSuperPasswordCmd", superPasswordInfo);
            // This stored cookie is the one changeMainPassword later reads back through
            // LoginSupport.readSecureString.
            LoginSupport.writeSecureString(context, setupSuperPwdCmd.secureCookie);

            String params = buildSetupParams(setupSuperPwdCmd);
            // Request type 28 under the name linkEmail; setupPassword sends type 27.
            jniClient.CommonRestCall(0l,
                    28, params,
                    "linkEmail", 0l);
    }

    /**
     * Stores passwordKey in the static lastErrorMessage first, so every hash below and later calls
     * such as linkEmail use it. Unlike linkEmail, it fills in no email JSON or security questions.
     */
    public static void setupPassword(IClientInstance jniClient, Jucore jucore,
                                     String passwordKey, Context context) {
        AppSession.lastErrorMessage = passwordKey;
        AppSession appSession = AppSession.getInstance();
        SetupSuperPasswordCmd setupSuperPwdCmd = new SetupSuperPasswordCmd();

        String pwdToken = jniClient.MD5Digest(jniClient.MD5Digest(jniClient.MD5Digest(AppSession.lastErrorMessage)));
        setupSuperPwdCmd.deviceId = jniClient.CopyDeviceID();
        setupSuperPwdCmd.userId = jniClient.GetUserID();
        setupSuperPwdCmd.token = jniClient.GetLoginToken();
        setupSuperPwdCmd.noCode = "0";
        try {
            // URLEncoder with utf-8 does not throw in practice, but if it did, passwordToken and
            // region would stay unset while setup continued.
            setupSuperPwdCmd.passwordToken = java.net.URLEncoder.encode(pwdToken, "utf-8");
            AppSession.getInstance().region = pwdToken;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        setupSuperPwdCmd.clientIP = jucore.getSystemContext().getLocalIpAddress();
        try {
            AESKeyManager akm = new AESKeyManager();
            byte[] key1 = akm.generateKey128();
            String sessionId = StringHelper.randomString(16);

            LocalKeyChain localKeyChain = new LocalKeyChain();
            byte[] sesAndPrivateKey = (sessionId + appSession.primaryKey).getBytes();
            // MD5 x 2
            String passwordKey1 = jniClient.MD5Digest(jniClient.MD5Digest(AppSession.lastErrorMessage));
            byte[] passcodeKey = localKeyChain.pbkdf2Bytes(
                    passwordKey1, sesAndPrivateKey, appSession.primaryPort,256);
            AesCipher cipher = new AesCipher();
            byte[] cotiToken1 = cipher.encryptAesWithIv(key1, passcodeKey);
            String cotiToken = Base64.encodeToString(
                    cotiToken1, Base64.NO_WRAP | Base64.URL_SAFE);

            byte[] key2 = akm.generateKey256();
            byte[] sesAndTertiaryKey = (sessionId + appSession.tertiaryKey).getBytes();
            byte[] dataKey1 = localKeyChain.pbkdf2Bytes(Base64.encodeToString(
                    key1, Base64.NO_WRAP), sesAndTertiaryKey, appSession.tertiaryPort,256);
            byte[] dataKey1Enc = cipher.encryptAes(key2, dataKey1);
            String keysB64 = Base64.encodeToString(dataKey1Enc, Base64.NO_WRAP);

            // encrypt Cookie
            byte[] byteCookie = cipher.encryptAesWithIv(jniClient.MD5Digest(jniClient.MD5Digest(AppSession.lastErrorMessage)).getBytes(),
                    KexinApp.keyBytes);
            String sCookie = Base64.encodeToString(byteCookie, Base64.NO_WRAP | Base64.URL_SAFE);
            setupSuperPwdCmd.secureCookie = "version2.100." + sCookie + ".algver1." + sessionId + "." + cotiToken;

            CloudFileReader reader = new CloudFileReader();
            // keys.txt receives the new encrypted key2; a failure here or in the steps below
            // returns before the cookie is stored or the request is sent.
            reader.writeFile(AppPaths.dataDir, "keys.txt", keysB64);

            CMTracer.debug("logActivate", "setPassword saveFile " + AppPaths.dataDir + "keys.txt");

            String passwordEncryptToken = passwordKey1;
            byte[] passWordEnc = cipher.encryptAesWithIv(passwordEncryptToken.getBytes(), KexinApp.keyBytes);
            String sPassWordEnc = Base64.encodeToString(passWordEnc, Base64.NO_WRAP | Base64.URL_SAFE);
            SettingDao.saveSetting("encryptpasswordtoken", sPassWordEnc, context);
            CMTracer.info("RemoveSuperPasswordServer", setupSuperPwdCmd.secureCookie);

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        CMTracer.info("RemoveSuperPasswordServerlogActivate",
                "deviceId =" + setupSuperPwdCmd.deviceId + ", userId="
                        + setupSuperPwdCmd.userId + ", json="
                        + setupSuperPwdCmd.json + ", secureQAs="
                        + setupSuperPwdCmd.secureQAs + ", secureCookie="
                        + setupSuperPwdCmd.secureCookie + ", gpsHint="
                        + setupSuperPwdCmd.gpsHint);

        SetupSuperPwdCmd superPasswordInfo = new SetupSuperPwdCmd(setupSuperPwdCmd.json,
          setupSuperPwdCmd.gpsHint, setupSuperPwdCmd.secureCookie,
          setupSuperPwdCmd.passwordToken, setupSuperPwdCmd.secureQAs,
                setupSuperPwdCmd.latitude,
                setupSuperPwdCmd.longitude,
                jniClient.MD5Digest(jniClient.MD5Digest(AppSession.lastErrorMessage)));
        LoginSupport.writeSerializedObject(context,
                "setSuperPasswordCmd", superPasswordInfo);
        LoginSupport.writeSecureString(context, setupSuperPwdCmd.secureCookie);
        // This builder adds apiVersion=1 and leaves out json and secureQAs, which this flow does
        // not fill in.
        String params = buildLinkEmailParams(setupSuperPwdCmd);

        jniClient.CommonRestCall(0l, 27, params,
                "setupPassword", 0l);
    }
}
