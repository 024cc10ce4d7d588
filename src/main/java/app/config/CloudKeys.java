/*
 * Holds the cloud app key, database app key and secret as mutable statics; refreshKeys reassigns
 * all three only when PackageUtil.isMainApp returns true.
 */
package app.config;

import android.content.Context;

import app.util.PackageUtil;

public abstract class CloudKeys {
	public static String appKey = "YOUR_APP_KEY";
	public static String dbAppKey = "db-YOUR_APP_KEY";
	public static String secretKey = "YOUR_APP_SECRET";

	public static void refreshKeys(Context context) {
		if (PackageUtil.isMainApp(context)) {
			appKey = "YOUR_APP_KEY";
			dbAppKey = "db-YOUR_APP_KEY";
			secretKey = "YOUR_APP_SECRET";
		}
	}
}
