package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;
import java.util.Vector;

public class QuerySystemContactsResponse implements Serializable {
	public int errCode;
	public String errReason;
	/** The uploaded numbers found to be users', each with its user at the same index in userList. */
	public Vector<String> matchedNumbers;
	public Vector<UserItem> userList;
}
