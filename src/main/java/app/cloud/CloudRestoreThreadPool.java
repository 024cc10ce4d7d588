/*
 * Runs cloud restore downloads one at a time through a single-thread executor and a runningCount
 * gate of one. runRestoreTask takes the BcbManager record at nextIndex and, when the slot is free,
 * submits a CloudDownloadThread for it; runInPool then moves nextIndex past that record. Each
 * started download needs a releaseSlot call before the next one can start. hasUnfinishedItem
 * reports restore content that still has state 0.
 */
package app.cloud;

import android.content.Context;
import android.os.Handler;

import app.chat.store.DownloadTask;
import app.storage2.CloudDownloadThread;
import app.util.CMTracer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.backup.model.BackupContent;
import app.backup.BcbManager;
import app.backup.BcbRecord;

public class CloudRestoreThreadPool{
    public static CloudRestoreThreadPool instance;
    /**
     * Number of submitted downloads not yet released. It is raised by tryAcquire and lowered by
     * releaseSlot.
     */
    public int runningCount;
    public int nextIndex;
    public boolean hasPending = false;
    public boolean enabled = true;

    public ExecutorService executor = null;

    public boolean tryAcquire() {
        if (runningCount < 1) {
            runningCount ++;
            return true;
        }
        return false;
    }

    public CloudRestoreThreadPool() {
        executor = Executors.newFixedThreadPool(1);
    }

    public static synchronized CloudRestoreThreadPool getInstance() {
        if (instance == null) {
            instance = new CloudRestoreThreadPool();
        }
        return instance;
    }

    /**
     * Only non-message records count here: a type 10 record never makes this return true, whatever
     * its task holds. The first content with state 0 sets hasPending, and nothing in this method
     * clears it.
     */
    public boolean hasUnfinishedItem(BcbManager bcbManager) {
        for (int i = 0; i < bcbManager.size(); i ++) {
            BcbRecord bcbRecord = bcbManager.get(i);
            if (bcbRecord != null) {
                // type 10 is a message record
                if (bcbRecord.type == 10) {
                    DownloadTask task = bcbRecord.msgTask;
                    if (task != null) {
                        int downloaded = task.downloaded;
                    }
                } else {
                    BackupContent backupContent = bcbRecord.content;
                    if (backupContent != null && backupContent.state == 0) {
                        hasPending = true;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean getHasPending() { return hasPending; }

    public final boolean hasFreeSlot() {
        return (runningCount < 1);
    }

    public void releaseSlot() {
        runningCount -= 1;
    }

    /**
     * A null record or a taken slot starts nothing and leaves nextIndex unchanged, so a later call
     * retries the same record. emlDir and the handler are passed on to the download thread.
     */
    public synchronized void runRestoreTask(Context context, String emlDir, BcbManager bcbManager, int currentPage, Handler handler) {
        if (bcbManager != null && bcbManager.size() > 0 && bcbManager.size() > nextIndex) {
            BcbRecord bcbRecord = bcbManager.get(nextIndex);
            if (bcbRecord != null) {
                if (hasFreeSlot()) {
                    CloudDownloadThread cloudDownloadThread = new CloudDownloadThread(context, emlDir, bcbManager, nextIndex, handler);
                    runInPool(cloudDownloadThread, this.nextIndex);
                }
            }
        }
    }

    /**
     * shutdownNow interrupts the running download. Clearing executor and instance makes
     * getInstance build a new pool, while runInPool on this object does nothing.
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
     * tryAcquire checks the count again before submitting. When the executor is null or the slot
     * is taken, nothing is logged and nextIndex is unchanged. The Thread is only run as a Runnable
     * on the executor's worker.
     */
    public final void runInPool(Thread thread, int currentPage) {
        if (null != executor) {
            if (tryAcquire()) {
                executor.execute(thread);
                nextIndex = currentPage + 1;
                CMTracer.info("CloudRestoreThreadPool", "download next index = " + nextIndex);
            }
        }
    }

    public void setHasPending(boolean hasPending) { this.hasPending = hasPending; }
}
