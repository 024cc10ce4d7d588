/*
 * Decides when to open the cloud and premium-expiry alert screens and records when each alert was
 * last shown. Boolean flags on the shared instance are raised by the arm, mark and update methods
 * and read and cleared by the show methods. checkAndShowAlerts tries the three expiry screens in a
 * fixed order and opens at most one of them. The show*IfDue methods open
 * AdvancedVersionCloudAlertAllActivity under an alert index. Every time-based check goes through
 * isAlertIntervalElapsed, which both tests and stamps a per-alert time in SettingDao, so a passing
 * check restarts that alert's 24-hour wait.
 */
package app.alerts;

import android.content.Context;
import android.content.Intent;

import app.circle.FriendList;
import app.core2.AppSession;
import app.db2.CallPlanDao;
import app.db2.TelviVexWhiteBlackListTableOperation;
import app.db2.SettingDao;
import app.product.PremiumPlanUtil;
import app.util.PackageUtil;
import app.util.StringHelper;

import java.util.List;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.others.advancedversion.cloud.AdvancedVersionCloudAlertAllActivity;
import ws.cysano.im.ui.others.advancedversion.cloud.AdvancedVersionCloudExpiredActivity;

public class CloudAlertManager {

    /**
     * Created lazily by getInstance and shared for the process. All flags below live on this one
     * in-memory object, so they change only through the methods here or direct writes to these
     * public fields.
     */
    public static CloudAlertManager instance;

    /**
     * Set by markCmnAlertPending. Together with cmAlertReady it makes hasPendingAlert true, and
     * clearPendingFlags resets it.
     */
    public boolean cmAlertPending = false;

    /**
     * Set by armCmnAlertFlag and turned into cmAlertReady only by promoteCmnAlert, so arming must
     * come before promotion.
     */
    public boolean cmAlertArmed = false;

    public boolean cmAlertReady = false;

    /**
     * Checked first in isNotificationAlertDue, so while this is false the notification timestamp
     * is not touched. Within this class only clearNotificationFlag writes it, setting it to false.
     */
    public boolean notificationAlertArmed = false;

    /**
     * The three expired-pending flags are raised by onPremiumStateChanged and used up by their
     * show method, which clears its own flag whether or not it opens a screen.
     */
    public boolean decoyExpiredPending = false;

    public boolean premiumExpiredPending = false;

    public boolean cloudExpiredPending = false;

    /**
     * Second condition for the premium-expiry screen, set by markPremiumExpiredArmed. This flag
     * and premiumExpiredPending must both be true, and both are cleared when that screen opens.
     */
    public boolean premiumExpiredArmed = false;

    /**
     * Used for the setting and package lookups. The show methods instead start activities with the
     * Context they are passed.
     */
    public Context context = KexinApp.getInstance();

    public static CloudAlertManager getInstance() {
        if (instance == null) {
            instance = new CloudAlertManager();
        }
        return instance;
    }

    /**
     * 依次检查过期提示，显示其中一个后清除所有标记
     */
    public void checkAndShowAlerts(Context context) {
        // The order sets priority: decoy, then premium, then cloud. The first screen opened clears
        // every expired flag, so at most one expiry screen opens per call. Each show call reached
        // clears its own pending flag, so a case passed over here is dropped as well.
        if (showDecoyExpiredAlert(context)) {
            clearPendingFlags();

            clearExpiredFlags();
        } else if (showPremiumExpiredAlert(context)) {
            clearPendingFlags();

            clearExpiredFlags();
        } else if (showCloudExpiredAlert(context)) {
            clearPendingFlags();

            clearExpiredFlags();
        } else {
            // When no expiry screen opened, the cm flags are reset only if one of them was
            // pending, and the expired flags stay as the show calls left them.
            CloudAlertManager.getInstance().clearAlertsIfPending(context);
        }
    }

    public final boolean showCloudExpiredAlert(Context context) {
        if (cloudExpiredPending) {
            cloudExpiredPending = false;//一次就好

            // A failed 24-hour check leaves the pending flag already cleared, so nothing retries
            // until onPremiumStateChanged raises it again. A passing check stamps the current
            // time.
            if (isExpiredViewAlertDue()) {
                Intent intent = new Intent(context, AdvancedVersionCloudExpiredActivity.class);
                // expired_index tells the screen which case to show: 1 for premium, 2 for decoy, 3
                // for cloud.
                intent.putExtra("expired_index", 3);
                // NEW_TASK lets a non-Activity context start the screen. CLEAR_TOP brings a
                // running instance forward and closes the activities above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

                // Records in the session that this expiry dialog was shown, under a key for each
                // expiry case.
                AppSession.getInstance().setMainDialogState("showCloudAlertInPremiumExpired", true);
                return true;
            }
        }
        return false;
    }

