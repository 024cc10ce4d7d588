package ws.cysano.im.JucoreAdp.WalkieTalkie;

/**
 * Voice notes ("walkie-talkie"): recording, playing and the conversion between the local file and the buffer that is sent.
 */
public interface IWalkieTalkieInstance {

	boolean CreateWalkieTalkie(String voiceId, String tmpFilePath, int mode, long friendId, byte[] fileKey, byte[] iv, int flags, boolean bPlay);

	boolean DestroyWalkieTalkie();

	int WTStopRecord();

	boolean WTPlayVoice(long streamId);

	boolean WTPauseVoice(long streamId);

	boolean WTStopVoice(long streamId);

	boolean WTVoiceDataBuffer2Local(String filePath, byte[] data, int length, byte[] aesKey);

	byte[] WTVoiceDataLocal2Buffer(String filePath, byte[] aesKey);

	boolean WTVoiceDataLocal2Transfer(String voiceId, String tmpFilePath, byte[] fileKey, byte[] iv);

	boolean WTVoiceDataTransfer2Local(String srcPath, String dstPath, byte[] aesKey, byte[] iv);
}
