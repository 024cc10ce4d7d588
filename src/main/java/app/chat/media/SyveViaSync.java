/*
 * Keeps backup copies of the documents under syveViaDir in line with BackupContent records of
 * group 3. syncDocs walks the documents that DocumentScanner lists and parses each one through its
 * manifest. For new or changed documents it encrypts or copies the file into backupDir and inserts
 * or updates the record. The stored hash is an MD5 of the title for ".dat" entries and of the
 * manifest file for ".manifest" entries. isDocValid recomputes that hash to check a record,
 * removeStaleEntries drops records whose document is no longer listed, deleteDoc writes a backup
 * back to the local path, and all of them read the meta JSON built by createMetaJson.
 */
package app.chat.media;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

import app.backup3.BackupContentStore;
import app.backup.model.BackupContent;
import app.config.AppPaths;
import app.config.FilePaths;
import app.crypto2.Md5Hasher;
import app.crypto3.SecureFileStore;
import app.util.CMTracer;
import app.util.DocumentScanner;
import app.util.FileUtils2;
import app.util.PhoneUtils;
import app.util.StringHelper;
import syvevia.DocUtils;

import ws.cysano.im.model.private_doc.SyveViaData;

public class SyveViaSync {
  public static String createMetaJson(String docName, String relPath, int authorId, String aesKey) {
    JSONObject meta = new JSONObject();
    try {
      meta.put("path", relPath);
      meta.put("aeskey", aesKey);
      // A relPath ending in ".manifest" gets that suffix added to the stored name, so ("Report",
      // "a/b.manifest") stores the name "Report.manifest". The androidValue entry uses the same
      // string as key and value, and on a JSON error whatever was already put is returned.
      if (relPath.endsWith(".manifest")) {
        meta.put("name", docName + ".manifest");
      } else {
        meta.put("name", docName);
      }
      meta.put("authorId", authorId);
      meta.put(FilePaths.androidValue, FilePaths.androidValue);
    } catch (Exception e) {
      e.printStackTrace();
      CMTracer.error("createMetaJsonAction", e.getMessage());
    }
    return meta.toString();
  }

  public static String getFullPath(BackupContent record) {
    // If meta is not valid JSON or lacks "path", the result is FilePaths.docDir alone.
    String meta = record.meta;
    StringBuffer tempBuffer = new StringBuffer();
    tempBuffer.append(FilePaths.docDir);
    String path = "";
    try {
      JSONObject jo = new JSONObject(meta);
      path = jo.getString("path");
    } catch (Exception e) {
      e.printStackTrace();
    }
    tempBuffer.append(path);
    return tempBuffer.toString();
  }

  public boolean removeStaleEntries(Context context) {
    ArrayList<BackupContent> toDelete = new ArrayList<BackupContent>();
    ArrayList<String> docs = DocumentScanner.listDocuments();

    // Records are compared with the current document list by exact name, and each record not
    // listed is deleted. Every path returns false, including after deletions.
    ArrayList<BackupContent> recordList = BackupContentStore.getAllByGroup(context, 3);
    if (recordList == null) {
      return false;
    }
    if (recordList.isEmpty()) {
      return false;
    }
    Iterator<BackupContent> it = recordList.iterator();
    while (it.hasNext()) {
      BackupContent bc = it.next();
      String name = bc.name;
      if (!docs.contains(name)) {
        BackupContentStore.deleteByNameAndGrop(context, name, 3);
      }
    }
    return false;
  }

  public boolean isDocValid(Context context, String pwd, BackupContent bc, boolean isWrong) {
    String meta = bc.meta;
    boolean isvalid = true;
    // An empty meta counts as valid. A parse failure, a missing data file or any exception gives
    // false, and pwd and isWrong are not used.
    if (StringHelper.isEmpty(meta)) {
      return isvalid;
    }

    try {
      JSONObject jo = new JSONObject(meta);
      String path = jo.getString("path");
      String record_hash = bc.hash;
      // Strips docDir so the path is relative to syveViaDir.
      int index = path.indexOf(FilePaths.docDir);
      if (index != -1) {
        path = path.replace(FilePaths.docDir, "");
      }

      String decFilePathStr = AppPaths.syveViaDir + path;
      // tempFile keeps the original path, ".dat" included, so existence is checked on the data
      // file while parsing uses the manifest.
      File tempFile = new File(decFilePathStr);
      // the document data is read from its manifest file
      if (decFilePathStr.endsWith(".dat")) {
        decFilePathStr = decFilePathStr.substring(0, decFilePathStr.length() - 4) + ".manifest";
      }

      // getPathPrefix supplies the first character of the path below syveViaDir as the second
      // argument to parseDocData.
      SyveViaData pvData = DocUtils.parseDocData(new File(decFilePathStr), getPathPrefix(decFilePathStr));
      if (pvData == null) {
        return false;
      }

      Md5Hasher md5 = new Md5Hasher();
      String base64 = null;
      if (tempFile.exists()) {
        // For ".dat" entries only the title is hashed, always ending in ".dat": titles "notes" and
        // "notes.dat" both hash "notes.dat". Changing the data file's content alone therefore
        // leaves this hash unchanged.
        if (path.endsWith(".dat")) {
          if (pvData.title.endsWith(".dat")) {
            base64 = md5.md5Hex(pvData.title.getBytes());
          } else {
            base64 = md5.md5Hex((pvData.title + ".dat").getBytes());
          }
        } else if (decFilePathStr.endsWith(".manifest")) {
          base64 = md5.hashFile(decFilePathStr);
        }
        isvalid = base64.equals(record_hash);
      } else {
        isvalid = false;
      }
    } catch (Exception e) {
      e.printStackTrace();
      isvalid = false;
    }
    return isvalid;
  }

