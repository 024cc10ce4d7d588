package com.google.android.play.core.install;

/**
 * Stand-in for the Play In-App Updates API's InstallState (the store's update service, not here).
 * The app only passes it around; nothing ever makes one.
 */
public abstract class InstallState {
}
