package ws.cysano.im.ui.telvivex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import app.core2.AppSession;
import app.crypto.AesCipher;
import app.db2.CallPlanDao;
import app.db2.ChatGroupMessageTable;
import app.solrarex.BriveToParser;
import app.solrarex.RecordSerializer;
import app.telvivex.TelviVexSync;
import app.util.PhoneSmsUtil;
import briveto.GatewayInfo;
import start.StartTest;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest.Peer;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.OrderTelviVexParam;
import ws.cysano.im.R;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.chat.nativechat.ChatScreenTest;

/**
 * Texts between two private numbers that the server serves: the app's user texts the peer's number
 * from the number's chat, the server's SMS gateway hands the text to the peer and the status to the
 * app; the peer's text to the app's number is listed in that chat; a number nobody holds fails.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.telvivex"}) // a sandbox of its own
public class PrivateNumberTextsTest {
    static final String MINE = "12015550123";
    static final String BOBS = "12015550124";
    /** The server's SMS gateway, as its answer to GetSMSGatewayEx names it. */
    static final long GATEWAY = 99L;

    static void hold(ws.cysano.im.JucoreAdp.JucoreAdpApi device, String number) {
        device.credit(9.99f);
        OrderTelviVexParam order = new OrderTelviVexParam();
        order.phoneNumber = number;
        order.countryCode = 1;
        order.primaryFlag = 1;
        device.OrderTelviVex(0L, 0, order);
    }

    /** A text as a device sends it to the gateway (code 560), each string after its length. */
    static byte[] text(String from, String to, String text, long msgId) {
        GatewayInfo info = new GatewayInfo();
        info.setServiceName(to);
        info.setPackageType(to.length());
        info.setRemark(from);
        info.setRetryCount(from.length());
        info.setTitle("");
        info.setDescription("");
        info.setToken("");
        info.setTicket(text);
        return new TelviVexSync().buildJsonBytes(560, RecordSerializer.serializeRecord(info, msgId));
    }

    static String info(IncomingMessage m) throws Exception {
        return new JSONObject(new String(m.msg.pUTF8_Meta, StandardCharsets.UTF_8)).getString("info");
    }

    @Test
    public void textsGoBetweenTwoNumbersAndFailToANumberNobodyHolds() throws Exception {
        MainActivity main = (MainActivity) PrivateNumberJobsTest.next(MessengerJobsTest.register(MessengerJobsTest.start("pass1234"), "Alice", "pass1234"));
        Peer bob = MessengerJobsTest.befriend();
        hold(bob, BOBS);
        bob.await("OnOrderTelviVexResponse");
        hold(Jucore.getInstance().getJucoreAdpApi(), MINE);

        // the number manager keeps the server's list of the user's numbers
        main.switchTabPage(4);
        StartTest.settle(main);
        main.findViewById(R.id.more_private_number_layout).performClick();
        Activity guide = PrivateNumberJobsTest.next(main);
        guide.findViewById(R.id.telviVexGetNowButton).performClick();
        PrivateNumberJobsTest.next(guide);
        String me = String.valueOf(AppSession.getInstance().getCurrentUserId());
        MessengerJobsTest.await(() -> CallPlanDao.getPhoneBean(me, MINE) != null);

        // the number's chat with Bob's number, bound to the core's service as Android binds it
        ChatScreenTest.bindChat(main, BOBS);
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the screens started so far
        }
        PhoneSmsUtil.openBriveToChat(main, BOBS, MINE, "Bob");
        ChatListViewActivity chat = Robolectric.buildActivity(ChatListViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        StartTest.settle(chat);
        // right after it opens, a tap on send with an empty box sends nothing
        View send = chat.findViewById(R.id.messages_chat_down_maintain_input_right_button1);
        send.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        send.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
        StartTest.settle(chat);
        ((EditText) chat.findViewById(R.id.messages_input_edit)).setText("hello bob");
        send.performClick();

        // Bob gets it from the gateway as from Alice's number, under the key his device was given
        IncomingMessage in = bob.received(253);
        GatewayInfo record = new BriveToParser().parseRecord(info(in));
        assertEquals(MINE, record.getServiceName());
        assertEquals(BOBS, record.getRemark());
        bob.Login(0L, 0, new LoginCmd());
        byte[] key = (byte[]) bob.await("SetVirtuanNumberSMSKey")[1];
        byte[] sealed = Base64.decode(in.msg.pUTF8_Content, Base64.NO_WRAP | Base64.URL_SAFE);
        assertEquals("hello bob", new String(new AesCipher().decryptAes(sealed, key), StandardCharsets.UTF_8));
        // and the app hears that it went: the text is marked sent
        assertEquals(1, chat.messageList.size());
        long sent = ((ChatGroupMessage) chat.messageList.get(0)).jucoreMsgId;
        MessengerJobsTest.await(() -> ChatGroupMessageTable.getSelfMessageByMsgId(chat, sent).isReadedFlag == 4);

        // Bob's answer to Alice's number is listed in her number's chat, which checks its plan again; he hears it went
        chat.callPlanValid = false;
        byte[] answer = text(BOBS, MINE, "hello alice", 7L);
        bob.SendMsgToUser(GATEWAY, 0, 7L, 50, 0, 0, null, answer.length, answer);
        assertEquals(0, new BriveToParser().parseDeviceRecord(info(bob.received(50))).getFlags());
        MessengerJobsTest.await(() -> chat.messageList.size() == 2);
        assertEquals("hello alice", ((ChatGroupMessage) chat.messageList.get(1)).message);
        MessengerJobsTest.await(() -> chat.callPlanValid);

        // a number that nobody holds here: the failure status
        byte[] lost = text(BOBS, "12015550199", "anyone?", 8L);
        bob.SendMsgToUser(GATEWAY, 0, 8L, 50, 0, 0, null, lost.length, lost);
        assertEquals(3, new BriveToParser().parseDeviceRecord(info(bob.received(50))).getFlags());
    }
}
