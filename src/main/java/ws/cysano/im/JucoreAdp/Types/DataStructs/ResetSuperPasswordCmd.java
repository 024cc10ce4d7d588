package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class ResetSuperPasswordCmd implements Serializable {
	public String clientIp;
	public String deviceId;
	public String gpsHint;
	public String json;
	public String latitude;
	public String longitude;
	public String noCode;
	public String oldPasswordToken;
	public String passwordToken;
	public int radius;
	public String secureCookie;
	public String secureQAs;
	public long userId;
}
