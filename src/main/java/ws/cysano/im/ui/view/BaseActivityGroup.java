/*
 * Gives ActivityGroup screens the deferred lock check: onStop sets lockInProgress when
 * AppStateUtil.isAppRunning reports true for the "MainActivity" tag, and onResume shows
 * LockoutActivity when isRegistered is set and isActive is clear.
 */
package ws.cysano.im.ui.view;

import android.app.ActivityGroup;
import android.content.Intent;

import app.core2.AppSession;

import app.core3.ScreenLockManager;

import app.util.AppStateUtil;

import ws.cysano.im.ui.others.LockoutActivity;

public class BaseActivityGroup extends ActivityGroup {
    @Override
    public void onResume() {
        super.onResume();
        final boolean inCopy = AppSession.getInstance().isActive;
        boolean showLock = AppSession.getInstance().shouldShowPasscode();
        if (AppSession.getInstance().isRegistered &&
                !inCopy) {
            // reset screen lock
            ScreenLockManager.lockInProgress = false;
            AppSession.getInstance().isRegistered = false;

            Intent intent;
            if (showLock) {
                intent = new Intent(this, LockoutActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (AppStateUtil.isAppRunning(this, "MainActivity")) {
            ScreenLockManager.lockInProgress = true;
        }
    }
}
