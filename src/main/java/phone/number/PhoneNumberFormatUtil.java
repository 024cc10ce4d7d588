package phone.number;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import app.fenmenix.text.CallingPlans;
import app.util.CMTracer;
import app.util.PhoneSmsUtil;
import app.util.StringHelper;

import ws.cysano.im.ui.KexinApp;

public abstract class PhoneNumberFormatUtil {

    /**
     * Add '+' to head of no country code phone number
     */
    public static String addPlusPrefix(String num) {
        if (!StringHelper.isEmpty(num)) {
            if (!num.startsWith("+")) { // no country code, add '+'
                num = new StringBuffer("+").append(num).toString();
                return num;
            }
        }
        return num;
    }

    /**
     * Add '+' and the network country's code to a phone number without '+'
     *
     * @param numIn phone number
     * @return the prefixed number, or the input if it is empty or already starts with '+'
     */
    public static String addPlusPrefixWithCountryCode(String numIn) {
        if (!StringHelper.isEmpty(numIn)) {
            if (!numIn.startsWith("+")) { // no country code, add '+'
                numIn = new StringBuffer("+")
                        .append(PhoneSmsUtil.getNetworkCountry(KexinApp.getInstance()).phoneCode)
                        .append(numIn)
                        .toString();
                return numIn;
            }
        }
        return numIn;

    }

    /**
     * Joins c() and f() with '|'. Returns "" when neither parse attempt succeeds.
     */
    public static String formatNumberWithSeparator(String phoneNumber) {
        PhoneNumber ref = parseNumberAuto(phoneNumber);
        String format = "";
        if (ref != null) {
            format = ref.getCountryCode() + "|"
                    + ref.getNationalNumber();
        }
        return format;
    }

    /**
     * Same as formatNumberWithSeparator without the '|'. Returns "" when parsing fails.
     */
    public static String formatNumberNoSeparator(String phoneNumber) {
        PhoneNumber ref = parseNumberAuto(phoneNumber);
        String format = "";
        if (ref != null) {
            format = ref.getCountryCode()
                    + String.valueOf(ref.getNationalNumber());
        }
        return format;
    }

