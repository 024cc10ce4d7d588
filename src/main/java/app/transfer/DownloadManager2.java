/*
 * Keeps a download queue that is shared across all instances; its head is the task being fetched
 * through the Jucore content downloader. Each task is stored as Java-serialized bytes through
 * TransferTaskDao, and restoreTasks or resumeTask reload those records. New tasks pass through
 * prepareTask and addTask into the queue. tryExecuteTasks then picks a head task that is waiting
 * and whose AES key is present, and posts START_DOWNLOAD_TASK through DownloadDispatcher.
 * writeChunk and onBytesReceived grow the temp file and downloadedSize, and onDownloadFinished
 * marks the task done and post-processes it by file type. Retries back off by retryCount and,
 * after too many attempts, move the head task to the tail. Notifications go to the static handler,
 * or become column writes in ChatGroupMessageTable when no handler is set.
 */
package app.transfer;

import android.os.Handler;
import android.os.Message;

import app.config.AppPaths;
import app.core2.AppSession;
import app.db2.ChatGroupMessageTable;
import app.db2.TransferTaskDao;
import app.util.CMTracer;
import app.util.StorageUtils;
import app.walkie.WalkieTalkieManager;
import app.walkie.WalkieTalkieRequest;
import crypto.CryptoUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.Jucore;


public class DownloadManager2 {
    /**
     * Shared by every instance and holds DownloadTask objects in a raw Vector. Index 0 is the task
     * being downloaded, and tryExecuteTasks reorders the queue so that this stays true.
     */
    public static Vector taskQueue = new Vector();
    /**
     * Set by tryExecuteTasks to the queue head and cleared by removeCurrentTask. The notify,
     * progress and finish methods dereference it without a check, so they rely on a task being
     * current.
     */
    public DownloadTask currentTask = null;
    /**
     * When this is null, readiness, file progress and completion are written to
     * ChatGroupMessageTable instead, and notifyProgress sends nothing.
     */
    public static Handler handler;
    /**
     * While true, tryExecuteTasks starts nothing and closeDownload is allowed to close the
     * downloader. onDownloadFinished, resetRunning and an empty queue clear it.
     */
    public boolean running = false;
    /**
     * Bytes of the current task held so far. refreshProgress sets it from the temp file length,
     * startCurrentDownload zeroes it for voice tasks, and onBytesReceived adds to it. It is the
     * offset sent by startDownload and requestData.
     */
    public int downloadedSize;
    public static void setHandler(Handler _handler) {
        handler = _handler;
    }

    public static void clearHandler() {
        setHandler(null);
    }

    /**
     * Set by removeTask when the current task is cancelled, so that the next onDownloadFinished
     * only clears it and skips post-processing.
     */
    public boolean resumeFlag = false;

    public void writeChunk(byte[] data) {
        // FileUtils.appendToFile opens the file in append mode, creating it if needed, and also
        // adds the chunk length to FileUtils.bytesWritten.
        FileUtils.appendToFile(data, currentTask.tmpFilePath);
    }

    /**
     * Stores downloadLen as the endOffset of the first queued task with this sourceId, then
     * rewrites that task's stored bytes.
     */
    public void updateProgress(long objectId, int downloadLen) {
        if (null != taskQueue) {
            int size = taskQueue.size();
            DownloadTask task = null;
            for (int i = 0; i < size; i++) {
                task = (DownloadTask) taskQueue.elementAt(i);
                if (task.sourceId == objectId) {
                    task.endOffset = downloadLen;
                    taskQueue.setElementAt(task, i);
                    break;
                }
            }
            saveTaskState(task);
        }
    }

    /**
     * 12288 bytes (12 KiB) per DownloadData request; requestData lowers this to 2048 on a cellular
     * connection.
     */
    public static final int MAX_DATA_BLOCK_SIZE = 12288;

    public static final int RETRY_LONG_INTERVAL = 10000;
    public static final int RETRY_INTERVAL = 200;

