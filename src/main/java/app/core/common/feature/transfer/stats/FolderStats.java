package app.core.common.feature.transfer.stats;

import app.config.AppPaths;

import java.io.File;

/**
 * Sizes of the app's folders, for the space a data migration needs.
 */
public abstract class FolderStats {

    /** Bytes of every file under the app's own storage folder. */
    public static long getCmnFolderSize() {
        return sizeOf(new File(AppPaths.appRootDir));
    }

    private static long sizeOf(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }
}
