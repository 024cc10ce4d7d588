package com.google.android.play.core.appupdate;

/**
 * Stand-in for the Play In-App Updates API's AppUpdateInfo (the store's update service, not here).
 * The app only passes it around; nothing ever makes one.
 */
public abstract class AppUpdateInfo {
    public abstract int updateAvailability();

    public abstract boolean isUpdateTypeAllowed(int updateType);
}
