package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.io.File;

import app.core2.AppSession;

/**
 * More of the app's static helpers, over those of FileUtils: the update download, the network
 * state and a few screen hooks.
 */
public abstract class FileUtils2 extends FileUtils {

    private static final String PREFS = "file_utils2";

    /** The folder the app updates are downloaded to. */
    public static String downloadDir;

    /** Reads the network state again into the session; tells the user when it is gone if asked. */
    public static void checkNetwork(Context context, boolean showTip) {
        boolean available = isNetworkAvailable(context);
        AppSession.isNetworkAvailable = available;
        AppSession.getOrCreateInstance(context).networkStatus = available ? 1 : 0;
        setConnected(available && connected);
        if (!available && showTip && context instanceof Activity) {
            showNetworkError(context);
        }
    }

    public static String fetchUrlContent(String url) {
        return httpGet(url);
    }

    public static long getAvailableStorage(Context context) {
        return getAvailableSpace(context);
    }

    public static boolean isPad(Context context) {
        return isTablet(context);
    }

    /** Makes the folder of the file at path. */
    public static void prepareFilePath(String path) {
        if (path == null) {
            return;
        }
        File parent = new File(path).getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
    }

    public static void saveDownloadDir(String dir) {
        downloadDir = dir;
    }

    /** The install screen was handed the package: this screen is done. */
    public static void finishInstall(Activity activity) {
        if (activity != null) {
            activity.finish();
        }
    }

    /** The password was found wrong: the session must sign in again; a tip shows when asked. */
    public static void handleInvalidPassword(Activity activity, boolean showTip) {
        AppSession.getOrCreateInstance(activity).needsRelogin = true;
        if (showTip && activity != null) {
            Toast.makeText(activity, "The password is not valid any more", Toast.LENGTH_LONG).show();
        }
    }

    public static void notifyDataChanged(Context context) {
        notifyProfileChanged(context);
    }

    public static void refreshAfterSetup(Context context) {
        refreshLoginState(context);
    }

    /** True the first time it is asked after the app's version changed. */
    public static boolean isAppVersionUpdated(Context context) {
        if (context == null) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int current = getAppVersionCode(context);
        int seen = prefs.getInt("versionCode", 0);
        if (seen == current) {
            return false;
        }
        prefs.edit().putInt("versionCode", current).apply();
        return true;
    }
}
