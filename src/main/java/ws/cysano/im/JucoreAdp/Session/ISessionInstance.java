package ws.cysano.im.JucoreAdp.Session;

import ws.cysano.im.JucoreAdp.Types.DataStructs.JuNetworkStatistics;

/**
 * Voice sessions and their streams, answered through the registered ISessionCallback.
 */
public interface ISessionInstance {

	boolean CreateSession(long sessionId, String sessionKey);

	boolean JoineSession(long sessionId, String sessionKey);

	boolean LeaveSession(String sessionKey);

	long CreateVoiceStream(String streamName, byte[] aesKey);

	boolean SubscribeVoiceStream(long userId, long streamId, String streamName, byte[] aesKey, long addressHigh, long addressLow, boolean bAudio, boolean bVideo);

	boolean StartStream(long streamId, boolean bSend);

	boolean PauseStream(long streamId);

	boolean StopStream(long streamId);

	boolean LeaveStream(long streamId);

	int GetVoiceVolume(long streamId);

	int GetSelfNodeID();

	long GetSelfUserID();

	JuNetworkStatistics GetNetworkStatistics(long streamId, boolean bSend);
}
