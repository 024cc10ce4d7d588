package com.google.android.play.core.install.model;

/** Stand-in for the Play In-App Updates API's update types (the store's update service, not here). */
public final class AppUpdateType {
    public static final int FLEXIBLE = 0;
    public static final int IMMEDIATE = 1;

    private AppUpdateType() {
    }
}
