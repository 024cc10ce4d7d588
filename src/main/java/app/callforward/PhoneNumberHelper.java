/*
 * Parses digit strings into country code, area code and local number with the Jucore phone parser,
 * then turns them into display strings, digit strings or PSTNPhoneNumber structs. parseNumber is
 * the core step, and formatNumber, parseCountryCode, getDigitsNumber and toPstnNumber all build on
 * its result. Validation and prefix checks go to CallPlanDao, forwarding flags go to a fresh
 * TelviVexSync on each call, and saveSecretaryRecord records caller numbers in preferences. The
 * helper keeps no state of its own.
 */
package app.callforward;

import android.content.Context;

import app.db2.CallPlanDao;
import app.db2.AppPreferences;

import app.util.PhoneSmsUtil;
import app.util.StringHelper;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IsValidNumberReturnValue;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PSTNPhoneNumber;

import app.contact.ContactLookup;
import app.voice.VoiceMailUtils;
import app.secretary.SecretaryAlarms;
import app.core2.AppSession;
import app.solrarex.PhoneNumberUtil;
import phone.number.PhoneNumberFormatUtil;
import app.telvivex.TelviVexSync;

/**
 * helper for validate and parse phone number.
 */
public class PhoneNumberHelper {
    /**
     * Joins country and area code, then "|", then the local part or "" when there is none. For
     * example, parts 86, 10 and 12345678 give "8610|12345678". Yields null whenever parseNumber
     * does.
     */
    public String formatNumber(String rawNumber) {
        ParsedNumber phoneNumber = parseNumber(rawNumber);
        if (phoneNumber == null) {
            return null;
        }
        return phoneNumber.countryCode + phoneNumber.areaCode + "|" + (phoneNumber.localNumber == null ? "" : phoneNumber.localNumber);
    }

    /**
     * Expects rawNumber to start with the country code digits and no "+". Returns null for empty
     * input, for an unrecognised country code, or when the parser rejects the rest. Special
     * country codes go through IsValidNumber and all others through IsValidMobileNumber.
     * localNumber stays null when nothing follows the area code.
     */
    public ParsedNumber parseNumber(String rawNumber) {
        if (StringHelper.isEmpty(rawNumber)) {
            return null;
        }
        ParsedNumber phoneNumber = new ParsedNumber();
        /* call jucore to get country code */
        short countryCode = Jucore.getInstance().getPhoneNumberParser().GetCountryCode(rawNumber);
        // The parser reports an unrecognised country code as 0.
        if (countryCode == 0) {
            return null;
        }
        phoneNumber.countryCode = String.valueOf(countryCode);
        // Cuts as many leading characters as the decimal code has, so "8613800000000" with code 86
        // leaves "13800000000".
        String numNoCode = rawNumber.substring(phoneNumber.countryCode.length());
        if (PhoneNumberUtil.isSpecialCountryCode(Integer.valueOf(phoneNumber.countryCode))) {
            IsValidNumberReturnValue valid = Jucore.getInstance().getPhoneNumberParser()
                    .IsValidNumber(Short.valueOf(phoneNumber.countryCode), numNoCode);
            // Rejects a null reply as well as any nonzero error code.
            if (valid == null || valid.errCode != 0) {
                return null;
            }
            phoneNumber.areaCode = String.valueOf(valid.areaCode);
            // The area code is taken to be a prefix of numNoCode and is removed by the length of
            // its decimal form.
            String localNumber = numNoCode.substring(phoneNumber.areaCode.length());
            if (!StringHelper.isEmpty(localNumber)) {
                phoneNumber.localNumber = localNumber;
            } else {
                return phoneNumber;
            }
        } else {
            long[] arrays = Jucore.getInstance().getPhoneNumberParser().IsValidMobileNumber(countryCode, numNoCode);
            // Element 0 holds the error code and element 1 the area code.
            if (arrays[0] != 0) {
                return null;
            }
            phoneNumber.areaCode = String.valueOf((int) arrays[1]);
            String localNumber = numNoCode.substring(phoneNumber.areaCode.length());
            if (!StringHelper.isEmpty(localNumber)) {
                phoneNumber.localNumber = localNumber;
            } else {
                return phoneNumber;
            }
        }
        return phoneNumber;
    }

