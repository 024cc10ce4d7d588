package app.sticker;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import app.crypto2.LocalCrypto;
import app.storage.MediaPathBuilder;
import app.util.CMTracer;

import java.io.ByteArrayOutputStream;
import java.io.File;

import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

/**
 * Makes the picture a video is shown with in the chat: a JPEG of a frame, written to the send's
 * record path under the device's key. A send of type 2 gets its thumbnail and its file message
 * here, once the task runs; the others got both before it started, and here their video is kept
 * at the send's sync path and handed to the upload.
 */
public class VideoThumbnailTask extends AsyncTask<MediaPathBuilder, Void, MediaPathBuilder> {
    private final ChatListViewActivity activity;

    public VideoThumbnailTask(ChatListViewActivity activity) {
        this.activity = activity;
    }

    /** Writes the thumbnail of the video at source to target; false when none can be made. */
    public boolean generateThumbnail(String source, String target, int type, int length, Uri uri) {
        if (source == null || target == null) {
            return false;
        }
        Bitmap frame = ThumbnailUtils.createVideoThumbnail(source, MediaStore.Images.Thumbnails.MINI_KIND);
        if (frame == null) {
            CMTracer.info("VideoThumbnailTask", "no frame in " + source);
            return false;
        }
        File file = new File(target);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        try {
            return frame.compress(Bitmap.CompressFormat.JPEG, 80, jpeg)
                    && new LocalCrypto().encryptThumbToFileWithIndex(jpeg.toByteArray(), target, activity.accountId);
        } finally {
            frame.recycle();
        }
    }

    @Override
    protected MediaPathBuilder doInBackground(MediaPathBuilder... sends) {
        MediaPathBuilder send = sends[0];
        if (send.pendingState == 2) {
            generateThumbnail(send.sourceVideoPath, send.recordPath, send.pendingState, 0, send.shareUri);
        } else {
            // the video itself, kept under the device's key where the message's subPath names it
            new LocalCrypto().encryptFileWithIndex(send.sourceVideoPath, send.syncPath, activity.accountId);
        }
        return send;
    }

    @Override
    protected void onPostExecute(MediaPathBuilder send) {
        if (send.pendingState == 2 && !activity.isFinishing()) {
            activity.createFileMessage(send);
        } else if (send.message != null && new File(send.syncPath).isFile()) {
            activity.sendPendingMessage(send);
        }
    }
}
