/*
 * Runs cloud backup uploads one at a time. runNextTask takes the record at nextIndex from a
 * BcbManager, picks a message upload thread for type 10 records or a content upload thread for the
 * others, and hands it to runInPool. The single-thread executor and the runningCount gate together
 * allow only one submitted upload until releaseSlot is called. After each submission nextIndex
 * moves to the record after the one started, so repeated calls walk the list in order, and
 * resetIndex starts the walk over from 0.
 */
package app.cloud;

import android.content.Context;
import android.os.Handler;

import app.chat.store.DownloadTask;
import app.core2.AppSession;
import app.groupmsg.BcbUploadThread;
import app.storage2.AppUtils;
import app.storage2.CloudUploadThread;
import app.util.CMTracer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.backup.model.BackupContent;
import app.backup.BcbManager;
import app.backup.BcbRecord;

public class CloudBackUpThreadPool {
    public static CloudBackUpThreadPool instance;
    /**
     * Number of submitted uploads not yet released. tryAcquire raises it and releaseSlot lowers
     * it, so each successful tryAcquire needs exactly one matching releaseSlot, or no further
     * upload can start.
     */
    public int runningCount;
    /**
     * Index into the BcbManager of the next record runNextTask will try. runInPool sets it to the
     * started index plus one.
     */
    public int nextIndex;
    public boolean hasPendingMsg = false;
    public boolean hasPending = false;
    public boolean enabled = true;

    public ExecutorService executor = null;

    /**
     * Gate of one: it takes the slot and returns true only while runningCount is below 1.
     */
    public boolean tryAcquire() {
        if (runningCount < 1) {
            runningCount ++;
            return true;
        }
        return false;
    }

    public CloudBackUpThreadPool() {
        executor = Executors.newFixedThreadPool(1);
    }

    /**
     * Creates the shared pool lazily. shutdown clears instance, so the next call here builds a
     * pool with a new executor.
     */
    public static synchronized CloudBackUpThreadPool getInstance() {
        if (instance == null) {
            instance = new CloudBackUpThreadPool();
        }
        return instance;
    }
    public int getRunningCount() { return runningCount; }

    public boolean isIdle() { return runningCount == 0; }

    public boolean getHasPending() { return hasPending; }

    /**
     * Scans from index 0 and stops at the first record whose task or content has status 0. It sets
     * hasPendingMsg for message records and hasPending for the others. It never clears either
     * flag, so callers reset them through the setters.
     */
    public boolean hasUnfinishedItem(BcbManager bcbManager) {
        for (int i = 0; i < bcbManager.size(); i ++) {
            BcbRecord bcbRecord = bcbManager.get(i);
            if (bcbRecord != null) {
                // type 10 is a message record
                if (bcbRecord.type == 10) {
                    DownloadTask downloadTask = bcbRecord.msgTask;
                    if (downloadTask != null && downloadTask.status == 0) {
                        hasPendingMsg = true;
                        return true;
                    }
                } else {
                    BackupContent backupContent = bcbRecord.content;
                    if (backupContent != null && backupContent.status == 0) {
                        hasPending = true;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean getHasPendingMsg() { return hasPendingMsg; }

    /**
     * Returns true only while runningCount is below 1. For a large item it also needs runningCount
     * to be exactly 0. With a count of 0 both kinds pass; with a negative count only small items
     * pass.
     */
    public boolean canRun(boolean runFlag) {
        if (runningCount < 1) {
            if (runFlag) {
                return (runningCount == 0);
            } else {
                return true;
            }
        }
        return false;
    }

    public void releaseSlot() {
        runningCount -= 1;
    }

    public synchronized void runNextTask(BcbManager bcbManager, int currentPage, Handler handler, Context context) {
        if (bcbManager != null && bcbManager.size() > 0 && bcbManager.size() > nextIndex) {
            BcbRecord bcbRecord = bcbManager.get(nextIndex);
            // A record with a null task or null content starts nothing and leaves nextIndex
            // unchanged, so the next call examines the same record.
            if (bcbRecord.type == 10) {
                DownloadTask task = bcbRecord.msgTask;
                if (task != null) {
                    boolean isLarge = AppUtils.isSizeAboveThreshold(task.fileSize);
                    if (canRun(isLarge)) {
                        BcbUploadThread thread = new BcbUploadThread(context, bcbManager, nextIndex, handler);
                        // nextIndex is passed as runInPool's currentPage, so a successful start
                        // moves nextIndex forward by one, for example from 4 to 5.
                        runInPool(thread, this.nextIndex);
                    } else {
                        CMTracer.info("CloudBackUpThreadPool", "exist thread,no run msg index = " + nextIndex);
                    }
                }
            } else {
                BackupContent backupContent = bcbRecord.content;
                if (backupContent != null) {
                    boolean isLarge = AppUtils.isSizeAboveThreshold(backupContent.size);
                    if (canRun(isLarge)) {
                        CloudUploadThread cloudUpload = new CloudUploadThread(context, bcbManager, nextIndex, handler);
                        runInPool(cloudUpload,nextIndex);
                    } else {
                        CMTracer.info("CloudBackUpThreadPool", "exist thread,no run index = " + nextIndex);
                    }
                }
            }
        }
    }

    /**
     * shutdownNow interrupts the running upload and drops queued ones. With executor cleared,
     * later runInPool calls on this object only log. With instance cleared, getInstance returns a
     * fresh pool.
     */
    public void shutdown() {
        if (null != executor) {
            executor.shutdownNow();
            executor = null;
            instance = null;
        }
    }

    public void resetIndex() {
        this.nextIndex = 0;
    }

    /**
     * The Thread is used only as a Runnable: the executor calls its run method on the pool's
     * worker, and the Thread object itself is never started. currentPage is written to AppSession
     * before execute, so the value is already set when the task begins.
     */
    public void runInPool(Thread thread, int currentPage) {
        if (null != executor) {
            if (tryAcquire()) {
                AppSession.getInstance().currentPage = currentPage;
                executor.execute(thread);
                nextIndex = currentPage + 1;
                CMTracer.info("CloudBackUpThreadPool", "next index = " + nextIndex);
            } else {
                CMTracer.info("CloudBackUpThreadPool", "in runThreadInPool. exist thread,no run index = " + nextIndex);
            }
        } else {
            CMTracer.info("CloudBackUpThreadPool", "in runThreadInPool. fixedThreadinPool null");
        }
    }

    public void setHasPending(boolean hasPending) { this.hasPending = hasPending; }

    public void setHasPendingMsg(boolean hasPendingMsg) { this.hasPendingMsg = hasPendingMsg; }

}
