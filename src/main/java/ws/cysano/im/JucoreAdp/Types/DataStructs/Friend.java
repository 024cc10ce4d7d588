package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class Friend implements Serializable {
	public String displayName;
	public int flag;
	public int profileVersionCode;
	public String publicKey;
	public long publicUserID;
	public int type;
	public long userId;
}
