package ws.cysano.im.ui.chat.nativechat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.core2.AppSession;
import app.resources.ResourceIds2;
import app.crypto2.LocalCrypto;
import crypto.LargeFileCrypto;
import start.StartTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest.Peer;
import ws.cysano.im.R;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.ChatSinglePhotoActivity;

/** A video from the friend: its thumbnail, then the clip, each stored where the chat's viewer reads it; the next download follows. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "app.transfer"}, // a sandbox of its own: the app's singletons start afresh
        shadows = ChatScreenTest.ManagedDialogs.class)
public class ChatVideoTest {

    @Test
    public void twoReceivedVideosArriveAsTheSentClip() throws Exception {
        ChatScreenTest.mountStorage(); // the device has room
        Peer[] peer = new Peer[1];
        ChatListViewActivity chat = ChatScreenTest.openKeyedChat(peer, "send it");
        Peer bob = peer[0];
        long me = AppSession.getInstance().getMyProfile().userId;
        bob.sendText(me, "here"); // with the friend's own key for the chat
        MessengerJobsTest.await(() -> chat.messageList.size() == 2);

        // an MP4 clip (ffmpeg's test pattern) with its first frame as the thumbnail, as the app sends one
        File clip = new File(chat.getCacheDir(), "clip.mp4");
        Files.copy(getClass().getResourceAsStream("/clip.mp4"), clip.toPath());
        Bitmap frame = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        File sealed = new File(chat.getCacheDir(), "sealed");
        int[] sizes = new int[2];
        LargeFileCrypto.encryptFileWithSizes(clip.getPath(), sealed.getPath(), jpeg.toByteArray(), 0, bob.userId, 0, sizes);
        byte[] data = Files.readAllBytes(sealed.toPath());

        for (int i = 0; i < 2; i++) { // two at once: the second download waits behind the first
            long objectId = bob.upload(data), msgId = bob.AllocMessageID();
            byte[] meta = (new JSONArray().put(0).put(777).put(0).put(0).put(String.valueOf(objectId)).put(data.length).put(sizes[0]).put(1)
                    .put("4_0_6").put(msgId).put("110").put(0).put(0).put("").put(0) + "\0").getBytes(StandardCharsets.UTF_8);
            bob.SendMsgToUser(me, 769, msgId, 5, 52, 0, null, meta.length, meta);
        }
        MessengerJobsTest.await(() -> chat.messageList.size() == 4);
        int index = AppSession.getInstance().getCurrentUserId();
        for (int n = 2; n < 4; n++) {
            ChatGroupMessage got = (ChatGroupMessage) chat.messageList.get(n);
            assertEquals(5, got.messageType);
            File video = new File(got.message.replace("videothumb", "videos")); // where the chat's viewer finds the clip
            File played = new File(chat.getCacheDir(), "played" + n);
            MessengerJobsTest.await(() -> video.exists() && new LocalCrypto().decryptFileWithIndex(video.getPath(), played.getPath(), index)
                    && played.length() == clip.length());
            assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(played.toPath()));
            assertTrue(new LocalCrypto().decryptBitmapWithIndex(got.message, 32, 32, index) != null); // the thumbnail shows
        }

        // tapped, each opens the viewer, whose play button plays the sent clip
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (int n = 2; n < 4; n++) {
            ChatScreenTest.lastStarted(chat); // screens started before the tap
            ChatRowsTest.tap(chat, n, ResourceIds2.messageContent);
            Intent opened = ChatScreenTest.lastStarted(chat);
            Activity viewer = Robolectric.buildActivity(ChatSinglePhotoActivity.class, opened).setup().get();
            StartTest.settle(viewer);
            viewer.findViewById(ResourceIds2.singlePhotoVideoIcon).performClick();
            MessengerJobsTest.await(() -> shadowOf(viewer).peekNextStartedActivity() != null);
            File playing = new File(shadowOf(viewer).getNextStartedActivity().getStringExtra("path"));
            assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(playing.toPath()));
        }
    }
}
