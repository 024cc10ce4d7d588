package ws.cysano.im.ui.vault.doc;

import com.dropbox.client2.DropboxAPI;

import java.util.List;

/**
 * The callbacks of the Dropbox tasks and transfer jobs of the private documents.
 */
public class DropboxCallbacks {

    /** Gets the entry a task produced (a folder listing, a created folder), or null on failure. */
    public interface DocCallback {
        void onEntry(DropboxAPI.Entry entry);
    }

    /**
     * Follows a transfer: progress in percent, then the end with 2 for success and 1 for failure.
     * It also takes an entry result, so a screen can hand one listener to every task; each
     * implementer overrides what it needs.
     */
    public interface DropboxCallback extends DocCallback {
        @Override
        default void onEntry(DropboxAPI.Entry entry) {
        }

        default void onTransferProgress(int id, int percent) {
        }

        default void onTransferDone(int id, int result) {
        }
    }

    /** Gets the entries a search found, or null on failure. */
    public interface DropboxListCallback {
        void onResults(List<DropboxAPI.Entry> results);
    }
}
