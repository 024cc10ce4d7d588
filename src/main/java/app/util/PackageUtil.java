package app.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

import app.core2.ActivityFinisher;
import app.core2.ActivityStack;
import app.core2.AppSession;
import app.db2.AppPreferences;
import app.db2.SettingDao;

public abstract class PackageUtil {
	/**
	 * buildKeyTag overwrites this field, so after a call it holds the full tag with its index, not
	 * just the prefix.
	 */
	public static String keyTagPrefix = "cysaNo_keyTag_";

	public static boolean canStartAppLock(Context context) {
		// App lock is refused only when this is not excmn, excmn is installed, and a data-migrate
		// time is stored.
		if ((!isExCmnApp(context)) && (isExCmnInstalled(context)) && (hasKeyTag(context))) {
			CMTracer.info("AppInstalledUtil", "AppLock can not start");
			return false;
		}
		return true;
	}

	public static boolean canStart(Context context) {
		return canStartAppLock(context);
	}

	public static void showLockout(Context context) {
		if (isExCmnApp(context)) {
			ActivityStack.getInstance().popActivity("ws.cysano.im.ui.others.LockoutActivity");
		}
	}

	public static void clearSession(Context context) {
		if (isExCmnApp(context)) {
			ActivityFinisher.getInstance().finishAll();
		}
	}

	public static boolean hasKeyTag(Context context) {
		String value = SettingDao.getStringSetting(AppPreferences.dataMigrateTimeKey, context);
		// A key tag counts as present only when the migrate-time setting is non-null and
		// non-empty.
		return (value != null) && (!"".equals(value));
	}

	/**
	 * Checks in this order: im, privatecall, safebox. Returns "ws.cysano.im" even when none is
	 * installed.
	 */
	public static String getMainPackage(Context context) {
		if (isPackageInstalled(context, "ws.cysano.im")) {
			return "ws.cysano.im";
		}
		if (isPackageInstalled(context, "ws.cysano.privatecall")) {
			return "ws.cysano.privatecall";
		}
		if (isPackageInstalled(context, "ws.cysano.safebox")) {
			return "ws.cysano.safebox";
		}
		return "ws.cysano.im";
	}

	/**
	 * Gives 0..3. Excmn and the other packages are not counted.
	 */
	public static int countInstalledApps(Context context) {
		int count = 0;
		if (isPackageInstalled(context, "ws.cysano.im")) count++;
		if (isPackageInstalled(context, "ws.cysano.privatecall")) count++;
		if (isPackageInstalled(context, "ws.cysano.safebox")) count++;
		return count;
	}

	/**
	 * For example, index 2 gives "comcovermecmn_keyTag_2" inside excmn and "cysaNo_keyTag_2"
	 * elsewhere.
	 */
	public static String buildKeyTag(int index, Context context) {
		if ("ws.cysano.excmn".equals(context.getPackageName())) {
			keyTagPrefix = "comcovermecmn_keyTag_" + index;
		} else {
			keyTagPrefix = "cysaNo_keyTag_" + index;
		}
		return keyTagPrefix;
	}

	/**
	 * Finds this process by its pid. Returns null if the list is null or has no match.
	 */
	public static String getProcessName(Context context) {
		int pid = android.os.Process.myPid();
		List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) context.getSystemService("activity"))
				.getRunningAppProcesses();
		if (processes == null) {
			return null;
		}
		for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
			if (processInfo.pid == pid) {
				return processInfo.processName;
			}
		}
		return null;
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {}
		// NameNotFoundException leaves packageInfo null, which means not installed.
		return packageInfo != null;
	}

	public static boolean isExCmnInstalled(Context context) {
		return isPackageInstalled(context, "ws.cysano.excmn");
	}

	public static boolean isAnyCysaNoInstalled(Context context) {
		return isPackageInstalled(context, "ws.cysano.im") || isPackageInstalled(context, "ws.cysano.safebox") || isPackageInstalled(context, "ws.cysano.privatecall");
	}

	public static boolean hasMultipleApps(Context context) {
		return countInstalledApps(context) > 1;
	}

	public static boolean isExCmnApp(Context context) {
		if ("ws.cysano.excmn".equals(context.getPackageName())) {
			return true;
		}
		return false;
	}

	public static boolean isKexinApp(Context context) {
		if ("im.kexin007.com".equals(context.getPackageName())) {
			return true;
		}
		return false;
	}

	/**
	 * Covers all three CysaNo packages. isCysaNoOrSafebox leaves out privatecall.
	 */
	public static boolean isCysaNoApp(Context context) {
		return ("ws.cysano.im".equals(context.getPackageName())) || ("ws.cysano.safebox".equals(context.getPackageName())) || ("ws.cysano.privatecall".equals(context.getPackageName()));
	}

	public static boolean isCysaNoOrSafebox(Context context) {
		return ("ws.cysano.im".equals(context.getPackageName())) || ("ws.cysano.safebox".equals(context.getPackageName()));
	}

	public static boolean isNewVersion(Context context) {
		// Excmn always counts as new. Other apps compare the profile version with the threshold.
		return (isExCmnApp(context)) || (AppSession.getInstance().getMyProfile().profileVersionCode > 3916538L);
	}

	public static boolean isPrivateCallApp(Context context) {
		if ("ws.cysano.privatecall".equals(context.getPackageName())) {
			return true;
		}
		return false;
	}

	public static boolean isSafetexApp(Context context) {
		if ("ws.cysano.safetex".equals(context.getPackageName())) {
			return true;
		}
		return false;
	}

	public static boolean isSentryApp(Context context) {
		if ("ws.cysano.sentry".equals(context.getPackageName())) {
			return true;
		}
		return false;
	}

	public static boolean isVaultApp(Context context) {
		if ("ws.cysano.vault".equals(context.getPackageName())) {
			return true;
		}
		return false;
	}

	public static boolean isUserInactive(Context context) {
		return !AppSession.getOrCreateInstance(context).getNotificationHelper().active;
	}

	public static boolean isExCmnOnly(Context context) {
		// True when excmn is installed and none of im, safebox or privatecall is.
		return (isExCmnInstalled(context)) && (!isAnyCysaNoInstalled(context));
	}

	public static boolean isExclusiveInstall(Context context) {
		// True when exactly one family is installed. Both installed, or neither, gives false.
		return (isExCmnInstalled(context) && !isAnyCysaNoInstalled(context)) || (isAnyCysaNoInstalled(context) && !isExCmnInstalled(context));
	}

	/** The cmn app, which takes over the data of a migration, is installed. */
	public static boolean isCmnInstalled(Context context) {
		return isPackageInstalled(context, "ws.cysano.cmn");
	}

	/** The main messenger package itself, not one of its sister apps. */
	public static boolean isMainApp(Context context) {
		return "ws.cysano.im".equals(context.getPackageName());
	}

	/**
	 * From Android 10 a service may not open a screen from the background, so an incoming call
	 * shows as a full-screen notification instead.
	 */
	public static boolean useFullScreenCall(Context context) {
		return android.os.Build.VERSION.SDK_INT >= 29;
	}

	/** A push provider has been chosen for this device (see PushTokenManager.pushProvider). */
	public static boolean isPushEnabled(Context context) {
		return app.push.PushTokenManager.pushProvider != 0;
	}
}
