package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class UserPresenceChangedIndication implements Serializable {
	public String pszPresenceMsg;
	public int status;
	// the friend whose presence changed
	public long userId;
}
