/*
 * Downloads one cloud record, picked by index from a BcbManager, to a local file on a worker
 * thread and reports back through a Handler. run validates the record, checks the user status and
 * free space, and maps the record type to a local path. It then calls the S3 download with the
 * cloud user and space URL held in static FilePaths fields, and on success marks the record
 * downloaded in both the manager and persistent storage. Each return path sends one message: 201
 * with arg1 as the index for results, a bare 205 for a bad user status, or 207 for too little
 * space.
 */
package app.storage2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.backup3.BackupContentStore;
import app.chat.media.MediaFileSync;
import app.chat.media.MediaFileSync2;
import app.chat.media.PhotoCloudSync;
import app.chat.media.PictureCloudManager;
import app.chat.media.SyveViaSync;
import app.chat.media.VideoCloudManager;
import app.chat.store.DownloadTask;
import app.config.AppPaths;
import app.config.FilePaths;
import app.core2.AppSession;
import app.database.ExternalMsgDbOperation;
import app.util.CMTracer;
import app.util.PhoneUtils;

import app.backup.model.BackupContent;
import app.backup.BcbManager;
import app.backup.BcbRecord;

import java.io.File;

import ws.cysano.im.JucoreAdp.Jucore;

/**
 * 文件同步，下载工作线程
 */
public class CloudDownloadThread extends Thread {

	public Handler handler;			// 向主线程传递下载结果的handler
	public int index;
	
	public static String logTag = "BCBDownloadThread";
	public String fileName;
	public BcbManager itemList;
	public Context context;
	
	public CloudDownloadThread(Context context,String fileName, BcbManager itemList, int index,Handler handler) {
		this.context = context;
		this.fileName = fileName;
		this.itemList = itemList;
		this.index = index;
		this.handler = handler;
	}

