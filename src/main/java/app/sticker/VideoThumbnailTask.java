package app.sticker;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import app.storage.MediaPathBuilder;
import app.util.CMTracer;

import java.io.File;
import java.io.FileOutputStream;

import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

/**
 * Makes the picture a video is shown with in the chat: a JPEG of a frame, written to the send's
 * record path. A send of type 2 gets its thumbnail and its file message here, once the task runs;
 * the others got both before it started.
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
        try (FileOutputStream out = new FileOutputStream(file)) {
            return frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (Exception e) {
            return false;
        } finally {
            frame.recycle();
        }
    }

    @Override
    protected MediaPathBuilder doInBackground(MediaPathBuilder... sends) {
        MediaPathBuilder send = sends[0];
        if (send.pendingState == 2) {
            generateThumbnail(send.sourceVideoPath, send.recordPath, send.pendingState, 0, send.shareUri);
        }
        return send;
    }

    @Override
    protected void onPostExecute(MediaPathBuilder send) {
        if (send.pendingState == 2 && !activity.isFinishing()) {
            activity.createFileMessage(send);
        }
    }
}
