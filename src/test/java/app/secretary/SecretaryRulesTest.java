package app.secretary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.callforward.PhoneNumberHelper;
import app.db2.AppPreferences;
import app.resources.ResourceIds3;
import ws.cysano.im.ui.login_registe.Accounts;

/**
 * The secretary's rules: the tips it posts once on their day or count, the notices it leaves in
 * its own chat, and the one-time notices after a call from an unknown number.
 */
@RunWith(RobolectricTestRunner.class)
public class SecretaryRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshApp() {
        Accounts.freshApp();
    }

    @Test
    public void tipsComeOnceOnTheirDayOrCount() {
        assertFalse("the first check only starts the clock", SecretaryAlarms.shouldVibrate(context));
        assertFalse("a second check the same day counts nothing", SecretaryAlarms.shouldVibrate(context));
        boolean[] days = new boolean[4];
        for (int i = 0; i < days.length; i++) {
            AppPreferences.putLong2("SecretaryLastTime4Vibrate", System.currentTimeMillis() - 25 * 3600 * 1000L, context);
            days[i] = SecretaryAlarms.shouldVibrate(context);
        }
        assertEquals("[false, false, true, false]", java.util.Arrays.toString(days));

        int shown = 0;
        for (int i = 1; i <= 12; i++) {
            if (SecretaryAlarms.shouldNotifyFriend(context)) {
                shown = i;
            }
        }
        assertEquals(10, shown);
        SecretaryAlarms.markSecurityLevelChange(context);
        for (int i = 0; i < 10; i++) {
            assertFalse(SecretaryAlarms.shouldNotifySendMessage(context));
        }
    }

    @Test
    public void noticesLandInTheSecretaryChat() {
        long id = SecretaryAlarms.postSecretaryMessage(context, 1);
        assertTrue(id > 0);
        MessageItem latest = app.db2.SecretaryDao.getLatestMessage(context);
        assertEquals(context.getString(ResourceIds3.secretary_first_day_notice), latest.content);
        assertEquals(-1, SecretaryAlarms.postSecretaryMessage(context, 999));
        assertTrue(SecretaryAlarms.postSecretaryMessage(context, 124) > id);
    }

    @Test
    public void anUnknownCallerGetsItsNoticesOnce() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        PhoneNumberHelper helper = new PhoneNumberHelper();
        helper.saveSecretaryRecord("14155550100", "4155550100", context);
        assertEquals("a voicemail notice and a block notice", 2, alarms.getScheduledAlarms().size());
        helper.saveSecretaryRecord("14155550100", "4155550100", context);
        assertEquals(2, alarms.getScheduledAlarms().size());
    }
}
