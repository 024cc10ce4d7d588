package ws.cysano.im.ui.chat.nativechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import app.core2.AppSession;
import crypto.CryptoUtil;
import crypto.SyveViaCrypto;
import syvevia.DocUtils;
import start.StartTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest.Peer;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.R;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.record.RecordListActivity;
import ws.cysano.im.ui.record.RecordListTest;
import ws.cysano.im.ui.record.RecordSendActivity;

/** A voice message: a voice record made in the vault, sent from the chat's sound tab, reaches the friend; own and received ones play when tapped. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.record"}, // a sandbox of its own: the app's singletons start afresh
        shadows = ChatScreenTest.ManagedDialogs.class)
public class ChatVoiceTest {

    @Test
    public void aVoiceRecordReachesTheFriendAndPlaysWhenTapped() throws Exception {
        ChatScreenTest.mountStorage(); // the device has room
        RecordListTest.feedMicrophone();
        Peer[] peer = new Peer[1];
        ChatListViewActivity chat = ChatScreenTest.openKeyedChat(peer, "listen");
        Peer bob = peer[0];
        long me = AppSession.getInstance().getMyProfile().userId;
        bob.sendText(me, "ok"); // and the app user the friend's
        MessengerJobsTest.await(() -> chat.messageList.size() == 2);
        sendVoiceRecord(chat);
        MessengerJobsTest.await(() -> chat.messageList.size() == 3);

        // the friend is offered the record as a file: the content object holds its manifest under the chat's key,
        // then the recorded sound under the record's own key, which the manifest names
        IncomingMessage in = bob.received(61);
        JSONArray meta = new JSONArray(new String(in.msg.pUTF8_Meta, StandardCharsets.UTF_8).replace("\0", ""));
        byte[] object = bob.download(meta.getLong(4));
        String manifest = new String(new CryptoUtil().splitAesDecrypt(Arrays.copyOf(object, meta.getInt(6)), bob.userId, 0, 0, true), StandardCharsets.UTF_8);
        assertEquals("wav", DocUtils.extractString(manifest, "<key>type</key>"));
        File sealed = new File(chat.getCacheDir(), "sealed"), record = new File(chat.getCacheDir(), "record.wav");
        Files.write(sealed.toPath(), Arrays.copyOfRange(object, meta.getInt(6), object.length));
        assertTrue(new SyveViaCrypto(Base64.decode(DocUtils.extractString(manifest, "<key>aes</key>"), Base64.NO_WRAP)).decryptFile(sealed.getPath(), record.getPath()));
        byte[] sound = Files.readAllBytes(record.toPath());
        assertEquals(meta.getInt(7), sound.length);
        assertEquals("RIFF", new String(sound, 0, 4, StandardCharsets.US_ASCII));
        for (int i = 0; i < 1000; i++) assertEquals((byte) (i % 251), sound[44 + i]); // the fed microphone's sound

        // tapped, the record plays; the friend sends it back as the app sent it, and that one plays too
        ChatRowsTest.assertPlays(chat, 2);
        long objectId = bob.upload(object), msgId = bob.AllocMessageID();
        byte[] back = (meta.put(1, 777).put(4, String.valueOf(objectId)).put(9, String.valueOf(msgId)) + "\0").getBytes(StandardCharsets.UTF_8);
        bob.SendMsgToUser(me, 769, msgId, 61, 52, 0, null, back.length, back);
        MessengerJobsTest.await(() -> chat.messageList.size() == 4);
        ChatGroupMessage got = (ChatGroupMessage) chat.messageList.get(3);
        MessengerJobsTest.await(() -> new File(got.message).exists()); // fetched from the server
        ChatRowsTest.assertPlays(chat, 3);
    }

    /** A voice record, recorded on the vault's record screen, sent from the chat's sound tab. */
    static void sendVoiceRecord(ChatListViewActivity chat) throws Exception {
        // a voice record, recorded on the vault's record screen as the vault opens it (RecordListTest: from the vault's tab)
        RecordListActivity list = Robolectric.buildActivity(RecordListActivity.class, new Intent(chat, RecordListActivity.class)).setup().get();
        list.findViewById(R.id.record_start_stop_btn).performClick();
        StartTest.settle(list);
        MessengerJobsTest.await(() -> list.recTime >= 2);
        list.findViewById(R.id.record_start_stop_btn).performClick();
        MessengerJobsTest.await(() -> list.records.size() == 1);

        while (shadowOf(chat).getNextStartedActivityForResult() != null) { // the screens started so far
        }
        chat.findViewById(R.id.messages_chat_down_maintain_input_left_button1).performClick();
        StartTest.settle(chat);
        chat.findViewById(R.id.second_panel_layout).performClick();
        Intent intent = shadowOf(chat).getNextStartedActivityForResult().intent;
        RecordSendActivity send = Robolectric.buildActivity(RecordSendActivity.class, intent).setup().get();
        StartTest.settle(send);
        send.listView.getChildAt(0).findViewById(R.id.record_send_item_send).performClick();
        shadowOf(chat).receiveResult(intent, shadowOf(send).getResultCode(), shadowOf(send).getResultIntent());
    }
}
