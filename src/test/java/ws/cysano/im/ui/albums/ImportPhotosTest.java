package ws.cysano.im.ui.albums;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import app.core2.AppSession;
import app.crypto2.LocalCrypto;

import start.StartTest;

import ws.cysano.im.R;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.ui.vault.Vault;

/** Albums from the vault: two pictures picked in the device's picker are hidden, encrypted, in the default album, listed there, viewed, and one deleted in select mode. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ws.cysano.im.ui.albums") // a sandbox of its own: the app's singletons start afresh
public class ImportPhotosTest {

    @Test
    public void twoPickedPicturesAreHiddenInTheDefaultAlbumViewedAndOneDeleted() throws Exception {
        List<File> photos = new ArrayList<>();
        for (String name : new String[] {"beach.jpg", "street.jpg"}) {
            File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
            photos.add(photo);
        }
        Media.photos = photos;
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);

        AlbumsActivity1 albums = Vault.open(R.id.vaultHiddenAlbum);
        albums.albumListView.performItemClick(albums.albumListView.getChildAt(0), 0, 0);
        AlbumDataListActivity album = Vault.next(albums);
        album.findViewById(R.id.id_i_camera_photo).performClick();
        StartTest.settle(album);
        // the device's picker answers with the two pictures
        Intent picker = shadowOf(album).getNextStartedActivityForResult().intent;
        ClipData picked = ClipData.newRawUri("photos", Media.uri(0));
        picked.addItem(new ClipData.Item(Media.uri(1)));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(album).receiveResult(picker, Activity.RESULT_OK, result);
        Vault.resume(album);

        assertEquals(2, album.gridView.getAdapter().getCount());
        AlbumData first = (AlbumData) album.albumDataList.get(1);
        assertFalse(java.util.Arrays.equals(Files.readAllBytes(photos.get(0).toPath()), Files.readAllBytes(new File(first.imageUrl).toPath())));
        File shown = new File(album.getCacheDir(), "shown.jpg");
        new LocalCrypto().decryptFileWithIndex(first.imageUrl, shown.getPath(), AppSession.getInstance().getCurrentUserId());
        assertArrayEquals(Files.readAllBytes(photos.get(0).toPath()), Files.readAllBytes(shown.toPath()));

        album.gridView.performItemClick(album.gridView.getChildAt(1), 1, 1);
        Activity viewer = Vault.next(album);
        assertEquals(SinglePhotoActivity1.class, viewer.getClass());
        viewer.finish();
        Vault.back(album, viewer);

        // select mode: the other picture picked and deleted through the delete menu
        album.findViewById(R.id.addLayout).performClick();
        StartTest.settle(album);
        File second = new File(((AlbumData) album.albumDataList.get(0)).imageUrl);
        album.gridView.performItemClick(album.gridView.getChildAt(0), 0, 0);
        StartTest.settle(album);
        album.findViewById(R.id.id_b_select_delete).performClick();
        StartTest.settle(album);
        if (shadowOf(album).peekNextStartedActivity() != null) { // the daily cloud alert comes first: closed, then delete again
            Vault.next(album).findViewById(R.id.close_button).performClick();
            album.findViewById(R.id.id_b_select_delete).performClick();
            StartTest.settle(album);
        }
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        menu.performItemClick(menu.getChildAt(0), 0, 0); // Delete
        StartTest.settle(album);
        assertEquals(1, album.gridView.getAdapter().getCount());
        assertEquals(first.imageUrl, ((AlbumData) album.albumDataList.get(0)).imageUrl);
        assertFalse(second.exists());
    }

    /** The device's MediaStore, holding the pictures, each readable through its row. */
    public static class Media extends ContentProvider {
        public static List<File> photos;

        public static Uri uri(int i) {
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, i + 1);
        }

        @Override public boolean onCreate() {
            for (int i = 0; i < photos.size(); i++) {
                File photo = photos.get(i);
                shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri(i), () -> {
                    try {
                        return new FileInputStream(photo);
                    } catch (FileNotFoundException e) {
                        throw new AssertionError(e);
                    }
                });
            }
            return true;
        }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[] {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.ORIENTATION});
            for (int i = 0; i < photos.size(); i++) {
                if (uri.equals(uri(i)) || args != null && photos.get(i).getPath().equals(args[0])) {
                    rows.addRow(new Object[] {i + 1, photos.get(i).getPath(), 0});
                }
            }
            return rows;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }
}
