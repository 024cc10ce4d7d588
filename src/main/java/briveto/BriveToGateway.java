/*
 * Requests SMS gateways from the native core for a destination and own number pair, and tracks
 * state per pair in a static map. isFirstAttempt and resetGateway read and flip one Boolean per
 * pair, and resetGateway calls requestGateway when a flag turns from false to true. requestGateway
 * builds the destination country code, the digit-only destination and an ISO abbreviation from the
 * user's own number record, then calls GetSMSGatewayEx. Instances carry last query and send state,
 * which fetchGateway checks after handing the instance to BriveToTable.
 */
package briveto;

import app.core2.AppSession;
import app.db2.CallPlanDao;
import app.db2.BriveToTable;
import app.util.CMTracer;
import app.util.PhoneSmsUtil;
import app.util.StringHelper;
import app.data.Country;
import app.solrarex.PhoneNumberUtil;
import phone.number.PhoneNumberFormatUtil;

import java.util.HashMap;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;
import ws.cysano.im.ui.KexinApp;

/**
 * 虚拟号短信网关
 */
public class BriveToGateway {

    /**
     * Read by fetchGateway: a zero time or an empty number in any of these four fields makes it
     * request a gateway. Unlike the cache, these are per instance.
     */
    public long lastSentTime = 0;
    public String lastSentNumber = "";
    public long lastQueryTime = 0;
    public String lastQueryNumber = "";
    /**
     * Shared by all callers. Keys are keepDigitsOnly of to concatenated with from. Every value
     * stored by this class comes from Boolean.valueOf, so the unboxing reads here get a non-null
     * Boolean.
     */
    public static HashMap gatewayCache = new HashMap();

    /**
     * Returns false only when the pair already maps to false. An unseen pair is stored as true and
     * yields true, and a pair mapped to true yields true unchanged, so after one resetGateway on a
     * seen pair this returns false.
     */
    public static boolean isFirstAttempt(String to, String from) {
        to = PhoneNumberUtil.keepDigitsOnly(to + from);
        boolean bool = true;
        if(gatewayCache.containsKey(to)) {
            Boolean cached = (Boolean)gatewayCache.get(to);
            if(cached) {
                bool = true;
            } else {
                bool = false;
            }

        } else {
            gatewayCache.put(to, Boolean.valueOf(true));
        }
        return bool;
    }

