/*
 * Posts status-bar notifications for incoming circle messages through the shared system
 * NotificationManager. showNotification picks the path: in the foreground it calls
 * showPersonalNotification, in the background with no lock screen it calls showGroupNotification,
 * and in the background on a lock screen it posts nothing. Each helper rebuilds the shared builder
 * field through buildBuilder and setContent and returns whether to post. showNotification then
 * cancels and reposts under an id derived from the circle id. One lazily created instance keeps
 * the builder, counters and maps between calls.
 */
package app.circle.groupmsg;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import app.chat.support.ChatNotifier;

import app.util.AppStateUtil;
import app.util.CMTracer;
import app.util.ChannelNotificationContext;
import app.util.PhoneUtils;
import app.util.StringHelper;

import app.core2.AppSession;

import app.alerts.NotificationUtil;
import app.alerts.NotifyRule;
import app.alerts.SecuritySettings;

import app.push.PushNotifier;

import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.chat.nativechat.EmptyActivity;

import app.resources.ResourceIds;
import app.resources.ResourceIds3;

public class GroupNotificationManager {
	public String tag = "GroupNotificationManager";

	public static GroupNotificationManager instance;
	public Intent intent;
	/**
	 * Rebuilt by buildBuilder on every helper call and read by showNotification right after, so a
	 * helper must run before each notify.
	 */
	public Notification.Builder builder;
	/**
	 * Copied from GenericService at construction; if it is null then, cancel and notify are
	 * skipped for the life of this instance.
	 */
	public NotificationManager notificationManager;
	/**
	 * Per-groupAdmin message counts, incremented by showGroupNotification before any of its
	 * checks.
	 */
	public Map groupCounts = new HashMap<String, Integer>(2);
	/**
	 * Maps a circle's notification id string to a number drawn from notificationCounter; the first
	 * new entry gets 3, since the counter starts at 2 and is pre-incremented.
	 */
	public Map notificationIds = new HashMap<String, Integer>(2);
	public int notificationCounter = 2;
	public Context context;

	public GroupNotificationManager(Context context) {
		this.context = context;
		this.notificationManager = GenericService.notificationManager;
	}

	/**
	 * Synchronized so two threads can't create two instances; only the first caller's context is
	 * kept.
	 */
	public synchronized static GroupNotificationManager getInstance(
			Context context) {
		if (instance == null)
			instance = new GroupNotificationManager(context);
		return instance;
	}

	public void cancelNotification(long circleId) {
		// Same id scheme as showNotification: the circle id is narrowed to int and made
		// non-negative, so this removes the notification posted for that circle.
		final String notificationId = "" + Math.abs((int) circleId);
		if (null != this.notificationManager) {
			this.notificationManager.cancel(Integer.parseInt(notificationId));
		}
	}

