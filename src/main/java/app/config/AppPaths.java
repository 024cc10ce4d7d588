package app.config;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import ws.cysano.im.ui.KexinApp;

/**
 * The folders of the app's files. Each is set by one of the init calls at start and ends with a
 * slash, so callers append file names to it.
 */
public abstract class AppPaths {
    public static String CHAT_BG_DIR;
    public static String CLOUD_WORK_DIR;
    public static String DATA_DIR;
    public static String HIDDEN_DIR;
    public static String LOCK_SCREEN_DIR;
    public static String LOCK_SCREEN_PATH;
    public static String LOG_DIR;
    public static String MSG_CLOUD_DIR;
    public static String NOTE_DIR;
    public static String PRIVATE_LOCK_SCREEN_ROOT_PATH;
    public static String CAMERA_DIR;
    public static String ROOT_PATH_ALBUM;
    public static String ROOT_PATH_HIDDEN_DATA;
    public static String ROOT_PATH_TEMP_DATA;
    public static String THUMBNAIL_DIR;
    public static String VIRTUAL_CHAT_TEMP_PATH;
    public static String androidSourceDir;
    public static String apkDir;
    public static String appDataDir;
    public static String appFileDir;
    public static String appRootDir;
    public static String audioDir;
    public static String backupDir;
    public static String backupDirPath;
    public static String backupPath;
    public static String backupRoot;
    public static String baseDir;
    public static String basePath;
    public static String cacheDir;
    public static String cachePath;
    public static String cameraDir;
    public static String cameraPhotoDir;
    public static String cameraVideoDir;
    public static String chatBackgroundDir;
    public static String chatBgPath;
    public static String cloudDownloadDir;
    public static String cloudRestoreDir;
    public static String compositeMessageDir;
    public static String compressDir;
    public static String cysanoDirPath;
    public static String dataDir;
    public static String dataRoot;
    public static String databaseDir;
    public static String databasePath;
    public static String dbDir;
    public static String decryptTempDir;
    public static String docDir;
    public static String docPhotoDir;
    public static String docPhotoPrefix;
    public static String docRoot;
    public static String docRootDir;
    public static String docRootPath;
    public static String docVideoDir;
    public static String docVideoPrefix;
    public static String documentDir;
    public static String documentPath;
    public static String downloadDir;
    public static String downloadTempDir;
    public static String dropboxDocPath;
    public static String encryptedDir;
    public static String exportPhotoDir;
    public static String exportVideoDir;
    public static String extPicPath;
    public static String fileDataDir;
    public static String firstLevelCloudDir;
    public static String fullImageDir;
    public static String hiddenDirPath;
    public static String hiddenImageDir;
    public static String hiddenPhotoDir;
    public static String hiddenRootPrefix;
    public static String hiddenVideoDir;
    public static String htmlDir;
    public static String imageAlbumDir;
    public static String imageCacheDir;
    public static String imageDir;
    public static String imagesDirPath;
    public static String iosRestoreDir;
    public static String iosSourceDir;
    public static String keyDir;
    public static String keyFileDir;
    public static String keysDir;
    public static String keysDirectory;
    public static String legacySourceDir;
    public static String localVideoDir;
    public static String lockScreenDir;
    public static String lockScreenPath;
    public static String logDir;
    public static String logoFolder;
    public static String manifestDir;
    public static String mediaDir;
    public static String mediaFolder;
    public static String mediaRootDir;
    public static String noteDir;
    public static String originalDir;
    public static String otherRoot;
    public static String passwordPhotoDir;
    public static String pathPrefix;
    public static String pcmRootPath;
    public static String photoCacheDir;
    public static String photoCaptureDir;
    public static String photoDir;
    public static String photoThumbDir;
    public static String picFolder;
    public static String receivedPrefix;
    public static String recordDir;
    public static String recordMessagePath;
    public static String recordPath;
    public static String recordRoot;
    public static String replacePrefix;
    public static String rootDir;
    public static String rootPath;
    public static String rootPrefix;
    public static String rssCacheDir;
    public static String saveDir;
    public static String scompressDir;
    public static String secondaryDir;
    public static String sentAudioPrefix;
    public static String sentPrefix;
    public static String sharedDatDir;
    public static String sharedDir;
    public static String stickerDir;
    public static String storageRoot;
    public static String storageRootPrefix;
    public static String suffixPattern;
    public static String syncDir;
    public static String syveViaDir;
    public static String syveViaRoot;
    public static String tempBaseDir;
    public static String tempDir;
    public static String tempDirPath;
    public static String tempFolder;
    public static String tempFolderRoot;
    public static String tempPath;
    public static String tempRoot;
    public static String thumbDir;
    public static String thumbnailDir;
    public static String typeFiveRoot;
    public static String typeFourRoot;
    public static String unzipDir;
    public static String uploadDir;
    public static String userBaseDir;
    public static String userDataPath;
    public static String userDirPrefix;
    public static String userFolderRoot;
    public static String vaultDir;
    public static String vcardDir;
    public static String vcardPrefix;
    public static String videoAlbumDir;
    public static String videoDataDir;
    public static String videoDir;
    public static String videoPath;
    public static String videoTempPath;
    public static String videoThumbDir;
    public static String voiceDir;
    public static String voiceMailDir;
    public static String voiceMailMp3Dir;
    public static String voicePrefix;
    public static String voicemailRoot;
    public static String wavRootPath;
    public static String workDir;
    public static String zipPath;
    public static List<String> pathPrefixes = new ArrayList<String>();

