package com.google.android.play.core.install.model;

/** Stand-in for the Play In-App Updates API's availability answers (the store's update service, not here). */
public final class UpdateAvailability {
    public static final int UNKNOWN = 0;
    public static final int UPDATE_NOT_AVAILABLE = 1;
    public static final int UPDATE_AVAILABLE = 2;

    private UpdateAvailability() {
    }
}
