package ws.cysano.im.JucoreAdp.ContentObjectLoader;

/**
 * Uploads of a content object in blocks, answered through the IContentObjectUploadCallback.
 */
public interface IContentObjectUploader {

	boolean CreateUpload(long objectId, long startOffset, long contentLength);

	boolean CreateWalkieTalkieUpload(long objectId, long startOffset, long contentLength);

	boolean StartUpload();

	boolean UploadData(long offset, byte[] data, int length);

	boolean CloseUpload();
}
