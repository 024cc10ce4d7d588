package ws.cysano.im.ui.albums;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import app.core2.AppSession;
import app.crypto2.LocalCrypto;
import app.db2.AlbumDao;
import app.db2.AlbumDataTable;

import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.albums.VisibleAlbumData;
import ws.cysano.im.ui.login_registe.Accounts;

/** Hiding a picture, from the photo grid or the album's own picker: it is encrypted into the private album, which lists it. */
@RunWith(RobolectricTestRunner.class)
public class ImportPhotosTest {

    @Test
    public void aHiddenPictureIsEncryptedAndListedInThePrivateAlbum() throws Exception {
        int me = Accounts.setUpMain("main1234");
        ImportPhotosGridActivity screen = Robolectric.buildActivity(ImportPhotosGridActivity.class).get();
        screen.albumId = String.valueOf(AlbumDao.getDefaultAlbumId(String.valueOf(me), 1, screen));
        screen.shortSide = 480;
        screen.importing = true;
        File photo = new File(screen.getCacheDir(), "beach.jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        byte[] original = Files.readAllBytes(photo.toPath());

        inMediaStore(photo, 7);

        VisibleAlbumData picked = new VisibleAlbumData();
        picked.path = photo.getPath();
        Method importPhoto = ImportPhotosGridActivity.class.getDeclaredMethod("importPhoto",
                File.class, String.class, LocalCrypto.class, VisibleAlbumData.class);
        importPhoto.setAccessible(true);
        importPhoto.invoke(screen, photo, photo.getPath(), new LocalCrypto(), picked);

        List<AlbumData> listed = AlbumDataTable.listAlbumData(screen, screen.albumId, "1");
        assertEquals(1, listed.size());
        File hidden = new File(listed.get(0).imageUrl);
        assertFalse(java.util.Arrays.equals(original, Files.readAllBytes(hidden.toPath())));
        File shown = new File(screen.getCacheDir(), "shown.jpg");
        new LocalCrypto().decryptFileWithIndex(hidden.getPath(), shown.getPath(), AppSession.getInstance().getCurrentUserId());
        assertArrayEquals(original, Files.readAllBytes(shown.toPath()));
    }

    @Test
    public void aPicturePickedOnTheAlbumScreenIsListedInThatAlbum() throws Exception {
        int me = Accounts.setUpMain("main1234");
        AlbumDataListActivity screen = Robolectric.buildActivity(AlbumDataListActivity.class).get();
        screen.albumId = String.valueOf(AlbumDao.getDefaultAlbumId(String.valueOf(me), 1, screen));
        screen.shortSide = 480;
        File photo = new File(screen.getCacheDir(), "street.jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        inMediaStore(photo, 8);

        AlbumDataListActivity.ImportItem picked = screen.new ImportItem();
        picked.path = photo.getPath();
        picked.uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 8);
        screen.importPhotoItem(picked);

        List<AlbumData> listed = AlbumDataTable.listAlbumData(screen, screen.albumId, "1");
        assertEquals(1, listed.size());
        assertTrue(new File(listed.get(0).imageUrl).length() > 0);
    }

    /** The picker lists pictures from the MediaStore; the import reads the picture through its row. */
    private static void inMediaStore(File photo, int id) throws Exception {
        Media.photo = photo;
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), () -> {
                    try {
                        return new FileInputStream(photo);
                    } catch (FileNotFoundException e) {
                        throw new AssertionError(e);
                    }
                });
    }

    /** The device's MediaStore, holding one picture. */
    public static class Media extends ContentProvider {
        static File photo;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[] {MediaStore.Images.ImageColumns._ID});
            if (args != null && photo.getPath().equals(args[0])) rows.addRow(new Object[] {7});
            return rows;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }
}
