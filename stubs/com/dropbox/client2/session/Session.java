package com.dropbox.client2.session;

/**
 * Stand-in for the old Dropbox SDK's Session (see com.dropbox.client2.DropboxAPI): the app's keys
 * and the user's access token, if one is linked.
 */
public interface Session {

    enum AccessType {
        DROPBOX, APP_FOLDER
    }

    void setAccessTokenPair(AccessTokenPair accessTokenPair);

    AccessTokenPair getAccessTokenPair();

    void unlink();
}
