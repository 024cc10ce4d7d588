package app.network;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import app.util.FileUtils;
import app.util.PackageUtil;

/**
 * The network the device is on: whether there is one, its kind and its name.
 */
public abstract class NetworkUtil {

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        return FileUtils.isNetworkAvailable(context);
    }

    public static boolean isNetworkUnavailable(Context context) {
        return !FileUtils.isNetworkAvailable(context);
    }

    /** "WIFI", "MOBILE", ... of the active network; "" when there is none. */
    public static String getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info == null ? "" : info.getTypeName();
    }

    /** The operator of a mobile network, else the kind of network; "" when there is none. */
    public static String getNetworkName(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null) {
            return "";
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null && tm.getNetworkOperatorName() != null) {
                return tm.getNetworkOperatorName();
            }
        }
        return info.getExtraInfo() == null ? info.getTypeName() : info.getExtraInfo();
    }

    /** The setting the app starts with: the kind of network it started on. */
    public static String getSettingValue(Context context) {
        return getNetworkType(context);
    }

    /** Two ends are on the same network when they name the same one. */
    public static boolean isSameNetwork(String mine, String peer) {
        return mine != null && mine.length() > 0 && mine.equals(peer);
    }

    public static boolean isVaultMode(Context context) {
        return PackageUtil.isVaultApp(context);
    }

    /** The location can't be had: it may not be read, or location is off. */
    public static boolean shouldSkipLocation(Context context) {
        boolean allowed = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        return !allowed || !FileUtils.isGpsEnabled(context);
    }
}
