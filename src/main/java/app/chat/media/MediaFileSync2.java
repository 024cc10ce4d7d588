/*
 * Mirrors contact media for group 9 between a folder under the storage prefix and one under
 * appRootDir, and keeps BackupContent records for it. A file counts only when its name equals the
 * MD5 hex of a known contact's id plus ".png". importFolderFiles encrypts matching files into the
 * app-root mirror and prunes group records not in that set. syncFilesToDatabase scans the mirror
 * and inserts or updates records, using a name-and-size hash to detect changes. uploadFile goes
 * the other way, decrypting a record's local file to a path under the storage prefix. Group 9 is
 * the only group given paths or folders; other groups get empty strings or no folder.
 */
package app.chat.media;

import android.content.Context;

import java.io.File;
import java.util.AbstractCollection;
import java.util.ArrayList;

import org.json.JSONObject;

import app.backup.model.BackupContent;
import app.backup3.BackupContentStore;
import app.config.AppPaths;
import app.config.FilePaths;
import app.contact.Contact;
import app.core2.AppSession;
import app.crypto2.Md5Hasher;
import app.crypto3.SecureFileStore;
import app.util.PhoneUtils;
import app.util.StringHelper;
import util.Tracer;

public class MediaFileSync2 {

    /**
     * Runs the group 9 import and then returns false whatever the import did.
     */
    public boolean startImport(Context contxt) {
        importFolderFiles(contxt, 9);
        return false;
    }

    /**
     * isLocal selects the app-root mirror check; otherwise the media-folder check is used. Both
     * return whether a file exists.
     */
    public boolean deleteEntry(Context contxt, String localOrRemote, BackupContent backupContent, boolean isLocal) {
        if(isLocal) {
            return deleteLocalCopy(backupContent);
        }
        else {
            return deleteCacheFile(backupContent);
        }
    }

    /**
     * Always syncs group 9 using the given authorId.
     */
    public void refreshDirectory(Context contxt, int sourceId, int authorId, String path) {
        syncFilesToDatabase(contxt, 9, authorId);
    }

    /**
     * The destination is storageRootPrefix plus the record's name, and its parent directory is
     * created first.
     */
    public void uploadFile(Context contxt, String filePath, String remotePath, BackupContent backupContent, final boolean isCacheFile) {
        final String remoteFile = buildDirPath(backupContent.name);
        PhoneUtils.ensureDirectory(PhoneUtils.getParentPath(remoteFile));

        int authorId;
        try {
            // The decryption key is the authorId from metaJson; if the JSON is missing or has no
            // such int, 0 is used.
            authorId = new JSONObject(backupContent.metaJson).getInt("authorId");
        } catch (Exception e) {
            e.printStackTrace();
            authorId = 0;
        }

        // An empty localPath defaults to the record's name under appRootDir and is written back
        // into the record.
        if (StringHelper.isEmpty(backupContent.localPath)) {
            backupContent.localPath = AppPaths.appRootDir + backupContent.name;
        }

        // A result of 0 from decryptFileByKey leads to a plain copy of the local file to the same
        // destination.
        if (new SecureFileStore().decryptFileByKey(backupContent.localPath, remoteFile, String.valueOf(authorId)) == 0) {
            PhoneUtils.copyFile(backupContent.localPath, remoteFile);
        }
    }

