/*
 * Reports whether the app counts as activated and records activation in a stored preference. It
 * also starts an installed companion package through its launch intent.
 */
package app.util;

import android.content.Context;

import app.db2.AppPreferences;

public abstract class AppLauncher {

	public static boolean isAppInstalled(Context context, String value) {
		return true;
	}

	public static boolean isActivated(Context context)
	{
		// A vault app counts as activated only while no CysaNo package is installed. Other apps
		// use the stored flag.
		if (PackageUtil.isVaultApp(context)) {
			return !PackageUtil.isAnyCysaNoInstalled(context);
		}
		
		return AppPreferences.getBoolean2("Active_ga", context);
	}

	public static void setActivated(Context context)
	{
		AppPreferences.putBoolean2("Active_ga", true, context);
	}

	public static void launchPackage(Context context, String packageName) {
		// Any exception from looking up or starting the launch intent is swallowed, so the caller
		// gets no sign that nothing opened.
		try 
		{
			context.startActivity(context.getPackageManager().getLaunchIntentForPackage(packageName));
		} catch (Exception ex) {}
	}
	
	public static boolean launchCysanoApp(Context context) {
		// Packages are tried in a fixed order and only the first installed one is started. True
		// means a start was attempted; false covers non-vault builds and the case where none is
		// installed.
		if (PackageUtil.isVaultApp(context)) {
			if (PackageUtil.isPackageInstalled(context, "ws.cysano.im")) {
				launchPackage(context, "ws.cysano.im");
				return true;
			}
			else if (PackageUtil.isPackageInstalled(context, "ws.cysano.privatecall")) {
				launchPackage(context, "ws.cysano.privatecall");
				return true;
			}
			else if (PackageUtil.isPackageInstalled(context, "ws.cysano.safebox")) {
				launchPackage(context, "ws.cysano.safebox");
				return true;
			}
		}
		
		return false;
	}
}
