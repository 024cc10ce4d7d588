/*
 * Posts control and status messages to two background workers, getting each message from
 * UploadService.newMessage or DownloadDispatcher.obtainMessage2. A category goes in what, an
 * action code in arg1, and a task object or a Bundle is the payload. Each post is skipped silently
 * when no message is obtained. The syncEnabled flag is toggled together with the stop and resume
 * posts. initHandlers creates both workers, starts them and stores them in AppSession, where
 * unregisterHandler later looks them up.
 */
package app.transfer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.core2.AppSession;
import app.db2.TransferTaskDao;

public abstract class MessageSender {
    /**
     * Hands the same handler to both UploadManager and DownloadManager2, so both managers share
     * one handler.
     */
    public static void registerHandler(Handler handler) {
        UploadManager.setUploadHandler(handler);
        DownloadManager2.setHandler(handler);
    }

    /**
     * Passes the handler to the workers held in AppSession rather than clearing anything. A worker
     * whose field is still null, as before initHandlers runs, is skipped.
     */
    public static void unregisterHandler(Handler handler) {
        UploadService uploadService = AppSession.serverConfig;
        if (uploadService != null) {
            uploadService.setCallback(handler);
        }

        DownloadDispatcher downloadDispatcher = AppSession.accountInfo;
        if (downloadDispatcher != null) {
            downloadDispatcher.setHandler(handler);
        }
    }

    /**
     * Album stop uses what 1 with arg1 14, the same action code that postNoteStop sends with what
     * 2.
     */
    public static void postAlbumStop() {
        Message message = UploadService.newMessage();
        if (message != null) {
            message.what = 1;
            message.arg1 = 14;
            message.sendToTarget();
        }
    }

    public static void postAlbumResume() {
        Message message = UploadService.newMessage();
        if (message != null) {
            message.what = 1;
            message.arg1 = 15;
            message.sendToTarget();
        }
    }

    /**
     * Unlike the other album posts, this one sends what 2, the category the note posts use, with
     * arg1 18.
     */
    public static void postAlbumReload() {
        Message message = UploadService.newMessage();
        if (message != null) {
            message.what = 2;
            message.arg1 = 18;
            message.sendToTarget();
        }
    }

    public static void postNoteStop() {
        Message message = DownloadDispatcher.obtainMessage2();
        if (message != null) {
            message.what = 2;
            message.arg1 = 14;
            message.sendToTarget();
        }
    }

    public static void postNoteResume() {
        Message message = DownloadDispatcher.obtainMessage2();
        if (message != null) {
            message.what = 2;
            message.arg1 = 15;
            message.sendToTarget();
        }
    }

    /**
     * Sends arg1 1 to both workers, with what 1 on the upload side and what 2 on the download
     * side. Each half is skipped on its own when its message is null.
     */
    public static void notifyRefresh() {
        Message uploadMessage = UploadService.newMessage();
        if (uploadMessage != null) {
            uploadMessage.what = 1;
            uploadMessage.arg1 = 1;
            uploadMessage.sendToTarget();
        }

        Message downloadMessage = DownloadDispatcher.obtainMessage2();
        if (downloadMessage != null) {
            downloadMessage.what = 2;
            downloadMessage.arg1 = 1;
            downloadMessage.sendToTarget();
        }
    }

    public static void postNoteUpdate(DownloadTask task) {
        Message message = DownloadDispatcher.obtainMessage2();
        if (message != null) {
            message.what = 2;
            message.arg1 = 2;
            message.obj = task;
            message.sendToTarget();
        }
    }

    public static void postNoteDelete(DownloadTask task) {
        Message message = DownloadDispatcher.obtainMessage2();
        if (message != null) {
            message.what = 2;
            message.arg1 = 10;
            message.obj = task;
            message.sendToTarget();
        }
    }

    /**
     * The progress travels in a Bundle under the keys msgId and length, because arg1 already holds
     * the action code 16.
     */
    public static void postNoteProgress(long msgId, int p) {
        Message message = DownloadDispatcher.obtainMessage2();
        if (message != null) {
            Bundle b = new Bundle();
            b.putLong("msgId", msgId);
            b.putInt("length", p);
            message.what = 2;
            message.arg1 = 16;
            message.setData(b);
            message.sendToTarget();
        }
    }

    public static void resetAll() {
        UploadManager.resetUploadHandler();
        DownloadManager2.clearHandler();
    }

    public static boolean syncEnabled = true;

    /**
     * The flag is cleared before posting, so anything that reads syncEnabled after the stop posts
     * already sees false.
     */
    public static void disableSync() {
        syncEnabled = false;
        postAlbumStop();
        postNoteStop();
    }

    public static void enableSync() {
        syncEnabled = true;
        postAlbumResume();
        postNoteResume();
    }

    public static void refreshNotes() {
        postNoteStop();
    }

    /**
     * Re-sends both stop posts only when a session exists, it is idle and sync is disabled; in
     * every other case nothing is posted.
     */
    public static void restartIfEnabled() {
        if (AppSession.getInstance() != null && AppSession.getInstance().isIdle && !syncEnabled) {
            postAlbumStop();
            postNoteStop();
        }
    }

    /**
     * This must run before unregisterHandler can reach the workers, since it is what fills
     * AppSession.serverConfig and AppSession.accountInfo. Calling it again replaces both fields
     * with newly started workers.
     */
    public static void initHandlers() {
        AppSession.serverConfig = new UploadService();
        (AppSession.serverConfig).startThread();
        AppSession.accountInfo = new DownloadDispatcher();
        (AppSession.accountInfo).startThread();
    }

    public static void postAlbumUpdate(UploadTask task) {
        Message message = UploadService.newMessage();
        if (message != null) {
            message.what = 1;
            message.arg1 = 2;
            message.obj = task;
            message.sendToTarget();
        }
    }

    public static void postAlbumDelete(UploadTask task) {
        Message message = UploadService.newMessage();
        if (message != null) {
            message.what = 1;
            message.arg1 = 12;
            message.obj = task;
            message.sendToTarget();
        }
    }

    public static void postAlbumProgress(long localAlbumId, int p) {
        Message message = UploadService.newMessage();
        if (message != null) {
            Bundle b = new Bundle();
            b.putLong("id", localAlbumId);
            b.putInt("length", p);
            message.what = 1;
            message.arg1 = 17;
            message.setData(b);
            message.sendToTarget();
        }
    }

    /**
     * Resumes both workers first, then removes the stored transfer tasks for the given authority
     * id.
     */
    public static void finishSync(int authority_id) {
        postAlbumResume();
        postNoteResume();
        TransferTaskDao.deleteByAuthorityId(authority_id);
    }
}
