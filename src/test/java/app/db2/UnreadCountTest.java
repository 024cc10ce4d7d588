package app.db2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import app.core2.AppSession;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.login_registe.Accounts;

/** The chat list's unread badges: each chat counts its received messages still waiting to be read. */
@RunWith(RobolectricTestRunner.class)
public class UnreadCountTest {

    @Test
    public void eachChatCountsItsUnreadMessages() {
        Accounts.freshApp();
        Context context = RuntimeEnvironment.getApplication();
        int me = AppSession.getInstance().getCurrentUserId();
        int ann = ChatGroupTableOperation.insertChatGroup(new ChatGroup(0, 0, "7001", "0", me), context);
        int bob = ChatGroupTableOperation.insertChatGroup(new ChatGroup(0, 0, "7002", "0", me), context);
        message(ann, 1, -2, context);
        message(ann, 2, -2, context);
        message(ann, 3, 1, context);
        message(bob, 4, 1, context);

        HashMap counts = ChatGroupMessageTable.getUnreadCountsByGroupId(context);
        assertEquals(2, counts.get(ann));
        assertEquals(1, counts.size());
        assertTrue(ChatGroupMessageTable.hasUnreadMessages());
        assertEquals("a friend's chat is found again", bob, ChatGroupTableOperation.getChatGroupByGroupIdAndType(context, 7002, 0).id);
    }

    private static void message(int chat, long jucoreId, int readFlag, Context context) {
        ChatGroupMessage m = new ChatGroupMessage();
        m.chatGroupId = chat;
        m.jucoreMsgId = jucoreId;
        m.messageType = 1;
        m.kexinId = "7001";
        m.message = "hi";
        m.isReadedFlag = readFlag;
        ChatGroupMessageTable.insertMessage(m, context, 0);
    }
}
