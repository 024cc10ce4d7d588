package ws.cysano.im.ui.chat.nativechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import app.core2.AppSession;
import app.dialog2.MessageDialog;

import start.StartTest;

import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest.Peer;
import ws.cysano.im.R;
import ws.cysano.im.ui.albums.ShareActivity;
import ws.cysano.im.ui.group.GroupScreensTest;
import ws.cysano.im.ui.chat.meta_model.FileMsgMeta;
import ws.cysano.im.ui.friends.MsgChooseFriendActivity;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.albums.ReceivedActivity;
import ws.cysano.im.ui.albums.SelectPhotosActivity;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.ui.albums.SinglePhotoActivity1;
import ws.cysano.im.ui.vault.Vault;

/** A friend's pictures, received in the chat, are listed under the chats' received pictures, one kept by select mode's share and deleted by its delete, the others viewed as pictures, each forwarded to another friend, and deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.albums.photoview"}, // a sandbox of its own
        shadows = ChatScreenTest.ManagedDialogs.class)
public class ReceivedPhotosTest {

    @Test
    public void aFriendsPicturesAreViewedForwardedAndDeleted() throws Exception {
        ChatScreenTest.mountStorage(); // the device has room
        Peer[] peer = new Peer[1];
        ChatListViewActivity chat = ChatScreenTest.openKeyedChat(peer, "look");
        Peer bob = peer[0];
        bob.sendText(AppSession.getInstance().getMyProfile().userId, "a picture"); // with the friend's own key for the chat
        MessengerJobsTest.await(() -> chat.messageList.size() == 2);
        File photo = new File(chat.getCacheDir(), "photo.jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        for (int n = 0; n < 3; n++) { // not locked: kept among the received pictures
            ChatAttachmentsTest.sendPhoto(bob, photo, Files.readAllBytes(photo.toPath()), false);
        }
        MessengerJobsTest.await(() -> chat.messageList.size() == 5);
        for (int n = 2; n < 5; n++) {
            ChatGroupMessage got = (ChatGroupMessage) chat.messageList.get(n);
            MessengerJobsTest.await(() -> new File(got.message.replaceFirst("scompress", "fcompress")).exists()); // the picture, after its thumbnail
        }
        chat.finish();
        Peer carol = MessengerJobsTest.befriend("14155550123", "Carol"); // another friend, to forward the pictures to
        ChatScreenTest.bindChat(chat, String.valueOf(carol.userId));

        // the chats' received pictures: all of them, then the friend's entry; each viewed, forwarded to Carol and deleted as a picture
        MainActivity main = ChatScreenTest.main;
        main.currentFragment().getView().findViewById(R.id.received_photos_button).performClick();
        ReceivedActivity received = Vault.next(main);
        assertEquals(3, received.albumGrid.getAdapter().getCount()); // under "all", as the viewer lists them

        // the select control, which a finger reaches: one picture tapped shows its check; the action's share keeps it, its delete deletes it
        View selectControl = received.findViewById(R.id.received_activity_empty_layout);
        assertTrue(selectControl.getHeight() > 0);
        GroupScreensTest.tap(selectControl);
        SelectPhotosActivity select = Vault.next(received);
        View cell = select.photoGrid.getChildAt(0);
        select.photoGrid.performItemClick(cell, 0, 0);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.selectedIcon).getVisibility());
        File selected = new File(((AlbumData) select.albumDataList.get(0)).imageUrl);
        GroupScreensTest.tap(select.actionButton);
        ListView actions = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        assertEquals(select.getString(R.string.action_share), actions.getAdapter().getItem(1));
        actions.performItemClick(actions.getChildAt(1), 1, 1);
        assertEquals(3, select.photoGrid.getAdapter().getCount());
        assertTrue(selected.exists());
        GroupScreensTest.tap(select.actionButton);
        assertEquals(select.getString(R.string.action_delete), actions.getAdapter().getItem(0));
        actions.performItemClick(actions.getChildAt(0), 0, 0);
        assertEquals(2, select.photoGrid.getAdapter().getCount());
        assertFalse(selected.exists());
        select.finish();
        Vault.back(received, select);
        received.entryListView.performItemClick(received.entryListView.getChildAt(1), 1, 1);
        StartTest.settle(received);
        assertEquals(2, received.albumGrid.getAdapter().getCount());
        received.albumGrid.performItemClick(received.albumGrid.getChildAt(0), 0, 0);
        SinglePhotoActivity1 viewer = Vault.next(received);
        for (int left = 2; left > 0; left--) { // the viewer shows the other one after the first goes
            assertEquals(View.GONE, viewer.playOverlay.getVisibility()); // a picture, without the video's play overlay
            viewer.deleteButton.performClick(); // the chat pictures' forward: confirm, then the friend picker's Carol
            ShareActivity share = Vault.next(viewer);
            ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
            items.performItemClick(items.getChildAt(0), 0, 0);
            MsgChooseFriendActivity choose = Vault.next(share);
            ListView friends = choose.findViewById(R.id.listView);
            for (int i = friends.getHeaderViewsCount(); ; i++) {
                View row = friends.getAdapter().getView(i, null, friends);
                if ("Carol".equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
                    row.findViewById(R.id.row).performClick();
                    break;
                }
            }
            Vault.back(share, choose);
            ChatListViewActivity toCarol = Vault.next(share); // her chat, which sends the picture
            FileMsgMeta meta = new FileMsgMeta(carol.received(2).msg.pUTF8_Meta);
            assertEquals(meta.totalLength, carol.download(meta.objectID).length);
            toCarol.finish();
            viewer.lockButton.performClick();
            StartTest.settle(viewer);
            MessageDialog confirm = (MessageDialog) ShadowDialog.getLatestDialog();
            assertEquals(viewer.getString(R.string.deletePhotoTitle), confirm.titleView.getText().toString());
            File picture = new File(viewer.currentAlbum.imageUrl);
            confirm.confirmButton.performClick();
            StartTest.settle(viewer);
            assertFalse(picture.exists());
            assertEquals(left == 1, viewer.isFinishing());
        }
    }
}
