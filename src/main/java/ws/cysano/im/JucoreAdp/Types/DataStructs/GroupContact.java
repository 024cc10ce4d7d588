package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class GroupContact implements Serializable {
	public String displayName;
	public long publicUserId;
	public long userID;
}
