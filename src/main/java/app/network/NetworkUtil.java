package app.network;

import android.app.Activity;
import android.content.Context;
import ws.cysano.im.ui.KexinApp;

public class NetworkUtil {
    public static String getNetworkName(Context arg) { return null; }
    public static int getNetworkType(Context arg) { return 0; }
    public static Object getSettingValue(KexinApp arg) { return null; }
    public static boolean isConnected(Activity arg) { return false; }
    public static boolean isNetworkUnavailable(Activity arg) { return false; }
    public static boolean isSameNetwork(String arg0, String arg1) { return false; }
    public static boolean isVaultMode(Activity arg) { return false; }
    public static boolean shouldSkipLocation(Activity arg) { return false; }
}
