/*
 * Routes a tap on a push notification to a screen. onReceive and PushNotificationClickActivity
 * both end in handleClick, which first rejects intents lacking the expected click action or
 * msgType extra, or arriving while AppLauncher reports the app not activated. It then branches on
 * whether the app is on top and whether KexinApp.clientReady is set. Depending on msgType and
 * whether AppSession is loaded, it opens a chat directly through NotificationIntents, starts the
 * launcher entry AdActivity, or stores a WallpaperSettings in AppSession and starts SignInActivity
 * or WelcomeActivity.
 */
package ws.cysano.im.model.push;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import app.data.SessionState;
import app.data.WallpaperSettings;

import app.core2.AppSession;

import app.push.NotificationIntents;

import app.util.AppLauncher;
import app.util.CMTracer;
import app.util.AppStateUtil;
import app.util.IntentUtil;
import app.util.VibrationUtil;

import app.callforward.PhoneNumberHelper;

import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.call.CallMsgManage;
import ws.cysano.im.ui.login_registe.AdActivity;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.login_registe.WelcomeActivity;

public class PushNotiClickReceiver extends BroadcastReceiver {
    private static final String TAG = "PushNotiClickReceiver";
    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the context may be a receiver or a non-activity
     * context rather than an activity in an existing task.
     */
    public static void launchApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(context.getPackageName(), AdActivity.class.getName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        context.startActivity(intent);
    }

