package ws.cysano.im.ui.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.calls.CallRecordList;
import app.core2.AppSession;
import app.db2.CallLogDao;
import app.resources.ResourceIds2;
import crypto.CryptoUtil;
import start.StartTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest.Peer;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;

/** Voice calls to a friend: the friend answers through the server replacement, the call connects and ends, and each call is recorded. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.call"}) // a sandbox of its own: the app's singletons start afresh
public class VoiceCallTest {

    @Test
    public void twoCallsToAFriendConnectEndAndAreRecorded() throws Exception {
        Activity main = MessengerJobsTest.register(MessengerJobsTest.start("pass1234"), "Alice", "pass1234");
        Peer bob = MessengerJobsTest.befriend();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.setMediaInfoProvider(tone -> new ShadowMediaPlayer.MediaInfo(1000, 0)); // the ring-back tone plays
        int me = AppSession.getInstance().getCurrentUserId();
        long alice = AppSession.getInstance().getMyProfile().userId;

        List<Throwable> thrown = new CopyOnWriteArrayList<>(); // what the screens' timer threads throw
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));

        // first call: the friend answers, then hangs up; the screen's timer reads the stream's
        // figures while connected and goes on ticking until the screen closes
        CallActivity call = dial(main);
        JSONArray invite = answer(bob, alice);
        MessengerJobsTest.await(() -> call.connected);
        MessengerJobsTest.await(() -> call.networkStats != null);
        signal(bob, alice, new JSONArray().put("2_4").put(99L).put(invite.getLong(2)));
        MessengerJobsTest.await(() -> !AppSession.getInstance().getSessionState().sessionActive);
        MessengerJobsTest.await(call::isFinishing);
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertTrue(thrown.toString(), thrown.isEmpty());

        // second call: the friend answers, the user hangs up
        CallActivity second = dial(main);
        answer(bob, alice);
        MessengerJobsTest.await(() -> second.connected);
        second.endCallLayout.performClick();
        JSONArray end = next(bob, "2_4");
        assertTrue(end.getLong(2) > 0);

        CallRecordList history = new CallRecordList();
        history.loadCallHistory(main);
        assertEquals(1, history.size()); // the call history lists the friend once
        assertEquals(2, CallLogDao.getAllRecords(main, me).size());
    }

    /** The friend chooser, opened as the call history opens it; a tap on the friend's row starts the call screen. */
    private static CallActivity dial(Activity main) throws Exception {
        ChooseVoipDialFriendActivity chooser = Robolectric.buildActivity(ChooseVoipDialFriendActivity.class,
                new Intent(main, ChooseVoipDialFriendActivity.class)).setup().get();
        ListView list = chooser.listView;
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(ResourceIds2.friendContainerId).performClick();
        Intent started = shadowOf(chooser).getNextStartedActivity();
        CallActivity call = Robolectric.buildActivity(CallActivity.class, started).setup().get();
        StartTest.settle(call);
        return call;
    }

    /** The friend takes the invite and the key, then answers "2_2" with its stream, a key under the caller's public key and the session. */
    private static JSONArray answer(Peer bob, long to) throws Exception {
        JSONArray invite = next(bob, "2_1");
        signal(bob, to, new JSONArray().put("2_2").put(99L).put(wrappedKey()).put(0).put(0).put(7).put(invite.getLong(2)));
        return invite;
    }

    /** A stream key as the friend sends it: under the app user's public key, held since the invitation. */
    static String wrappedKey() {
        CryptoUtil crypto = new CryptoUtil();
        return Base64.encodeToString(crypto.rsaEncryptWithKey(crypto.getMyPubKey(),
                Base64.encodeToString(new byte[16], Base64.NO_WRAP).getBytes()), Base64.NO_WRAP);
    }

    static void signal(Peer bob, long to, JSONArray fields) throws Exception {
        fields.put(bob.AllocMessageID()).put(0);
        byte[] meta = (new JSONObject().put("2", fields) + "\0").getBytes(StandardCharsets.UTF_8);
        byte[] content = "Call Invite\0".getBytes(StandardCharsets.UTF_8);
        bob.SendMsgToUser(to, 0x100, bob.AllocMessageID(), 6, 0, content.length, content, meta.length, meta);
    }

    /** The next call signal of that type that reaches the friend. */
    static JSONArray next(Peer bob, String type) throws Exception {
        for (int i = 0; i < 20; i++) {
            IncomingMessage in = bob.received(6);
            JSONArray fields = new JSONObject(new String(in.msg.pUTF8_Meta, StandardCharsets.UTF_8).replace("\0", "")).getJSONArray("2");
            if (type.equals(fields.getString(0))) {
                return fields;
            }
        }
        throw new AssertionError("no " + type);
    }
}
