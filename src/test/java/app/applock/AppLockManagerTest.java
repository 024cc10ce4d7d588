package app.applock;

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

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.db2.LockAppTable;

import ws.cysano.im.model.applockmanager.LockAppData;
import ws.cysano.im.ui.applockmanager.AppLockManagerActivity;
import ws.cysano.im.ui.applockmanager.AppLockSettingActivity;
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

    /** Two installed apps are picked in the lock manager's list and locked with the settings' lock check. */
    @Test
    public void twoInstalledAppsArePickedAndLocked() {
        Context context = RuntimeEnvironment.getApplication();
        int me = Accounts.setUpMain("main1234");
        AppLockManager.sharedInstance = null;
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

            AppLockManagerActivity manager = Robolectric.buildActivity(AppLockManagerActivity.class).setup().get();
            int row = 0;
            while (!app.equals(manager.appItems.get(row).get("ItempackageName"))) {
                row++;
            }
            manager.listView.performItemClick(null, row, row);
            Intent settings = shadowOf(manager).getNextStartedActivity();
            AppLockSettingActivity setting = Robolectric.buildActivity(AppLockSettingActivity.class, settings).setup().get();
            setting.lockCheck.performClick();
            assertTrue(AppLockManager.getInstance(context).containsAppAtLevel(me, app));
        }
        assertEquals(2, AppLockManager.getInstance(context).getAppCount());
        AppLockManagerActivity manager = Robolectric.buildActivity(AppLockManagerActivity.class).setup().get();
        for (Map<String, Object> item : manager.appItems) {
            assertEquals(true, item.get("Itemcheck"));
        }
    }
}
