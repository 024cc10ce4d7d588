/*
 * Uploads one backup record's file to cloud storage on its own thread and reports the outcome to
 * the handler. run reads the record at bcbIndex from the manager and builds the local path from
 * the sent or received prefix. Large files go up as a multipart upload, which resumes from a saved
 * upload id and offset; smaller files use a single-request upload, tried up to three times. When
 * an upload completes with a version, the task gets status 2 and is written back to the manager
 * and the database. The finally block then posts message 103 with arg1 as the index, arg2 as the
 * index or -1, and obj as the success flag.
 */
package app.groupmsg;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.backup3.MsgCloudDBTableOperation;
import app.backup.BcbManager;
import app.backup.BcbRecord;
import app.chat.store.DownloadTask;
import app.config.AppPaths;
import app.config.FilePaths;
import app.core2.AppSession;
import app.storage2.AppUtils;
import app.util.CMTracer;
import app.util.StringHelper;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.S3CloudUploadResult;

/*
 * 功能描述:bcb thread
 */
public class BcbUploadThread extends Thread {

	public static String TAG = "MsgBCBUploadThread";

	public Context context;
	public BcbManager bcbManager;
	public int bcbIndex;
	public Handler handler;

	public BcbUploadThread(Context context, BcbManager bcbManager, int bcbIndex, Handler handler) {
		super();

		this.context = context;
		this.bcbManager = bcbManager;
		this.bcbIndex = bcbIndex;
		this.handler = handler;
	}

	@Override
	public void run() {
		Message msg = handler.obtainMessage();
        BcbRecord record = bcbManager.getRecord(bcbIndex);
        msg.what = 103;
        msg.arg1 = bcbIndex;

        if (record == null) {
			CMTracer.info(TAG, "bcb is null , not go on");
			msg.obj = false;
			msg.arg2 = -1;
			handler.sendMessage(msg);
			return;
		}

		DownloadTask bcb = record.msgTask;

		// uploading requires user status 2
		if (AppSession.getInstance().userStatus != 2) {
			// This exit posts a bare 106 instead of the 103 result message, so the handler gets no
			// index for it.
			handler.sendEmptyMessage(106);
			return;
		}

		if (bcb == null ) {
			CMTracer.info(TAG, "bcb is null , not go on");
			msg.obj = false;
			msg.arg2 = -1;
			handler.sendMessage(msg);
			return;
		}

		try {
			S3CloudUploadResult s3CloudUploadResult = null;
			String absolutePath = null;
			// taskState 1 reads the file under the sent prefix; any other state reads it under the
			// received prefix.
			if (1 == bcb.taskState) {
				absolutePath = AppPaths.sentPrefix + bcb.localPath;
			} else {
				absolutePath = AppPaths.receivedPrefix
						+ bcb.localPath;
			}
			String objectBase64Key = FilePaths.cloudUser;
			String objectKey = FilePaths.cloudSecret;
			int partIndex = 0;
			for (int i = 0; i < 3; i++) {
				// Files of 10*1024*1024 = 10485760 bytes or more take the multipart path, which
				// the break ends after one attempt whatever its result; smaller files get up to
				// three single uploads.
				if ((long)(10*1024*1024) <= bcb.fileSize) {
					// resume a started multipart upload, else start from the first part
					String uploadId = "";
					// With a saved offset of 3 and an upload id, partIndex becomes 3 and 4 is
					// passed; otherwise an empty id and 1 are passed.
					if (bcb.offset > 0 && !StringHelper.isEmpty(bcb.uploadId)) {
						uploadId = bcb.uploadId;
						partIndex = bcb.offset;
					}
					s3CloudUploadResult = Jucore.getInstance()
							.getS3StorageInstance()
							.UploadLargeFileToCloud(
									absolutePath,
									bcb.cloudPath,
									uploadId,
									partIndex + 1, "", "", "",
									"application/octet-stream",
									objectBase64Key, objectKey,
									AppUtils.parseNumberedItems(bcb.extraField, partIndex));
					break;
				} else {
					s3CloudUploadResult = Jucore.getInstance()
							.getS3StorageInstance()
							.UploadSmallFileToCloud(absolutePath,
									bcb.cloudPath, "", "", "",
									"application/octet-stream",
									objectBase64Key, objectKey);
				}
				if (s3CloudUploadResult != null
						&& s3CloudUploadResult.completed) {
					break;
				} else if (2 == i && s3CloudUploadResult != null
						&& !s3CloudUploadResult.completed) {
					CMTracer.info(TAG, "3 fail.msgId = "
							+ bcb.messageId);
				}
			}
			// A null result leaves msg.obj and arg2 as they are when the finally block posts.
			if (s3CloudUploadResult != null) {

				CMTracer.info(TAG, "S3CloudUploadResult  completed:"
						+ s3CloudUploadResult.completed + ", index" + bcbIndex);
				// Completion alone is not enough: an empty version also reports false, so only
				// versioned uploads are persisted.
				if (s3CloudUploadResult.completed
						&& !StringHelper
								.isEmpty(s3CloudUploadResult.version)) {

					bcb.version = s3CloudUploadResult.version;
                    bcb.status = 2;
                    record.msgTask = bcb;
					// The record is written back to the in-memory manager first, then to the
					// database row keyed by the task's rowId.
					bcbManager.updateRecord(bcbIndex, record);
					MsgCloudDBTableOperation.updateBcl(
							bcb.rowId, bcb);
					msg.obj = s3CloudUploadResult.completed;
					msg.arg2 = bcbIndex;
				} else {
					msg.obj = false;
					msg.arg2 = bcbIndex;

				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			msg.obj = false;
			msg.arg2 = bcbIndex;
		} finally {
			// Posting in finally sends the result after success, failure or exception alike, once
			// the early checks have passed.
			handler.sendMessage(msg);
		}

	}
}
