package notifier;

import android.content.Context;
import android.os.Bundle;

import app.core3.BroadcastActions;
import ws.cysano.im.ui.KexinApp;

/**
 * Tells the app's screens that a chat message changed: an updateMsg broadcast carrying the chat
 * group id, the message id and the chat type, so a screen showing that chat reloads it.
 */
public abstract class MessageChangeNotifier {

    public static void notifyMessageChanged(long chatGroupId, long messageId, int chatType) {
        Context context = KexinApp.getInstance();
        if (context == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putLong("chatGroupId", chatGroupId);
        bundle.putLong("msgId", messageId);
        bundle.putInt("chatType", chatType);
        BroadcastActions.sendBroadcastWithBundle(BroadcastActions.updateMsg, context, bundle);
    }
}
