package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class QuerySystemContactsResponse implements Serializable {
	public int errCode;
	public String errReason;
}
