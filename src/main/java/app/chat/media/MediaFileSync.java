package app.chat.media;

import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import org.json.JSONObject;

import app.backup3.BackupContentStore;
import app.backup.model.BackupContent;
import app.config.AppPaths;
import app.config.FilePaths;
import app.crypto2.LocalCrypto;
import app.crypto2.Md5Hasher;
import app.crypto3.SecureFileStore;
import syvevia.DocUtils;
import app.storage2.AppUtils;
import app.util.CMTracer;
import app.util.FileUtils;
import app.util.PhoneUtils;
import app.util.StringHelper;

import ws.cysano.im.model.record.RecordData;

/**
 * 媒体文件同步工具，负责 type-4/5 的文件同步与清理
 */
public class MediaFileSync {
    /**
     * Only authorId is written, and type is not used. If the put fails, the error is traced and
     * "{}" is returned.
     */
    public String buildAuthorJson(int type, RecordData data) {
        JSONObject json = new JSONObject();
        try {
            json.put("authorId", data.authorId);
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("getPicMetaJsonAction", e.getMessage());
        }
        return json.toString();
    }

    /**
     * Only type 4 and type 5 add a "type" key (modeZero or modeOne). Any other type leaves it out.
     * A failing put skips the remaining keys, and the JSON built so far is returned.
     */
    public static String buildPicMeta(int type, RecordData data) {
        JSONObject json = new JSONObject();
        try {
            json.put("name", data.fileName);
            json.put("aes", data.aes);
            json.put("createtime", data.createTime);
            json.put("authorId", data.authorId);
            json.put("msgid", data.msgId);
            json.put("duration", data.duration);
            if (type == 4) {
                json.put("type", FilePaths.modeZero);
            } else if (type == 5) {
                json.put("type", FilePaths.modeOne);
            }
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("getPicMetaJsonAction", e.getMessage());
        }
        return json.toString();
    }

