/*
 * Turns a typed number into a type-2, status-1 BlackListEntry owned by pnnum, or null when the
 * text is empty or fails validation. The country code comes from the Jucore parser, else from the
 * SIM country, and the code prefix, with or without +, is stripped before validation. Short
 * numbers skip validation and keep the raw text with code "1".
 */
package app.filter;

import app.blacklist.BlackListEntry;
import app.core2.AppSession;
import app.data.Country;
import app.util.PhoneSmsUtil;
import app.util.StringHelper;
import app.solrarex.PhoneNumberUtil;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IsValidNumberReturnValue;

public class PhoneNumberBuilder {


    public BlackListEntry createEntry(String item, String pnnum) {

        Country country = PhoneSmsUtil.getSimCountry(AppSession.getInstance().getContext());

        if (StringHelper.isEmpty(item)) {
            return null;
        }
        Short countryCode = Jucore.getInstance().getPhoneNumberParser().GetCountryCode(item);
        String countryCodeStr;
        // Only a positive parser result is used; otherwise the SIM country's phoneCode is parsed,
        // which throws NumberFormatException if it is not a number.
        if (countryCode > 0) {
            countryCodeStr = String.valueOf(countryCode);
        } else {
            countryCodeStr = country.phoneCode;
            countryCode = Short.parseShort(countryCodeStr);
        }

        // If number with country code, use this country code;
        // If number without country code, use country's default code.

        String numberOnly;

        // Number starts with the country code.
        if (item.startsWith(countryCodeStr)) {
            // E.g. with code 86, both 8612345 and +8612345 leave 12345; a local number whose
            // digits happen to begin with the code is stripped too.
            numberOnly = item.substring(countryCodeStr.length());
        } else if (item.startsWith("+" + countryCodeStr)) {
            numberOnly = item.substring(countryCodeStr.length() + 1);
        } else { // Assume to be a local number
            numberOnly = item;
        }

        String phoneNumber = item;

        // Checked on the original text, + included, before any validation.
        boolean isShortNumber = PhoneNumberUtil.isShortNumber(item);
        if (isShortNumber) {
            BlackListEntry entry = new BlackListEntry();
            entry.setPhoneNumber(pnnum);
            entry.setSpecifyCountryCode("1");
            entry.setSpecifyPhoneNumber(phoneNumber);
            entry.setSpecifyPhoneNumberName("");
            entry.setWhiteBlackListType(2);
            entry.setStatus(1);
            return entry;
        }

        IsValidNumberReturnValue numberCheckValue = Jucore.getInstance()
                .getPhoneNumberParser()
                .IsValidNumber(countryCode.shortValue(), numberOnly);
        // A null answer or a nonzero errCode rejects the number; otherwise it is stored as code
        // plus national digits, with no +.
        if (numberCheckValue == null || numberCheckValue.errCode != 0) {
            return null;
        } else {
            phoneNumber = countryCodeStr + numberOnly;
        }

        BlackListEntry entry = new BlackListEntry();
        entry.setPhoneNumber(pnnum);
        entry.setSpecifyCountryCode(countryCodeStr);
        entry.setSpecifyPhoneNumber(phoneNumber);
        entry.setSpecifyPhoneNumberName("");
        entry.setWhiteBlackListType(2);
        entry.setStatus(1);

        return entry;
    }
}
