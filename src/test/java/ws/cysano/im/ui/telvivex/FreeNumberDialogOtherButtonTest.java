package ws.cysano.im.ui.telvivex;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ws.cysano.im.R;
import ws.cysano.im.ui.group.GroupScreensTest;

/** The free number dialog's other button (FreeNumberDialogTest): the calls tab with the number. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "app.subscription"}) // the dialog shows once: a sandbox of its own
public class FreeNumberDialogOtherButtonTest {

    @Test
    public void itsOtherButtonOpensTheCallsTabWithTheNumber() throws Exception {
        GroupScreensTest.tap(FreeNumberDialogTest.freeNumberDialog().findViewById(R.id.failureButton));
        Intent dial = GroupScreensTest.started(FreeNumberDialogTest.main, PrivateDialActivity.class);
        assertEquals(1, FreeNumberDialogTest.main.viewPager.getCurrentItem());
        assertEquals(FreeNumberDialogTest.number, dial.getStringExtra("localPhoneNumber"));
    }
}
