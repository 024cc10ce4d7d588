package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class DeleteFriendsResponse implements Serializable {
	public long[] confirmDeletedIds;
	public int errCode;
	public String errReason;
	public int numOfDeleted;
}
