package app.chat.media;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

import app.backup.model.BackupContent;
import app.backup3.BackupContentStore;
import app.config.AppPaths;
import app.util.PhoneUtils;

/**
 * Cloud backup module for the album pictures (module 1): files of AppPaths.imageAlbumDir are listed as BackupContent rows of
 * group 1 and copied back from the restore work copy.
 */
public class PictureCloudManager {

    public static final int GROUP = 1;

    /** Local path of a backed-up file: the folder plus its name, or the cloud file name without ".dat". */
    public static String getLocalFilePath(BackupContent content) {
        return localPath(AppPaths.imageAlbumDir, content);
    }

    static String localPath(String dir, BackupContent content) {
        String name = content.name;
        if (name == null || name.isEmpty()) {
            name = content.cloudPath == null ? "" : PhoneUtils.getLastPathSegment(content.cloudPath).replace(".dat", "");
        }
        return dir + name;
    }

    /** The module's group number in BackupContent rows. */
    protected int group() {
        return GROUP;
    }

    /** The module's local folder. */
    protected String dir() {
        return AppPaths.imageAlbumDir;
    }

    public void init(Context context) {
        if (dir() != null) {
            PhoneUtils.ensureDirectory(dir());
        }
    }

    /**
     * Lists the module's files as rows of its group owned by id; rows of files gone are dropped.
     * mode and workPath are not read: the files go up from where they are.
     */
    public void backup(Context context, int mode, int id, String workPath) {
        File[] files = dir() == null ? null : new File(dir()).listFiles();
        ArrayList<String> names = new ArrayList<String>();
        if (files != null) {
            for (File file : files) {
                if (!file.isFile()) {
                    continue;
                }
                BackupContent content = BackupContentStore.findByGroupAndName(context, group(), file.getName());
                int rowId = content == null ? -1 : content.id;
                if (content == null) {
                    content = new BackupContent();
                }
                content.name = file.getName();
                content.group = group();
                content.owner = id;
                content.time = file.lastModified();
                content.size = file.length();
                content.localPath = file.getAbsolutePath();
                // The uploader reads the file at the storage root plus relativePath and keeps it
                // under cloudPath, the same path in the cloud space; the store keeps it as the
                // row's folder.
                content.folder = (dir() + file.getName()).replace(AppPaths.replacePrefix, "");
                content.relativePath = content.folder;
                content.cloudPath = content.folder;
                JSONObject meta = new JSONObject();
                try {
                    meta.put("authorId", id);
                } catch (JSONException e) {
                    // not reached
                }
                content.desc = meta.toString();
                BackupContentStore.saveOrUpdate(context, content, rowId);
                names.add(file.getName());
            }
        }
        if (names.isEmpty()) {
            BackupContentStore.deleteByGroup(context, group());
        } else {
            BackupContentStore.deleteByGroupExcept(context, group(), names);
        }
    }

    /** Copies the downloaded work copy to the local path; dbPath and isAutoRestore are not read. */
    public boolean restore(Context context, String dbPath, String workPath, BackupContent content, boolean isAutoRestore) {
        if (content == null || workPath == null || !new File(workPath).isFile()) {
            return false;
        }
        String target = localPath(dir(), content);
        PhoneUtils.ensureDirectory(new File(target).getParent());
        return PhoneUtils.copyFile(workPath, target);
    }
}
