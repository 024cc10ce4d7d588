package ws.cysano.im.ui.chat.nativechat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import app.core2.AppSession;
import app.db2.ChatGroupMessageTable;
import crypto.LargeFileCrypto;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest.Peer;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.R;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.meta_model.FileMsgMeta;

/** An own photo: held while the connection is down, and resent from its row when the friend could not open it. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "app.chat.timers"}, // a sandbox of its own: the app's singletons start afresh
        shadows = ChatScreenTest.ManagedDialogs.class)
public class ChatResendTest {

    @Test
    public void aPhotoGoesOnceTheConnectionIsBackAndIsResentFromItsRow() throws Exception {
        ChatScreenTest.mountStorage(); // the device has room
        Peer[] peer = new Peer[1];
        ChatListViewActivity chat = ChatScreenTest.openKeyedChat(peer, "look");
        Peer bob = peer[0];

        // sent while the connection is down, the photo's upload is tried again until the connection is back
        Jucore.getInstance().getJucoreAdpApi().Disconnect();
        ChatScreenTest.sendGalleryPhoto(chat);
        MessengerJobsTest.await(() -> chat.messageList.size() == 2);
        ChatRowsTest.reconnect(chat);
        IncomingMessage first = bob.received(2);
        byte[] sent = picture(bob, first);
        assertEquals(64, ImageIO.read(new ByteArrayInputStream(sent)).getWidth()); // the gallery's 64 x 48 picture

        // the friend's app could not open it and tells the sender so (type 12, subtype 10): the row offers to resend it
        long msgId = ((ChatGroupMessage) chat.messageList.get(1)).jucoreMsgId, rowId = ((ChatGroupMessage) chat.messageList.get(1)).id;
        MessengerJobsTest.await(() -> ChatGroupMessageTable.getMessageById(chat, rowId).isReadedFlag != 10); // after the server's receipt
        byte[] failed = ("[" + msgId + "]\0").getBytes(StandardCharsets.UTF_8);
        bob.SendMsgToUser(AppSession.getInstance().getMyProfile().userId, 768, bob.AllocMessageID(), 12, 10, 0, null, failed.length, failed);
        MessengerJobsTest.await(() -> ChatGroupMessageTable.getMessageById(chat, rowId).isReadedFlag == 0); // marked failed
        ChatScreenTest.shown.pause().stop().restart().start().resume(); // the chat back in front lists it so
        MessengerJobsTest.await(() -> ((ChatGroupMessage) chat.messageList.get(1)).isReadedFlag == 0);
        ChatRowsTest.tap(chat, 1, R.id.resendLeft);
        IncomingMessage again = bob.received(2);
        assertEquals(msgId, new FileMsgMeta(again.msg.pUTF8_Meta).mainMsgID);
        assertNotEquals(new FileMsgMeta(first.msg.pUTF8_Meta).objectID, new FileMsgMeta(again.msg.pUTF8_Meta).objectID); // uploaded again
        assertArrayEquals(sent, picture(bob, again));
    }

    /** The picture of the photo that the file message offers, as the friend's app takes it from the server. */
    static byte[] picture(Peer bob, IncomingMessage offer) throws Exception {
        FileMsgMeta meta = new FileMsgMeta(offer.msg.pUTF8_Meta);
        File sealed = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sealed");
        Files.write(sealed.toPath(), bob.download(meta.objectID));
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture");
        assertTrue(LargeFileCrypto.decryptFile(sealed.getPath(), picture.getPath(), meta.thumbnailLength, bob.userId, 0, 0));
        return Files.readAllBytes(picture.toPath());
    }
}
