package com.google.android.play.core.install;

/**
 * Stand-in for the Play In-App Updates API's install-state listener (the store's update service,
 * not here). The stand-in manager never calls it.
 */
public interface InstallStateUpdatedListener {
    void onStateUpdate(InstallState state);
}