    /**
     * The size is narrowed to int, and currentTask is written back into slot 0, where
     * tryExecuteTasks keeps the running task, before it is persisted.
     */
    public void setTotalSize(long totalSize) {
        if (currentTask != null) {
            currentTask.endOffset = (int) totalSize;
            taskQueue.setElementAt(currentTask, 0);
            saveTaskState(currentTask);
        }
    }

    public void notifyReadyToPlay() {
        // resumed is set by startCurrentDownload when a voice task already had bytes, so readiness
        // is reported only for the first fetch.
        if (resumed) {
            CMTracer.info("DOWNLOAD voice", "not 1st time download, ignore OnWTReceiveVoiceReadyToPlay");
            return;
        }

        if (null != handler) {
            Message m = handler.obtainMessage();
            m.what = DOWNLOAD_TASK;
            m.arg1 = NOTIFY_READY_PLAY;
            m.obj = currentTask;
            handler.sendMessage(m);
        } else {
            // With no handler, the value 1 is stored in the message's data4 column instead.
            ChatGroupMessageTable.updateColumnById(null, currentTask.msgId, 1L, "data4");
        }
    }

    public void startDownload() {
        // Passes downloadedSize as the starting offset, which refreshProgress took from the temp
        // file length.
        Jucore.getInstance().getContentDownloader().StartDownload(downloadedSize);
    }

