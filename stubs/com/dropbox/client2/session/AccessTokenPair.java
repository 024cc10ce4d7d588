package com.dropbox.client2.session;

/**
 * Stand-in for the old Dropbox SDK's AccessTokenPair: a linked user's token and secret.
 */
public final class AccessTokenPair {

    public final String key;
    public final String secret;

    public AccessTokenPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
