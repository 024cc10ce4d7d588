package restore;

import android.content.Intent;

import ws.cysano.im.ui.KexinApp;

/**
 * Tells the app, by a broadcast within the package, how the server judged a purchase that was
 * restored in the background: whether it holds and the purchase's payload.
 */
public class RestoreVerifyNotifier {
    public static final String ACTION = "ws.cysano.im.model.constant.ACTION_RESTORE_VERIFY_RESULT";
    private static final RestoreVerifyNotifier instance = new RestoreVerifyNotifier();

    public static RestoreVerifyNotifier getInstance() {
        return instance;
    }

    public void onVerifyResult(boolean verified, String payload) {
        KexinApp app = KexinApp.getInstance();
        Intent intent = new Intent(ACTION);
        intent.putExtra("verified", verified);
        intent.putExtra("payload", payload);
        intent.setPackage(app.getPackageName());
        app.sendBroadcast(intent);
    }
}