  public void syncDocs(Context context, int uid, int offset, String pwd) {
    // Returns at once if syveViaDir does not exist; uid and pwd are not used.
    File tempFile = new File(AppPaths.syveViaDir);
    if (!tempFile.exists()) {
      return;
    }
    ArrayList<String> documents = DocumentScanner.listDocuments();
    Md5Hasher md5 = new Md5Hasher();
    SecureFileStore encryptor = new SecureFileStore();

    for (String doc : documents) {

      // The full doc string stays the record name and the suffix for appFileDir and backupDir;
      // only path drops docDir.
      int index = doc.indexOf(FilePaths.docDir);
      String path = doc;
      if (index != -1) {
        path = doc.replace(FilePaths.docDir, "");
      }
      String decFilePathStr = AppPaths.syveViaDir + path;
      File tempFile1 = new File(AppPaths.syveViaDir + path);
      // A ".dat" entry is parsed through its ".manifest" sibling, a ".manifest" entry is parsed as
      // is, and any other file is skipped.
      if (decFilePathStr.endsWith(".dat")) {
        decFilePathStr = decFilePathStr.substring(0, decFilePathStr.length() - 4) + ".manifest";
      } else if (decFilePathStr.endsWith(".manifest")) {
      } else {
        continue;
      }

      SyveViaData pvData = DocUtils.parseDocData(new File(decFilePathStr), getPathPrefix(decFilePathStr));
      if (pvData == null) {
        // A document that fails to parse ends the whole sync here, so later documents in the list
        // are not handled in this call.
        return;
      }
      // An existing record is rewritten only when the recomputed hash differs from the stored one.
      BackupContent temp = BackupContentStore.findByGroupAndName(context, 3, doc);
      if (temp != null) {
        //Judge whether the document has been modified
        String base64;
        if (path.endsWith(".dat")) {
          if (pvData.title.endsWith(".dat")) {
            base64 = md5.md5Hex(pvData.title.getBytes());
          } else {
            base64 = md5.md5Hex((pvData.title + ".dat").getBytes());
          }
        } else if (decFilePathStr.endsWith(".manifest")) {
          base64 = md5.hashFile(decFilePathStr);
        } else {
          base64 = "";
        }
        if (!base64.equals(temp.hash)) {
          String sourcePath = AppPaths.appFileDir + doc;
          String targetPath = AppPaths.backupDir + doc;
          PhoneUtils.ensureDirectory(PhoneUtils.getParentPath(targetPath));
          int ret = 1;
          boolean isSuccess = true;
          // Manifests are encrypted into backupDir using pvData.status as the id. A result of -1
          // stops the record update, 0 falls back to a plain copy, and other files are always
          // copied as is.
          if (sourcePath.endsWith(".manifest")) {
            ret = encryptor.encryptFileById(sourcePath, targetPath, pvData.status);
            if (ret == -1) {
              isSuccess = false;
            } else if (ret == 0) {
              PhoneUtils.copyFile(sourcePath, targetPath);
            }
          } else {
            PhoneUtils.copyFile(sourcePath, targetPath);
          }

          if (isSuccess) {
            temp.name = doc;
            temp.displayPath = (FilePaths.documentDir + path).replace(FilePaths.space, "");
            temp.state = 0;
            temp.extra = "";
            temp.group = 3;
            temp.offset = offset;
            // pvData.status is stored as authorId and pvData.remark as aeskey; deleteDoc reads
            // authorId back as its decryption id.
            temp.meta = createMetaJson(pvData.title, path, pvData.status, pvData.remark);
            temp.modifiedTime = System.currentTimeMillis();
            temp.hash = base64;
            // The size is taken from the file under syveViaDir, not from the backup copy.
            temp.size = tempFile1.length();
            BackupContentStore.saveOrUpdate(context, temp, temp.id);
          }
        }
      } else {
        String base64;
        // A document with no record gets a new one built the same way, with flag set to 0, and it
        // is inserted rather than updated.
        temp = new BackupContent();
        if (path.endsWith(".dat")) {
          if (pvData.title.endsWith(".dat")) {
            base64 = md5.md5Hex(pvData.title.getBytes());
          } else {
            base64 = md5.md5Hex((pvData.title + ".dat").getBytes());
          }
        } else if (decFilePathStr.endsWith(".manifest")) {
          base64 = md5.hashFile(decFilePathStr);
        } else {
          base64 = "";
        }
        String sourcePath = AppPaths.appFileDir + doc;
        String targetPath = AppPaths.backupDir + doc;
        PhoneUtils.ensureDirectory(PhoneUtils.getParentPath(targetPath));
        int ret = 1;
        boolean isSuccess = true;
        if (sourcePath.endsWith(".manifest")) {
          ret = encryptor.encryptFileById(sourcePath, targetPath, pvData.status);
          if (ret == -1) {
            isSuccess = false;
          } else if (ret == 0) {
            PhoneUtils.copyFile(sourcePath, targetPath);
          }
        } else {
          PhoneUtils.copyFile(sourcePath, targetPath);
        }
        if (isSuccess) {
          temp.name = doc;
          temp.displayPath = (FilePaths.documentDir + path).replace(FilePaths.space, "");
          temp.state = 0;
          temp.extra = "";
          temp.group = 3;
          temp.offset = offset;
          temp.flag = 0;
          temp.meta = createMetaJson(pvData.title, path, pvData.status, pvData.remark);
          temp.modifiedTime = System.currentTimeMillis();
          temp.hash = base64;
          temp.size = tempFile1.length();
          BackupContentStore.insert(context, temp);
        }
      }
    }

  }

