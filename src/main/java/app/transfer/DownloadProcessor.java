/*
 * Turns downloaded, AES-encrypted temp files for chat messages into files encrypted locally with
 * the task's sequence. The temp file is split by offsets: the head [0, startOffset) holds a
 * thumbnail or manifest, and the content lies in [startOffset, endOffset) or, for large files,
 * from startOffset on. Small payloads are read into memory and decrypted through decryptPayload,
 * which asks for a key via requestAesKey when decryption fails. Large images and videos are
 * decrypted by LargeFileCrypto into a plaintext intermediate, re-encrypted with LocalCrypto, and
 * the intermediate is deleted. After a successful decryption a method sets the message's
 * "aeskeyDecryptFailed" column to 0. onDownloadFinished then records delivery state, album
 * entries, note previews and stats.
 */
package app.transfer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import app.chat.support.PhotoUtil;

import app.config.AppPaths;
import app.core2.AppSession;
import app.chat3.MessageTracker;
import app.chat3.SendMsgUtil;
import app.crypto2.LocalCrypto;
import app.db2.AlbumDataTable;
import app.db2.ChatGroupMessageTable;
import app.storage.MediaPathBuilder;
import app.ui2.UsageStats;
import analytics.FFmpegHelper;
import crypto.CryptoUtil;
import crypto.LargeFileCrypto;
import app.util.AppStateUtil;
import app.util.BitmapUtil2;
import app.util.BitmapUtils;
import app.util.CMTracer;
import app.util.FileUtils;
import app.util.StringHelper;

import ws.cysano.im.ui.chat.nativechat.ChatKeyMessenger;
import ws.cysano.im.ui.note.DisplayNoteContentActivity;

public class DownloadProcessor {


    /**
     * whether there is aes key or not
     */
    public final boolean checkAesKeyExists(long t1, long t2, int mode) {
        boolean result;
        if (mode == 0){
            result = CryptoUtil.hasAESKey(0, t1, mode);
        }else {
            result = CryptoUtil.hasAESKey(t1, t2, mode);
            if(!result){
                result = CryptoUtil.hasAESKey(t1, t1, mode);
            }
        }

        CMTracer.info("DownloaderTaskDeal", "checkAeskeyExistence isExist = " + result + " targetId = " + t1 + " userId = " + t2 + " groupType = " + mode);

        return result;
    }

    /**
     * Each stream is closed in its own try, so an IOException on the input is logged and the
     * output is still closed; either argument may be null.
     */
    public final void closeStreams(BufferedInputStream bufferedInputStream,
                              BufferedOutputStream bufferedOutputStream) {
        try {
            if (bufferedInputStream != null) {
                bufferedInputStream.close();
            }
        } catch (IOException e) {
            CMTracer.info("DownloaderTaskDeal", e.getMessage());
        }
        try {
            if (bufferedOutputStream != null) {
                bufferedOutputStream.close();
            }
        } catch (IOException e) {
            CMTracer.info("DownloaderTaskDeal", e.getMessage());
        }
    }

