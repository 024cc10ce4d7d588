package ws.cysano.im.ui.notification_set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.alerts.NotificationUtil;
import resources.ViewIds;
import ws.cysano.im.ui.login_registe.Accounts;

/**
 * The notification settings are stored as they are switched, shown again when the screen is reopened and
 * obeyed by the code that notifies.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsSettingsTest {

    @Test
    public void switchedSettingsAreShownAgainOnReopening() {
        Accounts.freshApp();
        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        assertTrue(screen.vibrateCheckBox.isChecked());
        screen.vibrateCheckBox.performClick();
        screen.manualCheckBox.performClick();
        screen.timerCheckBox.performClick();
        assertFalse(screen.manualCheckBox.isChecked());

        NotificationsActivity again = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        assertFalse(again.vibrateCheckBox.isChecked());
        assertTrue(again.timerCheckBox.isChecked());
        assertFalse(again.manualCheckBox.isChecked());

        // manual do-not-disturb, switched on, silences a chat; the duration row opens its screen
        again.manualCheckBox.performClick();
        assertFalse(new NotificationUtil(again).needNotification("0", 0));
        again.findViewById(ViewIds.disturbDurationRow).performClick();
        assertEquals(DisturbDurationActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        again.findViewById(ViewIds.backButton).performClick();
        assertTrue(again.isFinishing());
    }
}
