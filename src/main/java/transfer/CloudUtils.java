package transfer;

import android.content.Context;

import app.db2.AppPreferences;
import app.db2.SettingDao;
import app.storage2.AppUtils;

/**
 * Cloud restore helpers of CMCoreService, over AppUtils; also the name of the file being
 * downloaded and the count of files done, for progress display.
 */
public class CloudUtils {

    public static int downloadCount = 0;
    public static String downloadName = "";

    /** False only when the active network is mobile data and transfers over 3G/4G are off. */
    public static boolean isNetworkAllowedForBackup(Context context) {
        return AppUtils.isNetworkAllowedForBackup(context);
    }

    /** Whether the free space exceeds size plus the 100 MB margin. */
    public static boolean hasEnoughSpace(Context context, long size) {
        return AppUtils.hasEnoughSpaceWithBuffer(context, size);
    }

    /** Megabytes needed for size, margin included. */
    public static int getRequiredSpace(Context context, long size) {
        return AppUtils.getRoundedMegabytes(context, size);
    }

    /** Ends the "in recover" state that the first-restore screen sets. */
    public static void clearRecoverFlag(Context context) {
        SettingDao.saveBooleanSetting(AppPreferences.isInRecoverCloudSuperAccountKey, false, context);
    }
}
