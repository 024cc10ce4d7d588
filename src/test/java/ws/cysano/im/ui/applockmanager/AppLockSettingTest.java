package ws.cysano.im.ui.applockmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.applock.AppLockManager;
import app.core2.AppSession;
import app.db2.LockAppTable;

import ws.cysano.im.R;
import ws.cysano.im.ui.vault.Vault;

/** The app lock from the vault, by taps: apps picked and locked, a lock style chosen and kept, one app freed. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.ui.vault", "ws.cysano.im.ui.applockmanager"}) // a sandbox of its own: the app's singletons start afresh
public class AppLockSettingTest {

    /**
     * From the vault: two installed apps are picked in the lock manager's list and locked with the settings' lock
     * check; for one, a lock style is chosen and saved, its settings keep it, and the check frees it again.
     */
    @Test
    public void twoInstalledAppsArePickedAndLockedAndAStyleIsKept() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (String app : new String[] {"com.example.chat", "com.example.bank"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = app;
            info.applicationInfo.nonLocalizedLabel = app;
            shadowOf(context.getPackageManager()).installPackage(info);
            ResolveInfo launcher = new ResolveInfo();
            launcher.activityInfo = new ActivityInfo();
            launcher.activityInfo.packageName = app;
            launcher.activityInfo.name = app + ".Main";
            shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app), launcher);
        }
        AppLockManagerActivity manager = Vault.open(R.id.vaultAppLock);
        int me = AppSession.getInstance().getCurrentUserId();
        AppLockSettingActivity setting = null;
        for (String app : new String[] {"com.example.chat", "com.example.bank"}) {
            int row = 0;
            while (!app.equals(manager.appItems.get(row).get("ItempackageName"))) {
                row++;
            }
            manager.listView.performItemClick(null, row, row);
            setting = Vault.next(manager);
            setting.lockCheck.performClick();
            assertTrue(AppLockManager.getInstance(context).containsAppAtLevel(me, app));
        }
        assertEquals(2, AppLockManager.getInstance(context).getAppCount());

        setting.findViewById(R.id.changeStyleButton).performClick();
        AppLockChoiceActivity choice = Vault.next(setting);
        choice.findViewById(R.id.appLockTypeFour).performClick();
        AppLockScreenActivity style = Vault.next(choice);
        style.findViewById(R.id.saveButton).performClick();
        Vault.back(choice, style);
        assertTrue(choice.isFinishing());
        Vault.back(setting, choice);
        assertEquals(AppLockScreenActivity.SCREEN_TYPE_4, setting.screenType);
        assertTrue(setting.lockCheck.isChecked());
        assertEquals("4", LockAppTable.getLockAppByPackage("com.example.bank").getPassword());

        setting.lockCheck.performClick();
        assertFalse(AppLockManager.getInstance(context).containsAppAtLevel(me, "com.example.bank"));
        assertEquals(1, AppLockManager.getInstance(context).getAppCount());
    }
}
