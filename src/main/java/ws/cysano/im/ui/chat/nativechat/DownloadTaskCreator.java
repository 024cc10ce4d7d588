package ws.cysano.im.ui.chat.nativechat;

import app.transfer.DownloadTask;
import app.transfer.MessageSender;

/**
 * The download side of UploadTaskCreator: hands DownloadTask records to MessageSender.
 */
public class DownloadTaskCreator {

    public void removeDownloadTaskById(long id) {
        // Only objectId is filled; every other field keeps its default.
        DownloadTask task = new DownloadTask();
        task.objectId = id;
        MessageSender.postNoteDelete(task);
    }
}
