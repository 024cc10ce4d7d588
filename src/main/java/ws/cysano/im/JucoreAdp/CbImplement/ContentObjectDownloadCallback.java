/*
 * Forwards each native download callback to the download dispatcher as an Android Message with
 * what set to 2 and arg1 set per callback: 4 for start, 6 for data, 7 for close, 17 for voice
 * ready to play and 18 for voice data over. Result codes and positions go in arg2, and offsets,
 * lengths and bytes go in a Bundle. Every method returns true after posting, so the receiving
 * handler decides how to react.
 */
package ws.cysano.im.JucoreAdp.CbImplement;

import app.transfer.DownloadDispatcher;

import android.os.Bundle;
import android.os.Message;

import util.Tracer;

import ws.cysano.im.JucoreAdp.ContentObjectLoader.IContentObjectDownloadCallback;

public class ContentObjectDownloadCallback implements IContentObjectDownloadCallback {

	@Override
	public boolean OnStartDownload(int nResult, long nAckedContentLength,
			long nTotalContentLength) {
		Tracer.info("DOWNLOAD-OnStartDownload", "nAckedContentLength:" + nAckedContentLength + " totalContentLen:" + nTotalContentLength);

		Message msg = DownloadDispatcher.obtainMessage2();
		msg.what = 2;
		msg.arg1 = 4;
		msg.arg2 = nResult;
		msg.sendToTarget();

		return true;
	}

	@Override
	public boolean OnDataDownload(long nContentOffset, byte[] byContentData,
			long nContentLength) {

		Tracer.info("DOWNLOAD-OnDataDownload", "nContentOffset:" + nContentOffset + " nDown ContentLength:" + nContentLength);

		Message msg = DownloadDispatcher.obtainMessage2();
		msg.what = 2;
		msg.arg1 = 6;

		Bundle bundle = new Bundle();
		// A null chunk is replaced with an empty array so the handler always finds a "data" entry,
		// while dataLen still carries the reported length.
		if (byContentData == null) {
			byContentData = new byte[0];
		}
		bundle.putLong("offset", nContentOffset);
		bundle.putLong("dataLen", nContentLength);
		bundle.putByteArray("data", byContentData);
		msg.setData(bundle);
		msg.sendToTarget();

		return true;
	}

	@Override
	public boolean OnCloseDownload(long nTransferPos, long nContentLength) {
		Tracer.info("DOWNLOAD-OnCloseDownload", "nTransferPos:" + nTransferPos + " nContentLength:" + nContentLength);

		Message msg = DownloadDispatcher.obtainMessage2();
		msg.what = 2;
		msg.arg1 = 7;
		// The cast keeps the low 32 bits of the long, so a transfer position above
		// Integer.MAX_VALUE arrives wrapped in arg2.
		msg.arg2 = (int) (nTransferPos);
		msg.sendToTarget();

		return true;
	}

	@Override
	public boolean OnWTReceiveVoiceDataOver(long nTotalSize) {
		Tracer.info("DOWNLOAD", "OnWTReceiveVoiceDataOver"); 
		Message msg = DownloadDispatcher.obtainMessage2();
		Bundle bundle = new Bundle();
		msg.what = 2;
		msg.arg1 = 18;
		bundle.putLong("dataSize", nTotalSize);
		msg.setData(bundle);
		msg.sendToTarget();
		
		return true;
	}

	@Override
	public boolean OnWTReceiveVoiceReadyToPlay() {
		Tracer.info("DOWNLOAD", "OnWTReceiveVoiceReadyToPlay"); 
		Message msg = DownloadDispatcher.obtainMessage2();
		msg.what = 2;
		msg.arg1 = 17;
		msg.sendToTarget();
		return true;
	}
}
