/*
 * Turns a server-supplied client configuration JSON into local settings and in-memory flags, then
 * reads those settings back to decide which two purchase packages to offer. applyConfig parses the
 * payload, sets showFTMask and newFlow, and hands the same raw string to a chain of save methods,
 * each of which parses it again and swallows its own errors. Some keys are written only while
 * nothing is stored yet, so the first value wins; others are overwritten on every call.
 * getPackageGroup and buildPackageGroup build a ConfigPackageGroup from stored settings, the
 * adrInfo tag and a country code, first choosing package codes and then mapping them to product
 * ids through AccountSession. One shared instance comes from getInstance.
 */
package app.alerts;

import android.content.Context;

import app.db2.AppPreferences;
import app.db2.SettingDao;

import org.json.JSONArray;
import org.json.JSONObject;

import app.product.AccountSession;
import app.fenmenix.text.CallingPlans;
import app.telvivex.gift.GiftTrialManager;
import app.locale.UsMonthPlanManager;
import app.update.InAppUpdateManager2;
import app.more.GoogleReviewHelper;
import app.util.CMTracer;
import app.util.PackageUtil;
import app.util.StringUtil;

import ws.cysano.im.ui.KexinApp;

public class ConfigManager {

	public static ConfigManager instance;

	/**
	 * Creates the instance on the first call and returns that same object afterwards, so flags set
	 * by applyConfig are seen by every later caller of getInstance.
	 */
	public static ConfigManager getInstance() {
		if (instance == null) {
			instance = new ConfigManager();
		}
		return instance;
	}

	/**
	 * Stays false until applyConfig runs; after that it is true unless the payload carries
	 * and_ft_mask_show as 0.
	 */
	public boolean showFTMask = false;// and_ft_mask_show
	/**
	 * Same rule as showFTMask: false before applyConfig, then true unless and_select_pn_new_flow
	 * is 0.
	 */
	public boolean newFlow = false;// and_select_pn_new_flow

