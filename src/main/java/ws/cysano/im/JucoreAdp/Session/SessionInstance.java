package ws.cysano.im.JucoreAdp.Session;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.JuNetworkStatistics;

/**
 * Forwards each command of ISessionInstance to the core library's Java face.
 */
public class SessionInstance implements ISessionInstance {

	@Override
	public boolean CreateSession(long sessionId, String sessionKey) {
		return Jucore.getInstance().getJucoreAdpApi().CreateSession(sessionId, sessionKey);
	}

	@Override
	public boolean JoineSession(long sessionId, String sessionKey) {
		return Jucore.getInstance().getJucoreAdpApi().JoineSession(sessionId, sessionKey);
	}

	@Override
	public boolean LeaveSession(String sessionKey) {
		return Jucore.getInstance().getJucoreAdpApi().LeaveSession(sessionKey);
	}

	@Override
	public long CreateVoiceStream(String streamName, byte[] aesKey) {
		return Jucore.getInstance().getJucoreAdpApi().CreateVoiceStream(streamName, aesKey);
	}

	@Override
	public boolean SubscribeVoiceStream(long userId, long streamId, String streamName, byte[] aesKey, long addressHigh, long addressLow, boolean bAudio, boolean bVideo) {
		return Jucore.getInstance().getJucoreAdpApi().SubscribeVoiceStream(userId, streamId, streamName, aesKey, addressHigh, addressLow, bAudio, bVideo);
	}

	@Override
	public boolean StartStream(long streamId, boolean bSend) {
		return Jucore.getInstance().getJucoreAdpApi().StartStream(streamId, bSend);
	}

	@Override
	public boolean PauseStream(long streamId) {
		return Jucore.getInstance().getJucoreAdpApi().PauseStream(streamId);
	}

	@Override
	public boolean StopStream(long streamId) {
		return Jucore.getInstance().getJucoreAdpApi().StopStream(streamId);
	}

	@Override
	public boolean LeaveStream(long streamId) {
		return Jucore.getInstance().getJucoreAdpApi().LeaveStream(streamId);
	}

	@Override
	public int GetVoiceVolume(long streamId) {
		return Jucore.getInstance().getJucoreAdpApi().GetVoiceVolume(streamId);
	}

	@Override
	public int GetSelfNodeID() {
		return Jucore.getInstance().getJucoreAdpApi().GetSelfNodeID();
	}

	@Override
	public long GetSelfUserID() {
		return Jucore.getInstance().getJucoreAdpApi().GetSelfUserID();
	}

	@Override
	public JuNetworkStatistics GetNetworkStatistics(long streamId, boolean bSend) {
		return Jucore.getInstance().getJucoreAdpApi().GetNetworkStatistics(streamId, bSend);
	}
}
