/*
 * Builds an InAppUpdateManager for a MainActivity, which is also its listener, sets the update
 * mode and then starts work. startFlexibleUpdate only checks for a flexible, non-forced update.
 * startUpdate runs the update flow itself, either flexible and not forced or immediate and forced.
 * Every call creates a new manager with the same builder argument, so no state carries over
 * between calls.
 */
package ws.cysano.im.model.googleupdate;

import app.update.UpdateType;
import ws.cysano.im.ui.MainActivity;

public abstract class InAppUpdateHelper {

    public static void startFlexibleUpdate(MainActivity activity) {
        InAppUpdateManager inAppUpdateManager = InAppUpdateManager.builder(activity, 530).setListener(activity);
        inAppUpdateManager.setForceUpdate(false);
        // Custom notification is set only in flexible mode; the immediate branch leaves it at the
        // manager's default.
        inAppUpdateManager.setUpdateType(UpdateType.FLEXIBLE).setCustomNotification(false);
        inAppUpdateManager.checkForUpdate();
    }

    public static void startUpdate(MainActivity activity, boolean isFlexibleUpdate) {
        if (isFlexibleUpdate) {
            //first start flexible update
            InAppUpdateManager inAppUpdateManager = InAppUpdateManager.builder(activity, 530).setListener(activity);
            inAppUpdateManager.setForceUpdate(false);
            inAppUpdateManager.setUpdateType(UpdateType.FLEXIBLE).setCustomNotification(false);
            inAppUpdateManager.startUpdateFlow();
        } else {
            //Start immediate update
            InAppUpdateManager inAppUpdateManager = InAppUpdateManager.builder(activity, 530).setListener(activity);
            inAppUpdateManager.setForceUpdate(true);
            inAppUpdateManager.setUpdateType(UpdateType.IMMEDIATE);//Forced update
            inAppUpdateManager.startUpdateFlow();
        }
    }
}
