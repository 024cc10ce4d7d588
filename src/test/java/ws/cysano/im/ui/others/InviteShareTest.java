package ws.cysano.im.ui.others;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ws.cysano.im.JucoreAdp.MessengerJobsTest.await;

import android.content.Intent;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.StartTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.R;
import ws.cysano.im.ui.MainActivity;

/**
 * The more tab's invite screen: its share row looks the device's invite link up and hands it to
 * the Facebook feed dialog (whose stand-in reports that Facebook can't be reached), closing its
 * loading dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.others"}) // a sandbox of its own
public class InviteShareTest {

    @Test
    public void theShareRowHandsTheInviteToTheFeedDialog() throws Exception {
        MainActivity main = MessengerJobsTest.start("pass1234");
        main.switchTabPage(4);
        StartTest.settle(main);
        main.findViewById(R.id.more_invite_layout).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        InviteFriendsActivity invite = Robolectric.buildActivity(InviteFriendsActivity.class, opened).setup().get();
        StartTest.settle(invite);
        for (int tap = 0; tap < 2; tap++) {
            SystemClock.sleep(2000); // apart, as taps that come too fast are dropped
            invite.findViewById(R.id.invite_share_layout).performClick();
            assertTrue(invite.progressDialog.isShowing());
            await(() -> !invite.progressDialog.isShowing());
        }
        assertFalse(invite.isFinishing());
    }
}
