/*
 * Runs a Dropbox search for the query given as the first execute argument, beneath the searchPath
 * fixed at construction, then hands the matches to the DropboxListCallback on the UI thread. A
 * DropboxException is logged and becomes a null result, which a set callback still receives.
 */
package ws.cysano.im.ui.vault.doc;

import android.os.AsyncTask;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;

import java.util.List;

import app.util.CMTracer;

public class SearchFilesTask extends AsyncTask<String, Void, List<DropboxAPI.Entry>> {

	public DropboxAPI client;
	public DropboxCallbacks.DropboxListCallback callback;
	public String searchPath;
	
	public SearchFilesTask(DropboxCallbacks.DropboxListCallback callback,
			DropboxAPI client, String searchPath) {
		this.callback = callback;
		this.client = client;
		this.searchPath = searchPath;
	}
	
	@Override
	public List<DropboxAPI.Entry> doInBackground(String... params) {
		String query = params[0];
		try {
			// At most 1000 matches come back, and deleted files are left out.
			return client.search(searchPath, query, 1000, false);
		} catch (DropboxException e) {
			CMTracer.error("SearchFilesAsynTask", "Exception:"+ e.getMessage());
			return null;
		}
	}

	@Override
	public void onPostExecute(List<DropboxAPI.Entry> result) {
		if (callback != null) {
			callback.onResults(result);
		}
	}

}
