package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class ClientConnectedIndication implements Serializable {
	public int H32_localAddrID;
	public int L32_localAddrID;
	public int nPort;
	public String redirectServerIP;
	public int result;
	public long serverID;
}
