/*
 * Answers premium and trial questions from flags in AppPreferences and purchase rows in
 * PurchaseTable, read through the context AppSession holds. With no context, every boolean check
 * answers false and the purchase lookups return the fixed sentinel -999999987 without querying.
 * The premium checks differ in which flags count: hasPremiumFeatures also accepts an active paid
 * plan, hasPremium does not, and hasPremiumPart accepts the first part alone. In the vault package
 * the first two defer to hasAnyPremiumPurchase. setFeature writes the same flags hasFeature reads,
 * using a context passed in.
 */
package app.premium;

import app.applock.AppLockManager;
import android.content.Context;

import app.db2.AppPreferences;
import app.db2.PurchaseTable;

import app.product.PremiumPlanUtil;

import app.core2.AppSession;

import java.util.Date;

import app.util.PackageUtil;
import app.util.StringHelper;

import app.data.Point2;

public abstract class FeatureGate {
	public static final String[] featureNames = { "cmn", "lockScreen", "notification", "decoyPassword", "privateCall", "storage" };
	/**
	 * Refers to the same array as featureNames, so a change to an element shows through both
	 * names.
	 */
	public static final String[] FEATURE_TYPES = featureNames;

	public static int getSettingInt(String product) {
		Context context = AppSession.getInstance().getContext();
		if ((context == null) || (StringHelper.isEmpty(product))) {
			return -999999987;
		}
		return PurchaseTable.getCheckStateByProduct(context, product);
	}

	public static Point2 getSettingValue(String product) {
		Context context = AppSession.getInstance().getContext();
		if ((context == null) || (StringHelper.isEmpty(product))) {
			return new Point2(-999999987, 0);
		}
		return PurchaseTable.getPurchaseStatusByProduct(context, product);
	}

	public static boolean hasPremiumFeatures() {
		Context context = AppSession.getInstance().getContext();
		if (context == null) {
			return false;
		}
		if (PackageUtil.isVaultApp(context)) {
			return hasAnyPremiumPurchase();
		}
		// An active paid plan is enough here; hasPremium skips this check and otherwise matches
		// this method.
		if (PremiumPlanUtil.isPaidPlanActive()) {
			return true;
		}
		// The plain flag is read directly, which equals hasFeature once a context is known. Either
		// first-part flag counts only together with the second-part flag, so a lone PremiumPart1
		// purchase gives false here while hasAnyPremiumPurchase gives true.
		boolean hasAnyPremium = (AppPreferences.getBoolean2("premiunFeatursPurchase", context)) || (hasFeature("NewPremiunFeatursPurchase")) || (hasFeature("NewPremiunExtFeatursPurchase")) || (hasFeature("IOSCysaNoPremiunFeatursPurchase")) || (hasFeature("IOSDecoyPremiunFeatursPurchase")) || (((hasFeature("PremiumPart1FeatursPurchase")) || (hasFeature("NewPremiumPart1FeatursPurchase")))
				&& (hasFeature("PremiumPart2FeatursPurchase")));
		return hasAnyPremium;
	}

	public static boolean hasPremium() {
		Context context = AppSession.getInstance().getContext();
		if (context == null) {
			return false;
		}
		if (PackageUtil.isVaultApp(context)) {
			return hasAnyPremiumPurchase();
		}
		boolean hasAnyPremium = (AppPreferences.getBoolean2("premiunFeatursPurchase", context)) || (hasFeature("NewPremiunFeatursPurchase")) || (hasFeature("NewPremiunExtFeatursPurchase")) || (hasFeature("IOSCysaNoPremiunFeatursPurchase")) || (hasFeature("IOSDecoyPremiunFeatursPurchase")) || (((hasFeature("PremiumPart1FeatursPurchase")) || (hasFeature("NewPremiumPart1FeatursPurchase")))
				&& (hasFeature("PremiumPart2FeatursPurchase")));
		return hasAnyPremium;
	}

	public static boolean hasPremiumPart() {
		Context context = AppSession.getInstance().getContext();
		if (context == null) {
			return false;
		}
		// Unlike hasPremium, the first part alone is enough, NewPremiumPart1FeatursPurchase is not
		// checked and there is no vault branch.
		boolean hasAnyPremium = (AppPreferences.getBoolean2("premiunFeatursPurchase", context)) || (hasFeature("NewPremiunFeatursPurchase")) || (hasFeature("NewPremiunExtFeatursPurchase")) || (hasFeature("IOSCysaNoPremiunFeatursPurchase")) || (hasFeature("IOSDecoyPremiunFeatursPurchase")) || (hasFeature("PremiumPart1FeatursPurchase"));
		return hasAnyPremium;
	}

	public static boolean hasFeature(String feature) {
		Context context = AppSession.getInstance().getContext();
		if ((context == null) || (StringHelper.isEmpty(feature))) {
			return false;
		}
		return AppPreferences.getBoolean2(feature, context);
	}

	public static boolean isPremiumInUse() {
		Context context = AppSession.getInstance().getContext();
		if (context == null) {
			return false;
		}
		if (PackageUtil.isVaultApp(context)) {
			// The vault package and all others keep the in-use state under different keys; only
			// the value 1 means in use.
			return AppPreferences.getInt2("PremiumUseState", context) == 1;
		}
		return AppPreferences.getInt2("NewPremiumUseState", context) == 1;
	}

	/**
	 * Any one of seven flags is enough, a lone first part included; PremiumPart2FeatursPurchase is
	 * never checked.
	 */
	public static boolean hasAnyPremiumPurchase() {
		if (hasFeature("premiunFeatursPurchase")) {
			return true;
		}
		if (hasFeature("NewPremiunFeatursPurchase")) {
			return true;
		}
		if (hasFeature("IOSCysaNoPremiunFeatursPurchase")) {
			return true;
		}
		if (hasFeature("IOSDecoyPremiunFeatursPurchase")) {
			return true;
		}
		if (hasFeature("PremiumPart1FeatursPurchase")) {
			return true;
		}
		if (hasFeature("NewPremiumPart1FeatursPurchase")) {
			return true;
		}
		if (hasFeature("NewPremiunExtFeatursPurchase")) {
			return true;
		}
		return false;
	}

	public static void setFeature(boolean enabled, Context context, String feature) {
		if ((context == null) || (StringHelper.isEmpty(feature))) {
			return;
		}
		AppPreferences.putBoolean2(feature, enabled, context);
	}

	public static boolean isExpired() {
		Context context = AppSession.getInstance().getContext();
		if (context == null) {
			return false;
		}
		// The deprecated Date constructor adds 1900 to the year and counts months from zero; the
		// context check only decides whether the clock is consulted at all.
		boolean isExpired = new Date(114, 1, 28, 24, 0, 0).getTime() < System.currentTimeMillis();
		return isExpired;
	}

	/**
	 * The 30-day premium trial that AppLockManager times has run out. False without a context.
	 */
	public static boolean isTrialExpired() {
		Context context = AppSession.getInstance().getContext();
		return context != null && AppLockManager.isTrialExpired(context);
	}

	/**
	 * The 30-day premium trial has started and has not run out. False without a context.
	 */
	public static boolean isInTrial() {
		Context context = AppSession.getInstance().getContext();
		// A first-launch time of zero or less means the trial clock never started, so this stays
		// false before the first recorded launch.
		return context != null && AppLockManager.getFirstLaunchTime(context) > 0
				&& !AppLockManager.isTrialExpired(context);
	}
}
