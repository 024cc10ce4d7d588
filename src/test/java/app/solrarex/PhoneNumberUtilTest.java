package app.solrarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ws.cysano.im.ui.login_registe.Accounts;

/** The rules that bring a dialled or stored number to one form, as calls, texts and contacts compare them. */
@RunWith(RobolectricTestRunner.class)
public class PhoneNumberUtilTest {

    @Test
    public void numbersWrittenDifferentlyCompareAsTheSameNumber() {
        Accounts.freshApp();
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("12025550123", PhoneNumberUtil.normalizePhoneNumber("+1 (202) 555-0123"));
        assertTrue(PhoneNumberUtil.isSameNumber("+1 202-555-0123", "1 (202) 555 0123", context));
        assertFalse(PhoneNumberUtil.isSameNumber("+1 202-555-0123", "+1 202-555-0124", context));
        assertEquals("95555", PhoneNumberUtil.normalizePhoneNumber("95-555"));
        assertTrue(PhoneNumberUtil.isShortNumber("1234") && !PhoneNumberUtil.isShortNumber("1234567"));
        assertEquals("", PhoneNumberUtil.normalizePhoneNumber("call me"));
        assertEquals("+8613800000000", PhoneNumberUtil.filterDialableChars("+86 138-0000-0000"));
        assertEquals("2025550123", PhoneNumberUtil.removeCountryCodePrefix("12025550123", (short) 1));
        assertEquals("1", PhoneNumberUtil.getCountryCodeOf("12025550123"));
    }
}
