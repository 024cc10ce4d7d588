/*
 * Wraps a context to build and post one notification. The constructor fills a
 * NotificationCompat.Builder with title, text and small icon, and postNotification sends it under
 * notificationId. On Android O and later it first registers a high-importance channel named by
 * channelId; on older versions it posts through NotificationManagerCompat. The builder, managers
 * and ids are public fields shared between these steps, so a changed title or text reaches the
 * builder only when initBuilder runs again.
 */
package app.notify3;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;

import app.resources.ResourceIds;
import app.util.PhoneUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class NotificationHelper extends ContextWrapper {
	public NotificationManager notificationManager;
	public NotificationManagerCompat compatManager;
	public NotificationCompat.Builder builder;

	public int notificationId;
	public String channelId = "1";
	public String title;
	public String contentText;
	public int color;

	public NotificationHelper(Context context, int id, String title, String contentText) {
		this(context, id, null, title, contentText);
	}

	public NotificationHelper(Context base, int id, String channelId, String title, String contentText) {
		super(base);

		this.notificationId = id;
		// With no channel id given, the notification id's decimal text is used, e.g. id 7 gives
		// channel "7".
		this.channelId = channelId != null ? channelId : notificationId + "";
		this.color = ResourceIds.notificationColor;
		this.title = title;
		this.contentText = contentText;

		initBuilder();
	}

	public final void initBuilder(){
		builder = createBuilder(getApplicationContext(), channelId);
		// setSmallIcon takes a drawable resource id, and here that id comes from the color field.
		builder.setSmallIcon(color);
		builder.setContentTitle(title);
		builder.setContentText(contentText);
	}

	public final NotificationCompat.Builder createBuilder(Context context, String channelId) {
		// Assigns the field as well as returning it, so every call replaces the helper's current
		// builder.
		return builder = new NotificationCompat.Builder(context, channelId);
	}

	/**
	 * 创建消息通道
	 */
	public final void createChannel() {
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// NotificationChannel exists only from API 26; below that the manager is still fetched but
		// no channel is made.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel mChannel = new NotificationChannel(channelId, "channel_name", importance);
			// 注册通道
			notificationManager.createNotificationChannel(mChannel);
		}
	}

	public final void initCompatManager(){
		compatManager = NotificationManagerCompat.from(getApplicationContext());
	}


	public void showIntentNotification(Intent intent) {
		// With FLAG_UPDATE_CURRENT, a later call using request code 0 and a matching intent
		// updates the existing PendingIntent's extras.
		PendingIntent pendingIntent = PhoneUtils.getActivityPendingIntent(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		postNotification(builder.setContentIntent(pendingIntent));
	}

	public final void postNotification(NotificationCompat.Builder builder) {
		// The channel is registered again on every post; createNotificationChannel accepts an id
		// that already exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createChannel();
			notificationManager.notify(notificationId, builder.build());
		} else {
			initCompatManager();
			compatManager.notify(notificationId, builder.build());
		}
	}
}
