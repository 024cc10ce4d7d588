package app.chat3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import app.core2.AppSession;
import app.db2.ChatGroupMessageTable;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.service.IJucoreServiceCallback;
import ws.cysano.im.ui.login_registe.Accounts;

/**
 * A friend recalls a message: the command reaches the chat dispatcher as the core service hands it
 * on; a message still waiting to be read stays as a "recalled" row, any other is deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class RecallTest {

    @Test
    public void aRecalledMessageIsMarkedOrDeleted() {
        Accounts.freshApp();
        Context context = RuntimeEnvironment.getApplication();
        Friend friend = new Friend(601, 7001, "+14155550106", "Cy", 1);
        AppSession.getInstance().getOwnedFriends().addIfAbsent(friend);
        CMCoreService service = Robolectric.buildService(CMCoreService.class).get();
        service.registerJucoreCallbacks();
        IJucoreServiceCallback callback = ((app.core3.IncomingMessageHandler) service.jucoreClient).iJucoreServiceCallback;

        ChatGroupMessage waiting = received(8101, -2, context);
        ChatGroupMessage seen = received(8102, 1, context);
        IncomingMessageHandler.dispatchMessage(context, recall(8101), callback, null);
        IncomingMessageHandler.dispatchMessage(context, recall(8102), callback, null);

        assertEquals(11, ChatGroupMessageTable.getMessageById(context, waiting.id).isDeleteFromRemote);
        assertNull(ChatGroupMessageTable.getMessageById(context, seen.id));
    }

    private static ChatGroupMessage received(long jucoreId, int readFlag, Context context) {
        ChatGroupMessage m = new ChatGroupMessage();
        m.jucoreMsgId = jucoreId;
        m.messageType = 1;
        m.kexinId = "7001";
        m.message = "hello " + jucoreId;
        m.isReadedFlag = readFlag;
        ChatGroupMessageTable.insertMessage(m, context, 0);
        return m;
    }

    private static IncomingMessage recall(long jucoreId) {
        IncomingMessage in = new IncomingMessage();
        in.fromUser = new ws.cysano.im.JucoreAdp.Types.DataStructs.DtUser();
        in.fromUser.userID = 7001;
        in.msg = new DtMessage();
        in.msg.enumMsgType = 12;
        in.msg.msgSubType = 6;
        in.msg.pUTF8_Meta = ("[" + jucoreId + "]").getBytes(StandardCharsets.UTF_8);
        return in;
    }
}
