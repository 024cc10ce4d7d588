package ws.cysano.im.ui.chat.nativechat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.core2.AppSession;
import app.db2.ChatGroupMessageTable;
import app.resources.ResourceIds2;
import start.StartTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest.Peer;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.R;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.record.RecordListTest;

/** Hold-to-talk: the microphone button, then the talk bar held as a finger holds it; the friend gets the talk, and the friend's talk is fetched. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "app.walkie"}, // a sandbox of its own: the app's singletons start afresh
        shadows = ChatScreenTest.ManagedDialogs.class)
public class ChatTalkTest {

    /** The talk bar pressed, held for the time and let go. */
    static void hold(ChatListViewActivity chat, long millis) throws Exception {
        View bar = chat.findViewById(R.id.footer_bar_layout);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        long end = System.currentTimeMillis() + millis;
        MessengerJobsTest.await(() -> System.currentTimeMillis() >= end);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    static JSONArray meta(IncomingMessage in) throws Exception {
        return new JSONArray(new String(in.msg.pUTF8_Meta, StandardCharsets.UTF_8).replace("\0", ""));
    }

    @Test
    public void twoHeldTalksReachTheFriendAndTheFriendsTalkIsFetched() throws Exception {
        ChatScreenTest.mountStorage(); // the device has room
        RecordListTest.feedMicrophone();
        Peer[] peer = new Peer[1];
        ChatListViewActivity chat = ChatScreenTest.openChat(peer);
        Peer bob = peer[0];

        // a text first: the friend gets the chat's key with it
        View input = chat.findViewById(R.id.messages_input_edit);
        View button = chat.findViewById(R.id.messages_chat_down_maintain_input_right_button1);
        ((EditText) input).setText("hello bob");
        button.performClick();
        assertEquals("hello bob", bob.readText());
        input.performClick(); // the input again: the send button is the microphone again
        button.performClick();
        StartTest.settle(chat);
        int sample = 0;
        for (int n = 2; n <= 3; n++) {
            hold(chat, 2500);
            // the friend is offered the talk while it is recorded, then told its length once it ends; it is the microphone's sound
            JSONArray offer = meta(bob.received(18));
            IncomingMessage end = bob.received(18);
            assertEquals(82, end.msg.msgSubType);
            byte[] sealed = bob.download(offer.getLong(4));
            assertEquals(meta(end).getInt(1), sealed.length);
            assertTrue(meta(end).getInt(2) >= 2500); // the talk's time, in ms
            byte[] sound = transfer(Cipher.DECRYPT_MODE, sealed, bob.chatKey);
            assertTrue(sound.length > 16000);
            for (int i = 0; i < sound.length; i++, sample++) assertEquals((byte) (sample % 251), sound[i]);
            int count = n;
            MessengerJobsTest.await(() -> chat.messageList.size() == count);
        }

        // the friend's talk, under the chat's key (which goes with a text): offered, its object, its length
        long me = AppSession.getInstance().getMyProfile().userId;
        bob.sendText(me, "a talk for you");
        byte[] pcm = new byte[24000];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) (i % 199);
        byte[] sealedTalk = transfer(Cipher.ENCRYPT_MODE, pcm, bob.chatKey);
        long object = bob.upload(sealedTalk);
        long msgId = bob.AllocMessageID();
        send(bob, me, 52, msgId, new JSONArray().put("0").put((int) bob.userId).put("0").put(1).put(String.valueOf(object)).put(614400)
                .put(0).put(0).put("4_0_6").put(String.valueOf(msgId)).put("110").put(0).put(0).put("").put(0));
        MessengerJobsTest.await(() -> chat.messageList.size() == 5);
        ChatGroupMessage talk = (ChatGroupMessage) chat.messageList.get(4);
        assertEquals(18, talk.messageType);
        send(bob, me, 82, bob.AllocMessageID(), new JSONArray().put(String.valueOf(msgId)).put(sealedTalk.length).put(1500));
        // the friend's talk is fetched and kept; a tap on its row plays it to the speaker
        MessengerJobsTest.await(() -> ((ChatGroupMessage) chat.messageList.get(4)).fileProgress == -2 && new File(talk.message).isFile());
        assertEquals(1500, ChatGroupMessageTable.getMessageById(chat, talk.id).fileTimeDuration);
        ByteArrayOutputStream speaker = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> speaker.write(data, 0, data.length));
        ChatRowsTest.tap(chat, 4, ResourceIds2.voiceBubble);
        MessengerJobsTest.await(() -> speaker.size() >= pcm.length);
        assertArrayEquals(pcm, speaker.toByteArray());

        // the talk screen draws the voice's volume over its icon while it records; its cancel ends it
        Intent talking = new Intent(chat, ChatTalkActivity.class).putExtra("chatGroupMessage", chat.sendNewChatMessage()).putExtra("chatGroup", chat.chatGroup);
        ChatTalkActivity screen = Robolectric.buildActivity(ChatTalkActivity.class, talking).setup().get();
        StartTest.settle(screen);
        assertNotNull(screen.volumeImage.getDrawable());
        screen.cancelButton.performClick();
        assertTrue(screen.isFinishing());
    }

    static void send(Peer from, long to, int subType, long msgId, JSONArray meta) {
        byte[] bytes = (meta + "\0").getBytes(StandardCharsets.UTF_8);
        from.SendMsgToUser(to, 769, msgId, 18, subType, 0, null, bytes.length, bytes);
    }

    /** A talk as it travels: AES/CBC under the chat's key. */
    static byte[] transfer(int mode, byte[] data, byte[] chatKey) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(chatKey, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(data);
    }
}
