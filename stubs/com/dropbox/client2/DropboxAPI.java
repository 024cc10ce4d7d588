package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the old Dropbox SDK (com.dropbox.client2, its v1 API long shut down and served by
 * no registry). No Dropbox account can be reached here: every call fails with DropboxException,
 * as the real SDK does when it can't reach the servers, and an upload never completes.
 */
public class DropboxAPI {

    private static final String UNAVAILABLE = "Dropbox can't be reached from this device.";

    /** A file or folder as Dropbox describes it; a folder lists what it holds. */
    public static class Entry {
        public List<Entry> contents = new ArrayList<>();
    }

    /** Sends a file in pieces; here no piece ever gets through. */
    public class ChunkedUploader {
        private final long length;
        private long offset;

        ChunkedUploader(long length) {
            this.length = length;
        }

        public void upload(ProgressListener listener) throws DropboxException {
            throw new DropboxException(UNAVAILABLE);
        }

        public void abort() {
        }

        public boolean isComplete() {
            return offset == length;
        }

        public Entry finish(String path, String parentRev) throws DropboxException {
            throw new DropboxException(UNAVAILABLE);
        }
    }

    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        throw new DropboxException(UNAVAILABLE);
    }

    public List<Entry> search(String path, String query, int fileLimit, boolean includeDeleted) throws DropboxException {
        throw new DropboxException(UNAVAILABLE);
    }

    public ChunkedUploader getChunkedUploader(InputStream stream, long length) {
        return new ChunkedUploader(length);
    }
}
