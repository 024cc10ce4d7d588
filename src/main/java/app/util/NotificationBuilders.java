/*
 * Creates a Notification.Builder bound to a channel id, a constructor that exists only from API
 * 26.
 */
package app.util;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

public abstract class NotificationBuilders
{
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static Notification.Builder createBuilder(Context context, String channelId)
    {
        return new Notification.Builder(context, channelId);
    }
}
