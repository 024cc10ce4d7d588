/*
 * Keeps a queue of upload tasks, stores each one as a serialized object through TransferTaskDao,
 * and moves the head task through the content uploader. executeNextTask takes curTask from the
 * head of tasks, prepares its encrypted file and posts an execute message to UploadService's
 * handler thread. That thread's replies then call createUpload, startUpload, setOffset, uploadData
 * and increaseOffset in turn. deleteCurTask, updateTask and cancelTask treat index 0 as curTask,
 * and offset and progress describe only that task. Retries share retryCount, with nextDelay
 * spacing them. Finishing and progress events go to the static uploadHandler when one is set.
 */
package app.transfer;

import android.os.Handler;
import android.os.Message;

import app.config.AppPaths;
import app.core2.AppSession;
import app.core2.FileLogger;
import app.db2.ChatGroupMessageTable;
import app.db2.TransferTaskDao;
import app.util.CMTracer;
import app.walkie.WalkieTalkieManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.ContentObjectLoader.IContentObjectUploader;
import ws.cysano.im.JucoreAdp.Jucore;

public class UploadManager {

	public UploadManager() {
		// Clears the static uploadHandler, so a handler set before a new manager is built is
		// dropped; UploadService builds one manager in its static initializer.
		setUploadHandler(null);
	}

	/**
	 * Raw Vector of UploadTask; once executeNextTask has picked a task, index 0 is curTask.
	 */
	public Vector tasks = new Vector();
	public UploadTask curTask = null;
	/**
	 * Set by executeNextTask when a task starts and cleared only by resetUploading; while it is
	 * true executeNextTask starts nothing.
	 */
	public boolean uploadOpen = false;
	public boolean recording = false;
	public boolean started = false;
	public boolean paused = false;
	/**
	 * Chunk handed in by setPendingData, sent by uploadPendingData.
	 */
	public byte[] pendingData = null;
	/**
	 * Chunk whose UploadData call returned false, kept for resendBufferedData, which a message
	 * retries 200 ms later.
	 */
	public byte[] unsentData = null;
	/**
	 * Byte position of curTask, also pushed to ChunkedFileReader as its read offset.
	 */
	public int offset;
	public int progress;
	/**
	 * Static, so updateRecordTime's change check is shared by every manager.
	 */
	public static int recordTime = 0;

	public Handler callbackHandler = null;
	/**
	 * Raised by nextDelay and cleared on each success; scheduleRecreate gives up after 10 tries
	 * and scheduleStart after 15.
	 */
	public int retryCount = 0;
	public boolean enabled = true;

	public static Handler uploadHandler = null;

	public static void setUploadHandler(Handler handler) {
		uploadHandler = handler;
	}

	public static void resetUploadHandler() {
		uploadHandler = null;
	}

	/**
	 * As a side effect, a finished result marks the task and runs onUploadFinished; the callers in
	 * UploadService then close and delete the task.
	 */
	public boolean isUploadFinished() {
		if (null == curTask) {
			CMTracer.error("isUploadFinished", "curTask == null !");
			return false;
		}
		if (offset >= curTask.contentLength) {
			curTask.finished = true;
			CMTracer.info("isUploadFinished", "offset = " + offset
					+ ", curTask.contentLe = " + curTask.contentLength);
			onUploadFinished();
			return true;
		}
		return false;
	}

