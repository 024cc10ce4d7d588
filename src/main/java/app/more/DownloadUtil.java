/*
 * Queues APK downloads through the platform DownloadManager and opens a downloaded APK with the
 * package installer. enqueueDownload writes to AppPaths.apkDir over Wi-Fi or mobile data and keeps
 * the download visible to the user. enqueueSilentDownload writes to downloadDir over Wi-Fi only
 * and hides the download. Both fall back to the AppSession context when none is passed. Both
 * return -1 when a required input is null or external storage is not mounted, and otherwise return
 * the id DownloadManager assigns. installApk is the later step that hands a finished file to the
 * installer.
 */
package app.more;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

import app.config.AppPaths;
import app.core2.AppSession;
import app.util.PackageUtil;

public abstract class DownloadUtil {

    /**
     * Built once at class load from AppPaths.rootDir, and ends with the separator so a file name
     * can be appended directly.
     */
    public static final String downloadDir = AppPaths.rootDir + "appdownload" + File.separator;

    /**
     * A missing file is ignored, and the boolean from File.delete is dropped, so a failed delete
     * goes unnoticed.
     */
    public static void deleteFile(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            return;
        }
        file.delete();
    }

    public static long enqueueDownload(Context context, String downloadUrl, String apkName) {
        if (null == context) {
            context = AppSession.getInstance().getContext();
        }

        if (null == context) {
            return -1;
        }

        if (null == downloadUrl) {
            return -1;
        }

        if (null == apkName) {
            return -1;
        }

        // an existing file with the same name is removed before the download starts
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Creates the target folder on demand; the result of mkdirs is not checked.
            File destinationDir = new File(AppPaths.apkDir);
            if (!destinationDir.exists()) {
                destinationDir.mkdirs();
            }

            // ".apk" is always appended, so apkName "app" becomes "app.apk", and a name already
            // ending in ".apk" would become "x.apk.apk".
            String destinationFile = AppPaths.apkDir + apkName + ".apk";
            deleteFile(destinationFile);
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uri = Uri.parse(downloadUrl);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            request.setDestinationUri(Uri.fromFile(new File(destinationFile)));
            request.setVisibleInDownloadsUi(true);
            // The running-download notification is requested only when PackageUtil.isVaultApp
            // reports true; otherwise the request keeps its default.
            if (PackageUtil.isVaultApp(context)) {
                request.setShowRunningNotification(true);
            }
            // The returned id is the handle for later DownloadManager queries about this download.
            return downloadManager.enqueue(request);
        }

        return -1;
    }

    public static long enqueueSilentDownload(Context context, String downloadUrl, String apkName) {
        if (null == context) {
            context = AppSession.getInstance().getContext();
        }

        if (null == context) {
            return -1;
        }

        if (null == downloadUrl) {
            return -1;
        }

        if (null == apkName) {
            return -1;
        }

        // an existing file with the same name is removed before the download starts
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File destinationDir = new File(getDownloadDir());
            if (!destinationDir.exists()) {
                destinationDir.mkdirs();
            }

            String destinationFile = getDownloadDir() + apkName + ".apk";
            deleteFile(destinationFile);
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uri = Uri.parse(downloadUrl);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // Wi-Fi only, hidden from the downloads UI and with no running notification, so the
            // transfer has no user-visible sign.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            request.setDestinationUri(Uri.fromFile(new File(destinationFile)));
            request.setVisibleInDownloadsUi(false);
            request.setShowRunningNotification(false);
            return downloadManager.enqueue(request);
        }

        return -1;
    }

    public static final String getFilePrefix() {
        return "sampleApp_";
    }

    /**
     * Returns downloadDir, which enqueueSilentDownload uses both to create the folder and to build
     * the file path.
     */
    public static final String getDownloadDir() {
        return downloadDir;
    }

    public static final String getVaultPrefix() {
        return "sampleAppVault_";
    }

    public static final String getSimpleVersionUrl() {
        return "http://www.sampleapp.example/d/simple_version_redirect.html";
    }

    public static final String getNormalUpdateUrl() {
        return "http://www.sampleapp.example/d/simple_version_update_normal_redirect.html";
    }

    public static void installApk(Context context, String apkFile) {
        if (null == context) {
            context = AppSession.getInstance().getContext();
        }

        if (null == context) {
            return;
        }

        // Does nothing when storage is not mounted or the file does not exist, so callers get no
        // signal that the installer was not opened.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File destinationFile = new File(apkFile);
            if (destinationFile.exists()) {
                Intent intent = new Intent();
                // NEW_TASK is needed because the context may be the application-level fallback
                // rather than an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(destinationFile), "application/vnd.android.package-archive");
                context.startActivity(intent);
            }
        }
    }
}