    public boolean isValidNumber(String phone) {
        if (StringHelper.isEmpty(phone)) {
            return false;
        }
        // The country code is extracted first because CallPlanDao validates the number against it.
        String countryCode = CallPlanDao.extractCountryCode(phone);
        return CallPlanDao.isValidPhoneNumber(countryCode, phone);
    }

    public short getCountryCode(String phone) {
        short countryCode = Jucore.getInstance().getPhoneNumberParser().GetCountryCode(phone);
        if (countryCode == 0) {
            countryCode = Jucore.getInstance().getPhoneNumberParser().GetCountryCode(phone);
        }
        // parser gave nothing: guess from the number's prefix, default 1
        if (countryCode == 0) {
            // An 11-digit number starting with "1" maps to 1, a number starting with "86" maps to
            // 86, and anything else falls back to 1.
            if (phone.startsWith("1") && phone.length() == 11) {
                countryCode = 1;
            } else if (phone.startsWith("86")) {
                countryCode = 86;
            } else {
                countryCode = 1;
            }
        }
        return countryCode;
    }

    public String parseCountryCode(String phoneNumber) {
        ParsedNumber numberObj = parseNumber(phoneNumber);
        if (numberObj == null) {
            return null;
        }
        return numberObj.countryCode;
    }

    public String getDigitsNumber(String phoneNumber) {
        ParsedNumber numberObj = parseNumber(phoneNumber);
        if (numberObj == null) {
            return null;
        }
        return numberObj.countryCode + numberObj.areaCode + (numberObj.localNumber == null ? "" : numberObj.localNumber);
    }

    public boolean hasDialableDigits(String phoneNumber) {
        // phoneNumber must not be null. Two characters or fewer never count as dialable, and
        // neither does a number for which CallPlanDao finds no country code.
        if (phoneNumber.length() <= 2) {
            return false;
        }
        String number4Jucore = CallPlanDao.extractCountryCode(phoneNumber);
        if (StringHelper.isEmpty(number4Jucore)) {
            return false;
        }
        return true;
    }

    public String stripFormatting(String phoneNumber) {
        if (StringHelper.isEmpty(phoneNumber)) {
            return "";
        }
        // Removes only these characters and keeps all others. For example, "+86 (10) 1234-5678"
        // becomes "861012345678".
        return phoneNumber
                .replace(" ", "")
                .replace("+", "")
                .replace("-", "")
                .replace("(", "")
                .replace(")", "")
                .replace("*", "")
                .replace("#", "")
                .replace("p", "")
                .replace("P","")
                ;
    }

    public PSTNPhoneNumber toPstnNumber(String phoneNumber, String phoneCountryCode) {
        String strippedNumber = stripFormatting(phoneNumber);
        // Fewer than five digits after stripping is treated as not a phone number.
        if (strippedNumber.length() < 5) {
            return null;
        }
        PSTNPhoneNumber number = new PSTNPhoneNumber();
        ParsedNumber parsedNumber = parseNumber(strippedNumber);
        // The country code comes from the argument first, then from the parse, then from the
        // network country of the session context. The network country is used when the parse fails
        // or gives an empty or "0" code.
        if (!StringHelper.isEmpty(phoneCountryCode)) {
            number.countryCode = phoneCountryCode;
        } else if (parsedNumber == null || StringHelper.isEmpty(parsedNumber.countryCode) || parsedNumber.countryCode.equals("0")) {
            number.countryCode = PhoneSmsUtil.getNetworkCountry(AppSession.getInstance().getContext()).phoneCode;
        } else {
            number.countryCode = parsedNumber.countryCode;
        }
        number.destCode = number.countryCode;
        if (parsedNumber == null || StringHelper.isEmpty(parsedNumber.areaCode)) {
            // Without a parsed area code, the remainder is the stripped number minus as many
            // leading characters as the country code has. For example, "12125550100" with "1"
            // gives "2125550100".
            number.remainNum = strippedNumber.substring(number.countryCode.length());
        } else {
            // With a parse, the remainder is area code plus local part. This is used even when an
            // explicit country code overrode the parsed one.
            number.remainNum = parsedNumber.areaCode + (parsedNumber.localNumber == null ? "" : parsedNumber.localNumber);
        }
        number.enum_pstn_phone_type = 2;
        return number;
    }

