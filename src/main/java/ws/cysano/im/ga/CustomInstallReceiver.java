/*
 * Receives a broadcast carrying a referrer extra, logs the intent's action and referrer to both
 * the app tracer and the Android log, then saves the referrer in app preferences.
 */
package ws.cysano.im.ga;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.db2.AppPreferences;

import app.util.CMTracer;

public class CustomInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // If the intent has no "referrer" extra this is null, and that null is logged and passed
        // on to preferences unchanged.
        String referrer = intent.getStringExtra("referrer");
        CMTracer.debug("CustomInstallReceiver", intent.getAction() + " value = " + referrer);
        Log.i("CustomInstallReceiver", intent.getAction() + " value = " + referrer);
        // Persist the install referrer under the "installRefer" key
        AppPreferences.putString2("installRefer", referrer, context);
    }
}
