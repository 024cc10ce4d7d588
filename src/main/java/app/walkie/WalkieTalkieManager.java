/*
 * Starts, stops and feeds walkie-talkie voice sessions through the Jucore engine, handing each
 * call two 16-byte keys. LocalKeyChain.splitKeyParts fills the file key from an id string.
 * CryptoUtil.getAESKeyBytes supplies the content key from the task's group, owner or sequence
 * fields. Each path refuses to call the engine when the content key is null or shorter than 16
 * bytes. The create call also gets a flag that says whether the temporary voice file already
 * exists.
 */
package app.walkie;

import app.config.AppPaths;
import app.core2.AppSession;
import app.crypto2.LocalKeyChain;
import app.transfer.DownloadManager2;
import app.transfer.DownloadTask;
import app.transfer.MessageSender;
import app.transfer.UploadTask;
import app.util.CMTracer;
import app.util.StringHelper;

import crypto.CryptoUtil;

import java.io.File;

import ws.cysano.im.JucoreAdp.Jucore;

public abstract class WalkieTalkieManager {

    /**
     * Dispatches on startMode: 0 uploads req.voice, 1 only posts a note update, 3 plays the
     * downloaded req.message, and 2 looks up a queued download by friendId. It returns false only
     * when a content key is missing or too short. Mode 1 and unknown modes return true, and so
     * does every mode that reaches the engine, whose result is not read.
     */
    public static boolean createWalkieTalkie(WalkieTalkieRequest req) {
        LocalKeyChain keyMgr = new LocalKeyChain();
        AppSession instance = AppSession.getInstance();
        int loginedUserID = instance.getCurrentUserId();
        byte[] fileKey = new byte[16];
        // Only fileKey is kept; the second 16-byte buffer is passed in and then dropped.
        keyMgr.splitKeyParts(fileKey, new byte[16], String.valueOf(loginedUserID));

        byte[] bytes;

        CMTracer.info("WalkieTalkieManager", "CreateWalkieTalkie, startMode: " + req.startMode);

        switch (req.startMode) {
            case 0:
                // Direct voice (groupType 0) uses one lookup with sequence 0, while group voice
                // first tries the upload's sequence.
                if (0 == req.voice.groupType) {
                    bytes = CryptoUtil.getAESKeyBytes(req.voice.groupId, 0, req.voice.groupType);
                } else {
                    bytes = CryptoUtil.getAESKeyBytes(req.voice.groupId, req.voice.sequence, req.voice.groupType);
                    if (bytes == null) {
                        // Fall back to the key derived from the group id alone
                        bytes = CryptoUtil.getAESKeyBytes(req.voice.groupId, req.voice.groupId, req.voice.groupType);
                    }
                }

                if (null == bytes) {
                    return false;
                }

                if (bytes.length < 16) {
                    return false;
                }

                // The temp path is rebuilt from the current millisecond time on each start, as
                // uploadDir + millis + ".up", so starts made in different milliseconds get
                // different files.
                req.voice.tmpFilePath = AppPaths.uploadDir + String.valueOf(System.currentTimeMillis()) + ".up";
                MessageSender.postAlbumUpdate(req.voice);

                Jucore.getInstance().getWalkieTalkie()
                        .CreateWalkieTalkie(req.voice.filePath, req.voice.tmpFilePath, 0, req.friendId,
                                fileKey, bytes, 0, false);
                break;
            case 1:
                MessageSender.postNoteUpdate(req.message);
                break;
            case 3:
                // Direct messages are keyed by userId; group messages are keyed by ownerId, then
                // fall back to groupId in both positions.
                if (0 == req.message.groupType) {
                    bytes = CryptoUtil.getAESKeyBytes(0, req.message.userId, req.message.groupType);
                } else {
                    bytes = CryptoUtil.getAESKeyBytes(req.message.groupId, req.message.ownerId, req.message.groupType);
                    if (bytes == null) {
                        bytes = CryptoUtil.getAESKeyBytes(req.message.groupId, req.message.groupId, req.message.groupType);
                    }
                }

                if (null == bytes) {
                    return false;
                }

                if (bytes.length < 16) {
                    return false;
                }

                boolean isVoiceFileReadyFor3 = isVoiceFileReady(req.message);
                Jucore.getInstance().getWalkieTalkie()
                        .CreateWalkieTalkie(req.message.filePath, req.message.tmpFilePath, 1,
                                req.friendId, fileKey, bytes, 0, isVoiceFileReadyFor3);

                break;
            case 2:
                int size = DownloadManager2.taskQueue.size();
                DownloadTask task = null;
                // Uses the first queued download whose msgId equals friendId. With no match, the
                // engine gets an empty temp path and a not-ready flag.
                for (int i = 0; i < size; i++) {
                    if (((DownloadTask) DownloadManager2.taskQueue.get(i)).msgId == req.friendId) {
                        task = (DownloadTask) DownloadManager2.taskQueue.get(i);
                        break;
                    }
                }

                boolean isVoiceFileReady = false;
                String tmpFilePath = "";
                if (task != null) {
                    if (0 == task.groupType) {
                        bytes = CryptoUtil.getAESKeyBytes(0, task.userId, task.groupType);
                    } else {
                        bytes = CryptoUtil.getAESKeyBytes(task.groupId, task.ownerId, task.groupType);
                        if (bytes == null) {
                            bytes = CryptoUtil.getAESKeyBytes(task.groupId, task.groupId, task.groupType);
                        }
                    }
                    isVoiceFileReady = isVoiceFileReady(task);
                    tmpFilePath = task.tmpFilePath;
                } else {
                    bytes = new byte[16];
                }

                if (null == bytes) {
                    return false;
                }

                if (bytes.length < 16) {
                    return false;
                }

                Jucore.getInstance().getWalkieTalkie()
                        .CreateWalkieTalkie(req.phoneNumber, tmpFilePath, 2,
                                req.friendId, fileKey, bytes, 0, isVoiceFileReady);
                break;
            default:
                break;
        }
        return true;
    }

