package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class ChangeSuperPasswordCmd implements Serializable {
	public String deviceId;
	public String emailMd5;
	public String gpsHint;
	public String latitude;
	public String longitude;
	public String oldPasswordToken;
	public String passwordToken;
	public int radius;
	public String secureCookie;
	public String secureQAs;
	public String token;
	public long userId;
}
