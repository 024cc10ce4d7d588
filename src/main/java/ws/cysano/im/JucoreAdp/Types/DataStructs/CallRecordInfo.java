package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class CallRecordInfo implements Serializable {
	public String url;
	public int duration;
}
