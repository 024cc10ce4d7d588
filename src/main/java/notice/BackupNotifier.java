package notice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Tells the user, in the notification bar, that a cloud backup he started has finished.
 */
public abstract class BackupNotifier {

    private static final String CHANNEL_ID = "backup";
    private static final int NOTIFICATION_ID = 7301;

    /** count items were backed up in millis milliseconds. */
    public static void notifyBackupFinished(Context context, long count, long millis) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Backup", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setContentTitle("Backup finished")
                .setContentText(count + " items in " + Math.max(1, millis / 1000) + " s")
                .setAutoCancel(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
