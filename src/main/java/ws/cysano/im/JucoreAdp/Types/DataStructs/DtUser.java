package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class DtUser implements Serializable {
	public long userID;
}
