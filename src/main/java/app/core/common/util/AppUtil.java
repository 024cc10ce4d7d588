package app.core.common.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;

public class AppUtil {
    public static int getNetworkState() { return 0; }
    public static boolean isChinaRegion(Activity arg) { return false; }
    public static void randomString(int arg) { }
    public static void registerReceiver(Activity arg0, BroadcastReceiver arg1, IntentFilter arg2) { }
    public static void requestServerStatus(boolean arg) { }
    public static void startServerCheck() { }
    public static void stopServerCheck() { }
}
