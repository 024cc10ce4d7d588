package ws.cysano.im.JucoreAdp.ContentObjectLoader;

import ws.cysano.im.JucoreAdp.Jucore;

/**
 * Forwards each command of IContentObjectDownloader to the core library's Java face.
 */
public class ContentObjectDownloader implements IContentObjectDownloader {

	@Override
	public boolean CreateDownload(long objectId, long startOffset, long endOffset) {
		return Jucore.getInstance().getJucoreAdpApi().CreateDownload(objectId, startOffset, endOffset);
	}

	@Override
	public boolean CreateWalkieTalkieDownload(long objectId, long startOffset, long endOffset) {
		return Jucore.getInstance().getJucoreAdpApi().CreateWalkieTalkieDownload(objectId, startOffset, endOffset);
	}

	@Override
	public boolean StartDownload(long downloadedSize) {
		return Jucore.getInstance().getJucoreAdpApi().StartDownload(downloadedSize);
	}

	@Override
	public boolean DownloadData(long offset, int blockSize) {
		return Jucore.getInstance().getJucoreAdpApi().DownloadData(offset, blockSize);
	}

	@Override
	public boolean CloseDownload() {
		return Jucore.getInstance().getJucoreAdpApi().CloseDownload();
	}
}
