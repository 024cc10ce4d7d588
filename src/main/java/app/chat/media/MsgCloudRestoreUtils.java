/*
 * Restores downloaded cloud-backup items into local app storage and the message database.
 * restoreMessage is the main entry point. It calls parseMetadata, then chooses a copy or
 * decryption step on taskState to move the file from cloudRestoreDir to appFileDir, and then
 * writes the local path or derived text into a message field through ExternalMsgDbOperation. Tasks
 * in state 10 skip that file step and go to restoreSplitMessage, which cuts the downloaded file
 * into two encrypted parts using lengths read from the database. showFromCloud instead
 * bulk-inserts whole message blocks from a restored file, and the other helpers read files, build
 * previews and keep paths inside a base directory.
 */
package app.chat.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import app.chat.store.ChatGroupRecord;
import app.chat.store.CloudMessageException;
import app.chat.store.DownloadTask;
import app.chat.support.PhotoUtil;
import app.config.AppPaths;
import app.crypto2.LocalCrypto;
import app.crypto3.SecureFileStore;
import app.crypto3.SegmentedFileCrypto;
import app.database.ExternalMsgDbOperation;
import app.util.BitmapUtil2;
import app.util.CMTracer;
import app.util.PhoneUtils;
import app.util.StringHelper;
import syvevia.DocUtils;

import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.private_doc.SyveViaData;

public abstract class MsgCloudRestoreUtils {
  /**
   * Resolves both paths to canonical form, so ".." segments and symbolic links are followed before
   * comparing. The target counts as inside only if it equals the base or starts with the base plus
   * a separator, which stops a sibling such as "/data/app2" from passing for "/data/app". An
   * IOException during resolution counts as outside.
   */
  private static boolean isWithinDir(String baseDir, String filePath) {
    try {
      String base = new File(baseDir).getCanonicalPath();
      String target = new File(filePath).getCanonicalPath();
      String prefix = base.endsWith(File.separator) ? base : base + File.separator;
      return target.equals(base) || target.startsWith(prefix);
    } catch (IOException e) {
      return false;
    }
  }

  public static void saveDecodedImage(byte[] raw, DownloadTask task) {
    // Nothing is written if appFileDir + localPath resolves outside appFileDir.
    if (!isWithinDir(AppPaths.appFileDir, AppPaths.appFileDir + task.localPath)) {
      return;
    }
    BitmapFactory.Options options = new BitmapFactory.Options();
    // This first decode reads only the dimensions into options and allocates no pixels.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(raw, 0, raw.length, options);
    // Non-square images are fully decoded, passed through BitmapUtil2.createScaledBitmap with 180
    // and 180, and saved through PhotoUtil with pwdId. Square images go to LocalCrypto as the raw
    // bytes, without scaling.
    if (options.outHeight != options.outWidth) {
      Bitmap original = BitmapFactory.decodeByteArray(raw, 0, raw.length);
      Bitmap scaled = BitmapUtil2.createScaledBitmap(original, 180, 180, 0);
      PhotoUtil.saveEncodedBitmap(scaled,
          AppPaths.appFileDir + task.localPath,
          task.pwdId, 80);
      // Both bitmaps are recycled once saved, so neither may be used after this point.
      PhotoUtil.recycleBitmap(original);
      PhotoUtil.recycleBitmap(scaled);
    } else {
      new LocalCrypto().encryptThumbToFileWithIndex(raw,
          AppPaths.appFileDir + task.localPath,
          task.pwdId);
    }
  }

