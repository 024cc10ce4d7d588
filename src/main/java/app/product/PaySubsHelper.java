/*
 * Static helpers for buying calling-plan products in the app's store: they classify product IDs,
 * choose the display strings for each plan, and build the request payloads for buying, verifying
 * and restoring a purchase. Product IDs come in two styles. Uppercase one-time IDs are compared
 * exactly, and lowercase ar_group_ subscription IDs are matched by prefix or substring. Many
 * methods branch on those tests in a fixed order, and the first match wins. The three request
 * builders work the same way: they put account, device and purchase fields into JSON, encrypt the
 * JSON text with publicKey, and Base64-encode it. The result is then either URL-encoded into a
 * '&clientIp=...&request=...' query fragment or wrapped in a JSON body. Several choices read
 * DownloadTask.IS_TEN_TYPE and the US month-plan switch at call time, so the same ID can map to
 * different codes or texts depending on their current values.
 */
package app.product;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import app.billing3.Base64Codec;
import app.billing3.RsaCipher;
import app.billing3.SkuMapper;
import app.fenmenix.text.CallingPlans;
import app.fenmenix.text.PackageGroupManager;
import app.chat.support.LocationHelper;
import app.core2.AppSession;
import app.crypto2.Base64Util;
import app.locale.UsMonthPlanManager;
import app.resources.ResourceIds3;
import app.util.CMTracer;
import app.util.DateUtil;
import app.util.FileUtils;
import app.util.PackageUtil;
import app.util.PhoneSmsUtil;
import app.util.RootDetector;
import app.util.StringHelper;
import app.util.VpnUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import ws.cysano.im.JucoreAdp.AdaptorToJni.SystemContext.ISystemContext;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.KexinApp;

/**
 * Declared abstract and holding only static members, so callers use it through the class name and
 * never create an instance.
 */
public abstract class PaySubsHelper {
	/**
	 * Key text passed to RsaCipher.encryptWithPublicKey by buildPurchaseParams,
	 * buildRestorePurchaseJson and buildVerifyPurchaseParams. It is public, static and not final,
	 * so whatever value it holds when a builder runs is the key that builder uses.
	 */
	public static String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDPgJQu7/n2Lz44JiSJxtyJZgw8gqVkWjvPSxKWjnN6btc7dnHcqrQTpTHYHEmk5Jtan6O3ZOiI38PvX2cjq4Q494c0XlnSt0LoGMXcHeAB9Uy373VF+xCwHshA3iKEKStH1CBqvoun4VxxKWrY1S97OdOh5Dnwi9i9dw962bROpQIDAQAB";

	/**
	 * The last clause binds as (isArGroupPrefix && endsWith("_00")), because && binds tighter than
	 * ||. So any group ID ending in _00 counts, for example ar_group_cm_and_iap_fenmenix_06_00,
	 * while ..._06_01 does not. Short-circuiting means endsWith runs only after the prefix test
	 * has passed. The four uppercase IDs are compared exactly and case-sensitively.
	 */
	public static boolean isPlanUpgradeId(String productId) {
        return "CM_AND_IAP_NEW_FENMENIX_01_UPGRADE_00".equals(productId)
				|| "CM_AND_IAP_FENMENIX_06_00".equals(productId)
				|| "CM_AND_IAP_NEW_FENMENIX_06_UPGRADE_00".equals(productId)
				|| "CM_AND_IAP_FENMENIX_11_00".equals(productId)
				|| isArGroupPrefix(productId) && productId.endsWith("_00");
	}

	/**
	 * Same test as the final clause of isPlanUpgradeId. Example: ar_group_x_00 gives true, and
	 * CM_AND_IAP_FENMENIX_06_00 gives false because it lacks the ar_group_ prefix.
	 */
	public static boolean isGroupPlanFinal(String productId) {
		return isArGroupPrefix(productId) && productId.endsWith("_00");
	}