    // 根据云端记录推算本地文件路径
    public static String buildFilePath(BackupContent item) {
        // With no "/" in the path, lastIndexOf gives -1, so the whole path is used as the file
        // name.
        int i = item.path.lastIndexOf("/");
        String fileName = item.path.substring(i + 1);
        String jsonStr = item.metaJson;
        // Stays 0 when metaJson is missing, is not JSON or lacks authorId, so the path lands in
        // folder "0".
        int ownerId = 0;
        try {
            JSONObject json = new JSONObject(jsonStr);
            ownerId = json.getInt("authorId");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String originalName = fileName.replace(".manifest", "");
        String decodedName = AppUtils.decodeText(originalName);
        // A name whose decoded form fails isAfterEpoch is stored locally as "version_head_1" plus
        // the base64 of the raw name. checkFileExists applies the same mapping, so the two must
        // change together.
        if (!AppUtils.isAfterEpoch(decodedName)) {
            String encodedName = AppUtils.base64Encode(originalName);
            decodedName = "version_head_1" + encodedName;
        }
        String filePath = "";
        // Example: type 4, authorId 12 and path ".../X.manifest" give typeFourRoot + "12/" +
        // mapped X + ".manifest". Any other file name gets ".dat". Types other than 4 and 5 return
        // "".
        if (item.type == 4) {
            if (fileName.contains(".manifest")) {
                filePath = AppPaths.typeFourRoot + ownerId + File.separator + decodedName + ".manifest";
            } else {
                filePath = AppPaths.typeFourRoot + ownerId + File.separator + decodedName + ".dat";
            }
        } else if (item.type == 5) {
            if (fileName.contains(".manifest")) {
                filePath = AppPaths.typeFiveRoot + ownerId + File.separator + decodedName + ".manifest";
            } else {
                filePath = AppPaths.typeFiveRoot + ownerId + File.separator + decodedName + ".dat";
            }
        }
        // CR and LF are stripped from the whole path so the result is a single line.
        return filePath.replaceAll("\r|\n", "");
    }

    /**
     * .manifest .dat 文件过滤器
     */
    public static FilenameFilter datOrManifestFilter() {
        // This is a case-sensitive suffix match. A directory whose name ends in ".dat" or
        // ".manifest" is accepted too.
        return new FilenameFilter() {
            public boolean accept(File dir, String name) {
                try {
                    if (name.endsWith(".manifest")) {
                        return true;
                    } else if (name.endsWith(".dat")) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        };
    }

    /**
     * .manifest 文件过滤器
     */
    public static FilenameFilter manifestFilter() {
        return new FilenameFilter() {
            public boolean accept(File dir, String name) {
                try {
                    if (name.endsWith(".manifest")) {
                        return true;
                    }
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        };
    }

    /**
     * Accepts names that parse as an int of 1 or more. "0", negatives, text and values beyond int
     * range are rejected, and each non-number prints a stack trace. syncDirectory relies on this
     * before calling Integer.parseInt on the folder name.
     */
    public FilenameFilter positiveNumberFilter() {
        return new FilenameFilter() {
            public boolean accept(File dir, String name) {
                try {
                    int count = Integer.parseInt(name);
                    if (count < 1) {
                        return false;
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        };
    }

    /**
     * 清理 type-4 和 type-5 本地表中已无对应文件的记录
     */
    public boolean cleanAll(Context context) {
        // Always returns false, whatever the cleanup did.
        cleanOrphanFiles(context, 4);
        cleanOrphanFiles(context, 5);
        return false;
    }

    /**
     * 在本地表中清除本地已不存在文件的记录
     */
    public final void cleanOrphanFiles(Context context, int type) {
        // Collects the relative path of every .dat and .manifest under numeric author folders,
        // then deletes each stored record of this type whose name is not in that list. If the root
        // folder is missing, or the type is neither 4 nor 5, the list is empty and every record of
        // the type is removed.
        File typeRootDir = null;
        if (type == 4) {
            typeRootDir = new File(AppPaths.typeFourRoot);
        } else if (type == 5) {
            typeRootDir = new File(AppPaths.typeFiveRoot);
        }
        ArrayList<String> newPathList = new ArrayList<String>();
        if (typeRootDir != null && typeRootDir.exists()) {
            File[] authorDirList = typeRootDir.listFiles(positiveNumberFilter());
            if (authorDirList != null && authorDirList.length > 0) {
                for (File authorDir : authorDirList) {
                    File[] fileList = authorDir.listFiles(datOrManifestFilter());
                    if (fileList == null || fileList.length <= 0) {
                        continue;
                    }
                    for (File file : fileList) {
                        String fileName = file.getName();
                        if (fileName.contains(".manifest")) {
                            String relativePath = relativePath(file);
                            String originalName = fileName.replace(".manifest", "");
                            // Both branches add the path the same way, so the prefix does not
                            // change the outcome.
                            boolean youiosNew = originalName.startsWith("version_head_1");
                            if (youiosNew) {
                                newPathList.add(relativePath);
                            } else {
                                newPathList.add(relativePath);
                            }
                        } else if (fileName.contains(".dat")) {
                            String relativePath = relativePath(file);
                            String originalName = fileName.replace(".dat", "");
                            boolean youiosNew = originalName.startsWith("version_head_1");
                            if (youiosNew) {
                                newPathList.add(relativePath);
                            } else {
                                newPathList.add(relativePath);
                            }
                        }
                    }
                }
            }
        }
        ArrayList<BackupContent> listFromLocalDB = BackupContentStore.getAllByGroup(context, type);
        if (listFromLocalDB == null || listFromLocalDB.isEmpty()) {
            return;
        }
        for (BackupContent localDbData : listFromLocalDB) {
            String relativePath = localDbData.name;
            // Record names must be in relativePath form (pathPrefix removed) to match.
            if (!newPathList.contains(relativePath)) {
                BackupContentStore.deleteByNameAndGrop(context, relativePath, type);
            }
        }
    }

    public boolean verifyFile(Context context, String remoteFilePath, BackupContent cloudFileData,
                              boolean isBigFile) {
        // context and remoteFilePath are not used. A big file only needs its temp .dat copy. Other
        // files need the local file, and a .manifest must also match the stored hash.
        if (isBigFile) {
            return checkDatExists(cloudFileData);
        } else {
            return checkFileExists(cloudFileData);
        }
    }

    public void syncAll(Context context, int type, int authorId, String version) {
        // type and version are ignored, so both type 4 and type 5 are always synced.
        syncDirectory(context, 4, authorId);
        syncDirectory(context, 5, authorId);
    }

    public final void syncDirectory(Context context, int type, int authorId) {
        // Pairs each X.manifest with X.dat in the same author folder and writes two records. The
        // manifest goes to tempDir through encryptFileById, and the .dat is copied there as is.
        // Temp paths are tempDir + relativePath, which is where checkDatExists and
        // finishFileTransfer look.
        File typeRootDir = null;
        if (type == 4) {
            typeRootDir = new File(AppPaths.typeFourRoot);
        } else if (type == 5) {
            typeRootDir = new File(AppPaths.typeFiveRoot);
        }
        if (typeRootDir == null || !typeRootDir.exists()) {
            return;
        }
        File[] authorDirList = typeRootDir.listFiles(positiveNumberFilter());
        SecureFileStore cryptoAction = new SecureFileStore();
        if (authorDirList == null || authorDirList.length <= 0) {
            return;
        }
        // 循环authorID,每个ID对应一个文件夹
        for (File authorDir : authorDirList) {
            // positiveNumberFilter only passes names that parse as positive ints, so this parse
            // does not throw.
            int ownerId = Integer.parseInt(authorDir.getName());
            File[] manifestFiles = authorDir.listFiles(manifestFilter());
            if (manifestFiles == null || manifestFiles.length <= 0) {
                continue;
            }
            // 每个authorId文件夹中的多个.manifest文件
            for (File manifestFile : manifestFiles) {
                String manifestPath = manifestFile.getPath();
                String cipherPath = manifestPath.replace(".manifest", ".dat");
                String relativePath = relativePath(manifestFile);
                String fileName = manifestFile.getName().replace(".manifest", "");
                String encodedName;
                // Manifests with the version_head_1 prefix are skipped entirely, .dat partner
                // included.
                boolean youiosNew = fileName.startsWith("version_head_1");
                if (youiosNew) {
                    String removePrefix = fileName.replace("version_head_1", "");
                    AppUtils.base64Decode(removePrefix);
                    // 带 version_head_1 前缀的文件不在这里同步
                    continue;
                } else {
                    String iOSPattern = AppUtils.encodeText(fileName);
                    encodedName = iOSPattern;
                }
                File datFile = new File(cipherPath);
                String cipherRelativePath = relativePath(datFile);
                RecordData data = null;
                if (type == 4) {
                    data = parseRecordFileLocal(manifestFile, ownerId);
                } else if (type == 5) {
                    data = parseRecordFile(manifestFile, ownerId);
                }
                // null means decryption failed, the content had no "plist version" marker or a
                // numeric type-5 field did not parse, and the pair is then skipped.
                if (data == null) {
                    continue;
                }
                // 先同步.manifest文件
                BackupContent cipherData = BackupContentStore.findByGroupAndName(context, type,
                        relativePath);
                String checksum = computeFileHash(manifestFile);
                String metadata = buildAuthorJson(type, data);
                // dab表里有记录
                if (cipherData != null) {
                    // 相同的skip掉
                    if (cipherData.hash.equals(checksum)) {
                        // An unchanged manifest hash skips the .dat record as well, so the .dat is
                        // refreshed only when its manifest changes.
                        continue;
                    }
                    // dab表里，本地md5 vs db_md5不一样，则把.manifest文件copy到temp中并加密
                    String topathparent = AppPaths.tempDir + relativePath;
                    PhoneUtils.ensureDirectory(PhoneUtils.getParentPath(topathparent));
                    int result = cryptoAction.encryptFileById(manifestPath, topathparent,
                            data.authorId);
                    // -1 drops this pair. 0 means no encryption was applied and the plain file is
                    // copied instead. Any other result keeps the encrypted output.
                    if (result == -1) {
                        continue;
                    }
                    if (result == 0) {
                        // 不用加密，直接copy
                        PhoneUtils.copyFile(manifestPath, topathparent);
                    }
                    // ownerId takes the method's authorId argument, while the path uses the
                    // folder's owner id, and the two can differ.
                    cipherData.ownerId = authorId;
                    cipherData.name = relativePath;
                    cipherData.path = buildManifestPath(type, ownerId, encodedName);
                    cipherData.type = type;
                    cipherData.size = manifestFile.length();
                    cipherData.modifiedTime = System.currentTimeMillis();
                    cipherData.hash = checksum;
                    cipherData.metaJson = metadata;
                    cipherData.state = 0;
                    BackupContentStore.saveOrUpdate(context, cipherData, cipherData.id);
                } else {
                    // 如果库里没有此记录，先把manifest文件copy到temp目录
                    String topathparent = AppPaths.tempDir + relativePath;
                    PhoneUtils.ensureDirectory(PhoneUtils.getParentPath(topathparent));
                    int result = cryptoAction.encryptFileById(manifestPath, topathparent,
                            data.authorId);
                    if (result == -1) {
                        continue;
                    }
                    if (result == 0) {
                        PhoneUtils.copyFile(manifestPath, topathparent);
                    }
                    // 再保存到本地数据库backuptable
                    cipherData = new BackupContent();
                    cipherData.name = relativePath;
                    cipherData.path = buildManifestPath(type, ownerId, encodedName);
                    cipherData.size = manifestFile.length();
                    cipherData.state = 0;
                    cipherData.extra = "";
                    cipherData.type = type;
                    cipherData.ownerId = authorId;
                    cipherData.flag = 0;
                    cipherData.modifiedTime = System.currentTimeMillis();
                    cipherData.hash = checksum;
                    cipherData.metaJson = metadata;
                    BackupContentStore.insert(context, cipherData);
                }
                // 这里是同步.dat文件
                BackupContent datData = BackupContentStore.findByGroupAndName(context, type, cipherRelativePath);
                checksum = computeFileHash(datFile);
                // The .dat record gets the full metadata from buildPicMeta, while the manifest
                // record gets only authorId. Both carry authorId, which the check methods read.
                metadata = buildPicMeta(type, data);
                if (datData != null) {
                    String frompathparent = AppPaths.tempDir + cipherRelativePath;
                    PhoneUtils.ensureDirectory(PhoneUtils.getParentPath(frompathparent));
                    // Unlike the manifest, the .dat is not passed through encryptFileById.
                    PhoneUtils.copyFile(cipherPath, frompathparent);
                    datData.ownerId = authorId;
                    datData.name = cipherRelativePath;
                    datData.path = buildRemotePath(type, ownerId, encodedName);
                    datData.size = datFile.length();
                    datData.modifiedTime = System.currentTimeMillis();
                    datData.hash = checksum;
                    datData.metaJson = metadata;
                    datData.state = 0;
                    BackupContentStore.saveOrUpdate(context, datData, datData.id);
                } else {
                    // 如果库里没有此记录，先把dat文件copy到temp目录
                    String frompathparent = AppPaths.tempDir + cipherRelativePath;
                    PhoneUtils.ensureDirectory(PhoneUtils.getParentPath(frompathparent));
                    PhoneUtils.copyFile(cipherPath, frompathparent);
                    // 再保存到本地数据库backuptable
                    datData = new BackupContent();
                    datData.name = cipherRelativePath;
                    datData.path = buildRemotePath(type, ownerId, encodedName);
                    datData.size = datFile.length();
                    datData.state = 0;
                    datData.extra = "";
                    datData.type = type;
                    datData.ownerId = authorId;
                    datData.flag = 0;
                    datData.modifiedTime = System.currentTimeMillis();
                    datData.hash = checksum;
                    datData.metaJson = metadata;
                    BackupContentStore.insert(context, datData);
                }
            }
        }
    }

    public void finishFileTransfer(Context context, String remouteFilePath, String localFileName,
            BackupContent localFileData, boolean isBigFile) {
        // The local target is pathPrefix + name, the inverse of relativePath. Without a tempPath,
        // the download is expected at tempDir + name, as syncDirectory lays it out.
        String topathparent = buildLocalPath(localFileData.name);
        PhoneUtils.ensureDirectory(PhoneUtils.getParentPath(topathparent));
        if (StringHelper.isEmpty(localFileData.tempPath)) {
            localFileData.tempPath = AppPaths.tempDir + localFileData.name;
        }
        // A manifest with empty metaJson, or whose metaJson lacks authorId, is not written to the
        // target at all.
        if (localFileData.path.contains(".manifest")) {
            String metaJson = localFileData.metaJson;
            if (!StringHelper.isEmpty(metaJson)) {
                // .manifest文件下载下来后需要解密
                SecureFileStore cryptoAction = new SecureFileStore();
                try {
                    JSONObject json = new JSONObject(metaJson);
                    int authorId = json.getInt("authorId");
                    // The key is authorId as a decimal string. A result of 0 means the file was
                    // not encrypted, so it is copied as is.
                    int decryptResult = cryptoAction.decryptFileByKey(localFileData.tempPath,
                            topathparent,
                            authorId + "");// 指定解密文件的路径，和解密后文件的路径
                    if (decryptResult == 0) {
                        // 不用解密，直接copy
                        PhoneUtils.copyFile(localFileData.tempPath, topathparent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            PhoneUtils.copyFile(localFileData.tempPath, topathparent);
        }
    }

    public final RecordData parseRecordFile(File manifestFile, int timestamp) {
        // 使用临时文件夹进行 .manifest 的解密
        String destPath = AppPaths.typeFiveRoot + timestamp + "/temp";
        PhoneUtils.ensureDirectory(destPath);
        String manifestTmpPath = destPath + "/" + manifestFile.getName();
        String localManifestPath = manifestFile.getAbsolutePath();
        LocalCrypto cryptoAction = new LocalCrypto();
        // Decrypts into a temp copy under typeFiveRoot/<id>/temp. That folder does not match
        // manifestFilter, so it is never picked up as a manifest. The copy is deleted after
        // reading.
        boolean readResult = cryptoAction.decryptFileWithIndex(manifestFile.getAbsolutePath(),
                manifestTmpPath,
                timestamp);
        RecordData recordData = null;
        if (readResult) {
            // .manifest文件通常都不大，用String直接读取
            String strManifest = DocUtils.readFile(manifestTmpPath);
            if (strManifest.contains("plist version")) {
                // 9 is the length of ".manifest", so "abc.manifest" gives "abc".
                String uuidWithSlash = manifestFile.getName().substring(0, manifestFile.getName()
                        .length()
                        - 9);
                recordData = new RecordData();
                recordData.fileName = DocUtils.extractString(strManifest, "<key>name</key>");
                recordData.createTime = DocUtils.extractDate(strManifest, "<key>createtime</key>");
                recordData.aes = DocUtils.extractString(strManifest, "<key>aes</key>");
                recordData.duration = DocUtils.extractString(strManifest, "<key>duration</key>");
                recordData.authorId = timestamp;
                recordData.datPath = localManifestPath.substring(0, localManifestPath.length() - 9);
                recordData.datPath += ".dat";
                recordData.localDatPath = destPath + "/" + uuidWithSlash + ".dat";
                String msgid = DocUtils.extractString(strManifest, "<key>msgId</key>");
                // A missing or non-numeric msgId or fileTimeDuration gives null, and the temp
                // copy is still deleted.
                try {
                    recordData.msgId = Long.parseLong(msgid);
                    recordData.fileShowName = DocUtils.extractString(strManifest,
                            "<key>fileShowName</key>");
                    String fileTimeDuration = DocUtils.extractString(strManifest,
                            "<key>fileTimeDuration</key>");
                    recordData.fileTimeDuration = Long.parseLong(fileTimeDuration);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    recordData = null;
                }
            }
            FileUtils.deleteFile(new File(manifestTmpPath));
        }
        return recordData;
    }

    public final RecordData parseRecordFileLocal(File manifestFile, int timestamp) {
        // 使用临时文件夹进行 .manifest 的解密
        String destPath = AppPaths.typeFiveRoot + timestamp + "/temp";
        PhoneUtils.ensureDirectory(destPath);
        String manifestTmpPath = destPath + "/" + manifestFile.getName();
        String localManifestPath = manifestFile.getAbsolutePath();
        LocalCrypto cryptoAction = new LocalCrypto();
        boolean readResult = cryptoAction.decryptFileWithIndex(manifestFile.getAbsolutePath(),
                manifestTmpPath,
                timestamp);
        RecordData recordData = null;
        if (readResult) {
            // .manifest文件通常都不大，用String直接读取
            String strManifest = DocUtils.readFile(manifestTmpPath);
            if (strManifest.contains("plist version")) {
                String uuidWithSlash = manifestFile.getName().substring(0, manifestFile.getName()
                        .length()
                        - 9);
                recordData = new RecordData();
                recordData.fileName = DocUtils.extractString(strManifest, "<key>name</key>");
                recordData.createTime = DocUtils.extractDate(strManifest, "<key>createtime</key>");
                recordData.aes = DocUtils.extractString(strManifest, "<key>aes</key>");
                recordData.duration = DocUtils.extractString(strManifest, "<key>duration</key>");
                recordData.authorId = timestamp;
                recordData.datPath = localManifestPath.substring(0, localManifestPath.length() - 9);
                recordData.datPath += ".dat";
                recordData.localDatPath = AppPaths.typeFourRoot + timestamp + File.separator + "temp"
                        + File.separator + uuidWithSlash + ".dat";
            }
            FileUtils.deleteFile(new File(manifestTmpPath));
        }
        return recordData;
    }

    /**
     * Example: type 5, authorId 7 and name N give audioMessageDir + "7/N". Types other than 4 and
     * 5 give "".
     */
    public final String buildRemotePath(int type, int authorId, String encodedName) {
        if (type == 4) {
            return FilePaths.audioBoxDir + authorId + "/" + encodedName;
        } else if (type == 5) {
            return FilePaths.audioMessageDir + authorId + "/" + encodedName;
        }
        return "";
    }

    /**
     * Same as buildRemotePath with ".manifest" appended.
     */
    public final String buildManifestPath(int type, int authorId, String encodedName) {
        if (type == 4) {
            return FilePaths.audioBoxDir + authorId + "/" + encodedName + ".manifest";
        } else if (type == 5) {
            return FilePaths.audioMessageDir + authorId + "/" + encodedName + ".manifest";
        }
        return "";
    }

    public final String buildLocalPath(String name) {
        return AppPaths.pathPrefix + name;
    }

    public final String relativePath(File f) {
        // Removes every occurrence of pathPrefix, not just a leading one.
        String path = f.getPath();
        path = path.replace(AppPaths.pathPrefix, "");
        return path;
    }

    public final String computeFileHash(File f) {
        String filePath = relativePath(f);
        String fileMD5 = "";
        // A .dat hash is the MD5 of its file name bytes in the default charset, so a rename
        // changes it and a content change does not. A .manifest is hashed by content, and other
        // files give "".
        if (filePath.endsWith(".dat")) {
            String fileName = f.getName();
            Md5Hasher md5 = new Md5Hasher();
            byte[] data = fileName.getBytes();
            fileMD5 = md5.md5Hex(data);
        } else if (filePath.endsWith(".manifest")) {
            Md5Hasher md5 = new Md5Hasher();
            fileMD5 = md5.hashFile(f.getPath());
        }
        return fileMD5;
    }

    public final boolean checkDatExists(BackupContent datData) {
        // Empty metaJson counts as present. Otherwise the temp copy is checked at tempDir + the
        // type-root path with pathPrefix removed. A JSON error gives false.
        String index = datData.metaJson;
        if (StringHelper.isEmpty(index)) {
            return true;
        }
        boolean result = false;
        try {
            JSONObject json = new JSONObject(index);
            int authorId = json.getInt("authorId");
            String fileName = PhoneUtils.getLastPathSegment(datData.path); // 最后的".dat"
            String filePath = authorId + File.separator + fileName;
            if (datData.type == 4) {
                filePath = AppPaths.typeFourRoot + filePath;
            } else if (datData.type == 5) {
                filePath = AppPaths.typeFiveRoot + filePath;
            }
            String s = filePath.replace(AppPaths.pathPrefix, "");
            filePath = AppPaths.tempDir + s;
            result = PhoneUtils.isFileExists(filePath);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return result;
    }

    public final boolean checkFileExists(BackupContent cloudFileData) {
        String metaJson = cloudFileData.metaJson;
        if (StringHelper.isEmpty(metaJson)) {
            return true;
        }
        boolean result = false;
        try {
            JSONObject json = new JSONObject(metaJson);
            int ownerId = json.getInt("authorId");
            String fileName = PhoneUtils.getLastPathSegment(cloudFileData.path); // 最后的".dat"或者".manifest"
            String filePath;
            // The name mapping matches buildFilePath. A .manifest needs a local file whose hash
            // ends with the stored hash, so an empty stored hash always matches. A .dat only needs
            // to exist.
            if (fileName.contains(".manifest")) {
                String originalName = fileName.replace(".manifest", "");
                String realId = AppUtils.decodeText(originalName);
                boolean isNewFile = AppUtils.isAfterEpoch(realId);
                if (isNewFile) {
                    filePath = ownerId + File.separator + realId + ".manifest";
                } else {
                    String newId = "version_head_1" + AppUtils.base64Encode(originalName);
                    filePath = ownerId + File.separator + newId + ".manifest";
                }
                if (cloudFileData.type == 4) {
                    filePath = AppPaths.typeFourRoot + filePath;
                } else if (cloudFileData.type == 5) {
                    filePath = AppPaths.typeFiveRoot + filePath;
                }
                filePath = filePath.replaceAll("\r|\n", "");
                result = PhoneUtils.isFileExists(filePath);
                if (result) {
                    // md5比较
                    File localFile = new File(filePath);
                    String localFileMD5 = computeFileHash(localFile);
                    String cloudMD5Code = cloudFileData.hash;
                    if (localFileMD5.endsWith(cloudMD5Code)) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
            } else {
                String originalName = fileName.replace(".dat", "");
                String realId = AppUtils.decodeText(originalName);
                boolean isNewFile = AppUtils.isAfterEpoch(realId);
                if (isNewFile) {
                    filePath = ownerId + File.separator + realId + ".dat";
                } else {
                    String newId = "version_head_1" + AppUtils.base64Encode(originalName);
                    filePath = ownerId + File.separator + newId + ".dat";
                }
                if (cloudFileData.type == 4) {
                    filePath = AppPaths.typeFourRoot + filePath;
                } else if (cloudFileData.type == 5) {
                    filePath = AppPaths.typeFiveRoot + filePath;
                }
                filePath = filePath.replaceAll("\r|\n", "");
                result = PhoneUtils.isFileExists(filePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return result;
    }

}
