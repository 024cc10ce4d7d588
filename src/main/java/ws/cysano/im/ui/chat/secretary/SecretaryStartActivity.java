/*
 * Serves as a landing screen for secretary notifications. On every resume it picks a start screen
 * from the AppSession state, launches it and finishes itself, so it never stays on screen.
 */
package ws.cysano.im.ui.chat.secretary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import app.core2.AppSession;

import app.util.PackageUtil;
import app.util.CMTracer;

import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.chat.nativechat.EmptyActivity;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.login_registe.WelcomeActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class SecretaryStartActivity extends BaseActivity {

    /**
     * Routes in this order: unregistered users go to WelcomeActivity. Registered and loaded
     * sessions go to MainActivity, or to EmptyActivity while the image cache is locked. Registered
     * but not loaded sessions go to SignInActivity.
     */
    public final void routeToStartPage(Context from) {
        Intent intent = new Intent();
        AppSession app = AppSession.getInstance();

        if (!app.isRegistered) {
            CMTracer.debug("s", " to WelcomeActivity.class");
            intent.setClass(from, WelcomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else if (app.isLoaded) {
            if (!AppSession.getInstance().getImageCache().isLocked()) {
                CMTracer.debug("s", " to MainActivity.class");
                // For the ExCmn package variant, sync is switched off before the main screen
                // opens.
                if(PackageUtil.isExCmnApp(this)){
                    if(AppSession.getInstance().isSyncEnabled){
                        AppSession.getInstance().isSyncEnabled = false;
                    }
                }
                intent.setClass(from, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else {
                CMTracer.debug("s", "to blank activity");
                // This intent gets no flags, unlike the other three targets.
                intent.setClass(from, EmptyActivity.class);
            }
        }
        else {
            CMTracer.debug("s", " to SignInActivity.class");

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setClass(from, SignInActivity.class);

        }

        from.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Routing in onResume means it runs after every return to this activity, and finish
        // removes it so Back does not land here again.
        routeToStartPage(this);
        finish();
    }
}
