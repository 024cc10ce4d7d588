package ws.cysano.im.ui.albums;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.core2.AppSession;
import app.crypto2.LocalCrypto;
import app.dialog2.MessageDialog;
import app.premium.FeatureGate;

import start.StartTest;

import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.R;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.ui.passwordmanager.DropBox;
import ws.cysano.im.ui.private_document.SyveViaFolderActivity;
import ws.cysano.im.ui.vault.Vault;

/**
 * Videos from the vault: two picked in the device's picker are hidden, encrypted, in the default video album, listed with
 * their frames, shown in the viewer as videos, then picked in select mode and deleted; the albums' Dropbox button; a .3gp
 * video, hidden as MPEG-4.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.ui.albums", "ws.cysano.im.ui.vault"}) // a sandbox of its own
public class VideoAlbumTest {

    @Test
    public void videosAreHiddenListedViewedAndDeletedThenDropboxOffered() throws Exception {
        byte[][] videos = new byte[2][];
        for (int v = 0; v < 2; v++) {
            videos[v] = new byte[5000 + v];
            for (int i = 0; i < videos[v].length; i++) videos[v][i] = (byte) (i * (v + 3));
        }
        AlbumsActivity1 albums = Vault.open(R.id.vaultVisibleAlbum);
        AlbumDataListActivity album = importVideos(albums, videos);

        assertEquals(2, album.gridView.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            AlbumData listed = (AlbumData) album.albumDataList.get(i);
            File shown = new File(album.getCacheDir(), "shown" + i);
            new LocalCrypto().decryptFileWithIndex(listed.videoUrl, shown.getPath(), AppSession.getInstance().getCurrentUserId());
            assertArrayEquals(videos[1 - i], Files.readAllBytes(shown.toPath())); // newest first
            ImageView cell = album.gridView.getChildAt(i).findViewById(R.id.id_album_video);
            assertTrue(cell.getDrawable() instanceof BitmapDrawable); // the video's frame, not the placeholder
            assertNotEquals(R.drawable.photo_default, shadowOf(cell.getDrawable()).getCreatedFromResId());
        }

        // the viewer shows each video with its play overlay
        album.gridView.performItemClick(album.gridView.getChildAt(0), 0, 0);
        SinglePhotoActivity1 viewer = Vault.next(album);
        for (int i = 0; i < 2; i++) {
            viewer.viewPager.setCurrentItem(i); // swiped to
            StartTest.settle(viewer);
            assertEquals(View.VISIBLE, viewer.playOverlay.getVisibility());
        }
        viewer.finish();
        Vault.back(album, viewer);

        // select mode: both videos picked, marked, and deleted
        File[] files = {new File(((AlbumData) album.albumDataList.get(0)).videoUrl), new File(((AlbumData) album.albumDataList.get(1)).videoUrl)};
        album.findViewById(R.id.addLayout).performClick();
        StartTest.settle(album);
        for (int i = 0; i < 2; i++) {
            album.gridView.performItemClick(album.gridView.getChildAt(i), i, i);
            StartTest.settle(album);
            assertEquals(View.VISIBLE, album.gridView.getChildAt(i).findViewById(R.id.id_iv_select_video).getVisibility());
        }
        ImportPhotosTest.deleteSelected(album);
        assertEquals(0, album.gridView.getAdapter().getCount());
        assertFalse(files[0].exists() || files[1].exists());
        album.finish();
        Vault.back(albums, album);

        // Dropbox: the albums screen's button offers the download; unpaid, the premium notice answers; paid, the folders open
        for (boolean paid : new boolean[] {false, true}) {
            FeatureGate.setFeature(paid, albums, "NewPremiunFeatursPurchase"); // the test's own purchase
            albums.findViewById(R.id.dropbox_button).performClick();
            DropBox offer = Vault.next(albums);
            offer.choiceDialog.listView.performItemClick(null, 0, 0); // download from Dropbox
            Vault.back(albums, offer);
            if (!paid) {
                MessageDialog notice = (MessageDialog) ShadowDialog.getLatestDialog();
                assertEquals(albums.getString(R.string.premium_required_title), notice.titleView.getText().toString());
                notice.cancelButton.performClick();
                StartTest.settle(albums);
            }
        }
        Intent folders = shadowOf(albums).getNextStartedActivity();
        assertEquals(SyveViaFolderActivity.class.getName(), folders.getComponent().getClassName());
        assertEquals(2, folders.getIntExtra("dropboxtype", 0));

        // a phone's .3gp video (H.263 with AMR sound, which MP4 can't hold) is hidden as MPEG-4
        Robolectric.setupContentProvider(Camera.class, MediaStore.AUTHORITY);
        AlbumDataListActivity clips = importVideos(albums, Files.readAllBytes(new File(getClass().getResource("/clip.3gp").toURI()).toPath()));
        assertEquals(1, clips.gridView.getAdapter().getCount());
        File shown = new File(clips.getCacheDir(), "shown.mp4");
        new LocalCrypto().decryptFileWithIndex(((AlbumData) clips.albumDataList.get(0)).videoUrl, shown.getPath(), AppSession.getInstance().getCurrentUserId());
        assertEquals("ftyp", new String(Files.readAllBytes(shown.toPath()), 4, 4, StandardCharsets.US_ASCII));
    }

    /** The albums screen opens the default video album, which imports these videos, picked in the device's picker, by taps. */
    public static AlbumDataListActivity importVideos(AlbumsActivity1 albums, byte[]... videos) throws Exception {
        for (int v = 0; v < videos.length; v++) {
            byte[] video = videos[v];
            // the device's media store serves the video; the player reads its copy with its frame
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri(v), () -> {
                for (File copy : RuntimeEnvironment.getApplication().getCacheDir().listFiles()) {
                    ShadowMediaMetadataRetriever.addMetadata(copy.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
                    ShadowMediaMetadataRetriever.addMetadata(copy.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
                    ShadowMediaMetadataRetriever.addMetadata(copy.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
                    Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
                    frame.eraseColor(Color.RED);
                    ShadowMediaMetadataRetriever.addFrame(copy.getPath(), 1000000L, frame);
                }
                return new ByteArrayInputStream(video);
            });
        }

        albums.albumListView.performItemClick(albums.albumListView.getChildAt(0), 0, 0);
        AlbumDataListActivity album = Vault.next(albums);
        album.findViewById(R.id.id_i_camera_photo).performClick();
        StartTest.settle(album);
        Intent picker = shadowOf(album).getNextStartedActivityForResult().intent;
        ClipData picked = ClipData.newRawUri("videos", uri(0));
        for (int v = 1; v < videos.length; v++) picked.addItem(new ClipData.Item(uri(v)));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(album).receiveResult(picker, Activity.RESULT_OK, result);
        MessengerJobsTest.await(() -> !album.importing);
        Vault.resume(album);
        return album;
    }

    /** The device's MediaStore, typing its videos as a phone's camera records them. */
    public static class Camera extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return "video/3gpp"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    private static Uri uri(int i) {
        return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, i + 1);
    }
}
