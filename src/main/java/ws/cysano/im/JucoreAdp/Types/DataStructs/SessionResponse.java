package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class SessionResponse implements Serializable {
	public int reason;
	public long sessionId;
}