	/**
	 * Without a UI handler the follow-up dispatch runs on callbackHandler if one is set, else
	 * inline. The posted runnable uses the task that was current when it was posted.
	 */
	public void onUploadFinished() {
		if (curTask == null)
			return;

		// Writes curTask.objectId into the message row's fileObjectId column before any
		// notification is sent.
		ChatGroupMessageTable.updateColumnById(AppSession.getInstance()
				.getContext(), curTask.messageId, curTask.objectId, "fileObjectId");

		if (uploadHandler != null) {
			Message msg = uploadHandler.obtainMessage();
			msg.what = 1;
			msg.arg1 = 5;
			msg.obj = curTask;
			uploadHandler.sendMessage(msg);
		} else {
			if (null != callbackHandler) {
				// Copied because callers run deleteCurTask right after isUploadFinished, which
				// sets curTask to null before the posted runnable runs.
				final UploadTask finishedTask = curTask;
				Runnable r = new Runnable() {
					@Override
					public void run() {
						new UploaderTaskDeal().dispatchTask(finishedTask);
					}
				};
				callbackHandler.post(r);
			} else {
				new UploaderTaskDeal().dispatchTask(curTask);
			}
		}
	}

	@SuppressWarnings("rawtypes")
	public void reloadTasks() {

		// Nothing is loaded without a session or while the user id is 0.
		if (null == AppSession.getInstance()
				|| 0 == AppSession.getInstance().getCurrentUserId()) {
			return;
		}

		// Cleared first, so reloading replaces the queue instead of adding duplicates.
		tasks.clear();

		Vector task_vec = loadSavedTasks();
		if (null != task_vec) {
			tasks.addAll(task_vec);
		}
	}

