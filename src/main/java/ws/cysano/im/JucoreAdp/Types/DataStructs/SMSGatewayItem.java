package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class SMSGatewayItem implements Serializable {
	public String gatewayBackup;
	public String gatewayBackupPids;
	public String gatewayPrimary;
	public String gatewayPrimaryPids;
	public String myPhoneNumber;
	public String phoneNumber;
}
