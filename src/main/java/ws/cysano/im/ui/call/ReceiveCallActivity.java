package ws.cysano.im.ui.call;

import android.content.Intent;
import android.os.Bundle;

import ws.cysano.im.model.friends.Friend;

/**
 * The incoming call screen for a friend's call that arrives while the app runs. It is the callee
 * screen of a push-started call; the starter hands the caller as the "friend" extra rather than as
 * a "kexinId" string, and CallMsgManage reports the call's events under the names below.
 */
public class ReceiveCallActivity extends RemoteAnswerCallActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        Object friend = intent.getSerializableExtra("friend");
        if (intent.getStringExtra("kexinId") == null && friend instanceof Friend) {
            intent.putExtra("kexinId", String.valueOf(((Friend) friend).userId));
        }
        super.onCreate(savedInstanceState);
    }

    public void markRoundTripOk() {
        onRoundTripChecked();
    }

    public void onJoinCallSession(int result) {
        onJoinCallSessionLost(result);
    }

    public void showReconnecting() {
        onDisconnect();
    }

    public void clearReconnecting() {
        onServerReconnected();
    }
}
