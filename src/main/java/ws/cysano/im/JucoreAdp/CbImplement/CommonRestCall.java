/*
 * Builds parameter strings for server REST requests and passes each to the client instance's
 * CommonRestCall, together with an integer request code and a server path. Every public method
 * sends and returns nothing. Each one reads the current user id from AppSession and, in most
 * cases, the device id (and sometimes the login token) from the Jucore client instance, then
 * appends them as "&key=value" pairs. No state is kept between calls; each method looks up its
 * singletons fresh, so AppSession must already hold a profile and Jucore a client instance before
 * any method here runs.
 */
package ws.cysano.im.JucoreAdp.CbImplement;

import app.core2.AppSession;

import app.push.AppVersionUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.PackageUtil;

import ws.cysano.im.JucoreAdp.AdaptorToJni.SystemContext.ISystemContext;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.KexinApp;

public class CommonRestCall {

	public static void updateAppNameAndIsTestAccount() {
		KexinApp context = KexinApp.getInstance();
		IClientInstance iClientInstance = Jucore.getInstance()
				.getClientInstance();
		// Despite the variable name the payload is not JSON: each pair is appended with a leading
		// "&", so the string starts with "&userId=...". The other builders below use the same
		// layout.
		StringBuffer json = new StringBuffer();
		json.append("&userId=");
		json.append(AppSession.getInstance().getMyProfile().userId);
		json.append("&deviceId=");
		json.append(iClientInstance.GetDeviceID(null, 0));
		// The package checks run in order and the first match wins; a package that matches none of
		// them sends no appName pair at all.
		if (PackageUtil.isMainApp(context)) {
			json.append("&appName=");
			json.append("CysaNo");
		} else if (PackageUtil.isExCmnApp(context)) {
			json.append("&appName=");
			json.append("CMN");
		} else if (PackageUtil.isSentryApp(context)) {
			json.append("&appName=");
			json.append("Sentry");
		}

		// Build type 1 sends testUser=1 and any other value sends testUser=0, so the pair is
		// always present.
		if (iClientInstance.GetBuildType() == 1) {
			json.append("&testUser=");
			json.append("1");
		} else {
			json.append("&testUser=");
			json.append("0");
		}
		// The built string goes to CommonRestCall with 0 as the first and last argument, a request
		// code and a path; the method returns without reading any reply.
		Jucore.getInstance().getClientInstance().CommonRestCall(0,
				50,
				json.toString(), "/gwebsvr/updateUserInfo", 0);
	}

	public static void addAdvancedFeature() {
		IClientInstance iClientInstance = Jucore.getInstance()
				.getClientInstance();
		StringBuffer json = new StringBuffer();

		json.append("&userId=");
		json.append(AppSession.getInstance().getMyProfile().userId);
		json.append("&deviceId=");
		json.append(iClientInstance.GetDeviceID(null, 0));
		json.append("&appId=");
		// Only the ExCmn package sends CMN. Every other package, Sentry included, sends CYSANO.
		if (PackageUtil.isExCmnApp(KexinApp.getInstance())) {
			json.append("CMN");
		} else {
			json.append("CYSANO");
		}

		Jucore.getInstance().getClientInstance().CommonRestCall(0, 43, json.toString(), "/billing/addAdvancedFeature", 0);

	}

	public static void queryUserPersonalInfo() {
		IClientInstance iClientInstance = Jucore.getInstance().getClientInstance();
		StringBuffer json = new StringBuffer();

		json.append("&userId=");
		json.append(AppSession.getInstance().getMyProfile().userId);
		json.append("&deviceId=");
		json.append(iClientInstance.GetDeviceID(null, 0));
		json.append("&version=");
		String appversion = AppVersionUtil.getAppVersion(KexinApp.getInstance());
		json.append(appversion);

		Jucore.getInstance().getClientInstance().CommonRestCall(0, 53, json.toString(), "/pstn/share/getUserPersona", 0);

	}