    /**
     * The code is prepended before '+' is added. A countryCode that already starts with '+' still
     * works because no second '+' is added. Only parse success is checked.
     */
    public static boolean isValidNumber(String phoneNumber, String countryCode) {
        String phoneNumber2 = countryCode + phoneNumber;
        PhoneNumber ref = parseWithPlus(phoneNumber2);
        if (ref == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the input unchanged when parsing or formatting fails.
     */
    public static String formatInternational(String phoneNumber) {
        String format = phoneNumber;
        PhoneNumber ref = parseNumberAuto(phoneNumber);
        if (ref != null) {
            PhoneNumberUtil.getInstance();

            try {
                format = new StringBuffer("+")
                        .append(ref.getCountryCode())
                        .append(" ")
                        .append(ref.getNationalNumber())
                        .toString();


            } catch (Exception e) {
                CMTracer.info("MCPhoneNumberUtils", e.getMessage());
                format = phoneNumber;
            }
        }
        return format;
    }

    /**
     * Returns 0 when both the '+' form and the network-country form fail to parse.
     */
    public static int getCountryCode(String number) {
        int countryCode = 0;
        PhoneNumber contactEntry = parsePhoneNumber(number);
        if(contactEntry != null){
            countryCode = contactEntry.getCountryCode();
        }
        return countryCode;
    }

    /**
     * Returns num unchanged when either string is empty or num does not start with prefix.
     */
    public static String stripPrefix(String num, String prefix) {
        // strip the prefix if the number starts with it
        if (!StringHelper.isEmpty(num) && !StringHelper.isEmpty(prefix)) {
            if (num.startsWith(prefix)) {
                try {
                    num = num.substring(prefix.length());
                } catch (Exception e) {
                }
            }
        }

        return num;
    }

    /**
     * Tries only the '+' form, with no network-country fallback, so a number without its country
     * code gives 0.
     */
    public static int getCountryCodeStrict(String phoneNumber) {
        int countryCode = 0;
        PhoneNumber contactEntry = parseWithPlus(phoneNumber);
        if (contactEntry != null){
            countryCode = contactEntry.getCountryCode();
        }
        return countryCode;
    }

    /**
     * Digits are read from fixed positions. Both "14155550100" and "4155550100" give 415.
     * Separators shift the positions, and a parse failure leaves 0.
     */
    public static int parseAreaCode(int ccc, String number) {
        int ear = 0;// area code of a country code 1 number, 0 otherwise
        if (StringHelper.isEmpty(number))
            return ear;
        if (1 == ccc && isLongEnough(number)) {
            try {
                if (number.startsWith(String.valueOf(ccc)))
                    ear = Integer.parseInt(number.substring(1, 4));// the 3 digits after the leading "1"
                else
                    ear = Integer.parseInt(number.substring(0, 3));// the first 3 digits
            } catch (Exception e) {

            }
        }
        return ear;
    }


    public static boolean isSpecialRegion(int countryCode) {
        return false;
    }

    public static boolean isCountryCodeValid(int countryCode) {
        return CallingPlans.containsCode(countryCode);
    }

    /**
     * Length is counted after trimming and includes '+' and separators. Fewer than 5 characters
     * gives false.
     */
    public static boolean isLongEnough(String phoneNumber) {
        if (StringHelper.isEmpty(phoneNumber))
            return false;
        // len: Including all characters such as +
        return phoneNumber.trim().length() < 5 ? false : true;
    }

    public static PhoneNumber parsePhoneNumber(String number) {
        return parseNumberAuto(number);
    }

    public static PhoneNumber parseWithCountryPrefix(String phoneNumber){
        return parseNumberRaw(addPlusPrefixWithCountryCode(phoneNumber));
    }

    public static PhoneNumber parseWithPlus(String phoneNumber){
        return parseNumberRaw(addPlusPrefix(phoneNumber));
    }

    /**
     * Empty input and parse exceptions both give null. Exceptions are logged, not thrown.
     */
    public static PhoneNumber parseNumberRaw(String num) {

        PhoneNumber ref = null;
        if (!StringHelper.isEmpty(num)) {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();

            try {
                ref = util.parse(num, "ZZ");
                return ref;
            } catch (Exception e) {
                CMTracer.info("MCPhoneNumberUtils", e.getMessage());
                return ref;
            }
        }
        return ref;

    }

    /**
     * The '+' form is tried first. For example, "4155550100" is attempted as "+4155550100" before
     * the network country's code is added; the network country's form is taken when the '+' form
     * gives no valid number and it does.
     */
    public static PhoneNumber parseNumberAuto(String phoneNumber){
        PhoneNumber ref = parseWithPlus(phoneNumber);
        if (ref == null) {
            return parseWithCountryPrefix(phoneNumber);
        } else if (!PhoneNumberUtil.getInstance().isValidNumber(ref)) {
            PhoneNumber local = parseWithCountryPrefix(phoneNumber);
            return local != null && PhoneNumberUtil.getInstance().isValidNumber(local) ? local : ref;
        } else {
            return ref;
        }
    }


    /**
     * The number as it is written within its own country (national format), for the given
     * country calling code; the input unchanged when it can't be parsed.
     */
    public static String formatNumber(String phoneNumber, String countryCode) {
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            String region = util.getRegionCodeForCountryCode(Integer.parseInt(countryCode));
            PhoneNumber ref = util.parse(phoneNumber, region);
            return util.format(ref, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
        } catch (Exception e) {
            return phoneNumber;
        }
    }

    /**
     * The caller number in the "country code|national number" form, e.g. "+14155550100" gives
     * "1|4155550100". A number that can't be parsed comes back unchanged.
     */
    public static String formatCallerPhone(String phoneNumber) {
        PhoneNumber ref = parseNumberAuto(phoneNumber);
        if (ref == null) {
            return phoneNumber;
        }
        return ref.getCountryCode() + "|" + ref.getNationalNumber();
    }

    /**
     * The national number alone, e.g. "+14155550100" gives "4155550100"; the input unchanged when
     * it can't be parsed.
     */
    public static String getNationalNumber(String phoneNumber) {
        PhoneNumber ref = parseNumberAuto(phoneNumber);
        return ref == null ? phoneNumber : String.valueOf(ref.getNationalNumber());
    }
}