    public final boolean deleteLocalCopy(BackupContent backupContent) {
        try {
            final String packageName = PhoneUtils.getLastPathSegment(backupContent.filePath);
            // For group 9 the checked path is appRootDir plus mediaRootDir without the storage
            // prefix plus the last segment of filePath. For other groups it is appRootDir alone.
            String localPath = (9 == backupContent.group ? AppPaths.mediaRootDir + packageName : "");
            localPath = localPath.replace(AppPaths.storageRootPrefix, "");
            return PhoneUtils.isFileExists(AppPaths.appRootDir + localPath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * For group 9 it reports whether mediaRootDir plus the last segment of filePath exists; any
     * exception gives false.
     */
    public final boolean deleteCacheFile(BackupContent backupContent) {
        try {
            String cacheFilePath = "";
            final String packageName = PhoneUtils.getLastPathSegment(backupContent.filePath);
            if(9 == backupContent.group) {
                cacheFilePath = AppPaths.mediaRootDir + packageName;
            }
            return PhoneUtils.isFileExists(cacheFilePath);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public final void importFolderFiles(Context context, int groupId) {
        // Copy the media files of known contacts into the app folder
        File folder = null;
        
        // Only group 9 has a source folder; for any other group no file is scanned and the prune
        // below removes every record of that group.
        if(9 == groupId) {
            folder = new File(AppPaths.mediaRootDir);
        }
        ArrayList<String> activelyAdded = new ArrayList<String>();// to record those added actively
                
        AbstractCollection<Contact> contactList = AppSession.getInstance().getContactList();

        Md5Hasher mdHash = new Md5Hasher();

        if (null != folder && folder.exists()) {
           File[] files = folder.listFiles();
           if (null != files && files.length > 0) {
               for (File file : files) {
            	   String fileName = file.getName();
            	   long sourceId = -1;
            	   // The loop does not stop at a match, so when several contacts match, the last
            	   // one's sourceId is used.
            	   for (Contact contact : contactList) {
                    	String md5Hex = mdHash.md5Hex(String.valueOf(contact.contactId).getBytes());
                    	String md5 = md5Hex + ".png";
                    	if(fileName != null && fileName.equals(md5)) {
                    		sourceId = contact.sourceId;
                    	}
                    }
            	   
                   // sourceId stays -1 when no contact matches; a contact whose sourceId is
                   // negative is treated the same as no match.
                   if (sourceId >= 0) {
                	   // The target path is the source path with the storage prefix removed,
                	   // placed under appRootDir, so the mirror keeps the media folder layout.
                	   String unEncryptFilePath = AppPaths.appRootDir+file.getPath().replace(AppPaths.storageRootPrefix, "");
                	   File unEncryptFile = new File(unEncryptFilePath);
                	   PhoneUtils.ensureDirectory(unEncryptFile.getParent());
                	   SecureFileStore encryptUtil = new SecureFileStore();
	                	// The file is encrypted with the contact's sourceId as the key; a result
	                	// of 0 leads to a plain copy instead.
	                	int ret = encryptUtil.encryptFileByKey(file.getAbsolutePath(), unEncryptFilePath, String.valueOf(sourceId));
	                	if(ret == 0) {
	                		PhoneUtils.copyFile(file.getAbsolutePath(), unEncryptFilePath);
	                	}
                	   // A matched name always ends in ".png", so every file that gets copied is
                	   // also recorded here.
                	   if(fileName.contains(".png")) {
	                	   // relativePath strips appRootDir, giving the same name form that
	                	   // syncFilesToDatabase stores in records.
	                	   activelyAdded.add(relativePath(unEncryptFile));
                	   }
                   }
               }
           }
        }

        // drop the group's entries, keeping those of the files found
        if(activelyAdded.size() == 0) {
       	 	// When no file matched, every record of the group is deleted; otherwise only records
       	 	// outside the recorded list are deleted.
       	 	BackupContentStore.deleteByGroup(context, groupId);
        } else {
    	 	BackupContentStore.deleteByGroupExcept(context, groupId, activelyAdded);
        }
        
    }

    /**
     * Group 9 yields the app-root mirror of mediaRootDir plus the text after the last slash in
     * filePath; "contacts/abc.png" gives "abc.png", and a path with no slash is used whole. Other
     * groups yield "".
     */
    public static String buildLocalPath(BackupContent backupContent) {
        final int lastSlash = backupContent.filePath.lastIndexOf("/");
        final String curPath = backupContent.filePath.substring(lastSlash + 1);
 
        try {
            final JSONObject json = new JSONObject(backupContent.metaJson);
            json.getInt("authorId");
        } catch(Exception e) {
            e.printStackTrace();
        }
        if (9 == backupContent.group) {
            return AppPaths.mediaRootDir.replace(AppPaths.storageRootPrefix, AppPaths.appRootDir) + curPath;
        }
        return "";
    }

    public final void syncFilesToDatabase(Context context, int groupId, int authorId) {
        // Insert or update entries for the media files of known contacts
        File folder = null;

        if (9 == groupId) {
            // Scans the app-root mirror, the folder that importFolderFiles writes to, not the
            // original media folder.
            folder = new File(AppPaths.mediaRootDir.replace(AppPaths.storageRootPrefix, AppPaths.appRootDir));
        }

        AbstractCollection<Contact> contactList = AppSession.getInstance().getContactList();
        Md5Hasher mdHash = new Md5Hasher();
        
        if (null != folder && folder.exists()) {
            File[] files = folder.listFiles();
            if (null != files && files.length > 0) {
                for (File file : files) {
                    // Null entries and zero-length files are skipped.
                    if(null != file && file.length() > 0) {
                        final String simplePath = relativePath(file);
                        long sourceId = -1;
                        
                        for (Contact contact : contactList) {
                        	String fileName = file.getName();
                        	String md5Hex = mdHash.md5Hex(String.valueOf(contact.contactId).getBytes());
                        	String md5 = md5Hex + ".png";
                        	if(fileName != null && fileName.equals(md5)) {
                        		sourceId = contact.sourceId;
                        	}
                        }
                        
                        // Files that match no known contact get no record.
                        if(sourceId < 0) continue;
                        // The existing record is looked up by group and by the path relative to
                        // appRootDir.
                        final BackupContent theBackupContent = BackupContentStore.findByGroupAndName(context, groupId, simplePath);
                        final String fileHash =  computeFileHash(file);

                        if(null != theBackupContent) {
                            // A record is rewritten only when the stored hash differs; a matching
                            // hash leaves it untouched, including its owner and syncState.
                            if(!theBackupContent.fileHash.equals(fileHash)) {
                                theBackupContent.owner = authorId;
                                theBackupContent.group = groupId;
                                theBackupContent.size = file.length();
                                theBackupContent.modifiedTime = System.currentTimeMillis();
                                theBackupContent.fileHash = fileHash;
                                // metaJson stores the contact's sourceId as authorId, which
                                // uploadFile later reads back as the decryption key.
                                theBackupContent.metaJson = buildMetaJson(groupId, sourceId);
                                theBackupContent.syncState = 0;
                                BackupContentStore.saveOrUpdate(context, theBackupContent, theBackupContent.id);
                            }
                        }
                        else {
                            final BackupContent backupContentListInfo = new BackupContent();
                            backupContentListInfo.name = simplePath;
                            // For group 9 the stored filePath is the contact root directory plus
                            // the file name.
                            backupContentListInfo.filePath = buildRemotePath(groupId, file);
                            backupContentListInfo.size = file.length();
                            backupContentListInfo.syncState = 0;
                            backupContentListInfo.remark = "";
                            backupContentListInfo.group = groupId;
                            backupContentListInfo.owner = authorId;
                            backupContentListInfo.metaJson = buildMetaJson(groupId, sourceId);
                            backupContentListInfo.flag = 0;
                            backupContentListInfo.modifiedTime = System.currentTimeMillis();
                            backupContentListInfo.fileHash = fileHash;
                            BackupContentStore.insert(context, backupContentListInfo);
                        }
                    }
                }
            }
        }
    }

    public final String buildRemotePath(int groupId, File file) {
    	if(9 == groupId) {
    		return FilePaths.contactRootDir+file.getName();
    	} else return "";
    }

    public String buildMetaJson(final int groupId, long autherId) {
        final JSONObject json = new JSONObject();
        try {
            json.put("authorId", autherId);
            // The type field is added only for group 9; other groups get just authorId.
            if(9 == groupId) {
                json.put("type", FilePaths.modeZero);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Tracer.error("getDatMetaJsonAction", e.getMessage());
        }

        return json.toString();
    }

    public final String buildDirPath(final String name) {
        final String STORAGE_ROOT = AppPaths.storageRootPrefix;
        // Plain concatenation, so name must already carry any separator that is needed after the
        // prefix.
        return STORAGE_ROOT + name;
    }	

    public final String relativePath(File file) {
        // String.replace removes every occurrence of appRootDir in the path, not only a leading
        // one.
        return (file.getPath().replace(AppPaths.appRootDir, ""));
    }
    
    public final String computeFileHash(File file) {
        final String simplePath = relativePath(file);
        final String filePostFix = ".png";

        // Only .png files get a hash
        if(simplePath.endsWith(filePostFix)) {
            // The hash covers only the name and the byte length: "abc.png" of 1024 bytes hashes
            // "abc.png_1024". It therefore changes only when the name or the size changes.
            final String hashSrc = file.getName() + "_" + file.length();
            return new Md5Hasher().md5ToString(hashSrc.getBytes());
        }

        // Paths not ending in ".png" get an empty hash.
        return "";
    }

    public MediaFileSync2() { }
}
