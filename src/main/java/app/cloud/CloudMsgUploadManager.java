/*
 * Keeps the chat message table and the cloud upload task table in step for cloud backup.
 * refreshUploadState takes the message-id range of a trailing block with flag 0 and assigns it to
 * numbered blocks of up to 1000 messages, continuing from the previous block or from the newest
 * pending task. updateUploadList then creates or reactivates one task per block and one or two
 * tasks per media message needing upload, and records the handled message ids in uploadIds.
 * cleanUploadData later clears flags for those ids and deletes the upload directory.
 * syncMessageStates replays pending tasks back into the main message database.
 */
package app.cloud;

import android.content.Context;

import app.backup2.ChatGroupConverter;
import app.chat.media.MsgCloudRestoreUtils;
import app.chat.store.BlockSegment;
import app.chat.store.DownloadTask;
import app.chat.store.PriorityComparator;
import app.chat.store.StatusDescComparator;
import app.backup3.MsgCloudDBTableOperation;
import app.config.AppPaths;
import app.core2.AppSession;
import app.database.DbManager;
import app.db2.ChatGroupMessageTable;
import app.util.CMTracer;
import app.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import ws.cysano.im.model.messages.ChatGroupMessage;

/**
 * Cloud message upload management. Maintain group msg and new msg list that
 * need be upload.
 */
public class CloudMsgUploadManager {
    public static CloudMsgUploadManager instance;

    public Context context;

    // the max ChatGroupMessage ID of ChatGroupMessage Table
    public long lastMessageId = 0L;

    /**
     * Row ids of the messages handled by the latest updateUploadList call. The list is rebuilt on
     * each call and read by cleanUploadData.
     */
    @SuppressWarnings("rawtypes")
    public ArrayList uploadIds;

    public CloudMsgUploadManager() {
        uploadIds = new ArrayList();
        context = AppSession.getInstance().getContext();
    }

    public static synchronized CloudMsgUploadManager getInstance() {
        if (null == instance) {
            instance = new CloudMsgUploadManager();
        }
        return instance;
    }

    /**
     * When uploadIds holds ids, only those messages get their block and modify flags cleared;
     * otherwise flags are cleared for rows below lastMessageId. In both cases the upload directory
     * is deleted and the map databases are closed. Always returns false.
     */
    public boolean cleanUploadData() {
        CMTracer.info("CloudMsgUploadManager","cleanUploadData");
        if(uploadIds != null && !uploadIds.isEmpty()) {
            ChatGroupMessageTable.clearBlockAndModifyFlags(uploadIds);
        }else {
            ChatGroupMessageTable.clearFlagsBelowId(lastMessageId);
        }
        File uploadDir = new File(AppPaths.uploadDir);
        FileUtils.deleteRecursive(uploadDir);
        DbManager.getInstance().closeMapDatabases();
        return false;
    }

    /**
     * Marks the range from startBlock to the id returned by getBlockUpperLimit(startBlock,
     * numBlock) with flag. It returns the id after that range, which is where the next range
     * starts.
     */
    public final long allocateBlock(long startBlock, int numBlock, long upperLimit, int flag ) {
        long blockUpperLimit = ChatGroupMessageTable.getBlockUpperLimit(startBlock, numBlock);
        ChatGroupMessageTable.updateBlockRange(startBlock, blockUpperLimit, flag);
        return (blockUpperLimit + 1);
    }