    public static boolean destroyWalkieTalkie() {
        return Jucore.getInstance().getWalkieTalkie().DestroyWalkieTalkie();
    }

    /**
     * Has the engine turn the file at filePath into tmpFilePath, with the file key taken from
     * sourceId. fileSize is updated from the temp file only when that file exists, and the
     * engine's result is returned unchanged.
     */
    public static boolean uploadVoiceData(UploadTask uploadTask) {
        LocalKeyChain keyMgr = new LocalKeyChain();
        byte[] fileKey = new byte[16];
        keyMgr.splitKeyParts(fileKey, new byte[16], String.valueOf(uploadTask.sourceId));

        byte[] bytes;
        if (0 == uploadTask.groupType) {
            bytes = CryptoUtil.getAESKeyBytes(uploadTask.groupId, 0, uploadTask.groupType);
        } else {
            bytes = CryptoUtil.getAESKeyBytes(uploadTask.groupId, uploadTask.sequence, uploadTask.groupType);
            if (bytes == null) {
                bytes = CryptoUtil.getAESKeyBytes(uploadTask.groupId, uploadTask.groupId, uploadTask.groupType);
            }
        }

        if (null == bytes) {
            return false;
        }

        if (bytes.length < 16) {
            return false;
        }

        boolean uploadFlag = Jucore.getInstance().getWalkieTalkie()
                .WTVoiceDataLocal2Transfer(uploadTask.filePath, uploadTask.tmpFilePath, fileKey, bytes);

        File file = new File(uploadTask.tmpFilePath);
        if (file.exists()) {
            uploadTask.fileSize = (int) file.length();
        }
        return uploadFlag;
    }

    /**
     * The download counterpart of uploadVoiceData. The file key comes from sequence, and the
     * content key comes from userId for direct messages, or from ownerId with a groupId fallback
     * for groups.
     */
    public static boolean downloadVoiceData(DownloadTask downloadTask) {
        LocalKeyChain keyMgr = new LocalKeyChain();
        byte[] fileKey = new byte[16];
        keyMgr.splitKeyParts(fileKey, new byte[16], String.valueOf(downloadTask.sequence));

        byte[] bytes;
        if (0 == downloadTask.groupType) {
            bytes = CryptoUtil.getAESKeyBytes(0, downloadTask.userId, downloadTask.groupType);
        } else {
            bytes = CryptoUtil.getAESKeyBytes(downloadTask.groupId, downloadTask.ownerId, downloadTask.groupType);
            if (bytes == null) {
                bytes = CryptoUtil.getAESKeyBytes(downloadTask.groupId, downloadTask.groupId, downloadTask.groupType);
            }
        }

        if (null == bytes) {
            return false;
        }

        if (bytes.length < 16) {
            return false;
        }

        boolean downloadFlag = Jucore.getInstance().getWalkieTalkie()
                .WTVoiceDataTransfer2Local(downloadTask.filePath, downloadTask.tmpFilePath, fileKey, bytes);
        return downloadFlag;
    }

    /**
     * True only for a non-empty temp path that names an existing file; the file's size and
     * contents are not checked.
     */
    public static boolean isVoiceFileReady(DownloadTask task) {
        if (StringHelper.isEmpty(task.tmpFilePath)) {
            return false;
        }
        File file = new File(task.tmpFilePath);
        if (!file.exists()) {
            return false;
        }
        return true;
    }
}
