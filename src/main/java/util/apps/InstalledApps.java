/*
 * Scans the installed packages and sets two static flags for whether the WhatsApp and Facebook
 * Messenger package names are present.
 */
package util.apps;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public abstract class InstalledApps {
    public static boolean hasWhatsApp = false;
    public static boolean hasMessenger = false;

    public static void scanInstalledApps(Context context) {
        // Both flags are reset first, so each scan reflects only the current package list.
        hasWhatsApp = false;
        hasMessenger = false;
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);
        String packageName;
        for (PackageInfo packageInfo : packageInfoList) {
            packageName = packageInfo.applicationInfo.packageName;
            if ("com.whatsapp".equals(packageName))
                hasWhatsApp = true;
            if ("com.facebook.orca".equals(packageName))
                hasMessenger = true;
        }
    }
}
