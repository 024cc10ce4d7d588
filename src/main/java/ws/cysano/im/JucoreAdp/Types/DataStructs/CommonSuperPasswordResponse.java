package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class CommonSuperPasswordResponse implements Serializable {
	public int errCode;
	public String errReason;
	public String gpsHint;
	public int lat;
	public int leftLockTime;
	public int leftTryTimes;
	public int lng;
	public String secureCookie;
	public String spaceUrl;
	public long userId;
}
