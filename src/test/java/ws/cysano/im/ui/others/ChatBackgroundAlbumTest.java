package ws.cysano.im.ui.others;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.StartTest;

import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.R;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.albums.AlbumDataListActivity;
import ws.cysano.im.ui.albums.AlbumsActivity1;
import ws.cysano.im.ui.albums.ImportPhotosTest;
import ws.cysano.im.ui.vault.Vault;

/** The chat background's vault albums: an album's grid shows each hidden picture's thumbnail on its first pass, three in a row. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.ui.albums", "ws.cysano.im.ui.others"}) // a sandbox of its own
public class ChatBackgroundAlbumTest {

    @Test
    public void anAlbumsGridShowsEachPicturesThumbnail() throws Exception {
        ImportPhotosTest.devicePhotos("beach.jpg", "street.jpg", "park.jpg");
        AlbumsActivity1 albums = Vault.open(R.id.vaultHiddenAlbum);
        albums.albumListView.performItemClick(albums.albumListView.getChildAt(0), 0, 0);
        AlbumDataListActivity album = Vault.next(albums);
        ImportPhotosTest.pick(album); // hidden in the default album
        Vault.close(album); // left: its thumbnails are no longer kept

        MainActivity main = (MainActivity) MessengerJobsTest.mainScreen.get();
        main.mainGrid.performItemClick(main.mainGrid.getChildAt(4), 4, 4);
        StartTest.settle(main);
        main.findViewById(R.id.more_appearance_layout).performClick();
        AppearanceActivity appearance = Vault.next(main);
        appearance.findViewById(R.id.chatBgItem).performClick();
        ChatBgSetActivity background = Vault.next(appearance);
        background.findViewById(R.id.chat_with_local_vault_background_button).performClick();
        VisibleAlbumListActivity list = Vault.next(background);
        list.albumList.performItemClick(list.albumList.getChildAt(0), 0, 0);
        VisibleAlbumGridActivity grid = Vault.next(list);
        assertEquals(3, grid.gridView.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(grid.gridView.getChildAt(0).getTop(), grid.gridView.getChildAt(i).getTop()); // one row of three, as the cells are sized
            ImageView thumbnail = grid.gridView.getChildAt(i).findViewById(R.id.thumbnail);
            assertTrue(thumbnail.getDrawable() instanceof BitmapDrawable); // the picture, not the placeholder
            assertNotEquals(R.drawable.default_thumbnail, shadowOf(thumbnail.getDrawable()).getCreatedFromResId());
        }
    }
}
