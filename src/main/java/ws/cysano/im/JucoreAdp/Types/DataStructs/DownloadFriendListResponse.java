package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;
import java.util.Vector;

public class DownloadFriendListResponse implements Serializable {
	public int errCode;
	public Vector<Friend> frends;
}
