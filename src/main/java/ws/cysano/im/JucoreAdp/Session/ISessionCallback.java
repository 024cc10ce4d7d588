package ws.cysano.im.JucoreAdp.Session;

import android.os.Handler;

import ws.cysano.im.JucoreAdp.Types.DataStructs.SessionResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.StreamResponse;

/**
 * The answers of the voice-session commands, as Jucore hands them on; a screen may register a
 * handler for the time it shows.
 */
public interface ISessionCallback {

	void registHandler(Handler handler);

	void clearHandler();

	boolean OnCreateSession(SessionResponse response);

	boolean OnJoinSession(SessionResponse response);

	boolean OnCreateStream(StreamResponse response);

	boolean OnStreamJoin(StreamResponse response);
}
