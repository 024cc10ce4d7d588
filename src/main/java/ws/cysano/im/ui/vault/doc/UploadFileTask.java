/*
 * doInBackground prepares a plaintext copy, streams it through a ChunkedUploader and commits it,
 * while onProgressUpdate and onPostExecute turn byte counts and the final outcome into listener
 * calls and log updates. cancelUpload aborts the uploader from another thread, so the upload ends
 * incomplete and the task reports failure. At the end the task releases TransferManager and passes
 * its listener to the next active upload.
 */
package ws.cysano.im.ui.vault.doc;

import android.os.AsyncTask;
import android.util.Base64;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;

import app.db2.TransferLogDao;

import app.util.CMTracer;
import app.util.FileUtils2;

import app.core2.AppSession;
import app.crypto2.LocalCrypto;

import app.util.pair.TransferTask;

import crypto.SyveViaCrypto;

import app.transfer.TransferManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import ws.cysano.im.model.private_doc.SyveViaData;

/**
 * Uploads a decrypted local copy of a private document through a Dropbox chunked upload, sending
 * the whole file. Each state change is written to the transfer log under itemId.
 */
public class UploadFileTask extends AsyncTask<Void, Long, Boolean> {
	public String logTag = "DropboxUploadFile";
	public File localFile;
	public DropboxCallbacks.DropboxCallback listener;

	public DropboxAPI client;
	public DropboxAPI.ChunkedUploader chunkedUploader;

	/**
	 * Becomes the first logged totalSize before any bytes are sent; the upload itself always
	 * starts from byte zero.
	 */
	public int offset;
	/**
	 * Set from the plaintext copy in doInBackground and used both as the divisor for percentages
	 * and as the final logged size.
	 */
	public long fileLength;
	public SyveViaData data;

	public String remotePath;
	public String parentRev;

	public int itemId;

	public UploadFileTask(DropboxAPI client, String path,
			SyveViaData data, String parentRev, int offset, int itemId,
			DropboxCallbacks.DropboxCallback listener) {
		this.listener = listener;
		this.client = client;
		this.remotePath = path;
		this.data = data;
		this.offset = offset;
		this.itemId = itemId;
		this.parentRev = parentRev;
	}

	public void setListener(DropboxCallbacks.DropboxCallback listener) {
		this.listener = listener;
	}

	public void cancelUpload() {
		if (chunkedUploader != null)
			chunkedUploader.abort();
	}

	@Override
	public Boolean doInBackground(Void... params) {
		TransferTask task = new TransferTask();
		task.statusUpload = 3;
		task.totalSize = offset;
		task.id = itemId;
		TransferLogDao.updateTransferState(task, AppSession.getInstance()
				.getContext());

		FileInputStream inputStream = null;
		try {
			// ownerId serves as the plaintext path and ownerName as the encrypted source in both
			// decryption branches.
			localFile = new File(data.ownerId);

			// A remark of "-1" deletes any existing copy and decrypts again with the current user
			// id as key; any other remark is a Base64 file key, and an existing plaintext copy is
			// reused without decrypting.
			if (data.remark.equals("-1")) {
				if (localFile.exists()) {
					localFile.delete();
				}

				LocalCrypto localCrypto = new LocalCrypto();
				String key = String.valueOf(AppSession.getInstance()
						.getCurrentUserId());
				// 解密
				localCrypto.decryptFileWithKey(data.ownerName, data.ownerId,
						key);
			} else {
				if (!localFile.exists()) {
					byte[] fileKey = Base64.decode(data.remark, Base64.NO_WRAP);
					SyveViaCrypto syveViaCrypto = new SyveViaCrypto(
							fileKey);

					syveViaCrypto.decryptFile(data.ownerName, data.ownerId);
				}
			}

			fileLength = localFile.length();
			inputStream = new FileInputStream(localFile);
			// Each attempt opens a new upload session, so the uploader is given the whole file.
			CMTracer.info(logTag, "onPostExecute: upload begin");
			chunkedUploader = client.getChunkedUploader(inputStream,
					localFile.length());
			if (chunkedUploader != null) {
				ProgressListener listener = new ProgressListener() {
					@Override
					public long progressInterval() {
						// Report progress every 100 ms
						return 100;
					}

					@Override
					public void onProgress(long bytes, long total) {
						// Each tick feeds the UI percentage and also overwrites the logged size
						// with the bytes sent so far, keeping status 3.
						publishProgress(bytes);

						TransferTask task = new TransferTask();
						task.statusUpload = 3;
						task.totalSize = bytes;
						task.id = itemId;
						TransferLogDao.updateTransferState(task,
								AppSession.getInstance().getContext());
					}
				};
				chunkedUploader.upload(listener);
			} else {
				return false;
			}

			// upload returns early when aborted, so only a complete upload is committed to
			// remotePath against parentRev; otherwise the task fails.
			if (!chunkedUploader.isComplete()) {
				return false;
			}

			chunkedUploader.finish(remotePath, parentRev);

			// The last progress value is the file length.
			publishProgress(localFile.length());
			localFile.delete();
			return true;
		} catch (Exception e) {
			CMTracer.info(logTag, "doInBackground exeption:" + e.getMessage());
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					CMTracer.info(logTag,
							"close file exeption:" + e.getMessage());
				}
			}
		}
		return false;
	}

	@Override
	public void onProgressUpdate(Long... progress) {
		updateProgress(progress);
	}

	@Override
	public void onPostExecute(Boolean result) {
		finishUpload(result);
	}

	public String getItemId() {
		return String.valueOf(itemId);
	}

	public void updateProgress(Long... progress) {
		// Example: 512 bytes sent of a 2048-byte file gives (int)(100.0 * 512 / 2048) = 25.
		int percent = (int) (100.0 * (double) progress[0] / fileLength);

		if (listener != null) {
			listener.onTransferProgress(itemId, percent);
		}
	}

	public void finishUpload(Boolean result) {
		TransferTask task = new TransferTask();
		// Success logs status 1 with the full length and removes the plaintext copy; failure logs
		// status 0 with no size and keeps it. The listener gets 2 or 1 respectively.
		if (result) {
			if (listener != null) {
				listener.onTransferDone(itemId, 2);
			}

			task.statusUpload = 1;
			task.totalSize = fileLength;
			task.id = itemId;
			TransferLogDao.updateTransferState(task,
					AppSession.getInstance().getContext());

			FileUtils2.deleteFile(localFile);
			CMTracer.info(logTag, "onPostExecute: upload success");
		} else {
			task.statusUpload = 0;
			task.id = itemId;
			TransferLogDao.updateTransferState(task,
					AppSession.getInstance().getContext());

			if (listener != null) {
				listener.onTransferDone(itemId, 1);
			}
			CMTracer.info(logTag, "onPostExecute: upload fail");
		}
		// The finished task's listener moves to whichever upload TransferManager reports as active
		// after release.
		TransferManager manager = TransferManager.getInstance();
		manager.release();

		UploadFileTask task0 = manager.getActiveUpload();
		if (task0 != null) {
			task0.setListener(listener);
		}
	}
}
