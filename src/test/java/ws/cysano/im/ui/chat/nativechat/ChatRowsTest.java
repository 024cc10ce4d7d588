package ws.cysano.im.ui.chat.nativechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import app.core2.AppSession;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.private_document.ChatSyveViaInfoActivity;
import crypto.CryptoUtil;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest.Peer;
import ws.cysano.im.R;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.ChatSinglePhotoActivity;
import ws.cysano.im.ui.chat.vcard.VcardContactShowActivity;

/** The chat's rows, tapped: a message opens or plays as its kind does. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.chat.vcard"}, // a sandbox of its own: the app's singletons start afresh
        shadows = ChatScreenTest.ManagedDialogs.class)
public class ChatRowsTest {

    @Test
    public void eachKindOfRowOpensOrPlaysWhenTapped() throws Exception {
        ChatScreenTest.mountStorage(); // the device has room
        Peer[] peer = new Peer[1];
        ChatListViewActivity chat = ChatScreenTest.openKeyedChat(peer, "look");
        Peer bob = peer[0];
        long me = AppSession.getInstance().getMyProfile().userId;
        bob.sendText(me, "ok"); // and the app user the friend's
        MessengerJobsTest.await(() -> chat.messageList.size() == 2);

        ChatScreenTest.sendGalleryPhoto(chat);
        MessengerJobsTest.await(() -> chat.messageList.size() == 3);
        ChatGroupMessage photo = (ChatGroupMessage) chat.messageList.get(2);
        tap(chat, 2, R.id.messageContent);
        Intent shown = shadowOf(chat).getNextStartedActivityForResult().intent;
        ChatSinglePhotoActivity viewer = Robolectric.buildActivity(ChatSinglePhotoActivity.class, shown).setup().get();
        assertEquals(photo.message, viewer.srcPath);
        assertEquals(photo.jucoreMsgId, viewer.msgId);
        assertTrue(new File(viewer.srcPath).exists());

        sendCard(bob, me);
        MessengerJobsTest.await(() -> chat.messageList.size() == 4);
        ChatGroupMessage got = (ChatGroupMessage) chat.messageList.get(3);
        MessengerJobsTest.await(() -> new File(got.message).exists()); // fetched from the server
        assertCardOpens(chat, 3);

        // a text sent while the connection is down fails, and is resent once it is back
        Jucore.getInstance().getJucoreAdpApi().Disconnect();
        ((EditText) chat.findViewById(R.id.messages_input_edit)).setText("again");
        chat.findViewById(R.id.messages_chat_down_maintain_input_right_button1).performClick();
        MessengerJobsTest.await(() -> chat.messageList.size() == 5);
        long sent = System.currentTimeMillis();
        MessengerJobsTest.await(() -> System.currentTimeMillis() > sent + 14000); // the app waits 15 s for the server's receipt
        MessengerJobsTest.await(() -> ((ChatGroupMessage) chat.messageList.get(4)).isReadedFlag == 0);
        reconnect(chat);
        tap(chat, 4, R.id.resendLeft);
        assertEquals("again", bob.readNext());
    }

    /** The friend's card of Carol Doe, sealed under the chat's key, offered to me as a file message. */
    static void sendCard(Peer bob, long me) throws Exception {
        byte[] card = new CryptoUtil().splitAesEncrypt("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Doe;Carol;;;\r\nNICKNAME:Carol Doe\r\nEND:VCARD"
                .getBytes(StandardCharsets.UTF_8), bob.userId, 0, 0, true);
        long objectId = bob.upload(card), msgId = bob.AllocMessageID();
        byte[] meta = (new JSONArray().put(0).put(777).put(0).put(1).put(String.valueOf(objectId)).put(card.length).put(0).put("0")
                .put("4_0_6").put(msgId).put("110").put(0).put(0).put("").put(5) + "\0").getBytes(StandardCharsets.UTF_8);
        bob.SendMsgToUser(me, 769, msgId, 4, 52, 0, null, meta.length, meta);
    }

    /** Taps the row of the card that sendCard sent: the card's screen shows its name. */
    static void assertCardOpens(ChatListViewActivity chat, int position) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        tap(chat, position, R.id.messageContent);
        Intent shown = shadowOf(chat).getNextStartedActivityForResult().intent;
        VcardContactShowActivity contact = Robolectric.buildActivity(VcardContactShowActivity.class, shown).setup().get();
        assertEquals("Carol Doe", ((TextView) contact.findViewById(R.id.vcardNameText)).getText().toString());
    }

    /** Taps the voice record's row: its screen hands the recorded sound to the device's player. */
    static void assertPlays(ChatListViewActivity chat, int position) throws Exception {
        tap(chat, position, R.id.messageContent);
        ChatSyveViaInfoActivity record = Robolectric.buildActivity(ChatSyveViaInfoActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        Intent play = shadowOf(record).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/x-wav", play.getType());
        byte[] sound = Files.readAllBytes(new File(record.docData.ownerId).toPath());
        for (int i = 0; i < 1000; i++) assertEquals((byte) (i % 251), sound[44 + i]); // the fed microphone's sound
    }

    /** The core reports the drop; the service, with the screen on top, connects and logs in again (as ReconnectTest). */
    public static void reconnect(Activity chat) throws Exception {
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = chat.getComponentName();
        shadowOf((ActivityManager) chat.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        MessengerJobsTest.service.onStartCommand(new Intent().putExtra("service_access", 1), 0, 2); // the running service, started again
        Jucore.getInstance().getInstCallback().OnClientDisconnected(1);
        MessengerJobsTest.await(() -> AppSession.getInstance().isIdle && AppSession.getInstance().userStatus == 2);
    }

    /** Taps the view with the id in the row of the chat's message at the position, as the screen lays it out. */
    static void tap(ChatListViewActivity chat, int position, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a second after the last tap
        ViewGroup list = (ViewGroup) ChatScreenTest.layOut(chat);
        Object msg = chat.messageList.get(position);
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view != null && view.getTag() == msg) {
                assertTrue(view.performClick());
                return;
            }
        }
        throw new AssertionError("no view " + id + " in the row of " + msg);
    }
}