    /**
     * Works like toPstnNumber but skips parseNumber. The country code comes from the argument or
     * from PhoneNumberFormatUtil, and the remainder is always found by chopping that code's length
     * off the stripped number.
     */
    public PSTNPhoneNumber buildPstnNumber(String phoneNumber, String phoneCountryCode) {
        String strippedNumber = stripFormatting(phoneNumber);
        if (strippedNumber.length() < 5) {
            return null;
        }
        PSTNPhoneNumber number = new PSTNPhoneNumber();
        if (!StringHelper.isEmpty(phoneCountryCode)) {
            number.countryCode = phoneCountryCode;
        } else {
            number.countryCode = String.valueOf(PhoneNumberFormatUtil.getCountryCode(strippedNumber));
        }
        number.destCode = number.countryCode;
        number.remainNum = strippedNumber.substring(number.countryCode.length());
        number.enum_pstn_phone_type = 2;
        return number;
    }

    /**
     * Inner, non-static class, so instances belong to a PhoneNumberHelper. localNumber may be null
     * and areaCode may be unset.
     */
    public class ParsedNumber {
        public String countryCode;
        public String areaCode;
        public String localNumber;
    }

    /**
     * Each call builds a new TelviVexSync and forwards the arguments unchanged.
     */
    public boolean canForward(boolean silentFlag, boolean suspendFlag, String phoneNumber) {
        TelviVexSync telviVexSync = new TelviVexSync();
        return telviVexSync.setTelviVexFlag(silentFlag, suspendFlag, phoneNumber);
    }

    /**
     * A pushed PSTN call rings only for a user who holds a private number.
     */
    public boolean isAssignedToPsw(long userId) {
        // Looks up phone beans by the user id as a decimal string and is true when at least one
        // exists.
        return !CallPlanDao.getPhoneBeans(String.valueOf(userId)).isEmpty();
    }

    /**
     * A new TelviVexSync is made per call and the four flags and number are passed through.
     * batchUpdatePhones calls this after a successful send.
     */
    public boolean checkForwardSetting(boolean silentFlag, boolean suspendFlag, boolean callForwardFlag, boolean isRegisterToServer, String phoneNumber) {
        TelviVexSync telviVexSync = new TelviVexSync();
        return telviVexSync.sendTelviVexFlags(silentFlag, suspendFlag, callForwardFlag, isRegisterToServer, phoneNumber);
    }

    /**
     * Two independent checks, each of which schedules a notice at most once per caller number.
     * Seen numbers are appended to a preference string with no separator, and a number counts as
     * seen when it appears anywhere in that string.
     */
    public void saveSecretaryRecord(String wholePhoneNumber, String callerNumber, Context context) {
        VoiceMailUtils voicemailUtil = new VoiceMailUtils();
        String isLockStr;

        // A caller without voicemail enabled gets notice 111.
        if (!voicemailUtil.hasVoicemailEnabled(callerNumber)) {
            isLockStr = AppPreferences.getString2("SecretaryVoiceMailAfterImcomingCall", context);
            if (!isLockStr.contains(callerNumber)) {
                SecretaryAlarms.scheduleLockNotice(callerNumber, 111);
                AppPreferences.putString2("SecretaryVoiceMailAfterImcomingCall", isLockStr + callerNumber, context);
            }
        }

        // The contact check uses wholePhoneNumber, but the record key and notice use callerNumber.
        // Notice 112 applies when the number is not in contacts.
        if (!ContactLookup.existsInContacts(wholePhoneNumber)) {
            isLockStr = AppPreferences.getString2("SecretaryCallBlockAfterImcomingCall", context);
            if (!isLockStr.contains(callerNumber)) {
                SecretaryAlarms.scheduleLockNotice(callerNumber, 112);
                AppPreferences.putString2("SecretaryCallBlockAfterImcomingCall", isLockStr + callerNumber, context);
            }
        }
    }
}
