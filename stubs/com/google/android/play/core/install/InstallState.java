package com.google.android.play.core.install;

/**
 * Stand-in for the Play In-App Updates API's InstallState (the store's update service, not here).
 * The app passes it around and reads its status; nothing ever makes one.
 */
public abstract class InstallState {
    public abstract int installStatus();
}
