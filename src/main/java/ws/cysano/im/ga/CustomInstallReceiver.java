package ws.cysano.im.ga;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import i4.q0_2;

import tb.h_2;

public class CustomInstallReceiver extends BroadcastReceiver {
    /**
     * The intent's action is never checked, so every delivered broadcast is handled alike.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Null when the intent has no "referrer" extra; that null is still logged and stored.
        String referrer = intent.getStringExtra("referrer");
        h_2.d("CustomInstallReceiver", intent.getAction() + " value = " + referrer);
        Log.i("CustomInstallReceiver", intent.getAction() + " value = " + referrer);
        // Persist the install referrer under the "installRefer" key
        q0_2.j("installRefer", referrer, context);
    }
}
