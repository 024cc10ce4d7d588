package app.chat.manager;

import android.content.Context;
import android.content.Intent;

import app.core2.AppSession;
import ws.cysano.im.service.CMCoreService;

/**
 * The app's chat machinery as a whole. The chat screen keeps a field of this type; shutdown stops
 * the core service that carries the messaging, as before the process ends.
 */
public class ChatManager {

    private static ChatManager instance;

    public static synchronized ChatManager getInstance() {
        if (instance == null) {
            instance = new ChatManager();
        }
        return instance;
    }

    public void shutdown() {
        Context context = AppSession.getInstance().getContext();
        if (context != null) {
            context.stopService(new Intent(context, CMCoreService.class));
        }
    }
}
