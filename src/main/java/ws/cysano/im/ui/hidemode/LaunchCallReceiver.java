package ws.cysano.im.ui.hidemode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.db2.AppPreferences;
import app.launcher.HideAppUtil;
import ws.cysano.im.ui.login_registe.SignInActivity;

/**
 * Catches the dialled launch code ("##" and the stored key, as TestDialActivity dials it): the call
 * is dropped; while the app is hidden and no dial test runs, the sign-in opens; otherwise
 * "callLaunched" is set for TestDialActivity and MainActivity to read on resume, and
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
        if (HideAppUtil.isAppHidden() && !AppPreferences.getBoolean2("hideTestMode", context)) {
            // the launcher is disabled: the code opens the sign-in that the launcher would lead to
            context.startActivity(new Intent(context, SignInActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            return;
        }
        AppPreferences.putBoolean2("callLaunched", true, context);
        context.sendBroadcast(new Intent("ws.cysano.im.action.APP_LAUNCH_CALL_CATCHED").setPackage(context.getPackageName()));
    }
}
