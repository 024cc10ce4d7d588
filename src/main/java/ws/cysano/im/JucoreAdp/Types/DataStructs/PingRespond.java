package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class PingRespond implements Serializable {
	public String bestServerPing;
	public int errorCode;
	public int nPort;
}
