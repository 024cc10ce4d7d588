/*
 * Fetches Dropbox metadata for one path off the UI thread and passes the entry to the DocCallback
 * on the UI thread. The path is the first execute argument; an empty path or a DropboxException
 * yields a null entry, which a set callback still receives.
 */
package ws.cysano.im.ui.vault.doc;

import android.os.AsyncTask;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;

import app.util.CMTracer;
import app.util.StringHelper;

public class GetFolderInfoTask extends AsyncTask<String, Void, DropboxAPI.Entry> {

	public DropboxAPI client;
	public DropboxCallbacks.DocCallback callback;

	public GetFolderInfoTask(DropboxCallbacks.DocCallback callback, DropboxAPI client) {
		this.callback = callback;
		this.client = client;
	}

	@Override
	public DropboxAPI.Entry doInBackground(String... params) {
		if (StringHelper.isEmpty(params[0])) {
			return null;
		}

		try {
			// Asks for up to 1000 child entries with listing turned on, so a folder's contents
			// come back inside the entry.
			DropboxAPI.Entry entry = client.metadata(params[0], 1000, null, true, null);

			return entry;
		} catch (DropboxException e) {
			CMTracer.error("GetFolderInfoAsynTask", "Error");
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
