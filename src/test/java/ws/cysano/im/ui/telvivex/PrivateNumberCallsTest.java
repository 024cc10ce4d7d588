package ws.cysano.im.ui.telvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.util.Base64;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import app.alerts.ConfigManager;
import app.callforward.CallMessageEncoder;
import app.callforward.PhoneNumberHelper;
import app.calls.SortedEntry;
import app.core2.AppSession;
import app.db2.CallPlanDao;
import app.product.PremiumPlanUtil;
import app.solrarex.BriveToParser;
import records.CountedRecord;
import records.ExtendedRecord;
import records.MessageRecord;
import records.SmallRecord;
import records.WideExtendedRecord;
import records.WideRecord;
import start.StartTest;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest.Peer;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ApplyPSTNCallRequestParam;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ApplyPSTNCallRequestResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.R;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.telvivex.bean.HistoryBean;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.call.CallHistoryTest;

/**
 * Calls between two private numbers that the server serves: the app's user dials the peer's
 * number from the calls tab's dialer, the server's call gateway rings the peer, who answers; the
 * call connects, ends and is listed in the number's call history. The peer's call to the app's
 * number rings the app, is answered and listed too. While the user lets only the numbers she lists
 * call hers, the gateway refuses his call; once she blocks his number, it refuses his calls and texts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.telvivex", "pstn.call"}) // a sandbox of its own
public class PrivateNumberCallsTest {
    /** The server's call gateway, as its answer to ApplyPSTNCallRequest names it. */
    static final long GATEWAY = 98L;

    /** The record that a call message carries. */
    static byte[] info(IncomingMessage m) throws Exception {
        return Base64.decode(new JSONObject(new String(m.msg.pUTF8_Meta, StandardCharsets.UTF_8)).getString("info"), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /** A call message as a device sends it to the gateway. */
    static void send(Peer peer, int code, Object record) throws Exception {
        byte[] meta = new JSONObject().put("k1", code).put("info", new CallMessageEncoder().encode(record, 1L)).toString().getBytes(StandardCharsets.UTF_8);
        peer.SendMsgToUser(GATEWAY, 0, peer.AllocMessageID(), 50, 0, 0, null, meta.length, meta);
    }

    /** Bob asks to call Alice's number from his and sends the call request to the gateway named: its answer. */
    static SmallRecord call(Peer bob) throws Exception {
        ApplyPSTNCallRequestParam apply = new ApplyPSTNCallRequestParam();
        apply.callerPhoneNumber = new PhoneNumberHelper().buildPstnNumber(PrivateNumberTextsTest.BOBS, "1");
        apply.targetPhoneNumer = new PhoneNumberHelper().buildPstnNumber(PrivateNumberTextsTest.MINE, "1");
        bob.ApplyPSTNCallRequest(0L, 0, apply);
        ApplyPSTNCallRequestResponse applied = (ApplyPSTNCallRequestResponse) bob.await("OnApplyPSTNCallRequestResponse")[5];
        assertEquals(String.valueOf(GATEWAY), applied.pgsList.get(0).agentId);
        send(bob, 512, new MessageRecord());
        SmallRecord answer = new CallMessageEncoder().decodeCreateResponse(info(bob.received(50)));
        assertEquals(applied.transactionId, answer.end);
        return answer;
    }

    /** The number manager, opened from the more tab, once it keeps the server's list of the user's numbers; the tones play. */
    static Activity numberManager(MainActivity main) throws Exception {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.setMediaInfoProvider(tone -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        main.switchTabPage(4);
        StartTest.settle(main);
        main.findViewById(R.id.more_private_number_layout).performClick();
        Activity guide = PrivateNumberJobsTest.next(main);
        guide.findViewById(R.id.telviVexGetNowButton).performClick();
        Activity manager = PrivateNumberJobsTest.next(guide);
        String me = String.valueOf(AppSession.getInstance().getCurrentUserId());
        MessengerJobsTest.await(() -> CallPlanDao.getPhoneBean(me, PrivateNumberTextsTest.MINE) != null);
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the screens started so far
        }
        return manager;
    }

    /** Bob calls Alice's number in a session of his, the gateway letting him: her app's ringing screen. */
    static Activity ring(Peer bob, long session) throws Exception {
        assertEquals(0, call(bob).number);
        bob.CreateSession(session, null);
        WideRecord invite = new WideRecord();
        invite.first = session;
        invite.stamp = Long.parseLong(PrivateNumberTextsTest.MINE);
        send(bob, 8, invite);
        Activity ringing = Robolectric.buildActivity(PrivateReceiveCallActivity.class, CallHistoryTest.started(PrivateReceiveCallActivity.class)).setup().get();
        StartTest.settle(ringing);
        return ringing;
    }

    static void dial(PrivateDialActivity dial, String digits) {
        GridView keys = dial.findViewById(R.id.dialKeypadGrid);
        for (char c : digits.toCharArray()) {
            int position = c == '0' ? 10 : c - '1';
            keys.performItemClick(null, position, position);
        }
        dial.findViewById(R.id.dialCallButton).performClick();
    }

    @Test
    public void callsGoBothWaysAndAreListedAndAnUnlistedOrBlockedCallerIsRefused() throws Exception {
        MainActivity main = (MainActivity) PrivateNumberJobsTest.next(MessengerJobsTest.register(MessengerJobsTest.start("pass1234"), "Alice", "pass1234"));
        Peer bob = MessengerJobsTest.befriend();
        PrivateNumberTextsTest.hold(bob, PrivateNumberTextsTest.BOBS);
        bob.await("OnOrderTelviVexResponse");
        PrivateNumberTextsTest.hold(Jucore.getInstance().getJucoreAdpApi(), PrivateNumberTextsTest.MINE);
        Activity manager = numberManager(main);

        // the calls tab's dialer, with the user's number to call from
        main.switchTabPage(2);
        StartTest.settle(main);
        main.findViewById(R.id.bottomLayout).performClick();
        PrivateDialActivity dial = (PrivateDialActivity) PrivateNumberJobsTest.next(main);
        dial(dial, PrivateNumberTextsTest.BOBS.substring(1));
        ActivityController<PrivateCallActivity> call = Robolectric.buildActivity(PrivateCallActivity.class, shadowOf(dial).getNextStartedActivity()).setup();

        // the gateway rings Bob's number from Alice's
        WideExtendedRecord ring = new CallMessageEncoder().decodeWide(info(bob.received(252)));
        assertEquals(PrivateNumberTextsTest.BOBS, String.valueOf(ring.cursor));
        assertEquals(PrivateNumberTextsTest.MINE, String.valueOf(ring.stamp));

        // Bob joins the call's session and answers, as the app answers a call on its number
        bob.JoineSession(ring.start, null);
        ExtendedRecord answer = new ExtendedRecord();
        answer.kind = 4;
        answer.end = ring.start;
        send(bob, 8, answer);
        PrivateCallActivity screen = call.get();
        MessengerJobsTest.await(() -> screen.callStartTime != null);

        // Alice hangs up: Bob hears that the call ended, and it is listed as an outgoing call
        screen.findViewById(R.id.end_call_button).performClick();
        CountedRecord end = new CallMessageEncoder().decodeCallEnd(info(bob.received(50)));
        assertEquals(ring.start, end.start);
        MessengerJobsTest.await(screen::isFinishing);
        call.destroy();
        main.switchTabPage(2);
        StartTest.settle(main);
        ListView history = main.findViewById(R.id.historyListView);
        MessengerJobsTest.await(() -> history.getAdapter().getCount() > 0);
        HistoryBean listed = ((Friend) ((SortedEntry) history.getAdapter().getItem(0)).payload).historyBean;
        assertEquals(PrivateNumberTextsTest.BOBS, listed.countryCodeText);
        assertEquals(PrivateNumberTextsTest.MINE, listed.phoneNumber);
        assertEquals(3, listed.callCount); // an outgoing call that connected

        // Bob calls Alice's number: her app rings, she answers and hangs up, and it is listed
        long session = bob.AllocMessageID();
        Activity ringing = ring(bob, session);
        ringing.findViewById(R.id.answerButton).performClick();
        ActivityController<PrivateCallActivity> answering = Robolectric.buildActivity(PrivateCallActivity.class, shadowOf(ringing).getNextStartedActivity()).setup();
        PrivateCallActivity answered = answering.get();
        MessengerJobsTest.await(() -> answered.callStartTime != null);
        assertEquals(4, new CallMessageEncoder().decodeInvite(info(bob.received(50))).kind); // Bob hears the answer
        assertEquals(0, new CallMessageEncoder().decodeCallResponse(info(bob.received(50))).kindA);
        answered.findViewById(R.id.end_call_button).performClick(); // Alice hangs up: Bob hears it
        assertEquals(session, new CallMessageEncoder().decodeCallEnd(info(bob.received(50))).start);
        answering.destroy();
        main.switchTabPage(2);
        StartTest.settle(main);
        listed = ((Friend) ((SortedEntry) history.getAdapter().getItem(0)).payload).historyBean;
        assertEquals(PrivateNumberTextsTest.BOBS, listed.countryCodeText);
        assertEquals(1, listed.callCount); // an incoming call that was answered

        // Alice blocks Bob's number on hers (the block list is premium: the test's own purchase)
        BillingClient.setTestPurchasesForTests(Collections.singletonList(new Purchase("{\"productId\":\""
                + ConfigManager.getInstance().getCloudPremiumPid() + "\",\"purchaseToken\":\"token-1\",\"autoRenewing\":true}", "signature")));
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the screens started so far
        }
        main.switchTabPage(4);
        StartTest.settle(main);
        main.findViewById(R.id.more_premium_layout).performClick();
        Activity premium = PrivateNumberJobsTest.next(main);
        premium.findViewById(R.id.buyButton).performClick();
        PrivateNumberJobsTest.next(premium);
        MessengerJobsTest.await(PremiumPlanUtil::isPaidPlanActive);
        BillingClient.setTestPurchasesForTests(null);
        while (shadowOf(manager).getNextStartedActivity() != null) {
            // the screens started so far
        }
        ((ListView) manager.findViewById(R.id.phoneListView)).getChildAt(0).findViewById(R.id.phoneItem).performClick();
        Activity details = PrivateNumberJobsTest.next(manager);
        details.findViewById(R.id.filter_layout).performClick();
        Activity filter = PrivateNumberJobsTest.next(details);

        // Alice lets only the numbers she lists call hers: Bob's call is refused; once she lets everyone call, it goes through
        filter.findViewById(R.id.filterContactPermissionItem).performClick();
        Activity permission = PrivateNumberJobsTest.next(filter);
        permission.findViewById(R.id.private_forwarding_children_set_telephone_default).performClick();
        permission.findViewById(R.id.private_forwarding_children_set_up_set_permissions_telephone_layout).performClick();
        Activity allowed = PrivateNumberJobsTest.next(permission);
        ((EditText) allowed.findViewById(R.id.phoneNumberInput)).setText("2015550199");
        allowed.findViewById(R.id.addNumberButton).performClick();
        allowed.findViewById(R.id.backButton).performClick();
        permission.findViewById(R.id.main_title_button).performClick();
        MessengerJobsTest.await(permission::isFinishing);
        assertNotEquals(0, call(bob).number);
        filter.findViewById(R.id.filterContactPermissionItem).performClick();
        Activity everyone = PrivateNumberJobsTest.next(filter);
        everyone.findViewById(R.id.private_forwarding_children_telephone_layout).performClick();
        everyone.findViewById(R.id.main_title_button).performClick();
        MessengerJobsTest.await(everyone::isFinishing);
        assertEquals(0, call(bob).number);

        filter.findViewById(R.id.filterNumberListItem).performClick();
        Activity blocks = PrivateNumberJobsTest.next(filter);
        ((EditText) blocks.findViewById(R.id.phoneNumberInput)).setText(PrivateNumberTextsTest.BOBS.substring(1));
        blocks.findViewById(R.id.addNumberButton).performClick();
        blocks.findViewById(R.id.backButton).performClick();
        MessengerJobsTest.await(blocks::isFinishing);

        // the gateway refuses Bob's call to Alice's number, and his text
        assertNotEquals(0, call(bob).number);
        byte[] text = PrivateNumberTextsTest.text(PrivateNumberTextsTest.BOBS, PrivateNumberTextsTest.MINE, "hello?", 9L);
        bob.SendMsgToUser(PrivateNumberTextsTest.GATEWAY, 0, 9L, 50, 0, 0, null, text.length, text);
        assertEquals(3, new BriveToParser().parseDeviceRecord(PrivateNumberTextsTest.info(bob.received(50))).getFlags());
    }
}
