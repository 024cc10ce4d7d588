package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;
import java.util.Vector;

public class ApplyPSTNCallRequestResponse implements Serializable {
	public long balance;
	public int pgsCfgTimeToNotifyBalanceExhausted;
	public int pgsCfgTimeToNotifyCharge;
	public Vector<PSTNPGSInfo> pgsList;
	public String securityToken;
	public int transactionId;
}