	@Override
	public void run() {
		super.run();
		long fileSize;
		// One Message is obtained up front and reused; what and arg1 stay 201 and the index unless
		// the space check rewrites them.
		Message message = handler.obtainMessage();
		message.what = 201;
		message.arg1 = index;
		BcbRecord item = itemList.getRecord(index);
		// A missing record, or below a missing task or content object, is reported as obj true
		// with arg2 -1, so arg2 is what separates these skips from a real result.
		if (item == null) {
			CMTracer.info(logTag, "item is null , not go on");
			message.obj = true;
			message.arg2 = -1;
			handler.sendMessage(message);
			return;
		}
		DownloadTask msgBcl = item.msgTask;
		BackupContent bcb = item.content;		// 走云的数据对象
		// Type 10 records carry a DownloadTask and take their size from it; every other type needs
		// BackupContent.
		if (item.type == 10) {
			if (msgBcl == null) {
				CMTracer.info(logTag, "msgBcl is null , not go on");
				message.obj = true;
				message.arg2 = -1;
				handler.sendMessage(message);
				return;
			}
			fileSize = msgBcl.fileSize;
		}else {
			if (bcb == null) {
				CMTracer.info(logTag, "bcb is null , not go on");
				message.obj = true;
				message.arg2 = -1;
				handler.sendMessage(message);
				return;
			}
			fileSize = bcb.size;
		}

		// Only status 2 continues; otherwise a bare 205 is sent and the prepared 201 message is
		// dropped.
		if(AppSession.getInstance().userStatus!=2){
			// 状态异常，结束下载
			handler.sendEmptyMessage(205);
			return;
		}
		
		// On a shortfall the same message becomes 207, and arg1 carries the rounded megabytes from
		// AppUtils instead of the index.
		if (!AppUtils.hasEnoughSpaceWithBuffer(context, fileSize)) {
			int needSpace = AppUtils.getRoundedMegabytes(context, fileSize);
			message.what = 207;
			message.arg1 = needSpace;
			handler.sendMessage(message);
			return;
		}
		boolean downloadResult = false;
		String cloudPath = "";
		String localPath = "";
		
		try {
			switch (item.type) {
				case 1: {
					cloudPath = bcb.cloudPath;
					localPath = PictureCloudManager.getLocalFilePath(bcb);
					// relativePath is stored with the replace prefix stripped and only then rooted
					// under storageRoot, so the persisted value stays relative; cases 6 and 9
					// strip storageRoot itself instead.
					localPath = localPath.replace(AppPaths.replacePrefix, "");
					bcb.relativePath = localPath;
					localPath = AppPaths.storageRoot + localPath;
					PhoneUtils.ensureDirectory(PhoneUtils.getParentPath(localPath));
				}
				break;
				case 2: {
					cloudPath = bcb.cloudPath;
					localPath = VideoCloudManager.resolveLocalPath(bcb);
					localPath = localPath.replace(AppPaths.replacePrefix, "");
					bcb.relativePath = localPath;
					// under the hidden root, where restoreRecord reads the cloud copy, as the
					// backup wrote it
					localPath = AppPaths.hiddenRootPrefix + localPath;
					PhoneUtils.ensureDirectory(PhoneUtils.getParentPath(localPath));
				}
				break;
				case 3: {
					cloudPath = bcb.cloudPath;
					localPath = SyveViaSync.getFullPath(bcb);
					bcb.relativePath = localPath;
					localPath = AppPaths.storageRoot + localPath;
					PhoneUtils.ensureDirectory(PhoneUtils.getParentPath(localPath));
				}
				break;
				case 4:
				case 5: {
					cloudPath = bcb.cloudPath;
					localPath = MediaFileSync.buildFilePath(bcb);
					localPath = localPath.replace(AppPaths.replacePrefix, "");
					bcb.relativePath = localPath;
					localPath = AppPaths.storageRoot + localPath;
					PhoneUtils.ensureDirectory(PhoneUtils.getParentPath(localPath));
				}
				break;
				case 6: {
					cloudPath = bcb.cloudPath;
					localPath = PhotoCloudSync.getLocalPath(bcb);
					localPath = localPath.replace(AppPaths.storageRoot, "");
					bcb.relativePath = localPath;
					localPath = AppPaths.storageRoot + localPath;
					PhoneUtils.ensureDirectory(PhoneUtils.getParentPath(localPath));
				}
				break;
				case 7: {
					cloudPath = bcb.cloudPath;
					// The database archive goes to a fixed name under storageRoot, and
					// relativePath is left unchanged.
					localPath = AppPaths.storageRoot + FilePaths.dbArchiveName;
					PhoneUtils.ensureDirectory(AppPaths.storageRoot);
				}
				break;
				case 9: {
					cloudPath = bcb.cloudPath;
					localPath = MediaFileSync2.buildLocalPath(bcb);
					localPath = localPath.replace(AppPaths.storageRoot, "");
					bcb.relativePath = localPath;
					localPath = AppPaths.storageRoot + localPath;
					PhoneUtils.ensureDirectory(PhoneUtils.getParentPath(localPath));
				}
				break;
				case 10: {
					cloudPath = msgBcl.cloudPath;
					// A task in state 1 is saved under tempRoot by the last segment of its cloud
					// path, and its localPath keeps only that file name; other states rebuild
					// localPath and root it under otherRoot.
					if (1 == msgBcl.taskState) {
						String filename = PhoneUtils.getLastPathSegment(cloudPath);
						localPath = AppPaths.tempRoot + filename;
						msgBcl.localPath = filename;
					} else {
						msgBcl.updatePath();
						localPath = AppPaths.otherRoot + msgBcl.localPath;
					}
					PhoneUtils.ensureDirectory(PhoneUtils.getParentPath(localPath));
					break;
				}
				case 11:
				case 12:
				{
					cloudPath = bcb.cloudPath;
					bcb.relativePath = "";
					// File is used only to take the last name of the cloud path: "a/b/c.zip"
					// becomes storageRoot plus "c.zip", with relativePath cleared.
					File file=new File(cloudPath);
					localPath = AppPaths.storageRoot + file.getName();
					PhoneUtils.ensureDirectory(AppPaths.storageRoot);
				}
				break;
			}
			String encryptFolding = "";
			downloadResult = Jucore.getInstance()
					.getS3StorageInstance()
					.DownloadFileFromCloud(localPath, cloudPath, "", "",encryptFolding, 
					FilePaths.cloudUser, FilePaths.cloudSpaceUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// Cancellation wins over the result: obj false is sent and nothing is persisted, even
			// for a finished download.
			if(AppSession.getInstance().downloadCanceled){
				message.obj = false;
				message.arg2 = index;
				handler.sendMessage(message);
				return ;
			}
			CMTracer.info(logTag, "downloadResult :" + downloadResult + ", index:" + index);
			message.obj = downloadResult;
			if (downloadResult) {
				if (item.type == 10) {
					// For tasks, note holds the full local path and the row is written to
					// MSGCloud.db by rowId.
					msgBcl.note = localPath;
					msgBcl.downloaded = 1;
					item.msgTask = msgBcl;
					itemList.updateRecord(index, item);
					String dbName = AppPaths.dbDir + "MSGCloud.db";
					ExternalMsgDbOperation.updateBclData(msgBcl.rowId, msgBcl, dbName);
				} else {
					// For content, localPath becomes the full path and the record is saved by its
					// id.
					bcb.localPath = localPath;
					bcb.downloaded = 1; // 设置为已下载状态
					item.content = bcb;
					itemList.updateRecord(index, item);
					BackupContentStore.saveOrUpdate(context, bcb, bcb.id);
				}
			}
			message.arg2 = index;
			handler.sendMessage(message);
		}
	}
}