  /**
   * 恢复分段消息
   */
  public static void restoreSplitMessage(DownloadTask downloadTask, String cloudKey) {
    // The stored field has the form "total:position", both in bytes. For example, "500:120" means
    // the first 120 bytes of the file are the position part and the next 380 bytes are the text
    // part.
    String splitField = ExternalMsgDbOperation.getSubMessage(cloudKey, downloadTask);
    if (StringHelper.isEmpty(splitField)) {
      return;
    }
    if (!splitField.contains(":")) {
      return;
    }
    String[] sAryField = splitField.split(":");
    int totalLen = 0;
    int positionLen = 0;
    // A non-numeric part leaves its value at 0, and the check below then ends the restore. "500:"
    // splits to a single element, so reading sAryField[1] throws and is also swallowed here.
    try {
      totalLen = Integer.parseInt(sAryField[0]);
      positionLen = Integer.parseInt(sAryField[1]);
    } catch (Exception e) {
    }
    if (positionLen == 0
        || totalLen == 0) {
      return;
    }
    byte[] splitBytes = null;
    String messageFilePath = AppPaths.cloudRestoreDir + downloadTask.localPath;
    try {
      // Reads the whole downloaded file from cloudRestoreDir; an IOException leaves splitBytes
      // null and the method returns.
      splitBytes = readAllBytes(messageFilePath);
    } catch (IOException e) {
      e.printStackTrace();
    }
    if (splitBytes == null) {
      return;
    }
    // 位置的截取
    byte[] positionBytes = new byte[positionLen];
    try {
      // If the file is shorter than positionLen, arraycopy throws and the method ends before any
      // database update.
      System.arraycopy(splitBytes, 0, positionBytes, 0, positionLen);
    } catch (Exception ex) {
      return;
    }
    SegmentedFileCrypto encryptor = new SegmentedFileCrypto();
    // The position part uses the indexed decryption keyed by the int pwdId. On success it is saved
    // as an image and localPath goes into the message field. A null result skips both steps, but
    // the text part is still restored.
    byte[] decryptedPositionBytes = encryptor.decryptBytesWithIndex(positionBytes, downloadTask.pwdId);
    if (decryptedPositionBytes != null) {
      CMTracer.info("MsgCloudRestoreUtils",
          "decrypt cloud position file byte length = " + decryptedPositionBytes.length);
      saveDecodedImage(decryptedPositionBytes, downloadTask);
      ExternalMsgDbOperation.updateChatGroupMessageField(null, downloadTask.messageId,
          downloadTask.localPath,
          "message", downloadTask.pwdId,
          downloadTask.groupId,
          downloadTask.metaType, cloudKey);
    }
    // 消息的截取
    byte[] tempBytes = new byte[totalLen - positionLen];
    try {
      // With "500:120" this copies 380 bytes starting at offset 120. Bytes past totalLen are
      // ignored, and a file too short for the range makes the copy throw and ends the method.
      System.arraycopy(splitBytes, positionLen, tempBytes, 0, tempBytes.length);
    } catch (Exception ex) {
      return;
    }

    // The text part uses the non-indexed decryptBytes with pwdId as a string. The result is
    // decoded with the platform default charset and stored as subMessage.
    byte[] decryptedPositionBytes2 = encryptor.decryptBytes(tempBytes, downloadTask.pwdId + "");
    if (decryptedPositionBytes2 != null) {
      String subMsg = new String(decryptedPositionBytes2);
      ExternalMsgDbOperation.updateChatGroupMessageField(null, downloadTask.messageId,
          subMsg,
          "subMessage", downloadTask.pwdId,
          downloadTask.groupId,
          downloadTask.metaType, cloudKey);
    }
  }

  public static String getPreviewText(DownloadTask entity) {
    // The preview is read from the downloaded copy under cloudRestoreDir, not from the restored
    // file in appFileDir.
    return readContentPreview(AppPaths.cloudRestoreDir + entity.localPath, entity.pwdId);
  }

