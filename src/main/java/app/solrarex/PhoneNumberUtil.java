/*
 * Static helpers that clean, classify, complete and format phone numbers. Most of them first
 * reduce input to digits with keepDigitsOnly and treat 4 to 6 digits as a short number. They then
 * ask PhoneNumberHelper.parseCountryCode for a country code and, if it finds none, try Jucore's
 * IsValidNumber under a fixed list of codes, counting errCode 0 as valid. Some paths fall back
 * further to PhoneNumberFormatUtil, to Google's libphonenumber, or to the device's network country
 * from PhoneSmsUtil.
 */
package app.solrarex;

import android.content.Context;
import app.callforward.PhoneNumberHelper;

import java.util.ArrayList;

import app.util.TelviVexUtil;
import app.util.PhoneSmsUtil;
import app.util.StringHelper;
import app.util.PhoneUtils;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IsValidNumberReturnValue;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.KexinApp;

import app.resources.ResourceIds3;

import app.core2.AppSession;

import phone.number.PhoneNumberFormatUtil;

public abstract class PhoneNumberUtil {

    /**
     * filter the private phone list by the country code
     */
    public static ArrayList filterByCountryCode(int countryCode, java.util.List list) {
        // A new list is returned on every path, in input order. Each element is cast to PhoneBean,
        // so an element of any other type throws ClassCastException.
        ArrayList newList = new ArrayList();
        if (list == null || list.isEmpty()) {
            return newList;
        }
        for (Object obj : list) {
            PhoneBean phone = (PhoneBean) obj;
            if (phone.countryCode == countryCode) {
                newList.add(phone);
            }
        }
        return newList;
    }

    /**
     * get the localized country name
     */
    public static int getCountryNameRes(int countryCode) {
        // Codes not handled below, for example 33, keep this US default.
        int nameId = ResourceIds3.countryNameUs;
        switch (countryCode) {
            case 1:
                nameId = ResourceIds3.countryNameUs;
                break;
            case 31:
                nameId = ResourceIds3.countryNameNetherlands;
                break;
            case 32:
                nameId = ResourceIds3.countryNameBelgium;
                break;
            case 34:
                nameId = ResourceIds3.countryNameSpain;
                break;
            case 44:
                nameId = ResourceIds3.countryNameUk;
                break;
            case 46:
                nameId = ResourceIds3.countryNameSweden;
                break;
            case 52:
                nameId = ResourceIds3.countryNameMexico;
                break;
            case 7:
                nameId = ResourceIds3.countryNameRussia;
                break;
            case 86:
                nameId = ResourceIds3.countryNameChina;
                break;
        }
        return nameId;
    }

