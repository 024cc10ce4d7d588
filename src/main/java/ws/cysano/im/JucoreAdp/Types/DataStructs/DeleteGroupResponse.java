package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class DeleteGroupResponse implements Serializable {
	public int errCode;
	public String errReason;
	public long groupID;
}
