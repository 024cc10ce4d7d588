/*
 * Builds and sends the request that changes the super password. changeMainPassword keeps the new
 * password and its hashes on the shared AppSession. It then reads the stored secure cookie and, by
 * its version field and part count, either restores and re-encrypts the session key or creates
 * fresh keys. Both key paths leave their result in the cipherToken field and set or reuse
 * appSession.sessionId, which the new version2 cookie then embeds, so a key step must run before
 * the cookie is built. buildChangePasswordParams turns the finished command into the query string
 * for the REST call.
 */
package app.superpassword;

import android.app.Activity;
import android.util.Base64;

import app.config.AppPaths;
import app.config.AppRuntime;
import app.core2.AppSession;
import app.crypto.AesCipher;
import app.crypto2.LocalKeyChain;
import app.storage.CloudFileReader;
import app.util.CMTracer;
import app.util.LoginSupport;
import app.util.StringHelper;

import crypto.AESKeyManager;

import java.io.IOException;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ChangeSuperPasswordCmd;
import ws.cysano.im.ui.KexinApp;

public class SuperPasswordChanger {
	/**
	 * Becomes true only after generateVersion1Keys writes keys.txt without an exception; nothing
	 * in this class sets it back to false.
	 */
	public boolean keysSaved;
	/**
	 * Encrypted session key in Base64 URL-safe form, set by encryptVersion2Cookie or
	 * generateVersion1Keys; when no stored cookie is found it keeps the value from an earlier call
	 * on this instance.
	 */
	public String cipherToken;
	
