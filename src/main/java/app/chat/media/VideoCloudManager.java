/*
 * Moves backed-up videos between the app's local storage, a hidden copy tree and group-2 records
 * in BackupContentStore. uploadPendingFiles reads video album rows, copies each video and its
 * videoThumbDir file into the hidden tree, and inserts two records per video: an album entry with
 * videoType meta from buildAlbumJson and a video entry with smallLevel meta from buildVideoJson.
 * processRecord and the existence checks use that meta type to decide whether a record's local
 * file, hidden file or album data is already present, and resolveLocalPath turns a record into its
 * expected local path. restoreRecord goes the other way, from a hidden source file back to local
 * storage and the album tables, and cleanOrphanRecords deletes group-2 records that have no
 * matching file. Stored paths are kept relative to rootPrefix, so the local and hidden forms
 * differ only by rootPrefix versus hiddenRootPrefix.
 */
package app.chat.media;

import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.CMTracer;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.storage2.AppUtils;
import app.config.AppPaths;
import app.config.FilePaths;
import app.backup3.BackupContentStore;
import app.database.AlbumDao;
import app.database.AlbumDataDao;
import app.crypto2.LocalCrypto;
import app.crypto3.SecureFileStore;
import app.bean.RecordInfo;

import app.backup.model.BackupContent;
import v5.CloudVideo;

import ws.cysano.im.model.albums.AlbumData;

public class VideoCloudManager {

    /**
     * Log tag for the CMTracer calls in restoreRecord.
     */
    public static String TAG = "VideoCloudManager";

    /**
     * Used by cleanOrphanRecords to list only ".dat" names; a null name throws inside the try and
     * is reported as not accepted.
     */
    public static FilenameFilter createDatFilter() {
        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                try {
                    return filename.endsWith(".dat");
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        };
    }

    /**
     * Returns "" when the meta is not valid JSON or lacks a key that the chosen branch reads, so
     * callers then test an empty path.
     */
    public static String resolveLocalPath(BackupContent cf) {
        String path = "";
        // replace removes every ".dat" in the segment, and the next step cuts at the first
        // remaining dot; for example, a cloud path ending in "1234.mp4.dat" gives fileID
        // "1234.mp4" and id "1234".
        String fileID = PhoneUtils.getLastPathSegment(cf.cloudPath).replace(".dat", "");

        String id = fileID;
        if (id.contains(".")) {
            int index = id.indexOf(".");
            try {
                id = id.substring(0, index);
            } catch (Exception e) {
                //ignore
            }
        }

        try {
            // The meta is parsed before the epoch test, so malformed meta returns "" even for an
            // id that would take the first branch.
            JSONObject jsonObject = new JSONObject(cf.meta);
            // When AppUtils.isAfterEpoch accepts the id, the record's own name is used under
            // hiddenVideoDir instead of the id.
            if (AppUtils.isAfterEpoch(id)) {
                path = AppPaths.hiddenVideoDir + cf.name;
                return path;
            }

            String type = jsonObject.getString("type");
            if (type.equals(FilePaths.videoType)) {
                path = AppPaths.hiddenVideoDir + id + ".dat";
                return path;
            }

            // Other types, such as the smallLevel entries from buildVideoJson, carry the video
            // file name here; it is cut at its first dot, so "clip.mp4" gives videoThumbDir +
            // "clip.dat".
            id = jsonObject.getString("video");
            if (id.contains(".")) {
                int index = id.indexOf(".");
                try {
                    id = id.substring(0, index);
                } catch (Exception e) {
                    //ignore
                }
            }
            path = AppPaths.videoThumbDir + id + ".dat";
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * Only defaultFlag == 1 is written as true, so 0, 2 and negatives all give false. The same
     * path goes into all three thumb keys. isAlbumDataExists and restoreRecord read these key names,
     * including "videoFormate", back, so they must stay in step.
     */
    public static String buildAlbumJson(String albumName, int defaultFlag, int authorId, String path, String videoTime, String videoFormate) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("authorId", authorId);
            if (defaultFlag == 1) {
                jsonObject.put("defaultFlag", true);
            } else {
                jsonObject.put("defaultFlag", false);
            }
            jsonObject.put("albumName", albumName);
            jsonObject.put("largeThumb", path);
            jsonObject.put("mediumThumb", path);
            jsonObject.put("smallThumb", path);
            jsonObject.put("type", FilePaths.videoType);
            jsonObject.put("videoTime", videoTime);
            jsonObject.put("videoFormate", videoFormate);
        } catch (Exception e) {
            e.printStackTrace();

        }
        // Any exception from put is printed, and the JSON built up to that point is still
        // returned.
        return jsonObject.toString();
    }