	/**
	 * Exact, case-sensitive comparison against the two trial IDs. An uppercase spelling of either
	 * one returns false.
	 */
	public static boolean isTrial15Or16(String productId) {
		if (StringHelper.isEmpty(productId)) {
			return false;
		}
		if ("ar_group_cm_and_iap_fenmenix_trial_3day_15".equals(productId)
				|| "ar_group_cm_and_iap_fenmenix_trial_3day_16".equals(productId)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * This is a substring test, so an ID with text after the number, such as
	 * ar_group_cm_and_iap_fenmenix_19_01, also matches.
	 */
	public static boolean isCallplan19Or20(String productId) {
		if (StringHelper.isEmpty(productId)) {
			return false;
		}

		if (productId.contains("ar_group_cm_and_iap_fenmenix_19")
				|| productId.contains("ar_group_cm_and_iap_fenmenix_20")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Matches plans 11 through 21 and new_fenmenix_02 by substring, so an ID carrying the text
	 * anywhere matches. The trial_3day_15 and _16 IDs do not match, because "trial" sits between
	 * fenmenix and the number. That is why fillPlanDisplay also calls isTrial15Or16.
	 */
	public static boolean isCallplanRange12To21(String productId) {
		if (StringHelper.isEmpty(productId)) {
			return false;
		}
		if (productId.contains("ar_group_cm_and_iap_fenmenix_12")
				|| productId.contains("ar_group_cm_and_iap_fenmenix_13")
				|| productId.contains("ar_group_cm_and_iap_new_fenmenix_02")
				|| productId.contains("ar_group_cm_and_iap_fenmenix_14")
				|| productId.contains("ar_group_cm_and_iap_fenmenix_15")
				|| productId.contains("ar_group_cm_and_iap_fenmenix_16")
				|| productId.contains("ar_group_cm_and_iap_fenmenix_17")
				|| productId.contains("ar_group_cm_and_iap_fenmenix_18")
				|| productId.contains("ar_group_cm_and_iap_fenmenix_11")
				|| productId.contains("ar_group_cm_and_iap_fenmenix_19")
				|| productId.contains("ar_group_cm_and_iap_fenmenix_20")
				|| productId.contains("ar_group_cm_and_iap_fenmenix_21")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Substring test, so the cmn form ar_group_cm_and_iap_cmn_fenmenix_11 does not match: "cmn_"
	 * sits inside the searched text. isCallplan11Prefix accepts both forms.
	 */
	public static boolean isCallplan11Contained(String productId) {
		if (StringHelper.isEmpty(productId)) {
			return false;
		}
		if (productId.contains("ar_group_cm_and_iap_fenmenix_11")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Substring test on the plain plan-15 group text. The trial_3day_15 ID does not contain it, so
	 * that ID returns false here.
	 */
	public static boolean isCallplan15Contained(String productId) {
		if (StringHelper.isEmpty(productId)) {
			return false;
		}
		if (productId.contains("ar_group_cm_and_iap_fenmenix_15")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Plans 16, 17 and 18 by substring. Trial 16 is not included because "trial_3day_" comes
	 * before the number.
	 */
	public static boolean isCallplan16To18(String productId) {
		if (StringHelper.isEmpty(productId)) {
			return false;
		}
		if (productId.contains("ar_group_cm_and_iap_fenmenix_16")
				|| productId.contains("ar_group_cm_and_iap_fenmenix_17")
				|| productId.contains("ar_group_cm_and_iap_fenmenix_18")
				) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Group plan new_fenmenix_02 is counted with 13 and 14 here, the same grouping
	 * getPackageDisplayName and the description methods use.
	 */
	public static boolean isCallplan13To14(String productId) {
		if (StringHelper.isEmpty(productId)) {
			return false;
		}
		if (productId.contains("ar_group_cm_and_iap_fenmenix_13")
				|| productId.contains("ar_group_cm_and_iap_new_fenmenix_02")
				|| productId.contains("ar_group_cm_and_iap_fenmenix_14")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Substring test for group plan 12. isCallplan12Id tests the one-time uppercase ID instead.
	 */
	public static boolean isCallplan12Contained(String productId) {
		if (StringHelper.isEmpty(productId)) {
			return false;
		}
		if (productId.contains("ar_group_cm_and_iap_fenmenix_12")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The ID is uppercased first, so the comparison ignores case. For example,
	 * cm_and_iap_new_fenmenix_13 returns true. Plan 11 is listed without NEW_ in its ID, unlike
	 * the others.
	 */
	public static boolean isOneTimeCallplan(String productId) {
		if (StringHelper.isEmpty(productId)) {
			return false;
		}
		String upperId = productId.toUpperCase();
		if ("CM_AND_IAP_NEW_FENMENIX_13".equals(upperId)
				|| "CM_AND_IAP_NEW_FENMENIX_02".equals(upperId)
				|| "CM_AND_IAP_NEW_FENMENIX_14".equals(upperId)
				|| "CM_AND_IAP_NEW_FENMENIX_12".equals(upperId)
				|| "CM_AND_IAP_NEW_FENMENIX_16".equals(upperId)
				|| "CM_AND_IAP_NEW_FENMENIX_18".equals(upperId)
				|| "CM_AND_IAP_NEW_FENMENIX_17".equals(upperId)
				|| "CM_AND_IAP_NEW_FENMENIX_15".equals(upperId)
				|| "CM_AND_IAP_FENMENIX_11".equals(upperId)
				|| "CM_AND_IAP_NEW_FENMENIX_19".equalsIgnoreCase(upperId)
				|| "CM_AND_IAP_NEW_FENMENIX_20".equalsIgnoreCase(upperId)
				|| "CM_AND_IAP_NEW_FENMENIX_21".equals(upperId)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Inclusive range test: 34 gives false, 35 and 45 give true, and 46 gives false.
	 */
	public static boolean isValidExpiration(long expriration) {
		return expriration >= 35L && expriration <= 45L;
	}

	/**
	 * Both sides are lowercased, so this is a case-insensitive exact match, and cm_trial_fenmenix
	 * also returns true. buildPurchaseParams uses it to leave upgrade info out when the previous
	 * plan was this trial.
	 */
	public static boolean isTrialCallplan(String productId) {
		if (StringHelper.isEmpty(productId)) {
			return false;
		}
		return "CM_TRIAL_FENMENIX".toLowerCase().equals(productId.toLowerCase());
	}

	/**
	 * True for a group ID when code is -2, or for the plan-19 one-time ID whatever the code is.
	 * Examples: (-2, "ar_group_x") gives true, (-1, "ar_group_x") gives false, and (0,
	 * "cm_and_iap_new_fenmenix_19") gives true. A one-argument isSpecialPlan further down tests
	 * something else.
	 */
	public static boolean isSpecialPlan(int code, String productId) {
		return (isArGroupPrefix(productId) && code == -2)
                || isProduct19(productId);
	}

	/**
	 * Matches the one-time 02 ID exactly, or any ID that starts with the lowercase group 02 text.
	 * An empty ID gives false before either comparison runs.
	 */
	public static boolean isCallplan02Product(String productId) {
        return !StringHelper.isEmpty(productId) && ("CM_AND_IAP_NEW_FENMENIX_02".equals(productId) || productId.startsWith("ar_group_cm_and_iap_new_fenmenix_02"));
    }

	/**
	 * Exact, case-sensitive set of five one-time IDs, including both forms of the 01 upgrade.
	 */
	public static boolean isNewPlanIdOneTime(String productId) {
        return "CM_AND_IAP_NEW_FENMENIX_01_UPGRADE".equals(productId)
                || "CM_AND_IAP_NEW_FENMENIX_01_UPGRADE_00".equals(productId)
                || "CM_AND_IAP_NEW_FENMENIX_13".equals(productId)
                || "CM_AND_IAP_NEW_FENMENIX_02".equals(productId)
                || "CM_AND_IAP_NEW_FENMENIX_14".equals(productId);
    }

	/**
	 * Case-insensitive exact match, so a null ID gives false without throwing.
	 */
	public static boolean isProduct20(String productId) {
        if ("CM_AND_IAP_NEW_FENMENIX_20".equalsIgnoreCase(productId)) {
            return true;
        }
        return false;
    }

	public static boolean isProduct19(String productId) {
        if ("CM_AND_IAP_NEW_FENMENIX_19".equalsIgnoreCase(productId)) {
            return true;
        }
        return false;
    }

	/**
	 * Plan 11 as the plain or the _00 one-time ID. Group forms are handled by isCallplan11Prefix.
	 */
	public static boolean isCallplan11Product(String productId) {
		if ("CM_AND_IAP_FENMENIX_11".equals(productId)
				|| "CM_AND_IAP_FENMENIX_11_00".equals(productId)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Besides the two 06-upgrade forms, the one-time IDs for plans 16, 18 and 21 also count as
	 * members of this set.
	 */
	public static boolean isCallplan06UpgradeProduct(String productId) {
		if ("CM_AND_IAP_NEW_FENMENIX_06_UPGRADE".equals(productId)
				|| "CM_AND_IAP_NEW_FENMENIX_06_UPGRADE_00".equals(productId)
				|| "CM_AND_IAP_NEW_FENMENIX_16".equals(productId)
				|| "CM_AND_IAP_NEW_FENMENIX_18".equals(productId)
				|| "CM_AND_IAP_NEW_FENMENIX_21".equals(productId)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The three 06 spellings plus one-time plan 17. Comparison is exact and case-sensitive.
	 */
	public static boolean isCallplan06Product(String productId) {
		if ("CM_AND_IAP_NEW_FENMENIX_06".equals(productId)
				|| "CM_AND_IAP_FENMENIX_06".equals(productId)
				|| "CM_AND_IAP_FENMENIX_06_00".equals(productId)
				|| "CM_AND_IAP_NEW_FENMENIX_17".equals(productId)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Prefix matches for the new 06 upgrade in its plain and cmn forms, plus four exact
	 * trial-upgrade IDs. The trial IDs need exact matches because "fenmenix_trial_06" is not
	 * covered by any of the prefixes.
	 */
	public static boolean isUpgrade06Prefix(String productId) {
		if (StringHelper.isEmpty(productId)) {
			return false;
		}

		if (productId.startsWith("ar_group_cm_and_iap_new_fenmenix_06_upgrade")
				|| productId.equals("ar_group_cm_and_iap_fenmenix_trial_06_upgrade_01")
                || productId.equals("ar_group_cm_and_iap_fenmenix_trial_06_upgrade_00")
				|| productId.startsWith("ar_group_cm_and_iap_cmn_new_fenmenix_06_upgrade")
				|| productId.equals("ar_group_cm_and_iap_cmn_fenmenix_trial_06_upgrade_01")
                || productId.equals("ar_group_cm_and_iap_cmn_fenmenix_trial_06_upgrade_00")) {
			return true;
		}

		return false;
	}

	/**
	 * Example: ar_group_cm_and_iap_fenmenix_06_01 matches, while
	 * ar_group_cm_and_iap_new_fenmenix_06_upgrade does not, because "new_" breaks the prefix. The
	 * two 06 families stay apart.
	 */
	public static boolean isCallplan06Prefix(String productId) {
		if (StringHelper.isEmpty(productId)) {
			return false;
		}

		if (productId.startsWith("ar_group_cm_and_iap_fenmenix_06")
				|| productId.startsWith("ar_group_cm_and_iap_cmn_fenmenix_06")) {
			return true;
		}

		return false;
	}

	/**
	 * Prefix test for the 01 upgrade in its plain and cmn group forms. Uppercase one-time IDs
	 * never match because startsWith is case-sensitive.
	 */
	public static boolean isUpgrade01Prefix(String productId) {
		if (StringHelper.isEmpty(productId)) {
			return false;
		}

		if (productId.startsWith("ar_group_cm_and_iap_new_fenmenix_01_upgrade")
				|| productId.startsWith("ar_group_cm_and_iap_cmn_new_fenmenix_01_upgrade")) {
			return true;
		}

		return false;
	}

	/**
	 * Plain group prefix only. No cmn form of plan 20 is tested.
	 */
	public static boolean isCallplan20Prefix(String productId) {
		if (StringHelper.isEmpty(productId)) {
			return false;
		}

		if (productId.startsWith("ar_group_cm_and_iap_fenmenix_20")) {
			return true;
		}

		return false;
	}

	/**
	 * Plain group prefix only. isPackageGroupProduct and isPurchaseSyncNeeded build on this test.
	 */
	public static boolean isCallplan19Prefix(String productId) {
		if (StringHelper.isEmpty(productId)) {
			return false;
		}

		if (productId.startsWith("ar_group_cm_and_iap_fenmenix_19")) {
			return true;
		}

		return false;
	}

	/**
	 * Copies the number fields of codeBean into the privateNumInfo object that buildPurchaseParams
	 * attaches. A null bean returns null, so the caller skips the attachment.
	 */
	public static JSONObject buildPrivateNumJson(CodeBean codeBean) {
		if (codeBean == null) {
			return null;
		}

		JSONObject privateNumJson = new JSONObject();
		try {
			privateNumJson.put("privateNum", codeBean.phoneNumber);
			privateNumJson.put("type", codeBean.category);
			privateNumJson.put("countryCode", codeBean.countryCode);
			String isoCountryCode = codeBean.isoCountryName;
			// Only the exact value "CA" is passed through. Null, "ca" and any other code are sent
			// as "US".
			if (null != isoCountryCode && isoCountryCode.equals("CA")) {
				privateNumJson.put("isoCountryCode", codeBean.isoCountryName);
			} else {
				privateNumJson.put("isoCountryCode", "US");
			}

			privateNumJson.put("areaCode", codeBean.areaCode);
			privateNumJson.put("providerId", codeBean.providerId);
			privateNumJson.put("packageserviceId", codeBean.packageServiceId);
			// Fixed value that is sent for every private number, whatever the bean holds.
			privateNumJson.put("payFlag", 60);
			privateNumJson.put("sourceType", codeBean.phoneType);
			CMTracer.info("AndroidPaySubsManager", "buildPrivateNumInfo:"+privateNumJson.toString());

			return privateNumJson;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only after a JSONException. The null result makes buildPurchaseParams leave
		// privateNumInfo out instead of failing the whole request.
		return null;
	}

	/**
	 * Accepts the plain and cmn group forms of plan 11, e.g.
	 * ar_group_cm_and_iap_cmn_fenmenix_11_01, which the substring check isCallplan11Contained
	 * rejects.
	 */
	public static boolean isCallplan11Prefix(String productId) {
		if (StringHelper.isEmpty(productId)) {
			return false;
		}

		if (productId.startsWith("ar_group_cm_and_iap_fenmenix_11")
				|| productId.startsWith("ar_group_cm_and_iap_cmn_fenmenix_11")) {
			return true;
		}

		return false;
	}

	/**
	 * Returns "&clientIp=<ip>&request=<encoded>" ready to append to a URL, or "" when any step
	 * before the encoding fails. Any exception in the try block is only logged. requestEncode then
	 * stays empty, and that empty value is what turns the result into "".
	 */
	public static String buildPurchaseParams(String productId, String planCode, CodeBean codeBean, boolean isUpgrade,
									   IClientInstance clientInstance, Context context, String planPrice, String originPlanCode, String ppmid, String planName,String planCodeSuffix) {

		final String JSON_KEY_PUBLIC_ID = "publicId";

		String result = "";
		String requestEncode = "";

		try {
			AppSession appSession = AppSession.getInstance();
			JSONObject requestJson = new JSONObject();
			// If getMyProfile() or clientInstance is null, the NullPointerException is caught
			// below and the method returns "".
			requestJson.put(JSON_KEY_PUBLIC_ID, appSession.getMyProfile().publicUserId);
			requestJson.put("userId", appSession.getMyProfile().userId);
			requestJson.put("deviceId", clientInstance.GetDeviceID("", 0));
			requestJson.put("paymentMethod", 2);

			JSONObject productObj = new JSONObject();
			productObj.put("mode", 2);
			// Plans that PremiumPlanUtil classifies as cm-only or cm-and-cmn are sent as type 402,
			// and all others as 401.
			if (PremiumPlanUtil.isCmOnlyPlan(planCode) ||
					PremiumPlanUtil.isCmAndCmnPlan(planCode)
					) {
				productObj.put("type", 402);
			} else {
				productObj.put("type", 401);
			}
			// The product id field carries planCodeSuffix, while pmId carries the full planCode.
			// Callers must pass both.
			productObj.put("id", planCodeSuffix);
			productObj.put("pmId", planCode);
			// Without a code bean the product has no name field and no privateNumInfo, and the
			// request goes out without them.
			if (codeBean != null) {
				productObj.put("name", codeBean.phoneNumber);
			}
			productObj.put("quantity", 1);
			productObj.put("price", planPrice);
			productObj.put("currency", "USD");
			productObj.put("callPlanType", 1);

			// attach the private number info when a number is being bought
			if (codeBean != null) {
				JSONObject privateNumInfo =  buildPrivateNumJson(codeBean);
				if (privateNumInfo != null) {
					productObj.put("privateNumInfo",privateNumInfo);
				}
			}

			requestJson.put("product", productObj);
			// Upgrade details go out only when isUpgrade is set and the plan being replaced
			// (ppmid) is not the CM_TRIAL_FENMENIX trial. A trial upgrade is sent as a plain
			// purchase.
			if (isUpgrade && !isTrialCallplan(ppmid)) {
				appendUpgradeInfo(requestJson, originPlanCode, ppmid, planName);
			}
			JSONObject clientInfoJson = buildClientInfo(context);
			if (clientInfoJson != null) {
				requestJson.put("clientInfo", clientInfoJson);
			}
			String jsonStr = requestJson.toString();
			CMTracer.info("AndroidPaySubsManager", "jsonStr: " + jsonStr);
			// The whole JSON text is encrypted with publicKey and then Base64-encoded. The
			// builders use encryptWithPublicKey and do not split the text into chunks.
			byte[] encryptedBytes = RsaCipher.encryptWithPublicKey(jsonStr.getBytes(), PaySubsHelper.publicKey);
			String cryptStr = Base64Codec.encode(encryptedBytes);
			// URL-encoding keeps Base64 characters such as '+', '/' and '=' from being read as
			// query syntax once the value is placed after request=.
			requestEncode = URLEncoder.encode(cryptStr, "utf-8");
		} catch (Exception e) {
			CMTracer.info("AndroidPaySubsManager", e.getLocalizedMessage());
		}

		// The IP is looked up only after encryption has succeeded. If getLocalIpAddress returns
		// null, string concatenation writes the word null into clientIp.
		if (!StringHelper.isEmpty(requestEncode)) {
			String phoneIp = "";
			ISystemContext sysIterm = Jucore.getInstance().getSystemContext();
			if (sysIterm != null) {
				phoneIp = sysIterm.getLocalIpAddress();
			}
			result = "&clientIp=" + phoneIp + "&request=" + requestEncode;
		}

		return result;
	}

	/**
	 * Case-sensitive test for the ar_group_ prefix that every subscription-group ID carries.
	 * "AR_GROUP_X" returns false.
	 */
	public static boolean isArGroupPrefix(String productId) {
		if (StringHelper.isEmpty(productId)) {
			return false;
		}

		if (productId.startsWith("ar_group_")) {
			return true;
		}

		return false;
	}

	/**
	 * Collects device facts (OS, app version, model, root, emulator and VPN flags, some installed
	 * packages, network country, language, time zone, location and local IP) into one object. Any
	 * exception in any step drops the whole object. The method then returns null, and
	 * buildPurchaseParams sends no clientInfo at all.
	 */
	public static JSONObject buildClientInfo(Context context) {
		try {
			JSONObject clientInfo = new JSONObject();

			clientInfo.put("os", 2);
			String osVersion = Build.VERSION.RELEASE;
			clientInfo.put("osVersion", osVersion);
			clientInfo.put("domainId", 11);
			clientInfo.put("appType", 0);

			String appVersion = FileUtils.getAppVersionName(context);
			clientInfo.put("appVersion", appVersion);

			clientInfo.put("deviceModel", Build.MODEL);
			clientInfo.put("deviceType", 1);
			clientInfo.put("deviceName", Build.DISPLAY);

			// Each boolean check is sent as 1 for true or 0 for false, not as a JSON boolean.
			boolean hasRooted = RootDetector.getInstance().isRooted();
			clientInfo.put("rooted", hasRooted?1:0);

			boolean onEmulator = RootDetector.isRunningOnEmulator();
			clientInfo.put("simulator", onEmulator?1:0);

			boolean isConnectedVPN = VpnUtils.hasVpnInterface();
			clientInfo.put("connectedVPN", isConnectedVPN?1:0);

			String[] appNames = {
					"com.tencent.mm", 			//wechat
					"com.tencent.mobileqq", 	//QQ
					"com.facebook.orca",		//Messenger
					"com.facebook.katana",  	//Facebook
					"com.whatsapp",  			//WhatsApp
					"jp.naver.line.android", 	//Line
					"com.viber.voip",			//Viber
					"com.eg.android.AlipayGphone"  //Alipay
			};
			// A fixed list of eight package names is checked, and only the installed ones are
			// reported. An empty or null result leaves appList out.
			ArrayList<String> installedAppList = RootDetector.getInstalledAppNames(appNames);
			if (installedAppList != null && !installedAppList.isEmpty()) {
				String installApps = "";
				for (String app:installedAppList) {
					installApps = installApps +  app + ",";
                }
				// Each name is added with a trailing comma, so a non-empty list always has one to
				// cut. ["a","b"] becomes "a,b," and then "a,b".
				installApps = installApps.substring(0, installApps.lastIndexOf(","));
				clientInfo.put("appList", installApps);
			}

			// The domainName of the network country is sent as simCC only when it is not null.
			String countyIso = PhoneSmsUtil.getNetworkCountry(context).domainName;
			if (countyIso != null) {
				clientInfo.put("simCC", countyIso);
			}

			// Resources.getSystem() gives the device's system locale, not any locale override
			// applied to the app's own resources.
			String language = Resources.getSystem().getConfiguration().locale.getLanguage();
			clientInfo.put("language", language);

			// The zone ID comes from the native system context. The context is fetched once here
			// and reused for clientIp below, and both fields are left out when it is null.
			ISystemContext sysIterm = Jucore.getInstance().getSystemContext();
			if (sysIterm != null) {
				String timeZoneId = sysIterm.getTimeZone();
				clientInfo.put("timezone", timeZoneId);
			}

			TimeZone timezone = TimeZone.getDefault();
			// A short name with daylight time off, in US locale. For example, a default zone of
			// America/Los_Angeles gives "PST" even in summer. Zones without a short name give a
			// GMT offset form such as "GMT+08:00".
			String timezoneName = timezone.getDisplayName(false, TimeZone.SHORT, Locale.US);
			clientInfo.put("tzOffset", timezoneName);

			// Longitude and latitude are sent as text made by String.valueOf, not as JSON numbers.
			LocationHelper locationHelper = new LocationHelper(-1L, true);
			String longitude = String.valueOf(locationHelper.longitude);
			String latitude = String.valueOf(locationHelper.latitude);
			clientInfo.put("lng", longitude);
			clientInfo.put("lat", latitude);

			// clientIp is added only when the address is non-null and non-empty.
			// buildPurchaseParams also puts the same address in its own query fragment.
			if (sysIterm != null) {
				String valueIp = sysIterm.getLocalIpAddress();
				if (valueIp != null && !valueIp.isEmpty()) {
					clientInfo.put("clientIp", valueIp);
				}
			}
			return clientInfo;
		} catch (Exception e) {
			CMTracer.error("AndroidPaySubsManager", "makeFullClientInfo exception e " + e.getLocalizedMessage());
		}

		return null;
	}

	/**
	 * Exactly four 3-day trial IDs. Trial 15 and 16 are tested by isTrial15Or16 instead.
	 */
	public static boolean isTrial3DayPlan(String productId) {
		if ("ar_group_cm_and_iap_fenmenix_trial_3day_01".equals(productId)
				|| "ar_group_cm_and_iap_fenmenix_trial_3day_06".equals(productId)
				|| "ar_group_cm_and_iap_fenmenix_trial_3day_large_06".equals(productId)
				|| "ar_group_cm_and_iap_fenmenix_trial_3day_11".equals(productId)) {
			return true;
		}

		return false;
	}

	/**
	 * Picks a description for a trial ID, with planName filled into the text. Trial 16 shares the
	 * 6-day text with both 06 trials. Any other ID returns "".
	 */
	public static String getTrialDescription(String productId, String planName) {
		Context context = KexinApp.getInstance();
		if ("ar_group_cm_and_iap_fenmenix_trial_3day_01".equals(productId)) {
            return context.getString(ResourceIds3.fc_text_header_id_trial_1day, planName);
        } else if ("ar_group_cm_and_iap_fenmenix_trial_3day_06".equals(productId)
                || "ar_group_cm_and_iap_fenmenix_trial_3day_large_06".equals(productId)
				|| "ar_group_cm_and_iap_fenmenix_trial_3day_16".equals(productId)) {
            return context.getString(ResourceIds3.fc_text_header_id_trial_6days, planName);
        } else if ("ar_group_cm_and_iap_fenmenix_trial_3day_11".equals(productId)) {
            return context.getString(ResourceIds3.fc_text_header_id_trial_11days, planName);
        } else if ("ar_group_cm_and_iap_fenmenix_trial_3day_15".equals(productId)) {
            return context.getString(ResourceIds3.fc_text_header_id_trial_15days, planName);
        }

		return "";
	}

	/**
	 * Union of the four exact 06 trial-upgrade IDs, the four 3-day trials and trials 15 and 16.
	 */
	public static boolean isTrialUpgradePlan(String productId) {
		if ("ar_group_cm_and_iap_fenmenix_trial_06_upgrade_00".equals(productId)
                || "ar_group_cm_and_iap_fenmenix_trial_06_upgrade_01".equals(productId)
                || "ar_group_cm_and_iap_cmn_fenmenix_trial_06_upgrade_00".equals(productId)
                || "ar_group_cm_and_iap_cmn_fenmenix_trial_06_upgrade_01".equals(productId)
                || PaySubsHelper.isTrial3DayPlan(productId)
				|| isTrial15Or16(productId)) {
            return true;
        }

        return false;
	}

	/**
	 * Title for the four 3-day trials only, and "" for any other ID. hasOverrideLabel and
	 * getOverrideLabel build on the same set.
	 */
	public static String getTrialTitle(String productId) {
		Context context = KexinApp.getInstance();
		if ("ar_group_cm_and_iap_fenmenix_trial_3day_01".equals(productId)) {
            return context.getString(ResourceIds3.package_text3);
        } else if ("ar_group_cm_and_iap_fenmenix_trial_3day_06".equals(productId)) {
            return context.getString(ResourceIds3.package_text4);
        } else if ("ar_group_cm_and_iap_fenmenix_trial_3day_large_06".equals(productId)) {
            return context.getString(ResourceIds3.package_text6);
        } else if ("ar_group_cm_and_iap_fenmenix_trial_3day_11".equals(productId)) {
            return context.getString(ResourceIds3.trial_text9);
        }

        return "";
	}

	/**
	 * Prefix form of the plan-12 test. isCallplan12Contained accepts the text anywhere in the ID.
	 */
	public static boolean isCallplan12Prefix(String productId) {
		if (StringHelper.isEmpty(productId)) {
			return false;
		}

		if (productId.startsWith("ar_group_cm_and_iap_fenmenix_12")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Price text for the 3-day trials. The two 06 trials share the "six" resource with argument
	 * "6", and the 01 and 11 trials pass "1". Any other ID returns "".
	 */
	public static String getTrial6Price(String productId) {
		Context context = KexinApp.getInstance();
		if ("ar_group_cm_and_iap_fenmenix_trial_3day_01".equals(productId)) {
            return context.getString(ResourceIds3.fc_purchase_success_trial_price, "1");
        } else if ("ar_group_cm_and_iap_fenmenix_trial_3day_06".equals(productId)
                || "ar_group_cm_and_iap_fenmenix_trial_3day_large_06".equals(productId)) {
            return context.getString(ResourceIds3.fc_purchase_success_trial_price_six, "6");
        } else if ("ar_group_cm_and_iap_fenmenix_trial_3day_11".equals(productId)) {
            return context.getString(ResourceIds3.fc_purchase_success_trial_price_eleven, "1");
        } else {
            return "";
        }
	}

	/**
	 * Examples: ("ar_group_x", -1) gives true, ("ar_group_x", -2) gives true through
	 * isSpecialPlan, and ("ar_group_x", 0) gives false unless it is a plan-11 or plan-19 group.
	 * CM_AND_IAP_FENMENIX_11 gives true for any code.
	 */
	public static boolean isPurchaseSyncNeeded(int code, String productId) {
        return isCallplan11Product(productId)
				|| isCallplan11Prefix(productId)
				|| (isArGroupPrefix(productId) && code == -1)
				|| isCallplan19Prefix(productId)
                || isSpecialPlan(code, productId);
    }

	public static String getExpirationText(String productId, int version) {
		Context context = KexinApp.getInstance();
		// Any version of 7 or less returns the trial-expiration text before the ID is looked at,
		// including 0 and negative values. For example, version 3 gives the text with "3".
		if (version <= 7) {
            return context.getString(ResourceIds3.fc_purchase_success_trial_expiration, version + "");
        }

		if ("ar_group_cm_and_iap_fenmenix_trial_3day_01".equals(productId)) {
            return context.getString(ResourceIds3.pinfoflow_upgrade_six_months_tips, "1");
        } else if ("ar_group_cm_and_iap_fenmenix_trial_3day_06".equals(productId)
                || "ar_group_cm_and_iap_fenmenix_trial_3day_large_06".equals(productId)) {
            return context.getString(ResourceIds3.pinfoflow_mail_month_tips, "6");
        } else if ("ar_group_cm_and_iap_fenmenix_trial_3day_11".equals(productId)) {
            return context.getString(ResourceIds3.pinfoflow_month_buy_tips, "1");
        } else {
            return "";
        }
	}

	/**
	 * Plan 11 in its one-time or group form, or plan 19 in its group or one-time form.
	 */
	public static boolean isCallplanSpecialGroup(String productId) {
        return isCallplan11Product(productId)
                || isCallplan11Prefix(productId)
				|| isCallplan19Prefix(productId)
                || isProduct19(productId);
    }

	/**
	 * When upgrading, the ten-letter name needs both IS_TEN_TYPE and an ID that isPlanUpgradeId
	 * accepts. Outside an upgrade, IS_TEN_TYPE alone decides. Example: upgrading
	 * CM_AND_IAP_FENMENIX_06 with IS_TEN_TYPE on gives the six-letter name.
	 */
	public static String getDefaultPlanName(Context context, boolean isUpgrade, String productId) {
        if (isUpgrade) {
            if (isPlanUpgradeId(productId) && DownloadTask.IS_TEN_TYPE) {
                return context.getString(ResourceIds3.fc_plan_name_ten_letter);
            } else {
                return context.getString(ResourceIds3.fc_plan_name_six_letter);
            }
        } else {
            if (DownloadTask.IS_TEN_TYPE) {
                return context.getString(ResourceIds3.fc_plan_name_ten_letter);
            } else {
                return context.getString(ResourceIds3.fc_plan_name_six_letter);
            }
        }
    }

	/**
	 * Unlike the other builders, this one returns a JSON object: the encrypted body goes under
	 * "bd", not URL-encoded, next to domainId, payWay and a millisecond timestamp. Any exception
	 * returns null.
	 */
	public static JSONObject buildRestorePurchaseJson(String productId, String purchaseToken,IClientInstance clientInstance) {
		CMTracer.info("AndroidPaySubsManager", "restorePurchaseProduct");

		AppSession appSession = AppSession.getInstance();
		if (appSession == null) {
			CMTracer.info("AndroidPaySubsManager", "restorePurchaseProduct params null");
			return null;
		}
		final String JSON_KEY_BODYDATA = "bd";
		final String JSON_KEY_BDPAYWAY = "payWay";
		final String JSON_KEY_TIMESTAMP = "timestamp";

		try {
			JSONObject restoreJsonObject = new JSONObject();
			JSONObject json = new JSONObject();
			json.put("userId", appSession.getMyProfile().userId);
			// A null clientInstance or a missing profile throws here, and the catch below turns
			// that into a null result.
			json.put("deviceId", clientInstance.GetDeviceID("", 0));
			json.put("appType", 0);
			json.put("productId", productId);
			json.put("receipt", purchaseToken);
			String jsonStr = json.toString();
			CMTracer.debug("AndroidPaySubsManager", "restorePurchaseProduct, encrypt before jsonStr: " + jsonStr);
			byte[] encryptedBytes = RsaCipher.encryptWithPublicKey(jsonStr.getBytes(), PaySubsHelper.publicKey);
			// Base64Util is used here, while the two query-string builders use Base64Codec.
			String cryptStr = Base64Util.toBase64(encryptedBytes);
			restoreJsonObject.put(JSON_KEY_BODYDATA, cryptStr);
			restoreJsonObject.put("domainId", 11);
			restoreJsonObject.put(JSON_KEY_BDPAYWAY, 2);
			restoreJsonObject.put(JSON_KEY_TIMESTAMP, DateUtil.nowMillis());
			return restoreJsonObject;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Same selection as getDefaultPlanName, returning the _00 or plain form of the 06-upgrade
	 * product code.
	 */
	public static String getUpgrade06Code(boolean isUpgrade, String productId) {
		if (isUpgrade) {
            if (isPlanUpgradeId(productId) && DownloadTask.IS_TEN_TYPE) {
                return "CM_AND_IAP_NEW_FENMENIX_06_UPGRADE_00";
            } else {
                return "CM_AND_IAP_NEW_FENMENIX_06_UPGRADE";
            }
        } else {
            if (DownloadTask.IS_TEN_TYPE) {
                return "CM_AND_IAP_NEW_FENMENIX_06_UPGRADE_00";
            } else {
                return "CM_AND_IAP_NEW_FENMENIX_06_UPGRADE";
            }
        }
	}

	/**
	 * Adds "update": 1 and a currentProduct describing the plan being replaced. Both id and pmId
	 * take ppmid, and callPlanId takes planCode, which buildPurchaseParams fills from
	 * originPlanCode. A JSON error is only logged, so requestJson may be left with "update" set
	 * but no currentProduct.
	 */
	public static void appendUpgradeInfo(JSONObject requestJson, String planCode, String ppmid, String name) {
		try {

			CMTracer.info("AndroidPaySubsManager", "upgradeSubs : originPmid:" + ppmid + " " + planCode);

			requestJson.put("update",1);
			JSONObject productObj = new JSONObject();
			productObj.put("mode", 2);
			productObj.put("type", 401);
			productObj.put("id", ppmid);
			productObj.put("pmId", ppmid);
			productObj.put("name", name);
			productObj.put("callPlanId", planCode);

			requestJson.put("currentProduct", productObj);
		} catch (Exception e) {
			CMTracer.info("AndroidPaySubsManager", "upgradeSubs : " + e.getLocalizedMessage());
		}
	}

	/**
	 * Same selection rule as getDefaultPlanName, applied to the title resources.
	 */
	public static String getDefaultPlanTitle(Context context, boolean isUpgrade, String productId) {
        if (isUpgrade) {
            if (isPlanUpgradeId(productId) && DownloadTask.IS_TEN_TYPE) {
                return context.getString(ResourceIds3.fc_plan_title_ten_letter);
            } else {
                return context.getString(ResourceIds3.fc_plan_title_six_letter);
            }
        } else {
            if (DownloadTask.IS_TEN_TYPE) {
                return context.getString(ResourceIds3.fc_plan_title_ten_letter);
            } else {
                return context.getString(ResourceIds3.fc_plan_title_six_letter);
            }
        }
    }

	/**
	 * Returns "&clientIp=<ip>&request=<encoded>", or "" when purchaseData is empty or when
	 * parsing, profile lookup or encryption throws.
	 */
	public static String buildVerifyPurchaseParams(String purchaseData, IClientInstance clientInstance,String developerPayload) {

		CMTracer.info("AndroidPaySubsManager", "verifyAPSubs : " + purchaseData);

		final String JSON_KEY_PACKAGE_NAME = "packageName";
		final String JSON_KEY_PURCHASE_TOKEN = "purchaseToken";
		String requestEncode = "";
		String result  = "";
		if (StringHelper.isEmpty(purchaseData)) {
			CMTracer.info("AndroidPaySubsManager", "verifyAPSubs invalid params");
			return "";
		}

		try {
			AppSession appSession = AppSession.getInstance();
			JSONObject json = new JSONObject();
			// purchaseData must be JSON object text. Anything else throws a JSONException, which
			// the catch turns into a "" result.
			JSONObject dataJson = new JSONObject(purchaseData);

			json.put("publicId", appSession.getMyProfile().publicUserId);
			json.put("userId", appSession.getMyProfile().userId);
			json.put("deviceId", clientInstance.GetDeviceID("", 0));
			json.put("paymentMethod", 2);
			json.put("developerPayload", developerPayload);
			// The opt* getters fill in defaults for missing keys: "" for strings, false, 0L and 0.
			// A partial purchase record is still sent, with those defaults in place of the missing
			// values.
			json.put("pmOrderId", dataJson.optString("orderId"));
			json.put("receipt", dataJson.optString(JSON_KEY_PURCHASE_TOKEN));
			json.put("autoRenewing", dataJson.optBoolean("autoRenewing"));
			json.put("packageName", dataJson.optString(JSON_KEY_PACKAGE_NAME));
			json.put("productId", dataJson.optString("productId"));
			json.put("purchaseTime", dataJson.optLong("purchaseTime"));
			json.put("purchaseState", dataJson.optInt("purchaseState"));

			String jsonStr = json.toString();
			CMTracer.debug("AndroidPaySubsManager", "verifyAPSubs, encrypt before jsonStr: " + jsonStr);
			byte[] encryptedBytes = RsaCipher.encryptWithPublicKey(jsonStr.getBytes(), PaySubsHelper.publicKey);
			String cryptStr = Base64Codec.encode(encryptedBytes);
			// URL-encoded for the same reason as in buildPurchaseParams: the Base64 text becomes a
			// query value.
			requestEncode = URLEncoder.encode(cryptStr, "utf-8");
		} catch (Exception e) {
			CMTracer.error("AndroidPaySubsManager", "verifyGPSubs exception e " + e.getLocalizedMessage());
		}

		if (!StringHelper.isEmpty(requestEncode)) {
			String phoneIp = "";
			ISystemContext sysIterm = Jucore.getInstance().getSystemContext();
			if (sysIterm != null) {
				phoneIp = sysIterm.getLocalIpAddress();
			}
			result = "&clientIp=" + phoneIp + "&request=" + requestEncode;
		}

		return result;
	}

	/**
	 * Same selection as getDefaultPlanName, giving CM_AND_IAP_FENMENIX_06_00 or
	 * CM_AND_IAP_FENMENIX_06.
	 */
	public static String getCallplan06Code(boolean isUpgrade, String productId) {
		if (isUpgrade) {
            if (isPlanUpgradeId(productId) && DownloadTask.IS_TEN_TYPE) {
                return "CM_AND_IAP_FENMENIX_06_00";
            } else {
                return "CM_AND_IAP_FENMENIX_06";
            }
        } else {
            if (DownloadTask.IS_TEN_TYPE) {
                return "CM_AND_IAP_FENMENIX_06_00";
            } else {
                return "CM_AND_IAP_FENMENIX_06";
            }
        }
	}

	/**
	 * When upgrading, plan 02 gets the forever-plan text unless the ten-letter rule applies first.
	 * Outside an upgrade, a disabled US month plan gives the forever-plan text whatever
	 * IS_TEN_TYPE is.
	 */
	public static String getUpgradeText(Context context, boolean isUpgrade, String productId) {
        if (isUpgrade) {
            if (isPlanUpgradeId(productId) && DownloadTask.IS_TEN_TYPE) {
                return context.getString(ResourceIds3.pinfoflow_upgrade_ten_letter);
            } else if (isCallplan02Product(productId)) {
                return context.getString(ResourceIds3.pinfoflow_upgrade_us_forever_plan);
            } else {
                return context.getString(ResourceIds3.pinfoflow_upgrade_six_letter);
            }
        } else {
            if (UsMonthPlanManager.getInstance().isUsMonthPlanEnabled()) {
                if (DownloadTask.IS_TEN_TYPE) {
                    return context.getString(ResourceIds3.pinfoflow_upgrade_ten_letter);
                } else {
                    return context.getString(ResourceIds3.pinfoflow_upgrade_six_letter);
                }
            } else {
                return context.getString(ResourceIds3.pinfoflow_upgrade_us_forever_plan);
            }
        }
    }

	/**
	 * Example: not upgrading, with the month plan disabled, gives CM_AND_IAP_NEW_FENMENIX_02. With
	 * it enabled, the result is _01_UPGRADE_00 or _01_UPGRADE depending on IS_TEN_TYPE.
	 */
	public static String getUpgrade01Code(boolean isUpgrade, String productId) {
		if (isUpgrade) {
            if (isPlanUpgradeId(productId) && DownloadTask.IS_TEN_TYPE) {
                return "CM_AND_IAP_NEW_FENMENIX_01_UPGRADE_00";
            } else if (isCallplan02Product(productId)) {
                return "CM_AND_IAP_NEW_FENMENIX_02";
            }
            return "CM_AND_IAP_NEW_FENMENIX_01_UPGRADE";
        } else {
            if (UsMonthPlanManager.getInstance().isUsMonthPlanEnabled()) {
                if (DownloadTask.IS_TEN_TYPE) {
                    return "CM_AND_IAP_NEW_FENMENIX_01_UPGRADE_00";
                }
                return "CM_AND_IAP_NEW_FENMENIX_01_UPGRADE";
            }
            return "CM_AND_IAP_NEW_FENMENIX_02";
        }
	}

	/**
	 * Same selection as getDefaultPlanName for the two plan-11 codes.
	 */
	public static String getCallplan11Code(boolean isUpgrade, String productId) {
		if (isUpgrade) {
            if (isPlanUpgradeId(productId) && DownloadTask.IS_TEN_TYPE) {
                return "CM_AND_IAP_FENMENIX_11_00";
            }
            return "CM_AND_IAP_FENMENIX_11";
        } else {
            if (DownloadTask.IS_TEN_TYPE) {
                return "CM_AND_IAP_FENMENIX_11_00";
            }
            return "CM_AND_IAP_FENMENIX_11";
        }
	}

	/**
	 * One-time IDs 19 to 21 are compared ignoring case, and the others exactly. An ID that matches
	 * nothing is logged and still gets the ten-letter plan name, so the result is never empty.
	 */
	public static String getOneTimeProductName(Context context, String productId) {
		if (isCallplan12Id(productId)) {
            return context.getString(ResourceIds3.callplan_12_months);
        } else if ("CM_AND_IAP_NEW_FENMENIX_13".equals(productId)) {
            return context.getString(ResourceIds3.pinfoflow_upgrade_ten_letter);
        } else if ("CM_AND_IAP_NEW_FENMENIX_02".equals(productId)) {
            return context.getString(ResourceIds3.pinfoflow_upgrade_us_forever_plan);
        } else if ("CM_AND_IAP_NEW_FENMENIX_14".equals(productId)) {
            return context.getString(ResourceIds3.pinfoflow_upgrade_plan_14);
        } else if ("CM_AND_IAP_NEW_FENMENIX_15".equals(productId)) {
            return context.getString(ResourceIds3.pinfoflow_upgrade_thirty_letter);
        } else if ("CM_AND_IAP_NEW_FENMENIX_17".equals(productId)) {
            return context.getString(ResourceIds3.fc_plan_title_ten_letter);
        } else if ("CM_AND_IAP_NEW_FENMENIX_16".equals(productId)) {
            return context.getString(ResourceIds3.fc_plan_name_ten_letter);
        } else if ("CM_AND_IAP_NEW_FENMENIX_18".equals(productId)) {
            return context.getString(ResourceIds3.pinfoflow_upgrade_six_months);
        } else if ("CM_AND_IAP_FENMENIX_11".equals(productId)) {
            return context.getString(ResourceIds3.pinfoflow_upgrade_12_letter);
        } else if ("CM_AND_IAP_NEW_FENMENIX_01_UPGRADE".equals(productId)) {
            return context.getString(ResourceIds3.pinfoflow_upgrade_six_letter);
        } else if ("CM_AND_IAP_NEW_FENMENIX_19".equalsIgnoreCase(productId)) {
            return context.getString(ResourceIds3.pinfoflow_upgrade_plan_19);
        } else if ("CM_AND_IAP_NEW_FENMENIX_20".equalsIgnoreCase(productId)) {
            return context.getString(ResourceIds3.pinfoflow_upgrade_plan_21);
        } else if ("CM_AND_IAP_NEW_FENMENIX_21".equalsIgnoreCase(productId)) {
			return context.getString(ResourceIds3.pinfoflow_upgrade_plan_21_22);
		} else {
        	CMTracer.info("AndroidPaySubsManager", "one-time productId not match:" + productId);
            return context.getString(ResourceIds3.fc_plan_name_ten_letter);
        }
	}

	/**
	 * productId must not be null, since contains is called on it at once. The first match wins in
	 * the order shown. The trial 15 and 16 IDs do not contain the plain plan text, so each is
	 * matched by an exact comparison next to its plan.
	 */
	public static String getCallplanName(Context context, String productId) {
        if (productId.contains("ar_group_cm_and_iap_fenmenix_12")) {
            return context.getString(ResourceIds3.callplan_12_months);
        } else if (productId.contains("ar_group_cm_and_iap_fenmenix_13")) {
            return context.getString(ResourceIds3.pinfoflow_upgrade_ten_letter);
        } else if (productId.contains("ar_group_cm_and_iap_new_fenmenix_02")) {
            return context.getString(ResourceIds3.pinfoflow_upgrade_us_forever_plan);
        } else if (productId.contains("ar_group_cm_and_iap_fenmenix_14")) {
            return context.getString(ResourceIds3.pinfoflow_upgrade_plan_14);
        } else if (productId.contains("ar_group_cm_and_iap_fenmenix_15")
                || "ar_group_cm_and_iap_fenmenix_trial_3day_15".equals(productId)) {
            return context.getString(ResourceIds3.pinfoflow_upgrade_thirty_letter);
        } else if (productId.contains("ar_group_cm_and_iap_fenmenix_17")) {
            return context.getString(ResourceIds3.fc_plan_title_ten_letter);
        } else if (productId.contains("ar_group_cm_and_iap_fenmenix_16")
                || "ar_group_cm_and_iap_fenmenix_trial_3day_16".equals(productId)) {
            return context.getString(ResourceIds3.fc_plan_name_ten_letter);
        } else if (productId.contains("ar_group_cm_and_iap_fenmenix_18")) {
            return context.getString(ResourceIds3.pinfoflow_upgrade_six_months);
        } else if (productId.contains("ar_group_cm_and_iap_fenmenix_11")) {
            return context.getString(ResourceIds3.pinfoflow_upgrade_12_letter);
        } else if (productId.contains("ar_group_cm_and_iap_fenmenix_19")) {
            return context.getString(ResourceIds3.pinfoflow_upgrade_plan_19);
        } else if (productId.contains("ar_group_cm_and_iap_fenmenix_20")) {
            return context.getString(ResourceIds3.pinfoflow_upgrade_plan_21);
        } else if (productId.contains("ar_group_cm_and_iap_fenmenix_21")) {
            return context.getString(ResourceIds3.pinfoflow_upgrade_plan_21_22);
		} else {
            return context.getString(ResourceIds3.fc_plan_name_ten_letter);
        }
    }

	/**
	 * productId is compared exactly, and groupName by substring. groupName must not be null. The
	 * 12, 15, 16 and 18 group forms and both trials share texts with their one-time IDs. Any
	 * unmatched pair logs and returns "".
	 */
	public static String getPackageDisplayName(Context context, String productId, String groupName) {
        if (isCallplan12Id(productId) || groupName.contains("ar_group_cm_and_iap_fenmenix_12")) {
            return context.getString(ResourceIds3.package_text2);
        } else if ("CM_AND_IAP_NEW_FENMENIX_13".equals(productId)
                || "CM_AND_IAP_NEW_FENMENIX_02".equals(productId)
                || "CM_AND_IAP_NEW_FENMENIX_14".equals(productId)
                || groupName.contains("ar_group_cm_and_iap_fenmenix_13")
                || groupName.contains("ar_group_cm_and_iap_new_fenmenix_02")
                || groupName.contains("ar_group_cm_and_iap_fenmenix_14")) {
            return context.getString(ResourceIds3.package_text3);
        } else if ("CM_AND_IAP_NEW_FENMENIX_15".equals(productId)
                || groupName.contains("ar_group_cm_and_iap_fenmenix_15")
                || groupName.contains("ar_group_cm_and_iap_fenmenix_trial_3day_15")) {
            return context.getString(ResourceIds3.package_text4);
        } else if ("CM_AND_IAP_NEW_FENMENIX_17".equals(productId)
                || groupName.contains("ar_group_cm_and_iap_fenmenix_17")) {
            return context.getString(ResourceIds3.package_text5);
        } else if ("CM_AND_IAP_NEW_FENMENIX_16".equals(productId)
                || "CM_AND_IAP_NEW_FENMENIX_18".equals(productId)
                || groupName.contains("ar_group_cm_and_iap_fenmenix_16")
                || groupName.contains("ar_group_cm_and_iap_fenmenix_18")
                || groupName.contains("ar_group_cm_and_iap_fenmenix_trial_3day_16")) {
            return context.getString(ResourceIds3.package_text6);
        } else if ("CM_AND_IAP_FENMENIX_11".equals(productId)
                || groupName.contains("ar_group_cm_and_iap_fenmenix_11")) {
            return context.getString(ResourceIds3.trial_text9);
        } else if ("CM_AND_IAP_NEW_FENMENIX_19".equalsIgnoreCase(productId)) {
            // Plan 19's label is the name of the group loaded by PackageGroupManager, not a
            // resource string.
            return PackageGroupManager.getInstance().loadGroup().name;
        } else if ("CM_AND_IAP_NEW_FENMENIX_20".equalsIgnoreCase(productId)
                || groupName.contains("ar_group_cm_and_iap_fenmenix_20")
				|| groupName.contains("ar_group_cm_and_iap_fenmenix_21")
				|| "CM_AND_IAP_NEW_FENMENIX_21".equals(productId)) {
			return context.getString(ResourceIds3.new_package_text);
        } else {
        	CMTracer.info("AndroidPaySubsManager", "one-time productId getpackagname not match:" + productId);
            return "";
        }
    }

	/**
	 * Fills planDisplay from the product ID. An empty ID returns before anything is set, and an ID
	 * that matches no branch gets only priceText. Branches use contains and the first match wins,
	 * so the new_fenmenix_02, 01_upgrade, 06_upgrade, 11 and 12 checks run before the generic
	 * range branch. Each title resource must split on commas into at least three fields (two in
	 * the plan 11 branch), or the fields[2] lookups throw.
	 */
	public static void fillPlanDisplay(String productId, Context context, PlanDisplay planDisplay, String userIds) {
		int numCount = 0;
		String field0 = "";
		if (StringHelper.isEmpty(productId)) {
			return;
		}
		SkuMapper productInfoMapper = new SkuMapper();
		// priceText is set before any branch, so a recognised non-empty ID that matches no branch
		// still gets it.
		planDisplay.priceText = productInfoMapper.getPlanDescription(context, productId);
		if(productId.contains("ar_group_cm_and_iap_new_fenmenix_02")){
			planDisplay.title = context.getString(ResourceIds3.pinfoflow_upgrade_us_forever_plan);
			// Every branch reads the title resource as comma-separated fields. Field 0 is wrapped
			// by cnt_famount into the amount shown in the message.
			field0 = planDisplay.title.split(",")[0];
			field0 = context.getString(ResourceIds3.cnt_famount, field0);
			// A non-empty userIds replaces the amount in the success message.
			if (StringHelper.isEmpty(userIds)) {
				planDisplay.message = context.getString(ResourceIds3.cnt_buy_success_award_desc_h, field0);
			} else {
				planDisplay.message = context.getString(ResourceIds3.cnt_buy_success_award_desc_h, userIds);
			}
			String[] fields = planDisplay.title.split(",");
			// The description takes fields[2] first and then fields[1]. A title with fewer than
			// three fields throws ArrayIndexOutOfBoundsException here.
			planDisplay.description = context.getString(ResourceIds3.cnt_one_number_effective, fields[2], fields[1]);
		}else if(productId.contains("ar_group_cm_and_iap_new_fenmenix_01_upgrade")){
			// The _00 form of the 01 upgrade uses the ten-letter title, and any other 01-upgrade
			// ID uses the six-letter one.
			if(productId.endsWith("_00")){
				planDisplay.title = context.getString(ResourceIds3.pinfoflow_upgrade_ten_letter);
				field0 = planDisplay.title.split(",")[0];
				field0 = context.getString(ResourceIds3.cnt_famount, field0);
				if (StringHelper.isEmpty(userIds)) {
					planDisplay.message = context.getString(ResourceIds3.cnt_buy_success_award_desc_h, field0);
				} else {
					planDisplay.message = context.getString(ResourceIds3.cnt_buy_success_award_desc_h, userIds);
				}
				String[] fields = planDisplay.title.split(",");
				planDisplay.description = context.getString(ResourceIds3.cnt_one_number_effective, fields[2], fields[1]);
			}else{
				planDisplay.title = context.getString(ResourceIds3.pinfoflow_upgrade_six_letter);
				field0 = planDisplay.title.split(",")[0];
				field0 = context.getString(ResourceIds3.cnt_famount, field0);
				if (StringHelper.isEmpty(userIds)) {
					planDisplay.message = context.getString(ResourceIds3.cnt_buy_success_award_desc_h, field0);
				} else {
					planDisplay.message = context.getString(ResourceIds3.cnt_buy_success_award_desc_h, userIds);
				}

				String[] fields = planDisplay.title.split(",");
				planDisplay.description = context.getString(ResourceIds3.cnt_one_number_effective, fields[2], fields[1]);
			}

		} else if (productId.contains("ar_group_cm_and_iap_new_fenmenix_06_upgrade")) {
			// The 06 upgrade branches use the six-month success message, where the 01 branches use
			// the buy-success message.
			if(productId.endsWith("_00")){
				planDisplay.title = context.getString(ResourceIds3.fc_plan_name_ten_letter);
				field0 = planDisplay.title.split(",")[0];
				field0 = context.getString(ResourceIds3.cnt_famount, field0);
				if (StringHelper.isEmpty(userIds)) {
					planDisplay.message = context.getString(ResourceIds3.cnt_six_month_success_award_desc_h, field0);
				} else {
					planDisplay.message = context.getString(ResourceIds3.cnt_six_month_success_award_desc_h, userIds);
				}
				String[] fields = planDisplay.title.split(",");
				planDisplay.description = context.getString(ResourceIds3.cnt_one_number_effective, fields[2], fields[1]);

			}else{
				planDisplay.title = context.getString(ResourceIds3.fc_plan_name_six_letter);
				field0 = planDisplay.title.split(",")[0];
				field0 = context.getString(ResourceIds3.cnt_famount, field0);
				if (StringHelper.isEmpty(userIds)) {
					planDisplay.message = context.getString(ResourceIds3.cnt_six_month_success_award_desc_h, field0);
				} else {
					planDisplay.message = context.getString(ResourceIds3.cnt_six_month_success_award_desc_h, userIds);
				}

				String[] fields = planDisplay.title.split(",");
				planDisplay.description = context.getString(ResourceIds3.cnt_one_number_effective, fields[2], fields[1]);
			}
		}else if (productId.contains("ar_group_cm_and_iap_fenmenix_11")) {
            planDisplay.title = context.getString(ResourceIds3.pinfoflow_upgrade_12_letter);
			field0 = planDisplay.title.split(",")[0];
			field0 = context.getString(ResourceIds3.cnt_famount, field0);
			if (StringHelper.isEmpty(userIds)) {
				planDisplay.message = context.getString(ResourceIds3.cnt_success_award_desc_h, field0);
			} else {
				planDisplay.message = context.getString(ResourceIds3.cnt_success_award_desc_h, userIds);
			}
            String[] fields = planDisplay.title.split(",");
            // Plan 11 reads only fields[1], so its title needs just two fields.
            planDisplay.description = context.getString(ResourceIds3.cnt_two_number_effective, fields[1]);
		} else if (productId.contains("ar_group_cm_and_iap_fenmenix_12")) {
            planDisplay.title = context.getString(ResourceIds3.callplan_12_months);
			field0 = planDisplay.title.split(",")[0];
			field0 = context.getString(ResourceIds3.cnt_famount, field0);
			if (StringHelper.isEmpty(userIds)) {
				planDisplay.message = context.getString(ResourceIds3.cnt_week_success_award_desc_h, field0);
			} else {
				planDisplay.message = context.getString(ResourceIds3.cnt_week_success_award_desc_h, userIds);
			}
            String[] fields = planDisplay.title.split(",");
            planDisplay.description = context.getString(ResourceIds3.cnt_one_number_effective, fields[2], fields[1]);
        } else if (isCallplanRange12To21(productId) ||
				isTrial15Or16(productId)) {
            // Title fields: 0 is the amount, 1 is the minutes text, 2 is the calling text and 3 is
            // the day count.
            String name = getCallplanName(context, productId);
            planDisplay.title = name;
            String[] fields = planDisplay.title.split(",");
            field0 = context.getString(ResourceIds3.cnt_famount, fields[0]);
            // the fourth field holds the plan length in days
            try {
                // A missing or non-numeric fourth field is caught and numCount stays 0, which
                // selects the generic success message below.
                numCount = Integer.parseInt(fields[3]);
            } catch (Exception e) {
            }
			// Example: fields[3] "30" selects the buy-success message, "180" the six-month one and
			// "90" the 15-days trial text. "365" or any other value uses cnt_success_award_desc_h.
			if (7 == numCount) {
                if (StringHelper.isEmpty(userIds)) {
                    planDisplay.message = context.getString(ResourceIds3.cnt_week_success_award_desc_h, field0);
                } else {
                    planDisplay.message = context.getString(ResourceIds3.cnt_week_success_award_desc_h, userIds);
                }
            } else if (30 == numCount) {
                if (StringHelper.isEmpty(userIds)) {
                    planDisplay.message = context.getString(ResourceIds3.cnt_buy_success_award_desc_h, field0);
                } else {
                    planDisplay.message = context.getString(ResourceIds3.cnt_buy_success_award_desc_h, userIds);
                }
            } else if (90 == numCount) {
                if (StringHelper.isEmpty(userIds)) {
                    planDisplay.message = context.getString(ResourceIds3.fc_text_header_id_trial_15days, field0);
                } else {
                    planDisplay.message = context.getString(ResourceIds3.fc_text_header_id_trial_15days, userIds);
                }
            } else  if (180 == numCount) {
                if (StringHelper.isEmpty(userIds)) {
                    planDisplay.message = context.getString(ResourceIds3.cnt_six_month_success_award_desc_h, field0);
                } else {
                    planDisplay.message = context.getString(ResourceIds3.cnt_six_month_success_award_desc_h, userIds);
                }
            } else {
                if (StringHelper.isEmpty(userIds)) {
                    planDisplay.message = context.getString(ResourceIds3.cnt_success_award_desc_h, field0);
                } else {
                    planDisplay.message = context.getString(ResourceIds3.cnt_success_award_desc_h, userIds);
                }
            }

            String minText = fields[1];
            String callingText = fields[2];
            // Only 365-day plans change the description. Plan-11 group IDs get the two-number
            // text, and the others get the loaded group name with the minutes text. Every other
            // length uses calling text and minutes.
            if (365 == numCount) {
				if (isCallplan11Prefix(productId)) {
					planDisplay.description = context.getString(ResourceIds3.cnt_two_number_effective, minText);
				} else {
					String groupName = PackageGroupManager.getInstance().loadGroup().name;
					planDisplay.description = context.getString(ResourceIds3.cnt_one_number_effective_month, groupName, minText);
				}
            } else {
				planDisplay.description = context.getString(ResourceIds3.cnt_one_number_effective, callingText, minText);
			}
		}
	}

	/**
	 * Example: a plan name "100,500 min,calls" yields cnt_famount applied to "100". A name with no
	 * comma is used whole. A null productId throws inside getCallplanName.
	 */
	public static String getPlanTitle(String productId, Context context) {
        String name = getCallplanName(context, productId);
		String[] str = name.split(",");
        return context.getString(ResourceIds3.cnt_famount, str[0]);
    }

	/**
	 * Only four IDs are remapped, and any other ID, null included, comes back unchanged. The
	 * result depends on isUpgrade, IS_TEN_TYPE and, for plan 02, the US month-plan setting.
	 * Example: CM_AND_IAP_FENMENIX_06_00 becomes CM_AND_IAP_FENMENIX_06 when IS_TEN_TYPE is
	 * off. CM_AND_IAP_NEW_FENMENIX_02 outside an upgrade becomes
	 * CM_AND_IAP_NEW_FENMENIX_01_UPGRADE when the month plan is enabled and IS_TEN_TYPE is off.
	 */
	public static String normalizeProductId(String productId, boolean isUpgrade) {
	    String normalizeProductId = productId;

        // Example: CM_AND_IAP_NEW_FENMENIX_01_UPGRADE_00 with isUpgrade true passes
        // isPlanUpgradeId. It stays _00 when IS_TEN_TYPE is on and becomes
        // CM_AND_IAP_NEW_FENMENIX_01_UPGRADE when it is off.
        if("CM_AND_IAP_NEW_FENMENIX_01_UPGRADE_00".equals(productId) || "CM_AND_IAP_NEW_FENMENIX_02".equals(productId)) {
            normalizeProductId = getUpgrade01Code(isUpgrade, productId);
        } else if ("CM_AND_IAP_FENMENIX_06_00".equals(productId)) {
            normalizeProductId = getCallplan06Code(isUpgrade, productId);
		} else if ("CM_AND_IAP_NEW_FENMENIX_06_UPGRADE_00".equals(productId)) {
			normalizeProductId = getUpgrade06Code(isUpgrade, productId);
        } else if ("CM_AND_IAP_FENMENIX_11_00".equals(productId)) {
            normalizeProductId = getCallplan11Code(isUpgrade, productId);
        }

        return normalizeProductId;
    }

	/**
	 * phoneBean and its planCode must not be null. The first matching branch wins, and a code that
	 * matches none returns "". Because CallingPlans is asked before the 3-day trials and the 12 to
	 * 21 prefixes, any code it recognises gets its hint text.
	 */
	public static String getPrivateNumDescription(PhoneBean phoneBean, Context context) {
		String description = "";
        if (phoneBean.planCode.startsWith("ar_group_cm_and_iap_new_fenmenix_01_upgrade")
				|| phoneBean.planCode.startsWith("ar_group_cm_and_iap_cmn_new_fenmenix_01_upgrade")
				|| phoneBean.planCode.startsWith("ar_group_cm_and_iap_new_fenmenix_02")) {
        	description = context.getString(ResourceIds3.pinfoflow_upgrade_six_months_tips, "1");

		} else if (phoneBean.planCode.startsWith("ar_group_cm_and_iap_fenmenix_06")
				|| phoneBean.planCode.startsWith("ar_group_cm_and_iap_new_fenmenix_06_upgrade")
				|| phoneBean.planCode.startsWith("ar_group_cm_and_iap_cmn_fenmenix_06")
				|| phoneBean.planCode.startsWith("ar_group_cm_and_iap_cmn_new_fenmenix_06_upgrade")) {
			description = context.getString(ResourceIds3.pinfoflow_mail_month_tips, "6");

		} else if (phoneBean.planCode.startsWith("ar_group_cm_and_iap_fenmenix_11")
				|| phoneBean.planCode.startsWith("ar_group_cm_and_iap_cmn_fenmenix_11")) {
			description = context.getString(ResourceIds3.pinfoflow_month_buy_tips, "1");

		} else if (phoneBean.planCode.equals("ar_group_cm_and_iap_fenmenix_trial_06_upgrade_01")
				|| phoneBean.planCode.equals("ar_group_cm_and_iap_fenmenix_trial_06_upgrade_00")
				|| phoneBean.planCode.equals("ar_group_cm_and_iap_cmn_fenmenix_trial_06_upgrade_01")
				|| phoneBean.planCode.equals("ar_group_cm_and_iap_cmn_fenmenix_trial_06_upgrade_00")) {
            // Trial upgrades with 7 or fewer remaining show the count, for example version 5 gives
            // "5". Higher values show the six-month text.
            if (phoneBean.version <= 7) {
                description = context.getString(ResourceIds3.fc_purchase_success_trial_expiration, phoneBean.version + "");
            } else {
                description = context.getString(ResourceIds3.pinfoflow_mail_month_tips, "6");
            }
        } else if (CallingPlans.containsPlanGroup(phoneBean.planCode) || CallingPlans.isCmnPlanGroup(phoneBean.planCode)) {
            description = CallingPlans.getPlanHintDetail(phoneBean.planCode);
        } else if (PaySubsHelper.isTrial3DayPlan(phoneBean.planCode)) {
            description = PaySubsHelper.getExpirationText(phoneBean.planCode, phoneBean.version);
        } else if (phoneBean.planCode.startsWith("ar_group_cm_and_iap_fenmenix_12")) {
			description = context.getString(ResourceIds3.pinfoflow_mail_one_month_tips, "1");
		} else if (phoneBean.planCode.startsWith("ar_group_cm_and_iap_fenmenix_13")
                || phoneBean.planCode.startsWith("ar_group_cm_and_iap_new_fenmenix_02")
                || phoneBean.planCode.startsWith("ar_group_cm_and_iap_fenmenix_14")) {
            description = context.getString(ResourceIds3.pinfoflow_upgrade_six_months_tips, "1");
        } else if (phoneBean.planCode.startsWith("ar_group_cm_and_iap_fenmenix_15")) {
			description = context.getString(ResourceIds3.pinfoflow_mail_month_tips, "3");
		} else if (phoneBean.planCode.startsWith("ar_group_cm_and_iap_fenmenix_16")
                || phoneBean.planCode.startsWith("ar_group_cm_and_iap_fenmenix_17")
                || phoneBean.planCode.startsWith("ar_group_cm_and_iap_fenmenix_18")
				|| phoneBean.planCode.startsWith("ar_group_cm_and_iap_fenmenix_21")) {
			description = context.getString(ResourceIds3.pinfoflow_mail_month_tips, "6");
		} else if (isTrial15Or16(phoneBean.planCode)) {
			// Trials 15 and 16 follow the same rule of 7 or less. Above 7, trial 15 shows three
			// months and trial 16 six.
			if (phoneBean.version <= 7) {
				description = context.getString(ResourceIds3.fc_purchase_success_trial_expiration, phoneBean.version + "");
			} else {
				if("ar_group_cm_and_iap_fenmenix_trial_3day_15".equals(phoneBean.planCode)){
					description = context.getString(ResourceIds3.pinfoflow_mail_month_tips, "3");

				}else{
					description = context.getString(ResourceIds3.pinfoflow_mail_month_tips, "6");

				}
            }
        } else if (isCallplan19Prefix(phoneBean.planCode)
				|| isCallplan20Prefix(phoneBean.planCode)) {
            description = context.getString(ResourceIds3.pinfoflow_month_buy_tips, "1");
        }
        return description;
    }

	/**
	 * Same branch order as getPrivateNumDescription, but without the CallingPlans step and the
	 * plan 20 and 21 cases, and remaining time comes from cp.expiration. cp is only read in the
	 * trial branches, and an unmatched ID returns "".
	 */
	public static String getCallplanDescription(String productId, Callplan cp, Context context) {
		String description = "";

		if (productId.startsWith("ar_group_cm_and_iap_new_fenmenix_01_upgrade")
				|| productId.startsWith("ar_group_cm_and_iap_cmn_new_fenmenix_01_upgrade")
				|| productId.startsWith("ar_group_cm_and_iap_new_fenmenix_02")) {
			description = context.getString(ResourceIds3.pinfoflow_upgrade_six_months_tips, "1");

		} else if (productId.startsWith("ar_group_cm_and_iap_fenmenix_06")
				|| productId.startsWith("ar_group_cm_and_iap_new_fenmenix_06_upgrade")
				|| productId.startsWith("ar_group_cm_and_iap_cmn_fenmenix_06")
				|| productId.startsWith("ar_group_cm_and_iap_cmn_new_fenmenix_06_upgrade")) {
			description = context.getString(ResourceIds3.pinfoflow_mail_month_tips, "6");

		} else if (productId.startsWith("ar_group_cm_and_iap_fenmenix_11")
				|| productId.startsWith("ar_group_cm_and_iap_cmn_fenmenix_11")) {
			description = context.getString(ResourceIds3.pinfoflow_month_buy_tips, "1");

		} else if (productId.equals("ar_group_cm_and_iap_fenmenix_trial_06_upgrade_01")
				|| productId.equals("ar_group_cm_and_iap_fenmenix_trial_06_upgrade_00")
				|| productId.equals("ar_group_cm_and_iap_cmn_fenmenix_trial_06_upgrade_01")
				|| productId.equals("ar_group_cm_and_iap_cmn_fenmenix_trial_06_upgrade_00")) {
			// The trial count uses fc_callplan_trial_expiration here, a different resource from
			// the one getPrivateNumDescription uses.
			if (cp.expiration <= 7) {
				description = context.getString(ResourceIds3.fc_callplan_trial_expiration, "" + cp.expiration);
			} else {
				description = context.getString(ResourceIds3.pinfoflow_mail_month_tips, "6");
			}
		} else if (isTrial3DayPlan(productId)) {
            description = PaySubsHelper.getExpirationText(productId, cp.expiration);
        } else if (productId.startsWith("ar_group_cm_and_iap_fenmenix_12")) {
			description = context.getString(ResourceIds3.pinfoflow_mail_one_month_tips, "1");
		}  else if (productId.startsWith("ar_group_cm_and_iap_fenmenix_12")) {
            description = context.getString(ResourceIds3.pinfoflow_mail_one_month_tips, "1");
        } else if (productId.startsWith("ar_group_cm_and_iap_fenmenix_13")
				|| productId.startsWith("ar_group_cm_and_iap_new_fenmenix_02")
                || productId.startsWith("ar_group_cm_and_iap_fenmenix_14")) {
            description = context.getString(ResourceIds3.pinfoflow_upgrade_six_months_tips, "1");
        } else if (productId.startsWith("ar_group_cm_and_iap_fenmenix_15")) {
			description = context.getString(ResourceIds3.pinfoflow_mail_month_tips, "3");
		} else if (productId.startsWith("ar_group_cm_and_iap_fenmenix_16")
                || productId.startsWith("ar_group_cm_and_iap_fenmenix_17")
                || productId.startsWith("ar_group_cm_and_iap_fenmenix_18")) {
			description = context.getString(ResourceIds3.pinfoflow_mail_month_tips, "6");
		} else if (isTrial15Or16(productId)) {
			if (cp.expiration <= 7) {
				description = context.getString(ResourceIds3.fc_callplan_trial_expiration, "" + cp.expiration);
			} else {
				if("ar_group_cm_and_iap_fenmenix_trial_3day_15".equals(productId)){
					description = context.getString(ResourceIds3.pinfoflow_mail_month_tips, "3");
				}else{
					description = context.getString(ResourceIds3.pinfoflow_mail_month_tips, "6");
				}

			}
        } else if (isCallplan19Prefix(productId)) {
            description = context.getString(ResourceIds3.pinfoflow_month_buy_tips, "1");
        }

		return description;
	}

	/**
	 * Only the _00 trial upgrades get the ten-letter name. The _01 forms and every unrecognised ID
	 * fall through to the six-letter name. Among the 3-day trials, any ID not named in the inner
	 * tests, here only 3day_11, gets the eleven title.
	 */
	public static String getPlanLabel(String productId, Context context) {
		if ("ar_group_cm_and_iap_fenmenix_trial_06_upgrade_00".equals(productId)
                || "ar_group_cm_and_iap_cmn_fenmenix_trial_06_upgrade_00".equals(productId)) {
            return context.getString(ResourceIds3.fc_plan_name_ten_letter);
        } else if (isTrial3DayPlan(productId)) {
            if ("ar_group_cm_and_iap_fenmenix_trial_3day_01".equals(productId)) {
                return context.getString(ResourceIds3.fc_plan_title_trial_one);
            } else if ("ar_group_cm_and_iap_fenmenix_trial_3day_06".equals(productId)) {
                return context.getString(ResourceIds3.fc_plan_title_trial_small);
            } else if ("ar_group_cm_and_iap_fenmenix_trial_3day_large_06".equals(productId)) {
                return context.getString(ResourceIds3.fc_plan_title_trial_large);
            } else {
                return context.getString(ResourceIds3.pinfoflow_fc_plan_title_trial_eleven);
            }
        } else if (isTrial15Or16(productId)) {
			return getCallplanName(context, productId);
        } else {
            return context.getString(ResourceIds3.fc_plan_name_six_letter);
        }
    }

	/**
	 * The result depends on which app package is running. Outside both recognised packages it
	 * returns "".
	 */
	public static String getTrialPlanId(String productId) {
	    if (PackageUtil.isCysaNoApp(KexinApp.getInstance())) {
	        if ("ar_group_cm_and_iap_fenmenix_trial_06_upgrade_00".equals(productId)) {
                return "ar_group_cm_and_iap_fenmenix_trial_06_upgrade_00";
            }
	        // For this app, an empty ID becomes the plain _01 trial-upgrade ID, and any non-empty
	        // ID, including the 3-day trials, is returned unchanged.
	        return !isTrial3DayPlan(productId) && StringHelper.isEmpty(productId)
	                ? "ar_group_cm_and_iap_fenmenix_trial_06_upgrade_01" : productId;
        } else if (PackageUtil.isExCmnApp(KexinApp.getInstance())) {
            if ("ar_group_cm_and_iap_cmn_fenmenix_trial_06_upgrade_00".equals(productId)) {
                return "ar_group_cm_and_iap_cmn_fenmenix_trial_06_upgrade_00";
            }
            // For the cmn app, every ID other than the cmn _00 trial upgrade maps to the cmn _01
            // form, whatever was passed.
            return "ar_group_cm_and_iap_cmn_fenmenix_trial_06_upgrade_01";
        }

	    return "";
	}

	/**
	 * Exact, case-sensitive match on the one-time plan-12 ID. getOneTimeProductName and
	 * getPackageDisplayName use it.
	 */
	public static boolean isCallplan12Id(String productId) {
		if ("CM_AND_IAP_NEW_FENMENIX_12".equals(productId)) {
            return true;
        } else {
            return false;
        }
	}

	/**
	 * Exact, case-sensitive match on the one-time plan-15 ID.
	 */
	public static boolean isCallplan15Id(String productId) {
		if ("CM_AND_IAP_NEW_FENMENIX_15".equals(productId)) {
            return true;
        } else {
            return false;
        }
	}

	// The tests below tell what a product is from its id alone; none of them grants anything.

	/**
	 * Any form of the mini upgrade id, in either case, cmn and group forms included.
	 */
	public static boolean isMiniUpgradeSku(String productId) {
		return !StringHelper.isEmpty(productId) && productId.toLowerCase().contains("new_fenmenix_01_upgrade");
	}

	/**
	 * Delegates to isProduct19, so the match ignores case and group IDs do not count.
	 */
	public static boolean isCallplan19Id(String productId) {
		return isProduct19(productId);
	}

	/**
	 * Same test as isCallplan19Id, under a second name.
	 */
	public static boolean isCallplan19Product(String productId) {
		return isProduct19(productId);
	}

	/**
	 * The large plan (11), as a one-time id or a group id.
	 */
	public static boolean isLargeVolumeId(String productId) {
		return isCallplan11Product(productId) || isCallplan11Prefix(productId);
	}

	/**
	 * Same result as isLargeVolumeId.
	 */
	public static boolean isLargeVolumeProduct(String productId) {
		return isLargeVolumeId(productId);
	}

	/**
	 * Plan 11 comes with unlimited texts; its group ids are exempt from the text count.
	 */
	public static boolean isUnlimitedPlan(String productId) {
		return isCallplan11Product(productId);
	}

	/**
	 * Group forms of plan 11, plain and cmn, through isCallplan11Prefix.
	 */
	public static boolean isTextExemptPlan(String productId) {
		return isCallplan11Prefix(productId);
	}

	/**
	 * A group id, whose text cap the server sends as maxTotalTexts (-1 for none).
	 */
	public static boolean isTextCappablePlan(String productId) {
		return isArGroupPrefix(productId);
	}

	/**
	 * The text cap goes in as the code of isSpecialPlan(int, String). For example, (-2,
	 * "ar_group_x") gives true, (-1, "ar_group_x") gives false, and the plan-19 one-time ID gives
	 * true for any cap.
	 */
	public static boolean hasUnlimitedTexts(int maxTotalTexts, String productId) {
		return isSpecialPlan(maxTotalTexts, productId);
	}

	/**
	 * Plan 19, whose name and amounts come from the loaded package group.
	 */
	public static boolean isPackageGroupProduct(String productId) {
		return isProduct19(productId) || isCallplan19Prefix(productId);
	}

	/**
	 * Subscriptions carry ar_group_ ids; the store is asked for them as subscriptions.
	 */
	public static boolean isSubscriptionPlan(String productId) {
		return isArGroupPrefix(productId);
	}

	/**
	 * The medium (06) subscription family; its promotion form is the 06 upgrade and its trials.
	 */
	public static boolean isStandardPlan(String productId) {
		return isCallplan06Prefix(productId);
	}

	/**
	 * The 06 upgrade prefixes plus the four exact trial-upgrade IDs, through isUpgrade06Prefix.
	 */
	public static boolean isStandardPromoPlan(String productId) {
		return isUpgrade06Prefix(productId);
	}

	/**
	 * The large (11) subscription family; its promotion form is the 11-day trial.
	 */
	public static boolean isPremiumPlan(String productId) {
		return isCallplan11Prefix(productId);
	}

	/**
	 * Exact, case-sensitive match on the single 11 trial ID.
	 */
	public static boolean isPremiumPromoPlan(String productId) {
		return "ar_group_cm_and_iap_fenmenix_trial_3day_11".equals(productId);
	}

	/**
	 * The package-group subscriptions, plans 19 and 20.
	 */
	public static boolean isSpecialPlan(String productId) {
		return isCallplan19Or20(productId);
	}

	/**
	 * The package plans 12 to 21, named by getPackageDisplayName, with their 15 and 16 trials.
	 */
	public static boolean isCustomPlan(String productId) {
		return isCallplanRange12To21(productId);
	}

	/**
	 * Exactly trial IDs 15 and 16.
	 */
	public static boolean isCustomPromoPlan(String productId) {
		return isTrial15Or16(productId);
	}

	/**
	 * groupName must not be null, because getPackageDisplayName calls contains on it.
	 */
	public static String getCustomPlanLabel(Context context, String productId, String groupName) {
		return getPackageDisplayName(context, productId, groupName);
	}

	/**
	 * The 3-day trials carry a title of their own.
	 */
	public static boolean hasOverrideLabel(String productId) {
		return isTrial3DayPlan(productId);
	}

	/**
	 * Returns "" for any ID that hasOverrideLabel rejects.
	 */
	public static String getOverrideLabel(String productId) {
		return getTrialTitle(productId);
	}

    /**
     * Output holder that fillPlanDisplay writes in place. A field that no branch sets keeps
     * whatever the caller left there, null for a new instance.
     */
    public static class PlanDisplay {
        public String title; // comma-separated plan fields
        /**
         * Set from SkuMapper for every non-empty product ID before the title, message and
         * description branches run.
         */
        public String priceText;
        /**
         * Success message with either the formatted amount or the caller's userIds filled in.
         */
        public String message;
        /**
         * Text built from the title's minutes and calling fields, or from the loaded group name
         * for 365-day plans.
         */
        public String description;
    }
}
