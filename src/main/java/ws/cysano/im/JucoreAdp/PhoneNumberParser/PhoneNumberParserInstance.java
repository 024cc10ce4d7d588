package ws.cysano.im.JucoreAdp.PhoneNumberParser;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IsValidNumberReturnValue;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PhoneNumber;

/**
 * Phone-number parsing: country codes, validity and area codes, and whole numbers built from their parts.
 */
public class PhoneNumberParserInstance {

	public boolean CreatePhoneParser() {
		return Jucore.getInstance().getJucoreAdpApi().CreatePhoneParser();
	}

	public short GetCountryCode(String phoneNumber) {
		return Jucore.getInstance().getJucoreAdpApi().GetCountryCode(phoneNumber);
	}

	public IsValidNumberReturnValue IsValidNumber(short countryCode, String phoneNumber) {
		return Jucore.getInstance().getJucoreAdpApi().IsValidNumber(countryCode, phoneNumber);
	}

	public long[] IsValidMobileNumber(short countryCode, String phoneNumber) {
		return Jucore.getInstance().getJucoreAdpApi().IsValidMobileNumber(countryCode, phoneNumber);
	}

	public String BuildWholeNumber(String phoneNumber, PhoneNumber phoneNum, int format) {
		return Jucore.getInstance().getJucoreAdpApi().BuildWholeNumber(phoneNumber, phoneNum, format);
	}
}
