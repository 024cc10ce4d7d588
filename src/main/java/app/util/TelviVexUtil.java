/*
 * Phone number helpers. extractDigits normalises input for the comparison and building methods.
 * The country code comes from the "phoneCode" preference, falling back to the current profile's
 * address country. Other helpers map numeric country codes to ISO codes, strip a country prefix,
 * and pick which private-number screen to open from the user's stored numbers.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.core2.AppSession;
import app.data.Country;
import app.db2.AppPreferences;
import app.db2.CallPlanDao;
import app.profile.UserProfile;

import java.util.ArrayList;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.PhoneNumberParser.PhoneNumberParserInstance;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IsValidNumberReturnValue;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PhoneNumber;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberDetailsActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;

public abstract class TelviVexUtil {

	/**
	 * method that will extract digits from string and neglect characters,
	 * stopping at a pause or extension marker (p, P, *, x, X)
	 * 
	 * @param enterNumber
	 *            string needs to be manipulated
	 * @return string with removed character
	 */
	public static String extractDigits(String enterNumber) {
		// Null, empty and whitespace-only input all give "" without scanning.
		if (StringHelper.isEmpty(enterNumber))
			return "";
		if (StringHelper.isEmpty(enterNumber.trim()))
			return "";
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < enterNumber.length(); i++) {
			char temp = enterNumber.charAt(i);
			// Everything after the first pause or extension marker is ignored, e.g. "+1 (555)
			// 123x45" becomes "1555123".
			if (temp == 'p' || temp == 'P' || temp == '*' || temp == 'x'
					|| temp == 'X')
				break;
			// 48..57 are the ASCII codes of '0'..'9', so signs, spaces and brackets are dropped.
			if ((temp >= 48) && (temp <= 57))
				buffer.append(temp);
		}
		return buffer.toString();
	}

	public static boolean isSameNumber(String num1, String num2, Context context) {
		if (num1 == null || num2 == null || context == null)
			return false;
		num1 = extractDigits(num1);
		num2 = extractDigits(num2);
		if (StringHelper.isEmpty(num1) || StringHelper.isEmpty(num2))
			return false;
		if (num1.equals(num2))
			return true;
		int num1Len = num1.length();
		int num2Len = num2.length();
		// Equal lengths with different digits cannot differ only by a country prefix.
		if (num1Len == num2Len)
			return false;

		String countryCode = getCountryCode(context);
		if (StringHelper.isEmpty(countryCode))
			return false;

		int codeLen = countryCode.length();

		// The longer number must be exactly the country code followed by the shorter one. Example:
		// code "44", "447700900123" and "7700900123" give a difference of 2, matching the code
		// length, so the result is true.
		int diff = Math.abs(num1Len - num2Len);

		if (codeLen != diff)
			return false;
		if (num1Len > num2Len) {
			if (!num1.startsWith(countryCode))
				return false;
			if (num1.endsWith(num2))
				return true;
		} else {
			if (!num2.startsWith(countryCode))
				return false;
			if (num2.endsWith(num1))
				return true;
		}
		return false;
	}

	/**
	 * Builds the whole number for a local number, based on the current
	 * user's own number and country code.
	 */
	public static String buildFullNumber(String localNumber,
			Jucore jucore, Context context) {
		if (StringHelper.isEmpty(localNumber) || jucore == null)
			return null;
		String num = extractDigits(localNumber);
		PhoneNumberParserInstance parser = jucore.getPhoneNumberParser();
		PhoneNumber phoneNum = new PhoneNumber();
		// The user's own mobile number is required as a reference; without a profile or mobile the
		// result is null.
		UserProfile profile = AppSession.getInstance().myProfile;
		if (profile == null || StringHelper.isEmpty(profile.mobile))
			return null;
		String mobile = profile.mobile;
		String countryCode = AppPreferences.getString2("phoneCode", context);
		// A stored preference code takes priority over the profile's country. Either one must be
		// numeric, or the parse throws NumberFormatException.
		if (StringHelper.isEmpty(countryCode))
			phoneNum.countryCode = (short) Integer.parseInt(profile.addressCountry.phoneCode);
		else {
			phoneNum.countryCode = Short.parseShort(countryCode);
		}
		phoneNum.localNumLen = (byte) mobile.length();
		IsValidNumberReturnValue value = parser.IsValidNumber(
				phoneNum.countryCode, mobile);
		// Null is returned when the parser reports an error or finds no area code for the user's
		// own mobile.
		if (value.errCode != 0 || value.areaCode == 0)
			return null;
		phoneNum.areacode = value.areaCode;
		// Country code digits followed by the mobile, e.g. 44 and "7700900123" give
		// "447700900123".
		phoneNum.wholePhoneNum = (int) phoneNum.countryCode + mobile;
		return parser.BuildWholeNumber(num, phoneNum, 1);

	}

	/**
	 * Opens the private number manager when the user has no private number,
	 * its details when there is one, and a picker otherwise.
	 */
	public static void openTelviVexScreen(Activity activity,
			boolean isFinish) {
		Intent intent = new Intent();
		ArrayList<PhoneBean> listPhonesDomestic;
		listPhonesDomestic = CallPlanDao.getPhoneList(String
				.valueOf(AppSession.getInstance().getCurrentUserId()),
				"query_text");
		// A null list from the DAO leaves the screen unchanged.
		if (listPhonesDomestic == null)
			return;

		if (listPhonesDomestic.isEmpty()) {
			intent.setClass(activity, PrivatePhoneNumberManagerActivity.class);
			activity.startActivity(intent);
			if (isFinish)
				activity.finish();
		} else if (listPhonesDomestic.size() == 1) {
			Intent intentPrivate = new Intent(activity,
					PrivatePhoneNumberDetailsActivity.class);
			PhoneBean b = listPhonesDomestic.get(0);
			intentPrivate.putExtra("phone_number", b.phoneNumber);
			activity.startActivity(intentPrivate);
			if (isFinish)
				activity.finish();
		} else {

			// With more than one number, the isFinish flag is passed on to the picker instead of
			// finishing here.
			DialogUtils.showPhoneNumberPicker(activity, listPhonesDomestic,
					isFinish);
		}
	}

	/**
	 * Nine codes are mapped directly. Any other code is looked up in the country data, and "" is
	 * returned when no country matches.
	 */
	public static String getCountryIsoCode(int countryCode) {
		if (countryCode == 86) {
			return "CN";
		} else if (countryCode == 1) {
			return "US";
		} else if (countryCode == 44) {
			return "UK";
		} else if (countryCode == 34) {
			return "ES";
		} else if (countryCode == 32) {
			return "BE";
		} else if (countryCode == 46) {
			return "SE";
		} else if (countryCode == 52) {
			return "MX";
		} else if (countryCode == 7) {
			return "RU";
		} else if (countryCode == 31) {
			return "NL";
		} else {
			Country country = PhoneSmsUtil.findCountryById(KexinApp.getInstance().getApplicationContext(),
							countryCode);
			return (country != null) ? country.domainName : "";
		}

	}

	/**
	 * The Throwable catch turns a missing session profile or address country into "". The result
	 * is never null.
	 */
	public static String getCountryCode(Context context) {
		String countryCode = AppPreferences.getString2("phoneCode", context);
		try {
			if (StringHelper.isEmpty(countryCode))
				countryCode = AppSession.getInstance().myProfile.addressCountry.phoneCode;
		} catch (Throwable e) {
			countryCode = "";
		}
		return (countryCode != null) ? countryCode : "";
	}

	/**
	 * Drops as many leading characters as the code has decimal digits, without comparing them. For
	 * example, 44 and "447700900123" give "7700900123". A code of 0, or a number no longer than
	 * the code, is returned unchanged.
	 */
	public static String stripCountryPrefix(String number, int countryCode) {
		if (StringHelper.isEmpty(number))
			return "";
		String code = "" + countryCode;
		if (countryCode == 0 || code.length() >= number.length())
			return number;
		return number.substring(code.length());
	}

}
