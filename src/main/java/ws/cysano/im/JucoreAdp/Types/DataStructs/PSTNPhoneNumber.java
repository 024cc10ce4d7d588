package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class PSTNPhoneNumber implements Serializable {
	public String countryCode;
	public String destCode;
	public int enum_pstn_phone_type;
	public String remainNum;
	public String fullNumber;
}
