package app.core.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import app.core2.AppSession;
import app.util.FileUtils;
import app.util.PhoneUtils;
import app.util.StringHelper;

/**
 * Helpers of the premium screens: the server's state as the session knows it, and a few
 * shortcuts.
 */
public abstract class AppUtil {

    /** getNetworkState's answers. */
    private static final int SERVER_ONLINE = 1;
    private static final int OFFLINE_UNREGISTERED = 2;
    private static final int OFFLINE_REGISTERED = 3;

    private static volatile boolean checking;

    /** 1 when the server is reachable, else 3 when the user is registered and 2 when not. */
    public static int getNetworkState() {
        AppSession session = AppSession.getInstance();
        if (session.isConnected && FileUtils.isNetworkAvailable(session.getContext())) {
            return SERVER_ONLINE;
        }
        return session.getMyProfile() != null || session.isRegistered ? OFFLINE_REGISTERED : OFFLINE_UNREGISTERED;
    }

    /** While the premium screen is open, the server's state is followed. */
    public static void startServerCheck() {
        checking = true;
    }

    public static void stopServerCheck() {
        checking = false;
    }

    /** Reads the server's state again: a lost connection is tried again when the network is back. */
    public static void requestServerStatus(boolean force) {
        if (!checking && !force) {
            return;
        }
        AppSession session = AppSession.getInstance();
        if (!session.isConnected && FileUtils.isNetworkAvailable(session.getContext())) {
            FileUtils.reconnect();
        }
    }

    public static boolean isChinaRegion(Context context) {
        return FileUtils.isChinaRegion(context);
    }

    public static String randomString(int length) {
        return StringHelper.randomString(length);
    }

    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        PhoneUtils.registerNotExportedReceiver(context, receiver, filter);
    }
}
