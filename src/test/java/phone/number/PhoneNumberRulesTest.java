package phone.number;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.callforward.PhoneNumberHelper;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PSTNPhoneNumber;
import ws.cysano.im.ui.login_registe.Accounts;

/**
 * The phone number rules the calls and private numbers rest on: country codes, the national and
 * area parts, the forms a number is sent in, and what counts as dialable.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneNumberRulesTest {

    @Before
    public void freshApp() {
        Accounts.freshApp();
    }

    @Test
    public void numbersSplitIntoCountryAndNationalParts() {
        assertEquals("1|4155550100", PhoneNumberFormatUtil.formatNumberWithSeparator("+1 415-555-0100"));
        assertEquals("8613800000000", PhoneNumberFormatUtil.formatNumberNoSeparator("+86 138 0000 0000"));
        assertEquals("+44 2079460000", PhoneNumberFormatUtil.formatInternational("+442079460000"));
        assertEquals("not a number", PhoneNumberFormatUtil.formatInternational("not a number"));
        assertEquals(86, PhoneNumberFormatUtil.getCountryCodeStrict("8613800000000"));
        assertEquals(0, PhoneNumberFormatUtil.getCountryCodeStrict("+"));
        assertEquals(415, PhoneNumberFormatUtil.parseAreaCode(1, "14155550100"));
        assertEquals(415, PhoneNumberFormatUtil.parseAreaCode(1, "4155550100"));
        assertEquals(0, PhoneNumberFormatUtil.parseAreaCode(44, "2079460000"));
        assertEquals("5550100", PhoneNumberFormatUtil.stripPrefix("4155550100", "415"));
        assertFalse(PhoneNumberFormatUtil.isLongEnough(" 1234 "));
    }

    @Test
    public void aNumberWithoutItsCountryTakesTheNetworkCountry() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("cn");
        assertEquals("+8613800000000", PhoneNumberFormatUtil.addPlusPrefixWithCountryCode("13800000000"));
        assertEquals("+13800000000", PhoneNumberFormatUtil.addPlusPrefixWithCountryCode("+13800000000"));
        assertEquals("86|13800000000", PhoneNumberFormatUtil.formatNumberWithSeparator("13800000000")); // a local number

        // not a valid number, so its country code is the network country's
        PSTNPhoneNumber pstn = new PhoneNumberHelper().toPstnNumber("86-1380", null);
        assertEquals("86", pstn.countryCode);
        assertEquals("1380", pstn.remainNum);
    }

    @Test
    public void callNumbersAreSplitIntoCountryAreaAndLocalParts() {
        PhoneNumberHelper helper = new PhoneNumberHelper();
        assertEquals("14155550100", helper.stripFormatting("+1 (415) 555-0100"));
        assertEquals("1415|5550100", helper.formatNumber("14155550100"));
        assertEquals("442079460000", helper.getDigitsNumber("442079460000"));
        assertNull("an invalid number of a special country", helper.formatNumber("4420794"));
        assertNull(helper.parseNumber(""));

        PSTNPhoneNumber pstn = helper.toPstnNumber("+1 (415) 555-0100", null);
        assertEquals("1", pstn.countryCode);
        assertEquals("4155550100", pstn.remainNum);
        assertEquals("13800000000", helper.buildPstnNumber("+86 13800000000", "86").remainNum);
        assertEquals("13800000000", helper.buildPstnNumber("+86 13800000000", null).remainNum);
        assertNull(helper.toPstnNumber("+1 23", null));

        assertTrue(helper.isValidNumber("+1 415 555 0100"));
        assertFalse(helper.isValidNumber("+1 555"));
        assertFalse(helper.hasDialableDigits("+-"));
    }
}
