package ws.cysano.im.ui.call;

import android.content.Intent;
import android.os.Bundle;

import ws.cysano.im.model.friends.Friend;

/**
 * The incoming call screen for a friend's call that arrives while the app runs. It is the callee
 * screen of a push-started call; the starter hands the caller as the "friend" extra rather than as
 * a "kexinId" string (its kId), and CallMsgManage reports the call's events under the names below.
 */
public class ReceiveCallActivity extends RemoteAnswerCallActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        Object friend = intent.getSerializableExtra("friend");
        if (intent.getStringExtra("kexinId") == null && friend instanceof Friend) {
            intent.putExtra("kexinId", String.valueOf(((Friend) friend).kID));
        }
        super.onCreate(savedInstanceState);
        // A call shown at once has no record yet (the service saves one, "callLog", only for the
        // notification); the screen's record is written on as the call goes.
        if (!intent.hasExtra("callLog")) {
            callRecord.saveRecord(this);
        }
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