	/**
	 * Overwrites the stored setting with the array's JSON text each time the key is present; a
	 * value that is not an array makes getJSONArray throw, and nothing is saved.
	 */
	public final void saveVerifyCc(String json) {
		try {
			JSONObject clientJo = new JSONObject(json);
			if (clientJo.has("and_cm_verify_cc")) {
				JSONArray verifyCcArr = clientJo.getJSONArray("and_cm_verify_cc");
				if (verifyCcArr != null) {
					KexinApp ctx = KexinApp.getInstance();
					SettingDao.saveSetting("and_cm_verify_cc",
							verifyCcArr.toString(), ctx);
				}
			}
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Stores the cloud rate and product id only when no setting exists yet, so the first value
	 * received wins and later payloads cannot change it. optInt turns a non-numeric rate into 0
	 * before it is stored.
	 */
	public final void savePremiumCloud(String clientJson) {
		try {
			JSONObject clientJo = new JSONObject(clientJson);
			if (clientJo.has("and_cm_premium_cloud_rate")) {
				int cloudRate = clientJo.optInt("and_cm_premium_cloud_rate");
				KexinApp ctx = KexinApp.getInstance();
				if (!SettingDao.hasSetting("and_cm_premium_cloud_rate", ctx)) {
					SettingDao.saveSetting("and_cm_premium_cloud_rate",
							String.valueOf(cloudRate), ctx);
				}
			}
		} catch (Exception e) {
			// ignore
		}

		// A separate try block means a failure in the rate step does not skip the pid step.
		try {
			JSONObject clientJo = new JSONObject(clientJson);
			if (clientJo.has("and_cm_premium_cloud_pid")) {
				String pid = clientJo.optString("and_cm_premium_cloud_pid");
				KexinApp ctx = KexinApp.getInstance();
				if (!SettingDao.hasSetting("and_cm_premium_cloud_pid", ctx)) {
					SettingDao.saveSetting("and_cm_premium_cloud_pid", pid, ctx);
				}
			}
		} catch (Exception e) {
			// ignore
		}
	}

	public void applyConfig(final String clientJson) {
		// Both flags default to 1, so a missing key or an unparsable payload turns the matching
		// field on. A non-integer value makes getInt throw, which leaves that flag and any flag
		// not yet read at 1.
		int isShowFTMask = 1;
		int newF = 1;
		try {
			JSONObject clientJo = new JSONObject(clientJson);
			if (clientJo.has("and_ft_mask_show")) {
				isShowFTMask = clientJo.getInt("and_ft_mask_show");
			}
			if (clientJo.has("and_select_pn_new_flow")) {
				newF = clientJo.getInt("and_select_pn_new_flow");
			}
			CMTracer.info("ConfigValueServer", "isShowFTMask : " + isShowFTMask
					+ " newF:" + newF);
		} catch (Exception e) {
			// fall back to the defaults
		}
		// Any value other than 0 counts as on; for example 2 or -1 both set showFTMask to true.
		if (isShowFTMask == 0) {
			showFTMask = false;
		} else {
			showFTMask = true;
		}
		if (newF == 0) {
			newFlow = false;
		} else {
			newFlow = true;
		}
		// Each save method parses clientJson itself and catches its own errors, so a bad section
		// does not stop the ones after it. saveGpReview and saveAppUpdateSettings trigger their
		// readers right after writing, so those readers see this payload's values.
		saveUsMonthPlanRate(clientJson);
		saveDpMediaPackages(clientJson);
		saveClientVersion(clientJson);
		saveVerifyCc(clientJson);
		savePremiumCloud(clientJson);
		saveActCodeSettings(clientJson);
		saveActCodeUpgradePlan(clientJson);
		saveTrialSendReceiveRates(clientJson);
		saveGroupRates(clientJson);
		savePackageInfo(clientJson);
		saveGpReview(clientJson);
		saveAppUpdateSettings(clientJson);
	}

	/**
	 * Tags checked by isNonDpUser; they are the three tags getPackageGroup tests directly before
	 * handing off to fillDp16Packages.
	 */
	public String[] dpKeys = new String[] { "dp05", "dp06", "dp07" };

	/**
	 * fenmeNixVer receives the country code from fillPackageIds. Under isEqualsSign, any prefix
	 * other than the two au codes maps by slot rather than by prefix. For example, "mc_sub_01" in
	 * slot 1 yields mcSub11Id.
	 */
	public final String mapMcSubId(final String packageCodePrefix,
							  final int fenmeNixVer, final boolean isPackage1) {
		if (CallingPlans.isEqualsSign(fenmeNixVer)) {
			if ("mc_sub_au_01".equals(packageCodePrefix)) {
				return AccountSession.getInstance().mcSubAu01Id;
			} else if ("mc_sub_au_03".equals(packageCodePrefix)) {
				return AccountSession.getInstance().mcSubAu03Id;
			}

			if (isPackage1) {
				return AccountSession.getInstance().mcSub11Id;
			} else {
				return AccountSession.getInstance().mcSub06Id;
			}
		}

		// Outside the isEqualsSign case the code must match one of four exact prefixes; anything
		// else, including a null code, returns an empty id.
		if ("mc_sub_11".equals(packageCodePrefix)) {
			return AccountSession.getInstance().mcSub11Id;
		} else if ("mc_sub_06".equals(packageCodePrefix)) {
			return AccountSession.getInstance().mcSub06Id;
		} else if ("mc_sub_01".equals(packageCodePrefix)) {
			return AccountSession.getInstance().mcSub01Id;
		} else if ("mc_sub_03".equals(packageCodePrefix)) {
			return AccountSession.getInstance().mcSub03Id;
		}
		return "";
	}

	/**
	 * Trial codes return a fixed trial product id while GiftTrialManager.freeChance is nonzero,
	 * and the regular subscription id once it is 0. Codes not listed here, such as us_sub_9999,
	 * map to an empty string.
	 */
	public final String mapUsSubId(final String packageCodePrefix) {
		if ("us_trial_sub_11".equals(packageCodePrefix)) {
			if (GiftTrialManager.getInstance().freeChance == 0) {
				return AccountSession.getInstance().usSub11Id;
			} else {
				return "ar_group_cm_and_iap_fenmenix_trial_3day_11";
			}
		} else if ("us_trial_sub_06_large".equals(packageCodePrefix)) {
			if (GiftTrialManager.getInstance().freeChance == 0) {
				return AccountSession.getInstance().usSub06LargeId;
			} else {
				return "ar_group_cm_and_iap_fenmenix_trial_3day_large_06";
			}
		} else if ("us_trial_sub_06".equals(packageCodePrefix)) {
			if (GiftTrialManager.getInstance().freeChance == 0) {
				return AccountSession.getInstance().usSub06Id;
			} else {
				return "ar_group_cm_and_iap_fenmenix_trial_3day_06";
			}
		} else if ("us_trial_sub_01".equals(packageCodePrefix)) {
			if (GiftTrialManager.getInstance().freeChance == 0) {
				return AccountSession.getInstance().usSub01Id;
			} else {
				return "ar_group_cm_and_iap_fenmenix_trial_3day_01";
			}
		} else if ("us_sub_11".equals(packageCodePrefix)) {
			return AccountSession.getInstance().usSub11Id;
		} else if ("us_sub_06_large".equals(packageCodePrefix)) {
			return AccountSession.getInstance().usSub06LargeId;
		} else if ("us_sub_06".equals(packageCodePrefix)) {
			return AccountSession.getInstance().usSub06Id;
		} else if ("us_sub_01".equals(packageCodePrefix)) {
			// us_sub_01 resolves to usSub01Id only while the month plan is enabled; otherwise the
			// same code yields usSub1299Id.
			if (UsMonthPlanManager.getInstance().isUsMonthPlanEnabled()) {
				return AccountSession.getInstance().usSub01Id;
			} else {
				return AccountSession.getInstance().usSub1299Id;
			}
		}
		return "";
	}

	/**
	 * Maps the four gb codes to fixed ids that do not depend on AccountSession; any other code
	 * gives an empty string.
	 */
	public final String mapGbOnetimeId(final String packageCodePrefix) {
		if ("gb_onetime_11".equals(packageCodePrefix)) {
			return "CM_AND_NEWCALLINGPLAN_01";
		} else if ("gb_onetime_06_large".equals(packageCodePrefix)) {
			return "CM_AND_NEWCALLINGPLAN_02";
		} else if ("gb_onetime_06".equals(packageCodePrefix)) {
			return "CM_AND_NEWCALLINGPLAN_03";
		} else if ("gb_onetime_01".equals(packageCodePrefix)) {
			return "CM_AND_NEWCALLINGPLAN_04";
		}
		return "";
	}

	/**
	 * Holds the two offered package codes and the product ids derived from them. As a non-static
	 * inner class, each instance needs an enclosing ConfigManager. altPackageId1 and altPackageId2
	 * are set only on the buildPackageGroup path, through fillAltPackageIds.
	 */
	public class ConfigPackageGroup {
		public String package1;
		public String package2;

		public String packageId1;
		public String packageId2;
		public String altPackageId1;
		public String altPackageId2;

		/**
		 * Used in the trace logs of getPackageGroup; it leaves out the two alt ids.
		 */
		@Override
		public String toString() {
			return "ConfigPackageGroup{" +
					"package1='" + package1 + '\'' +
					", package2='" + package2 + '\'' +
					", packageId1='" + packageId1 + '\'' +
					", packageId2='" + packageId2 + '\'' +
					'}';
		}
	}

	/**
	 * Reads the adrInfo string from AppPreferences; getPackageGroup and isNonDpUser treat an empty
	 * result as carrying no tag.
	 */
	public String getAdrInfo() {
		KexinApp ctx = KexinApp.getInstance();
		return AppPreferences.getString2("appsflyer_adrInfo", ctx);
	}

	/**
	 * Chooses package codes in two steps: first from the adrInfo tag, then fillPackageIds turns
	 * the codes into product ids for the country. Tags are tested in the order dp05, dp06, dp07,
	 * then fillDp16Packages, and the first match wins. For example, adrInfo x_DP06 lower-cases to
	 * contain dp06 and reads the dp06_media_package settings.
	 */
	public ConfigPackageGroup getPackageGroup(int countryCode) {
		final KexinApp ctx = KexinApp.getInstance();
		ConfigPackageGroup configPackageGroup = new ConfigPackageGroup();
		final String adrInfo = getAdrInfo();

		// With no adrInfo both slots take the country defaults; for example, countryCode 44 gives
		// gb_onetime_11 and gb_onetime_06_large.
		if (StringUtil.isEmpty(adrInfo)) {
			setDefaultPackages(configPackageGroup, countryCode, true, false);
			CMTracer.info("ConfigValueServer", "media null ::default");
		} else if (matchesDpTag(adrInfo, "dp05")) {// dp05
			fillPackageFromJson("dp05_media_package_1", true,
					configPackageGroup, countryCode, ctx);
			fillPackageFromJson("dp05_media_package_2", false,
					configPackageGroup, countryCode, ctx);
			CMTracer.info("ConfigValueServer", "dp05::"
					+ configPackageGroup.toString());
		} else if (matchesDpTag(adrInfo, "dp06")) {// dp06
			fillPackageFromJson("dp06_media_package_1", true,
					configPackageGroup, countryCode, ctx);
			fillPackageFromJson("dp06_media_package_2", false,
					configPackageGroup, countryCode, ctx);
			CMTracer.info("ConfigValueServer", "dp06::"
					+ configPackageGroup.toString());
		} else if (matchesDpTag(adrInfo, "dp07")) {// dp07
			fillPackageFromJson("dp07_media_package_1", true,
					configPackageGroup, countryCode, ctx);
			fillPackageFromJson("dp07_media_package_2", false,
					configPackageGroup, countryCode, ctx);
			CMTracer.info("ConfigValueServer", "dp07::"
					+ configPackageGroup.toString());
		} else {
			fillDp16Packages(adrInfo, configPackageGroup, countryCode, ctx);
		}

		// Runs after every branch and overwrites packageId1 and packageId2 from whatever codes
		// were chosen; codes the mapper does not know become empty strings.
		fillPackageIds(configPackageGroup, countryCode);

		return configPackageGroup;
	}

	/**
	 * Builds a group for the act-code upgrade path. A null array falls back to the master and vice
	 * codes stored by saveActCodeUpgradePlan; otherwise the first two array entries are used. Both
	 * slots then go through fillAltPackageIds, which sets packageId and altPackageId for each
	 * slot.
	 */
	public ConfigPackageGroup buildPackageGroup(JSONArray arr) {
		final KexinApp ctx = KexinApp.getInstance();
		ConfigPackageGroup configPackageGroup = new ConfigPackageGroup();
		if (arr == null) {
			fillFromLocalPrefs(configPackageGroup, ctx);
		} else {
			fillFromJsonArray(configPackageGroup, arr, ctx);
		}
		// A one-element array leaves package2 null, which falls to the else branch of
		// fillAltPackageIds and yields usSub11Id with usSub9999AltId for slot 2.
		fillAltPackageIds(configPackageGroup.package1, configPackageGroup, true);
		fillAltPackageIds(configPackageGroup.package2, configPackageGroup,
				false);
		return configPackageGroup;
	}

	/**
	 * Like the cloud rate, this is stored only if absent, and optInt stores 0 for a non-numeric
	 * value.
	 */
	public final void saveUsMonthPlanRate(String clientJson) {
		try {
			JSONObject clientJo = new JSONObject(clientJson);
			if (clientJo.has("and_cm_us_month_plan_rate")) {
				int ratePct = clientJo.optInt("and_cm_us_month_plan_rate");
				KexinApp appCtx = KexinApp.getInstance();
				if (!SettingDao.hasSetting("and_cm_us_month_plan_rate", appCtx)) {
					SettingDao.saveSetting("and_cm_us_month_plan_rate",
							String.valueOf(ratePct), appCtx);
				}
			}
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Stores each dp media package object only while its setting is empty, so the first object
	 * received is kept. All six keys share one try block: a value under, say, and_dp05_2 that is
	 * not a JSON object makes getJSONObject throw and skips the remaining keys, including
	 * saveDp16To21Packages.
	 */
	public final void saveDpMediaPackages(String clientJson) {
		try {
			Context ctx = KexinApp.getInstance().getApplicationContext();
			JSONObject clientJo = new JSONObject(clientJson);
			if (clientJo.has("and_dp05_1")) {
				String dpValue = clientJo.getJSONObject("and_dp05_1")
						.toString();
				String previous = SettingDao.getStringSetting(
						"dp05_media_package_1", ctx);
				// The emptiness check on dpValue never blocks an object, because even an empty
				// object serialises to {}, so {} is stored too.
				if (StringUtil.isEmpty(previous) && !StringUtil.isEmpty(dpValue)) {
					SettingDao.saveSetting("dp05_media_package_1", dpValue, ctx);
				}
			}
			if (clientJo.has("and_dp05_2")) {
				String dpValue = clientJo.getJSONObject("and_dp05_2")
						.toString();
				String previous = SettingDao.getStringSetting(
						"dp05_media_package_2", ctx);
				if (StringUtil.isEmpty(previous) && !StringUtil.isEmpty(dpValue)) {
					SettingDao.saveSetting("dp05_media_package_2", dpValue, ctx);
				}
			}
			if (clientJo.has("and_dp06_1")) {
				String dpValue = clientJo.getJSONObject("and_dp06_1")
						.toString();
				String previous = SettingDao.getStringSetting(
						"dp06_media_package_1", ctx);
				if (StringUtil.isEmpty(previous) && !StringUtil.isEmpty(dpValue)) {
					SettingDao.saveSetting("dp06_media_package_1", dpValue, ctx);
				}
			}
			if (clientJo.has("and_dp06_2")) {
				String dpValue = clientJo.getJSONObject("and_dp06_2")
						.toString();
				String previous = SettingDao.getStringSetting(
						"dp06_media_package_2", ctx);
				if (StringUtil.isEmpty(previous) && !StringUtil.isEmpty(dpValue)) {
					SettingDao.saveSetting("dp06_media_package_2", dpValue, ctx);
				}
			}
			if (clientJo.has("and_dp07_1")) {
				String dpValue = clientJo.getJSONObject("and_dp07_1")
						.toString();
				String previous = SettingDao.getStringSetting(
						"dp07_media_package_1", ctx);
				if (StringUtil.isEmpty(previous) && !StringUtil.isEmpty(dpValue)) {
					SettingDao.saveSetting("dp07_media_package_1", dpValue, ctx);
				}
			}
			if (clientJo.has("and_dp07_2")) {
				String dpValue = clientJo.getJSONObject("and_dp07_2")
						.toString();
				String previous = SettingDao.getStringSetting(
						"dp07_media_package_2", ctx);
				if (StringUtil.isEmpty(previous) && !StringUtil.isEmpty(dpValue)) {
					SettingDao.saveSetting("dp07_media_package_2", dpValue, ctx);
				}
			}
			// Goes through saveJsonObject for each key, and each call catches its own errors, so
			// one bad dp16–dp21 value does not stop the others.
			saveDp16To21Packages(clientJo, ctx);
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Overwrites all eight trial and free send/receive settings on every payload that contains
	 * them, storing each as a decimal string.
	 */
	public final void saveTrialSendReceiveRates(String clientJson) {
		KexinApp ctx = KexinApp.getInstance();
		saveIntFromJson("and_cm_trial_send_rate", clientJson, ctx);
		saveIntFromJson("and_cm_trial_send_n", clientJson, ctx);
		saveIntFromJson("and_cm_trial_receive_rate", clientJson, ctx);
		saveIntFromJson("and_cm_trial_receive_n", clientJson, ctx);
		saveIntFromJson("and_cm_free_send_rate", clientJson, ctx);
		saveIntFromJson("and_cm_free_send_n", clientJson, ctx);
		saveIntFromJson("and_cm_free_receive_rate", clientJson, ctx);
		saveIntFromJson("and_cm_free_receive_n", clientJson, ctx);
	}

	/**
	 * Overwrites both master and vice each time the plan object is present. A missing or empty
	 * field stores an empty string, which makes fillFromLocalPrefs fall back to us_sub_3999 or
	 * us_sub_9999.
	 */
	public final void saveActCodeUpgradePlan(String clientJson) {
		try {
			JSONObject clientJo = new JSONObject(clientJson);
			if (clientJo.has("and_cm_us_act_code_upgrade_plan")) {
				JSONObject planJo = clientJo
						.getJSONObject("and_cm_us_act_code_upgrade_plan");
				String planStr = planJo.toString();
				JSONObject inner = new JSONObject(planStr);
				String master = "";
				String vice = "";
				if (inner.has("master")) {
					master = inner.getString("master");
				}
				if (inner.has("vice")) {
					vice = inner.getString("vice");
				}
				KexinApp ctx = KexinApp.getInstance();
				if (!StringUtil.isEmpty(master)) {
					SettingDao.saveSetting(
							"local_package_act_code_upgrade_master", master, ctx);
				} else {
					SettingDao.saveSetting(
							"local_package_act_code_upgrade_master", "", ctx);
				}
				if (!StringUtil.isEmpty(vice)) {
					SettingDao.saveSetting(
							"local_package_act_code_upgrade_vice", vice, ctx);
				} else {
					SettingDao.saveSetting(
							"local_package_act_code_upgrade_vice", "", ctx);
				}
			}
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Stores through saveIntSetting rather than as text. getInt throws on a value that is not a
	 * number, so nothing is saved, whereas saveIntFromJson would store 0.
	 */
	public final void saveIntValue(String clientJson, String key) {
		KexinApp ctx = KexinApp.getInstance();
		try {
			JSONObject payload = new JSONObject(clientJson);
			if (payload.has(key)) {
				int value = payload.getInt(key);
				SettingDao.saveIntSetting(key, value, ctx);
			}
		} catch (Exception e) {
			// ignore invalid payload
		}
	}

	/**
	 * optInt maps a non-numeric value to 0, so abc is stored as "0". The setting is overwritten on
	 * each call that has the key; an absent key leaves it untouched.
	 */
	public final void saveIntFromJson(String key, String clientJson, KexinApp ctx) {
		try {
			JSONObject payload = new JSONObject(clientJson);
			if (payload.has(key)) {
				int value = payload.optInt(key);
				SettingDao.saveSetting(key, String.valueOf(value), ctx);
			}
		} catch (Exception e) {
			// ignore invalid payload
		}
	}

	/**
	 * Overwrites the setting with the value's text whenever the key is present, with no check for
	 * empty strings.
	 */
	public final void saveStringFromJson(String key, String clientJson, KexinApp ctx) {
		try {
			JSONObject payload = new JSONObject(clientJson);
			if (payload.has(key)) {
				SettingDao.saveSetting(key, payload.getString(key), ctx);
			}
		} catch (Exception e) {
			// ignore invalid payload
		}
	}

	/**
	 * An empty array clears the setting to an empty string, while a value that is not an array
	 * leaves the stored setting unchanged.
	 */
	public final void saveArrayFromJson(String key, String clientJson, KexinApp ctx) {
		try {
			JSONObject payload = new JSONObject(clientJson);
			if (payload.has(key)) {
				JSONArray arr = payload.optJSONArray(key);
				if (arr != null) {
					if (arr.length() > 0) {
						SettingDao.saveSetting(key, arr.toString(), ctx);
					} else {
						SettingDao.saveSetting(key, "", ctx);
					}
				}
			}
		} catch (Exception e) {
			// ignore invalid payload
		}
	}

	/**
	 * Same rules as saveArrayFromJson for objects: {} clears the setting, and a non-object value
	 * leaves it as it was.
	 */
	public final void saveObjectFromJson(String key, String clientJson, KexinApp ctx) {
		try {
			JSONObject payload = new JSONObject(clientJson);
			if (payload.has(key)) {
				JSONObject obj = payload.optJSONObject(key);
				if (obj != null) {
					if (obj.length() > 0) {
						SettingDao.saveSetting(key, obj.toString(), ctx);
					} else {
						SettingDao.saveSetting(key, "", ctx);
					}
				}
			}
		} catch (Exception e) {
			// ignore invalid payload
		}
	}

	/**
	 * An empty version string is ignored, so the last non-empty version stays stored.
	 */
	public final void saveClientVersion(String clientJson) {
		try {
			JSONObject payload = new JSONObject(clientJson);
			if (payload.has("and_cm_client_version")) {
				String clientVersion = payload.getString("and_cm_client_version");
				if (!StringUtil.isEmpty(clientVersion)) {
					SettingDao.saveSetting("and_cm_client_version",
							clientVersion, KexinApp.getInstance());
				}
			}
		} catch (Exception e) {
			// ignore invalid payload
		}
	}

	/**
	 * Maps each and_dpNN_k payload key to the dpNN_media_package_k setting that fillDp16Packages
	 * later reads.
	 */
	public final void saveDp16To21Packages(JSONObject payload, Context ctx) {
		saveJsonObject(payload, "and_dp16_1", "dp16_media_package_1", ctx);
		saveJsonObject(payload, "and_dp16_2", "dp16_media_package_2", ctx);
		saveJsonObject(payload, "and_dp17_1", "dp17_media_package_1", ctx);
		saveJsonObject(payload, "and_dp17_2", "dp17_media_package_2", ctx);
		saveJsonObject(payload, "and_dp18_1", "dp18_media_package_1", ctx);
		saveJsonObject(payload, "and_dp18_2", "dp18_media_package_2", ctx);
		saveJsonObject(payload, "and_dp19_1", "dp19_media_package_1", ctx);
		saveJsonObject(payload, "and_dp19_2", "dp19_media_package_2", ctx);
		saveJsonObject(payload, "and_dp20_1", "dp20_media_package_1", ctx);
		saveJsonObject(payload, "and_dp20_2", "dp20_media_package_2", ctx);
		saveJsonObject(payload, "and_dp21_1", "dp21_media_package_1", ctx);
		saveJsonObject(payload, "and_dp21_2", "dp21_media_package_2", ctx);
	}

	/**
	 * Both group settings are written once and then kept; see saveArrayIfAbsent.
	 */
	public final void saveGroupRates(String clientJson) {
		KexinApp ctx = KexinApp.getInstance();
		saveArrayIfAbsent("and_cm_4_package_group_rate", clientJson, ctx);
		saveArrayIfAbsent("and_cm_4_package_group_product_new", clientJson, ctx);
	}

	/**
	 * The rate is overwritten on each payload, while the two arrays and the plan object follow the
	 * clear-on-empty rules of their helpers.
	 */
	public final void saveActCodeSettings(String clientJson) {
		KexinApp ctx = KexinApp.getInstance();
		saveIntFromJson("and_cm_act_code_rate", clientJson, ctx);
		saveArrayFromJson("and_cm_act_code_dp", clientJson, ctx);
		saveArrayFromJson("and_cm_act_code_app", clientJson, ctx);
		saveObjectFromJson("and_cm_act_code_app_upgrade_plan", clientJson, ctx);
	}

	/**
	 * The package info object clears on {}, and the two tip strings are overwritten whenever
	 * present.
	 */
	public final void savePackageInfo(String clientJson) {
		KexinApp ctx = KexinApp.getInstance();
		saveObjectFromJson("and_cm_package_info", clientJson, ctx);
		saveStringFromJson("and_cm_package_default_tip", clientJson, ctx);
		saveStringFromJson("and_cm_package_ad_tip", clientJson, ctx);
	}

	/**
	 * The setting is written before the review helper reloads, so loadConfig sees the value from
	 * this payload.
	 */
	public final void saveGpReview(String clientJson) {
		KexinApp ctx = KexinApp.getInstance();
		saveStringFromJson("gp_review", clientJson, ctx);
		GoogleReviewHelper.getInstance().loadConfig();// 继续读取配置
	}

	/**
	 * appUpdateType and flexAppUpdateFrequencyDay are stored as int settings and appVersion as
	 * text; the update check runs only after all three are written.
	 */
	public final void saveAppUpdateSettings(String clientJson) {
		saveIntValue(clientJson, "appUpdateType");// 更新类型
		saveIntValue(clientJson, "flexAppUpdateFrequencyDay"); // 检查更新频率
		saveStringFromJson("appVersion", clientJson, KexinApp.getInstance());
		InAppUpdateManager2.getInstance().checkUpdate();
	}

	/**
	 * Writes only when nothing is stored and the payload holds a non-empty array; an empty array
	 * or a non-array value never replaces or clears anything.
	 */
	public final void saveArrayIfAbsent(String key, String clientJson, KexinApp ctx) {
		try {
			JSONObject payload = new JSONObject(clientJson);
			if (payload.has(key)) {
				JSONArray arr = payload.optJSONArray(key);
				String existing = SettingDao.getStringSetting(key, ctx);
				if (StringUtil.isEmpty(existing) && arr != null && arr.length() > 0) {
					SettingDao.saveSetting(key, arr.toString(), ctx);
				}
			}
		} catch (Exception e) {
			// ignore invalid payload
		}
	}

	/**
	 * A per-key version of the save-if-empty rule in saveDpMediaPackages; its own try block means
	 * a non-object value skips only this key.
	 */
	public final void saveJsonObject(JSONObject payload, String srcKey, String dstKey, Context ctx) {
		try {
			if (payload.has(srcKey)) {
				String value = payload.getJSONObject(srcKey).toString();
				String existing = SettingDao.getStringSetting(dstKey, ctx);
				if (StringUtil.isEmpty(existing) && !StringUtil.isEmpty(value)) {
					SettingDao.saveSetting(dstKey, value, ctx);
				}
			}
		} catch (Exception e) {
			// ignore invalid payload
		}
	}

	/**
	 * countryCode 1 uses the us mapper and 44 the gb mapper. Every other code uses the mc mapper,
	 * which also receives the code for its isEqualsSign test and the slot flag.
	 */
	public final void fillPackageIds(ConfigPackageGroup group, int countryCode) {
		if (1 == countryCode) {
			group.packageId1 = mapUsSubId(group.package1);
			group.packageId2 = mapUsSubId(group.package2);
		} else if (44 == countryCode) {
			group.packageId1 = mapGbOnetimeId(group.package1);
			group.packageId2 = mapGbOnetimeId(group.package2);
		} else {
			group.packageId1 = mapMcSubId(group.package1, countryCode, true);
			group.packageId2 = mapMcSubId(group.package2, countryCode, false);
		}
	}

	/**
	 * Sets both the product id and the alt id for one slot. us_sub_3999 and us_sub_799 use fixed
	 * ids for both fields. Any unlisted code, including null, puts the fixed upgrade id in slot 1
	 * but usSub11Id with usSub9999AltId in slot 2, the same result as us_sub_9999 gives for that
	 * slot.
	 */
	public final void fillAltPackageIds(String code, ConfigPackageGroup group,
			boolean isFirst) {
		if ("us_sub_9999".equals(code)) {
			if (isFirst) {
				group.packageId1 = AccountSession.getInstance().usSub11Id;
				group.altPackageId1 = AccountSession.getInstance().usSub9999AltId;
			} else {
				group.packageId2 = AccountSession.getInstance().usSub11Id;
				group.altPackageId2 = AccountSession.getInstance().usSub9999AltId;
			}
		} else if ("us_sub_3999".equals(code)) {
			if (isFirst) {
				group.packageId1 = "ar_group_cm_and_iap_new_fenmenix_06_upgrade_00";
				group.altPackageId1 = "ar_group_cm_and_iap_new_fenmenix_06_upgrade_00";
			} else {
				group.packageId2 = "ar_group_cm_and_iap_new_fenmenix_06_upgrade_00";
				group.altPackageId2 = "ar_group_cm_and_iap_new_fenmenix_06_upgrade_00";
			}
		} else if ("us_sub_2999".equals(code)) {
			if (isFirst) {
				group.packageId1 = AccountSession.getInstance().usSub2999Id;
				group.altPackageId1 = AccountSession.getInstance().usSub2999AltId;
			} else {
				group.packageId2 = AccountSession.getInstance().usSub2999Id;
				group.altPackageId2 = AccountSession.getInstance().usSub2999AltId;
			}
		} else if ("us_sub_1299".equals(code)) {
			if (isFirst) {
				group.packageId1 = AccountSession.getInstance().usSub1299Id;
				group.altPackageId1 = AccountSession.getInstance().usSub1299AltId;
			} else {
				group.packageId2 = AccountSession.getInstance().usSub1299Id;
				group.altPackageId2 = AccountSession.getInstance().usSub1299AltId;
			}
		} else if ("us_sub_799".equals(code)) {
			if (isFirst) {
				group.packageId1 = "ar_group_cm_and_iap_fenmenix_12_01";
				group.altPackageId1 = "ar_group_cm_and_iap_fenmenix_12_01";
			} else {
				group.packageId2 = "ar_group_cm_and_iap_fenmenix_12_01";
				group.altPackageId2 = "ar_group_cm_and_iap_fenmenix_12_01";
			}
		} else {
			if (isFirst) {
				group.packageId1 = "ar_group_cm_and_iap_new_fenmenix_06_upgrade_00";
				group.altPackageId1 = "ar_group_cm_and_iap_new_fenmenix_06_upgrade_00";
			} else {
				group.packageId2 = AccountSession.getInstance().usSub11Id;
				group.altPackageId2 = AccountSession.getInstance().usSub9999AltId;
			}
		}
	}

	/**
	 * makeUsTrialFirst fills both slots for the country. Otherwise onlyFirstOverride picks slot 1
	 * alone, and with both false only slot 2 is set. fillPackageFromJson passes false plus its
	 * slot flag, so a failed read resets just that slot; for example, country 1 and slot 2 give
	 * package2 = us_sub_01.
	 */
	public final void setDefaultPackages(ConfigPackageGroup group, int countryCode,
			boolean makeUsTrialFirst, boolean onlyFirstOverride) {
		if (1 == countryCode) {
			if (makeUsTrialFirst) {
				group.package1 = "us_trial_sub_06_large";
				group.package2 = "us_sub_01";
			} else if (onlyFirstOverride) {
				group.package1 = "us_trial_sub_06_large";
			} else {
				group.package2 = "us_sub_01";
			}
		} else if (44 == countryCode) {
			if (makeUsTrialFirst) {
				group.package1 = "gb_onetime_11";
				group.package2 = "gb_onetime_06_large";
			} else if (onlyFirstOverride) {
				group.package1 = "gb_onetime_11";
			} else {
				group.package2 = "gb_onetime_06_large";
			}
		} else {
			if (makeUsTrialFirst) {
				group.package1 = "mc_sub_11";
				group.package2 = "mc_sub_06";
			} else if (onlyFirstOverride) {
				group.package1 = "mc_sub_11";
			} else {
				group.package2 = "mc_sub_06";
			}
		}
	}

	/**
	 * Returns true when the lower-cased adrInfo contains tag. The suffix from the last underscore
	 * is tested first, and the whole string is tested if that fails; for example, Media_DP17
	 * matches dp17. Only adrInfo is lower-cased, so callers pass lower-case tags. An empty adrInfo
	 * returns false.
	 */
	public final boolean containsTag(String adrInfo, String tag) {
		boolean contains = false;
		if (!StringUtil.isEmpty(adrInfo)) {
			int indexOf = adrInfo.lastIndexOf("_");
			String tmpStr;
			if (-1 == indexOf) {
				tmpStr = adrInfo;
			} else {
				tmpStr = adrInfo.substring(indexOf);
			}

			if (!StringUtil.isEmpty(tmpStr) && tmpStr.toLowerCase().contains(tag)) {
				contains = true;
			}

			if (!contains) {
				if (adrInfo.toLowerCase().contains(tag)) {
					contains = true;
				}
			}
		}
		return contains;
	}

	/**
	 * Tests dp16 through dp21 in order and takes the first match. With no match it still reads the
	 * dp16 settings, so any non-empty adrInfo without dp05–dp07 gets the dp16 packages.
	 */
	public final void fillDp16Packages(String adrInfo, ConfigPackageGroup group,
			int countryCode, KexinApp ctx) {
		if (containsTag(adrInfo, "dp16")) {
			fillPackageFromJson("dp16_media_package_1", true, group,
					countryCode, ctx);
			fillPackageFromJson("dp16_media_package_2", false, group,
					countryCode, ctx);
			CMTracer.info("ConfigValueServer", "dp16::" + group.toString());
		} else if (containsTag(adrInfo, "dp17")) {
			fillPackageFromJson("dp17_media_package_1", true, group,
					countryCode, ctx);
			fillPackageFromJson("dp17_media_package_2", false, group,
					countryCode, ctx);
			CMTracer.info("ConfigValueServer", "dp17::" + group.toString());
		} else if (containsTag(adrInfo, "dp18")) {
			fillPackageFromJson("dp18_media_package_1", true, group,
					countryCode, ctx);
			fillPackageFromJson("dp18_media_package_2", false, group,
					countryCode, ctx);
			CMTracer.info("ConfigValueServer", "dp18::" + group.toString());
		} else if (containsTag(adrInfo, "dp19")) {
			fillPackageFromJson("dp19_media_package_1", true, group,
					countryCode, ctx);
			fillPackageFromJson("dp19_media_package_2", false, group,
					countryCode, ctx);
			CMTracer.info("ConfigValueServer", "dp19::" + group.toString());
		} else if (containsTag(adrInfo, "dp20")) {
			fillPackageFromJson("dp20_media_package_1", true, group,
					countryCode, ctx);
			fillPackageFromJson("dp20_media_package_2", false, group,
					countryCode, ctx);
			CMTracer.info("ConfigValueServer", "dp20::" + group.toString());
		} else if (containsTag(adrInfo, "dp21")) {
			fillPackageFromJson("dp21_media_package_1", true, group,
					countryCode, ctx);
			fillPackageFromJson("dp21_media_package_2", false, group,
					countryCode, ctx);
			CMTracer.info("ConfigValueServer", "dp21::" + group.toString());
		} else {
			fillPackageFromJson("dp16_media_package_1", true, group,
					countryCode, ctx);
			fillPackageFromJson("dp16_media_package_2", false, group,
					countryCode, ctx);
			CMTracer.info("ConfigValueServer", "dp16::" + group.toString());
		}
	}

	/**
	 * Entries past the second are ignored, and a shorter array leaves the remaining slots null.
	 */
	public final void fillFromJsonArray(ConfigPackageGroup group, JSONArray arr,
			KexinApp ctx) {
		if (arr.length() > 0) {
			group.package1 = arr.optString(0);
		}
		if (arr.length() > 1) {
			group.package2 = arr.optString(1);
		}
	}

	/**
	 * Reads the codes stored by saveActCodeUpgradePlan, falling back to us_sub_3999 for slot 1 and
	 * us_sub_9999 for slot 2 when they are empty.
	 */
	public final void fillFromLocalPrefs(ConfigPackageGroup group, KexinApp ctx) {
		String master = SettingDao.getStringSetting(
				"local_package_act_code_upgrade_master", ctx);
		if (StringUtil.isEmpty(master)) {
			group.package1 = "us_sub_3999";
		} else {
			group.package1 = master;
		}
		String vice = SettingDao.getStringSetting(
				"local_package_act_code_upgrade_vice", ctx);
		if (StringUtil.isEmpty(vice)) {
			group.package2 = "us_sub_9999";
		} else {
			group.package2 = vice;
		}
	}

	/**
	 * Reads the stored dp setting for one slot and takes the code under the country's key: us for
	 * 1, gb for 44, otherwise mc, with mc_au tried first when isEqualsSign holds. A missing key
	 * gives that slot's country default. A missing setting or unparsable JSON resets the slot
	 * through setDefaultPackages. For example, {"mc":"mc_sub_01"} with isEqualsSign false puts
	 * mc_sub_01 in the slot.
	 */
	public final void fillPackageFromJson(final String dpStr,
			final boolean isPackage1, ConfigPackageGroup configPackageGroup,
			final int countryTel, final KexinApp ctx) {
		final String json = SettingDao.getStringSetting(dpStr, ctx);
		if (!StringUtil.isEmpty(json)) {
			try {
				JSONObject jsonObj = new JSONObject(json);
				if (1 == countryTel) {// us
					if (isPackage1) {
						if (jsonObj.has("us")) {
							configPackageGroup.package1 = jsonObj
									.getString("us");
						} else {
							configPackageGroup.package1 = "us_trial_sub_06_large";
						}
					} else {
						if (jsonObj.has("us")) {
							configPackageGroup.package2 = jsonObj
									.getString("us");
						} else {
							configPackageGroup.package2 = "us_sub_01";
						}
					}
				} else if (44 == countryTel) {// gb
					if (isPackage1) {
						if (jsonObj.has("gb")) {
							configPackageGroup.package1 = jsonObj
									.getString("gb");
						} else {
							configPackageGroup.package1 = "gb_onetime_11";
						}
					} else {
						if (jsonObj.has("gb")) {
							configPackageGroup.package2 = jsonObj
									.getString("gb");
						} else {
							configPackageGroup.package2 = "gb_onetime_06_large";
						}
					}
				} else {// other countries
					if (isPackage1) {
						if (CallingPlans.isEqualsSign(countryTel)) {
							if (jsonObj.has("mc_au")) {
								configPackageGroup.package1 = jsonObj
										.getString("mc_au");
							} else if (jsonObj.has("mc")) {
								configPackageGroup.package1 = jsonObj
										.getString("mc");
							} else {
								configPackageGroup.package1 = "mc_sub_11";
							}
						} else {
							if (jsonObj.has("mc")) {
								configPackageGroup.package1 = jsonObj
										.getString("mc");
							} else {
								configPackageGroup.package1 = "mc_sub_11";
							}
						}

					} else {
						if (CallingPlans.isEqualsSign(countryTel)) {
							if (jsonObj.has("mc_au")) {
								configPackageGroup.package2 = jsonObj
										.getString("mc_au");
							} else if (jsonObj.has("mc")) {
								configPackageGroup.package2 = jsonObj
										.getString("mc");
							} else {
								configPackageGroup.package2 = "mc_sub_06";
							}
						} else {
							if (jsonObj.has("mc")) {
								configPackageGroup.package2 = jsonObj
										.getString("mc");
							} else {
								configPackageGroup.package2 = "mc_sub_06";
							}
						}
					}
				}
			} catch (final Exception e) {
				setDefaultPackages(configPackageGroup, countryTel, false,
						isPackage1);
				CMTracer.info("ConfigValueServer", "exception setting json parse");
			}
		} else {
			setDefaultPackages(configPackageGroup, countryTel, false,
					isPackage1);
			CMTracer.info("ConfigValueServer", "setting json null");
		}
	}

	/**
	 * Normalises the stored pid to a known cloud premium id. Month and week pids are returned as
	 * stored, or swapped for their cmn variants when isExCmnApp is true, and any other non-empty
	 * pid becomes a year package. With nothing stored, the choice rests on isMainApp instead, so a
	 * non-main app gets the cmn year package.
	 */
	public String getCloudPremiumPid() {
		KexinApp ctx = KexinApp.getInstance();
		String pid = SettingDao.getStringSetting(
				"and_cm_premium_cloud_pid", ctx);
		if (!StringUtil.isEmpty(pid)) {
			if (!"ar_group_cm_cloud_premium_month_package".equals(pid)) {
				if (!"ar_group_cm_cloud_premium_week_package".equals(pid)) {
					if (PackageUtil.isExCmnApp(ctx)) {
						return "ar_group_cm_and_cmn_cloud_premium_year_package";
					} else {
						return "ar_group_cm_cloud_premium_year_package";
					}
				} else {
					if (PackageUtil.isExCmnApp(ctx)) {
						return "ar_group_cm_and_cmn_cloud_premium_week_package";
					} else {
						return pid;
					}
				}
			}else{
				if (PackageUtil.isExCmnApp(ctx)) {
					return "ar_group_cm_and_cmn_cloud_premium_month_package";
				} else {
					return pid;
				}
			}
		} else {
			if (PackageUtil.isMainApp(ctx)) {
				return "ar_group_cm_cloud_premium_year_package";
			} else {
				return "ar_group_cm_and_cmn_cloud_premium_year_package";
			}
		}
	}

	/**
	 * Thin wrapper over containsTag, used by getPackageGroup and isNonDpUser.
	 */
	public boolean matchesDpTag(String adrInfo, String dpKey) {
		return containsTag(adrInfo, dpKey);
	}

	// 不是dp05,dp06,dp07返回true
	public boolean isNonDpUser() {
		// An empty adrInfo matches no tag, so it counts as non-dp and the method returns true.
		final String adrInfo = getAdrInfo();
		for (String key : dpKeys) {
			if (matchesDpTag(adrInfo, key)) {
				return false;
			}
		}
		return true;
	}
}
