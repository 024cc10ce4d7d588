/*
 * Turns secretary broadcasts into stored secretary messages and alerts. Each intent with a nonzero
 * integer type produces a stored message, a refresh broadcast to the UI, an optional ringtone and,
 * for some types, a status bar notification. The type decides which extras are read (phone number
 * and day count, gift and friend names, or name parameters) and whether a SecretaryAlarms or
 * SecretaryDao call stores the message. The same locals are reused later to fill the notification
 * text. A notification is posted only when the type qualifies, its switch allows it,
 * ScreenLockManager.lockInProgress is set and the notice text is non-empty; tapping it opens
 * SecretaryStartActivity.
 */
package ws.cysano.im.ui.chat.secretary;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.alerts.SecuritySettings;
import app.core3.BroadcastActions;
import app.core3.ScreenLockManager;
import app.push.PushNotifier;
import app.chat.support.ChatNotifier;
import app.db2.SecretaryDao;
import app.resources.ResourceIds;
import app.resources.ResourceIds3;
import app.secretary.SecretaryAlarms;
import app.util.AppLauncher;
import app.util.AppStateUtil;
import app.util.CMTracer;
import app.util.ChannelNotificationContext;
import app.util.PackageUtil;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.solrarex.PhoneNumberUtil;

/**
 * Has no fields; all state lives in locals of onReceive, so each broadcast is handled on its own.
 */
