package ws.cysano.im.JucoreAdp.WalkieTalkie;

import ws.cysano.im.JucoreAdp.Jucore;

/**
 * Forwards each command of IWalkieTalkieInstance to the core library's Java face.
 */
public class WalkieTalkieInstance implements IWalkieTalkieInstance {
	/**
	 * The stream of the voice note being played or recorded; 0 when there is none.
	 */
	public long WTStreamId;

	@Override
	public boolean CreateWalkieTalkie(String voiceId, String tmpFilePath, int mode, long friendId, byte[] fileKey, byte[] iv, int flags, boolean bPlay) {
		return Jucore.getInstance().getJucoreAdpApi().CreateWalkieTalkie(voiceId, tmpFilePath, mode, friendId, fileKey, iv, flags, bPlay);
	}

	@Override
	public boolean DestroyWalkieTalkie() {
		return Jucore.getInstance().getJucoreAdpApi().DestroyWalkieTalkie();
	}

	@Override
	public int WTStopRecord() {
		return Jucore.getInstance().getJucoreAdpApi().WTStopRecord();
	}

	@Override
	public boolean WTPlayVoice(long streamId) {
		return Jucore.getInstance().getJucoreAdpApi().WTPlayVoice(streamId);
	}

	@Override
	public boolean WTPauseVoice(long streamId) {
		return Jucore.getInstance().getJucoreAdpApi().WTPauseVoice(streamId);
	}

	@Override
	public boolean WTStopVoice(long streamId) {
		return Jucore.getInstance().getJucoreAdpApi().WTStopVoice(streamId);
	}

	@Override
	public boolean WTVoiceDataBuffer2Local(String filePath, byte[] data, int length, byte[] aesKey) {
		return Jucore.getInstance().getJucoreAdpApi().WTVoiceDataBuffer2Local(filePath, data, length, aesKey);
	}

	@Override
	public byte[] WTVoiceDataLocal2Buffer(String filePath, byte[] aesKey) {
		return Jucore.getInstance().getJucoreAdpApi().WTVoiceDataLocal2Buffer(filePath, aesKey);
	}

	@Override
	public boolean WTVoiceDataLocal2Transfer(String voiceId, String tmpFilePath, byte[] fileKey, byte[] iv) {
		return Jucore.getInstance().getJucoreAdpApi().WTVoiceDataLocal2Transfer(voiceId, tmpFilePath, fileKey, iv);
	}

	@Override
	public boolean WTVoiceDataTransfer2Local(String srcPath, String dstPath, byte[] aesKey, byte[] iv) {
		return Jucore.getInstance().getJucoreAdpApi().WTVoiceDataTransfer2Local(srcPath, dstPath, aesKey, iv);
	}
}
