/*
 * Shows a message task's cloud copy locally: deleteMessage restores messages from the downloaded
 * file at the task's localPath under the cloud download directory, then passes the task to
 * showFromCloud with the thread title and the context taken from AppSession when the shared
 * instance was created.
 */
package app.cloud;

import android.content.Context;

import app.backup2.SmsMigrator;
import app.chat.media.MsgCloudRestoreUtils;
import app.chat.store.DownloadTask;
import app.config.AppPaths;
import app.core2.AppSession;

public class MsgDeleteManager {
    public static MsgDeleteManager instance;
    public Context context;

    public MsgDeleteManager() {
        context = AppSession.getInstance().getContext();
    }

    public static MsgDeleteManager getInstance() {
        if (instance == null) {
            instance = new MsgDeleteManager();
        }
        return instance;
    }

    public void deleteMessage(DownloadTask task, String threadTitle) {
        SmsMigrator smsRestoreManager = new SmsMigrator();
        smsRestoreManager.restoreMessages(AppPaths.cloudDownloadDir + task.localPath);

        MsgCloudRestoreUtils.showFromCloud(task, threadTitle, context);
    }
}
