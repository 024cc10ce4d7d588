/*
 * Runs off the UI thread to delete the originals of the photos in the activity's selectedItems
 * that have importState 1, then posts message 7 or 8 to the activity handler. On API 29 and later
 * each item is removed through MediaSaver. Before that, the file is deleted and its thumbnail and
 * media rows are removed from the media store by image id. A failure on one item is only logged,
 * and the loop moves on to the next item.
 */
package ws.cysano.im.ui.albums;

import android.content.ContentResolver;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.util.Iterator;

import util.AppLog;
import app.util.FileUtils;
import app.util.MediaSaver;

import ws.cysano.im.model.albums.VisibleAlbumData;

public class DeleteThread extends Thread {
	public final DeleteConfirmListener listener;

	public DeleteThread(DeleteConfirmListener listener) {
		super();
		this.listener = listener;
	}

	public void run() {
		ContentResolver cr = listener.activity.getContentResolver();
		StringBuffer where = new StringBuffer();
		where.append(MediaStore.Images.Thumbnails.IMAGE_ID).append("  = ?");

		StringBuffer where2 = new StringBuffer();
		where2.append(MediaStore.Images.Media._ID).append("  = ?");

		Iterator iterator;
		for (iterator = listener.activity.selectedItems.iterator(); iterator
				.hasNext();) {
			VisibleAlbumData data = (VisibleAlbumData) iterator.next();
			// Only photos that importPhoto stored have importState 1, so originals that failed to
			// import are never deleted.
			if (data.importState == 1) {
				try {
					if (Build.VERSION.SDK_INT >= 29) {
						MediaSaver.deleteMedia(listener.activity, data.path, 0, data.imageId);
					} else {
						FileUtils.deleteFile(new File(data.path));
						cr.delete(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
								where.toString(),
								new String[]{String.valueOf(data.imageId)});
						cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								where2.toString(),
								new String[]{String.valueOf(data.imageId)});
					}
				} catch (Exception e) {
					AppLog.info("ImportPhotosGridActivity", "permission err:" + e.getLocalizedMessage());
				}
			}
		}

		// The flag comes from the confirm listener. Message 7 makes the handler return RESULT_OK
		// and finish; message 8 makes it dismiss the wait dialog and reload the grid.
		if (this.listener.finishToPhotos) {
			listener.activity.handler
					.obtainMessage(7)
					.sendToTarget();
		} else {
			listener.activity.handler
					.obtainMessage(8)
					.sendToTarget();
		}
	}
}
