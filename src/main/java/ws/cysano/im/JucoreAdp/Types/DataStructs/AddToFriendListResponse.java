package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class AddToFriendListResponse implements Serializable {
	public long[] confirmAddedIds;
	public int errCode;
	public int friendListVersionCode;
	public int numOfAddedIds;
}
