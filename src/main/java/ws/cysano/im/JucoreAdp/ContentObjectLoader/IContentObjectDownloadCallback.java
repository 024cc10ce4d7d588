package ws.cysano.im.JucoreAdp.ContentObjectLoader;

/**
 * The progress of a content-object download, as Jucore hands it on.
 */
public interface IContentObjectDownloadCallback {

	boolean OnStartDownload(int nResult, long nAckedContentLength, long nTotalContentLength);

	boolean OnDataDownload(long nContentOffset, byte[] byContentData, long nContentLength);

	boolean OnCloseDownload(long nTransferPos, long nContentLength);

	boolean OnWTReceiveVoiceDataOver(long nTotalSize);

	boolean OnWTReceiveVoiceReadyToPlay();
}