	public void changeMainPassword(String passwordKey, String oldToken, Activity activity,
			IClientInstance clientInstance)
	{
		CMTracer.debug("logActivate","changeMainPassword");
		KexinApp app = (KexinApp) activity.getApplication();
		AppSession appSession = AppSession.getInstance();
		// The key routines below read the new password from this static field, so it must be set
		// before they run.
		AppSession.lastErrorMessage = passwordKey;
		// Double MD5 of oldToken; it is hashed once more for oldPasswordToken, which gives the
		// same triple-MD5 form as pwdToken.
		appSession.title = clientInstance.MD5Digest(clientInstance.MD5Digest(oldToken));
		ChangeSuperPasswordCmd changePasswordCmd = new ChangeSuperPasswordCmd();
		/*
		 * pwdToken = MD5 x 3;
		 * pwdMD5 = MD5 x 2
		 */
		String pwdToken = clientInstance.MD5Digest(clientInstance.MD5Digest(clientInstance.MD5Digest(AppSession.lastErrorMessage)));
		String pwdMD5 = clientInstance.MD5Digest(clientInstance.MD5Digest(AppSession.lastErrorMessage));
		changePasswordCmd.deviceId = clientInstance.GetDeviceID(null, 0);
		
		changePasswordCmd.userId = clientInstance.GetUserID();
		changePasswordCmd.token = clientInstance.GetLoginToken();
		changePasswordCmd.oldPasswordToken = clientInstance.MD5Digest(appSession.title);
		
		AppSession.getInstance().region = pwdToken;
		
		String passcodeCookie = LoginSupport.readSecureString(activity);
		
		if(passcodeCookie != null)
		{
			// Fields are dot-separated and their array positions come from AppRuntime constants; a
			// cookie built by this class splits into six parts.
			String[] arr = passcodeCookie.split("\\.");
			String version = arr[AppRuntime.currentState];
			String algorithm = arr[AppRuntime.statusBusy];
			LocalKeyChain localKeyChain = new LocalKeyChain();
			if("version2".equals(version))// version2
			{
				restoreVersion2Keys(appSession, arr, localKeyChain, clientInstance);
				encryptVersion2Cookie(appSession, changePasswordCmd, localKeyChain, clientInstance);
			}
			else if("version1".equals(version))
			{
				// A three-part version1 cookie gets fresh keys and a six-part one is handled as
				// version2; any other count changes no keys.
				if(arr.length == 3)// version1
				{
					generateVersion1Keys(appSession, changePasswordCmd, localKeyChain, clientInstance);
				}
				else if(arr.length == 6)// version2
				{
					restoreVersion2Keys(appSession, arr, localKeyChain, clientInstance);
					encryptVersion2Cookie(appSession, changePasswordCmd, localKeyChain, clientInstance);
				}
			}
		}
		// encrypt Cookie
		try
		{
			AesCipher cipher = new AesCipher();
			// If any exception occurs here, this method does not set secureCookie, yet the request
			// below is still sent.
			byte[] byteCookie = cipher.encryptAesWithIv(pwdMD5.getBytes(), KexinApp.keyBytes);
			// The six fields are the version tag, a fixed 100, the encrypted double-MD5 password,
			// the algorithm tag, the session id and cipherToken.
			changePasswordCmd.secureCookie = "version2.100." + Base64.encodeToString(byteCookie, Base64.NO_WRAP | Base64.URL_SAFE) + ".algver1."
					+ appSession.sessionId + "." + cipherToken;
			
			CMTracer.info("RemoveSuperPassword_ChangePassword", "change superpassword new secureCookie built");
			appSession.signature = changePasswordCmd.secureCookie;
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		changePasswordCmd.passwordToken = pwdToken;
		String params = buildChangePasswordParams(changePasswordCmd);
		CMTracer.debug("RemoveSuperPassword_ChangePassword", "begin changPassword");
		clientInstance.CommonRestCall(0L, 29, params,
				"changePasswordEx", 0L);	
	}
	
	public final String buildChangePasswordParams(ChangeSuperPasswordCmd cmd){
		String params = "&deviceId=" + cmd.deviceId 
				+ "&userId=" + cmd.userId
				+ "&oldPasswordToken=" + cmd.oldPasswordToken 
				+ "&secureCookie=" + cmd.secureCookie
				+ "&passwordToken=" + cmd.passwordToken
				+ "&apiVersion=1";
		return params;		
	}
	
	/**
	 * Takes the session id from the cookie and derives a key from double-MD5 of
	 * appSession.language, with sessionId plus primaryKey and primaryPort. That key decrypts the
	 * cookie's Base64 session key.
	 */
	public final void restoreVersion2Keys(AppSession appSession, String[] arr,
			LocalKeyChain localKeyChain, IClientInstance clientInstance) {
		appSession.sessionId = arr[AppRuntime.statusFailed];
		String key = clientInstance.MD5Digest(clientInstance.MD5Digest(appSession.language));
		byte[] sesAndPrivateKey = (appSession.sessionId+appSession.primaryKey).getBytes();
		byte[] passcodeKey128 = localKeyChain.pbkdf2Bytes(key,sesAndPrivateKey,appSession.primaryPort,256);
		byte[] sessionKeyEnc = Base64.decode(arr[AppRuntime.statusDone], Base64.NO_WRAP | Base64.URL_SAFE);
		AesCipher cipher = new AesCipher();
		appSession.sessionKey = cipher.decryptAes(sessionKeyEnc, passcodeKey128);
		// A null decryption result is replaced by a new key from generateKey128, so
		// encryptVersion2Cookie always has a session key to re-encrypt.
		if(appSession.sessionKey == null)
		{
			AESKeyManager akm = new AESKeyManager();
			appSession.sessionKey = akm.generateKey128();
		}
	}
	
	/**
	 * Re-encrypts sessionKey with an IV under a key derived from double-MD5 of the new password,
	 * using the same sessionId plus primaryKey input as restoreVersion2Keys.
	 */
	public final void encryptVersion2Cookie(AppSession appSession, ChangeSuperPasswordCmd changePasswordCmd,
			LocalKeyChain localKeyChain, IClientInstance clientInstance)
	{
		String passwordKey = appSession.lastErrorMessage;
		// MD5 x 2;
		passwordKey =clientInstance.MD5Digest(clientInstance.MD5Digest(passwordKey));
		byte[] pwdAndSessionId = (appSession.sessionId+appSession.primaryKey).getBytes();
		byte[] passwordKey128 = localKeyChain.pbkdf2Bytes(passwordKey,pwdAndSessionId,appSession.primaryPort,256);
		AesCipher cipher = new AesCipher();
		byte[] encSessionKey = cipher.encryptAesWithIv(appSession.sessionKey, passwordKey128);
		cipherToken = Base64
				.encodeToString(encSessionKey, Base64.NO_WRAP | Base64.URL_SAFE);
	}
	
	/**
	 * Makes a random key1 and a 16-character sessionId, and encrypts key1 under the
	 * password-derived key into cipherToken. A random key2 is then encrypted under a key derived
	 * from key1's Base64 text, sessionId plus tertiaryKey, and tertiaryPort.
	 */
	public final void generateVersion1Keys(AppSession appSession, ChangeSuperPasswordCmd changePasswordCmd,
									  LocalKeyChain localKeyChain, IClientInstance clientInstance)
	{
		AESKeyManager akm = new AESKeyManager();
		byte[] key1 = akm.generateKey128();
		String salt = StringHelper.randomString(16);
		appSession.sessionId = salt;
		byte[] sesAndPrivateKey = (salt+appSession.primaryKey).getBytes();
		// MD5 x 2;
		String passwordKey = clientInstance.MD5Digest(clientInstance.MD5Digest(appSession.lastErrorMessage));
		byte[] passcodeKey128 = localKeyChain.pbkdf2Bytes(passwordKey,sesAndPrivateKey,appSession.primaryPort,256);
		AesCipher cipher = new AesCipher();
		byte[] cotiToken1 = cipher.encryptAesWithIv(key1, passcodeKey128);
		cipherToken = Base64.encodeToString(cotiToken1, Base64.NO_WRAP | Base64.URL_SAFE);
		
		byte[] key2 = akm.generateKey256();
		byte[] sesAndPublicKey = (salt+appSession.tertiaryKey).getBytes();
		byte[] dataKey1 = localKeyChain.pbkdf2Bytes(Base64.encodeToString(key1, Base64.NO_WRAP),sesAndPublicKey,appSession.tertiaryPort,256);
		byte[] dataKey1Enc = cipher.encryptAes(key2, dataKey1);
		String keysB64 = Base64.encodeToString(dataKey1Enc,Base64.NO_WRAP);
		
		CloudFileReader reader = new CloudFileReader();
		try
		{
			// keysSaved becomes true only if this write does not throw; on failure cipherToken is
			// already set and the method returns normally.
			reader.writeFile(AppPaths.dataDir, "keys.txt", keysB64);
			this.keysSaved = true;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
