package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class PhoneNumber implements Serializable {
	public long areacode;
	public short countryCode;
	public byte localNumLen;
	public String wholePhoneNum;
}
