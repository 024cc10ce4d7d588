package ws.cysano.im.JucoreAdp.ContentObjectLoader;

import ws.cysano.im.JucoreAdp.Jucore;

/**
 * Forwards each command of IContentObjectUploader to the core library's Java face.
 */
public class ContentObjectUploader implements IContentObjectUploader {

	@Override
	public boolean CreateUpload(long objectId, long startOffset, long contentLength) {
		return Jucore.getInstance().getJucoreAdpApi().CreateUpload(objectId, startOffset, contentLength);
	}

	@Override
	public boolean CreateWalkieTalkieUpload(long objectId, long startOffset, long contentLength) {
		return Jucore.getInstance().getJucoreAdpApi().CreateWalkieTalkieUpload(objectId, startOffset, contentLength);
	}

	@Override
	public boolean StartUpload() {
		return Jucore.getInstance().getJucoreAdpApi().StartUpload();
	}

	@Override
	public boolean UploadData(long offset, byte[] data, int length) {
		return Jucore.getInstance().getJucoreAdpApi().UploadData(offset, data, length);
	}

	@Override
	public boolean CloseUpload() {
		return Jucore.getInstance().getJucoreAdpApi().CloseUpload();
	}
}