  /**
   * Restores a backed-up document: the existing local file is deleted, the backup is decrypted or
   * copied into its place, and the backup source is deleted once that succeeds. Nothing happens when the
   * local file is missing.
   */
  public void deleteDoc(Context context, String pwd, String docName, BackupContent record, boolean single) {
    File targetFile, sourceFile;

    String meta = record.meta;
    if (StringHelper.isEmpty(meta)) {
      return;
    }
    SecureFileStore encryptor = new SecureFileStore();
    try {
      JSONObject jo = new JSONObject(meta);

      String path = jo.getString("path");
      int authorId;
      try {
        // A missing or non-integer authorId falls back to 1.
        authorId = jo.getInt("authorId");
      } catch (Exception e) {
        e.printStackTrace();
        authorId = 1;
      }
      StringBuffer tempBuffer = new StringBuffer();
      tempBuffer.append(AppPaths.syveViaDir);
      tempBuffer.append(path);
      // For a doc name of docDir + path, this is the same file that syncDocs wrote to backupDir +
      // doc.
      String sourcePath = AppPaths.backupDir + FilePaths.docDir + path;
      // If either the restore target or the backup source resolves outside its base directory,
      // nothing is touched.
      if (!isWithinDir(AppPaths.syveViaDir, tempBuffer.toString())
          || !isWithinDir(AppPaths.backupDir, sourcePath)) {
        return;
      }
      FileUtils2.prepareFilePath(tempBuffer.toString());
      sourceFile = new File(sourcePath);
      String filePath = tempBuffer.toString();
      targetFile = new File(filePath);
      if (targetFile.exists()) {
        targetFile.delete();
        boolean restored = false;
        try {
          int ret = 1;
          if (sourcePath.endsWith(".manifest")) {
            // Manifest backups are decrypted with authorId. A result of -1 leaves restored false
            // and keeps the backup, 0 falls back to a plain copy, and any other value counts as
            // restored.
            ret = encryptor.decryptFileByKey(sourcePath, filePath, String.valueOf(authorId));
            if (ret != -1) {
              if (ret == 0) {
                PhoneUtils.copyFile(sourcePath, filePath);
              }
              restored = true;
            }
          } else {
            PhoneUtils.copyFile(sourcePath, filePath);
            restored = true;
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        if (restored) {
          sourceFile.delete();
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static boolean isWithinDir(String baseDir, String filePath) {
    // Applies the same containment test as MsgCloudRestoreUtils: the target must equal the base or
    // lie below it after canonical resolution, and a resolution failure gives false.
    try {
      String base = new File(baseDir).getCanonicalPath();
      String target = new File(filePath).getCanonicalPath();
      String prefix = base.endsWith(File.separator) ? base : base + File.separator;
      return target.equals(base) || target.startsWith(prefix);
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Returns the first character of the path once syveViaDir is removed, e.g. a remainder
   * "3/a.manifest" gives "3". An empty remainder makes substring throw and keeps the default "1".
   */
  public final String getPathPrefix(String path) {
    String prefix = "1";
    try {
      // replace removes every occurrence of syveViaDir, not only a leading one.
      path = path.replace(AppPaths.syveViaDir, "");
      prefix = path.substring(0, 1);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return prefix;
  }
}
