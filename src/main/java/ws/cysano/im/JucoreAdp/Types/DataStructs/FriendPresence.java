package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class FriendPresence implements Serializable {
	public String presenceMessage;
	public int presenceStatus;
	public int profileVersionCode;
	public String publicKey;
	public long publicUserID;
	public long userId;
}
