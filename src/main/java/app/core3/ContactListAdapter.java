package app.core3;

import android.content.Context;

/**
 * Tells the screens that the connection to the server changed, as BroadcastActions sends it
 * (connectState).
 */
public abstract class ContactListAdapter extends BroadcastActions {

    public static final String connectionChanged = connectState;

    public static void notifyStateChanged(String action, Context context) {
        sendBroadcast(action, context);
    }
}
