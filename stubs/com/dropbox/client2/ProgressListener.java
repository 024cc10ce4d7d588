package com.dropbox.client2;

/**
 * Stand-in for the old Dropbox SDK's ProgressListener: told how far a transfer has got, at most
 * once per progressInterval milliseconds.
 */
public abstract class ProgressListener {

    public abstract void onProgress(long bytes, long total);

    public long progressInterval() {
        return 500;
    }
}
