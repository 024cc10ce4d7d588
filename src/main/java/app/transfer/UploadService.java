/*
 * Holds the single UploadManager and runs its upload steps on one HandlerThread. startThread
 * creates processHandler; newMessage and sendDelayed let the manager post to that handler, and
 * before startThread they return null or do nothing. UploadHandler handles only messages whose
 * what is 1 and maps each arg1 value to a series of manager calls. These cover queuing,
 * cancelling, creating and starting uploads, chunk acks, resends, walkie-talkie data and length,
 * and closing. Messages are handled one at a time on that thread, so each step runs after the
 * previous one ends.
 */
package app.transfer;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import app.util.CMTracer;

/**
 * 上传管理类
 *
 */
public class UploadService {

    public static UploadManager uploader = null;

    static {
        // Runs at class load; the manager's constructor clears the static uploadHandler.
        uploader = new UploadManager();
    }

    public static UploadManager getUploader() {
        return uploader;
    }

    public static UploadHandler processHandler = null;

    public static Message newMessage() {
        if (null == processHandler) {
            return null;
        }

        return processHandler.obtainMessage();
    }

    public static void sendDelayed(Message msg, int delay) {
        if (null == processHandler) {
            return;
        }

        processHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * onUploadFinished uses this handler only when uploadHandler is null.
     */
    public void setCallback(Handler callback) {
        uploader.callbackHandler = callback;
    }

    public class UploadHandler extends Handler {
        public UploadHandler(Looper looper) {
            super(looper);
        }

        // the upload event is carried in arg1
        public void processMessage(Message msg) {

            UploadTask task = null;
            switch (msg.arg1) {
                case 1:
                    // Replaces the queue from storage but starts no task.
                    getUploader().reloadTasks();
                    break;
                case 2:

                    CMTracer.error("handleUploaderCB", "ON_UPLOADER_NEW_TASK !");

                    task = (UploadTask) msg.obj;

                    // dispatchTask converts the task's fields, stores and queues it, and calls
                    // executeNextTask through enqueueTask.
                    getUploader().dispatchTask(task);
                    break;
                case 12:

                    CMTracer.error("handleUploaderCB", "ON_UPLOADER_CANCELLED !");
                    task = (UploadTask) msg.obj;

                    // Cancelling the current task clears uploadOpen without starting another, so
                    // executeNextTask follows.
                    getUploader().cancelTask(task);
                    getUploader().executeNextTask();

                    break;
                case 3:

                    CMTracer.error("handleUploaderCB", "ON_UPLOADER_EXECUTE !");

                    // A fresh execute resets retries, so creation gets the full retry budget.
                    getUploader().resetRetryCount();
                    getUploader().createUpload();
                    break;
                case 4:

                    CMTracer.error("handleUploaderCB", "ON_UPLOADER_RECREATE !");
                    // retryCount is not reset here, so scheduleRecreate's limit of 10 still holds.
                    getUploader().createUpload();
                    break;
                case 5:
                    // An arg2 of 0 means success: the bundle's objectId is saved and the upload
                    // started. Any other code schedules a recreate, and -70867086 closes the
                    // upload first.
                    if (0 == msg.arg2) {

                        CMTracer.error("handleUploaderCB", "ON_UPLOADER_CREATED !");

                        getUploader().resetRetryCount();

                        long objectId = msg.getData().getLong("objectId");
                        getUploader().saveObjectId(objectId);
                        getUploader().startUpload();
                    } else {
                        if (-70867086 == msg.arg2) {
                            getUploader().closeUpload();
                            getUploader().scheduleRecreate();
                        } else {
                            getUploader().scheduleRecreate();
                        }
                    }
                    break;
                case 6:
                    getUploader().startUpload();
                    break;
                case 7:
                    if (0 == msg.arg2) {

                        CMTracer.error("handleUploaderCB", "ON_UPLOADER_STARTED !");

                        // The acked length is the resume position, cast to int, that later chunks
                        // are read and sent from.
                        long nAckedContentLength = msg.getData().getLong("nAckedContentLength");
                        getUploader().setOffset((int) nAckedContentLength);
                        getUploader().resetRetryCount();
                        // The first chunk goes out through message 8 on this same thread instead
                        // of inline.
                        Message uploadMsg = obtainMessage();
                        uploadMsg.what = 1;
                        uploadMsg.arg1 = 8;
                        uploadMsg.sendToTarget();

                        getUploader().started = true;
                        getUploader().notifyRecordingState();
                    } else {
                        // A failed start is retried by scheduleStart, and the queue rotates after
                        // 15 tries.
                        getUploader().scheduleStart();
                    }
                    break;

                case 8:

                    // An acked length that already covers the task finishes it without sending
                    // data.
                    if (getUploader().isUploadFinished()) {// offset >= curTask.contentLength
                        CMTracer.info("UPLOAD", "Closed even not upload data!");
                        getUploader().closeUpload();
                        getUploader().deleteCurTask();
                        getUploader().resetUploading();
                        getUploader().executeNextTask();
                    } else {
                        getUploader().uploadData();
                    }
                    break;
                case 9:

                    // arg2 holds the accepted byte count. Each ack either finishes the task or
                    // sends the next chunk, which keeps the upload going chunk by chunk.
                    getUploader().increaseOffset(msg.arg2);

                    if (getUploader().isUploadFinished()) {

                        getUploader().closeUpload();
                        getUploader().deleteCurTask();
                        getUploader().resetUploading();
                        getUploader().executeNextTask();
                    } else {

                        getUploader().uploadData();
                    }
                    break;

                case 11:
                    // Retries the chunk held in unsentData, 200 ms after the failed send.
                    getUploader().resendBufferedData();
                    break;

                case 17:
                    Bundle data = msg.getData();
                    long walkieTalkieId = data.getLong("id");
                    int length = data.getInt("length");
                    getUploader().setContentLength(walkieTalkieId, length);

                    // The walkie-talkie data may already be fully sent when its length arrives, so
                    // the task is finished here.
                    if (getUploader().isUploadFinished()) {
                        getUploader().closeUpload();
                        getUploader().deleteCurTask();
                        getUploader().resetUploading();
                        getUploader().executeNextTask();
                    }
                    break;
                case 16:
                    data = msg.getData();
                    byte[] sendData = data.getByteArray("data");
                    // An empty data array sends nothing; a timeLength of -1 skips the record-time
                    // update.
                    if (sendData.length != 0) {
                        getUploader().setPendingData(sendData);
                        getUploader().uploadPendingData();
                    }

                    int timeLength = data.getInt("timeLength");
                    if (timeLength != -1) {
                        getUploader().updateRecordTime(timeLength);
                    }
                    break;
                case 18: {
                    getUploader().recording = true;
                    getUploader().notifyRecordingState();
                }
                break;
                case 10: {
                    CMTracer.error("UPLOAD", "the upload is already close per some exception or unknow reason!");
                    // Rotating lets another queued task run after the upload closed.
                    getUploader().rotateTasks();
                }
                break;
                case 14:
                    getUploader().executeNextTask();
                    break;
                case 15:
                    // Closes without deleting; the task stays at the head with uploadOpen cleared,
                    // so the next executeNextTask starts it again.
                    getUploader().closeUpload();
                    getUploader().resetUploading();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void handleMessage(Message msg) {

            // only uploader messages (what == 1) are handled here
            if (msg.what != 1) {
                return;
            }

            processMessage(msg);
        }
    }

    /**
     * 启动线程
     */
    public void startThread() {
        // Must run before any message can be posted; calling it again starts another thread and
        // replaces processHandler.
        HandlerThread hThread = new HandlerThread("cysano_upload_process_Thread");
        hThread.start();
        processHandler = new UploadHandler(hThread.getLooper());
    }

}