    /**
     * convert to the phone number format.
     * <p/>
     * support the local number, short number, and international number strictly.
     */
    public static String normalizePhoneNumber(String phoneNumber) {
        if (StringHelper.isEmpty(phoneNumber)) {
            return "";
        }
        // For example "(415) 555-0100" becomes "4155550100"; a result of 4 to 6 digits is then
        // returned as is, with no country code.
        phoneNumber = keepDigitsOnly(phoneNumber);
        if (StringHelper.isEmpty(phoneNumber)) {
            return "";
        }
        if (isShortNumber(phoneNumber)) {
            return phoneNumber;
        }
        // A non-null helper result replaces the number entirely and is returned without further
        // checks.
        String fullNumber = new PhoneNumberHelper().getDigitsNumber(phoneNumber);
        // The parser is tried under 1, 44 and 86 in that order, with the number unchanged. The
        // first acceptance prepends that code, so a number valid under more than one code gets
        // "1".
        if (fullNumber == null) {
            IsValidNumberReturnValue value;
            value = Jucore.getInstance().getPhoneNumberParser().IsValidNumber((short) 1, phoneNumber);
            if (value != null && value.errCode == 0) {
                return "1" + phoneNumber;
            }
            value = Jucore.getInstance().getPhoneNumberParser().IsValidNumber((short) 44, phoneNumber);
            if (value != null && value.errCode == 0) {
                return "44" + phoneNumber;
            }
            value = Jucore.getInstance().getPhoneNumberParser().IsValidNumber((short) 86, phoneNumber);
            if (value != null && value.errCode == 0) {
                return "86" + phoneNumber;
            }
            // This last step is skipped when the digits already look like 86 plus 11 digits or 1
            // plus 10 digits. The network country's code is prepended only for a matching length,
            // e.g. country "44" with 10 digits gives "44" plus the number. Any other case returns
            // the digits bare.
            if (!(phoneNumber.indexOf("86") == 0 && phoneNumber.length() == 13) &&
                    !(phoneNumber.indexOf("1") == 0 && phoneNumber.length() == 11)) {

                String country = PhoneSmsUtil.getNetworkCountry(AppSession.getInstance().getContext()).phoneCode;
                if (!StringHelper.isEmpty(country)) {
                    if ("86".equals(country) && phoneNumber.length() == 11) {
                        phoneNumber = "86" + phoneNumber;
                    } else if ("1".equals(country) && phoneNumber.length() == 10) {
                        phoneNumber = "1" + phoneNumber;
                    } else if ("44".equals(country) && phoneNumber.length() == 10) {
                        phoneNumber = "44" + phoneNumber;
                    }
                }
            }
        } else {
            phoneNumber = fullNumber;
        }
        return phoneNumber;
    }

    /**
     * convert to the phone number format.
     *
     * support the local number, short number, and international number loosely.
     */
    public static String normalizePhoneNumberLoose(String phoneNumber) {
        if (StringHelper.isEmpty(phoneNumber)) {
            return "";
        }
        phoneNumber = keepDigitsOnly(phoneNumber);
        if (StringHelper.isEmpty(phoneNumber)) {
            return "";
        }
        if (isShortNumber(phoneNumber)) {
            return phoneNumber;
        }
        String fullNumber = new PhoneNumberHelper().getDigitsNumber(phoneNumber);
        if (fullNumber == null) {
            // get country
            short[] countryCodes = new short[]{1, 86, 44};
            // Unlike normalizePhoneNumber, each code's own prefix is stripped first and the check
            // uses PhoneNumberFormatUtil. So an input already starting with 44 comes back as 44
            // plus the stripped rest. Codes are tried in the order 1, 86, 44.
            for (int i = 0; i < countryCodes.length; i++) {
                short countryCode = countryCodes[i];
                String number = removeCountryCodePrefix(phoneNumber, countryCode);
                if (PhoneNumberFormatUtil.isValidNumber(number, String.valueOf(countryCode))) {
                    return countryCode + number;
                }
            }
            if (!(phoneNumber.indexOf("86") == 0 && phoneNumber.length() == 13) &&
                    !(phoneNumber.indexOf("1") == 0 && phoneNumber.length() == 11) &&
                    phoneNumber.indexOf("44") == 0) {

            }
        } else {
            phoneNumber = fullNumber;
        }

        // With no helper result and no validating code, this is just the digits-only input.
        return phoneNumber;

    }

    public static String formatPhoneNumber(String number) {
        if (StringHelper.isEmpty(number)) {
            return "";
        }
        number = keepDigitsOnly(number);
        if (StringHelper.isEmpty(number)) {
            return "";
        }

        String ret = null;
        // A code found by the helper picks the display format. If it finds none, or
        // formatPhoneDisplay returns null, the fixed rules below apply.
        String code = new PhoneNumberHelper().parseCountryCode(number);
        if (!StringHelper.isEmpty(code)) {
            // The code is reduced to digits before parsing, so a form like "+44" becomes 44.
            int codeValue = Integer.parseInt(keepDigitsOnly(code));
            ret = PhoneUtils.formatPhoneDisplay(number, codeValue);
        }

        if (ret == null) {
            if (number.indexOf("1") == 0) {
                if (number.length() == 11) {
                    // 11 digits after a leading 1 become "(AAA)BBB-CCCC", with no space after the
                    // bracket: "14155550100" gives "(415)555-0100". Other lengths that start with
                    // 1 stay bare.
                    ret = new StringBuffer().append("(").append(number.substring(1, 4)).append(")")
                            .append(number.substring(4, 7)).append("-").append(number.substring(7)).toString();
                } else {
                    ret = number;
                }
            } else if (number.indexOf("86") == 0) {
                // This is checked only after the "1" rule, so it covers numbers of any length that
                // start with 86, e.g. "8610" gives "+86 10".
                ret = "+86 " + number.substring(2);
            } else {
                ret = PhoneNumberFormatUtil.formatInternational(number);
            }
        }

        return ret;
    }

