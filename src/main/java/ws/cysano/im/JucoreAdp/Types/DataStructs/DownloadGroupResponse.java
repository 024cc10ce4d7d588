package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class DownloadGroupResponse implements Serializable {
	public int errCode;
	public DTGroup groupUser;
}
