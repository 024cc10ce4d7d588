package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;
import java.util.Vector;

public class AddGroupCmd implements Serializable {
	public boolean bAddtoFriendList;
	public int enum_group_type;
	public String groupName;
	public String publicKey;
	public Vector<GroupContact> userToAdd;
}
