package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;
import java.util.Vector;

public class QueryFriendPresenceResponse implements Serializable {
	public int errCode;
	public Vector<FriendPresence> frends;
}
