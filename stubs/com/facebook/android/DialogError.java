package com.facebook.android;

/**
 * Stand-in for the old Facebook Android SDK's DialogError: a Facebook dialog that could not load
 * (see Facebook).
 */
public class DialogError extends Throwable {

    private final int errorCode;
    private final String failingUrl;

    public DialogError(String message, int errorCode, String failingUrl) {
        super(message);
        this.errorCode = errorCode;
        this.failingUrl = failingUrl;
    }
}
