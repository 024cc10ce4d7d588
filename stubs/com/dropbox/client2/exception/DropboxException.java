package com.dropbox.client2.exception;

/**
 * Stand-in for the old Dropbox SDK's DropboxException (see DropboxAPI).
 */
public class DropboxException extends Exception {

    public DropboxException(String message) {
        super(message);
    }
}
