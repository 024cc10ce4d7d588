package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the old Facebook Android SDK's Facebook class (com.facebook.android, withdrawn long
 * ago and served by no registry). Facebook can't be reached here: a dialog never opens, and its
 * listener hears a DialogError instead.
 */
public class Facebook {

    /** Told how a Facebook dialog ended. */
    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private final String appId;

    public Facebook(String appId) {
        this.appId = appId;
    }

    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        listener.onError(new DialogError("Facebook can't be reached from this device.", -2, "https://m.facebook.com/dialog/" + action));
    }
}