    /** The folder name of the app on shared storage, under which the old versions kept their files. */
    private static final String LEGACY_FOLDER = "CysaNo";

    public static void initCysaNoPaths(boolean newStorage, KexinApp app) {
        build(storageRoot(newStorage, app, LEGACY_FOLDER), app);
    }

    public static void initCmnPaths(boolean newStorage, KexinApp app) {
        build(storageRoot(newStorage, app, "Cmn"), app);
    }

    public static void initVaultPaths() {
        KexinApp app = KexinApp.getInstance();
        build(storageRoot(true, app, "Vault"), app);
    }

    public static void setUseNewStorage(boolean newStorage, Context context) {
        build(storageRoot(newStorage, context, "Cmn"), context);
    }

    /** New storage is the app's own external files folder; the old one is a folder on shared storage. */
    private static String storageRoot(boolean newStorage, Context context, String folder) {
        File dir = null;
        if (context != null) {
            dir = newStorage ? context.getExternalFilesDir(null) : null;
            if (dir == null && newStorage) {
                dir = context.getFilesDir();
            }
        }
        if (dir == null) {
            dir = new File(Environment.getExternalStorageDirectory(), folder);
        }
        return dir.getAbsolutePath() + "/";
    }

    private static void build(String root, Context context) {
        basePath = root;
        baseDir = root;
        rootDir = root;
        rootPath = root;
        appRootDir = root;
        storageRoot = root;
        rootPrefix = root;
        storageRootPrefix = root;
        pathPrefix = root;
        replacePrefix = root;
        cysanoDirPath = root;
        userBaseDir = root;
        appFileDir = root + "files/";
        appDataDir = root + "data/";
        hiddenRootPrefix = root + ".hidden/";
        CAMERA_DIR = root + "camera/";
        androidSourceDir = root + "source/android/";
        iosSourceDir = root + "source/ios/";
        legacySourceDir = root + "source/legacy/";
        docPhotoPrefix = "doc_photo_";
        docVideoPrefix = "doc_video_";
        suffixPattern = "^" + Pattern.quote(root);
        CHAT_BG_DIR = root + "chat_bg/";
        CLOUD_WORK_DIR = root + "cloud_work/";
        DATA_DIR = root + "data/";
        HIDDEN_DIR = root + "hidden/";
        LOCK_SCREEN_DIR = root + "lock_screen/";
        LOCK_SCREEN_PATH = root + "lock_screen/";
        LOG_DIR = root + "log/";
        MSG_CLOUD_DIR = root + "msg_cloud/";
        NOTE_DIR = root + "note/";
        PRIVATE_LOCK_SCREEN_ROOT_PATH = root + "private_lock_screen_root/";
        ROOT_PATH_ALBUM = root + "album/";
        ROOT_PATH_HIDDEN_DATA = root + "hidden_data/";
        ROOT_PATH_TEMP_DATA = root + "temp_data/";
        THUMBNAIL_DIR = root + "thumbnail/";
        VIRTUAL_CHAT_TEMP_PATH = root + "virtual_chat_temp/";
        apkDir = root + "apk/";
        audioDir = root + "audio/";
        backupDir = root + "backup/";
        backupDirPath = root + "backup_dir/";
        backupPath = root + "backup/";
        backupRoot = root + "backup/";
        cacheDir = root + "cache/";
        cachePath = root + "cache/";
        cameraDir = root + "camera/";
        cameraPhotoDir = root + "camera_photo/";
        cameraVideoDir = root + "camera_video/";
        chatBackgroundDir = root + "chat_background/";
        chatBgPath = root + "chat_bg/";
        cloudDownloadDir = root + "cloud_download/";
        cloudRestoreDir = root + "cloud_restore/";
        compositeMessageDir = root + "composite_message/";
        compressDir = root + "compress/";
        dataDir = root + "data/";
        dataRoot = root + "data/";
        databaseDir = root + "database/";
        databasePath = root + "database/";
        dbDir = root + "db/";
        decryptTempDir = root + "decrypt_temp/";
        docDir = root + "doc/";
        docPhotoDir = root + "doc_photo/";
        // The set-up makes each account's My Document and temp folders under documentDir.
        docRoot = root + "document/";
        docRootDir = root + "doc_root/";
        docRootPath = root + "doc_root/";
        docVideoDir = root + "doc_video/";
        documentDir = root + "document/";
        documentPath = root + "document/";
        downloadDir = root + "download/";
        downloadTempDir = root + "download_temp/";
        dropboxDocPath = root + "dropbox_doc/";
        encryptedDir = root + "encrypted/";
        exportPhotoDir = root + "export_photo/";
        exportVideoDir = root + "export_video/";
        extPicPath = root + "ext_pic/";
        fileDataDir = root + "file_data/";
        firstLevelCloudDir = root + "data/"; // the keys.txt that the super password writes in dataDir
        fullImageDir = root + "full_image/";
        hiddenDirPath = root + "hidden_dir/";
        hiddenImageDir = root + "hidden_image/";
        hiddenPhotoDir = root + "hidden_photo/";
        hiddenVideoDir = root + "hidden_video/";
        htmlDir = root + "html/";
        imageAlbumDir = root + "image_album/";
        imageCacheDir = root + "image_cache/";
        imageDir = root + "image/";
        imagesDirPath = root + "images_dir/";
        iosRestoreDir = root + "ios_restore/";
        keyDir = root + "key/";
        keyFileDir = root + "key_file/";
        keysDir = root + "keys/";
        keysDirectory = root + "data/";
        localVideoDir = root + "local_video/";
        lockScreenDir = root + "lock_screen/";
        lockScreenPath = root + "lock_screen/";
        logDir = root + "log/";
        logoFolder = root + "logo/";
        manifestDir = root + "manifest/";
        mediaDir = root + "media/";
        mediaFolder = root + "media/";
        mediaRootDir = root + "media_root/";
        noteDir = root + "note/";
        originalDir = root + "original/";
        otherRoot = root + "other/";
        passwordPhotoDir = root + "password_photo/";
        pcmRootPath = root + "voicemail/"; // a record's pcm goes to "record/", as VoiceRecorder replaces the folder
        photoCacheDir = root + "photo_cache/";
        photoCaptureDir = root + "photo_capture/";
        photoDir = root + "photo/";
        photoThumbDir = root + "photo_thumb/";
        picFolder = root + "pic/";
        receivedPrefix = root + "received/";
        recordDir = root + "record/";
        recordMessagePath = root + "record_message/";
        recordPath = root + "record/";
        recordRoot = root + "record/";
        rssCacheDir = root + "rss_cache/";
        saveDir = root + "save/";
        scompressDir = root + "scompress/";
        secondaryDir = root + "secondary/";
        sentAudioPrefix = root + "sent_audio/";
        sentPrefix = root + "sent/";
        sharedDatDir = root + "shared_dat/";
        sharedDir = root + "shared/";
        stickerDir = root + "sticker/";
        syncDir = root + "sync/";
        syveViaDir = root + "syve_via/";
        syveViaRoot = root + "syve_via/";
        tempBaseDir = root + "temp_base/";
        tempDir = root + "temp/";
        tempDirPath = root + "temp_dir/";
        tempFolder = root + "temp/";
        tempFolderRoot = root + "temp_folder/";
        tempPath = root + "temp/";
        tempRoot = root + "temp/";
        thumbDir = root + "thumb/";
        thumbnailDir = root + "thumbnail/";
        typeFiveRoot = root + "type_five/";
        typeFourRoot = root + "type_four/";
        unzipDir = root + "unzip/";
        uploadDir = root + "upload/";
        userDataPath = root + "user_data/";
        userDirPrefix = root + "user_dir/";
        userFolderRoot = root + "user_folder/";
        vaultDir = root + "vault/";
        vcardDir = root + "vcard/";
        vcardPrefix = root + "vcard/";
        videoAlbumDir = root + "video_album/";
        videoDataDir = root + "video_data/";
        videoDir = root + "video/";
        videoPath = root + "video/";
        videoTempPath = root + "video_temp/";
        videoThumbDir = root + "videothumb/"; // video thumbnails: the chat's (their clips beside them in "videos/") and the video albums'
        voiceDir = root + "voice/";
        voiceMailDir = root + "voice_mail/";
        voiceMailMp3Dir = root + "voice_mail_mp3/";
        voicePrefix = root + "voice/";
        voicemailRoot = root + "voicemail/";
        wavRootPath = root + "record/";
        workDir = root + "work/";
        zipPath = root + "zip/";
        pathPrefixes.clear();
        pathPrefixes.add(root);
        String legacy = new File(Environment.getExternalStorageDirectory(), LEGACY_FOLDER).getAbsolutePath() + "/";
        if (!legacy.equals(root)) {
            pathPrefixes.add(legacy);
        }
    }
}