    /**
     * parse the phone number to get the country code.
     */
    public static String getCountryCodeOf(String number) {
        // The helper sees the raw input, while the fallback loop below works on its digits only.
        String ret = new PhoneNumberHelper().parseCountryCode(number);
        if (StringHelper.isEmpty(ret)) {
            short[] countryCodes = new short[]{1, 86, 44};
            String digitsNumber = keepDigitsOnly(number);
            for (int i = 0; i < countryCodes.length; i++) {
                // Codes are tried in the order 1, 86, 44, and the first code whose stripped number
                // validates wins.
                short code = countryCodes[i];
                number = removeCountryCodePrefix(digitsNumber, code);
                if (PhoneNumberFormatUtil.isValidNumber(number, String.valueOf(code))) {
                    ret = String.valueOf(code);
                    break;
                }
            }
        }
        // The network country is consulted only when ret is still null; an empty string from the
        // helper with no loop match is returned as is.
        if (ret == null) {
            ret = PhoneSmsUtil.getNetworkCountry(AppSession.getInstance().getContext()).phoneCode;
        }
        return ret;
    }

    /**
     * @param number the phone number to be parsed
     * @return true if the phone number is loosely judged valid
     */
    public static boolean isPossibleNumber(String number) {
        if (StringHelper.isEmpty(number)) {
            return false;
        }
        // This is tested on the raw input before digit cleaning, so any text that starts with 0
        // counts as possible.
        if (number.startsWith("0")) {
            return true;
        }

        number = keepDigitsOnly(number);

        String code = new PhoneNumberHelper().parseCountryCode(number);
        // Without a helper code, only 1 and 86 are tried; with a helper code, only those same two
        // codes are accepted.
        if (StringHelper.isEmpty(code)) {

            // Parser attempts use the digits unchanged, with no prefix removal.
            IsValidNumberReturnValue value = Jucore.getInstance().getPhoneNumberParser().IsValidNumber((short) 1, number);
            if (value != null && value.errCode == 0) {
                return true;
            }
            value = Jucore.getInstance().getPhoneNumberParser().IsValidNumber((short) 86, number);
            if (value != null && value.errCode == 0) {
                return true;
            }
            return false;
        } else {
            if ("1".equals(code) || "86".equals(code)) {
                return true;
            }
            return false;
        }
    }

    /**
     * judge whether the phone number belongs to *US* or *CN* strictly according to the format
     */
    public static boolean isChinaOrUsNumber(String number) {
        if (StringHelper.isEmpty(number)) {
            return false;
        }
        number = keepDigitsOnly(number);
        // Numbers of 4 to 6 digits count as China or US without further checks.
        if (isShortNumber(number)) {
            return true;
        }
        String code = new PhoneNumberHelper().parseCountryCode(number);

        if (StringHelper.isEmpty(code)) {

            IsValidNumberReturnValue value = Jucore.getInstance().getPhoneNumberParser().IsValidNumber((short) 1, number);
            if (value != null && value.errCode == 0) {
                return true;
            }
            value = Jucore.getInstance().getPhoneNumberParser().IsValidNumber((short) 86, number);
            if (value != null && value.errCode == 0) {
                return true;
            }
            int countryCode;
            // Only numbers under 4 digits can reach the else branch, because 4 to 6 digits already
            // returned as short above.
            if (number.length() > 6) {
                countryCode = PhoneNumberFormatUtil.getCountryCodeStrict(number);
                if (1 == countryCode || 86 == countryCode) {
                    return true;
                }
                return false;
            } else {
                return false;
            }
        } else {
            if ("1".equals(code) || "86".equals(code)) {
                return true;
            }
            return false;
        }
    }

