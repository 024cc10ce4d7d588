package ws.cysano.im.ui.albums;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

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
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import app.core2.AppSession;
import app.crypto2.LocalCrypto;
import app.db2.AlbumDao;
import app.dialog2.MessageDialog;

import start.StartTest;

import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.R;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.ui.contacts.SelectContactActivity;
import ws.cysano.im.ui.vault.Vault;

/**
 * Albums from the vault: two pictures picked in the device's picker are hidden, encrypted, in the default album, listed
 * there, viewed, and one deleted in select mode; two more taken with the camera, shared by e-mail as the plain pictures,
 * then moved to an album of one's own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ws.cysano.im.ui.albums") // a sandbox of its own: the app's singletons start afresh
public class ImportPhotosTest {

    @Test
    public void picturesAreHiddenViewedDeletedTakenSharedAndMoved() throws Exception {
        List<File> photos = devicePhotos("beach.jpg", "street.jpg");

        AlbumsActivity1 albums = Vault.open(R.id.vaultHiddenAlbum);
        albums.findViewById(R.id.create_albums).performClick(); // an album of one's own, to move pictures to
        MessageDialog create = (MessageDialog) ShadowDialog.getLatestDialog();
        create.inputView.setText("Trips");
        create.confirmButton.performClick();
        StartTest.settle(albums);
        albums.albumListView.performItemClick(albums.albumListView.getChildAt(0), 0, 0);
        AlbumDataListActivity album = Vault.next(albums);
        pick(album);

        assertEquals(2, album.gridView.getAdapter().getCount());
        AlbumData first = (AlbumData) album.albumDataList.get(1);
        assertFalse(java.util.Arrays.equals(Files.readAllBytes(photos.get(0).toPath()), Files.readAllBytes(new File(first.imageUrl).toPath())));
        File shown = new File(album.getCacheDir(), "shown.jpg");
        new LocalCrypto().decryptFileWithIndex(first.imageUrl, shown.getPath(), AppSession.getInstance().getCurrentUserId());
        assertArrayEquals(Files.readAllBytes(photos.get(0).toPath()), Files.readAllBytes(shown.toPath()));

        album.gridView.performItemClick(album.gridView.getChildAt(1), 1, 1);
        SinglePhotoActivity1 viewer = Vault.next(album);
        for (int i = 1; i >= 0; i--) { // each picture, swiped to: a picture, without the video's play overlay
            viewer.viewPager.setCurrentItem(i);
            StartTest.settle(viewer);
            assertEquals(View.GONE, viewer.playOverlay.getVisibility());
        }
        viewer.finish();
        Vault.back(album, viewer);

        // select mode: the other picture picked and deleted through the delete menu
        album.findViewById(R.id.addLayout).performClick();
        StartTest.settle(album);
        File second = new File(((AlbumData) album.albumDataList.get(0)).imageUrl);
        album.gridView.performItemClick(album.gridView.getChildAt(0), 0, 0);
        StartTest.settle(album);
        deleteSelected(album);
        assertEquals(1, album.gridView.getAdapter().getCount());
        assertEquals(first.imageUrl, ((AlbumData) album.albumDataList.get(0)).imageUrl);
        assertFalse(second.exists());
        album.findViewById(R.id.ll_header_right_exit).performClick();
        StartTest.settle(album);

        // the camera: two pictures taken, each answered by the camera app into the file it was given
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS);
        List<byte[]> shots = new ArrayList<>();
        for (int shot = 0; shot < 2; shot++) {
            album.findViewById(R.id.id_b_add_private_photo).performClick();
            StartTest.settle(album);
            Intent camera = shadowOf(album).getNextStartedActivityForResult().intent;
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
            File taken = new File(AlbumDataListActivity.photoCapturePath);
            ImageIO.write(new BufferedImage(32 + shot, 24, BufferedImage.TYPE_INT_RGB), "jpg", taken);
            shots.add(0, Files.readAllBytes(taken.toPath()));
            shadowOf(album).receiveResult(camera, Activity.RESULT_OK, new Intent());
            Vault.resume(album);
        }
        assertEquals(3, album.gridView.getAdapter().getCount());
        while (shadowOf(album).getNextStartedActivity() != null) { // the camera's starts, answered above
        }

        // shared: both picked in select mode, sent by e-mail to a contact, the mail carrying the plain pictures
        album.findViewById(R.id.addLayout).performClick();
        StartTest.settle(album);
        for (int i = 0; i < 2; i++) {
            album.gridView.performItemClick(album.gridView.getChildAt(i), i, i);
            StartTest.settle(album);
        }
        album.findViewById(R.id.id_b_select_share).performClick();
        ShareActivity share = Vault.next(album);
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        int byMail = position(options.getAdapter(), share.getString(R.string.s22_share_to_cysano_contact));
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        options.performItemClick(options.getChildAt(byMail), byMail, byMail);
        SelectContactActivity contacts = Vault.next(share);
        View ann = contacts.contactList.getAdapter().getView(1, null, contacts.contactList); // below the search header, scrolled to
        contacts.contactList.performItemClick(ann, 1, 1);
        StartTest.settle(contacts);
        contacts.findViewById(R.id.select_contact_invite_Button).performClick();
        MessengerJobsTest.await(() -> shadowOf(contacts).peekNextStartedActivity() != null);
        Intent mail = shadowOf(contacts).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertArrayEquals(new String[] {"ann@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        ArrayList<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, attached.size());
        for (Uri uri : attached) {
            byte[] sent = Files.readAllBytes(new File(share.albumDatas.get(0).decryptedPath).getParentFile().toPath().resolve(uri.getLastPathSegment()));
            assertTrue(Arrays.equals(shots.get(0), sent) || Arrays.equals(shots.get(1), sent));
        }
        contacts.finish();
        Vault.back(share, contacts);
        Vault.back(album, share);

        // moved: the same two, through the more menu's first item, to the album of one's own
        album.findViewById(R.id.id_b_select_options).performClick();
        StartTest.settle(album);
        ListView more = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        more.performItemClick(more.getChildAt(0), 0, 0);
        SelectAlbumActivity target = Vault.next(album);
        assertEquals(1, target.listView.getAdapter().getCount()); // the album they are in is not offered
        target.listView.performItemClick(target.listView.getChildAt(0), 0, 0);
        MessengerJobsTest.await(() -> target.isFinishing());
        Vault.back(album, target);
        assertEquals(1, album.gridView.getAdapter().getCount());
        assertEquals(first.imageUrl, ((AlbumData) album.albumDataList.get(0)).imageUrl);
        album.finish();
        Vault.back(albums, album);
        albums.albumListView.performItemClick(albums.albumListView.getChildAt(1), 1, 1);
        AlbumDataListActivity trips = Vault.next(albums);
        assertEquals(2, trips.gridView.getAdapter().getCount());
    }

    /** With no photo album listed (the account's albums are gone), an album the user makes is listed at once. */
    @Test
    @Config(instrumentedPackages = {"ws.cysano.im.ui.albums", "ws.cysano.im.ui.view"}) // a sandbox of its own, apart from the other case's
    public void anAlbumMadeOnAnEmptyListIsListed() throws Exception {
        AlbumsActivity1 opened = Vault.open(R.id.vaultHiddenAlbum);
        for (Object album : opened.albumList) AlbumDao.deleteAlbum((Integer) ((Map) album).get("id"), opened);
        AlbumsActivity1 albums = Robolectric.buildActivity(AlbumsActivity1.class, opened.getIntent()).setup().get();
        StartTest.settle(albums);
        assertEquals(0, albums.albumListView.getChildCount());
        albums.findViewById(R.id.create_albums).performClick();
        MessageDialog create = (MessageDialog) ShadowDialog.getLatestDialog();
        create.inputView.setText("Trips");
        create.confirmButton.performClick();
        StartTest.settle(albums);
        assertEquals(1, albums.albumListView.getChildCount());
        assertEquals("Trips", ((TextView) albums.albumListView.getChildAt(0).findViewById(R.id.album_name)).getText().toString());
    }

    /** The device's pictures of these names, 64x48 each, served by its MediaStore. */
    public static List<File> devicePhotos(String... names) throws Exception {
        List<File> photos = new ArrayList<>();
        for (String name : names) {
            File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
            photos.add(photo);
        }
        Media.photos = photos;
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        return photos;
    }

    /** The album's add button; the device's picker answers with all its pictures. */
    public static void pick(AlbumDataListActivity album) throws Exception {
        album.findViewById(R.id.id_i_camera_photo).performClick();
        StartTest.settle(album);
        Intent picker = shadowOf(album).getNextStartedActivityForResult().intent;
        ClipData picked = ClipData.newRawUri("photos", Media.uri(0));
        for (int i = 1; i < Media.photos.size(); i++) picked.addItem(new ClipData.Item(Media.uri(i)));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(album).receiveResult(picker, Activity.RESULT_OK, result);
        Vault.resume(album);
    }

    /** The select mode's delete button, then its menu's Delete. */
    static void deleteSelected(AlbumDataListActivity album) throws Exception {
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
    }

    private static int position(ListAdapter adapter, String text) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (text.equals(adapter.getItem(i))) return i;
        }
        throw new AssertionError(text);
    }

    /** The device's address book: one contact with an e-mail address. */
    public static class AddressBook extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(columns);
            rows.addRow(new Object[] {1, 7, "Ann", "ann@example.com", "Ann", 0});
            return rows;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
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
