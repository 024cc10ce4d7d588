package com.dropbox.client2.android;

import android.content.Context;
import android.util.Log;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

/**
 * Stand-in for the old Dropbox SDK's AndroidAuthSession (see com.dropbox.client2.DropboxAPI). It
 * keeps a token it is given; signing in needs Dropbox's web page, which can't be reached here, so
 * a sign-in never succeeds.
 */
public class AndroidAuthSession implements Session {

    private final AppKeyPair appKeyPair;
    private final AccessType accessType;
    private AccessTokenPair accessTokenPair;

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType) {
        this.appKeyPair = appKeyPair;
        this.accessType = accessType;
    }

    @Override
    public void setAccessTokenPair(AccessTokenPair accessTokenPair) {
        this.accessTokenPair = accessTokenPair;
    }

    @Override
    public AccessTokenPair getAccessTokenPair() {
        return accessTokenPair;
    }

    @Override
    public void unlink() {
        accessTokenPair = null;
    }

    public void startAuthentication(Context context) {
        Log.w("AndroidAuthSession", "Dropbox sign-in can't be reached from this device");
    }

    public boolean authenticationSuccessful() {
        return false;
    }

    public String finishAuthentication() {
        throw new IllegalStateException("No Dropbox sign-in has succeeded.");
    }
}
