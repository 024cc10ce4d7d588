package ws.cysano.im.ui.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.calls.CallRecord;
import app.calls.SortedEntry;
import app.core2.AppSession;
import app.db2.CallLogDao;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import call.alert.CallHistoryFragment;
import start.StartTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest.Peer;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SessionResponse;
import ws.cysano.im.R;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.others.advancedversion.cloud.AdvancedVersionCloudAlertAllActivity;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuLayout;

/**
 * The calls tab, as a user meets it: two friends call and are answered on the incoming screen, so
 * both are listed; each is called back from its row and refuses, which ends the call screen; each
 * row is deleted by its menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "call.alert"}) // a sandbox of its own: the app's singletons start afresh
public class CallHistoryTest {

    @Test
    public void answeredCallsAreListedCalledBackRefusedAndDeleted() throws Exception {
        MainActivity main = MessengerJobsTest.start("pass1234");
        MessengerJobsTest.register(main, "Alice", "pass1234");
        Peer bob = MessengerJobsTest.befriend();
        Peer carol = MessengerJobsTest.befriend("14155550123", "Carol");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.setMediaInfoProvider(tone -> new ShadowMediaPlayer.MediaInfo(1000, 0)); // the tones play
        long alice = AppSession.getInstance().getMyProfile().userId;
        int me = AppSession.getInstance().getCurrentUserId();

        // each friend calls; the user answers on the incoming screen; the friend hangs up
        for (Peer friend : new Peer[] {bob, carol}) {
            friend.CreateSession(0L, null);
            long session = ((SessionResponse) friend.await("OnCreateSession")[1]).sessionId;
            long stream = friend.CreateVoiceStream(null, new byte[16]);
            VoiceCallTest.signal(friend, alice, new JSONArray().put("2_1").put(stream).put(session).put(0).put(0).put(7));
            VoiceCallTest.signal(friend, alice, new JSONArray().put("2_0").put(stream).put(VoiceCallTest.wrappedKey()));
            ActivityController<ReceiveCallActivity> screen = Robolectric.buildActivity(ReceiveCallActivity.class, started(ReceiveCallActivity.class)).setup();
            ReceiveCallActivity incoming = screen.get();
            StartTest.settle(incoming);
            incoming.findViewById(R.id.voip_answerBtn).performClick();
            MessengerJobsTest.await(() -> incoming.isCallAnswered);
            VoiceCallTest.next(friend, "2_2");
            VoiceCallTest.signal(friend, alice, new JSONArray().put("2_4").put(stream).put(session));
            MessengerJobsTest.await(incoming::isFinishing);
            screen.pause().stop().destroy(); // as Android destroys a finished screen
            assertEquals(friend == bob ? 1 : 2, CallLogDao.getVoipCalls(main, me).size());
        }

        // the calls tab lists both friends
        main.mainGrid.performItemClick(main.mainGrid.getChildAt(1), 1, 1);
        StartTest.settle(main);
        CallHistoryFragment calls = (CallHistoryFragment) main.currentFragment();
        ListView list = calls.swipeListView;
        assertEquals(2, list.getAdapter().getCount());

        // each friend is called back from its row and refuses: the call screen ends
        for (int row = 0; row < 2; row++) {
            CallRecord record = (CallRecord) ((SortedEntry) calls.allItems.get(row)).payload;
            Peer friend = record.friendId == bob.publicUserId ? bob : carol; // records name friends by kID
            rowView(list, row).findViewById(ResourceIds2.topContainerId).performClick();
            ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class, started(CallActivity.class)).setup();
            CallActivity call = screen.get();
            StartTest.settle(call);
            JSONArray invite = VoiceCallTest.next(friend, "2_1");
            VoiceCallTest.signal(friend, alice, new JSONArray().put("2_3").put(invite.getLong(1)).put(invite.getLong(2)));
            MessengerJobsTest.await(() -> !call.callActive);
            assertEquals(call.getString(ResourceIds3.callRejected), call.statusText.getText().toString());
            call.endCallLayout.performClick(); // the busy screen closed
            assertTrue(call.isFinishing());
            screen.pause().stop().destroy();
        }

        // each row deleted by its menu, in the tab's edit mode: the row and its records go; the
        // first delete of the day shows the premium cloud notice instead, which the user closes
        calls.callButton.performClick();
        StartTest.settle(main);
        delete(list);
        started(AdvancedVersionCloudAlertAllActivity.class);
        for (int left = 1; left >= 0; left--) {
            delete(list);
            StartTest.settle(main);
            assertEquals(left, list.getAdapter().getCount());
        }
        assertEquals(0, CallLogDao.getAllRecords(main, me).size());
    }

    /** The next screen started of that class; screens started before it are passed over. */
    public static Intent started(Class<?> screen) throws InterruptedException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        MessengerJobsTest.await(() -> {
            for (Intent next; (next = app.peekNextStartedActivity()) != null; app.getNextStartedActivity()) {
                if (next.getComponent().getClassName().equals(screen.getName())) {
                    return true;
                }
            }
            return false;
        });
        return app.getNextStartedActivity();
    }

    /** The list's row at that position, laid out as the screen shows it. */
    private static View rowView(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The first row's menu, opened by a tap on its title, then its only button, delete. */
    private static void delete(ListView list) {
        SwipeMenuLayout row = (SwipeMenuLayout) rowView(list, 0);
        row.findViewById(ResourceIds2.titleId).performClick();
        row.mMenuView.getChildAt(0).performClick();
    }
}