    /**
     * Serializes the whole task and overwrites its stored record, keyed by sourceId. writeObject
     * requires DownloadTask to be Serializable; any failure is only printed, so the in-memory
     * queue and the stored copy can differ.
     */
    public final void saveTaskState(DownloadTask task) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(task);
            oos.flush();
            oos.close();
            byte[] bt = bos.toByteArray();
            TransferTaskDao.updateTaskBytes(task.sourceId, bt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the running download and moves the head to the tail, for example turning [A, B, C]
     * into [B, C, A]; a single task is simply restarted. retryCount is left unchanged.
     */
    public void rotateQueue() {
        if (null != taskQueue) {
            closeDownload();
            resetRunning();
            if (taskQueue.size() > 1) {
                DownloadTask task = (DownloadTask) taskQueue.get(0);
                taskQueue.add(task);
                taskQueue.remove(0);
            }
            tryExecuteTasks();
        }
    }

    public void notifyFileProgress() {
        // Type 1000 tasks produce no progress or completion notifications anywhere in this class.
        if (currentTask.fileType == 1000) {
            return;
        }
        if (null != handler) {
            Message m = handler.obtainMessage();
            m.what = DOWNLOAD_TASK;
            m.arg1 = NOTIFY_FILE_PROGRESS;
            m.obj = currentTask;
            // Posted 200 ms later; with no handler, -2 is written to the fileProgress column.
            handler.sendMessageDelayed(m, 200);
        } else {
            ChatGroupMessageTable.updateColumnById(null, currentTask.msgId, -2L, "fileProgress");
        }
    }

    /**
     * Unlike the other notifiers, this has no database fallback when handler is null.
     */
    public void notifyProgress(int progress) {
        if (currentTask.fileType == 1000) {
            return;
        }

        if (null != handler) {
            Message m = handler.obtainMessage();
            m.what = DOWNLOAD_TASK;
            m.arg1 = NOTIFY_PROGRESS;
            m.arg2 = progress;
            m.obj = currentTask;
            handler.sendMessage(m);
        }
    }

    public static final int NOTIFY_PROGRESS = 9;
    public static final int NOTIFY_COMPLETE = 11;
    public static final int NOTIFY_FILE_PROGRESS = 12;
    public static final int NOTIFY_READY_PLAY = 17;

    final public static int DOWNLOAD_TASK = 2;

    public static final int START_DOWNLOAD_TASK = 15;
    public static final int RETRY_DOWNLOAD_TASK = 4;
    public Handler uiHandler = null;

    public void completeTask() {


        try {
            // A thumbnail failure is only printed, and completion is still reported after
            // RETRY_INTERVAL (200 ms), or written as -1 in fileProgress when there is no handler.
            DownloadProcessor processor = new DownloadProcessor();
            processor.saveThumbnailFile(currentTask);
        } catch (IOException e) {
            e.printStackTrace();
        }


        if (null != handler) {
            Message m = handler.obtainMessage();
            m.what = DOWNLOAD_TASK;
            m.arg1 = NOTIFY_COMPLETE;
            m.obj = currentTask;
            handler.sendMessageDelayed(m, RETRY_INTERVAL);
        } else {
            ChatGroupMessageTable.updateColumnById(null, currentTask.msgId, -1L, "fileProgress");
        }

    }

    public void addTask(DownloadTask task) {
        if (task == null) {
            CMTracer.info("addDownloadTask", "objectId error, discard task");
            return;
        }
        // 0 and -1 are rejected here and again in tryExecuteTasks. status 0 is the waiting state
        // that tryExecuteTasks requires at the queue head.
        if (task.objectId == -1 || task.objectId == 0) {
            CMTracer.info("addDownloadTask", "objectId error, discard task");
            return;
        }
        CMTracer.info("addDownloadTask", "task checked");
        task.status = 0;
        if (task.fileType == 5) {
            // A voice task queues behind a voice task that is already current, which keeps voice
            // tasks in arrival order.
            if (currentTask != null && currentTask.fileType == 5) {
                taskQueue.addElement(task);
            } else {
                // Voice tasks take priority over whatever is currently downloading
                closeDownload();
                resetRunning();
                taskQueue.insertElementAt(task, 0);
            }
            // The stored record is added before the queue is run, so restoreTasks or resumeTask
            // can still find the task if it does not finish in this session.
            persistTask(task);
            tryExecuteTasks();
        } else {
            taskQueue.addElement(task);
            persistTask(task);
            tryExecuteTasks();
        }
    }

    /**
     * Adds a new stored record (sourceId, sequence, serialized task), unlike saveTaskState, which
     * rewrites an existing one. Errors are printed and the task stays queued in memory.
     */
    public final void persistTask(DownloadTask task) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(task);
            oos.flush();
            oos.close();

            byte[] bt = bos.toByteArray();
            TransferTaskDao.addDownloadTask(task.sourceId, task.sequence, bt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeTask(DownloadTask task) {
        // Nothing happens when there is no current task or when task is null.
        if (null != task && currentTask != null) {
            if (task.objectId == currentTask.objectId) {
                // The running task is not removed at once. Setting downloadedSize to endOffset
                // makes isCurrentComplete true, and resumeFlag makes the next onDownloadFinished
                // return early.
                downloadedSize = currentTask.endOffset;
                resumeFlag = true;
            } else {
                int size = taskQueue.size();
                // The search starts at 1 because index 0 is the running task, which the branch
                // above handles. Only the first match is removed, together with its stored record
                // and temp file.
                for (int i = 1; i < size; i++) {
                    if (((DownloadTask) taskQueue.get(i)).objectId == task.objectId) {
                        taskQueue.remove(i);
                        deleteTaskData(task);
                        FileUtils.deleteFile(task.tmpFilePath);
                        break;
                    }
                }
            }
        }
    }

    public void closeDownload() {
        // The downloader is closed only while a task is running, so calling this when idle does
        // nothing.
        if (!running) {
            return;
        }
        Jucore.getInstance().getContentDownloader().CloseDownload();
    }

    public void startCurrentDownload() {
        // A voice task always restarts from byte 0: its temp file is deleted and downloadedSize is
        // reset. resumed records whether bytes already existed, which silences notifyReadyToPlay
        // on a repeat fetch.
        if (currentTask.fileType == 5) {
            if (downloadedSize > 0) {
                resumed = true;
            } else {
                resumed = false;
            }
            FileUtils.deleteFile(currentTask.tmpFilePath);
            downloadedSize = 0;
            // The voice download is created only if WalkieTalkieManager accepts the request;
            // otherwise nothing is started.
            if (WalkieTalkieManager.createWalkieTalkie(new WalkieTalkieRequest(3, currentTask.msgId, false, currentTask))) {
                Jucore.getInstance().getContentDownloader().CreateWalkieTalkieDownload(currentTask.objectId, downloadedSize, currentTask.endOffset);
            }
        } else {
            Jucore.getInstance().getContentDownloader().CreateDownload(currentTask.objectId, 0L, currentTask.endOffset);
        }
    }

    /**
     * Relies on currentTask being the queue head, as tryExecuteTasks sets it before calling this.
     * Its stored record and its temp file are deleted, except for type 1000, which has no temp
     * file.
     */
    public void removeCurrentTask() {
        if (taskQueue.size() != 0) {
            taskQueue.removeElementAt(0);
            deleteTaskData(currentTask);
            if (currentTask.fileType != 1000) {
                FileUtils.deleteFile(currentTask.tmpFilePath);
            }
            currentTask = null;
        }
    }

    public final void deleteTaskData(DownloadTask task) {
        TransferTaskDao.deleteByMsgId(task.sourceId);
    }

    public void onDownloadFinished() {
        if (resumeFlag) {
            resumeFlag = false;
            return;
        }
        // done: the next tryExecuteTasks drops it from the head of the queue and starts the next task
        currentTask.status = 1;
        running = false;
        // Type 1000 stops here, after running is cleared, with no processing or notification.
        if (currentTask.fileType == 1000) {
            return;
        }
        DownloadProcessor processor = new DownloadProcessor();
        DownloadTask task = currentTask;
        // 0, 1, 7 and 8 save the downloaded file; 2 decrypts text; 3 builds a video thumbnail; 5
        // hands the data to WalkieTalkieManager; other types only notify. Each step catches its
        // own failure, so processor.onDownloadFinished and the notification still run.
        switch (task.fileType) {
            case 0:
            case 1:
            case 7:
            case 8:
                try {
                    processor.saveDownloadedFile(task);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                processor.onDownloadFinished(currentTask);
                notifyFileProgress();
                break;
            case 2:
                try {
                    processor.decryptTextContent(task);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                processor.onDownloadFinished(currentTask);
                notifyFileProgress();
                break;
            case 3:
                try {
                    processor.processVideoThumbnail(task);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                processor.onDownloadFinished(currentTask);
                notifyFileProgress();
                break;
            case 5:
                processor.onDownloadFinished(task);
                WalkieTalkieManager.downloadVoiceData(currentTask);
                notifyFileProgress();
                break;
            default:
                notifyFileProgress();
                break;
        }
    }

    public void waitAndRetry() {
        // After more than 15 attempts the head task goes to the tail instead. Otherwise the
        // calling thread sleeps for nextRetryDelay, which also increments retryCount.
        if (retryCount > 15) {
            rotateQueue();
            return;
        }
        try {
            Thread.sleep(nextRetryDelay());
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void requestData() {
        int blockSize = MAX_DATA_BLOCK_SIZE;
        // Smaller, throttled blocks on cellular data
        if (AppSession.getInstance().getNetworkState().isCellular) {
            blockSize = 2 * 1024;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Data is requested from downloadedSize onward, so the offset must already match the temp
        // file length.
        Jucore.getInstance().getContentDownloader().DownloadData(downloadedSize, blockSize);
    }

    public void resetRunning() {
        running = false;
    }

    public void tryExecuteTasks() {
        // Nothing starts while StorageUtils reports too little space; running keeps its value, so
        // a call made later can still start the queue.
        if (!StorageUtils.hasEnoughSpace(AppSession.getInstance().getContext(), false)) {
            CMTracer.info("executeDownloadTask", "SD card space not enough!");
            return;
        }
        if (taskQueue == null) {
            running = false;
            return;
        }
        if (taskQueue.size() == 0) {
            running = false;
            CMTracer.info("executeDownloadTask", "task number" + taskQueue.size());
            return;
        }
        if (!running) {
            // Returns without starting while the session reports it is not idle; a later call must
            // restart the queue.
            if (AppSession.getInstance() != null && AppSession.getInstance().isIdle == false) {
                return;
            }

            DownloadTask task;

            // Drop invalid or non-waiting tasks from the head of the queue
            while (taskQueue.size() > 0) {
                // Each dropped head is removed from the queue and from storage along with its temp
                // file, so finished (status 1) and invalid tasks are cleared here.
                task = (DownloadTask) taskQueue.firstElement();
                currentTask = task;
                if (task.status == 0 && task.objectId != -1 && task.objectId != 0) {
                    break;
                }
                removeCurrentTask();
            }

            if (taskQueue.size() == 0) {
                return;
            }

            // Move the first task whose key is available to the front
            if (!CryptoUtil.hasAESKeyById(currentTask.label) && currentTask.fileType != 1000) {
                // The scan includes index 0, picks the first task that is type 1000 or has its AES
                // key, and returns with running still false when none qualify.
                int taskSize = taskQueue.size();
                int i = 0;
                for (; i < taskSize; i++) {
                    task = (DownloadTask) taskQueue.elementAt(i);
                    currentTask = task;
                    if (currentTask.fileType == 1000 || CryptoUtil.hasAESKeyById(task.label)) {
                        break;
                    }
                }

                if (i >= taskSize) {
                    return;
                }
                taskQueue.remove(i);
                taskQueue.insertElementAt(currentTask, 0);
            }
            running = true;
            // refreshProgress sets downloadedSize from any existing temp file, so a non-voice task
            // continues from the bytes already written.
            refreshProgress();
            // The start request goes through DownloadDispatcher rather than running inline, so the
            // download begins when that message is handled.
            Message msg = DownloadDispatcher.obtainMessage2();
            msg.what = DOWNLOAD_TASK;
            msg.arg1 = START_DOWNLOAD_TASK;
            msg.sendToTarget();
        }
    }

    public void scheduleRetry() {
        // Up to 11 retries are scheduled, for retryCount 0 to 10 before each increment; at 11 the
        // head task is moved to the tail.
        if (retryCount > 10) {
            rotateQueue();
            return;
        }
        Message msg = DownloadDispatcher.obtainMessage2();
        msg.what = DOWNLOAD_TASK;
        msg.arg1 = RETRY_DOWNLOAD_TASK;
        DownloadDispatcher.sendDelayed(msg, nextRetryDelay());
    }

    // Fixed delay for the first five attempts, then a linear back-off capped at the long interval
    public final int nextRetryDelay() {
        // Worked values: retryCount 1 to 6 gives 200 ms; 7 gives 400 ms; 29 gives 29*200 - 1000 =
        // 4800 ms; 30 or more gives 10000 ms.
        if (++retryCount > 5) {
            if (retryCount >= 30) {
                return RETRY_LONG_INTERVAL;
            }
            return retryCount * RETRY_INTERVAL - 5 * RETRY_INTERVAL;
        }
        return RETRY_INTERVAL;
    }

    public int progressPercent;

    public void refreshProgress() {
        // getFileLength returns 0 for a missing file, so a new task starts at offset 0 with
        // progressPercent 0.
        downloadedSize = FileUtils.getFileLength(currentTask.tmpFilePath);
        if (currentTask.endOffset != 0) {
            // The product is computed in long because downloadedSize * 100 overflows int above
            // about 21 MB. An endOffset of 0 gives 0 instead of a division by zero.
            progressPercent = (int) ((long) downloadedSize * 100 / currentTask.endOffset);
        } else {
            progressPercent = 0;
        }
    }

    public void onBytesReceived(int count) {
        // True only if the bytes held so far are below startOffset before this chunk, so
        // completion below can fire just on the chunk that crosses it.
        boolean justResumed = downloadedSize < currentTask.startOffset;
        downloadedSize += count;
        if (currentTask.endOffset != 0) {
            int percentCount = (int) ((long) downloadedSize * 100 / currentTask.endOffset);
            // Notifies only when the percentage enters a new 4-point band: for example 7 to 8
            // gives 2 - 1 = 1 and notifies, while 8 to 11 stays in band 2 and does not.
            if (percentCount / 4 - progressPercent / 4 > 0) {
                notifyProgress(percentCount);
            }
            progressPercent = percentCount;
            // Complete as soon as the start offset is crossed for these file types
            if (justResumed) {
                if (downloadedSize >= currentTask.startOffset) {
                    if (currentTask.fileType == 0 || currentTask.fileType == 2 || currentTask.fileType == 3 || 8 == currentTask.fileType) {
                        completeTask();
                    }
                }

            }

        }
    }

    public boolean isCurrentComplete() {
        if (currentTask == null) {
            return false;
        }
        // Also true when endOffset is 0, and after removeTask has set downloadedSize to endOffset.
        return downloadedSize >= currentTask.endOffset;
    }

    public int retryCount = 0;
    public final int retryDelayMs = 200;
    public boolean resumed = false;

    public final Vector loadTasks() {
        // Reads the stored records of the current user.
        ArrayList<byte[]> arr = TransferTaskDao.getDownloadTasks(AppSession.getInstance().getCurrentUserId());
        Vector result = new Vector();
        try {
            int len = arr.size();
            for (int i = 0; i < len; i++) {
                byte[] arrBytes = arr.get(i);
                ByteArrayInputStream bis = new ByteArrayInputStream(arrBytes);
                ObjectInputStream ois = new ObjectInputStream(bis);
                DownloadTask task = (DownloadTask) ois.readObject();
                result.add(task);
                ois.close();
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void restoreTasks() {
        // Skipped when there is no session or the user id is 0. Otherwise the queue is rebuilt
        // only from stored records, and anything queued in memory is discarded.
        if (AppSession.getInstance() == null || AppSession.getInstance().getCurrentUserId() == 0) {
            return;
        }
        taskQueue.clear();
        Vector tasks = loadTasks();
        if (tasks != null) {
            taskQueue.addAll(tasks);
        }
    }

    public void prepareTask(DownloadTask task) {
        if (task == null) {
            return;
        }
        if (task.filePath == null) { // a resume (DownloadAdapter.compositTaskBreakpointResume)
            resumeTask(task.objectId);
            return;
        }
        if (task.fileType != 1000) {
            // Type 1000 tasks get no temp file. The path comes from the current time in
            // milliseconds and the task's sourceId.
            task.tmpFilePath = AppPaths.downloadTempDir + String.valueOf(System.currentTimeMillis()) + "_" + task.sourceId + ".d";
            // the folders of the temp file and of the files DownloadProcessor makes beside filePath
            for (String dir : new String[] {AppPaths.downloadTempDir, AppPaths.scompressDir, AppPaths.rootDir + "fcompress/", AppPaths.originalDir,
                    AppPaths.videoThumbDir, AppPaths.rootDir + "videos/", AppPaths.fileDataDir}) {
                new File(dir).mkdirs();
            }
        }
        // The key id is built from (0, userId, 0) for groupType 0. Otherwise it uses (groupId,
        // ownerId, groupType), and falls back to (groupId, groupId, groupType) when no key exists
        // for the first.
        if (task.groupType == 0) {
            task.label = CryptoUtil.buildKeyId(0, task.userId, task.groupType);
        } else {
            task.label = CryptoUtil.buildKeyId(task.groupId, task.ownerId, task.groupType);
            if (!CryptoUtil.hasAESKeyById(task.label)) {
                task.label = CryptoUtil.buildKeyId(task.groupId, task.groupId, task.groupType);
            }
        }
        addTask(task);
    }

    /**
     * Queues the stored task of a message (by its sourceId) again unless the queue holds it, as it
     * no longer does after a restart, then runs the queue.
     */
    public void resumeTask(long sourceId) {
        boolean queued = false;
        for (Object task : taskQueue) {
            // The whole queue is scanned without stopping early, so queued is true if any entry
            // has this sourceId.
            queued |= ((DownloadTask) task).sourceId == sourceId;
        }
        Vector stored = queued ? new Vector() : loadTasks();
        for (int i = 0; stored != null && i < stored.size(); i++) {
            // Every stored record with this sourceId is queued, so duplicate records produce
            // duplicate tasks.
            if (((DownloadTask) stored.get(i)).sourceId == sourceId) {
                taskQueue.addElement(stored.get(i));
            }
        }
        tryExecuteTasks();
    }

    public void resetRetryCount() {
        // retryCount is not reset elsewhere in this class, so callers use this to restore the
        // short delays of nextRetryDelay.
        retryCount = 0;
    }

}
