package app.im.core.model.trial;

import android.content.Context;

import app.applock.AppLockManager;

/**
 * Starts the 30-day premium trial whose end AppLockManager.isTrialExpired checks: the first start
 * records the time, and a later start leaves it, so the trial runs once.
 */
public class TrialManager {
    public static volatile TrialManager instance;

    public static TrialManager getInstance() {
        if (instance == null) {
            synchronized (TrialManager.class) {
                if (instance == null) {
                    instance = new TrialManager();
                }
            }
        }
        return instance;
    }

    public void startTrial(Context context) {
        if (AppLockManager.getFirstLaunchTime(context) <= 0) {
            AppLockManager.setFirstLaunchTime(context, System.currentTimeMillis() / 1000);
        }
    }
}
