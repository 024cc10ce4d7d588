package ws.cysano.im.ui.vault.doc;

import android.os.AsyncTask;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;

import app.util.CMTracer;

/**
 * Creates a Dropbox folder at params[0]. The callback gets the new folder's entry, or null when it
 * can't be made (it exists already, or Dropbox fails).
 */
public class DropboxCreateFolderTask extends AsyncTask<String, Void, DropboxAPI.Entry> {
    public DropboxCallbacks.DocCallback callback;
    public DropboxAPI client;

    public DropboxCreateFolderTask(DropboxCallbacks.DocCallback callback, DropboxAPI client) {
        this.callback = callback;
        this.client = client;
    }

    @Override
    public DropboxAPI.Entry doInBackground(String... params) {
        try {
            return client.createFolder(params[0]);
        } catch (DropboxException e) {
            CMTracer.error("DropboxCreateFolderTask", "Exception:" + e.getMessage());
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