    /**
     * Meta for the video entry written by uploadPendingFiles; the smallLevel type routes it in
     * processRecord, and the "video" key is what resolveLocalPath reads in its last branch.
     */
    public static String buildVideoJson(int authorId, String video) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", FilePaths.smallLevel);
            jsonObject.put("authorId", authorId);
            jsonObject.put("video", video);
        } catch (Exception e) {
            e.printStackTrace();

        }
        return jsonObject.toString();
    }

    /**
     * Deletes group-2 backup records whose path, with "video/hidden/" removed, matches neither a
     * .dat name in hiddenVideoDir nor the matching hidden copy's path. Returns true when there are
     * no records at all, false once the sweep has run.
     */
    public boolean cleanOrphanRecords(Context context) {
        // If this directory is missing, existedFiles stays empty and every group-2 record is
        // deleted below.
        File videoDir = new File(AppPaths.hiddenVideoDir);

        ArrayList<String> existedFiles = new ArrayList<>();
        if (videoDir.exists()) {
            File[] files = videoDir.listFiles(createDatFilter());
            if (files != null && files.length > 0) {
                for (File file : files) {
                    existedFiles.add(file.getName());
                    // getLocalPathOf maps the same name into videoThumbDir; that path is kept only
                    // if a file exists there.
                    String videPath = getLocalPathOf(file);
                    if ((new File(videPath)).exists()) {
                        // hiddenVideoDir is removed from the hidden copy's path so that it can
                        // equal a stored relative path.
                        existedFiles.add(videPath.replace(AppPaths.hiddenVideoDir, ""));
                    }
                }
            }
        }

        ArrayList<BackupContent> backupList = BackupContentStore.getAllByOwner(context, 2);
        if (backupList == null) {
            return true;
        }
        if (backupList.isEmpty()) {
            return true;
        }
        for (BackupContent backupContent : backupList) {
            String dest = backupContent.name;
            // Every "video/hidden/" in the name is stripped, so a record named
            // "video/hidden/a.dat" survives when "a.dat" was listed.
            if (existedFiles.contains(dest.replace("video/hidden/", ""))) {
                continue;
            }
            BackupContentStore.deleteByNameAndGropQuietly(context, dest, 2);
        }
        return false;
    }

    /**
     * Picks the existence check from the meta type, where checkHidden selects the hidden tree over
     * local storage. Empty meta and unknown types return true, while a parse error or a missing
     * "type" returns false. smallLevel records whose path lacks ".dat" always get the local check,
     * and videoType records get the album data check when checkHidden is false.
     */
    public boolean processRecord(Context context, String userId, BackupContent cf, boolean checkHidden) {
        String metaText = cf.meta;
        if (StringHelper.isNullOrEmpty(metaText)) {
            return true;
        }

        try {
            JSONObject metaObject = new JSONObject(metaText);
            String type = metaObject.getString("type");
            if (type.equals(FilePaths.smallLevel)) {
                if (cf.path.contains(".dat")) {
                    return checkHidden ? isHiddenFileExistsChecked(cf) : isLocalFileExists(cf);
                } else {
                    return isLocalFileExists(cf);
                }
            }
            if (type.equals(FilePaths.videoType)) {
                return checkHidden ? isHiddenFileExists(cf) : isAlbumDataExists(cf, context, userId);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * For album records it reports whether matching album data is already stored. For video
     * records it reports whether the resolved file exists.
     */
    public final boolean isAlbumDataExists(BackupContent cf, Context context, String userId) {
        String metaText = cf.meta;
        if (StringHelper.isNullOrEmpty(metaText)) {
            return false;
        }

        try {
            JSONObject jsonObject = new JSONObject(metaText);
            String type = jsonObject.getString("type");
            if (type.equals(FilePaths.videoType)) {
                // Each of these getters throws when its key is missing, which the catch turns into
                // false, so all five keys are required here, whereas restoreRecord defaults
                // defaultFlag and videoFormate.
                int authorId = jsonObject.getInt("authorId");
                boolean defaultFlag = jsonObject.getBoolean("defaultFlag");
                String videoTime = jsonObject.getString("videoTime");
                String videoFormate = jsonObject.getString("videoFormate");
                String albumName = jsonObject.getString("albumName");
                if (authorId == 0) {
                    return false;
                }

                // Album type 4, the same value uploadPendingFiles passes as "4" to
                // getVideoAlbumList.
                int albumType = Integer.parseInt("4");

                // The label is encrypted exactly as in restoreRecord so that findAlbumIdByName can
                // find an album that restoreRecord inserted.
                RecordInfo album = new RecordInfo();
                album.width = albumType;
                album.count = authorId;
                if (defaultFlag) {
                    album.status = 1;
                    LocalCrypto sc = new LocalCrypto();
                    album.label = sc.encryptTextWithIndex("Default Video Album", authorId);
                } else {
                    album.label = new SecureFileStore().encryptTextById(albumName, authorId);
                    album.status = 0;
                }

                int albumId = AlbumDao.findAlbumIdByName(album, context, userId);
                // No album with this label means the data cannot exist, so no data lookup is made.
                if (albumId <= 0) {
                    return false;
                }

                String pvtPath = resolveLocalPath(cf);
                AlbumData data = new AlbumData();
                data.albumId = albumId;
                data.imageUrl = pvtPath;
                data.status = 0;
                data.albumType = albumType;
                data.flag = 0;
                data.authorId = authorId;
                data.mode = 1;
                data.videoTime = videoTime;
                data.videoFormat = videoFormate;
                return AlbumDataDao.isVideoAlbumDataExist(data, context, userId, videoTime, videoFormate);
            }

            if (type.equals(FilePaths.smallLevel)) {
                String pvtPath = resolveLocalPath(cf);
                return new File(pvtPath).exists();
            }
            // Records of any other type count as present.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Records of any other type count as present, while a parse error or a missing "type" is only
     * printed and the file check below still runs.
     */
    public final boolean isLocalFileExists(BackupContent cf) {
        String metaText = cf.meta;
        if (StringHelper.isNullOrEmpty(metaText)) {
            return false;
        }

        try {
            JSONObject jsonObject = new JSONObject(metaText);
            String type = jsonObject.getString("type");
            if ((!type.equals(FilePaths.videoType)) && (!type.equals(FilePaths.smallLevel))) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An empty result from resolveLocalPath is passed on to PhoneUtils.isFileExists unchanged.
        String pvtPath = resolveLocalPath(cf);
        return PhoneUtils.isFileExists(pvtPath);
    }

    /**
     * Same type guard as isLocalFileExists, but the resolved path is moved into the hidden tree:
     * rootPrefix + "v/a.dat" is checked as hiddenRootPrefix + "v/a.dat".
     */
    public final boolean isHiddenFileExistsChecked(BackupContent cf) {
        String metaText = cf.meta;
        if (StringHelper.isNullOrEmpty(metaText)) {
            return false;
        }

        try {
            JSONObject jsonObject = new JSONObject(metaText);
            String type = jsonObject.getString("type");
            if ((!type.equals(FilePaths.videoType)) && (!type.equals(FilePaths.smallLevel))) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String pvtPath = resolveLocalPath(cf);
        String dest = pvtPath.replace(AppPaths.rootPrefix, "");
        return PhoneUtils.isFileExists(AppPaths.hiddenRootPrefix + dest);
    }

    /**
     * Same mapping as isHiddenFileExistsChecked, without reading the meta first.
     */
    public final boolean isHiddenFileExists(BackupContent cf) {
        String pvtPath = resolveLocalPath(cf);
        String dest = pvtPath.replace(AppPaths.rootPrefix, "");
        return PhoneUtils.isFileExists(AppPaths.hiddenRootPrefix + dest);
    }

    public void uploadPendingFiles(Context context, int fileType, int userId, String password) {
        // The hidden counterpart of videoThumbDir must exist before the copies below write into
        // it.
        PhoneUtils.ensureDirectory(AppPaths.videoThumbDir.replace(AppPaths.rootPrefix, AppPaths.hiddenRootPrefix));

        // Lists album type "4" rows; the password is handed to the DAO as is.
        ArrayList<CloudVideo> backups = AlbumDataDao.getVideoAlbumList("4", 0, password);

        if (backups != null && !backups.isEmpty()) {
            SecureFileStore securefileStore = new SecureFileStore();

            for (CloudVideo backup : backups) {
                // album entry
                BackupContent cf = new BackupContent();
                cf.userId = String.valueOf(userId);
                cf.group = 2;
                cf.recordId = backup.orderId;

                String path = backup.videoUrl;
                // Rows with no URL or no file on disk are skipped before anything is inserted for
                // them.
                if (StringHelper.isNullOrEmpty(path)) {
                    continue;
                }

                File video = new File(path);
                if (video.exists()) {
                    cf.size = video.length();
                } else {
                    continue;
                }

                String hiddenPath = path;
                hiddenPath = removePrefix(hiddenPath);
                hiddenPath = toHiddenPath(hiddenPath);

                // A result of -1 skips this row with no records, 0 makes a plain copy to the
                // hidden path, and any other value is taken as already written.
                int ct = securefileStore.encryptVideoById(backup.videoUrl, hiddenPath, backup.videoFormat, backup.authorityId);
                switch (ct) {
                    case -1:
                        continue;
                    case 0:
                        PhoneUtils.copyFile(backup.videoUrl, hiddenPath);
                        break;
                    default:
                        break;
                }

                // Kept relative to rootPrefix so that restoreRecord can rebuild both rootPrefix +
                // path and hiddenRootPrefix + path from it.
                cf.path = backup.videoUrl.replace(AppPaths.rootPrefix, "");

                // The stored album name is decrypted for the meta, and restoreRecord encrypts it
                // again to find or create the album.
                String albumName = securefileStore.decryptTextById(backup.albumName, backup.authorityId);
                int authorId = backup.authorityId;
                int defaultFlag = backup.defaultFlag;
                String video_name = video.getName();
                // The companion file in videoThumbDir under the same file name as the video.
                String po_video_path = AppPaths.videoThumbDir + video_name;
                // Path of the hidden copy relative to hiddenVideoDir. It is used as both the name
                // and the cloud path suffix of the video entry.
                String path_name = po_video_path.replace(AppPaths.hiddenVideoDir, "");

                cf.name = video_name;
                cf.cloudPath = FilePaths.videoDir + video_name;
                cf.meta = buildAlbumJson(albumName, defaultFlag, authorId, path_name, backup.videoTime, backup.videoFormat);
                cf.time = System.currentTimeMillis();
                cf.status = 0;
                // The album entry is inserted before the companion file is checked, so a missing
                // companion file leaves only this entry for the row.
                BackupContentStore.insert(context, cf);

                // video entry
                cf = new BackupContent();
                cf.userId = String.valueOf(userId);
                cf.group = 2;
                cf.recordId = backup.orderId;

                File pvtVideo = new File(po_video_path);
                if (pvtVideo.exists()) {
                    cf.size = pvtVideo.length();
                } else {
                    // With no companion file, no video entry is written for this row.
                    continue;
                }

                hiddenPath = po_video_path;
                hiddenPath = removePrefix(hiddenPath);
                hiddenPath = toHiddenPath(hiddenPath);

                // Same result codes as the encryptVideoById switch above: -1 drops only the video
                // entry, 0 copies and any other value continues.
                int ct2 = securefileStore.restoreFileById(po_video_path, hiddenPath, backup.authorityId);
                switch (ct2) {
                    case -1:
                        continue;
                    case 0:
                        PhoneUtils.copyFile(po_video_path, hiddenPath);
                        break;
                    default:
                        break;
                }

                cf.path = po_video_path.replace(AppPaths.rootPrefix, "");

                cf.name = path_name;
                cf.cloudPath = FilePaths.videoDir + path_name;
                // Records the video's file name, which resolveLocalPath later cuts at its first
                // dot for the videoThumbDir path.
                cf.meta = buildVideoJson(backup.authorityId, video_name);
                cf.time = System.currentTimeMillis();
                cf.status = 0;
                BackupContentStore.insert(context, cf);
            }
        }
    }

    /**
     * Recreates an album or video from its hidden source file and then deletes that source. Early
     * returns for a missing source, authorId 0 or already-present album data leave the source file
     * in place, as does a thrown exception, which is caught.
     */
    public void restoreRecord(Context context, String userId, String nameKey, BackupContent cf, boolean createAlbum) {
        File hiddenDir = new File(AppPaths.videoThumbDir);
        if (!hiddenDir.exists()) {
            hiddenDir.mkdirs();
        }

        String metaText = cf.meta;
        if (StringHelper.isNullOrEmpty(metaText)) {
            return;
        }

        // Without an explicit source, the hidden counterpart of cf.path is used.
        if (StringHelper.isNullOrEmpty(cf.sourcePath)) {
            cf.sourcePath = AppPaths.hiddenRootPrefix + cf.path;
        }

        SecureFileStore secureFileStore = new SecureFileStore();
        // Local target; its parent directory is created before either branch writes to it.
        String pvtPath = AppPaths.rootPrefix + cf.path;
        String parentPath = PhoneUtils.getParentPath(pvtPath);
        PhoneUtils.ensureDirectory(parentPath);

        File hiddenFile = new File(cf.sourcePath);

        try {
            JSONObject metaObject = new JSONObject(metaText);
            String type = metaObject.getString("type");
            if (type.equals(FilePaths.smallLevel)) {
                if (!hiddenFile.exists()) {
                    CMTracer.debug(TAG, "videp not exist:" + cf.sourcePath);
                    return;
                }
                // authorId is read only after the source is confirmed, so a missing source returns
                // before a missing "authorId" can throw.
                String os_video_name = PhoneUtils.getLastPathSegment(cf.path);
                int authorId = metaObject.getInt("authorId");
                String video = os_video_name;
                // For names without ".dat", the target is rebuilt from the parent directory and
                // the last segment of cf.path.
                if (!cf.name.contains(".dat")) {
                    pvtPath = PhoneUtils.getParentPath(pvtPath) + File.separator + video;
                }
                // Result 0 copies the source as is and falls through to case 1's break, and 1, -1
                // and other values do nothing more, so the source is deleted at the end in every
                // case.
                int ct0 = secureFileStore.checkFileById(cf.sourcePath, pvtPath, authorId);
                switch (ct0) {
                    case 0:
                        PhoneUtils.copyFile(cf.sourcePath, pvtPath);
                    case 1:
                        //do nothing
                        break;
                    case -1:
                    default:
                        break;
                }
            } else if (type.equals(FilePaths.videoType)) {
                int authorId = metaObject.getInt("authorId");
                // A missing defaultFlag is taken as false and a missing videoFormate as "mp4",
                // unlike in isAlbumDataExists, which rejects both.
                boolean defaultFlag = false;
                try {
                    defaultFlag = metaObject.getBoolean("defaultFlag");
                } catch (Exception e) {
                }

                String videoTime = metaObject.getString("videoTime");
                String videoFormate = "mp4";
                try {
                    videoFormate = metaObject.getString("videoFormate");
                } catch (Exception e) {
                }

                String albumName = metaObject.getString("albumName");
                // authorId 0 returns before any album is looked up or created, leaving the source
                // file in place.
                if (authorId == 0) {
                    return;
                }

                // Album type 4 and a label built exactly as in isAlbumDataExists, so the two
                // methods resolve to the same album.
                int albumType = Integer.parseInt("4");

                RecordInfo album = new RecordInfo();
                album.width = albumType;
                album.count = authorId;

                if (defaultFlag) {
                    album.status = 1;
                    LocalCrypto sc = new LocalCrypto();
                    album.label = sc.encryptTextWithIndex("Default Video Album", authorId);
                } else {
                    album.label = secureFileStore.encryptTextById(albumName, authorId);
                    album.status = 0;
                }

                CMTracer.info(TAG, "check album name:" + albumName + ", defaultFlag:" + defaultFlag + ", album.albumName:" + album.label);

                int albumId = AlbumDao.findAlbumIdByName(album, context, userId);
                // A missing album is created here, and the new id links the data row.
                if (albumId <= 0) {
                    albumId = AlbumDao.insertAlbum(album, context, userId);
                }

                //insert albumData
                AlbumData data = new AlbumData();
                data.albumId = albumId;
                data.imageUrl = AppPaths.rootPrefix + cf.path;
                data.status = 0;
                data.albumType = albumType;
                data.flag = 0;
                data.authorId = authorId;
                data.mode = 1;
                data.videoTime = videoTime;
                data.videoFormat = videoFormate;

                // A nonzero id means the data row is already stored; both branches return before
                // the export, so the source file is kept.
                int dataId = AlbumDataDao.getVideoAlbumDataId(data, context, userId);
                if (dataId != 0) {
                    if (dataId == albumId) {
                        return;
                    }
                    AlbumDataDao.updateVideoAlbumId(data, albumId, userId);
                    return;
                }
                CMTracer.info(TAG, "check has albumData  : " + (dataId > 0));
                boolean result = AlbumDataDao.insertAlbumData(data, context, userId);
                CMTracer.info(TAG, "save albumData result : " + result);
                if (!result) {
                    AlbumDataDao.insertAlbumData(data, context, userId);
                }

                // Uses the same result codes as the smallLevel branch: 0 copies and falls through
                // to break, and other values leave the target as written.
                int ct0 = secureFileStore.exportVideoById(cf.sourcePath, pvtPath, authorId);
                switch (ct0) {
                    case 0:
                        PhoneUtils.copyFile(cf.sourcePath, pvtPath);
                    case 1:
                        //do nothing
                        break;
                    case -1:
                    default:
                        //do nothing
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Reached after either branch or for an unknown type, so the hidden source is deleted even
        // when the export returned -1.
        hiddenFile.delete();
    }

    /**
     * Inverse of removePrefix: "v/a.dat" becomes hiddenRootPrefix + "v/a.dat".
     */
    public final String toHiddenPath(String hiddenPath) {
        return AppPaths.hiddenRootPrefix + hiddenPath;
    }

    /**
     * String.replace removes every occurrence of rootPrefix, not only a leading one.
     */
    public final String removePrefix(String hiddenPath) {
        return hiddenPath.replace(AppPaths.rootPrefix, "");
    }

    /**
     * Maps a file's name into videoThumbDir. The result need not exist.
     */
    public final String getLocalPathOf(File file) {
        String videoName = file.getName();
        return AppPaths.videoThumbDir + videoName;
    }
}
