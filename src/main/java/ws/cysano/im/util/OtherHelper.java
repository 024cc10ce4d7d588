package ws.cysano.im.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import app.config.AppPaths;
import app.util.CMTracer;
import ws.cysano.im.R;

/**
 * The network check before a search, and the database copies kept in the backup folder (named
 * after their database, e.g. "BCL.db_1") that the restore screen lists and copies back.
 */
public abstract class OtherHelper {
    public static final String TAG = "OtherHelper";

    /** True when a network is connected; otherwise tells the user so and returns false. */
    public static boolean checkNetworkStatusForInitAndGiveMsg(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            return true;
        }
        Toast.makeText(activity, R.string.tip_NetworkNotConnectedError, Toast.LENGTH_SHORT).show();
        return false;
    }

    /** The names of the copies in the backup folder, or null when there are none. */
    public static String[] getBackupDbFiles() {
        String[] names = new File(AppPaths.backupRoot).list();
        return names == null || names.length == 0 ? null : names;
    }

    /** Copies the backup fileName over the database it was taken from. */
    public static boolean restoreDb(Context context, String fileName) {
        int end = fileName.indexOf(".db");
        String dbName = end < 0 ? fileName : fileName.substring(0, end + 3);
        File target = context.getDatabasePath(dbName);
        try (InputStream in = new FileInputStream(new File(AppPaths.backupRoot, fileName));
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (Exception e) {
            CMTracer.error(TAG, "restore " + fileName + " failed: " + e.getMessage());
            return false;
        }
    }
}
