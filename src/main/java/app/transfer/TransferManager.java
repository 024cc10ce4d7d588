package app.transfer;

import android.os.AsyncTask;

import java.util.LinkedList;

import ws.cysano.im.ui.vault.doc.DocUploadJob;
import ws.cysano.im.ui.vault.doc.UploadFileTask;

/**
 * Runs the private documents' cloud transfers one at a time per direction: downloads
 * (DocUploadJob, run on a thread of its own) and uploads (UploadFileTask) wait in their queues; a
 * finished download, or an upload that calls release, starts the next one.
 */
public class TransferManager {
    private static TransferManager instance;

    private final LinkedList<DocUploadJob> downloads = new LinkedList<DocUploadJob>();
    private final LinkedList<UploadFileTask> uploads = new LinkedList<UploadFileTask>();
    private DocUploadJob activeDownload;
    private UploadFileTask activeUpload;

    public static synchronized TransferManager getInstance() {
        if (instance == null) {
            instance = new TransferManager();
        }
        return instance;
    }

    private synchronized void startNext() {
        if (activeUpload != null && activeUpload.getStatus() == AsyncTask.Status.FINISHED) {
            activeUpload = null;
        }
        if (activeDownload == null && !downloads.isEmpty()) {
            final DocUploadJob job = activeDownload = downloads.poll();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    job.run();
                    synchronized (TransferManager.this) {
                        if (activeDownload == job) {
                            activeDownload = null;
                        }
                    }
                    startNext();
                }
            }).start();
        }
        if (activeUpload == null && !uploads.isEmpty()) {
            activeUpload = uploads.poll();
            activeUpload.execute();
        }
    }

    public synchronized void addDownloadTask(DocUploadJob job) {
        downloads.add(job);
        startNext();
    }

    public void addTask(DocUploadJob job) {
        addDownloadTask(job);
    }

    public void addJob(DocUploadJob job) {
        addDownloadTask(job);
    }

    public void enqueue(DocUploadJob job) {
        addDownloadTask(job);
    }

    public synchronized void addUploadTask(UploadFileTask task) {
        uploads.add(task);
        startNext();
    }

    /** Called by a task when it ends: the next queued task starts. */
    public synchronized void release() {
        activeUpload = null;
        startNext();
    }

    public synchronized DocUploadJob getDownloadTask() {
        return activeDownload;
    }

    public synchronized UploadFileTask getUploadTask() {
        return activeUpload;
    }

    public UploadFileTask getActiveUpload() {
        return getUploadTask();
    }

    /** Transfers waiting in the queues. */
    public synchronized int getPendingCount() {
        return downloads.size() + uploads.size();
    }

    /** Transfers running or waiting. */
    public synchronized int getTaskCount() {
        return getPendingCount() + (activeDownload != null ? 1 : 0) + (activeUpload != null ? 1 : 0);
    }

    public int getActiveCount() {
        return getTaskCount();
    }

    public synchronized void removeQueuedDownload(String itemId) {
        for (DocUploadJob job : new LinkedList<DocUploadJob>(downloads)) {
            if (String.valueOf(job.id).equals(itemId)) {
                downloads.remove(job);
            }
        }
    }

    public synchronized void removeQueuedUpload(String itemId) {
        for (UploadFileTask task : new LinkedList<UploadFileTask>(uploads)) {
            if (String.valueOf(task.getItemId()).equals(itemId)) {
                uploads.remove(task);
            }
        }
    }

    /** Drops the queued download of this item, or stops it when it is running. */
    public synchronized void removeTask(String itemId) {
        removeQueuedDownload(itemId);
        if (activeDownload != null && String.valueOf(activeDownload.id).equals(itemId)) {
            activeDownload.abort();
        }
    }

    /** Empties the queues and stops the running transfers. */
    public synchronized void stopAll() {
        downloads.clear();
        uploads.clear();
        if (activeDownload != null) {
            activeDownload.abort();
        }
        if (activeUpload != null) {
            activeUpload.cancelUpload();
        }
    }
}