	@SuppressWarnings("rawtypes")
	public final Vector loadSavedTasks() {

		// Each row holds the bytes written by saveTaskRecord or saveTask.
		ArrayList tList = TransferTaskDao
				.getUploadTasks(AppSession.getInstance()
						.getCurrentUserId());

		Vector theTasks = new Vector();

		// This local shadows the field, so loading never changes the current task.
		UploadTask curTask;
		int size = tList.size();
		for (int i = 0; i < size; i++) {
			try {
				byte[] data = (byte[]) tList.get(i);

				ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
				ObjectInputStream input = new ObjectInputStream(byteInput);

				curTask = (UploadTask) input.readObject();
				theTasks.add(curTask);

				input.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return theTasks;
	}

	public void resetRetryCount() {
		retryCount = 0;
	}

	public void resume(UploadTask task) {
		// Only type 6 tasks get a fresh timestamped path under uploadDir; type 4 tasks keep their
		// path.
		if (task.contentType == 6) {
			task.filePath = AppPaths.uploadDir + System.currentTimeMillis() + ".up";
		}

		enqueueTask(task);
	}

	public void enqueueTask(UploadTask newTask) {

		// a walkie-talkie task (type 4) pre-empts the current one and goes to the head of the queue
		if (newTask.contentType == 4) {

			// Recording state is cleared and paused is set before the new task is queued.
			recording = false;
			started = false;
			paused = true;

			// The running upload is stopped and uploadOpen is cleared so executeNextTask can start
			// the new head. An interrupted type 4 task becomes type 6 and is marked as an
			// unfinished recording.
			if (null != curTask) {
				closeUpload();
				resetUploading();
				if (curTask.contentType == 4) {
					curTask.contentType = 6;
					curTask.statusText = "UNFINISHED_VOICE_RECORDING";
				}
			}
			tasks.insertElementAt(newTask, 0);
			// The task is stored as type 6 while staying type 4 in memory, the same as updateTask
			// and setContentLength do.
			newTask.contentType = 6;
			saveTaskRecord(newTask);
			newTask.contentType = 4;
			executeNextTask();
		} else {
			// Other types go to the tail and run after the tasks ahead of them.
			tasks.addElement(newTask);
			saveTaskRecord(newTask);
			executeNextTask();
		}
	}

	public void cancelTask(UploadTask newTask) {

		if (null == newTask) {
			CMTracer.error("cancelUpload", "task == null !");
			return;
		}

		// Tasks are matched by taskId, not by object identity.
		if (null != curTask && newTask.taskId == curTask.taskId) {
			curTask.finished = true;
			closeUpload();
			deleteCurTask();
			resetUploading();
			CMTracer.error("cancelUpload", "curTask !");
		} else {
			int size = tasks.size();
			// Index 0 is skipped while a current task is set, as the head is then that task; only
			// the first match loses its record and its file.
			for (int i = (null == curTask) ? 0 : 1; i < size; i++) {
				UploadTask up_task = (UploadTask) tasks.get(i);
				if (up_task.taskId == newTask.taskId) {
					tasks.remove(i);
					// The record and file are removed using the passed task's taskId and filePath,
					// not those of the queued copy.
					removeTaskData(newTask);
					ChunkedFileReader.deleteFile(newTask.filePath);

					CMTracer.error("cancelUpload", "other task !");
					break;
				}
			}
		}
	}

	public void dealUploadData(UploadTask newTask) {

		// The millisecond timestamp names the encrypted output file.
		newTask.filePath = AppPaths.uploadDir + System.currentTimeMillis() + ".up";

		try {
			new UploaderTaskDeal().encryptMap(newTask);
		} catch (Exception e) {
			e.printStackTrace();
			CMTracer.error("Upload", "dealing data failed!");
		}

		enqueueTask(newTask);
	}

	public void dealNormalUpload(UploadTask newTask) {

		newTask.filePath = AppPaths.uploadDir + System.currentTimeMillis() + ".up";

		try {
			new UploaderTaskDeal().encryptPhoto(newTask);
		} catch (Exception e) {
			e.printStackTrace();
			CMTracer.error("Upload", "dealing data failed!");
		}

		// A photo whose encryption left contentLength at 0 is neither queued nor stored.
		if (newTask.contentLength == 0) {
			return;
		}

		enqueueTask(newTask);
	}

	public void dealOtherUpload(UploadTask newTask) {

		newTask.filePath = AppPaths.uploadDir + System.currentTimeMillis() + ".up";

		try {
			new UploaderTaskDeal().encryptVcard(newTask);
		} catch (Exception e) {
			e.printStackTrace();
			CMTracer.error("Upload", "dealing data failed!");
		}

		enqueueTask(newTask);
	}

	public void dealStreamUpload(UploadTask newTask) {

		newTask.filePath = AppPaths.uploadDir + System.currentTimeMillis() + ".up";

		try {
			new UploaderTaskDeal().encryptVideo(newTask);
		} catch (Exception e) {
			e.printStackTrace();
			CMTracer.error("Upload", "dealing data failed!");
		}

		enqueueTask(newTask);
	}

	public final void saveTaskRecord(UploadTask task) {

		try {

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(task);
			oos.flush();
			oos.close();

			// Adds a new row keyed by taskId, with userId cast to int; a serialization failure is
			// only printed, and the task then lives only in memory.
			TransferTaskDao.addUploadTask(task.taskId, (int) task.userId, baos.toByteArray());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void saveTask(UploadTask task) {

		try {

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(task);

			oos.flush();
			oos.close();

			// Rewrites the bytes of the existing row with this taskId.
			TransferTaskDao.updateTaskBytes(task.taskId, baos.toByteArray());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void removeTaskData(UploadTask task) {

		TransferTaskDao.deleteByMsgId(task.taskId);
	}

	public void updateTask(UploadTask newTask) {

		// Callers pass curTask; index 0 is overwritten without checking its taskId.
		if (null == newTask || 0 == tasks.size()) {
			return;
		} else {
			tasks.setElementAt(newTask, 0);
			// walkie-talkie tasks are persisted with type 6
			if (newTask.contentType == 4) {
				newTask.contentType = 6;
				saveTask(newTask);
				newTask.contentType = 4;

			} else
				saveTask(newTask);
		}
	}

	public void closeUpload() {

		// The flags are always cleared, but the native close runs only while uploadOpen is set.
		// uploadOpen itself stays set, so callers follow this with resetUploading.
		recording = false;
		started = false;

		if (!uploadOpen) {
			return;
		}

		Jucore.getInstance().getContentUploader().CloseUpload();
	}

	public void updateRecordTime(int nRecordTime) {
		// Sends arg1 19 only when the time changed, with the new time in arg2.
		if (uploadHandler != null && recordTime != nRecordTime) {
			recordTime = nRecordTime;
			Message msg = uploadHandler.obtainMessage();
			msg.what = 1;
			msg.arg1 = 19;
			msg.arg2 = nRecordTime;
			msg.obj = curTask;
			uploadHandler.sendMessage(msg);
			System.out.println("record time :" + nRecordTime);
		}
	}

	public void createUpload() {

		if (null != curTask) {

			// Type 4 tasks get a walkie-talkie upload; every other type gets a normal one,
			// starting at position 0 and sized by contentLength.
			if (curTask.contentType == 4) {
				IContentObjectUploader contentUploader = Jucore.getInstance()
						.getContentUploader();
				contentUploader.CreateWalkieTalkieUpload(curTask.objectId, 0L, curTask.contentLength);
				CMTracer.info("createUpload", "content_Type :" + curTask.contentType);
			} else {
				IContentObjectUploader contentUploader = Jucore.getInstance()
						.getContentUploader();
				contentUploader.CreateUpload(curTask.objectId, 0L, curTask.contentLength);
				CMTracer.info("createUpload", "content_Type :" + curTask.contentType);
			}

			// dispatchTask sets objectId to -1 for new tasks. A known id, from saveObjectId or a
			// reloaded task, is reported to the uploader callback right away as OnCreateObject(0,
			// id).
			if (curTask.objectId != -1L) {
				Jucore.getInstance().getUploaderCallback()
						.OnCreateObject(0, curTask.objectId);
			}
		}
	}

	public void startUpload() {
		System.out.println("startUpload子线程ID：" + Thread.currentThread().getId());
		Jucore.getInstance().getContentUploader().StartUpload();
	}

	/**
	 * Moves the head to the tail so another task gets a turn; with a single task, the same task
	 * restarts.
	 */
	public void rotateTasks() {

		if (null == curTask || null == tasks) {
			return;
		}

		closeUpload();
		resetUploading();

		// With one task, the head simply restarts.
		if (tasks.size() > 1) {
			UploadTask task = (UploadTask) tasks.get(0);
			tasks.add(task);
			tasks.remove(0);
		}

		executeNextTask();
	}

	public void deleteCurTask() {

		if (null == curTask) {
			CMTracer.error("deleteCurTask", "curTask == null !");
			return;
		}

		// With an empty queue nothing is removed and curTask keeps its value.
		if (0 != tasks.size()) {
			// Removes index 0 on the rule that it is curTask, then deletes the task's stored row
			// and its upload file.
			tasks.removeElementAt(0);

			removeTaskData(curTask);
			ChunkedFileReader.deleteFile(curTask.filePath);

			curTask = null;

			CMTracer.error("deleteCurTask", "curTask = null");
			FileLogger.logStackTrace();
		}
	}

	public void resetUploading() {

		uploadOpen = false;
	}

	public void executeNextTask() {

		if (null == tasks) {
			uploadOpen = false;
			return;
		}

		if (0 == tasks.size()) {
			uploadOpen = false;
			return;
		}

		// Nothing starts while an upload is open or while the session is not idle; a missing
		// session counts as idle.
		if (!uploadOpen
				&& (null == AppSession.getInstance() || AppSession
						.getInstance().isIdle)) {

			// Head tasks with a status other than 0, or with a contentLength of 0, are dropped
			// with their record and file. For example, in a queue [A with status 1, B with status
			// 0 and length 500], A is deleted and B becomes current.
			while (tasks.size() > 0) {
				curTask = (UploadTask) tasks.firstElement();
				if (curTask.status == 0 && curTask.contentLength != 0) {
					break;
				} else {
					deleteCurTask();
				}
			}

			if (0 == tasks.size()) {
				return;
			}

			uploadOpen = true;

			// prepare the encrypted upload file if it is not there yet
			switch (curTask.contentType) {
			case 0:
				if (!ChunkedFileReader.setFilePath(curTask.filePath)) {
					try {
						new UploaderTaskDeal().encryptPhoto(curTask);
						updateTask(curTask);

						ChunkedFileReader.setFilePath(curTask.filePath);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case 1:
			case 7:
				if (!ChunkedFileReader.setFilePath(curTask.filePath)) {
					try {
						new UploaderTaskDeal().encryptVcard(curTask);
						updateTask(curTask);

						ChunkedFileReader.setFilePath(curTask.filePath);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case 3:
				if (!ChunkedFileReader.setFilePath(curTask.filePath)) {
					try {
						new UploaderTaskDeal().encryptVideo(curTask);
						updateTask(curTask);

						ChunkedFileReader.setFilePath(curTask.filePath);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case 6:
				if (!ChunkedFileReader.setFilePath(curTask.filePath)) {
					// Type 6 is rebuilt from voice data, and is stored again only when
					// uploadVoiceData returns true.
					if (WalkieTalkieManager.uploadVoiceData(curTask)) {
						updateTask(curTask);

						ChunkedFileReader.setFilePath(curTask.filePath);
					}
				}
				break;

			case 2:
				if (!ChunkedFileReader.setFilePath(curTask.filePath)) {
					try {
						new UploaderTaskDeal().encryptMap(curTask);
						updateTask(curTask);

						ChunkedFileReader.setFilePath(curTask.filePath);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case 8:
				if (!ChunkedFileReader.setFilePath(curTask.filePath)) {
					try {
						new UploaderTaskDeal().encryptDocument(curTask);
						updateTask(curTask);
						ChunkedFileReader.setFilePath(curTask.filePath);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			default:
				break;
			}

			// Posts arg1 3 to UploadService's handler, which resets retries and calls
			// createUpload.
			Message executeMsg = UploadService.newMessage();
			executeMsg.what = 1;
			executeMsg.arg1 = 3;
			executeMsg.sendToTarget();
		}
	}

	public void uploadData() {

		if (null == curTask) {
			CMTracer.error("uploadData", "curTask == null !");
			return;
		}

		// Type 4 data does not come from the file; it arrives through uploadPendingData.
		if (curTask.contentType == 4) {
			return;
		}

		// Chunks are 12288 bytes; while the image cache is busy, the thread waits 100 ms and then
		// sends 2048 bytes instead.
		int u_len = 12288;
		if (AppSession.getInstance().getImageCache().busy) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			u_len = 2048;
		}

		byte[] buffer = ChunkedFileReader.readChunk(u_len, curTask.contentType);
		if (null == buffer) {
			CMTracer.info("UploadData", "buffer empty!");

			// No chunk at end of file finishes the task and starts the next one; no chunk before
			// the end rotates the queue.
			if (ChunkedFileReader.isEndOfFile()) {
				curTask.finished = true;

				closeUpload();
				deleteCurTask();
				resetUploading();

				executeNextTask();

				CMTracer.error("uploadData", "curTask finished by - AllDataUploaded!");
			} else {
				rotateTasks();
			}

			return;
		}

		// offset is not moved here; the ack message (arg1 9) advances it through increaseOffset,
		// which then sends the next chunk.
		if (!Jucore
				.getInstance()
				.getContentUploader()
				.UploadData(offset, buffer, buffer.length)) {

			unsentData = buffer;

			Message uplodMsg = UploadService.newMessage();
			uplodMsg.what = 1;
			uplodMsg.arg1 = 11;

			UploadService.sendDelayed(uplodMsg, 200);
		}
	}

	public void resendBufferedData() {

		if (null == curTask || curTask.finished) {
			return;
		}

		if (null == unsentData) {
			return;
		}

		if (!Jucore
				.getInstance()
				.getContentUploader()
				.UploadData(offset, unsentData, unsentData.length)) {

			Message uplodMsg = UploadService.newMessage();
			uplodMsg.what = 1;
			uplodMsg.arg1 = 11;

			UploadService.sendDelayed(uplodMsg, 200);
		} else {
			unsentData = null;
		}
	}

	public void setPendingData(byte[] data) {
		pendingData = data;
	}

	/**
	 * Sets the length of the queued task whose messageId matches, because a walkie-talkie length
	 * is only known after recording.
	 */
	public void setContentLength(long walkieTalkieId, int length) {

		if (null != curTask) {

			long taskId = curTask.messageId;

		}

		int size = 0;
		UploadTask up_task = null;
		if (tasks != null) {
			size = tasks.size();
			int i = 0;
			for (i = 0; i < size; i++) {
				up_task = (UploadTask) tasks.elementAt(i);
				if (up_task.messageId == walkieTalkieId) {
					up_task.contentLength = length;
					tasks.setElementAt(up_task, i);
					CMTracer.error("setWalkieTalkieContentLength", "length = "
							+ length);
					break;
				}
			}
			// The i < size check tells a match apart from a loop that simply ended, where up_task
			// would hold the last element.
			if (i < size && up_task != null) {
				up_task.contentType = 6;
				saveTask(up_task);
				up_task.contentType = 4;
			}
		}
	}

	public void uploadPendingData() {

		if (null == curTask || curTask.finished) {
			return;
		}

		// pendingData must already be set; UploadService case 16 calls setPendingData first.
		if (!Jucore
				.getInstance()
				.getContentUploader()
				.UploadData(offset, pendingData, pendingData.length)) {

			unsentData = pendingData;

			Message uplodMsg = UploadService.newMessage();
			uplodMsg.what = 1;
			uplodMsg.arg1 = 11;

			UploadService.sendDelayed(uplodMsg, 200);
		}
	}

	public void scheduleStart() {

		// The start is retried until retryCount passes 15, then the queue rotates.
		if (retryCount > 15) {
			rotateTasks();
			return;
		}
		Message uplodMsg = UploadService.newMessage();
		uplodMsg.what = 1;
		uplodMsg.arg1 = 6;

		int delay = nextDelay();
		UploadService.sendDelayed(uplodMsg, delay);
	}

	public void scheduleRecreate() {

		// The create is retried until retryCount passes 10, then the queue rotates.
		if (retryCount > 10) {
			rotateTasks();
			return;
		}

		Message recreateMsg = UploadService.newMessage();
		recreateMsg.what = 1;
		recreateMsg.arg1 = 4;

		int delay = nextDelay();
		UploadService.sendDelayed(recreateMsg, delay);
	}

	public void saveObjectId(long objectId) {

		if (null == curTask) {
			CMTracer.error("saveObjectId", "curTask == null !");
			return;
		}

		// Persisted, so a task reloaded from storage asks for the same object again. The messages
		// that offer the file name it by the object (a talk's first one goes out while it uploads).
		curTask.objectId = objectId;
		// Persisted, so a task reloaded from storage reports this same object again in
		// createUpload.
		curTask.fileName = String.valueOf(objectId);
		updateTask(curTask);
	}

	public void setOffset(int nOffset) {

		if (null == curTask) {
			CMTracer.error("setOffset", "curTask == null !");
			return;
		}

		offset = nOffset;

		ChunkedFileReader.setReadOffset(offset);

		// The long cast stops offset * 100 from overflowing int; for example, offset 3000 with
		// contentLength 12000 gives 25.
		progress = (int) ((long) offset * 100 / curTask.contentLength);
	}

	public void increaseOffset(int delta) {

		if (null == curTask) {
			CMTracer.error("increaseOffset", "curTask == null !");
			return;
		}
		offset += delta;

		ChunkedFileReader.setReadOffset(offset);

		int percent = (int) ((long) offset * 100 / curTask.contentLength);

		// Progress is reported only when a 4% step is crossed: going from 23 to 25 gives 6 - 5 = 1
		// and reports, while going from 24 to 27 gives 6 - 6 = 0 and stays silent.
		if ((percent / 4 - progress / 4) > 0) {
			informProgress(percent);
		}

		progress = percent;
	}

	public void informProgress(int value) {
		if (null != curTask) {
			if (uploadHandler != null) {
				Message msg = uploadHandler.obtainMessage();
				msg.what = 1;
				msg.arg1 = 13;
				msg.arg2 = value;
				msg.obj = curTask;
				uploadHandler.sendMessage(msg);
				CMTracer.info("UploaderManager", "InformProgress");
			} else {
				// Without a UI handler, only the 100% update for chatType 18 is written, as -2 in
				// the fileProgress column.
				if (value == 100
						&& curTask.chatType == 18) {
					ChatGroupMessageTable.updateColumnById(AppSession
							.getInstance().getContext(), curTask.messageId,
							-2L, "fileProgress");
				}
			}

		}
	}

	// retry delay: 200 ms for the first five tries, then growing by 200 ms, capped at 10 s
	public final int nextDelay() {

		// Worked values: a retryCount of 6 gives 200, 10 gives 1000, 29 gives 4800, and 30 or more
		// gives 10000.
		retryCount++;

		if (retryCount <= 5) {
			return 200;
		}

		if (retryCount < 30) {
			return (retryCount - 5) * 200;
		}

		return 10000;
	}

	public void dispatchTask(UploadTask newTask) {

		if (null == newTask) {
			CMTracer.error("cancelUpload", "newTask == null !");
			return;
		}

		// objectId -1 and status 0 let executeNextTask accept the task and make createUpload ask
		// for a new object.
		newTask.objectId = -1L;
		newTask.status = 0;
		// UploadTaskCreator fills the chat's names; the uploader, the chat key and the message read these
		newTask.contentType = newTask.taskType;
		newTask.sourceId = newTask.chatType;
		newTask.chatType = newTask.groupType;
		newTask.userId = newTask.groupId = newTask.chatId;
		newTask.groupOwnerId = newTask.ownerId;
		newTask.msgId = newTask.jucoreMsgId;
		// Types 1 and 7 share dealOtherUpload; types 4 and 6 skip encryption and go to resume.
		// Unknown types are neither queued nor stored.
		switch (newTask.contentType) {
		case 0: {
			dealNormalUpload(newTask);
			break;
		}
		case 1: {
			dealOtherUpload(newTask);
			break;
		}
		case 2: {
			dealUploadData(newTask);
			break;
		}
		case 3: {
			dealStreamUpload(newTask);
			break;
		}
		case 4:
		case 6: {
			resume(newTask);
			break;
		}
		case 7: {
			dealOtherUpload(newTask);
			break;
		}
		case 8: {
			uploadDocument(newTask);
			break;
		}
		default:
			break;
		}
	}

	public void uploadDocument(UploadTask newTask) {

		newTask.filePath = AppPaths.uploadDir + System.currentTimeMillis() + ".up";

		try {
			new UploaderTaskDeal().encryptDocument(newTask);
		} catch (Exception e) {
			e.printStackTrace();
			CMTracer.error("Upload", "dealing document data failed!");
		}

		// A document with a contentLength of 0 after encryption is dropped, as in
		// dealNormalUpload.
		if (newTask.contentLength == 0) {
			return;
		}

		enqueueTask(newTask);
	}

	public void notifyRecordingState() {
		// Sends arg1 18 only while recording; UploadService calls this after a start succeeds and
		// after a recording-begun message.
		if (recording && uploadHandler != null) {
			Message msg = uploadHandler.obtainMessage();
			msg.what = 1;
			msg.arg1 = 18;
			msg.obj = curTask;
			uploadHandler.sendMessage(msg);
		}
	}

}