    public final boolean showPremiumExpiredAlert(Context context) {
        if (premiumExpiredPending) {
            premiumExpiredPending = false;
            // Unlike the cloud case there is no time check here: pending plus armed is enough, and
            // opening the screen disarms it.
            if (premiumExpiredArmed) {
                premiumExpiredArmed = false;
                Intent intent = new Intent(context, AdvancedVersionCloudExpiredActivity.class);
                intent.putExtra("expired_index", 1);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                AppSession.getInstance().setMainDialogState("showPremiumExpiredViewCmnNewRead", true);
                return true;
            }
        }
        return false;
    }

    public final boolean showDecoyExpiredAlert(Context context) {
        // The decoy case has no extra condition: being pending alone opens the screen.
        if (decoyExpiredPending) {
            decoyExpiredPending = false;

            Intent intent = new Intent(context, AdvancedVersionCloudExpiredActivity.class);
            intent.putExtra("expired_index", 2);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            AppSession.getInstance().setMainDialogState("showPremiumExpiredViewDecoyPwdLogin", true);
            return true;
        }
        return false;
    }

    public void clearAlertsIfPending(Context context) {
        if (hasPendingAlert()) {
            clearPendingFlags();
        }
    }

    /**
     * Opens the cloud alert under its first index (the one no other alert takes). Started without
     * NEW_TASK, so context must be an Activity. A passing check stores the current time.
     */
    public boolean showCmnAlertIfDue(Context context) {
        // isCmnAlertDue stamps the time before it checks the package, so the 24-hour wait restarts
        // even when the package check then fails.
        if (isCmnAlertDue()) {
            Intent intent = new Intent(context, AdvancedVersionCloudAlertAllActivity.class);
            intent.putExtra("alert_index", 1);
            context.startActivity(intent);
            // Opening this alert resets all three cm flags, so an armed or pending state cannot
            // reopen it.
            clearPendingFlags();
            return true;
        }
        return false;
    }

