package ws.cysano.im.ui.chat.nativechat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.nio.charset.StandardCharsets;

import crypto.CryptoUtil;
import start.StartTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest.Peer;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.R;
import ws.cysano.im.ui.record.RecordListActivity;
import ws.cysano.im.ui.record.RecordListTest;
import ws.cysano.im.ui.record.RecordSendActivity;

/** A voice message: a voice record made in the vault, sent from the chat's sound tab, reaches the friend. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.record"}, // a sandbox of its own: the app's singletons start afresh
        shadows = ChatScreenTest.ManagedDialogs.class)
public class ChatVoiceTest {

    @Test
    public void aVoiceRecordReachesTheFriend() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 1000000, 500000, 500000); // the device has room
        RecordListTest.feedMicrophone();
        Peer[] peer = new Peer[1];
        ChatListViewActivity chat = ChatScreenTest.openChat(peer);
        Peer bob = peer[0];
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
        MessengerJobsTest.await(() -> chat.messageList.size() == 1);

        // the friend is offered the record as a file: the content object holds the recorded sound under the chat's key
        IncomingMessage in = bob.received(61);
        JSONArray meta = new JSONArray(new String(in.msg.pUTF8_Meta, StandardCharsets.UTF_8).replace("\0", ""));
        byte[] sound = new CryptoUtil().splitAesDecrypt(bob.download(meta.getLong(4)), bob.userId, 0, 0, true);
        assertEquals(meta.getInt(7), sound.length);
        assertEquals("RIFF", new String(sound, 0, 4, StandardCharsets.US_ASCII));
        for (int i = 0; i < 1000; i++) assertEquals((byte) (i % 251), sound[44 + i]); // the fed microphone's sound
    }
}
