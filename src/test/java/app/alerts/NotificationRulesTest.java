package app.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import app.circle.Circle;
import app.db2.AppPreferences;
import app.db2.CircleDao;
import app.db2.FriendDao;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.login_registe.Accounts;

/**
 * The rules that decide whether a chat, call or group event notifies: per-friend and per-group
 * switches, manual and timed do-not-disturb (also across midnight), and the alert each one gets.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationUtil util = new NotificationUtil(context);

    @Before
    public void freshApp() {
        Accounts.freshApp();
    }

    @Test
    public void friendAndGroupSwitchesWinOverDoNotDisturb() {
        Friend friend = new Friend(501, 9501, "+14155550101", "Ann", 1);
        assertTrue(FriendDao.insertFriend(friend, context));
        String group = "7701";
        Circle circle = new Circle(CircleDao.insertCircle("team", 0, context), 7701, 9501, "team", 1, "");
        CircleDao.updateCircle(circle, context);

        // msgOn 0 follows the global switch: nothing blocks yet, manual do-not-disturb blocks
        assertTrue(util.needNotification("501", 2));
        util.setWuraoMode(0, true);
        assertFalse(util.needNotification("501", 2));
        assertFalse(util.needNotification(group, 4));

        // an explicit "on" beats do-not-disturb; "off" silences whatever the global state
        util.setMsgOn("501", 2, 1);
        util.setMsgOn(group, 4, 1);
        assertTrue(util.needNotification("501", 2));
        assertTrue(util.needNotification(group, 4));
        util.setWuraoMode(0, false);
        util.setMsgOn("501", 2, 2);
        util.setMsgOn("501", 3, 2);
        util.setMsgOn(group, 4, 2);
        assertFalse(util.needNotification("501", 2));
        assertFalse(util.needNotification("501", 3));
        assertFalse(util.needNotification(group, 4));
        // the missed-call alert rests on the incoming-call switch
        assertFalse(util.needNotification("501", 5));
    }

    @Test
    public void timedDoNotDisturbBlocksOnlyInsideItsWindowAcrossMidnight() {
        util.setWuraoMode(0, true);
        util.setWuraoMode(1, true);
        assertFalse("timed mode turns manual mode off",
                AppPreferences.getBoolean2("notification_settings_manualwurao_notification", context));

        // windows built around the current hour, so some cross midnight whatever the clock says
        util.setWuraoTimes(hourFromNow(-1), hourFromNow(1));
        assertFalse(util.needNotification("0", 0));
        util.setWuraoTimes(hourFromNow(-1), hourFromNow(-2)); // all day but the hour before the start
        assertFalse(util.needNotification("0", 0));
        util.setWuraoTimes(hourFromNow(1), hourFromNow(2));
        assertTrue(util.needNotification("0", 0));
        util.setWuraoTimes(hourFromNow(1), hourFromNow(-1)); // crosses midnight, leaves now out
        assertTrue(util.needNotification("0", 0));

        // a stored time that isn't a time falls back to the defaults
        util.setWuraoTimes("late", "");
        assertEquals("22:00", util.getWuraoStartTime());
        assertEquals("08:00", util.getWuraoEndTime());
        assertTrue(NotificationUtil.isTimeNotBefore("7:5", "07:05"));
        assertFalse(NotificationUtil.isTimeNotBefore("07:04", "07:05"));
    }

    @Test
    public void alertsComeFromTheFriendGroupOrPrivateContactWithTheGlobalVibrateSwitch() {
        Friend friend = new Friend(502, 9502, "+14155550102", "Bob", 1);
        FriendDao.insertFriend(friend, context);
        util.setMsgAlert("502", "content://tone/5", Friend.SETCUSTOM, 2);
        util.setMsgAlert("502", "content://ring/6", Friend.SETDEFAULT, 3);
        AppPreferences.putBoolean2("notification_settings_vibrate", false, context);

        NotifyRule rule = util.getNotificationSettings("502", 2);
        assertEquals("content://tone/5", rule.tickerText);
        assertNull("a default choice sends no custom ring", rule.pstnInviteText);
        assertFalse(rule.vibrate);
        assertNull(util.getNotificationSettings("503", 2));
        assertFalse(util.getNotificationSettings("", 6).vibrate);

        Circle circle = new Circle(CircleDao.insertCircle("club", 0, context), 7702, 9502, "club", 1, "");
        CircleDao.updateCircle(circle, context);
        util.setMsgAlert("7702", "content://tone/7", 1, 4);
        assertEquals("content://tone/7", util.getNotificationSettings("7702", 4).groupTickerText);
        util.setMsgAlert("7702", "content://tone/7", 0, 4);
        assertNull(util.getNotificationSettings("7702", 4).groupTickerText);

        // a private number's SMS text, turned off by its choice switch
        util.saveSetting("9502", "cm:private_sms_content", "New text");
        assertEquals("New text", util.getNotificationSettings("9502", 7).tickerText);
        util.saveSetting("9502", "cm:private_phone_sms_choice", "0");
        assertNull(util.getNotificationSettings("9502", 7).tickerText);
        util.saveSetting("9502", "cm:private_sms", "2");
        assertFalse(util.needNotification("9502", 7));
    }

    private static String hourFromNow(int hours) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, hours);
        return String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }
}