    /**
     * Only the trailing block summary matters. If its flag is nonzero, nothing is assigned and
     * lastMessageId stays 0.
     */
    public void refreshUploadState() {
        this.lastMessageId = 0;
        long messageId = ChatGroupMessageTable.getMaxMessageId();

        ArrayList blocks = ChatGroupMessageTable.getBlockSummaries();

        int size = blocks.size();
        // With no blocks at all, nothing is assigned and lastMessageId stays 0.
        if(size > 0) {
            BlockSegment lastBCSummary = (BlockSegment) blocks.get(size - 1);
            if (lastBCSummary.flag == 0) {
                lastMessageId = messageId;
            }
            else {
                return;
            }

            // a block holds at most 1000 messages
            if (size > 1) {
                BlockSegment beforeSegment = (BlockSegment) blocks.get(size - 2);
                // Example: a previous block of 600 and a trailing block of 300 give 900, so the
                // trailing range up to lastMessageId joins the previous block under its flag.
                if (lastBCSummary.length + beforeSegment.length <= 1000) {
                    ChatGroupMessageTable.updateBlockRange(lastBCSummary.start,
                            lastMessageId, beforeSegment.flag);
                } else if (beforeSegment.length >= 1000) {
                    this.fillBlockRange(lastBCSummary.start,
                            lastMessageId, beforeSegment.flag);
                } else {
                    // Example: a previous block of 700 and a trailing block of 500 give 1200, so
                    // space is 300. The first allocation tops up the previous block under its
                    // flag, and fillBlockRange splits the remainder starting at the next flag.
                    int space = 1000 - beforeSegment.length;
                    long start = this.allocateBlock( lastBCSummary.start, space,
                            lastMessageId, beforeSegment.flag );
                    this.fillBlockRange( start, lastMessageId,beforeSegment.flag );
                }
            } else {
                // With only one block, the newest pending task decides where numbering continues.
                DownloadTask downloadTask = this.getLatestPendingMsg();
                if (downloadTask != null) {
                    // statusOffset stands in for the previous block's length and statusCode for
                    // its flag, in the same pattern as the two-block case.
                    if (downloadTask.statusOffset != 0) {
                        if (downloadTask.statusOffset >= 1000) {
                            this.fillBlockRange(lastBCSummary.start,
                                    lastMessageId, downloadTask.statusCode);
                        } else {
                            int space = 1000
                                    - downloadTask.statusOffset;
                            long start = this.allocateBlock(
                                    lastBCSummary.start,  space,
                                    lastMessageId, downloadTask.statusCode);
                            this.fillBlockRange(start,
                                    lastMessageId, downloadTask.statusCode);
                        }
                    } else {
                        // statusCode minus one is passed because fillBlockRange adds one before
                        // each allocation, so statusCode 3 makes the first new block flag 3. For
                        // statusCode 0 the trailing flag, which is 0 here, is passed, which gives
                        // flag 1. Negative codes assign nothing.
                        if (downloadTask.statusCode >= 0) {
                            if (downloadTask.statusCode == 0) {
                                this.fillBlockRange(lastBCSummary.start,
                                        lastMessageId, lastBCSummary.flag);
                            } else {
                                this.fillBlockRange(lastBCSummary.start,
                                        lastMessageId, downloadTask.statusCode - 1);
                            }
                        }
                    }
                } else {
                    // With no task, the trailing block, whose flag is 0 at this point, is numbered
                    // starting from flag 1.
                    if (lastBCSummary.flag == 0) {
                        this.fillBlockRange(lastBCSummary.start,
                                lastMessageId, lastBCSummary.flag);
                    }
                }
            }
        }
    }

    /**
     * Sorts the pending tasks with PriorityComparator and returns the last one. parseProgress is
     * run on it before refreshUploadState reads its statusOffset and statusCode. Returns null when
     * the list is empty.
     */
    public final DownloadTask getLatestPendingMsg() {
        ArrayList pendingMessages = MsgCloudDBTableOperation.getBclBlockList();
        if (!pendingMessages.isEmpty()) {
            Collections.sort(pendingMessages, new PriorityComparator());
            DownloadTask downloadTask =
                    (DownloadTask) pendingMessages.get(pendingMessages.size()-1);
            downloadTask.parseProgress();
            return downloadTask;
        }

        return null;
    }

    /**
     * relUserId is the own profile's userId when isSelf is 1; otherwise it is kexinId parsed as a
     * long, which throws NumberFormatException if that text is not numeric. A task row is inserted
     * only when resetWithMessage returns true.
     */
    public final void saveUploadMessage(ChatGroupMessage chatGroupMessage, boolean isMetaMessage) {
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.setTaskState(chatGroupMessage.messageType, isMetaMessage);

        long relUserId;
        if(chatGroupMessage.isSelf == 1) {
            relUserId = AppSession.getInstance().getMyProfile().userId;
        }else {
            relUserId = Long.parseLong(chatGroupMessage.kexinId);
        }

        if (downloadTask.resetWithMessage(chatGroupMessage.messageType,
                chatGroupMessage.block, chatGroupMessage.isSelf,
                chatGroupMessage.jucoreMsgId, relUserId, chatGroupMessage)) {
            MsgCloudDBTableOperation.insertBcl(downloadTask);
        }
    }

    /**
     * Ignores its argument, runs the group sync and always returns false.
     */
    public boolean runUploadTask(ArrayList alreadyUpdatedBlocks) {
        ChatGroupConverter.syncAllGroups();
        return false;
    }

    /**
     * Processes tasks in StatusDescComparator order. Block tasks, with taskState 1, are shown from
     * the cloud into the main database; every other task is restored as a single message.
     */
    public void syncMessageStates() {
        ArrayList mediaUploadingTaskList =
                MsgCloudDBTableOperation.getPendingBclList();
        Collections.sort(mediaUploadingTaskList, new
                StatusDescComparator());
        Iterator iterator = mediaUploadingTaskList.iterator();
        while (iterator.hasNext()) {
            DownloadTask downloadTask = (DownloadTask) iterator.next();
            if(1 ==  downloadTask.taskState){
                MsgCloudRestoreUtils.showFromCloud(downloadTask, app.db2.DatabaseManager.mainDbName, null);
                continue;
            }
            MsgCloudRestoreUtils.restoreMessage(downloadTask, app.db2.DatabaseManager.mainDbName);
        }
    }

