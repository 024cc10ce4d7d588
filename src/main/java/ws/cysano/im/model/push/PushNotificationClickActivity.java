/*
 * Lets a notification tap open an activity that forwards the click to
 * PushNotiClickReceiver.handleClick and closes at once. createIntent copies a base click intent,
 * keeping its action and extras, and retargets it at this activity in the app's own package with
 * FLAG_ACTIVITY_NEW_TASK.
 */
package ws.cysano.im.model.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.util.CMTracer;

public class PushNotificationClickActivity extends Activity {
    public static Intent createIntent(Context context, Intent baseClickIntent) {
        return new Intent(baseClickIntent).
                setClass(context, PushNotificationClickActivity.class).
                setPackage(context.getPackageName()).
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            CMTracer.info("PushNotificationClickActivity", "Direct notification click");
            // appOnTop is always false here, so the background branch runs; the finally block
            // closes this screen even if handleClick throws.
            PushNotiClickReceiver.handleClick(this, getIntent(), false);
        } finally {
            finish();
        }
    }
}
