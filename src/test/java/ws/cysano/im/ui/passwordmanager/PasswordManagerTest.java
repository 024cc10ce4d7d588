package ws.cysano.im.ui.passwordmanager;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import app.core2.AppSession;
import app.db2.PasswordTableOperation;

import ws.cysano.im.ui.login_registe.Accounts;
import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;

/** A password saved in a folder, as the details screen saves it, is listed there and in the newest list, decrypted. */
@RunWith(RobolectricTestRunner.class)
public class PasswordManagerTest {

    @Test
    public void aSavedPasswordIsListedInItsFolderAndAmongTheNewest() {
        Context context = RuntimeEnvironment.getApplication();
        Accounts.setUpMain("main1234");
        String me = String.valueOf(AppSession.getInstance().getCurrentUserId());
        PasswordTableOperation.initDefaultPasswordItems(me, context);
        List<PasswordItem> folders = PasswordTableOperation.queryPasswordItems(me, context);
        PasswordItem folder = folders.get(0);

        PasswordItem entry = new PasswordItem();
        entry.itemId = -1;
        entry.categoryId = folder.itemId;
        PasswordItem field = new PasswordItem();
        field.title = "Bank";
        field.alias = "s3cret!";
        TreeMap<Integer, ArrayList<PasswordItem>> groups = new TreeMap<>();
        groups.put(0, new ArrayList<>(List.of(field)));
        PasswordTableOperation.insertPasswordDetails(groups, entry, context);

        List<PasswordItem> inFolder = PasswordTableOperation.queryChildPasswords(me, folder.categoryId, folder.itemId, context);
        assertEquals(1, inFolder.size());
        assertEquals("Bank", inFolder.get(0).title);
        assertEquals("s3cret!", inFolder.get(0).alias);
        PasswordItem all = null;
        for (PasswordItem f : (List<PasswordItem>) PasswordTableOperation.queryPasswordItems(me, context)) {
            if (f.categoryId == 1) all = f;
        }
        assertEquals(1, PasswordTableOperation.queryChildPasswords(me, all.categoryId, all.itemId, context).size());
    }
}
