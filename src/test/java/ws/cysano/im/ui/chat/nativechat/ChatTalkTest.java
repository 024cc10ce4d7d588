package ws.cysano.im.ui.chat.nativechat;

import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.core2.AppSession;
import app.crypto2.LocalKeyChain;
import crypto.CryptoUtil;
import start.StartTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest.Peer;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.R;
import ws.cysano.im.ui.record.RecordListTest;

/** Hold-to-talk: the microphone button, then the talk bar held as a finger holds it; the friend gets the talk. */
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
    public void twoHeldTalksReachTheFriend() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 1000000, 500000, 500000); // the device has room
        RecordListTest.feedMicrophone();
        Peer[] peer = new Peer[1];
        ChatListViewActivity chat = ChatScreenTest.openChat(peer);
        Peer bob = peer[0];

        chat.findViewById(R.id.messages_chat_down_maintain_input_right_button1).performClick(); // the microphone
        StartTest.settle(chat);
        int sample = 0;
        for (int n = 1; n <= 2; n++) {
            hold(chat, 2500);
            // the friend is offered the talk while it is recorded, then told its length once it ends
            JSONArray offer = meta(bob.received(18));
            IncomingMessage end = bob.received(18);
            assertEquals(82, end.msg.msgSubType);
            byte[] sealed = bob.download(offer.getLong(4));
            assertEquals(meta(end).getInt(1), sealed.length);
            // under the file key and the chat's key, the microphone's sound as it came
            byte[] fileKey = new byte[16];
            new LocalKeyChain().splitKeyParts(fileKey, new byte[16], String.valueOf(AppSession.getInstance().getCurrentUserId()));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(fileKey, "AES"),
                    new IvParameterSpec(Arrays.copyOf(CryptoUtil.getAESKeyBytes(bob.userId, 0, 0), 16)));
            byte[] sound = cipher.doFinal(sealed);
            assertEquals(true, sound.length > 16000);
            for (int i = 0; i < sound.length; i++, sample++) assertEquals((byte) (sample % 251), sound[i]);
            int count = n;
            MessengerJobsTest.await(() -> chat.messageList.size() == count);
        }
    }
}
