package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class LoginResponse implements Serializable {
	public String clientIp;
	public long currentServerTime;
	public int device_offlineMsgCount;
	public int errCode;
	public int friendVersionCode;
	public int isHostOnR;
	public AppVersion latestProductStoreVer;
	public String password;
	public int profileVersionCode;
	public long serverCommand;
	public int user_offlineMsgCount;
}
