/*
 * Builds DownloadTask objects from message fields and passes them on. File downloads and
 * cancellations go to MessageSender at once. A voice task is built by compositVoiceTask, kept in
 * downloaderTask, and submitted later as a walkie-talkie request. Both addVoiceTask methods
 * therefore need compositVoiceTask to have run first on the same instance, and they differ only in
 * the boolean given to WalkieTalkieRequest.
 */
package ws.cysano.im.ui.chat.nativechat;

import app.config.AppPaths;

import app.transfer.DownloadTask;
import app.transfer.MessageSender;

import app.walkie.WalkieTalkieManager;
import app.walkie.WalkieTalkieRequest;

import java.io.Serializable;

public class DownloadAdapter implements Serializable {
    /**
     * Holds the task from the last compositVoiceTask call; each call replaces it.
     */
    DownloadTask downloaderTask;


    /**
     * Cancel task
     */
    public void compositCancelDownloadTask(long msgId) {
        DownloadTask task = new DownloadTask();
        // For a cancel, the message id goes into objectId and no other field is set.
        task.objectId = msgId;
        MessageSender.postNoteDelete(task);
    }

    /**
     * Create task
     */
    public void compositTask(String path, long msgId, long buddyId,
                             long groupId, long creatorId, long objectId, int fileSize,
                             int maxBlockSize, int groupType, int indexBegin,
                             int msgType, int storageType, long sourceId,
                             String indexEnd) {
        DownloadTask task = new DownloadTask();
        task.filePath = path;
        task.msgId = msgId;
        task.ownerId = buddyId;
        task.groupId = groupId;
        task.userId = creatorId;
        task.objectId = objectId;
        // Several parameters land in differently named fields: fileSize becomes startOffset,
        // maxBlockSize becomes endOffset, indexBegin becomes sequence and indexEnd is parsed into
        // flag.
        task.startOffset = fileSize;
        task.endOffset = maxBlockSize;
        task.groupType = groupType;
        task.sequence = indexBegin;
        // Integer.parseInt throws NumberFormatException for a null or non-numeric indexEnd, so
        // nothing is posted in that case.
        task.flag = Integer.parseInt(indexEnd);
        // msgType maps to fileType as 4→1, 2→0, 3→2, 5→3, 60→7 and 61→8; for example msgType 3
        // gives fileType 2. Any other msgType leaves DownloadTask's default fileType.
        if (msgType == 4) {
            task.fileType = 1;
        } else if (msgType == 2) {
            task.fileType = 0;
        } else if (msgType == 3) {
            task.fileType = 2;
        } else if (5 == msgType) {
            task.fileType = 3;
        } else if (60 == msgType) {
            task.fileType = 7;
        } else if (61 == msgType) {
            task.fileType = 8;
        }
        task.storageType = storageType;
        task.sourceId = sourceId;
        MessageSender.postNoteUpdate(task);
    }

    /**
     * compositTaskBreakpointResume
     */
    public void compositTaskBreakpointResume(long msgId, int sequence) {
        // Resume is keyed by objectId (the message's jucore id, its stored task's sourceId) and the
        // sequence (the authority the task is stored under); without a path, DownloadManager2 takes
        // the stored task.
        DownloadTask task = new DownloadTask();
        task.objectId = msgId;
        task.sequence = sequence;
        MessageSender.postNoteUpdate(task);
    }

    public void compositVoiceTask(String path, long msgId, long buddyId,
                                  long groupId, long creatorId, long objectId, int fileSize,
                                  int maxBlockSize, int groupType, int indexBegin,
                                  int msgType, int storageType, long sourceId,
                                  String indexEnd) {
        downloaderTask = new DownloadTask();
        downloaderTask.filePath = path;
        downloaderTask.msgId = msgId;
        downloaderTask.ownerId = buddyId;
        downloaderTask.groupId = groupId;
        downloaderTask.userId = creatorId;
        downloaderTask.objectId = objectId;
        downloaderTask.startOffset = fileSize;
        downloaderTask.endOffset = maxBlockSize;
        downloaderTask.groupType = groupType;
        downloaderTask.sequence = indexBegin;
        // Same parsing as compositTask; fileType is left unset here and becomes 5 only when the
        // task is submitted.
        downloaderTask.flag = Integer.parseInt(indexEnd);
        downloaderTask.storageType = storageType;
        downloaderTask.sourceId = sourceId;
        // The temporary file is named from the current time in milliseconds with a .down suffix,
        // under AppPaths.tempDir.
        downloaderTask.tmpFilePath = AppPaths.tempDir + System.currentTimeMillis() + ".down";
    }

    /**
     * addVoiceTaskToDownloadTaskOnReceive
     */
    public void addVoiceTaskToDownloadTaskOnReceive() {
        downloaderTask.fileType = 5;
        // Request type 1 with the task's message id; false here versus true in the playing variant
        // is the only difference between the two methods.
        WalkieTalkieRequest walkieTalkieRequest = new WalkieTalkieRequest(1, downloaderTask.msgId, false, downloaderTask);
        WalkieTalkieManager.createWalkieTalkie(walkieTalkieRequest);
    }


    /**
     * Same as addVoiceTaskToDownloadTaskOnReceive, but plays the voice once received.
     */
    public void addVoiceTaskToDownloadTaskOnReceiveAndPlaying() {
        downloaderTask.fileType = 5;
        WalkieTalkieRequest walkieTalkieRequest = new WalkieTalkieRequest(1, downloaderTask.msgId, true, downloaderTask);
        WalkieTalkieManager.createWalkieTalkie(walkieTalkieRequest);
    }
}
