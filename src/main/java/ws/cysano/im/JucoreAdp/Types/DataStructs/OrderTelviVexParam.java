package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class OrderTelviVexParam implements Serializable {
	public int areaCode;
	public int countryCode;
	public String displayName;
	public int payType;
	public int payYears;
	public String phoneNumber;
	public int phoneType;
	public int primaryFlag;
}
