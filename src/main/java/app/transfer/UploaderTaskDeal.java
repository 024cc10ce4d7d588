package app.transfer;

import app.chat3.SendMsgUtil;
import app.config.AppPaths;
import app.crypto2.LocalCrypto;
import app.util.CMTracer;

import crypto.LargeFileCrypto;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import syvevia.DocUtils;

import ws.cysano.im.model.private_doc.SyveViaData;

/**
 * Prepares and announces the files of chat messages. The encrypt methods write the file (or the
 * text, for a map or a contact card) encrypted with the chat's key into the task's upload file
 * and note its length; once the upload is created, dispatchTask sends the message that offers it
 * to the chat.
 */
public class UploaderTaskDeal {

    /** The key of the chat: the peer's for a one-to-one chat, the group's otherwise. */
    private static boolean encrypt(UploadTask task) {
        long keyOwner = task.chatType == 0 ? 0 : task.chatId;
        int keyType = task.chatType == 0 ? 0 : task.groupType;
        new File(task.filePath).delete();
        new File(task.filePath).getParentFile().mkdirs();
        int length;
        File source = task.content == null ? null : new File(task.content);
        if (source != null && source.isFile()) {
            length = LargeFileCrypto.appendEncrypted(task.content, task.filePath, task.chatId, keyOwner, keyType);
        } else {
            byte[] text = (task.content == null ? "" : task.content).getBytes(StandardCharsets.UTF_8);
            length = LargeFileCrypto.writeEncryptedBytes(task.filePath, text, task.chatId, keyOwner, keyType);
        }
        task.contentLength = length;
        if (length <= 0) {
            CMTracer.error("UploaderTaskDeal", "encrypt failed, task " + task.taskId);
            return false;
        }
        return true;
    }

    /**
     * A picture goes as one object, as the receiver's DownloadProcessor reads it: the thumbnail,
     * then the picture, each under the chat's key; both are kept on the device under its own key
     * (originalPath and compressPath, of one name), which is taken off first.
     */
    public boolean encryptPhoto(UploadTask task) throws IOException {
        return encryptWithThumbnail(task, AppPaths.compressDir);
    }

    /** The thumbnail at the task's content, then the file of that name in dir. */
    private static boolean encryptWithThumbnail(UploadTask task, String dir) {
        LocalCrypto local = new LocalCrypto();
        byte[] thumbnail = local.decryptThumbToBytes(task.content, 0, 0, "" + task.authorityId);
        File picture = new File(task.filePath + ".jpg");
        String compressed = dir + new File(task.content).getName();
        if (thumbnail == null || !local.decryptFileWithIndex(compressed, picture.getPath(), task.authorityId)) {
            return false;
        }
        new File(task.filePath).delete();
        new File(task.filePath).getParentFile().mkdirs();
        int[] sizes = new int[2];
        boolean done = LargeFileCrypto.encryptFileWithSizes(picture.getPath(), task.filePath, thumbnail, task.chatId,
                task.chatType == 0 ? 0 : task.chatId, task.chatType == 0 ? 0 : task.groupType, sizes);
        picture.delete();
        task.createTime = sizes[0]; // FileMsgMeta's thumbnail length
        task.contentLength = sizes[0] + sizes[1];
        return done;
    }

    /** A video message goes as a picture does: its thumbnail, then the video kept in the sync folder. */
    public boolean encryptVideo(UploadTask task) throws IOException {
        return task.messageType == 5 ? encryptWithThumbnail(task, AppPaths.syncDir) : encrypt(task);
    }

    /**
     * A document (or voice record) goes as the receiver's DownloadProcessor reads it: its manifest
     * under the chat's key (the thumbnail part), then the document as the vault keeps it, under
     * its own key, which the manifest names.
     */
    public boolean encryptDocument(UploadTask task) throws IOException {
        SyveViaData doc = task.content == null ? null : DocUtils.readDocData(new File(task.content));
        if (doc == null) {
            return encrypt(task);
        }
        File manifest = new File(task.filePath + ".manifest");
        manifest.getParentFile().mkdirs();
        if (!new LocalCrypto().decryptFileWithIndex(task.content, manifest.getPath(), task.authorityId)) {
            return false;
        }
        new File(task.filePath).delete();
        int length = LargeFileCrypto.writeEncryptedBytes(task.filePath, Files.readAllBytes(manifest.toPath()),
                task.chatId, task.chatType == 0 ? 0 : task.chatId, task.chatType == 0 ? 0 : task.groupType);
        manifest.delete();
        byte[] sealed = Files.readAllBytes(new File(doc.ownerName).toPath());
        Files.write(new File(task.filePath).toPath(), sealed, StandardOpenOption.APPEND);
        task.createTime = length; // FileMsgMeta's thumbnail length
        task.contentLength = length + sealed.length;
        return length > 0;
    }

    /** A location's map snapshot is kept under the device's own key, which is taken off first. */
    public boolean encryptMap(UploadTask task) throws IOException {
        File map = task.content == null ? null : new File(task.content);
        if (map == null || !map.isFile()) {
            return encrypt(task);
        }
        byte[] plain = new LocalCrypto().decryptThumbToBytes(task.content, 0, 0, "" + task.authorityId);
        new File(task.filePath).getParentFile().mkdirs();
        task.contentLength = plain == null ? 0 : LargeFileCrypto.writeEncryptedBytes(task.filePath, plain, task.chatId,
                task.chatType == 0 ? 0 : task.chatId, task.chatType == 0 ? 0 : task.groupType);
        return task.contentLength > 0;
    }

    /** A contact card's file is kept under the device's own key, which is taken off first. */
    public boolean encryptVcard(UploadTask task) throws IOException {
        File card = task.content == null ? null : new File(task.content);
        if (card == null || !card.isFile()) {
            return encrypt(task);
        }
        byte[] plain = new LocalCrypto().decryptBytesWithIndex(Files.readAllBytes(card.toPath()), task.authorityId);
        new File(task.filePath).getParentFile().mkdirs();
        task.contentLength = plain == null ? 0 : LargeFileCrypto.writeEncryptedBytes(task.filePath, plain, task.chatId,
                task.chatType == 0 ? 0 : task.chatId, task.chatType == 0 ? 0 : task.groupType);
        return task.contentLength > 0;
    }

    /** Sends the message offering the uploaded file: a document, the end of a recording or a file. */
    public void dispatchTask(UploadTask task) {
        task.fileName = String.valueOf(task.objectId); // FileMsgMeta reads the object and its length there
        task.fileSize = task.contentLength;
        task.extra = String.valueOf(task.fileTimeDuration);
        if (task.taskType == 8) {
            SendMsgUtil.sendDocumentTransfer(task);
        } else if (task.contentType == 4 || task.contentType == 6) {
            SendMsgUtil.sendVoiceLastTransfer(task);
        } else {
            SendMsgUtil.sendFileTransfer(task);
        }
    }
}
