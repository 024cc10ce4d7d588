/*
 * Starts deletion of the imported originals from the delete-originals prompt: it shows the
 * activity's wait dialog, which cannot be cancelled, then starts a DeleteThread.
 */
package ws.cysano.im.ui.albums;

import android.view.View;

import app.util.ClickGuard;

public class DeleteConfirmListener implements View.OnClickListener {
    public final ImportPhotosGridActivity activity;
    /**
     * True ends in handler message 7, which finishes the screen; false ends in message 8, which
     * reloads the grid.
     */
    public final boolean finishToPhotos;

    public DeleteConfirmListener(ImportPhotosGridActivity act, boolean finish) {
        activity = act;
        finishToPhotos = finish;
    }

    public void onClick(View v) {
        if (ClickGuard.isFastClick()) {
            return;
        }
        activity.waitDialog.setCancelable(false);
        activity.waitDialog.show();
        new DeleteThread(this).start();
    }
}