	public void showNotification(String groupAction, int circleType,
			String groupName, String groupAdmin, String name, int memCount,
			String content, String circleId, IncomingMessage incomingMessage) {
		try {
			// Proceeds only when circleType equals the current user's id; any other value drops
			// the message silently.
			if (AppSession.getInstance().getCurrentUserId() != circleType) {
				return;
			}
			final boolean mIsLock = AppStateUtil.isLockScreenShown();
			final boolean isRunningForeground = AppStateUtil.isAppRunning(
					this.context, this.tag);

			final ChatNotifier notifier = new ChatNotifier();
			if (isRunningForeground) {
				// Example: circleId "4294967301" parses to a long that narrows to int 5, so the
				// notification id is 5; ids that differ by a multiple of 2^32 share one slot. A
				// non-numeric circleId throws and ends in the catch below.
				String notificationId = "" + Math.abs((int) Long.parseLong(circleId));
				// Arguments are passed by position into differently named parameters: memCount
				// fills type, content fills circleId and circleId fills content, so the helper's
				// settings lookups are keyed by this method's circleId.
				if (!this.showPersonalNotification(groupName, groupAdmin, name,
						memCount, content, circleId, notifier, incomingMessage)) {
					CMTracer.info(this.tag,
							"abort showNotification, off personal notification");
					return;
				}
				// A known id keeps its counter value; a new one takes the next counter value.
				if (this.notificationIds.containsKey(notificationId)) {
					this.notificationIds.get(notificationId);
				} else {
					int oldNotificationId = ++this.notificationCounter;
					this.notificationIds.put(notificationId, oldNotificationId);
				}
				if (null != this.notificationManager) {
					// Cancelling first removes any earlier notification for this circle before the
					// rebuilt one is posted under the same id.
					this.notificationManager.cancel(Integer.parseInt(notificationId));
					this.notificationManager.notify(Integer.parseInt(notificationId),
							this.builder.getNotification());
				}
			} else if (!mIsLock) {
				// Reached only when the app is in the background; with the lock screen shown
				// neither branch posts.
				String notificationId = "" + Math.abs((int) Long.parseLong(circleId));
				// Here the arguments line up with the helper's parameters by name.
				if (!this.showGroupNotification(groupName, groupAdmin, name,
						memCount, content, circleId, notifier, incomingMessage)) {
					CMTracer.info(this.tag,
							"abort showNotification, off personal notification");
					return;
				}
				if (this.notificationIds.containsKey(notificationId)) {
					this.notificationIds.get(notificationId);
				} else {
					int oldNotificationId = ++this.notificationCounter;
					this.notificationIds.put(notificationId, oldNotificationId);
				}
				if (null != this.notificationManager) {
					CMTracer.info(this.tag, "groupAction : " + groupAction);
					this.notificationManager.cancel(Integer.parseInt(notificationId));
					this.notificationManager.notify(Integer.parseInt(notificationId),
							this.builder.getNotification());
				}
			}
		} catch (Exception e) {
			// Any failure, such as an unparseable circleId, is only printed, so callers never see
			// an exception.
			e.printStackTrace();
		}
	}