    /**
     * judge the phone number whether belongs to *CN* strictly according to the format
     */
    public static boolean isChinaNumber(String number) {
        if (StringHelper.isEmpty(number)) {
            return false;
        }

        number = keepDigitsOnly(number);

        String ret = new PhoneNumberHelper().parseCountryCode(number);

        // There is no short-number shortcut here, so a 5-digit code is judged by the parser under
        // 86 alone.
        if (StringHelper.isEmpty(ret)) {
            IsValidNumberReturnValue value;
            value = Jucore.getInstance().getPhoneNumberParser().IsValidNumber((short) 86, number);
            if (value != null && value.errCode == 0) {
                return true;
            }
            return false;
        } else {
            if ("86".equals(ret)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * judge the phone number belongs to domestic number
     *
     * @param number      the number to be parsed
     * @param countryCode the host number
     * @return true if belongs to domestic number
     */
    public static boolean isSameCountry(String number, short countryCode) {
        // Hosts 1 and 86 share one check, so a US number counts as domestic for a China host, and
        // the reverse.
        if (countryCode == 1 || countryCode == 86) {
            return isChinaOrUsNumber(number);
        } else {
            if (StringHelper.isEmpty(number)) {
                return false;
            }

            number = keepDigitsOnly(number);

            if (isShortNumber(number)) {
                return true;
            }

            // The host code's prefix is removed before the parser is asked; e.g. host 44 with "44"
            // plus a valid local number yields code "44" and true.
            String localNumber = removeCountryCodePrefix(number, countryCode);

            String code;

            IsValidNumberReturnValue value = Jucore.getInstance().getPhoneNumberParser().IsValidNumber((short) countryCode, localNumber);
            if (value != null && value.errCode == 0) {
                code = countryCode + "";
            } else {
                code = null;
            }

            if (StringHelper.isEmpty(code)) {
                // getCountryCodeOf can answer with the network country, so a number that no check
                // recognises may still match the host through it.
                code = getCountryCodeOf(number);
            }

            if (StringHelper.isEmpty(code)) {
                // Reached only when every lookup gave nothing.
                return isValidNumberForCountry(number, countryCode);
            } else if (code.equals(String.valueOf(countryCode))) {
                return true;
            } else {
                return false;
            }

        }
    }

    /**
     * judge the phone number is valid for the country code strictly according to the format
     *
     * @param number      the phone number to be parsed
     * @param countryCode the host number
     * @return true if the phone number is valid for the country code
     */
    public static boolean isValidNumberForCountry(String number, short countryCode) {
        // The prefix is stripped from the text as given, without digit cleaning.
        number = removeCountryCodePrefix(number, countryCode);

        IsValidNumberReturnValue value = Jucore.getInstance().getPhoneNumberParser().IsValidNumber((short) countryCode, number);
        if (value != null && value.errCode == 0) {
            return true;
        } else {
            // As a fallback, libphonenumber parses the number with the ISO region from
            // TelviVexUtil; any exception, such as a parse failure, yields false.
            try {
                String countryIsoCode = TelviVexUtil.getCountryIsoCode(countryCode);
                com.google.i18n.phonenumbers.PhoneNumberUtil phoneUtil = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();

                return phoneUtil.isValidNumber(phoneUtil.parse(number, countryIsoCode));
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

    }

    public static boolean isSpecialCountryCode(int countryCode) {
        if (countryCode == 44 || countryCode == 34) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * judge the phone number is valid strictly according to the format when the country code is unknown.
     *
     * @param number the phone number to be parsed
     * @return true if the phone number is valid
     */
    public static boolean isValidNumber(String number) {
        if (StringHelper.isEmpty(number)) {
            return false;
        }

        number = keepDigitsOnly(number);

        if (isShortNumber(number)) {
            return true;
        }

        String ret = new PhoneNumberHelper().parseCountryCode(number);
        // The eight codes are tried only when the helper finds no code; a code found by the helper
        // is accepted without any parser check.
        if (StringHelper.isEmpty(ret)) {
            // Each pass removes only its own code's prefix from the original number.
            short[] arr = new short[]{1, 86, 44, 34, 32, 31, 52, 46};
            for (short code : arr) {
                String localNumber = removeCountryCodePrefix(number, code);
                IsValidNumberReturnValue value;
                value = Jucore.getInstance().getPhoneNumberParser().IsValidNumber(code, localNumber);
                if (value != null && value.errCode == 0) {
                    return true;
                }
            }

        }
        // Here ret is empty whenever the loop ran without a match, so this gives false; a helper
        // code gives true.
        if (StringHelper.isEmpty(ret)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * judge the short phone number strictly according to the format
     *
     * @param number the number to be parsed
     * @return true if the phone number is valid
     */
    public static boolean isShortNumber(String number) {
        boolean ret = false;
        // Only digits are counted: "12-34" becomes "1234" and is short, while input with no digits
        // gives false.
        number = keepDigitsOnly(number);
        if (!StringHelper.isEmpty(number)) {
            int nLen = number.length();
            if (nLen >= 4 && nLen <= 6) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * judge the host number is supported in code version
     */
    public static boolean isSupportedCountryCode(int countryCode) {
        if (countryCode == 1 || countryCode == 86 || countryCode == 52) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isUsCountryCode(int countryCode) {
        if (countryCode == 1) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * strip the country code prefix(*86* or *1*) from the phone number
     */
    public static String stripCountryCode(String number) {
        if (StringHelper.isEmpty(number)) {
            return "";
        }
        // "86" is tested before "1", so "8612" loses two digits, and any other leading 1 is
        // dropped whatever the length; no digit cleaning is done.
        if (number.indexOf("86") == 0 && 2 <= number.length()) {
            return number.substring(2);
        } else if (number.indexOf("1") == 0 && 1 <= number.length()) {
            return number.substring(1);
        }
        return number;
    }

    /**
     * remove the country code prefix from the number
     */
    public static String removeCountryCodePrefix(String number, short countryCode) {
        String prefix;
        // The prefix is the code in decimal and is removed once, only at the start: ("1234", 1)
        // gives "234", and ("4420", 44) gives "20".
        if (countryCode == 1) {
            prefix = "1";
        } else {
            prefix = countryCode + "";
        }
        if (number.indexOf(prefix) == 0) {
            number = number.substring(prefix.length());
        }
        return number;
    }

    /**
     * reserve the number character and *+* char from a string
     */
    public static String filterDialableChars(String number) {
        if (StringHelper.isEmpty(number)) {
            return "";
        }
        char chArr[] = number.toCharArray();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < chArr.length; i++) {
            char ch = chArr[i];
            // A '+' is kept at any position, not just the first.
            if (Character.isDigit(ch) || '+' == ch) {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * reserve the number character from a string
     */
    public static String keepDigitsOnly(String number) {
        if (StringHelper.isEmpty(number)) {
            return "";
        }
        char chArr[] = number.toCharArray();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < chArr.length; i++) {
            char ch = chArr[i];
            // Character.isDigit also accepts non-ASCII Unicode digits, such as Arabic-Indic ones,
            // so they pass through too.
            if (Character.isDigit(ch)) {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /** The two numbers are the same once normalized. */
    public static boolean isSameNumber(String number1, String number2, Context context) {
        if (number1 == null || number2 == null) {
            return false;
        }
        // Both sides use the strict normalizer, so two inputs without any digits both become ""
        // and compare equal.
        return normalizePhoneNumber(number1).equals(normalizePhoneNumber(number2));
    }
}
