package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;
import java.util.Vector;

public class PSTNPGSInfo implements Serializable {
	public String agentId;
	public Vector<SIPProviderInfo> sipProviderList;
}
