package ws.cysano.im.ui.chat.nativechat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;

import app.config.AppPaths;
import app.core2.AppSession;
import app.sticker.CacheFileUtil;
import app.resources.ResourceIds2;

import crypto.CryptoUtil;
import crypto.LargeFileCrypto;

import start.StartTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest.Peer;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import resources.ViewIds;
import ws.cysano.im.R;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.AddPhotoActivity;
import ws.cysano.im.ui.chat.AddVideoActivity;
import ws.cysano.im.ui.chat.ChooseChatContactsActivity;
import app.chat.support.VCardCodec;
import app.contact.Contact;
import app.crypto2.LocalCrypto;
import ws.cysano.im.ui.chat.map.GoogleMapV2Activity;
import ws.cysano.im.ui.chat.meta_model.FileMsgMeta;

/** The chat's attachments, from the plus panel, sent to the friend and received there. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.chat"}, // a sandbox of its own: the app's singletons start afresh
        shadows = ChatScreenTest.ManagedDialogs.class)
public class ChatAttachmentsTest {

    @Test
    public void eachAttachmentReachesTheFriend() throws Exception {
        ChatScreenTest.mountStorage(); // the device has room
        Peer[] peer = new Peer[1];
        ChatListViewActivity chat = ChatScreenTest.openKeyedChat(peer, "look");
        Peer bob = peer[0];
        File photo = ChatScreenTest.sendGalleryPhoto(chat);
        MessengerJobsTest.await(() -> chat.messageList.size() == 2);

        // the friend is offered the picture: a file message naming the content object, which holds
        // the thumbnail, then the picture, each under the chat's key
        IncomingMessage in = bob.received(2);
        FileMsgMeta meta = new FileMsgMeta(in.msg.pUTF8_Meta);
        assertEquals(((ChatGroupMessage) chat.messageList.get(1)).jucoreMsgId, meta.mainMsgID);
        byte[] object = bob.download(meta.objectID);
        assertEquals(meta.totalLength, object.length);
        byte[] thumbnail = new CryptoUtil().splitAesDecrypt(Arrays.copyOf(object, meta.thumbnailLength), bob.userId, 0, 0, true);
        assertEquals(0xD8FF, (thumbnail[0] & 0xFF) | (thumbnail[1] & 0xFF) << 8); // a JPEG

        // the friend's picture comes the same way, shows in the open chat and is fetched from the server
        long me = AppSession.getInstance().getMyProfile().userId;
        bob.sendText(me, "nice"); // with the friend's own key for the chat
        MessengerJobsTest.await(() -> chat.messageList.size() == 3);
        sendPhoto(bob, photo, thumbnail, true);
        MessengerJobsTest.await(() -> chat.messageList.size() == 4);
        ChatGroupMessage got = (ChatGroupMessage) chat.messageList.get(3);
        assertEquals(2, got.messageType);
        assertEquals(0, got.isSelf);
        MessengerJobsTest.await(() -> new File(got.message.replaceFirst("scompress", "fcompress")).exists()); // the picture, after its thumbnail
        assertTrue(new File(got.message).exists());

        // the camera: the plus panel's camera tab, the app's photo chooser's "takePhoto", the camera's picture
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chat.findViewById(R.id.third_panel_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.grantButton).performClick();
        Intent chooser = shadowOf(chat).getNextStartedActivityForResult().intent;
        AddPhotoActivity photos = Robolectric.buildActivity(AddPhotoActivity.class, chooser).setup().get();
        photos.takePhotoButton.performClick();
        shadowOf(chat).receiveResult(chooser, shadowOf(photos).getResultCode(), shadowOf(photos).getResultIntent());
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(ChatListViewActivity.pendingEvent.photoPath)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent());
        MessengerJobsTest.await(() -> chat.messageList.size() == 5);
        assertEquals(((ChatGroupMessage) chat.messageList.get(4)).jucoreMsgId, new FileMsgMeta(bob.received(2).msg.pUTF8_Meta).mainMsgID);

        // a contact card: the contact tab, the chooser's card of the picked contact
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        chat.findViewById(R.id.sixth_panel_layout).performClick();
        Intent contacts = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(ChooseChatContactsActivity.class.getName(), contacts.getComponent().getClassName());
        Contact carol = new Contact();
        carol.displayName = "Carol";
        String card = new VCardCodec().exportVCard(carol, chat, chat.accountId);
        shadowOf(chat).receiveResult(contacts, Activity.RESULT_OK, new Intent().putExtra("contact", carol).putExtra("vcardFilePath", card));
        MessengerJobsTest.await(() -> chat.messageList.size() == 6);
        meta = new FileMsgMeta(bob.received(4).msg.pUTF8_Meta);
        assertTrue(new String(new CryptoUtil().splitAesDecrypt(bob.download(meta.objectID), bob.userId, 0, 0, true)).startsWith("BEGIN:VCARD"));

        // a location: the location tab, the map screen's snapshot (the map's render is the host's) and position
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PackageInfo services = new PackageInfo();
        services.packageName = "com.google.android.gms"; // the device has the maps' services
        shadowOf(chat.getPackageManager()).installPackage(services);
        chat.findViewById(R.id.fourth_panel_layout).performClick();
        Intent map = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(GoogleMapV2Activity.class.getName(), map.getComponent().getClassName());
        File snapshot = new File(chat.getCacheDir(), "map.dat");
        new LocalCrypto().encryptThumbToFileWithIndex(Files.readAllBytes(photo.toPath()), snapshot.getPath(), chat.accountId);
        shadowOf(chat).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("mapPath", snapshot.getPath()).putExtra("position", "-122.4,37.8,13"));
        MessengerJobsTest.await(() -> chat.messageList.size() == 7);
        IncomingMessage place = bob.received(3);
        meta = new FileMsgMeta(place.msg.pUTF8_Meta);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), new CryptoUtil().splitAesDecrypt(bob.download(meta.objectID), bob.userId, 0, 0, true));
        ChatScreenTest.lastStarted(chat); // screens started before the tap
        ChatRowsTest.tap(chat, 6, ResourceIds2.messageContent); // tapped, the place opens on the map
        ShadowDialog.getLatestDialog().findViewById(R.id.grantButton).performClick();
        Intent shown = ChatScreenTest.lastStarted(chat);
        assertEquals(GoogleMapV2Activity.class.getName(), shown.getComponent().getClassName());
        assertEquals("-122.4,37.8", shown.getStringExtra("from")); // the place, which the map screen parses

        // a sticker: the sticker button, the first sticker of its first page
        chat.findViewById(R.id.chat_add_sticker_bn).performClick();
        GridView stickers = (GridView) chat.stickerLayout.pageViews.get(1);
        stickers.performItemClick(null, 0, 0);
        bob.readNext();
        JSONArray sticker = new JSONArray(new String(bob.last.msg.pUTF8_Meta, StandardCharsets.UTF_8).replace("\0", ""));
        assertEquals("17", sticker.getString(0));
        assertEquals("Aa1001.png", sticker.getString(8));

        // a video: the video tab, the picker's "from album", the gallery's video as the media store knows it
        File video = new File(chat.getCacheDir(), "clip.mp4");
        Files.write(video.toPath(), "a small clip".getBytes(StandardCharsets.UTF_8));
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1000000, bitmap);
        Robolectric.setupContentProvider(VideoStore.class, "media");
        VideoStore.path = video.getPath();
        int sent = chat.messageList.size();
        chat.findViewById(R.id.first_panel_layout).performClick();
        Intent choices = shadowOf(chat).getNextStartedActivityForResult().intent;
        AddVideoActivity videos = Robolectric.buildActivity(AddVideoActivity.class, choices).setup().get();
        ((ListView) videos.dialog.findViewById(ResourceIds2.list_view)).performItemClick(null, 0, 0);
        shadowOf(chat).receiveResult(choices, shadowOf(videos).getResultCode(), shadowOf(videos).getResultIntent());
        Intent gallery = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/7")));
        MessengerJobsTest.await(() -> chat.messageList.size() == sent + 1);
        meta = new FileMsgMeta(bob.received(5).msg.pUTF8_Meta); // a video message offering the content object
        assertEquals(((ChatGroupMessage) chat.messageList.get(sent)).jucoreMsgId, meta.mainMsgID);
        object = bob.download(meta.objectID);
        thumbnail = new CryptoUtil().splitAesDecrypt(Arrays.copyOf(object, meta.thumbnailLength), bob.userId, 0, 0, true);
        assertEquals(0xD8FF, (thumbnail[0] & 0xFF) | (thumbnail[1] & 0xFF) << 8); // the frame, a JPEG
        File sealed = new File(chat.getCacheDir(), "sealed");
        Files.write(sealed.toPath(), object);
        File clip = new File(chat.getCacheDir(), "clip.got");
        assertTrue(LargeFileCrypto.decryptFile(sealed.getPath(), clip.getPath(), meta.thumbnailLength, 0, bob.userId, 0));
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(clip.toPath()));
    }

    /** In the sticker panel, a row that showed a sticker on disk and is reused for one not yet on disk shows no sticker. */
    @Test
    @Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.chat", "sticker"}) // a sandbox of its own, apart from the other case's
    public void aReusedStickerRowShowsNoStaleSticker() throws Exception {
        ChatListViewActivity chat = ChatScreenTest.openChat(new Peer[1]);
        chat.findViewById(R.id.chat_add_sticker_bn).performClick();
        GridView stickers = (GridView) chat.stickerLayout.pageViews.get(1);
        File stored = new File(AppPaths.baseDir + "AaP", CacheFileUtil.md5Hex((String) stickers.getAdapter().getItem(0)));
        stored.getParentFile().mkdirs();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Files.write(stored.toPath(), new CryptoUtil().aesEncryptWithKey(png.toByteArray(), Base64.decode("33Pgm7rcN5JEqFEWCCbgrA==", Base64.NO_WRAP)));
        View row = stickers.getAdapter().getView(0, null, stickers);
        ImageView image = row.findViewById(ViewIds.stickerImage);
        MessengerJobsTest.await(() -> { shadowOf(Looper.getMainLooper()).idle(); return image.getDrawable() != null; });
        stickers.getAdapter().getView(1, row, stickers); // the grid scrolls: the row now holds the second sticker
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(image.getDrawable());
    }

    /**
     * The friend's app sends this picture with its thumbnail, locked (lock level 1, 5 seconds) or not: sealed under the
     * friend's key for the chat, uploaded, offered in a file message.
     */
    static void sendPhoto(Peer bob, File photo, byte[] thumbnail, boolean locked) throws Exception {
        File sealed = File.createTempFile("sealed", null, RuntimeEnvironment.getApplication().getCacheDir());
        int[] sizes = new int[2];
        LargeFileCrypto.encryptFileWithSizes(photo.getPath(), sealed.getPath(), thumbnail, 0, bob.userId, 0, sizes);
        byte[] data = Files.readAllBytes(sealed.toPath());
        long objectId = bob.upload(data), msgId = bob.AllocMessageID();
        byte[] fileMeta = (new JSONArray().put(0).put(777).put(0).put(locked ? 1 : 0).put(String.valueOf(objectId)).put(data.length).put(sizes[0]).put("0")
                .put("4_0_6").put(msgId).put("110").put(0).put(0).put("").put(locked ? 5 : 0) + "\0").getBytes(StandardCharsets.UTF_8);
        bob.SendMsgToUser(AppSession.getInstance().getMyProfile().userId, 769, msgId, 2, 52, 0, null, fileMeta.length, fileMeta);
    }

    /** The media store as the gallery's answer reaches it: one video, at path, two seconds long. */
    public static class VideoStore extends ContentProvider {
        static String path;

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Video.VideoColumns._ID,
                    MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.DURATION});
            cursor.addRow(new Object[] {7, path, 2000});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "video/mp4";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
