package ws.cysano.im.ui.applockmanager;

import android.content.Context;

import java.util.ArrayList;

import app.applock.AppLockManager;
import app.applock.AppLockStub;
import app.core2.AppSession;

/**
 * The app lock entry of the vault: the list of locked apps. When this app goes to the background
 * the current user's locked apps are handed to the lock service, where the device supports one.
 */
public class AppLockManagerActivity extends AppLockedManagerActivity {

    public static void onAppBackground(Context context) {
        if (!AppLockStub.isSupported(context)) {
            return;
        }
        ArrayList list = AppLockManager.getInstance(context).getAppsByLevel(AppSession.getInstance().getCurrentUserId());
        AppLockStub.notifyAppsChanged(context, list != null ? list : new ArrayList());
    }
}
