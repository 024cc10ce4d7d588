package app.chatmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import app.chat3.SendMsgUtil;
import app.db2.ChatGroupMessageTable;
import app.transfer.UploadTask;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.meta_model.FileMsgMeta;
import ws.cysano.im.ui.chat.meta_model.MsgMeta;
import ws.cysano.im.ui.login_registe.Accounts;

/**
 * The self-destruct ("burn") timer of a chat message: how its level travels in the message meta,
 * and when a received message's count down starts.
 */
@RunWith(RobolectricTestRunner.class)
public class BurnTimerTest {

    @Test
    public void theTimerLevelTravelsInTheMetaAndComesBackWhole() {
        // a file message sends a level old clients know plus the minutes; the receiver restores the level
        for (int level : new int[] {1, 2, -1, 3, -2, 4, 5, 6, 7}) {
            UploadTask task = new UploadTask();
            task.lockLevel = level;
            assertEquals(level, MsgMeta.lockLevelFor(SendMsgUtil.yellowTimeOf(task), SendMsgUtil.lockLevelOf(task)));
        }

        MsgMeta text = meta("[\"1\",7,\"42\",1,1,0,\"0\",\"2_0_0\",\"\",0,720]");
        assertEquals(4, text.lockLevel);
        assertEquals(42, text.targetId);
        MsgMeta old = meta("[\"1\",7,\"42\",3,1,0,\"0\"]");
        assertEquals("an old client's meta keeps its level", 3, old.lockLevel);
        assertNull(old.version);

        FileMsgMeta file = new FileMsgMeta(("[\"42\",7,\"900\",1,\"555\",10,0,0,\"4_0_7\",\"31\",\"t\",0,0,\"\",10080]")
                .getBytes(StandardCharsets.UTF_8));
        assertEquals(6, file.lockLevel);
        assertEquals("a group chat", 1, file.chatType);
        assertEquals(555, file.objectID);
    }

    @Test
    public void aReceivedMessageStartsItsCountDownWhenRead() {
        Accounts.freshApp();
        Context context = RuntimeEnvironment.getApplication();
        ChatGroupMessage photo = received(9001, 2, context);
        ChatGroupMessage text = received(9002, 1, context);
        ChatGroupMessage own = received(9003, 2, context);
        own.isSelf = 1;

        GroupMessageLock.lockReceivedMessage(photo, context);
        GroupMessageLock.lockReceivedMessage(text, context);
        GroupMessageLock.lockReceivedMessage(own, context);

        String stored = ChatGroupMessageTable.getMessageById(context, photo.id).lockBeginTime;
        assertTrue("photo count down stored: " + stored, stored != null && Double.parseDouble(stored) > 0);
        assertNull(text.lockBeginTime);
        assertNull(own.lockBeginTime);
    }

    private static MsgMeta meta(String json) {
        return new MsgMeta(json.getBytes(StandardCharsets.UTF_8));
    }

    private static ChatGroupMessage received(long jucoreId, int type, Context context) {
        ChatGroupMessage m = new ChatGroupMessage();
        m.jucoreMsgId = jucoreId;
        m.messageType = type;
        m.kexinId = "77";
        m.message = "m" + jucoreId;
        m.isSelf = 0;
        m.isReadedFlag = -2;
        m.lockLevel = 1;
        ChatGroupMessageTable.insertMessage(m, context, 0);
        return m;
    }
}