	/**
	 * Unlike most senders here, this adds no device id. The three caller strings are appended as
	 * given, so a null argument is written as the text "null".
	 */
	public static void lockNumber(String phoneNumber, String countryCode, String providerId, boolean isNativeBuy) {
		IClientInstanceBase iClientInstance = Jucore.getInstance().getClientInstance();
		StringBuffer json = new StringBuffer();

		json.append("&userId=");
		json.append(AppSession.getInstance().getMyProfile().userId);
		json.append("&phoneNumber=");
		json.append(phoneNumber);
		json.append("&countryCode=");
		json.append(countryCode);
		json.append("&providerId=");
		json.append(providerId);

		// Both branches use the same lockNumber path with identical parameters; isNativeBuy only
		// switches the request code, 49 for native buys and 46 otherwise.
		if (isNativeBuy) {
			Jucore.getInstance().getClientInstance().CommonRestCall(0, 49, json.toString(), "/pstn/share/numberCenter/lockNumber", 0);
		} else {
			Jucore.getInstance().getClientInstance().CommonRestCall(0, 46, json.toString(), "/pstn/share/numberCenter/lockNumber", 0);
		}

	}

	/**
	 * Sends user, device, local IP and country to the random-lock path; it differs from
	 * randomLockPhoneNumberForDirectBuy only in using request code 52 instead of 51.
	 */
	public static void randomLockPhoneNumberForAdUserBuy(int countryCode) {
		IClientInstance iClientInstance = Jucore.getInstance().getClientInstance();
		StringBuffer json = new StringBuffer();
		json.append("&userId=");
		json.append(AppSession.getInstance().getMyProfile().userId);
		json.append("&deviceId=");
		json.append(iClientInstance.GetDeviceID(null, 0));
		ISystemContext systemContext = Jucore.getInstance().getSystemContext();
		// Without a system context the clientIp pair is still sent with an empty value, giving for
		// example "&clientIp=&countryCode=1".
		String ip = systemContext != null ? systemContext.getLocalIpAddress() : "";
		json.append("&clientIp=");
		json.append(ip);
		json.append("&countryCode=");
		json.append(countryCode);
		Jucore.getInstance().getClientInstance().CommonRestCall(0, 52, json.toString(), "/pstn/share/numberCenter/randomLockNumber",0);

	}

	public static void randomLockPhoneNumberForDirectBuy(int countryCode) {
		IClientInstance iClientInstance = Jucore.getInstance().getClientInstance();
		StringBuffer json = new StringBuffer();
		json.append("&userId=");
		json.append(AppSession.getInstance().getMyProfile().userId);
		json.append("&deviceId=");
		json.append(iClientInstance.GetDeviceID(null, 0));
		ISystemContext systemContext = Jucore.getInstance().getSystemContext();
		String ip = systemContext != null ? systemContext.getLocalIpAddress() : "";
		json.append("&clientIp=");
		json.append(ip);
		json.append("&countryCode=");
		json.append(countryCode);
		Jucore.getInstance().getClientInstance().CommonRestCall(0, 51, json.toString(), "/pstn/share/numberCenter/randomLockNumber", 0);
	}

	public static void getNumberCountries() {
		IClientInstance iClientInstance = Jucore.getInstance()
				.getClientInstance();
		StringBuffer json = new StringBuffer();
		json.append("&userId=");
		json.append(AppSession.getInstance().getMyProfile().userId);
		json.append("&deviceId=");
		json.append(iClientInstance.GetDeviceID(null, 0));
		
		Jucore.getInstance().getClientInstance().CommonRestCall(0,
                44,
                json.toString(),
                "/pstn/getNumberCountries",
                0);
	}

	/**
	 * Combines fixed rate parameters with the nested object from createCountryJson, which is sent
	 * as the value of the trailing json pair. Unlike the user-info senders, it also includes the
	 * login token.
	 */
	public static void queryRates(String countryCode) {
		String json1 = createCountryJson(countryCode);
		IClientInstance iClientInstance = Jucore.getInstance()
				.getClientInstance();
		StringBuffer json = new StringBuffer();
		json.append("&userId=");
		json.append(AppSession.getInstance().getMyProfile().userId);
		json.append("&token=");
		json.append(iClientInstance.GetLoginToken());
		json.append("&deviceId=");
		json.append(iClientInstance.GetDeviceID(null, 0));
		json.append("&rateLevelId=");
		json.append("1");
		json.append("&clientUserType=");
		json.append("2");
		// Build type 1 selects network DN1 and any other build selects PN1, the same switch that
		// sets testUser in updateAppNameAndIsTestAccount.
		if(iClientInstance.GetBuildType() == 1) {
			json.append("&networkId=");
			json.append("DN1");
		} else {
			json.append("&networkId=");
			json.append("PN1");
		}
		json.append("&domainId=");
		json.append("com.kexing.im");
		json.append("&json=");
		json.append(json1);
		Jucore.getInstance().getClientInstance().CommonRestCall(0,
				45,
				json.toString(), "/pstn/queryRate", 0);
	}