  public static byte[] readFileBytes(String path) {
    // Returns null for an empty path, a directory or a missing file, and also when opening or
    // reading throws.
    if (StringHelper.isEmpty(path)) {
      return null;
    }
    File aFile = new File(path);
    if (aFile.isDirectory() || !aFile.exists()) {
      return null;
    }

    InputStream in = null;
    byte[] result = null;
    try {
      in = new FileInputStream(aFile);
      // The buffer is sized from available() and filled by a single read call.
      result = new byte[in.available()];
      in.read(result);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return result;
  }

  public static String readContentPreview(String path2, int pwdId) {
    if (StringHelper.isEmpty(path2)) {
      return "";
    }
    byte[] dataBytes = readFileBytes(path2);
    String result = "";
    if (dataBytes != null) {
      SegmentedFileCrypto encryptor = new SegmentedFileCrypto();
      // Decrypts with the same indexed variant and pwdId as the position part of a split message.
      // If reading or decryption fails, the result stays "".
      byte[] decryptBytes = encryptor.decryptBytesWithIndex(dataBytes, pwdId);
      if (decryptBytes != null) {
        try {
          result = new String(decryptBytes, 0, decryptBytes.length);
        } catch (Throwable e) {
          CMTracer.error("DisplayNoteContentActivity", "dataBytes.length=" + (decryptBytes == null ? 0 : decryptBytes.length) + e.getMessage());
        }
      }
    }
    // Text longer than seven characters is cut to seven plus "...", so "Hello world" becomes
    // "Hello w...". Text of exactly seven characters is returned unchanged.
    if (!StringHelper.isEmpty(result)
        && result.length() > 7) {
      result = result.substring(0, 7) + "...";
    }
    return result;
  }

  public static void showFromCloud(DownloadTask downloadTask, String sessionId, Context context) {
    // The directory is created first. Every message that loadMessages could convert is inserted
    // under sessionId, and context is not used.
    PhoneUtils.ensureDirectory(AppPaths.cloudRestoreDir);
    ExternalMsgDbOperation.insertChatGroupMessages(sessionId, loadMessages(AppPaths.cloudRestoreDir + downloadTask.localPath)); //save decrypted data into db
  }

  public static void restoreMessage(DownloadTask entity, String sessionId) {
    int ret = -1;
    String recFilePathStr = "";
    // parseMetadata runs before any other field of the entity is read below.
    entity.parseMetadata();
    // split messages are restored from the downloaded file itself
    if (10 != entity.taskState) {
      String decFilePathStr = AppPaths.cloudRestoreDir + entity.localPath;
      recFilePathStr = AppPaths.appFileDir + entity.localPath;
      // If localPath would lead outside either base directory, nothing is copied and no field is
      // updated.
      if (!isWithinDir(AppPaths.cloudRestoreDir, decFilePathStr)
          || !isWithinDir(AppPaths.appFileDir, recFilePathStr)) {
        return;
      }
      // States 8, 6, 9 and 11 each make a single call whose result is not checked. State 8 is a
      // plain copy, state 6 goes through importVoiceFile, and states 9 and 11 go through
      // decryptFileToPath with the int pwdId.
      if (8 == entity.taskState) {
        PhoneUtils.copyFile(decFilePathStr, recFilePathStr);

      } else if (6 == entity.taskState) {
        SecureFileStore decryptor = new SecureFileStore();
        decryptor.importVoiceFile(decFilePathStr, recFilePathStr, entity.pwdId + "");
      } else {
        if (9 == entity.taskState
            || 11 == entity.taskState) {
          new SecureFileStore().decryptFileToPath(decFilePathStr, recFilePathStr, entity.pwdId);
        } else {
          SecureFileStore decryptor = new SecureFileStore();
          if (5 == entity.taskState) {
            String cloudPath = entity.cloudPath;
            if (!StringHelper.isEmpty(cloudPath)) {
              String extensionName = "";
              try {
                // The last three characters of cloudPath choose the method: "_LF" selects
                // exportVideo. A cloudPath shorter than three characters makes substring throw,
                // leaves the suffix empty and so falls to exportMp4Video.
                extensionName = cloudPath.substring(cloudPath.length() - 3);
              } catch (Exception e) {
              }
              if ("_LF".equals(extensionName)) {
                ret = decryptor.exportVideo(decFilePathStr, recFilePathStr, entity.pwdId + "");
              } else {
                ret = decryptor.exportMp4Video(decFilePathStr, recFilePathStr, entity.pwdId + "");
              }
            } else {
              ret = decryptor.exportMp4Video(decFilePathStr, recFilePathStr, entity.pwdId + "");
            }
          } else if (2 == entity.taskState
              || 4 == entity.taskState
              || 14 == entity.taskState) {
            // States 2, 4 and 14, and state 12 with metaType 1, use checkFile. Every other state
            // that reaches this chain, including 12 with another metaType, uses decryptFileByKey.
            ret = decryptor.checkFile(decFilePathStr, recFilePathStr, entity.pwdId + "");
          } else if (12 == entity.taskState) {
            if (1 == entity.metaType) {
              ret = decryptor.checkFile(decFilePathStr, recFilePathStr, entity.pwdId + "");
            } else {
              ret = decryptor.decryptFileByKey(decFilePathStr, recFilePathStr, entity.pwdId + "");
            }
          } else {
            ret = decryptor.decryptFileByKey(decFilePathStr, recFilePathStr, entity.pwdId + "");
          }
          // A result of 0 means the downloaded file is copied as is. A result of -1 aborts with no
          // database update, and any other value goes on to the update.
          if (ret == 0) {
            PhoneUtils.copyFile(decFilePathStr, recFilePathStr);
          } else if (-1 == ret) {
            return;
          }
        }
      }
    }

    // Most states write localPath into the message field, while states 5 and 8 write it into
    // subMessage. A state without a case, such as 13, still runs the file step above but updates
    // no field.
    switch (entity.taskState) {
      case 2:
        ExternalMsgDbOperation.updateChatGroupMessageField(null,
            entity.messageId, entity.localPath,
            "message", entity.pwdId,
            entity.groupId,
            entity.metaType, sessionId);
        break;

      case 4:
        ExternalMsgDbOperation.updateChatGroupMessageField(null,
            entity.messageId, entity.localPath,
            "message", entity.pwdId,
            entity.groupId,
            entity.metaType, sessionId);
        break;

      case 5:
        ExternalMsgDbOperation.updateChatGroupMessageField(null,
            entity.messageId, entity.localPath,
            "subMessage", entity.pwdId,
            entity.groupId,
            entity.metaType, sessionId);
        break;

      case 6:
        ExternalMsgDbOperation.updateChatGroupMessageField(null,
            entity.messageId, entity.localPath,
            "message", entity.pwdId,
            entity.groupId,
            entity.metaType, sessionId);
        break;

      case 7: {
        String path2 = entity.localPath;
        ExternalMsgDbOperation.updateChatGroupMessageField(null,
            entity.messageId, path2,
            "message", entity.pwdId,
            entity.groupId,
            entity.metaType, sessionId);
        // recFilePathStr was set by the file step, which runs for state 7. The restored file is
        // parsed with pwdId as a string, and if that yields data its title is prepended to the
        // data6 field.
        SyveViaData pvData = DocUtils.parseDocData(new File(recFilePathStr), "" + entity.pwdId);
        if (pvData != null) {
          String data6Json = pvData.title;
          ExternalMsgDbOperation.prependChatGroupMessageData(null,
              entity.messageId, data6Json,
              "data6", entity.pwdId,
              entity.groupId,
              entity.metaType, sessionId);
        }
        break;
      }

      case 8:
        ExternalMsgDbOperation.updateChatGroupMessageField(null,
            entity.messageId, entity.localPath,
            "subMessage", entity.pwdId,
            entity.groupId,
            entity.metaType, sessionId);
        break;

      case 9:
        ExternalMsgDbOperation.updateChatGroupMessageField(null,
            entity.messageId, entity.localPath,
            "message", entity.pwdId,
            entity.groupId,
            entity.metaType, sessionId);
        // Alongside the path, the seven-character preview of the downloaded copy is stored as
        // subMessage.
        ExternalMsgDbOperation.updateChatGroupMessageField(null,
            entity.messageId, getPreviewText(entity),
            "subMessage", entity.pwdId,
            entity.groupId,
            entity.metaType, sessionId);
        break;

      case 10:
        // The split restore does all of its own database writes and receives sessionId as
        // cloudKey.
        restoreSplitMessage(entity, sessionId);
        break;

      case 11:
        ExternalMsgDbOperation.updateChatGroupMessageField(null,
            entity.messageId, entity.localPath,
            "message", entity.pwdId,
            entity.groupId,
            entity.metaType, sessionId);
        break;

      case 12:
        ExternalMsgDbOperation.updateChatGroupMessageField(null,
            entity.messageId, entity.localPath,
            "message", entity.pwdId,
            entity.groupId,
            entity.metaType, sessionId);
        break;

      case 14:
        ExternalMsgDbOperation.updateChatGroupMessageField(null, entity.messageId, entity.localPath, "message", entity.pwdId,
            entity.groupId, entity.metaType, sessionId);
        break;

      default:
        break;
    }
  }

  /**
   * Records whose conversion throws CloudMessageException are logged and skipped, so the returned
   * list can be shorter than the block.
   */
  public static ArrayList loadMessages(String path) {
    ArrayList<ChatGroupRecord> list2 = ExternalMsgDbOperation.getBlockData(path);
    ArrayList<ChatGroupMessage> list3 = new ArrayList<ChatGroupMessage>();
    Iterator<ChatGroupRecord> item = list2.iterator();
    while (item.hasNext()) {
      ChatGroupRecord entity = item.next();
      ChatGroupMessage groupMessage = null;
      try {
        groupMessage = entity.toChatGroupMessage();
      } catch (CloudMessageException e) {
        CMTracer.error("MsgCloudRestoreUtils",
            e.getLocalizedMessage());
        continue;
      }
      list3.add(groupMessage);
    }
    return list3;
  }

  public static byte[] readAllBytes(String input) throws IOException {
    // Reads in 1024-byte chunks until read returns -1, so the result holds the whole file. Open
    // and read errors propagate to the caller as IOException.
    BufferedInputStream bufIn = new BufferedInputStream(new FileInputStream(input));
    ByteArrayOutputStream byteOut = new ByteArrayOutputStream(1024);
    byte[] temp = new byte[1024];
    int len = 0;
    while ((len = bufIn.read(temp)) != -1) {
      byteOut.write(temp, 0, len);
    }
    bufIn.close();
    return byteOut.toByteArray();
  }
}