    /**
     * appOnTop selects the foreground or background branch; onReceive passes
     * AppStateUtil.isAppOnTop, while PushNotificationClickActivity always passes false.
     */
    public static void handleClick(Context context, Intent intent, boolean appOnTop) {
        if (!IntentUtil.hasAction(intent, "ws.cysano.im.push.notification.CLICK")
                || !IntentUtil.hasStringExtra(intent, "msgType")) {
            // The intent may be null on this path, so each logged value is guarded separately.
            String action = intent == null ? "null" : intent.getAction();
            String msgType = intent == null ? "null" : intent.getStringExtra("msgType");
            CMTracer.info(TAG, "logPush ignore notification click: invalid action or blank msgType, action="
                           + action + ", msgType=" + msgType);
            return;
        }

        if (!AppLauncher.isActivated(context)) {
            CMTracer.info(TAG, "logPush AppSwitcher.hasActivated is false, ignore notification click");
            return;
        }

        CMTracer.info(TAG, "logPush ***PushNotiClickReceiver = onReceive***");
        VibrationUtil.cancelVibration();

        String msgType = intent.getStringExtra("msgType");
        String dingtoneId = intent.getStringExtra("kexinId");
        final String meta = intent.getStringExtra("meta");
        final String template = intent.getStringExtra("template");
        CMTracer.debug(TAG, "logPush msgType:" + msgType);

        // With clientReady set, types other than 6 and 252 try a direct chat before falling back
        // to launchApp, while 6 and 252 go through the call checks further down.
        if (appOnTop == false) {// app destroyed or in background
            CMTracer.debug(TAG, "logPush packageName = " + context.getPackageName());

            CMTracer.debug(TAG, "logPush app background");
            if (KexinApp.clientReady == true) {
                CMTracer.debug(TAG, "app running");

                if (!msgType.equals("6") && !msgType.equals("252")) {
                    // The open attempts run in order and return on the first success; if both fail
                    // the app is just launched, for example a 253 click whose meta cannot be
                    // opened as a chat.
                    if (NotificationIntents.shouldShowNotification(msgType, template) &&
                            AppSession.getInstance().isLoaded == true &&
                            NotificationIntents.openChatFromPush(context, msgType, dingtoneId)) {
                        CMTracer.info(TAG, "logPush openFriendSmsChat");
                        return;
                    }
                    if ("253".equals(msgType) && AppSession.getInstance().isLoaded &&
                            NotificationIntents.openChatFromLink(context, meta)) {
                        CMTracer.info(TAG, "logPush openPrivateSmsChat");
                        return;
                    }

                    CMTracer.info(TAG, "logPush launchApp");
                    launchApp(context);
                    return;
                }

                // call pushes are ignored while a call is in progress
                SessionState callState = AppSession.getInstance().getCallState();
                // Only msgType 6 and 252 reach this point, since every other type returned above.
                if (callState.connecting || callState.dialing || callState.ringing
                        || callState.inCall || callState.onHold) {
                    CMTracer.debug(TAG, "logPush push call ignored -- in calling");
                    return;
                }

                if (msgType.equals("252")) {
                    // A 252 click proceeds only when PhoneNumberHelper.isAssignedToPsw reports
                    // true for the account's userId.
                    boolean assigned = new PhoneNumberHelper()
                            .isAssignedToPsw(AppSession.getInstance().account.userId);
                    if (!assigned) {
                        CMTracer.debug(TAG, "logPush pstn push call ignored -- phoneAssignedToPsw:" + assigned);
                        return;
                    }
                }
                if (msgType.equals("6")) {
                    CallMsgManage.getInstance().remoreCallInvite(meta);
                }

                Intent splashIntent = new Intent();
                // The settings stored in AppSession carry msgType, id and meta to whichever screen
                // starts next; SignInActivity is chosen when a passcode must be shown, otherwise
                // WelcomeActivity, both with NEW_TASK and CLEAR_TOP.
                WallpaperSettings mSettings = new WallpaperSettings(msgType, dingtoneId, meta, true);
                AppSession.getInstance().wallpaperSettings = mSettings;
                if (AppSession.getInstance().shouldShowPasscode()) {
                    splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    splashIntent.setClass(context, SignInActivity.class);
                    context.startActivity(splashIntent);
                } else {
                    splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    splashIntent.setClass(context, WelcomeActivity.class);
                    context.startActivity(splashIntent);
                }
                CMTracer.info(TAG, "logPush openSignInActivity");
            } else {// app not running
                // With clientReady unset, the original click intent itself is retargeted at
                // WelcomeActivity, so its extras go along with it.
                String packName = context.getPackageName();
                CMTracer.debug(TAG, "logPush app not running:" + packName);

                // Only system group types store WallpaperSettings here; for other types
                // AppSession.wallpaperSettings is left as it was.
                if (NotificationIntents.isSystemGroupType(msgType)) {
                    WallpaperSettings mSettings = new WallpaperSettings(msgType, dingtoneId, meta, true);
                    AppSession.getInstance().wallpaperSettings = mSettings;
                }
                intent.setComponent(new ComponentName(packName, WelcomeActivity.class.getName()));
                // setFlags replaces any flags the incoming intent already carried.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                CMTracer.info(TAG, "logPush request WelcomeActivity, source=" + context.getClass().getName()
                        + ", msgType=" + msgType + ", flags=0x" + Integer.toHexString(intent.getFlags()));
                context.startActivity(intent);
                CMTracer.info(TAG, "logPush EnterWelcomeActivity: startActivity returned; waiting for Welcome onCreate");
            }
        } else { // app is on top
            CMTracer.debug(TAG, "logPush app foreground");
            // By operator precedence this reads as (not notification-worthy and not 253) or
            // session loaded: a loaded session always enters, while an unloaded one enters only
            // for the other types; for example 253 with isLoaded false falls to launchApp.
            if (!NotificationIntents.shouldShowNotification(msgType, template) &&
                    !"253".equals(msgType)
                    || AppSession.getInstance().isLoaded == true) {
                // In the foreground, a click without meta does nothing, even for types that would
                // otherwise open a chat.
                if (meta == null) {
                    CMTracer.debug(TAG, "meta empty");
                    return;
                }

                // Unlike the background path, type 6 here skips the call-state check and goes
                // straight to CallMsgManage.remoreCallInvite with meta.
                if (msgType.equals("6")) {
                    CallMsgManage.getInstance().remoreCallInvite(meta);
                }

                // Here the 253 link chat is tried before the push chat, the reverse of the
                // background order; either success returns before any activity starts.
                if ("253".equals(msgType) &&
                        AppSession.getInstance().isLoaded == true &&
                        NotificationIntents.openChatFromLink(context, meta)) {
                    CMTracer.info(TAG, "logPush openPrivateSmsChat");
                    return;
                }
                if (NotificationIntents.shouldShowNotification(msgType, template) &&
                        AppSession.getInstance().isLoaded == true &&
                        NotificationIntents.openChatFromPush(context, msgType, dingtoneId)) {
                    CMTracer.info(TAG, "logPush openFriendSmsChat");
                    return;
                }

                Intent splashIntent = new Intent();
                if (NotificationIntents.isSystemGroupType(msgType)) {
                    WallpaperSettings mSettings = new WallpaperSettings(msgType,
                            dingtoneId, meta, true);
                    AppSession.getInstance().wallpaperSettings = mSettings;
                }
                if (AppSession.getInstance().shouldShowPasscode()) {
                    splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    splashIntent.setClass(context, SignInActivity.class);
                    context.startActivity(splashIntent);
                } else {
                    splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    splashIntent.setClass(context, WelcomeActivity.class);
                    context.startActivity(splashIntent);
                }
                CMTracer.info(TAG, "logPush EnterSignInActivity");
            } else {
                // message that needs a loaded session while none is loaded: just launch the app
                CMTracer.info(TAG, "logPush launchApp for logged-out message");
                launchApp(context);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The foreground state is sampled once, at receive time, and fixes which branch
        // handleClick takes.
        handleClick(context, intent, AppStateUtil.isAppOnTop(context));
    }
}
