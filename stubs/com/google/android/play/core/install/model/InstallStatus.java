package com.google.android.play.core.install.model;

/** Stand-in for the Play In-App Updates API's install states (the store's update service, not here). */
public final class InstallStatus {
    public static final int INSTALLED = 4;
    public static final int FAILED = 5;
    public static final int CANCELED = 6;

    private InstallStatus() {
    }
}
