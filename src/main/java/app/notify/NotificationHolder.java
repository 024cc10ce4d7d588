/*
 * Cancels a notification by id through a statically assigned manager, and does nothing until one
 * is set.
 */
package app.notify;

import android.app.NotificationManager;

public abstract class NotificationHolder {
    public static NotificationManager notificationManager;

    public static void cancelById(int id) {
        if (null != notificationManager) {
            notificationManager.cancel(id);
        }
    }
}
