package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class SetupSuperPasswordCmd implements Serializable {
	public String clientIP;
	public String deviceId;
	public String gpsHint;
	public String json;
	public String latitude;
	public String longitude;
	public String noCode;
	public String passwordToken;
	public int radius;
	public String secureCookie;
	public String secureQAs;
	public String token;
	public long userId;
}