    /**
     * Saves the image as locally encrypted thumbnail, scaling non-square images first.
     */
    public final void saveBitmap(byte[] imgFile, DownloadTask downloadTask) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imgFile, 0, imgFile.length, opts);
        if (opts.outHeight != opts.outWidth) {
            Bitmap db = BitmapFactory.decodeByteArray(imgFile, 0, imgFile.length);
            Bitmap scb = BitmapUtil2.createScaledBitmap(db, 180, 180, 0);
            PhotoUtil.saveEncodedBitmap(scb, downloadTask.filePath, downloadTask.sequence, 80);
            PhotoUtil.recycleBitmap(db);
            PhotoUtil.recycleBitmap(scb);
        } else {
            LocalCrypto localCrypto = new LocalCrypto();
            localCrypto.encryptThumbToFileWithIndex(imgFile, downloadTask.filePath, downloadTask.sequence);
        }
    }

    /**
     * decode file
     *
     * @param path
     * @param downloadTask
     * @throws java.io.FileNotFoundException
     */
    public final void decodeFile(String path, DownloadTask downloadTask) throws FileNotFoundException {
        byte[] imgFile = readFile(path);

        if (imgFile == null) {
            return;
        }

        saveBitmap(imgFile, downloadTask);
    }

    /**
     * decrypt AES encrypt bitmap
     *
     * @param inputBuff
     * @param downloadTask
     * @return the decrypted bytes, or null
     */
    public final byte[] decryptBitmap(byte[] inputBuff, DownloadTask downloadTask) {
        return decryptPayload(inputBuff, downloadTask, true);
    }

    private byte[] decryptPayload(byte[] inputBuff, DownloadTask downloadTask, boolean checkBitmap) {

        // Returns null when decryption fails. A key request is sent when the result is null or,
        // with checkBitmap set, does not decode as a bitmap. Non-bitmap results are still returned, so text and manifest
        // callers receive them.
        byte[] buff = null;
        CryptoUtil cryptoUtil = new CryptoUtil();

        CMTracer.info("DownloaderTaskDeal", "decryptAESBitmap groupId = " + downloadTask.groupId + " ownerId = " + downloadTask.ownerId + " groupType = " + downloadTask.groupType);
        // The key check uses groupId and ownerId for every group type, while the one-to-one
        // decryption below uses target 0 with userId.
        if (checkAesKeyExists(downloadTask.groupId, downloadTask.ownerId, downloadTask.groupType)) {

            if(downloadTask.groupType == 0) {
                buff = cryptoUtil.aesDecryptById(inputBuff, 0, downloadTask.userId, downloadTask.groupType);
                if(buff == null) {
                    CMTracer.info("DownloaderTaskDeal", "decryptAESBitmap Failed in one2one,  AES encrypted file content length = " + inputBuff.length + " targetId = 0  userId = " + downloadTask.userId + " tag= " + downloadTask.groupType);
                    requestAesKey(downloadTask);
                    return buff;
                }

                if(checkBitmap && !isValidBitmap(buff)) {
                    requestAesKey(downloadTask);
                }
                return buff;
            }

            // For groups the owner-specific key is tried first, then the key stored under groupId
            // for both ids; a key is requested only when both attempts return null.
            buff = cryptoUtil.aesDecryptById(inputBuff, downloadTask.groupId, downloadTask.ownerId, downloadTask.groupType);

            if(buff == null) {
                buff = cryptoUtil.aesDecryptById(inputBuff, downloadTask.groupId, downloadTask.groupId, downloadTask.groupType);
                if (buff == null) {
                    CMTracer.info("DownloaderTaskDeal", "decryptAESBitmap Failed in circle, AES encrypted file content length = " + inputBuff.length + " targetId =  " + downloadTask.groupId + " userId = " + downloadTask.ownerId + " tag= " + downloadTask.groupType);
                    requestAesKey(downloadTask);
                }
            }

            if(checkBitmap && buff != null && !isValidBitmap(buff)) {
                requestAesKey(downloadTask);
            }
            return buff;
        }

        // With no stored key, a key is requested and null is returned.
        CMTracer.info("DownloaderTaskDeal", "decryptAESBitmap Aeskey not exist, decrypt Failed requestAesKey!");
        requestAesKey(downloadTask);
        return buff;
    }

    /**
     * Performs a full decode, so the cost grows with the image size; null input or undecodable
     * bytes give false.
     */
    public boolean isValidBitmap(byte[] buff) {
        Bitmap db = null;
        if(buff != null){
            db = BitmapFactory.decodeByteArray(buff, 0, buff.length);
        }

        if(null == db) {
            return false;
        }else {
            return true;
        }
    }

    /**
     * After the file download is complete, updates the receive state of the message,
     * saves images and videos to the album and stores the note preview.
     *
     * @param downloadTask
     */
    public void onDownloadFinished(DownloadTask downloadTask) {

        MessageTracker.reportReceivedMessage(downloadTask.fileType);

        String pathName;
        Context context = AppSession.getInstance().getContext();

        checkReceiverState(downloadTask.msgId, downloadTask.sourceId, downloadTask.userId, context);

        // The album path swaps the first "scompress" for "fcompress" on images, or the first
        // "videothumb" for "videos" on videos. storageType 3 passes 3, storageType 0 passes 1, and
        // any other value passes 0 as the last argument.
        if (downloadTask.fileType == 0 || downloadTask.fileType == 3) {
            if (downloadTask.fileType == 0) {
                pathName = downloadTask.filePath.replaceFirst("scompress", "fcompress");
            } else {
                pathName = downloadTask.filePath.replaceFirst("videothumb", "videos");
            }

            if (3 == downloadTask.storageType) {
                AlbumDataTable.saveChatImage(downloadTask.groupId, downloadTask.groupType, pathName, downloadTask.sourceId, context, downloadTask.ownerId, downloadTask.flag, downloadTask.fileType, 3);
            } else if (0 == downloadTask.storageType) {
                AlbumDataTable.saveChatImage(downloadTask.groupId, downloadTask.groupType, pathName, downloadTask.sourceId, context, downloadTask.ownerId, downloadTask.flag, downloadTask.fileType, 1);
            } else {
                AlbumDataTable.saveChatImage(downloadTask.groupId, downloadTask.groupType, pathName, downloadTask.sourceId, context, downloadTask.ownerId, downloadTask.flag, downloadTask.fileType, 0);
            }
        }

        if(7 == downloadTask.fileType) {
            // The note preview is read in decrypted form, encrypted again with the task's
            // sequence, and stored in the "subMessage" column.
            String subContent = DisplayNoteContentActivity.readDecryptedPreview(downloadTask.filePath, downloadTask.sequence);
            LocalCrypto localCrypto = new LocalCrypto();
            String encSubContent = localCrypto.encryptTextWithIndex(subContent, downloadTask.sequence);
            ChatGroupMessageTable.updateStringColumnById(context, downloadTask.msgId, encSubContent, "subMessage");
        }
        updateTransferState(downloadTask);
    }

    /**
     * read TmpFile to byte[]
     *
     * @param downloadTask
     * @return
     * @throws java.io.FileNotFoundException
     */
    public final byte[] readTmpFile(DownloadTask downloadTask) throws FileNotFoundException {
        BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(downloadTask.tmpFilePath));
        ByteArrayOutputStream bufferedOutputStream = new ByteArrayOutputStream(1024);
        // create buffer for ReadByte
        byte[] buf = new byte[1024];
        // read byte
        int readByteCount;
        try {
            while ((readByteCount = bufferedInputStream.read(buf)) != -1) {
                bufferedOutputStream.write(buf, 0, readByteCount);
            }
            bufferedInputStream.close();
        } catch (IOException e) {
            // the read error is passed on without being declared
            throw rethrow(e);
        }
        return bufferedOutputStream.toByteArray();
    }

    /**
     * read File
     *
     * @param filePath
     * @return
     * @throws FileNotFoundException
     */
    public final byte[] readFile(String filePath) throws FileNotFoundException {
        BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(filePath));
        ByteArrayOutputStream bufferedOutputStream = new ByteArrayOutputStream(1024);
        // create buffer for ReadByte
        byte[] buf = new byte[1024];
        // read byte
        int readByteCount;
        try {
            while ((readByteCount = bufferedInputStream.read(buf)) != -1) {
                bufferedOutputStream.write(buf, 0, readByteCount);
            }
            bufferedInputStream.close();
        } catch (IOException e) {
            // the read error is passed on without being declared
            throw rethrow(e);
        }
        return bufferedOutputStream.toByteArray();

    }

    /**
     * The request target depends on groupType: 0 sends (groupId, 0); 1 sends (ownerId, groupId).
     * For 3, a task owned by the current user asks userId, otherwise ownerId; any other type sends
     * (ownerId, groupId). Example: groupType 3, own id 7 equal to ownerId, userId 9 gives (9,
     * groupId, 3).
     */
    public void requestAesKey(DownloadTask downloadTask) {
        CMTracer.info("DownloaderTaskDeal", "requestAeskey");
        if(downloadTask.groupType == 0){
            ChatKeyMessenger.sendAesKeyRequest(downloadTask.groupId, 0, downloadTask.groupType);
        } else if (downloadTask.groupType == 1){
            ChatKeyMessenger.sendAesKeyRequest(downloadTask.ownerId, downloadTask.groupId, downloadTask.groupType);
        } else if(downloadTask.groupType == 3) {
            if(AppSession.getInstance().getMyProfile().userId == downloadTask.ownerId) {
                ChatKeyMessenger.sendAesKeyRequest(downloadTask.userId, downloadTask.groupId, downloadTask.groupType);
            }else{
                ChatKeyMessenger.sendAesKeyRequest(downloadTask.ownerId, downloadTask.groupId, downloadTask.groupType);
            }
        }else{
            ChatKeyMessenger.sendAesKeyRequest(downloadTask.ownerId, downloadTask.groupId, downloadTask.groupType);
        }
    }

    /**
     * update transfer state of overview
     *
     * @param downloadTask
     */
    public final void updateTransferState(DownloadTask downloadTask) {

        switch (downloadTask.fileType) {
            case 0: {
                UsageStats callManager2 = AppSession.getInstance().getCallManager();
                if (null != callManager2) {
                    callManager2.addPhotoReceived(1);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * decrypt Text Content
     */
    public void decryptTextContent(DownloadTask downloadTask) throws FileNotFoundException {

        byte[] tmpFile = readTmpFile(downloadTask);
        byte[] inputBuff = copyRange(tmpFile, downloadTask.startOffset, downloadTask.endOffset);
        if (inputBuff == null) {
            CMTracer.info("DownloaderTaskDeal", "decryptTextContent invalid offsets startOffset = " + downloadTask.startOffset + " endOffset = " + downloadTask.endOffset + " tmpFile length = " + tmpFile.length);
            return;
        }

        byte[] buff = decryptPayload(inputBuff , downloadTask, false);

        if (null != buff) {
            String subMessage = new String(buff);
            LocalCrypto localCrypto = new LocalCrypto();
            String content = localCrypto.encryptTextWithIndex(subMessage, downloadTask.sequence);
            ChatGroupMessageTable.updateSubMessageById(downloadTask.msgId, content);
            downloadTask.decryptedContent = subMessage;

            ChatGroupMessageTable.updateColumnById(null, downloadTask.msgId, 0, "aeskeyDecryptFailed");
        }
    }

    /**
     * Writes receiverReceivedFlag. When isAppRunning returns false, no lock screen is shown and
     * the relationship is -1, 0 or 1, a delivery ack is sent and the flag becomes 0. The same
     * relationships otherwise get flag 1 with no ack. Any other relationship gets flag 2.
     */
    public void checkReceiverState(long msgId, long jucoreMsgId, long ownerId, Context context) {

        int relationship = AppStateUtil.getFriendAuthority(AppStateUtil.findFriend(ownerId));
        boolean background = AppStateUtil.isAppRunning(context, "DownloaderTaskDeal");
        boolean lockout = AppStateUtil.isLockScreenShown();

        CMTracer.info("DownloaderTaskDeal", "DownloaderTaskDeal background = " + background + " lockout=" + lockout + " isCurrentFriend=" + relationship + " jucoreMsgId=" + jucoreMsgId );

        if(!background && !lockout) {
            if(0 == relationship || 1 == relationship || -1 == relationship) {
                SendMsgUtil.sendFileDeliverAckConfirm(jucoreMsgId, ownerId);
                ChatGroupMessageTable.updateColumnById(context, msgId, 0, "receiverReceivedFlag");
            } else {
                ChatGroupMessageTable.updateColumnById(context, msgId, 2, "receiverReceivedFlag");
            }
        } else {
            if(0 == relationship || 1 == relationship || -1 == relationship) {
                ChatGroupMessageTable.updateColumnById(context, msgId, 1, "receiverReceivedFlag");
            } else {
                ChatGroupMessageTable.updateColumnById(context, msgId, 2, "receiverReceivedFlag");
            }
        }
    }

    /**
     * Appends the content of the first file, starting at the offset, to the second file.
     * On an error the second file is deleted.
     *
     * @return the number of bytes appended
     */
    public final int appendFileChunks(String referenceFile, String sourceFile, int offset) {

        if(StringHelper.isEmpty(sourceFile) || StringHelper.isEmpty(referenceFile)) return 0;

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        boolean deleteFile = false;
        try {
            bis = new BufferedInputStream(new FileInputStream(new File(referenceFile)));
            bos = new BufferedOutputStream(new FileOutputStream(new File(sourceFile), true));

            int len = 64 * 1024;
            byte[] localBuf = null;
            int size = bis.available();
            if(offset < 0 || size < offset) {
                return 0;
            }

            if(size == 0) {
                return 0;
            }

            if (offset != 0) {
                bis.skip(offset);
            }

            // Copies in 64 KiB blocks, with a last block sized to the remainder. Example: length
            // 150000 and offset 10000 give 140000 bytes and remain = 3. The loop writes two blocks
            // of 65536, then remainSize = 140000 - 131072 = 8928, and 140000 is returned.
            int fileSize = size - offset ;
            int remain = (fileSize + len - 1) / len;
            int read = 0;
            int i = 0;
            for (; i < remain - 1; i++) {
                if(localBuf == null)localBuf = new byte[len];
                if (bis.read(localBuf, 0, localBuf.length) != -1) {
                    read += localBuf.length;
                    bos.write(localBuf);
                    bos.flush();
                }
            }
            int remainSize = fileSize - i * len;
            byte[] array;
            if (len != remainSize) array = new byte[remainSize];
            else array = new byte[len];
            bis.read(array);
            read += array.length;
            bos.write(array);
            bos.flush();
            return read;
        } catch (Exception e) {
            deleteFile = true;
            CMTracer.info("DownloaderTaskDeal", e.getMessage());
            return 0;
        } finally {
            closeStreams(bis, bos);
            if(deleteFile) {
                File file = new File(sourceFile);
                if (file.exists()) file.delete();
            }
        }
    }

    /**
     * write file, decrypt AES encrypted File
     *
     * @param downloadTask
     * @throws java.io.FileNotFoundException
     */
    public final void writeDocumentManifest(DownloadTask downloadTask) throws FileNotFoundException {
        byte[] tmpFile = readTmpFile(downloadTask);
        CMTracer.info("DownloaderTaskDeal", "writeDocumentManifestFile tmpFile length = " + tmpFile.length);
        byte[] inputBuff = copyRange(tmpFile, 0, downloadTask.startOffset);
        if (inputBuff == null) {
            CMTracer.info("DownloaderTaskDeal", "writeDocumentManifestFile invalid startOffset = " + downloadTask.startOffset);
            return;
        }

        byte[] buff = decryptPayload(inputBuff ,downloadTask, false);

        if (null != buff) {
            CMTracer.info("DownloaderTaskDeal", "decryptDocumentManifest file byte length = " + buff.length);
            String absolutePath = downloadTask.filePath;
            LocalCrypto localCrypto = new LocalCrypto();
            localCrypto.encryptBytesToFileWithIndex(buff, absolutePath, downloadTask.sequence);
            CMTracer.info("DownloaderTaskDeal", "local encrypt mainfest file finished, objectId = " + downloadTask.objectId + "  manifestFile Path = " + downloadTask.filePath + " tmpFilePath = " + downloadTask.tmpFilePath);

            ChatGroupMessageTable.updateColumnById(null, downloadTask.msgId, 0, "aeskeyDecryptFailed");

        }
    }

    /**
     * write file, decrypt AES encrypted File
     *
     * @param downloadTask
     * @throws java.io.IOException
     */
    public void saveDownloadedFile(DownloadTask downloadTask) throws IOException {
        // Images: LargeFileCrypto decrypts from startOffset into the "original" path, which is
        // re-encrypted into the "fcompress" path. compressOriginalBitmap must run before the
        // plaintext original is deleted, since it reads that file.
        if(downloadTask.fileType == 0) {
            LocalCrypto localCrypto = new LocalCrypto();
            String orgAbsolutePath = downloadTask.filePath.replaceFirst("scompress", "original");
            String absolutePath = downloadTask.filePath.replaceFirst("scompress", "fcompress");
            if(downloadTask.groupType == 0) {
                LargeFileCrypto.decryptFile(downloadTask.tmpFilePath, orgAbsolutePath, downloadTask.startOffset, 0, downloadTask.userId, downloadTask.groupType);
                localCrypto.encryptFileWithIndex(orgAbsolutePath, absolutePath, downloadTask.sequence);
            }else {
                LargeFileCrypto.decryptFile(downloadTask.tmpFilePath, orgAbsolutePath, downloadTask.startOffset, downloadTask.groupId, downloadTask.ownerId, downloadTask.groupType);
                localCrypto.encryptFileWithIndex(orgAbsolutePath, absolutePath, downloadTask.sequence);
            }
            compressOriginalBitmap(downloadTask);
            FileUtils.deleteFile(new File(orgAbsolutePath));
            ChatGroupMessageTable.updateColumnById(null, downloadTask.msgId, 0, "aeskeyDecryptFailed");
            return;
        }

        // Documents: bytes from startOffset are appended to filePath minus its last extension, so
        // "x/doc.pdf.dat" becomes "x/doc.pdf". A path with no dot is logged and skipped.
        if(8 == downloadTask.fileType) {
            String tmpDocPath = downloadTask.filePath;
            if(tmpDocPath == null || -1 == tmpDocPath.lastIndexOf(".")) {
                CMTracer.info("DownloaderTaskDeal", "error documentManifestPath = " + tmpDocPath);
                return;
            }
            String docPath = tmpDocPath.substring(0, tmpDocPath.lastIndexOf("."));
            appendFileChunks(downloadTask.tmpFilePath, docPath, downloadTask.startOffset);
            return;
        }

        // Other types decrypt [startOffset, endOffset) in memory with the bitmap check.
        byte[] tmpFile = readTmpFile(downloadTask);
        CMTracer.info("DownloaderTaskDeal", "fCompressfile vcard or Fphoto tmp file length = " + tmpFile.length);
        byte[] inputBuff = copyRange(tmpFile, downloadTask.startOffset, downloadTask.endOffset);
        if (inputBuff == null) {
            CMTracer.info("DownloaderTaskDeal", "fCompressfile invalid offsets startOffset = " + downloadTask.startOffset + " endOffset = " + downloadTask.endOffset);
            return;
        }
        byte[] buff = decryptBitmap(inputBuff, downloadTask);

        if (null != buff) {
            CMTracer.info("DownloaderTaskDeal", "fCompressfile decryptFCompressBitmap decryptAES file length = " + buff.length);
            LocalCrypto localCrypto = new LocalCrypto();
            // Types 1 and 7 are written encrypted to filePath itself; other types go to the path
            // with the first "scompress" replaced by "fcompress".
            if(downloadTask.fileType == 1 || 7 == downloadTask.fileType) {
                FileOutputStream fileOutputStream;
                fileOutputStream = new FileOutputStream(downloadTask.filePath);
                byte[] encryptBuf = localCrypto.encryptBytesWithIndex(buff, downloadTask.sequence);
                if (encryptBuf != null) {
                    fileOutputStream.write(encryptBuf);
                    fileOutputStream.flush();
                }
                fileOutputStream.close();
            }else{
                String fCompressPath = downloadTask.filePath.replaceFirst("scompress", "fcompress");
                localCrypto.encryptBytesToFileWithIndex(buff, fCompressPath, downloadTask.sequence);
            }
            ChatGroupMessageTable.updateColumnById(null, downloadTask.msgId, 0, "aeskeyDecryptFailed");
        }
    }

    /**
     * write scompressfile, decrypt AES encrypted File
     *
     * @param downloadTask
     * @throws java.io.FileNotFoundException
     */
    public void saveThumbnailFile(DownloadTask downloadTask) throws FileNotFoundException {

        if (3 == downloadTask.fileType) {

            // decrypt file and write into file
            saveEncryptedThumbnail(downloadTask);

        }else if(8 == downloadTask.fileType) {
             writeDocumentManifest(downloadTask);
        } else {
            byte[] tmpFile = readTmpFile(downloadTask);
            CMTracer.info("DownloaderTaskDeal", "writeSCompressFile tmpFile length = " + tmpFile.length);
            byte[] inputBuff = copyRange(tmpFile, 0, downloadTask.startOffset);
            if (inputBuff == null) {
                CMTracer.info("DownloaderTaskDeal", "writeSCompressFile invalid startOffset = " + downloadTask.startOffset);
                return;
            }

            byte[] buff = decryptBitmap(inputBuff ,downloadTask);

            if (null != buff) {
                CMTracer.info("DownloaderTaskDeal", "decryptSCompressBitmap file byte length = " + buff.length);
                saveBitmap(buff ,downloadTask);
                CMTracer.info("DownloaderTaskDeal", "local encrypt thumbnail finished, objectId = " + downloadTask.objectId + "  sCompressfile Path = " + downloadTask.filePath + " tmpFilePath = " + downloadTask.tmpFilePath);

                ChatGroupMessageTable.updateColumnById(null, downloadTask.msgId, 0, "aeskeyDecryptFailed");
            }
        }
    }

    /**
     * compress Original Bitmap to _2 file.
     *
     * @param downloadTask
     */
    public final void compressOriginalBitmap(DownloadTask downloadTask) {
        WindowManager wm = (WindowManager) AppSession.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();

        if (width > height) {
            width = height;
        }

        int screenWid = (width / 4 - 5) ;
        String orgAbsolutePath = downloadTask.filePath.replaceFirst("scompress", "original");

        LocalCrypto localCrypto = new LocalCrypto();
        File scaledFile = new File(orgAbsolutePath);
        Bitmap scaledBitmap = null;
        int cameraOrientation = BitmapUtil2.readExifRotation(orgAbsolutePath);

        BitmapFactory.Options options2 = new BitmapFactory.Options();
        options2.inJustDecodeBounds = true;
        try {
            BufferedInputStream boundsStream = new BufferedInputStream(new FileInputStream(scaledFile));
            BitmapFactory.decodeStream(boundsStream, null, options2);
            closeStreams(boundsStream, null);
            if (screenWid <= 0 || options2.outWidth <= 0) {
                options2.inSampleSize = 1;
            } else {
                int screenHeig = screenWid * options2.outHeight / options2.outWidth;
                int sampleSize = BitmapUtil2.calcInSampleSizeDefault(options2.outWidth, options2.outHeight, screenWid, screenHeig);
                options2.inSampleSize = sampleSize;
            }
            options2.inJustDecodeBounds = false;
            options2.inPurgeable = true;
        } catch (FileNotFoundException e1) {
            // A missing original ends the method before any preview is written; later exceptions
            // are printed the same way.
            e1.printStackTrace();
            return;
        }


        try {
            BufferedInputStream fullStream = new BufferedInputStream(new FileInputStream(scaledFile));
            Bitmap decoded = BitmapFactory.decodeStream(fullStream, null, options2);
            closeStreams(fullStream, null);
            scaledBitmap = BitmapUtils.rotateBitmap(decoded, cameraOrientation);
            byte[] scaledBitmapByte = BitmapUtil2.toJpegBytes(scaledBitmap);
            localCrypto.encryptThumbToFileWithIndex(scaledBitmapByte, downloadTask.filePath.replaceFirst("\\.dat", "_2.dat"), downloadTask.sequence);
            BitmapUtils.recycleBitmap(scaledBitmap);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Decrypts the downloaded video and stores it locally encrypted.
     */
    public void processVideoThumbnail(DownloadTask downloadTask) {

        LocalCrypto localCrypto = new LocalCrypto();

        // initVideoPath
        MediaPathBuilder mediaSrc = new MediaPathBuilder();
        mediaSrc.initVideoPaths(AppPaths.mediaDir);
        String tmpPath = mediaSrc.tempVideoPath;
        String orgPath = mediaSrc.sourceVideoPath;
        String finalPath = downloadTask.filePath.replaceFirst("videothumb", "videos");
        if(downloadTask.groupType == 0) {
            LargeFileCrypto.decryptFile(downloadTask.tmpFilePath, tmpPath, downloadTask.startOffset, 0, downloadTask.userId, downloadTask.groupType);
        }else {
            LargeFileCrypto.decryptFile(downloadTask.tmpFilePath, tmpPath, downloadTask.startOffset, downloadTask.groupId, downloadTask.ownerId, downloadTask.groupType);
        }
        FFmpegHelper.remuxCopy(tmpPath, orgPath);

        localCrypto.encryptFileWithIndex(orgPath, finalPath, downloadTask.sequence);
        ChatGroupMessageTable.updateColumnById(null, downloadTask.msgId, 0, "aeskeyDecryptFailed");
        FileUtils.deleteFile(new File(tmpPath));
        FileUtils.deleteFile(new File(orgPath));
    }

    /**
     * Passes the temp file, startOffset and the same key ids as the other large-file paths to
     * LargeFileCrypto.encryptFileHead, writing to the media source path. That output is then read
     * back by decodeFile and stored as a thumbnail.
     */
    public void saveEncryptedThumbnail(DownloadTask downloadTask) throws FileNotFoundException {

        MediaPathBuilder mediaSrc = new MediaPathBuilder();
        mediaSrc.initSourceDirPath(AppPaths.mediaDir);
        String orgPath = mediaSrc.sourceVideoPath;

        if(downloadTask.groupType == 0) {
            LargeFileCrypto.encryptFileHead(downloadTask.tmpFilePath, orgPath, downloadTask.startOffset, 0, downloadTask.userId, downloadTask.groupType);
        }else {
            LargeFileCrypto.encryptFileHead(downloadTask.tmpFilePath, orgPath, downloadTask.startOffset, downloadTask.groupId, downloadTask.ownerId, downloadTask.groupType);
        }
        decodeFile(orgPath, downloadTask);
        ChatGroupMessageTable.updateColumnById(null, downloadTask.msgId, 0, "aeskeyDecryptFailed");
    }

    /**
     * Copies the bytes from index from (inclusive) to index to (exclusive),
     * or returns null if the range does not lie within the array.
     */
    private static byte[] copyRange(byte[] src, int from, int to) {
        if (src == null || from < 0 || to < from || to > src.length) {
            return null;
        }
        byte[] out = new byte[to - from];
        System.arraycopy(src, from, out, 0, to - from);
        return out;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
