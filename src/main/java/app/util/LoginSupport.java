/*
 * Stores a secret string and serialized objects in settings after AES encryption and URL-safe
 * Base64, and records or reports login attempts. An attempt is saved as a success or failure row
 * and, when a network is available, a location request is started for that row's id. Separate
 * methods send an alert email through the shared client instance with device model, time, a map
 * query link and an optional attached photo. Reading reverses the write path: Base64 decode,
 * decrypt, then build a string or deserialize.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

import app.chat.support.LocationHelper;
import app.core2.AppSession;
import app.crypto.AesCipher;
import app.db2.AppPreferences;
import app.db2.FailedLoginDao;
import app.db2.SettingDao;
import app.db2.SuccessLoginDao;
import app.network.NetworkUtil;
import app.resources.ResourceIds3;
import app.superpassword.SuperPasswordUtils;
import app.ui2.UpdateInfo;
import app.ui2.UsageStats;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.KexinApp;

public abstract class LoginSupport {
	/**
	 * A null value is ignored, leaving any stored string in place; getBytes uses the platform
	 * default charset, matched by new String in readSecureString.
	 */
	public static void writeSecureString(Context context, String value) {
		if (value != null) {
			AesCipher aesCipher = new AesCipher();
			
			byte[] encry =  aesCipher.encryptAesWithIv(value.getBytes(), KexinApp.keyBytes);
			String base64Str = Base64.encodeToString(encry, Base64.URL_SAFE | Base64.NO_WRAP);
			
			SettingDao.saveSetting(AppPreferences.aesEncryptSecureCookieKey, base64Str, context);
		}
	}

	public static String readSecureString(Context context) {

		// An empty or absent setting returns null before any decoding.
		String strObj = SettingDao.getStringSetting(AppPreferences.aesEncryptSecureCookieKey, context);
		if (TextUtils.isEmpty(strObj)) {
			return null;
		}
		byte[] encry = Base64.decode(strObj, Base64.URL_SAFE | Base64.NO_WRAP);
		AesCipher aesCipher = new AesCipher();
		byte[] plain = aesCipher.decryptAes(encry, KexinApp.keyBytes);

		return new String(plain);
	}
	
	/**
	 * On success a UsageStats record is filled with login data: deviceId gets the current
	 * date-time, userName the photo path, sessionCount the current user's size or 1 without a
	 * user, and errorCount the current user id.
	 */
	public static void sendLoginAlert(boolean loginSuccess, String toForegroundCookie, String photo, Activity activity, String photoPath) {
		AppSession session = AppSession.getInstance();
		if (loginSuccess) {
			UsageStats usageStats = new UsageStats();
			usageStats.deviceId = DateUtil.nowDateTime();
			usageStats.messageSendCount = 0;
			usageStats.photoSendCount = 0;
			usageStats.phoneCallTime = 0;
			usageStats.userName = photoPath;

			if (session.getCurrentUser() != null) {
				usageStats.sessionCount = session.getCurrentUser().size;
			} else {
				usageStats.sessionCount = 1;
			}

			usageStats.errorCount = session.getCurrentUserId();
			// The returned row id goes to LocationHelper and into firstSeenTime before the record
			// is handed to the session.
			long id = SuccessLoginDao.insert(usageStats, activity);

			if (!NetworkUtil.isNetworkUnavailable(activity)) {
				LocationHelper locationHelper = new LocationHelper(id, true);
				locationHelper.requestLocation(activity);
			}

			usageStats.firstSeenTime = id;
			AppSession.getInstance().setCallManager(usageStats);
		} else {
			// On failure an UpdateInfo row stores the date-time in path, the cookie in subtitle,
			// the photo path in url and photo in title; its location request passes false as the
			// second argument.
			UpdateInfo failedLogin = new UpdateInfo();
			failedLogin.path = DateUtil.nowDateTime();
			failedLogin.subtitle = toForegroundCookie;
			failedLogin.url = photoPath;
			failedLogin.title = photo;
			long id = FailedLoginDao.insert(failedLogin, activity);

			if (!NetworkUtil.isNetworkUnavailable(activity)) {
				LocationHelper locationHelper = new LocationHelper(id, false);
				locationHelper.requestLocation(activity);
			}
		}
	}
	
	public static void sendLoginEmail(Activity activity, String password,
			String photoPath) {

		KexinApp kexinApp = (KexinApp) activity.getApplication();
		Resources r = activity.getResources();
		Configuration config = r.getConfiguration();
		String country = config.locale.getCountry();
		String bindEmail = SettingDao.getStringSetting(AppPreferences.bindedEmailKey, activity);
		
		boolean isChina = country.equalsIgnoreCase("CN");
		String device = Build.MODEL;

		String strLoginphoto_attachname = null;

		String loginphoto_bytesBase64 = null;
		// The photo is attached only when a path is given, as Base64 with the attachment name
		// "jpg"; otherwise both values stay null.
		if (photoPath != null) {
			loginphoto_bytesBase64 = BitmapUtil2.encodeFileToBase64(activity, photoPath);
			strLoginphoto_attachname = "jpg";
		}

		String latUrl = "";
		
		// Without a network latUrl stays empty and no location request is made; with one, the link
		// is built from the helper's latitude and longitude right after the request.
		if (!NetworkUtil.isNetworkUnavailable(activity)) {
			LocationHelper locationHelper = new LocationHelper(
					-1L, true);
			locationHelper.requestLocation(activity);
			latUrl = "http://maps.google.com/maps?q=login@" + locationHelper.latitude + "," + locationHelper.longitude  + "&z=19";
		}
		
		String mailContent;
		// The body template depends on whether the super password process is active; both
		// templates receive device, time, link and password.
		if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
			mailContent = activity.getString(
					ResourceIds3.login_mail_body_super_password, device, DateUtil
					.nowDateTime(), latUrl, password);
		} else {
			mailContent = activity.getString(
					ResourceIds3.login_mail_body, device, DateUtil
					.nowDateTime(), latUrl, password);
		}
		
		// An empty body ends the method without sending.
		if (StringHelper.isEmpty(mailContent)) {
			return;
		}

		Jucore.getInstance().getClientInstance().SendEmail(0L, 0, bindEmail,
				activity.getString(ResourceIds3.login_mail_subject),
				mailContent,
				"login", strLoginphoto_attachname,
				loginphoto_bytesBase64);
	}
	
	public static void notifyPasswordWrongByEmail(Activity activity, String password, 
			String photoPath) {

		KexinApp kexinApp = (KexinApp) activity.getApplication();
		Resources r = activity.getResources();
		Configuration config = r.getConfiguration();
		String country = config.locale.getCountry();
		String bindEmail = SettingDao.getStringSetting(AppPreferences.bindedEmailKey, activity);
		
		boolean isChina = country.equalsIgnoreCase("CN");
		String device = Build.MODEL;
		String strLoginphoto_attachname = null;
		String loginphoto_bytesBase64 = null;
		if (photoPath != null) {
			loginphoto_bytesBase64 = BitmapUtil2.encodeFileToBase64(activity, photoPath);
			strLoginphoto_attachname = "jpg";
		}
		
		String latUrl = "";
		
		if (!NetworkUtil.isNetworkUnavailable(activity)) {
			LocationHelper locationHelper = new LocationHelper(
					-1L, true);
			locationHelper.requestLocation(activity);
			latUrl = "http://maps.google.com/maps?q=login@" + locationHelper.latitude + "," + locationHelper.longitude  + "&z=19";
		} 
		
		// Unlike sendLoginEmail, no body is built here; the fields are passed separately, and the
		// last argument is 1 when the configuration locale's country is CN, ignoring case.
		Jucore.getInstance().getClientInstance().NotifyPasswordWrongAlertByEmail(
				0L, 0, 
				bindEmail, 
				password, 
				DateUtil.nowDateTime(), 
				latUrl, 
				"login", 
				strLoginphoto_attachname,
				loginphoto_bytesBase64,
				device,
				(isChina ? 1 : 0));
	}

	/**
	 * Serializes, encrypts with the same key as writeSecureString, Base64-encodes and stores the
	 * result under fileName via putString2; an IOException is printed and logged, not thrown.
	 */
	public static void writeSerializedObject(Context context, String fileName, Object obj) {
	        try {

	        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        	ObjectOutputStream objectOutputStream = new ObjectOutputStream(baos);
	        	objectOutputStream.writeObject(obj);
	        	byte[] plain = baos.toByteArray();
	        	
	        	AesCipher aesCipher = new AesCipher();
	        	byte[] encry =  aesCipher.encryptAesWithIv(plain, KexinApp.keyBytes);
	        	
	        	String base64Str = Base64.encodeToString(encry, Base64.URL_SAFE | Base64.NO_WRAP);
	        	AppPreferences.putString2(fileName, base64Str, context);
	        	// close the stream
	        	objectOutputStream.close();
	        	baos.close();

	        } catch (IOException ioe) {
	        	ioe.printStackTrace();
	            Log.e("", "保存obj失败");
	        }
	}

	/**
	 * Returns null when nothing is stored under fileName or when one of the caught exceptions is
	 * thrown while decoding or deserializing; callers must cast the result.
	 */
	public static Object readSerializedObject(Context context, String fileName) {
		Object obj = null;
		try {
			String strObj = AppPreferences.getString2(fileName, context);
			
			if (TextUtils.isEmpty(strObj)) {
				return null;
			}
			byte[] encry = Base64.decode(strObj, Base64.URL_SAFE | Base64.NO_WRAP);
			 AesCipher aesCipher = new AesCipher();
			 byte[] plain = aesCipher.decryptAes(encry, KexinApp.keyBytes);
			 ByteArrayInputStream bais = new ByteArrayInputStream(plain);
			 ObjectInputStream objectInputStream = new ObjectInputStream(bais);
			 return objectInputStream.readObject();

	    } catch (StreamCorruptedException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    } catch (ClassNotFoundException e) {
	        e.printStackTrace();
	    }
		return obj;
	}
}
