package ws.cysano.im.ui.vault.doc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import app.core2.AppSession;
import app.db2.TransferLogDao;
import app.util.CMTracer;
import app.util.pair.TransferTask;

/**
 * One file fetched from Dropbox into a local path, run by the transfer manager. Progress and the
 * end (2 success, 1 failure) go to the callback on the main thread, and each state is written to
 * the transfer log under the job's id, as the uploads do. In image mode the picture is then shrunk
 * so that its longer side fits maxSize.
 */
public class DocUploadJob implements Runnable {
    public static final int MODE_FILE = 0;
    public static final int MODE_VIDEO = 2;
    public static final int MODE_IMAGE = 3;

    public DropboxAPI client;
    public String remotePath;
    public String rev;
    public int id;
    public long fileSize;
    public String localPath;
    public DropboxCallbacks.DropboxCallback callback;
    public int mode = MODE_FILE;
    public int maxSize;
    public Context context;
    public volatile boolean aborted;
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    public DocUploadJob(DropboxAPI client, String remotePath, String rev, int id, long fileSize, String localPath,
                        DropboxCallbacks.DropboxCallback callback) {
        this.client = client;
        this.remotePath = remotePath;
        this.rev = rev;
        this.id = id;
        this.fileSize = fileSize;
        this.localPath = localPath;
        this.callback = callback;
    }

    public void setCallback(DropboxCallbacks.DropboxCallback callback) {
        this.callback = callback;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public void attachContext(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Stops the download at its next progress step; it then ends as failed. */
    public void abort() {
        aborted = true;
    }

    public void logState(int status, long size) {
        TransferTask task = new TransferTask();
        task.statusUpload = status;
        task.totalSize = size;
        task.id = id;
        TransferLogDao.updateTransferState(task, AppSession.getInstance().getContext());
    }

    @Override
    public void run() {
        boolean ok = false;
        File target = new File(localPath);
        logState(3, 0);
        try {
            File parent = target.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try (OutputStream out = new FileOutputStream(target)) {
                client.getFile(remotePath, rev, out, new ProgressListener() {
                    @Override
                    public long progressInterval() {
                        return 100;
                    }

                    @Override
                    public void onProgress(long bytes, long total) {
                        if (aborted) {
                            throw new IllegalStateException("aborted");
                        }
                        logState(3, bytes);
                        final int percent = total > 0 ? (int) (bytes * 100 / total) : 0;
                        post(false, percent);
                    }
                });
            }
            ok = !aborted;
            if (ok && mode == MODE_IMAGE && maxSize > 0) {
                ok = false;
                shrinkImage(target, maxSize);
                ok = true;
            }
        } catch (Exception e) {
            CMTracer.info("DocUploadJob", "download failed: " + e.getMessage());
        }
        if (ok) {
            logState(1, target.length());
        } else {
            logState(0, 0);
            target.delete();
        }
        post(true, ok ? 2 : 1);
    }

    public void post(final boolean done, final int value) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DropboxCallbacks.DropboxCallback cb = callback;
                if (cb == null) {
                    return;
                }
                if (done) {
                    cb.onTransferDone(id, value);
                } else {
                    cb.onTransferProgress(id, value);
                }
            }
        });
    }

    /** Rewrites the picture so that its longer side is at most maxSize; smaller ones stay. */
    public static void shrinkImage(File file, int maxSize) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        int longer = Math.max(bounds.outWidth, bounds.outHeight);
        if (longer <= maxSize) {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, longer / maxSize);
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) {
            return;
        }
        float scale = (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
        Bitmap scaled = scale < 1f ? Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true) : bitmap;
        try (OutputStream out = new FileOutputStream(file)) {
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
