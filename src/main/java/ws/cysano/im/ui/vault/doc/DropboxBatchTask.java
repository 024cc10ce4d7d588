package ws.cysano.im.ui.vault.doc;

import android.os.AsyncTask;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;

import java.util.ArrayList;

import app.util.CMTracer;

/**
 * Deletes the given Dropbox paths, then reads the folder the screen shows again, so the callback
 * gets its fresh listing (null if that read fails). A path that can't be deleted is logged and
 * skipped.
 */
public class DropboxBatchTask extends AsyncTask<ArrayList<String>, Void, DropboxAPI.Entry> {
    public DropboxCallbacks.DocCallback callback;
    public DropboxAPI client;
    public String folderPath;

    public DropboxBatchTask(DropboxCallbacks.DocCallback callback, DropboxAPI client, String folderPath) {
        this.callback = callback;
        this.client = client;
        this.folderPath = folderPath;
    }

    @Override
    public DropboxAPI.Entry doInBackground(ArrayList<String>... params) {
        for (ArrayList<String> paths : params) {
            for (String path : paths) {
                try {
                    client.delete(path);
                } catch (DropboxException e) {
                    CMTracer.error("DropboxBatchTask", "delete " + path + ": " + e.getMessage());
                }
            }
        }
        try {
            return client.metadata(folderPath, 1000, null, true, null);
        } catch (DropboxException e) {
            CMTracer.error("DropboxBatchTask", "list " + folderPath + ": " + e.getMessage());
            return null;
        }
    }

    @Override
    public void onPostExecute(DropboxAPI.Entry result) {
        if (callback != null) {
            callback.onEntry(result);
        }
    }
}
