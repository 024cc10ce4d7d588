package ws.cysano.im.JucoreAdp.ContentObjectLoader;

/**
 * The progress of a content-object upload, as Jucore hands it on.
 */
public interface IContentObjectUploadCallback {

	boolean OnCreateObject(int result, long objectID);

	boolean OnStartUpload(int result, long nAckedContentLength);

	boolean OnUploadReady();

	boolean OnCloseUpload(long nTransferPos, long nContentLength);

	boolean OnUploadConfirm(long nContentOffset, int nAckedSize);

	boolean OnWTUploadDataAndTime(byte[] bySecureData, long nSecureDataLen, int nSeqNum);
}
