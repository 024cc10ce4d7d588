/*
 * Shown when there is no network connection. The reconnect button starts a manual reconnect,
 * broadcasts "action_manual_connecting", schedules the connect-delay alarm and closes the screen.
 * The close button only finishes the screen.
 */
package ws.cysano.im.ui.others;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import app.dialog2.NetworkBarHelper;
import app.core3.BroadcastActions;
import app.core3.NetworkManager;
import resources.LayoutIds;
import resources.ViewIds;

import ws.cysano.im.ui.view.BaseActivity;

public class NetworkUnavailableActivity extends BaseActivity implements View.OnClickListener {
    private void setupViews() {
        findViewById(ViewIds.reconnectButton).setOnClickListener(this);
        findViewById(ViewIds.closeButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.reconnectButton) {
                // The reconnect is requested first, then listeners are told it is in progress,
                // then the delayed alarm is scheduled, and the screen is closed.
                NetworkManager.manualReconnect();
                BroadcastActions.sendBroadcast("action_manual_connecting", this);

                NetworkBarHelper.scheduleConnectDelayAlarm();

                finish();
        } else if (id == ViewIds.closeButton) {
            finish();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.networkUnavailableLayout);
        setupViews();
    }
}
