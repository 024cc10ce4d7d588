package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class ApplyPSTNCallRequestParam implements Serializable {
	public int callVersion;
	public int callerESCloudId;
	public int callerESId;
	public long callerId;
	public PSTNPhoneNumber callerPhoneNumber;
	public int enum_pstn_call_type;
	public short fromCountryCode;
	public String networkId;
	public int preferredPid;
	public PSTNPhoneNumber targetPhoneNumer;
}
