package app.push;

import android.content.Context;
import android.content.pm.PackageManager;

import app.db2.AppPreferences;

/**
 * The app's version as the package manager reports it, and the registration state of the JPush
 * token (kept like the other providers' token states).
 */
public abstract class AppVersionUtil {
    public static String jpushToken;

    /** The version name, such as "2.3.1"; "" when the package can't be read. */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getAppVersion(Context context) {
        return getVersionName(context);
    }

    /** The version name with only digits and dots, for tags built from it. */
    public static String formatVersion(Context context) {
        return getVersionName(context).replaceAll("[^0-9.]", "");
    }

    public static boolean isJPushRegistered(Context context) {
        return "true".equals(AppPreferences.getString2("jpushTokenRegOnServer", context));
    }

    public static void setJPushRegistered(Context context, boolean success) {
        AppPreferences.putString2("jpushTokenRegOnServer", String.valueOf(success), context);
    }
}