    public boolean showVoicemailAlertIfDue(Context context) {
        // Due only when there are no call-voicemail items or private call settings and 24 hours
        // have passed. Because && stops early, the time is stamped only after the first part
        // holds. No flag is cleared here.
        if (isVoicemailAlertDue()) {
            Intent intent = new Intent(context, AdvancedVersionCloudAlertAllActivity.class);
            intent.putExtra("alert_index", 2);
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    public boolean showNotificationAlertIfDue(Context context) {
        if (isNotificationAlertDue()) {
            Intent intent = new Intent(context, AdvancedVersionCloudAlertAllActivity.class);
            intent.putExtra("alert_index", 3);
            context.startActivity(intent);
            clearNotificationFlag();
            return true;
        }
        return false;
    }

    public final boolean isVoicemailAlertDue() {
        return !hasCallVoicemailItems() && isVoicemailTimeDue();
    }

    public boolean hasPendingAlert() {
        return cmAlertPending || cmAlertReady;
    }

    public final boolean isNotificationAlertDue() {
        // The short-circuit order matters: the stored time is stamped only when the flag is armed
        // and no custom alert setting exists.
        return notificationAlertArmed && !hasCustomAlertSettings()
                && isNotificationTimeDue();
    }

    public boolean canShowCloudUpgrade() {
        return PremiumPlanUtil.isPaidPlanExpired() && PackageUtil.isExCmnApp(context);
    }

    public boolean isCmnAlertDue() {
        return isAlertIntervalElapsed("PremiumCloudCMNAlertTime")
                && PackageUtil.isCysaNoApp(context);
    }

    public final boolean isVoicemailTimeDue() {
        return isAlertIntervalElapsed("PremiumCloudCallVoicemailAlertTime");
    }

    public final boolean isNotificationTimeDue() {
        return isAlertIntervalElapsed("PremiumCloudNotificationAlertTime");
    }

    /**
     * 距上次提示已满24小时（或从未提示）时记录当前时间并返回true
     */
    public final boolean isAlertIntervalElapsed(String settingName) {
        long lastAlertTime = SettingDao.getLongSetting(settingName, context);
        long currentTime = System.currentTimeMillis();
        long timeSpent = currentTime - lastAlertTime;
        // Converts elapsed milliseconds to fractional hours at 3,600,000 ms per hour. For example,
        // 90,000,000 ms gives 25.0 hours.
        double hours = (1.0 * timeSpent) / (1000 * 3600);

        // A stored 0 counts as never shown. Example: a stamp at 10:00 yesterday checked at 09:00
        // today gives 23 hours and false, while at 10:00 it gives 24 and true. A stamp in the
        // future gives negative hours and stays false. A true result overwrites the stamp.
        if (hours >= 24 || 0 == lastAlertTime) {
            SettingDao.saveLongSetting(settingName, currentTime, context);
            return true;
        }
        return false;
    }

    public final boolean hasCustomAlertSettings() {
        // Looks at each owned friend's msgAlert. Any value other than null, empty, "default" or
        // "off" counts as custom and returns true at once.
        FriendList friends = AppSession.getInstance().getOwnedFriends();

        if (null != friends && !friends.isEmpty()) {
            int size = friends.size();
            for (int i = 0; i < size; i++) {
                Friend friend = friends.get(i);
                String msgAlert = friend.msgAlert;
                if (null != msgAlert && !StringHelper.isEmpty(msgAlert) && !(friend.msgAlert.equals("default"))
                        && !(friend.msgAlert.equals("off"))) {
                    return true;
                }
            }
        }

        // Private notification settings count as custom even when no friend has one.
        if (CallPlanDao.hasPrivateNotificationSettings()) {
            return true;
        }

        return false;
    }

    public final boolean hasCallVoicemailItems() {
        // Any row in the white/black list table counts as a voicemail item, and so do private call
        // settings. Either one suppresses the voicemail alert.
        List<?> voicemail = TelviVexWhiteBlackListTableOperation
                .getAllWhiteBlackList();
        if (null != voicemail && !voicemail.isEmpty()) {
            return true;
        }

        if (CallPlanDao.hasPrivateCallSettings()) {
            return true;
        }

        return false;
    }

    public final boolean isExpiredViewAlertDue() {
        return isAlertIntervalElapsed("PremiumCloudExpiredCloudViewAlertTime");
    }

    public final void clearExpiredFlags() {
        cloudExpiredPending = false;
        decoyExpiredPending = false;
        premiumExpiredPending = false;
    }

    public final void clearPendingFlags() {
        cmAlertPending = false;
        // Also clears arming, so promoteCmnAlert has nothing to promote until armCmnAlertFlag runs
        // again.
        cmAlertArmed = false;
        cmAlertReady = false;
    }

    public final void clearNotificationFlag() {
        notificationAlertArmed = false;
    }

    public void promoteCmnAlert() {
        if (cmAlertArmed) {
            cmAlertReady = true;
        }
    }

    public void armCmnAlertFlag() {
        // Each call that passes isCmnAlertDue stamps the time. Calling this and then
        // showCmnAlertIfDue within 24 hours therefore makes the show check fail.
        if (isCmnAlertDue()) {
            cmAlertArmed = true;
        }
    }

    public void markCmnAlertPending() {
        if (isCmnAlertDue()) {
            cmAlertPending = true;
        }
    }

    /**
     * status is passed to updateDecoyExpired as the previous status. This method only raises
     * flags, so a plan that is not expired leaves earlier flags set.
     */
    public void onPremiumStateChanged(int status) {
        boolean planExpired = PremiumPlanUtil.isPaidPlanExpired();

        setCloudExpiredPending(planExpired);

        updatePremiumExpired(planExpired);

        updateDecoyExpired(status, planExpired);
    }

    public final void setCloudExpiredPending(boolean planExpired) {
        if (planExpired)
            cloudExpiredPending = true;
    }

    public final void updatePremiumExpired(boolean planExpired) {
        // Premium expiry becomes pending only where PackageUtil.isExCmnApp holds for the stored
        // context.
        if (planExpired && PackageUtil.isExCmnApp(context)) {
            premiumExpiredPending = true;
        }
    }

    public final void updateDecoyExpired(int previousStatus, boolean planExpired) {
        // Example: previousStatus 1 with an expired plan sets decoy pending, while previousStatus
        // 0 never does.
        if (planExpired && previousStatus != 0) {
            decoyExpiredPending = true;
        }
    }

    public void markPremiumExpiredArmed() {
        // Arms the premium-expiry screen only where isExCmnApp holds. showPremiumExpiredAlert also
        // needs premiumExpiredPending.
        if (PackageUtil.isExCmnApp(context)) {
            premiumExpiredArmed = true;
        }
    }

}
