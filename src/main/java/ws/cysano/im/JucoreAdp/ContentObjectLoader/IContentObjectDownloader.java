package ws.cysano.im.JucoreAdp.ContentObjectLoader;

/**
 * Downloads of a content object in blocks, answered through the IContentObjectDownloadCallback.
 */
public interface IContentObjectDownloader {

	boolean CreateDownload(long objectId, long startOffset, long endOffset);

	boolean CreateWalkieTalkieDownload(long objectId, long startOffset, long endOffset);

	boolean StartDownload(long downloadedSize);

	boolean DownloadData(long offset, int blockSize);

	boolean CloseDownload();
}
