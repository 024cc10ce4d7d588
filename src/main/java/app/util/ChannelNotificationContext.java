/*
 * Wraps a Context to supply Notification.Builder objects. On API 26 and above, getBuilder
 * registers channel "channel_1" and returns a builder bound to that channel. Below API 26 it
 * returns a plain builder without a channel. The NotificationManager is looked up lazily and
 * cached in channelManager.
 */
package app.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import androidx.annotation.RequiresApi;

public class ChannelNotificationContext extends ContextWrapper
{
    private static final String CHANNEL_ID = "channel_1";
    public NotificationManager channelManager;

    public ChannelNotificationContext(final Context context)
    {
        super(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public void createChannel()
    {
        // Importance 4 is NotificationManager.IMPORTANCE_HIGH. Registering an ID that already
        // exists does not create a second channel, so repeating this call on every getBuilder
        // leaves a single channel.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Notifications", 4);
        notificationManager().createNotificationChannel(channel);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification.Builder newChannelBuilder()
    {
        VersionHelper.prepare();
        return NotificationBuilders.createBuilder(this.getApplicationContext(), CHANNEL_ID);
    }

    public final NotificationManager notificationManager()
    {
        if (this.channelManager == null)
        {
            // The manager is fetched from the wrapped context on first use and cached, so later
            // calls skip the system service lookup.
            this.channelManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
        }
        return this.channelManager;
    }

    public Notification.Builder getBuilder()
    {
        Notification.Builder builder = null;
        if (Build.VERSION.SDK_INT >= 26)
        {
            // The channel is registered before the builder is made, so notifications built for
            // CHANNEL_ID have a channel to post to.
            createChannel();
            builder = newChannelBuilder();
        }
        else
        {
            builder = legacyBuilder();
        }
        return builder;
    }

    public Notification.Builder legacyBuilder()
    {
        return new Notification.Builder(this.getApplicationContext());
    }
}
