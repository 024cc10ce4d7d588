/*
 * Drives the media side of a PSTN call through the Jucore session instance. Stream ids and
 * subscription values live in the shared StatusRecord at AppSession.getInstance().cipherHelper,
 * where endB and offsetB are used as the two stream ids. offsetB is filled in by
 * subscribeVoiceStream. startStreams starts both streams and, when PstnCallManager.callState is 1,
 * reports that the call is established. stopStreams stops and leaves each non-zero stream, then
 * leaves the session.
 */
package pstn.call;

import records.StatusRecord;

import app.core2.AppSession;

import ws.cysano.im.JucoreAdp.Jucore;

public class PstnSessionManager {
	public boolean active = false;

	public void startStreams() {
		StatusRecord mPstnCallEnv = AppSession.getInstance().cipherHelper;
		Jucore.getInstance().getSessionInstance().StartStream(mPstnCallEnv.endB, false);
		Jucore.getInstance().getSessionInstance().StartStream(mPstnCallEnv.offsetB, false);
		// Only call state 1 triggers notifyCallEstablished, which posts state 2 to the UI handler.
		if(PstnCallManager.callState == 1){
			PstnMessageHandler mPstnMessageHandler = new PstnMessageHandler();
			mPstnMessageHandler.notifyCallEstablished();
		}
	}

	public void resetCallEnv() {
		PstnCallManager mPstnCallManager = new PstnCallManager();
		mPstnCallManager.processCallState();
	}
	
	public void stopStreams() {
		StatusRecord mPstnCallEnv = AppSession.getInstance().cipherHelper;
		// stop streams
		if (mPstnCallEnv.offsetB != 0) {
			Jucore.getInstance().getSessionInstance().StopStream(mPstnCallEnv.offsetB);
			Jucore.getInstance().getSessionInstance().LeaveStream(mPstnCallEnv.offsetB);
		}

		if (mPstnCallEnv.endB != 0) {
			Jucore.getInstance().getSessionInstance().StopStream(mPstnCallEnv.endB);
			Jucore.getInstance().getSessionInstance().LeaveStream(mPstnCallEnv.endB);
		}

		Jucore.getInstance().getSessionInstance().LeaveSession(null);
	}

	public boolean createSession() {
		return Jucore.getInstance().getSessionInstance().CreateSession(0L, null);
	}

	public boolean joinSession(long sessionId) {
		return Jucore.getInstance().getSessionInstance().JoineSession(sessionId, null);
	}

	public void subscribeVoiceStream(long pacUserId, long transactionId, long subliveTime) {
		StatusRecord envHelper = AppSession.getInstance().cipherHelper;
		// The pacUserId becomes offsetB, the stream that startStreams and stopStreams later use.
		envHelper.offsetB = pacUserId;
		envHelper.sizeA = transactionId;
		envHelper.sizeB = subliveTime;

		if (AppSession.getInstance() == null) {
			Jucore.getInstance().getSessionInstance().LeaveSession(null);
			return;
		}

		Jucore.getInstance().getSessionInstance().SubscribeVoiceStream(Jucore.getInstance().getSessionInstance().GetSelfUserID(),
				pacUserId, null, null, transactionId, subliveTime, false, false);
	}
	/**
	 * true stops the endB stream, and false starts it again. offsetB is left untouched either way.
	 */
	public void setStreamActive(boolean isMute){
		if(isMute){
			Jucore.getInstance().getSessionInstance().StopStream(AppSession.getInstance().cipherHelper.endB);
			return;
		}
		Jucore.getInstance().getSessionInstance().StartStream(AppSession.getInstance().cipherHelper.endB, false);
	}
}
