package ws.cysano.im.ui.notification_set;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ws.cysano.im.ui.login_registe.Accounts;

/** The notification settings are stored as they are switched and shown again when the screen is reopened. */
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
    }
}
