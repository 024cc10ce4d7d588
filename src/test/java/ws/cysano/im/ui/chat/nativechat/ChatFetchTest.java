package ws.cysano.im.ui.chat.nativechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import app.core2.AppSession;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest.Peer;
import ws.cysano.im.R;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.ChatSinglePhotoActivity;

/** Files that came while the device had no room for them are fetched by their row's download action. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "app.chat2"}, // a sandbox of its own: the app's singletons start afresh
        shadows = ChatScreenTest.ManagedDialogs.class)
public class ChatFetchTest {

    @Test
    public void filesLeftUnfetchedComeByTheirAction() throws Exception {
        Peer[] peer = new Peer[1];
        ChatListViewActivity chat = ChatScreenTest.openKeyedChat(peer, "look"); // the device's storage is not mounted
        Peer bob = peer[0];
        long me = AppSession.getInstance().getMyProfile().userId;
        bob.sendText(me, "ok"); // and the app user the friend's
        MessengerJobsTest.await(() -> chat.messageList.size() == 2);
        File photo = new File(chat.getCacheDir(), "photo.jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ChatAttachmentsTest.sendPhoto(bob, photo, Files.readAllBytes(photo.toPath()), false);
        MessengerJobsTest.await(() -> chat.messageList.size() == 3);
        ChatRowsTest.sendCard(bob, me);
        MessengerJobsTest.await(() -> chat.messageList.size() == 4);
        ChatGroupMessage picture = (ChatGroupMessage) chat.messageList.get(2), card = (ChatGroupMessage) chat.messageList.get(3);
        confirmFetch(chat, 2); // no room: nothing comes
        Thread.sleep(1000);
        assertFalse(new File(picture.message).exists());

        ChatScreenTest.mountStorage(); // room again
        confirmFetch(chat, 3);
        MessengerJobsTest.await(() -> new File(card.message).exists()); // the card, after the picture queued before it
        MessengerJobsTest.await(() -> new File(picture.message.replaceFirst("scompress", "fcompress")).exists()); // the picture, after its thumbnail
        MessengerJobsTest.await(() -> ChatScreenTest.layOut(chat).findViewById(R.id.mediaAction) == null); // the actions went

        ChatRowsTest.tap(chat, 2, R.id.messageContent);
        Intent shown = shadowOf(chat).getNextStartedActivityForResult().intent;
        ChatSinglePhotoActivity viewer = Robolectric.buildActivity(ChatSinglePhotoActivity.class, shown).setup().get();
        assertEquals(picture.message.replaceFirst("scompress", "fcompress"), viewer.srcPath);
        ChatRowsTest.assertCardOpens(chat, 3);
    }

    /** Taps the download action of the row at the position, and grants what the app asks for first. */
    static void confirmFetch(ChatListViewActivity chat, int position) {
        ChatRowsTest.tap(chat, position, R.id.mediaAction);
        ShadowDialog.getLatestDialog().findViewById(R.id.grantButton).performClick(); // the app's word on the permission
    }
}
