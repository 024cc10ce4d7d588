package app.sticker;

import android.os.AsyncTask;
import android.os.Handler;

import app.config.AppPaths;
import app.util.CMTracer;

import java.io.File;

import ws.cysano.im.JucoreAdp.Jucore;

/**
 * Downloads one of the eight sticker archives (Aa1-1.bin to Aa1-8.bin) from the cloud's
 * "stickers/" folder, through a ".bintmp" file that is renamed once complete. When the last of
 * the eight is in, the archives are unpacked and the handler told.
 */
public class ZipDownloadTask extends AsyncTask<String, Void, Boolean> {
    public static final int ARCHIVES = 8;
    public static volatile boolean downloading;
    public static int downloadedCount;

    private final String fileName;
    private final Handler handler;

    public ZipDownloadTask(String fileName, Handler handler) {
        this.fileName = fileName;
        this.handler = handler;
    }

    @Override
    protected void onPreExecute() {
        downloading = true;
    }

    @Override
    protected Boolean doInBackground(String... names) {
        File done = new File(AppPaths.basePath + fileName);
        if (done.exists()) {
            return true;
        }
        File tmp = new File(AppPaths.basePath + fileName + "tmp");
        boolean ok = Jucore.getInstance().getS3StorageInstance().DownloadFileFromCloud(
                fileName, "stickers/", tmp.getPath(), null, null, null, null);
        return ok && tmp.renameTo(done);
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (!ok) {
            CMTracer.info("ZipDownloadTask", "download failed: " + fileName);
        }
        synchronized (ZipDownloadTask.class) {
            downloadedCount++;
            if (downloadedCount < ARCHIVES) {
                return;
            }
            downloading = false;
        }
        if (CacheFileUtil.countCacheFiles() == ARCHIVES) {
            CacheFileUtil.extractAllCacheFiles();
            handler.sendEmptyMessage(0);
        }
    }
}
