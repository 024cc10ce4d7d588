package ws.cysano.im.ui.chat.nativechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaStore;

import java.io.OutputStream;

import start.StartTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest.Peer;
import ws.cysano.im.R;
import ws.cysano.im.ui.chat.AddPhotoActivity;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.meta_model.FileMsgMeta;

/** The chat's photo button: the strip of the device's recent pictures, two tapped and sent in the chat. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.view.HorizontalListView"}, // a sandbox of its own
        shadows = ChatScreenTest.ManagedDialogs.class)
public class ChatPhotoStripTest {

    @Test
    public void twoPicturesTappedInTheStripAreSent() throws Exception {
        ChatScreenTest.mountStorage(); // the device has room
        Peer[] peer = new Peer[1];
        ChatListViewActivity chat = ChatScreenTest.openKeyedChat(peer, "look");
        for (int n = 0; n < 2; n++) { // the device's gallery holds two pictures
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "beach" + n + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            Uri picture = chat.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = chat.getContentResolver().openOutputStream(picture)) {
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chat.findViewById(R.id.messages_chat_down_maintain_input_left_button1).performClick();
        StartTest.settle(chat);
        chat.findViewById(R.id.third_panel_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.grantButton).performClick(); // the app's word on the permission
        Intent chooser = shadowOf(chat).getNextStartedActivityForResult().intent;
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888)); // the media store's thumbnails, which Robolectric doesn't decode
        AddPhotoActivity photos = Robolectric.buildActivity(AddPhotoActivity.class, chooser).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, photos.photoList.getChildCount());
        for (int n = 0; n < 2; n++) { // each cell shows its picture; a tap on it checks it
            ViewGroup cell = (ViewGroup) photos.photoList.getChildAt(n);
            assertNotNull(((ImageView) cell.getChildAt(0)).getDrawable());
            float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
            long now = SystemClock.uptimeMillis();
            photos.photoList.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            photos.photoList.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(((CompoundButton) cell.getChildAt(1)).isChecked());
        }
        assertEquals(photos.getString(R.string.photoSelectedCount, "2", "5"), photos.countText.getText().toString());

        photos.countText.performClick(); // the album button sends the two
        shadowOf(chat).receiveResult(chooser, shadowOf(photos).getResultCode(), shadowOf(photos).getResultIntent());
        MessengerJobsTest.await(() -> chat.messageList.size() == 3);
        for (int n = 1; n < 3; n++) { // both go out as picture messages
            assertEquals(2, ((ChatGroupMessage) chat.messageList.get(n)).messageType);
        }
        FileMsgMeta[] metas = {new FileMsgMeta(peer[0].received(2).msg.pUTF8_Meta), new FileMsgMeta(peer[0].received(2).msg.pUTF8_Meta)};
        assertNotEquals(metas[0].objectID, metas[1].objectID); // both reach Bob, each offering its own picture
        for (FileMsgMeta meta : metas) {
            assertEquals(meta.totalLength, peer[0].download(meta.objectID).length);
        }
    }
}
