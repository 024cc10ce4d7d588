package ws.cysano.im.ui.telvivex;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import records.EmptyTimedRecord;
import start.StartTest;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest.Peer;
import ws.cysano.im.R;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.call.CallHistoryTest;
import ws.cysano.im.ui.others.advancedversion.cloud.AdvancedVersionCloudPremiumActivity;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;

/** The calls tab's badge counts the calls that nobody answered, whatever a pay screen was opened for. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.telvivex", "pstn.call", "adapters"}) // a sandbox of its own
public class MissedCallBadgeTest {

    @Test
    public void aCallHungUpWhileRingingIsCountedAndAPayScreenLeavesTheCount() throws Exception {
        MainActivity main = (MainActivity) PrivateNumberJobsTest.next(MessengerJobsTest.register(MessengerJobsTest.start("pass1234"), "Alice", "pass1234"));
        Peer bob = MessengerJobsTest.befriend();
        PrivateNumberTextsTest.hold(bob, PrivateNumberTextsTest.BOBS);
        bob.await("OnOrderTelviVexResponse");
        PrivateNumberTextsTest.hold(Jucore.getInstance().getJucoreAdpApi(), PrivateNumberTextsTest.MINE);
        PrivateNumberCallsTest.numberManager(main);
        assertEquals("", callsBadge(main));

        // Bob calls Alice's number and hangs up while her app rings
        long session = bob.AllocMessageID();
        Activity ringing = PrivateNumberCallsTest.ring(bob, session);
        EmptyTimedRecord hangUp = new EmptyTimedRecord();
        hangUp.mode = 7;
        hangUp.start = session;
        PrivateNumberCallsTest.send(bob, 8, hangUp);
        MessengerJobsTest.await(ringing::isFinishing);
        assertEquals("1", callsBadge(main));

        // the premium screen's buy button opens the pay screen (which the store refuses, unpaid)
        main.switchTabPage(4);
        StartTest.settle(main);
        main.findViewById(R.id.more_premium_layout).performClick();
        Activity premium = Robolectric.buildActivity(AdvancedVersionCloudPremiumActivity.class, CallHistoryTest.started(AdvancedVersionCloudPremiumActivity.class)).setup().get();
        premium.findViewById(R.id.buyButton).performClick();
        Robolectric.buildActivity(AndroidPayMainActivity.class, CallHistoryTest.started(AndroidPayMainActivity.class)).setup();
        assertEquals("1", callsBadge(main));
    }

    /** The calls tab's badge, once the user taps that tab: empty while it is hidden. */
    private static String callsBadge(MainActivity main) throws Exception {
        main.mainGrid.performItemClick(main.mainGrid.getChildAt(1), 1, 1);
        StartTest.settle(main);
        TextView badge = main.mainGrid.getChildAt(1).findViewById(R.id.badge_textview);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }
}
