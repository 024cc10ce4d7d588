/*
 * Relays native upload callbacks to the upload service as Messages with what set to 1 and arg1 set
 * per callback: 5 for object created, 7 for upload started, 8 for ready, 9 for chunk confirmed, 10
 * for closed and 16 for secure data with time. Result codes or acked sizes go in arg2, and extra
 * values go in a Bundle. All methods return true after posting, which leaves ordering and error
 * handling to the service's handler.
 */
package ws.cysano.im.JucoreAdp.CbImplement;

import app.transfer.UploadService;

import android.os.Bundle;
import android.os.Message;

import util.Tracer;

import ws.cysano.im.JucoreAdp.ContentObjectLoader.IContentObjectUploadCallback;

public class ContentObjectUploadCallback implements IContentObjectUploadCallback{

	@Override
	public boolean OnCreateObject(int result, long objectID) {
		Message msg = UploadService.newMessage();
		msg.what = 1;
		msg.arg1 = 5;
		msg.arg2 = result;
		// Only a zero result attaches the objectId bundle, so a handler must check arg2 before
		// reading it; a nonzero result arrives with no data.
		if(result == 0) {
			Bundle bundle = new Bundle();
			bundle.putLong("objectId", objectID);
			msg.setData(bundle);
		}
		msg.sendToTarget();
		
		return true;
	}

	@Override
	public boolean OnStartUpload(int result, long nAckedContentLength) {
		Tracer.info("UPLOAD", "nAckedContentLength:" + nAckedContentLength);
		Message msg = UploadService.newMessage();
		msg.what = 1;
		msg.arg1 = 7;
		msg.arg2 = result;
		// The same rule applies here: nAckedContentLength is attached only when result is 0.
		if(result == 0) {
			Bundle bundle = new Bundle();
			bundle.putLong("nAckedContentLength", nAckedContentLength);
			msg.setData(bundle);
		}
		msg.sendToTarget();
		
		return true;
	}

	@Override
	public boolean OnUploadReady() {
		Message msg = UploadService.newMessage();
		msg.what = 1;
		msg.arg1 = 8;
		msg.sendToTarget();
		return true;
	}

	@Override
	public boolean OnCloseUpload(long nTransferPos, long nContentLength) {
		Tracer.info("UPLOAD", "nTransferPos:" + nTransferPos + " nContentLength:" + nContentLength);
		Message msg = UploadService.newMessage();
		msg.what = 1;
		msg.arg1 = 10;
		msg.sendToTarget();
		return true;
	}

	@Override
	public boolean OnUploadConfirm(long nContentOffset, int nAckedSize) {
		Tracer.info("UPLOAD", "nContentOffset:" + nContentOffset + " nAckedSize:" + nAckedSize);
		Message msg = UploadService.newMessage();
		msg.what = 1;
		msg.arg1 = 9;
		msg.arg2 = nAckedSize;
		msg.sendToTarget();
		return true;
	}
	
	@Override
	public boolean OnWTUploadDataAndTime(byte[] bySecureData, long nSecureDataLen, int nSeqNum) {
		// Logging is skipped for zero-length data, but the message is still posted, with an empty
		// array if no bytes were given.
		if(nSecureDataLen != 0) {
			Tracer.info("UPLOAD", "OnWTUploadDataReady - nContentLength:" + nSecureDataLen + " ,timeLength:" + nSeqNum);
		}
		Message msg = UploadService.newMessage();
		msg.what = 1;
		msg.arg1 = 16;
		Bundle bundle = new Bundle();
		if (bySecureData == null) {
			bySecureData = new byte[0];
		}
		bundle.putLong("dataLen", nSecureDataLen);
		bundle.putByteArray("data", bySecureData);
		// The nSeqNum argument travels under the key "timeLength", matching the label in the log
		// line above.
		bundle.putInt("timeLength", nSeqNum);
		msg.setData(bundle);
		msg.sendToTarget();
		return true;
	}
}
