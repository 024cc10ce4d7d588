/*
 * Queues an APK download through Android's DownloadManager into the app's download directory,
 * first creating that directory and saving its path, and stores the returned download id in
 * preferences under download_apk_id.
 */
package app.update2;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import app.config.AppPaths;
import app.core2.AppSession;
import app.db2.AppPreferences;
import app.util.FileUtils2;

import java.io.File;

public abstract class ApkUpdater {

    @SuppressWarnings("deprecation")
    public static void ensureDownloadDir() {
        // create download folder if not exists.
        File downloadDirfile = new File(AppPaths.downloadDir);
        if (!downloadDirfile.exists()) {
            downloadDirfile.mkdirs();
        }
        FileUtils2.saveDownloadDir(downloadDirfile.getPath());
    }

    public static void downloadApk(Context context, String uri) {
        // A null context falls back to the session's context. Nothing happens if that is also null
        // or if external storage is not mounted.
        if (context == null) {
            context = AppSession.getInstance().getContext();
        }
        if (context != null && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            ensureDownloadDir();
            // The file name is fixed, so every download goes to the same path inside the download
            // directory.
            String saveFileName = AppPaths.downloadDir + "CysaNo.apk";
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(uri));
            req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            req.setDestinationUri(Uri.fromFile(new File(saveFileName)));
            req.setVisibleInDownloadsUi(true);
            long id = dm.enqueue(req);
            // The download id returned by enqueue is kept so the queued download can be identified
            // later.
            AppPreferences.putLong2("download_apk_id", id, context);
        }
    }
}
