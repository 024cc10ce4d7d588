package ws.cysano.im.ui.hidemode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.db2.AppPreferences;
import app.launcher.HideAppUtil;

/**
 * Catches the dialled launch code ("##" and the stored key, as TestDialActivity dials it): the call
 * is dropped, "callLaunched" is set for TestDialActivity and MainActivity to read on resume, and
 * APP_LAUNCH_CALL_CATCHED tells a waiting TestDialActivity.
 */
public class LaunchCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String number = getResultData();
        if (number == null) {
            number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        }
        String key = HideAppUtil.getLaunchKey(context);
        if (number == null || key == null || key.isEmpty() || !number.equals("##" + key)) {
            return;
        }
        setResultData(null);
        AppPreferences.putBoolean2("callLaunched", true, context);
        context.sendBroadcast(new Intent("ws.cysano.im.action.APP_LAUNCH_CALL_CATCHED").setPackage(context.getPackageName()));
    }
}
