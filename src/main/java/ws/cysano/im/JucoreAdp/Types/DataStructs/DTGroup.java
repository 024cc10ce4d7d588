package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;
import java.util.Vector;

public class DTGroup implements Serializable {
	public Vector<GroupContact> childUsers;
	public long groupID;
	public String groupName;
	public long groupOwner;
	public long publicGroupId;
}
