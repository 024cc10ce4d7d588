package ws.cysano.im.ui.passwordmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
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
import java.util.Collections;

import javax.imageio.ImageIO;

import dialogs.ListDialog;

import start.StartTest;

import ws.cysano.im.R;
import ws.cysano.im.ui.albums.ImportPhotosTest;
import ws.cysano.im.ui.vault.Vault;

/**
 * Passwords from the vault: a folder of one's own (its name required), two passwords added in a folder by its type
 * picker and the details screen (one with a picture from the device), listed there, viewed, edited and deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ws.cysano.im.ui.passwordmanager") // a sandbox of its own: the app's singletons start afresh
public class PasswordManagerTest {

    @Test
    public void passwordsAreAddedViewedEditedAndDeletedInTheirFolder() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "card.jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ImportPhotosTest.Media.photos = Collections.singletonList(photo);
        Robolectric.setupContentProvider(ImportPhotosTest.Media.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        PasswordManagerActivity manager = Vault.open(R.id.vaultPasswords);
        // a folder of one's own: saved without a name, it is refused
        manager.findViewById(R.id.bottom_tab_next_button).performClick();
        manager.findViewById(R.id.bottom_tab_add_button).performClick();
        StartTest.settle(manager);
        View row = manager.itemContainer.getChildAt(manager.itemContainer.getChildCount() - 1);
        row.findViewById(R.id.cell_action_btn).performClick();
        assertEquals(0, manager.items.get(manager.items.size() - 1).itemId);
        ((EditText) row.findViewById(R.id.cell_name_edit)).setText("Bank");
        row.findViewById(R.id.cell_action_btn).performClick();
        manager.findViewById(R.id.bottom_tab_next_button).performClick();
        assertEquals("Bank", manager.items.get(manager.items.size() - 1).title);
        assertTrue(manager.items.get(manager.items.size() - 1).itemId > 0);

        manager.itemContainer.findViewById(R.id.password_manager_item_ll).performClick();
        PasswordChildManagerActivity folder = Vault.next(manager);
        for (String secret : new String[] {"s3cret!", "hunter2"}) {
            folder.findViewById(R.id.add_password).performClick();
            PasswordSelectActivity types = Vault.next(folder);
            types.listView.performItemClick(types.listView.getChildAt(0), 0, 0);
            PasswordDetalisActivity details = Vault.next(types);
            details.primaryValueEdit.setText(secret);
            if (secret.equals("s3cret!")) { // a picture from the device's picker
                details.findViewById(R.id.password_add_photo_button).performClick();
                PasswordAddPhotoActivity source = Vault.next(details);
                ListView choices = source.choiceDialog.listView;
                choices.performItemClick(choices.getChildAt(0), 0, 0); // choose photo
                Vault.back(details, source);
                Intent picker = shadowOf(details).getNextStartedActivityForResult().intent;
                Intent picked = new Intent();
                picked.setClipData(ClipData.newRawUri("photo", ImportPhotosTest.Media.uri(0)));
                shadowOf(details).receiveResult(picker, Activity.RESULT_OK, picked);
                StartTest.settle(details);
                assertEquals(1, details.photoPaths.size());
            }
            details.findViewById(R.id.edit_done_layout).performClick();
            details.findViewById(R.id.cancel_btn).performClick();
            Vault.back(types, details);
            Vault.back(folder, types);
        }
        assertEquals(2, folder.adapter.getCount());
        assertEquals("hunter2", folder.adapter.getItem(0).note); // newest first, under its primary value
        assertEquals("s3cret!", folder.adapter.getItem(1).note);

        // viewed: the first with its picture
        folder.listView.performItemClick(folder.listView.getChildAt(1), 1, 1);
        PasswordDetalisActivity viewed = Vault.next(folder);
        assertEquals("s3cret!", viewed.primaryValueEdit.getText().toString());
        assertEquals(1, viewed.photoPaths.size());
        assertEquals(View.VISIBLE, viewed.photoGallery.getVisibility());
        viewed.findViewById(R.id.cancel_btn).performClick();
        Vault.back(folder, viewed);

        // edited: the other (below the one just viewed, which rose to the top) changed and saved
        assertEquals("s3cret!", folder.adapter.getItem(0).note);
        folder.listView.performItemClick(folder.listView.getChildAt(1), 1, 1);
        PasswordDetalisActivity edited = Vault.next(folder);
        assertEquals("hunter2", edited.primaryValueEdit.getText().toString());
        edited.findViewById(R.id.edit_done_layout).performClick();
        edited.primaryValueEdit.setText("hunter3");
        edited.findViewById(R.id.edit_done_layout).performClick();
        edited.findViewById(R.id.cancel_btn).performClick();
        Vault.back(folder, edited);
        assertEquals("hunter3", folder.adapter.getItem(0).note);

        // deleted through its menu's first item
        folder.listView.performItemClick(folder.listView.getChildAt(0), 0, 0);
        PasswordDetalisActivity deleted = Vault.next(folder);
        deleted.findViewById(R.id.select_photo_btn).performClick();
        StartTest.settle(deleted);
        if (shadowOf(deleted).peekNextStartedActivity() != null) { // the daily cloud alert comes first: closed, then again
            Vault.next(deleted).findViewById(R.id.close_button).performClick();
            deleted.findViewById(R.id.select_photo_btn).performClick();
            StartTest.settle(deleted);
        }
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        Vault.back(folder, deleted);
        assertEquals(1, folder.adapter.getCount());
        assertEquals("s3cret!", folder.adapter.getItem(0).note);
    }
}
