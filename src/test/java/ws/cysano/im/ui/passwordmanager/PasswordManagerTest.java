package ws.cysano.im.ui.passwordmanager;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ws.cysano.im.R;
import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;
import ws.cysano.im.ui.vault.Vault;

/** Passwords from the vault: two are added in a folder, by its type picker and the details screen, and listed there. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ws.cysano.im.ui.passwordmanager") // a sandbox of its own: the app's singletons start afresh
public class PasswordManagerTest {

    @Test
    public void twoPasswordsAreAddedAndListedInTheirFolder() throws Exception {
        PasswordManagerActivity manager = Vault.open(R.id.vaultPasswords);
        manager.itemContainer.findViewById(R.id.password_manager_item_ll).performClick();
        PasswordChildManagerActivity folder = Vault.next(manager);
        for (String secret : new String[] {"s3cret!", "hunter2"}) {
            folder.findViewById(R.id.add_password).performClick();
            PasswordSelectActivity types = Vault.next(folder);
            types.listView.performItemClick(types.listView.getChildAt(0), 0, 0);
            PasswordDetalisActivity details = Vault.next(types);
            details.primaryValueEdit.setText(secret);
            details.findViewById(R.id.edit_done_layout).performClick();
            details.findViewById(R.id.cancel_btn).performClick();
            Vault.back(types, details);
            Vault.back(folder, types);
        }
        assertEquals(2, folder.adapter.getCount());
        assertEquals("hunter2", folder.adapter.getItem(0).note); // newest first, under its primary value
        assertEquals("s3cret!", folder.adapter.getItem(1).note);
    }
}
