/*
 * Uploads one backup record, selected by index from a BcbManager, to cloud storage on a worker
 * thread and reports the outcome through a Handler as message 101 with arg1 set to the index.
 * Files under 10485760 bytes go through the small-file upload with up to three attempts; larger
 * files get one resumable call. When an upload completes with a version, the record's uploadId,
 * version and status are written back to the manager and to BackupContentStore.
 */
package app.storage2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.backup3.BackupContentStore;
import app.config.AppPaths;
import app.config.FilePaths;
import app.core2.AppSession;
import app.util.ClickGuard;
import app.util.CMTracer;
import app.util.StringHelper;

import app.backup.model.BackupContent;
import app.backup.BcbManager;
import app.backup.BcbRecord;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.S3CloudUploadResult;

public class CloudUploadThread extends Thread {

	public Context context;
	public BcbManager itemList;
	public int index;
	public Handler handler;			// 向主线程传递上传结果的handler
	public static String logTag = "BCBUploadThread";

	public CloudUploadThread(Context context, BcbManager itemList, int index, Handler handler) {
		this.context = context;
		this.itemList = itemList;
		this.index = index;
		this.handler = handler;
	}

	@Override
	public void run() {
		Message message = handler.obtainMessage();
		BcbRecord item = itemList.getRecord(index);
		message.what = 101;
		message.arg1 = index;
		if (item == null) {
			CMTracer.info(logTag, "bcb is null , not go on");
			message.obj = false;
			message.arg2 = -1;
			handler.sendMessage(message);
			return;
		}
		BackupContent bcb = item.content;
		if (bcb == null) {
			CMTracer.info(logTag, "bcb is null , not go on");
			message.obj = false;
			message.arg2 = -1;
			handler.sendMessage(message);
			return;
		}

		if(AppSession.getInstance().userStatus!=2){
			handler.sendEmptyMessage(105);
			return;
		}

		try {
			String localPath = "";
			S3CloudUploadResult result = null;
			// 小文件最多尝试3次
			for(int i =0;i<3; i++) {
				localPath = AppPaths.storageRoot+ bcb.relativePath;
				// 10485760 is 10 × 1024 × 1024, so a 10,485,759-byte file still takes the small
				// path and is retried until a completed result or three tries.
				if (bcb.size < 10485760L) {
					result = Jucore.getInstance()
							.getS3StorageInstance()
							.UploadSmallFileToCloud(localPath,
									bcb.cloudPath, "",
									"", "",
									"application/octet-stream"
									, FilePaths.cloudUser, FilePaths.cloudSpaceUrl);
					CMTracer.info(logTag, "result = " + result + " , thread upload small file. index = " + index);
					if (result != null && result.completed) {
						break;
					}
				} else {
					int offset = 0;
					String uploadId = "";
					// Resuming needs both a positive offset and a saved uploadId; otherwise the
					// call starts from offset 0 with an empty id, and offset + 1 is passed along
					// with the items parsed from metadata.
					if(bcb.offset > 0 && !StringHelper.isEmpty(bcb.uploadId) ){
						offset = bcb.offset;
						uploadId = bcb.uploadId;
					}

					//拿到原来的上传结果
					String oldToString = bcb.metadata;

					S3CloudUploadResult allResult = null;

					allResult = Jucore.getInstance()
							.getS3StorageInstance()
							.UploadLargeFileToCloud(localPath,
									bcb.cloudPath,
									uploadId, offset + 1, "",
									"", "",
									"application/octet-stream"
									, FilePaths.cloudUser, FilePaths.cloudSpaceUrl,
									AppUtils.parseNumberedItems(oldToString, offset));
					result = allResult;
					CMTracer.info(logTag, "thread upload big file . index = " + index + " result = " + result);
						// The large path breaks after its single call whatever the result, so it
						// is not retried here.
						break;
				}
			}

				ClickGuard.reset();
				// A cancel seen after the upload overrides the result and skips persisting.
				if (AppSession.getInstance().uploadCanceled) {
					message.obj = false;
					message.arg2 = index;
					handler.sendMessage(message);
					return;
				}
			// A null result, as after three small-file attempts that all returned null, sends no
			// message at all.
			if (result != null){
				CMTracer.info(logTag, "S3CloudUploadResult  completed:" + result.completed + ", index" + index );

					// Success needs both completed and a non-empty version; otherwise obj is false
					// with arg2 as the index.
					if (!result.completed || StringHelper.isEmpty(result.version)) {
						handleUploadFailureItemReset(message);
					}else {
						// The record is read again from the manager before status 1 is set and
						// saved.
						bcb = itemList.getRecord(index).content;
						bcb.uploadId = result.uploadId;
						bcb.version = result.version;
						bcb.status = 1;
						item.content = bcb;
						itemList.updateRecord(index, item);
						BackupContentStore.saveOrUpdate(context, bcb, bcb.id);
						message.obj = result.completed;
						message.arg2 = index;
					}
				handler.sendMessage(message);
			}else {
				CMTracer.info(logTag, "result is null");
			}

		} catch (Exception e) {
			e.printStackTrace();
			message.obj = false;
			message.arg2 = bcb.id;
			handler.sendMessage(message);
		}
	}

	// 上传失败时设置消息的结果
	private void handleUploadFailureItemReset(Message message) {
		message.obj = false;
		message.arg2 = index;
	}
}
