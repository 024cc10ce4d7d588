package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class PrivatePhoneInfoCanApply {
	public int areaCode;
	public int category;
	public String cityName;
	public String codeValue;
	public int countryCode;
	public String displayName;
	public boolean isPrettyNumber;
	public boolean isPrimary;
	public String isoCountryName;
	public String packageServiceId;
	public String phoneNumber;
	public int phoneType;
	public boolean prettyNumber;
	public boolean primaryFlag;
	public int providerId;
	public boolean special;
	public boolean specialNumber;
	public String userDisplayName;
}
