package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class PSTNPhoneNumber implements Serializable {
	public short countryCode;
	public int destCode;
	public int enum_pstn_phone_type;
	public int remainNum;
	public String fullNumber;
}
