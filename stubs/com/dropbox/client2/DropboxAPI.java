package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.Session;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the old Dropbox SDK (com.dropbox.client2, its v1 API long shut down and served by
 * no registry). No Dropbox account can be reached here: every call to the servers fails with
 * DropboxException, as the real SDK does when it can't reach them, and an upload never completes.
 */
public class DropboxAPI<SESS_T extends Session> {

    private static final String UNAVAILABLE = "Dropbox can't be reached from this device.";

    /** A file or folder as Dropbox describes it; a folder lists what it holds. */
    public static class Entry {
        public long bytes;
        public String modified;
        public String path;
        public String rev;
        public boolean isDir;
        public boolean isDeleted;
        public List<Entry> contents = new ArrayList<>();

        /** The last part of the path. */
        public String fileName() {
            int slash = path == null ? -1 : path.lastIndexOf('/');
            return path == null ? null : path.substring(slash + 1);
        }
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

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        throw new DropboxException(UNAVAILABLE);
    }

    public List<Entry> search(String path, String query, int fileLimit, boolean includeDeleted) throws DropboxException {
        throw new DropboxException(UNAVAILABLE);
    }

    public void getFile(String path, String rev, OutputStream os, ProgressListener listener) throws DropboxException {
        throw new DropboxException(UNAVAILABLE);
    }

    public void delete(String path) throws DropboxException {
        throw new DropboxException(UNAVAILABLE);
    }

    public Entry createFolder(String path) throws DropboxException {
        throw new DropboxException(UNAVAILABLE);
    }

    public ChunkedUploader getChunkedUploader(InputStream stream, long length) {
        return new ChunkedUploader(length);
    }
}
