package ws.cysano.im.ui.chat.nativechat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;

import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest.Peer;
import ws.cysano.im.R;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.albums.ReceivedActivity;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.meta_model.FileMsgMeta;
import ws.cysano.im.ui.friends.MsgChooseFriendActivity;
import ws.cysano.im.ui.group.GroupScreensTest;

/** The chats tab's camera button: the camera's picture, sent to the friend chosen in the picker. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.chat.nativechat.camera"}, // a sandbox of its own
        shadows = ChatScreenTest.ManagedDialogs.class)
public class ChatCameraTest {

    @Test
    public void theCamerasPictureReachesTheFriendChosenInThePicker() throws Exception {
        ChatScreenTest.mountStorage(); // the device has room
        Peer[] peer = new Peer[1];
        ChatScreenTest.openKeyedChat(peer, "look").finish();
        MessengerJobsTest.mainScreen.pause().resume(); // back on the chats tab
        MainActivity main = ChatScreenTest.main;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        while (shadowOf(main).getNextStartedActivityForResult() != null) { // the screens started so far
        }
        View tab = main.currentFragment().getView();
        GroupScreensTest.tap(tab.findViewById(R.id.camera_button));
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        try (OutputStream out = main.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent());

        MsgChooseFriendActivity choose = GroupScreensTest.next(main, MsgChooseFriendActivity.class);
        ListView friends = choose.findViewById(R.id.listView);
        View bob = GroupScreensTest.row(friends, 0);
        assertEquals("Bob", ((TextView) bob.findViewById(R.id.name)).getText().toString());
        bob.findViewById(R.id.row).performClick();
        ChatListViewActivity chat = GroupScreensTest.next(choose, ChatListViewActivity.class); // the chat with the picture, which sends it
        FileMsgMeta meta = new FileMsgMeta(peer[0].received(2).msg.pUTF8_Meta); // a picture message offering the content object
        assertEquals(meta.totalLength, peer[0].download(meta.objectID).length);
        MessengerJobsTest.await(() -> chat.messageList.size() == 2);
        assertEquals(2, ((ChatGroupMessage) chat.messageList.get(1)).messageType); // shown in the chat as a picture
        chat.finish();
        GroupScreensTest.tap(tab.findViewById(R.id.sent_photos_button)); // then under the chats tab's sent pictures
        assertEquals(1, GroupScreensTest.next(main, ReceivedActivity.class).albumGrid.getAdapter().getCount());
    }
}