    /**
     * Handles every message getNeedUploadMessages returns. Each block gets at most one block task
     * per call, tracked in backupedBlocks: a taskState 1 task whose statusCode equals the block is
     * reset to status 0, otherwise a new block task is inserted. Media messages are matched
     * separately against non-block tasks by their built key.
     */
    public void updateUploadList(ArrayList blocks) {
        Set backupedBlocks = new HashSet();

        ArrayList newMessages =
                ChatGroupMessageTable.getNeedUploadMessages();
        ArrayList downloadTasks =
                MsgCloudDBTableOperation.getBclList();

        // Sets lastMessageId from the first new message only while it is still 0, giving
        // cleanUploadData a bound to fall back on.
        initLastMessageId(newMessages);

        // A new list replaces the old one on each call, so cleanUploadData sees only the ids from
        // the most recent call.
        uploadIds = new ArrayList();

        for (int i = 0, j = newMessages.size(); i < j; i++) {
            ChatGroupMessage newMsg = (ChatGroupMessage) newMessages.get(i);

            uploadIds.add(newMsg.id);

            if (!backupedBlocks.contains(newMsg.block)) {
                DownloadTask downloadTask=null;
                boolean exist=false;
                for (int k = 0, x = downloadTasks.size(); k < x; k++) {
                    DownloadTask task = (DownloadTask) downloadTasks.get(k);
                    if(1 !=  task.taskState){
                        continue;
                    }
                    // parseProgress runs before statusCode is compared with the block.
                    task.parseProgress();
                    if (newMsg.block == task.statusCode) {
                        exist=true;
                        downloadTask=task;
                        break;
                    }
                }

                backupedBlocks.add(newMsg.block);
                if(exist){
                    // Reactivates the existing block task by writing 0 to BCL_I_STATUS instead of
                    // inserting a second task for the same block.
                    MsgCloudDBTableOperation.updateBclIntField(downloadTask.rowId,0,"BCL_I_STATUS");
                } else {
                    DownloadTask downloadTask2 = new DownloadTask();
                    long relUserId;
                    if (1 == newMsg.isSelf) {
                        relUserId = AppSession.getInstance().getMyProfile().userId;
                    } else {
                        relUserId = Long.parseLong(newMsg.kexinId);
                    }
                    downloadTask2.reset(newMsg.block, newMsg.isSelf, newMsg.jucoreMsgId, relUserId, newMsg.pwdId);
                    MsgCloudDBTableOperation.insertBcl(downloadTask2);
                }
            }

            if (DownloadTask.isMediaMessageType(newMsg.messageType)) {
                DownloadTask downloadTask = null;
                boolean exist = false;
                for (int k = 0, x = downloadTasks.size(); k < x; k++) {
                    DownloadTask task = (DownloadTask) downloadTasks.get(k);
                    if (1 != task.taskState && task.metadata.equals(new DownloadTask().buildKey(newMsg))) {
                        exist = true;
                        downloadTask = task;
                        break;
                    }
                }

                if (exist) {
                    // modifyFlag 3 marks the existing task deleted, and 1 resets its status to 0.
                    // Other values leave the task unchanged.
                    if (3 == newMsg.modifyFlag) {
                        MsgCloudDBTableOperation.updateBclIntField(downloadTask.rowId, 1, "BCL_I_DELETED");
                    } else if (1 == newMsg.modifyFlag) {
                        MsgCloudDBTableOperation.updateBclIntField(downloadTask.rowId, 0,
                                "BCL_I_STATUS");
                    }
                }
                else {
                    // For a new media message a metadata task is always saved; file messages also
                    // get a second task with isMetaMessage false.
                    saveUploadMessage(newMsg, true);

                    if (DownloadTask.isFileMessageType(newMsg.messageType)) {
                        saveUploadMessage(newMsg, false);
                    }
                }
            }
        }
    }

    /**
     * Cuts the range startBlock..endBlock into consecutive 1000-message blocks, raising flag by
     * one before each allocation. A call with flag 4 yields blocks flagged 5, 6 and so on, and the
     * loop ends once allocateBlock returns an id past endBlock.
     */
    public final void fillBlockRange(long startBlock, long endBlock,
                                int flag ) {
        while (startBlock <= endBlock) {
            flag = flag + 1;
            startBlock = allocateBlock(startBlock, 1000,
                    endBlock, flag);
        }
    }

    /**
     * Takes only the first message's id, and only while lastMessageId is 0. A null or empty list
     * leaves it unchanged.
     */
    public final void initLastMessageId(ArrayList newMessages) {
        if (0 == this.lastMessageId && newMessages != null
                && !newMessages.isEmpty()) {
            ChatGroupMessage msg = (ChatGroupMessage) newMessages.get(0);
            this.lastMessageId = msg.id;
        }
    }
}
