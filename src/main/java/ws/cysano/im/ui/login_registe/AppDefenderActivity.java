/*
 * Activity with no UI. When AppLauncher.isActivated is true, it starts CMCoreService with
 * startReason set to startOnDefender. In both branches it finishes immediately.
 */
package ws.cysano.im.ui.login_registe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.util.AppLauncher;

import ws.cysano.im.service.CMCoreService;

public class AppDefenderActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppLauncher.isActivated(this)) {
            Intent serviceIntent = new Intent(AppDefenderActivity.this, CMCoreService.class);
            serviceIntent.putExtra("startReason", "startOnDefender");
            startService(serviceIntent);
            finish();
        } else {
            finish();
        }
    }
}
