package transfer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StatFs;

import java.io.File;

import app.config.AppPaths;
import app.db2.AppPreferences;
import app.db2.SettingDao;

/**
 * Small helpers of the cloud backup and restore: the network it may use, the room it needs on
 * the device, and the file being downloaded.
 */
public abstract class CloudUtils {
    /** How many files of the current restore have come down, and the name of the last one. */
    public static int downloadCount = 0;
    public static String downloadName = "";

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Bytes free where the app keeps its files. */
    public static long getFreeSpace(Context context) {
        String root = AppPaths.storageRoot;
        File dir = root != null ? new File(root) : context.getFilesDir();
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        if (dir == null) {
            return 0L;
        }
        StatFs stat = new StatFs(dir.getPath());
        return stat.getAvailableBytes();
    }

    public static boolean hasEnoughSpace(Context context, long size) {
        return getFreeSpace(context) >= size;
    }

    /** The megabytes still to be freed before size bytes fit, at least 1. */
    public static int getRequiredSpace(Context context, long size) {
        long missing = size - getFreeSpace(context);
        long mb = (missing + (1 << 20) - 1) >> 20;
        return (int) Math.max(1L, mb);
    }

    /** The restore from the cloud has ended: the account no longer waits for it. */
    public static void clearRecoverFlag(Context context) {
        SettingDao.saveBooleanSetting(AppPreferences.isInRecoverCloudSuperAccountKey, false, context);
    }
}
