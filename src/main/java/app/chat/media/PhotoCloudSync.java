package app.chat.media;

import app.backup.model.BackupContent;
import app.config.AppPaths;

/**
 * Cloud backup module for the photos (module 6): files of AppPaths.photoDir are listed as BackupContent rows of
 * group 6 and copied back from the restore work copy, the same way as the album pictures of module 1.
 */
public class PhotoCloudSync extends PictureCloudManager {

    public static final int GROUP = 6;

    /** Local path of a backed-up file: the folder plus its name, or the cloud file name without ".dat". */
    public static String getLocalPath(BackupContent content) {
        return localPath(AppPaths.photoDir, content);
    }

    @Override
    protected int group() {
        return GROUP;
    }

    @Override
    protected String dir() {
        return AppPaths.photoDir;
    }
}
