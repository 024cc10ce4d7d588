/*
 * Handles the Firebase Instance ID token refresh callback. It fetches the current token, logs only
 * its length, and passes it to saveToken, which stores it in GcmConfig.gcmToken and calls
 * PushTokenManager.registerPushToken only while AppSession reports the session as idle.
 */
package ws.cysano.im.model.push;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import app.core2.AppSession;

import app.push.GcmConfig;
import app.push.PushTokenManager;

import app.util.CMTracer;

public class MyInstanceIDListenerService  extends FirebaseInstanceIdService {

    private static final String TAG = "MyInstanceIDLS";

     @Override
     public void onTokenRefresh() {
         // getToken can return null; the log line reports length 0 in that case.
         String refreshedToken = FirebaseInstanceId.getInstance().getToken();
         CMTracer.info(TAG, "logPush Refreshed token, length: "
                 + (refreshedToken == null ? 0 : refreshedToken.length()));

         saveToken(refreshedToken);
     }

    /**
     * Stores the token and registers it when the session is idle.
     *
     * @param token The new token.
     */
    public final void saveToken(String token) {
        GcmConfig.gcmToken = token;
        if (AppSession.getInstance().isIdle) {
            PushTokenManager.registerPushToken();
        }
    }


}
