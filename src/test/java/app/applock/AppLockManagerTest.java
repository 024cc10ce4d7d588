package app.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.db2.LockAppTable;

import ws.cysano.im.model.applockmanager.LockAppData;
import ws.cysano.im.ui.login_registe.Accounts;

/** An app put under the lock stays locked after a restart, once, and is freed again. */
@RunWith(RobolectricTestRunner.class)
public class AppLockManagerTest {

    @Test
    public void aLockedAppStaysLockedAfterARestartUntilItIsFreed() {
        Context context = RuntimeEnvironment.getApplication();
        int me = Accounts.setUpMain("main1234");
        AppLockManager.sharedInstance = null;
        LockAppData chat = new LockAppData();
        chat.packageName = "com.example.chat";
        chat.label = "Chat";
        chat.notifyMode = me;
        chat.status = 1;
        assertTrue(AppLockManager.getInstance(context).updateApp(me, chat.packageName, chat));
        assertTrue(AppLockManager.getInstance(context).updateApp(me, chat.packageName, chat));

        AppLockManager.sharedInstance = null;
        AppLockManager restarted = AppLockManager.getInstance(context);
        assertTrue(restarted.containsAppAtLevel(me, chat.packageName));
        assertEquals(1, restarted.getAppCount());

        chat.status = 0;
        restarted.updateApp(me, chat.packageName, chat);
        assertFalse(restarted.containsAppAtLevel(me, chat.packageName));
        assertEquals(0, LockAppTable.getLockAppByPackage(chat.packageName).getStatus());
        assertEquals(0, LockAppTable.getLockedApps().size());
    }
}