	// Builds the rate query payload for the given country code; returns "" only if the object could not be created.
	private static String createCountryJson(String countryCode) {
		JSONObject base = null;
		try {
			base = new JSONObject();
			// For countryCode "91" the result holds PGId 0, smsFromISOCC "IN", callFrom 91,
			// toCCode 91, toISOCC "IN", targetNums [{countryCode "91", PGId 0, callType 2,
			// phoneNumber "91"}] and callbackNum {countryCode "91", phoneNumber "91"}.
			base.put("PGId", 0);
			base.put("smsFromISOCC", "IN");

			// A non-numeric or null code makes parseInt throw here. The catch then leaves base
			// holding only PGId and smsFromISOCC, and that partial object is returned rather than
			// "".
			base.put("callFrom", Integer.parseInt(countryCode));
			base.put("toCCode", Integer.parseInt(countryCode));
			base.put("toISOCC", "IN");

			JSONObject nums = new JSONObject();
			// The country code is stored as a string in the nested objects but as an integer in
			// callFrom and toCCode, and it also fills the phoneNumber values.
			nums.put("countryCode", countryCode);
			nums.put("PGId", 0);
			nums.put("callType", 2);
			nums.put("phoneNumber", countryCode);

			JSONArray tn = new JSONArray();
			tn.put(nums);

			base.put("targetNums", tn);

			JSONObject callbackNumber = new JSONObject();
			callbackNumber.put("countryCode", countryCode);
			callbackNumber.put("phoneNumber", countryCode);
			base.put("callbackNum", callbackNumber);

		} catch (Exception e) {

		}
		return base != null ? base.toString() : "";
	}

	public static void requestTrialNumberInfo() {
		IClientInstance iClientInstance = Jucore.getInstance()
				.getClientInstance();
		Jucore.getInstance().getClientInstance().CommonRestCall(0,
				35,
				createJsonTrialNumberInfo(iClientInstance),
				"/pstn/share/requestTrialNumberInfo", 0);

	}

	private static String createJsonTrialNumberInfo(
			IClientInstance pIClientInstance) {
		StringBuffer json = new StringBuffer();

		json.append("&apiVersion=");
		json.append("0");
		json.append("&userId=");
		json.append(AppSession.getInstance().getMyProfile().userId);
		json.append("&token=");
		json.append(pIClientInstance.GetLoginToken());
		json.append("&deviceId=");
		json.append(pIClientInstance.GetDeviceID(null, 0));

		return json.toString();
	}

	/**
	 * Asks the ip2loc path about the given address; the ip is concatenated as is, so a null
	 * argument becomes "&QueryIP=null".
	 */
	public static void ip2loc(String ip) {
		IClientInstance iClientInstance = Jucore.getInstance()
				.getClientInstance();
		Jucore.getInstance().getClientInstance().CommonRestCall(0,
				34,
				createJsonIp2loc(iClientInstance, ip), "/websvr/ip2loc", 0);
	}

	public static void getNumberRecycleBufferTime() {
		IClientInstance iClientInstance = Jucore.getInstance()
				.getClientInstance();
		StringBuffer json = new StringBuffer();
		// appType is fixed at 0, and this request carries no user id, device id or token, so it
		// does not read the AppSession profile.
		int appType = 0;
		json.append("&appType=")
			.append(appType);
		Jucore.getInstance().getClientInstance().CommonRestCall(0, 
				48, json.toString(), "/pstn/getNumberRecycleBufferTime", 0);
	}

	private static String createJsonIp2loc(IClientInstance pIClientInstance,
			String ip) {
		StringBuffer json = new StringBuffer();

		json.append("&QueryIP=" + ip);
		json.append("&token=" + pIClientInstance.GetLoginToken());
		json.append("&userId=" + AppSession.getInstance().getMyProfile().userId);
		json.append("&TrackCode=YOUR_TRACK_CODE");
		json.append("&deviceId=" + pIClientInstance.GetDeviceID(null, 0));
		return json.toString();

	}

}
