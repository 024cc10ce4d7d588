package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;
import java.util.Vector;

public class CheckActivatedUserResponse implements Serializable {
	public int errCode;
	public String errReason;
	public Vector<UserItem> userList;
}
