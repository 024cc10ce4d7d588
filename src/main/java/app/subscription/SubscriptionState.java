package app.subscription;

import android.content.Context;

import app.db2.AppPreferences;
import app.db2.SettingDao;

/**
 * The cloud premium subscription's renewal, as the server last reported it with the package.
 */
public abstract class SubscriptionState {
    public static boolean isSubscriptionRenewing(Context context) {
        return SettingDao.isSettingTrue(AppPreferences.cloudPackagePremiumAutoRenewKey, context);
    }
}
