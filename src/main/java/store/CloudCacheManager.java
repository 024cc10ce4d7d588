package store;

import app.chat.store.DownloadTask;

/**
 * The caches of cloud file paths that DownloadTask keeps while files are backed up or restored;
 * a finished or cancelled run empties them.
 */
public class CloudCacheManager {
    private static final CloudCacheManager instance = new CloudCacheManager();

    public static CloudCacheManager getInstance() {
        return instance;
    }

    public void clear() {
        DownloadTask.localPathCache.clear();
        DownloadTask.groupPathCache.clear();
        DownloadTask.cloudPathCache.clear();
        DownloadTask.thumbPathCache.clear();
        DownloadTask.videoPathCache.clear();
        DownloadTask.fileNameCache.clear();
    }
}