    public static void requestGateway(String to, String from) {
        CMTracer.info("BriveToGateway", (new StringBuilder()).append("getBriveToGatewayEx ").append(to).append(" myphonenumber = ").append(from).toString());
        int countryCode = 1;

        // Looks up the current user's record for the own number; without one, no request is made.
        PrivatePhoneItemOfMine privatePhoneItem = CallPlanDao.getPhoneBean(String.valueOf(AppSession.getInstance().getCurrentUserId()), from);

        if(privatePhoneItem == null) {
            return;
        }
        int countryId;
        String countryAbbr;
        // With a valid own country code, the destination code is detected from its digits and
        // falls back to the own code when detection gives 0. For example, own code 44 with an
        // undetected destination gives 44. If extraction leaves no digits, the raw destination is
        // used.
        if (PhoneNumberFormatUtil.isCountryCodeValid(privatePhoneItem.countryCode)) {
            countryId = privatePhoneItem.countryCode;
            String toDigits = PhoneNumberUtil.keepDigitsOnly(to);
            toDigits = StringHelper.isEmpty(toDigits) ? to : toDigits;
            int toCountryCode = PhoneNumberFormatUtil.getCountryCode(toDigits);
            if (toCountryCode == 0) {
                toCountryCode = countryId;
            }
            Country country = PhoneSmsUtil.findCountryById(KexinApp.getInstance().getApplicationContext(), countryId);
            // An id missing from the country table yields an empty abbreviation.
            countryAbbr = country != null ? country.domainName : "";
            CMTracer.info("BriveToGateway", (new StringBuilder()).append("MC iso = ").append(countryAbbr).append(" countryCode = ").append(countryId).append(
                    " ps = ").append(privatePhoneItem.packageServiceId).append(" tp = ").append(toDigits).append(" tcc = ").append(toCountryCode).
                    append(" providerId = ").append(privatePhoneItem.providerId).append(" areaCode = ").append(privatePhoneItem.areaCode).append(" ").
                    toString());
            countryCode = toCountryCode;
            to = toDigits;

        } else {
            // Here the destination code stays 1 unless a code string is found and parses; a parse
            // failure is logged and 1 is kept.
            String toDigits = PhoneNumberUtil.keepDigitsOnly(to);
            String codeAsString = PhoneNumberUtil.getCountryCodeOf(toDigits);
            if (!StringHelper.isEmpty(codeAsString)) {
                try {
                    countryCode = Integer.parseInt(codeAsString);
                } catch (Exception e) {
                    // debug trace
                    CMTracer.info("BriveToGateway", "targetCountryCode Exception "
                            + e.getLocalizedMessage());
                }
            }
            countryId = privatePhoneItem.countryCode;
            // Own code 44 gives GB and any other code gives US; package id CM00001 overrides both
            // with CA.
            countryAbbr = 44 == countryId ? "GB" : "US";
            if ("CM00001".equals(privatePhoneItem.packageServiceId)) {
                countryAbbr = "CA";
            }

            CMTracer.info("BriveToGateway", "iso = " + countryAbbr + " countryCode = "
                    + countryId + " ps = " + privatePhoneItem.packageServiceId + " tp = " + toDigits
                    + " tcc = " + countryCode + " providerId = " + privatePhoneItem.providerId
                    + " areaCode = " + privatePhoneItem.areaCode + " ");
            to = toDigits;

        }

        // The destination's country code and the own record's country code go in as separate
        // arguments, next to the normalized destination.
        Jucore.getInstance().getBriveToInst().GetSMSGatewayEx(0, 100, countryCode, to, from,
                privatePhoneItem.countryCode, privatePhoneItem.providerId, privatePhoneItem.areaCode,
                privatePhoneItem.packageServiceId, countryAbbr);

    }

    /**
     * Flips the pair's flag. An unseen pair is stored as true with no request; true becomes false
     * with no request; false becomes true and triggers requestGateway. Trace: unseen, then true,
     * then false, then true plus a request.
     */
    public static void resetGateway(String to, String from) {
        String key = PhoneNumberUtil.keepDigitsOnly(to + from);

        if (gatewayCache.containsKey(key)) {
            Boolean cached = (Boolean) gatewayCache.get(key);
            gatewayCache.put(key, Boolean.valueOf(!cached));
            if (!cached) {
                CMTracer.info("BriveToGateway", "resetGateway size = " + gatewayCache.size());
                requestGateway(to, from);
            }
        } else {
            gatewayCache.put(key, Boolean.valueOf(true));
        }
    }

    /**
     * Empty numbers are skipped; otherwise this instance is passed to BriveToTable with the
     * number.
     */
    public void bindNumber(String number) {
        if (!StringHelper.isEmpty(number)) {
            BriveToTable.loadGateway(number, this);
        }
    }

    /**
     * Loads the stored gateway data and requests a new gateway when it is incomplete.
     */
    public void fetchGateway(String forwardingAddress, String originatingAddress, String phoneNumber) {
        if (!StringHelper.isEmpty(phoneNumber) && !StringHelper.isEmpty(forwardingAddress)) {
            BriveToTable.loadGatewayWithData(PhoneNumberUtil.keepDigitsOnly(phoneNumber), this,
                    PhoneNumberUtil.keepDigitsOnly(forwardingAddress));
        }

        // Runs after the load calls, so it sees whatever they left in the four fields. It also
        // runs when the load was skipped. phoneNumber goes in as the destination and
        // forwardingAddress as the own number.
        if (0 == lastQueryTime || StringHelper.isEmpty(lastQueryNumber)
                || 0 == lastSentTime || StringHelper.isEmpty(lastSentNumber)) {
            requestGateway(phoneNumber, forwardingAddress);
            CMTracer.info("BriveToGateway", "Get sms Gateway .phoneNumber = " + originatingAddress);
        }
    }

}
