package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class StreamResponse implements Serializable {
	public int result;
	public long streamID;
}