public class SecretaryReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or any other action is dropped before any work is done.
        if (null == intent) {
            return;
        }

        String action = intent.getAction();

        if (!"ACTION_SECRETARY".equals(action)) {
            return;
        }

        // Nothing is stored or shown until the app reports itself activated, and the vault variant
        // ignores these broadcasts entirely.
        if (!AppLauncher.isActivated(context)) {
            return;
        }
        if (PackageUtil.isVaultApp(context)) {
            return;
        }
        if ("ACTION_SECRETARY".equals(action)) {
            CMTracer.error("slm", "SecretaryReceiver 000");
            // A missing type extra defaults to 0, which the next check treats as no event, so the
            // broadcast is ignored.
            int type = intent.getIntExtra("type", 0);
            if (0 != type) {
                CMTracer.error("slm", "SecretaryReceiver type=" + type);
                // The notice formatting further down reuses these locals, so each branch must fill
                // the ones its notice text needs; the empty defaults stand for extras a branch
                // does not read.
                String phoneNumber = "";
                String lastDays = "";
                String friendName = "";
                String giftName = "";
                String nameParams = "";
                if (105 == type || 106 == type) {
                    phoneNumber = intent.getStringExtra("phoneNumber");
                    lastDays = intent.getStringExtra("lastDays");

                    // A result of -1 means the message was not stored, and then the UI is not
                    // asked to refresh; the other SecretaryAlarms post methods below follow the
                    // same -1 convention.
                    long ret = SecretaryAlarms.postPhoneMessage(context, type, phoneNumber, lastDays);

                    if (-1 != ret) {
                        BroadcastActions.sendBroadcast("action_update_secretary", context);
                    }

                } else if (109 == type) {
                    phoneNumber = intent.getStringExtra("phoneNumber");
                    // These direct DAO inserts take their text from resources right away and send
                    // the refresh broadcast unconditionally, unlike the SecretaryAlarms paths.
                    SecretaryDao.insertMessage(context,
                            context.getResources().getString(ResourceIds3.secretary_notice_109), 3, 0, 109, phoneNumber);
                    BroadcastActions.sendBroadcast("action_update_secretary", context);
                } else if (111 == type || 112 == type) {
                    phoneNumber = intent.getStringExtra("phoneNumber");
                    if (111 == type) {
                        SecretaryDao.insertMessage(context,
                                context.getResources().getString(ResourceIds3.secretary_notice_111),
                                3, 0, type, phoneNumber);
                    } else {
                        SecretaryDao.insertMessage(context,
                                context.getResources().getString(ResourceIds3.secretary_notice_112),
                                3, 0, type, phoneNumber);
                    }
                    BroadcastActions.sendBroadcast("action_update_secretary", context);
                } else if (113 == type) {
                    phoneNumber = intent.getStringExtra("phoneNumber");
                    // The stored text for 113 embeds the phone number after PhoneNumberUtil
                    // formats it.
                    SecretaryDao.insertMessage(context,
                            context.getResources().getString(ResourceIds3.secretary_notice_113,
                                    PhoneNumberUtil.formatPhoneNumber(phoneNumber)),
                            3, 0, type, phoneNumber);
                    BroadcastActions.sendBroadcast("action_update_secretary", context);
                } else if (119 == type || 120 == type) {
                    giftName = intent.getStringExtra("giftName");
                    friendName = intent.getStringExtra("friendName");
                    if (-1 != SecretaryAlarms.postGiftMessage(context, type, giftName, friendName)) {
                        BroadcastActions.sendBroadcast("action_update_secretary", context);
                    }
                } else if (123 == type || 130 == type || 131 == type) {

                    nameParams = intent.getStringExtra("nameParams");

                    if (-1 != SecretaryAlarms.postNameMessage(context, type, nameParams)) {
                        BroadcastActions.sendBroadcast("action_update_secretary", context);
                    }

                } else {
                    // Any nonzero type not listed above, for example 9 or 121, gets a message
                    // chosen by SecretaryAlarms from the type alone.
                    if (-1 != SecretaryAlarms.postSecretaryMessage(context, type)) {
                        BroadcastActions.sendBroadcast("action_update_secretary", context);
                    }
                }


                // The ringtone depends only on the switch, not on whether a notification follows.
                // Exceptions are caught so a ringtone failure cannot stop the notification step.
                if (SecretaryAlarms.isSwitchOn(context)) {
                    ChatNotifier chatNotifier = new ChatNotifier();

                    try {
                        chatNotifier.playDefaultRingtone(context);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // these types post no notification
                if (type == 104 || type == 1 || type == 2 || type == 3 || type == 4 || type == 6 || type == 7
                        || type == 8 || type == 102 || type == 130 || type == 131) {
                    // Types 130 and 131 are stored through postNameMessage above but stop here,
                    // while 123 from the same branch goes on.
                    return;
                }

                // tempFlag decides whether a notification may appear. Types in the first list
                // always qualify, types in the second list qualify only when the secretary switch
                // is on, and any type in neither list, for example 107, stays false.
                boolean tempFlag = false;
                if ((type == 5) || (type == 101) || (120 == type) || (119 == type) || (121 == type)
                        || (122 == type) || (123 == type) || (124 == type) || (126 == type) || (125 == type)
                        || (127 == type) || (128 == type) || (129 == type)) {
                    tempFlag = true;
                }
                if ((103 == type) || (type == 105) || (type == 106) || (type == 109)
                        || (110 == type) || (111 == type) || (112 == type) || (113 == type) || (114 == type)||(115 == type)||(117 == type)) {
                    tempFlag = SecretaryAlarms.isSwitchOn(context);
                }
                CMTracer.error("slm", "isInBackground " + (AppStateUtil.isAppRunning(context, "slm") ? 1 : 0) + " isNotification = " + tempFlag + " Lockouter.isInBackground = " + ScreenLockManager.lockInProgress);
                // Both conditions are required. When lockInProgress is false, the message is still
                // stored and the ringtone may already have played, but nothing reaches the status
                // bar.
                if ((tempFlag) && (ScreenLockManager.lockInProgress)) {
                    // show notification in notification bar
                    CMTracer.error("slm", "SecretaryReceiver 222");
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    Notification.Builder builder = new ChannelNotificationContext(context).getBuilder();

                    // Hide mode swaps the icon and ticker for their hidden variants and later sets
                    // a null content title, which keeps the app title off the notification.
                    boolean isHideModeEnabled = SecuritySettings.isHideModeEnabled(context);

                    String noticeString = "";
                    String appTitle = context.getString(ResourceIds3.notification_title);

                    if (isHideModeEnabled) {
                        builder.setSmallIcon(ResourceIds.notification_icon_hidden);
                        builder.setTicker(context.getString(ResourceIds3.notification_ticker_hidden));
                    } else {

                        builder.setSmallIcon(ResourceIds.notification_icon)
                                .setTicker(context.getString(ResourceIds3.notification_ticker, appTitle));
                    }
                    builder.setWhen(System.currentTimeMillis());
                    builder.setLights(0xff00ff00, 1000, 500);
                    // The type goes along as an extra. With request code 0 and
                    // FLAG_UPDATE_CURRENT, an existing matching PendingIntent has its extras
                    // replaced instead of a new one being created.
                    Intent intent1 = new Intent(context, SecretaryStartActivity.class);
                    intent1.putExtra("type", type);
                    Log.e("slm", "receive type=" + type);

                    PendingIntent contentIntent = PhoneUtils.getActivityPendingIntent(context, 0, intent1,
                            PendingIntent.FLAG_UPDATE_CURRENT);


                    // Example: type 105 fills both placeholders of secretary_notice_105 with the
                    // phoneNumber and lastDays extras. Types without a branch here, such as 5,
                    // 101, 103 or 110, fall through to getNoticeText.
                    if (105 == type) {
                        noticeString = context.getResources().getString(ResourceIds3.secretary_notice_105, phoneNumber, lastDays);
                    } else if (106 == type) {
                        noticeString = context.getResources().getString(ResourceIds3.secretary_notice_106, phoneNumber, lastDays);
                    } else if (113 == type) {
                        noticeString = context.getResources().getString(ResourceIds3.secretary_notice_113, phoneNumber);
                    } else if (117 == type) {
                        noticeString = context.getResources().getString(ResourceIds3.secretary_notice_117);
                    } else if (115 == type) {
                        noticeString = context.getResources().getString(ResourceIds3.secretary_notice_115);
                    } else if (type == 120 || type == 119) {
                        if (type == 120) {
                            noticeString = context.getResources().getString(ResourceIds3.secretary_notice_120, giftName, friendName);
                        } else {
                            noticeString = context.getResources().getString(ResourceIds3.secretary_notice_119, giftName, friendName);
                        }
                    } else if (123 == type) {
                        noticeString = context.getResources().getString(ResourceIds3.secretary_notice_123, nameParams);
                    } else {
                        noticeString = SecretaryAlarms.getNoticeText(context, type);
                    }
                    // An empty notice skips only the notification; the message stored above
                    // remains.
                    if (StringHelper.isEmpty(noticeString)) {
                        return;
                    }
                    noticeString = PushNotifier.safeString(context, noticeString);


                    builder.setContentTitle(isHideModeEnabled ? null : appTitle).setContentText(noticeString)
                            .setContentIntent(contentIntent);

                    Notification notification = builder.getNotification();
                    // Assigning flags replaces any the builder had set, leaving exactly lights and
                    // auto-cancel, so the notification goes away once tapped.
                    notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
                    // The type doubles as the notification id, so a new notification of the same
                    // type replaces the previous one instead of stacking.
                    notificationManager.notify(type, notification);

                }
            }

        }

    }


}
