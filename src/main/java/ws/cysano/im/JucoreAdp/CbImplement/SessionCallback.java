package ws.cysano.im.JucoreAdp.CbImplement;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import app.core2.AppSession;
import app.core3.BroadcastActions;
import pstn.call.PstnCallManager;
import pstn.call.PstnSessionManager;
import records.StatusRecord;

import ws.cysano.im.JucoreAdp.Session.ISessionCallback;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SessionResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.StreamResponse;
import ws.cysano.im.ui.call.CallMsgManage;

/**
 * Receives the answers of the voice-session commands and broadcasts each one, as the call
 * screens listen for it: createSession, callReceiveJoinsession, createStream and callJoinStream,
 * with the response under the extra of the same meaning.
 */
public class SessionCallback implements ISessionCallback {
    private static CallMsgManage callMsgManage;
    protected Context context;
    public Handler uiHandler;

    public SessionCallback() {
        this.context = AppSession.getInstance().getContext();
    }

    public SessionCallback(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The call manager that the session answers are meant for.
     */
    public void registerMange(CallMsgManage manage) {
        callMsgManage = manage;
    }

    @Override
    public void registHandler(Handler handler) {
        uiHandler = handler;
    }

    @Override
    public void clearHandler() {
        uiHandler = null;
    }

    @Override
    public boolean OnCreateSession(SessionResponse response) {
        // a number call that is going out invites the far end into the session it asked for
        StatusRecord pstnCall = AppSession.getInstance().cipherHelper;
        if (PstnCallManager.callState == 0 && pstnCall != null && pstnCall.startB == 0 && response.reason == 0) {
            pstnCall.startB = response.sessionId;
            new PstnSessionManager().resetCallEnv();
        }
        return broadcast(BroadcastActions.createSession, "createSession", response);
    }

    @Override
    public boolean OnJoinSession(SessionResponse response) {
        // a number call being answered answers once its session is joined
        StatusRecord pstnCall = AppSession.getInstance().cipherHelper;
        if (PstnCallManager.callState == 1 && pstnCall != null && pstnCall.startB == response.sessionId && response.reason == 0) {
            new PstnSessionManager().resetCallEnv();
        }
        return broadcast(BroadcastActions.callReceiveJoinsession, "joinSession", response);
    }

    @Override
    public boolean OnCreateStream(StreamResponse response) {
        return broadcast(BroadcastActions.createStream, "createStream", response);
    }

    @Override
    public boolean OnStreamJoin(StreamResponse response) {
        // a number call's streams start once the far end's voice is subscribed
        StatusRecord pstnCall = AppSession.getInstance().cipherHelper;
        if (PstnCallManager.callState != 99999 && pstnCall != null && pstnCall.offsetB == response.streamID) {
            new PstnSessionManager().startStreams();
        }
        return broadcast(BroadcastActions.callJoinStream, "streamJoin", response);
    }

    private boolean broadcast(String action, String key, java.io.Serializable response) {
        if (context == null) {
            return false;
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable(key, response);
        BroadcastActions.sendBroadcastWithBundle(action, context, bundle);
        return true;
    }
}