	/**
	 * Returns true once this.builder holds a complete notification; false means the caller must
	 * post nothing. For type 1, 2 or 3 the settings for content under category 4 can veto it;
	 * other types skip that check and never get a custom sound.
	 */
	public final boolean showPersonalNotification(String circleName, String circleAdmin,
			String name, int type, String circleId, String content,
			ChatNotifier chatNotifier, IncomingMessage incomingMessage) {
		try {
			NotificationUtil util = new NotificationUtil();
			if (1 == type || 2 == type || 3 == type) {
				if (!util.needNotification(content, 4)) {
					return false;
				}
			}
			String resName = "";
			// The text formats TextNewMessageFrom with the sender name, falling back to
			// circleAdmin when the name is empty; an empty result aborts.
			if (!StringHelper.isEmpty(name))
				resName = context.getResources().getString(
						ResourceIds3.TextNewMessageFrom,
						new Object[] { name });
			else
				resName = context.getResources().getString(
						ResourceIds3.TextNewMessageFrom,
						new Object[] { circleAdmin });
			if (StringHelper.isEmpty(resName)) {
				return false;
			}

			resName = PushNotifier.safeString(this.context, resName);

			boolean isHideContent = SecuritySettings.isHideModeEnabled(context);
			// buildBuilder replaces this.builder, so everything set below lands on a fresh
			// builder.
			buildBuilder(resName, isHideContent);
			this.intent = new Intent(context, EmptyActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT means every notification from this class
			// reuses one PendingIntent to EmptyActivity, updated in place.
			final PendingIntent pi = PhoneUtils.getActivityPendingIntent(this.context,
					0, this.intent, PendingIntent.FLAG_UPDATE_CURRENT);

			if (1 == type || 2 == type || 3 == type) {
				util.needNotification(content, 4);
				NotifyRule rule = util.getNotificationSettings(content, 4);

				// A custom sound is set only for a non-zero groupSoundId and never for messages
				// whose msgFlag is 16.
				if (rule != null && rule.groupSoundId != 0 && 16L != incomingMessage.msgFlag) {
					rule = util.getNotificationSettings(content, 4);
					if (1 == type || 2 == type || 3 == type) {
						if (rule != null && rule.groupSoundId != 0) {
							this.builder.setSound(PushNotifier.getSoundUriById(
									this.context, rule.groupSoundId));
						}
					} else {
						if (rule != null && rule.soundId != 0) {
							this.builder.setSound(PushNotifier.getSoundUriById(
									this.context, rule.soundId));
						}
					}
				}
			}

			setContent(resName, isHideContent, pi);

			// Autocancel makes the system remove the notification once it is tapped.
			this.builder.setAutoCancel(true);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any exception yields false, so showNotification logs and posts nothing.
		return false;
	}

	/**
	 * Background counterpart of showPersonalNotification with the same vetoes and text, but it
	 * counts messages per groupAdmin, marks the intent with fromNotification, and enables the
	 * default sound instead of a chosen sound URI.
	 */
	public final boolean showGroupNotification(String groupName,
			String groupAdmin, String name, int memCount, String content,
			String circleId, ChatNotifier chatNotifier,
			IncomingMessage incomingMessage) {

		try {
			int count = 0;
			// Example: the first message for an admin stores 1, the next stores 2; the count rises
			// even when a later check returns false.
			if (this.groupCounts.containsKey(groupAdmin)) {
				count = (Integer) this.groupCounts.get(groupAdmin);
			}
			this.groupCounts.put(groupAdmin, ++count);

			String resName = "";
			NotificationUtil util = new NotificationUtil();
			if (1 == memCount || 2 == memCount || 3 == memCount) {
				if (!util.needNotification(circleId, 4)) {
					return false;
				}
			}

			if (!StringHelper.isEmpty(name))
				resName = context.getResources().getString(
						ResourceIds3.TextNewMessageFrom,
						new Object[] { name });
			else
				resName = context.getResources().getString(
						ResourceIds3.TextNewMessageFrom,
						new Object[] { groupAdmin });

			if (StringHelper.isEmpty(resName)) {
				return false;
			}

			resName = PushNotifier.safeString(this.context, resName);

			boolean isHideContent = SecuritySettings.isHideModeEnabled(context);
			buildBuilder(resName, isHideContent);

			intent = new Intent(context, EmptyActivity.class);
			intent.putExtra("fromNotification", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			final PendingIntent pi = PhoneUtils.getActivityPendingIntent(this.context,
					0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			if (1 == memCount || 2 == memCount || 3 == memCount) {
				util.needNotification(circleId, 4);
				NotifyRule rule = util.getNotificationSettings(circleId, 4);
				// Same sound rule as the personal path, but only the default sound is enabled; the
				// rule's sound id is not used.
				if (rule != null && rule.groupSoundId != 0 && 16L != incomingMessage.msgFlag) {
					builder.setDefaults(Notification.DEFAULT_SOUND);
				}
			}

			setContent(resName, isHideContent, pi);

			this.builder.setAutoCancel(true);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Creates a new channel-aware builder each call, discarding sound and content from the
	 * previous one; hide mode switches only the small icon, while the ticker carries resString and
	 * the timestamp is now.
	 */
	public final void buildBuilder(String resString, boolean isHideContent) {
		if (isHideContent) {
			this.builder = new ChannelNotificationContext(context).getBuilder().setSmallIcon(ResourceIds.IconNotificationHidden)
					.setTicker(resString).setWhen(System.currentTimeMillis());
		} else {
			this.builder = new ChannelNotificationContext(context).getBuilder().setSmallIcon(ResourceIds.IconNotification)
					.setTicker(resString).setWhen(System.currentTimeMillis());
		}
	}

	/**
	 * In hide mode the title is cleared and only resString shows; otherwise the app name is the
	 * title. Either way a tap fires pi.
	 */
	public final void setContent(String resString, boolean isHideMode, PendingIntent pi) {
		if (isHideMode) {
			this.builder.setContentTitle(null).setContentText(resString)
					.setContentIntent(pi);
		} else {
			this.builder.setContentTitle(this.context.getString(ResourceIds3.AppName))
					.setContentText(resString).setContentIntent(pi);
		}
	}
}
