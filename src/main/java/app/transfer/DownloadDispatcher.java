/*
 * Runs download steps one at a time on a single background looper thread. Callers get a message
 * from obtainMessage2, set what to 2 and an arg1 step code, and post it. DispatchHandler then runs
 * the matching step on the shared static DownloadManager2 worker. startThread must run first:
 * until then handler is null, obtainMessage2 returns null and sendDelayed drops the message.
 * setHandler stores a caller-supplied Handler in the worker's uiHandler field.
 */
package app.transfer;

import android.os.BaseBundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import app.util.CMTracer;

public class DownloadDispatcher {
    /**
     * Every handler case works on this one static instance, so all dispatchers share its state.
     */
    public static DownloadManager2 worker = new DownloadManager2();

    /**
     * Stays null until startThread runs; each later startThread call replaces it with a handler on
     * a new thread.
     */
    public static DispatchHandler handler;

    /**
     * Being an inner, non-static class, it needs an enclosing DownloadDispatcher, which
     * startThread supplies.
     */
    public class DispatchHandler extends Handler {
        public static final int MSG2 = 2;

        public DispatchHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages whose what is anything other than 2 are ignored.
            switch (msg.what) {
                case MSG2:
                    processMessage(msg);
                    break;
                default:
                    break;
            }
        }

        /**
         * Runs the download step selected by the message's arg1 on the worker.
         *
         * @param msg
         */
        public void processMessage(Message msg) {

            // arg1 picks the step, and codes with no case fall to default and do nothing.
            switch (msg.arg1) {

                case 1:
                    getWorker().restoreTasks();
                    break;

                case 2:
                    DownloadTask task = (DownloadTask) msg.obj;
                    getWorker().prepareTask(task);
                    break;

                // The retry counter is reset and the current task dropped before startDownload, so
                // the next download starts with a fresh counter.
                case 3:
                    getWorker().resetRetryCount();
                    getWorker().removeCurrentTask();
                    getWorker().startDownload();
                    break;

                case DownloadManager2.RETRY_DOWNLOAD_TASK:
                    // A nonzero arg2 only schedules a retry. Zero resets the counter and posts an
                    // arg1 5 message back to this handler, so requestData runs after the messages
                    // already queued.
                    if (msg.arg2 != 0) {
                        getWorker().scheduleRetry();
                        break;
                    }
                    getWorker().resetRetryCount();
                    // ask for the next chunk through this handler
                    Message nextMsg = obtainMessage();
                    nextMsg.what = MSG2;
                    nextMsg.arg1 = 5;
                    nextMsg.sendToTarget();
                    break;

                case 5:
                    getWorker().requestData();
                    break;

                case 6:
                    // The chunk comes from the Bundle key "data". Whether or not it was empty,
                    // completion is checked next: a finished download is closed and reported, then
                    // the next task is tried; otherwise more data is requested, so each chunk
                    // message drives the next request.
                    byte[] chunk = msg.getData().getByteArray("data");
                    if (chunk.length != 0) {
                        getWorker().writeChunk(chunk);
                        getWorker().onBytesReceived(chunk.length);
                        getWorker().resetRetryCount();
                    } else {
                        getWorker().waitAndRetry();
                    }
                    if (getWorker().isCurrentComplete()) {
                        getWorker().closeDownload();
                        getWorker().onDownloadFinished();
                        getWorker().resetRetryCount();
                        getWorker().tryExecuteTasks();
                    } else {
                        getWorker().requestData();
                    }
                    break;

                case 7:
                    getWorker().rotateQueue();
                    break;

                case 8:
                    getWorker().startDownload();
                    break;

                case 10:
                    getWorker().removeTask((DownloadTask) msg.obj);
                    break;

                case 14:
                    CMTracer.info("Download", "resume download task");
                    getWorker().tryExecuteTasks();
                    break;

                case DownloadManager2.START_DOWNLOAD_TASK:
                    getWorker().startCurrentDownload();
                    getWorker().resetRetryCount();
                    break;

                case 16:
                    // The message id comes from "msgId" and the progress value from "length" in
                    // the message Bundle.
                    BaseBundle data = msg.getData();
                    long messageId = data.getLong("msgId");
                    int progress = data.getInt("length");
                    getWorker().updateProgress(messageId, progress);
                    break;

                case 17:
                    getWorker().notifyReadyToPlay();
                    break;

                case 18:
                    long size = msg.getData().getLong("dataSize");
                    getWorker().setTotalSize(size);
                    break;

                default:
                    break;
            }
        }
    }

    public static DownloadManager2 getWorker() {
        return worker;
    }

    /**
     * Returns null before startThread has run, so callers must check the result.
     */
    public static Message obtainMessage2() {
       if (handler == null) {
            return null;
        }
       return handler.obtainMessage();
    }

    /**
     * The delay is in milliseconds, and the message is silently dropped if the handler does not
     * exist yet.
     */
    public static void sendDelayed(Message msg, int delayMills) {
        if (handler == null) {
            return;
        }

        handler.sendMessageDelayed(msg, delayMills);
    }

    public void setHandler(Handler mHandler) {
        worker.uiHandler = mHandler;
    }

    /**
     * HandlerThread.getLooper waits until the new thread's looper exists, so handler can take
     * messages as soon as this returns.
     */
    public void startThread() {
        HandlerThread handlerThread = new HandlerThread(
                "cysano_download_process_Thread");
        handlerThread.start();
        handler = new DispatchHandler(handlerThread.getLooper());
    }
}
