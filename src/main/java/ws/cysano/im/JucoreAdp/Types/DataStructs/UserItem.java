package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class UserItem implements Serializable {
	public String displayName;
	public long publicUserID;
	public long userId;
}
