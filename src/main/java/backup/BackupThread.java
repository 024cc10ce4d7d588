package backup;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import java.io.File;

import app.config.AppPaths;
import app.config.FilePaths;
import app.core2.AppSession;
import app.db2.AppPreferences;
import app.db2.SettingDao;
import app.util.CMTracer;
import app.util.LoadingDialog;
import app.util.PhoneUtils;
import app.util.ZipUtil;
import ws.cysano.im.JucoreAdp.Jucore;

/**
 * Fetches the backup-record archive (BTL_2015.db) from the cloud into the databases directory
 * before a backup, as CloudOperationChooseActivity.DownloadThread does, with the account's
 * bound email and cloud space URL. Reports to the handler
 * with 11 on failure and 12 on success; the caller's handler dismisses the dialog.
 */
public class BackupThread extends Thread {

    private static final String TAG = "BackupThread";
    private static final String DB_NAME = "BTL_2015.db";

    public final Handler handler;
    public final Context context;
    public final LoadingDialog progressDialog;

    public BackupThread(Handler handler, Context context, LoadingDialog progressDialog) {
        this.handler = handler;
        this.context = context;
        this.progressDialog = progressDialog;
    }

    @Override
    public void run() {
        super.run();
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        handler.sendEmptyMessage(download() ? 12 : 11);
    }

    private boolean download() {
        if (AppSession.getInstance().userStatus != 2) {
            return false;
        }
        String dir = AppPaths.appDataDir;
        String dbDir = "/data/data/" + context.getPackageName() + "/databases/";
        PhoneUtils.ensureDirectory(dir);
        String zipPath = dir + FilePaths.btlArchiveName;
        boolean result = Jucore.getInstance().getS3StorageInstance().DownloadFileFromCloud(
                zipPath, FilePaths.otherDir + FilePaths.btlArchiveName, "", "", "",
                SettingDao.getStringSetting(AppPreferences.bindedEmailKey, context),
                SettingDao.getStringSetting(FilePaths.cloudSpaceUrlKey, context));
        File zipFile = new File(zipPath);
        if (!result || zipFile.length() <= 0) {
            return false;
        }
        try {
            ZipUtil.unzip(zipFile, dir);
        } catch (Exception e) {
            CMTracer.info(TAG, "unzip failed " + e.getMessage());
            return false;
        } finally {
            zipFile.delete();
        }
        boolean copied = PhoneUtils.copyFile(dir + DB_NAME, dbDir + DB_NAME);
        new File(dir + DB_NAME).delete();
        return copied;
    }
}
