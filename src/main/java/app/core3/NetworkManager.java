/*
 * Tracks the device network type in static state and turns changes into reconnects or disconnects
 * of the Jucore client. Changes enter through onNetworkChanged, which records the first type and
 * applies a change at once before the session is initialized. Otherwise it takes a delay from
 * getChangeDelay. Long delays post delayedChange to the main-looper handler, so a burst of changes
 * settles before switchNetworkType acts on the last pendingNetworkType. setContext must run before
 * registerReceiver, unregisterReceiver or any method that broadcasts the connection state, since
 * all of them use the static context.
 */
package app.core3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.core2.AppSession;
import app.transfer.MessageSender;
import app.util.CMTracer;
import app.util.FileUtils2;
import app.util.PhoneUtils;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;

public abstract class NetworkManager {
    /**
     * Used for receiver registration and for the connectState broadcasts; set by setContext.
     */
    public static Context context;
    /**
     * True while delayedChange is posted and not yet finished; cleared after the switch runs.
     */
    public static boolean pendingChange;
    /**
     * Guards unregisterReceiver so it unregisters only once per registration, since Android throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    public static boolean receiverRegistered;

    public enum NetworkChangeType {
        wifi_to_cellar, cellar_to_wifi, wifi_to_noreach,
        cellar_to_noreach, noreach_to_wifi, noreach_to_cellar, no_change, none;
        /**
         * Returns all eight constants in declaration order.
         */
        public static NetworkChangeType[] all() {
            return new NetworkChangeType[] { wifi_to_cellar,
                    cellar_to_wifi, wifi_to_noreach,
                    cellar_to_noreach, noreach_to_wifi,
                    noreach_to_cellar, no_change, none };
        }
    }

    public static BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            CMTracer.info("BroadcastReceiver","Network changed !");
            String action = intent.getAction();
            // Only connectivity broadcasts lead to a network check; other actions are logged and
            // ignored.
            if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                FileUtils2.checkNetwork(context,true);
            }
        }
    };

    // network types: 1 = wifi, 16 = cellar, 0 = no reach, -1 = not known yet
    public static int networkType = -1;
    /**
     * Latest type reported while a change waits. switchNetworkType reads it, so later reports
     * during the delay replace earlier ones.
     */
    public static int pendingNetworkType = -1;
    public static boolean changeScheduled = false;

    /**
     * Set by getChangeDelay and only logged, by switchNetworkType.
     */
    public static NetworkChangeType changeType = NetworkChangeType.none;
    /**
     * Delays in milliseconds, passed to postDelayed, for leaving wifi for cellular, moving from
     * cellular to wifi, and losing the network.
     */
    public static int cellarDelay = 2000;
    public static int wifiDelay = 5000;
    public static int noReachDelay = 10000;

    /**
     * Delay for regaining the network. onNetworkChanged compares against this value exactly, so it
     * must stay at or below 100 to keep the direct path.
     */
    public static int smallDelay = 10;
    /**
     * Bound to the main looper, and delayedChange runs there; the core's answers may load this class on their own thread.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());

    public static Runnable delayedChange = new Runnable() {

        public void run() {
            // Clearing the flag first lets the next reported change schedule its own delayed
            // switch.
            setChangeScheduled(false);
            CMTracer.info("doNetworkChange","call from runnable");
            runPendingChange();
            pendingChange = false;
        }
    };

    public static void setChangeScheduled(boolean scheduled) {
        changeScheduled = scheduled;
    }

    public static void runPendingChange() {
        switchNetworkType();
    }

    public static void notifyNativeNetworkChange(int oldType, int newType) {
        CMTracer.debug("NetWorkManager", "SetNetworkType, old:" + oldType +
                ", new:" + newType);
        // Skips the notice when the core has no client instance.
        if (Jucore.getInstance().getClientInstance() != null) {
            Jucore.getInstance().getClientInstance().
                    SetNetworkChange(oldType, newType);
        }
    }

    public static void reconnectForSwitch() {
        // userStatus is 0 during the disconnect and 3 while pinging. It becomes 1 if the ping
        // succeeds and the client connects to the server and port the ping returned. Error codes
        // -1 and -2 set it back to 0, and any other error leaves it at 3.
        CMTracer.debug("NetWorkManager", "SwitchConnection");
        AppSession session = AppSession.getInstance();
        session.userStatus = 0;
        session.isIdle = false;

        MessageSender.enableSync();
        FirebaseCrashlytics.getInstance().log("NetWorkManager SwitchConnection()  Disconnect");
        IClientInstance clientInstance = Jucore.getInstance().getClientInstance();
        clientInstance.Disconnect();
        session.userStatus = 3;
        PingRespond ret = clientInstance.Ping(10000);

        if (ret.errorCode == 0) {
            session.userStatus = 1;
            clientInstance.Connect(ret.bestServerPing, ret.nPort);
        } else if (ret.errorCode == -1 || ret.errorCode == -2) {
            session.userStatus = 0;
        }
        // Listeners get the resulting status whatever the ping outcome.
        BroadcastActions.sendBroadcast(BroadcastActions.connectState, context);
    }

    /**
     * Same sequence as reconnectForSwitch, except that isIdle is left unchanged and nothing is
     * logged to Crashlytics.
     */
    public static void reconnectAfterPermission() {
        CMTracer.debug("PermissionNetWorkManager", "SwitchConnection");
        AppSession session = AppSession.getInstance();
        session.userStatus = 0;
        MessageSender.enableSync();
        IClientInstance clientInstance = Jucore.getInstance().getClientInstance();
        clientInstance.Disconnect();
        session.userStatus = 3;
        PingRespond ret = clientInstance.Ping(10000);
        if (ret.errorCode == 0) {
            session.userStatus = 1;
            clientInstance.Connect(ret.bestServerPing, ret.nPort);
        } else if (ret.errorCode == -1 || ret.errorCode == -2) {
            session.userStatus = 0;
        }
        BroadcastActions.sendBroadcast(BroadcastActions.connectState, context);
    }

    public static void onNetworkChanged(int nNetworkType) {
        // The first report only sets the baseline type, with no reconnect.
        if (networkType == -1) {
            networkType = nNetworkType;
            NetworkManager.setNetworkAvailable(nNetworkType);
            return;
        }

        // This holds AppSession.isInitialized. Before initialization the native side is told of
        // the change and the new type is applied at once, without reconnecting.
        boolean isPaused = AppSession.isInitialized;
        if (!isPaused) {
            pendingNetworkType = nNetworkType;
            notifyNativeNetworkChange(networkType, pendingNetworkType);
            networkType = pendingNetworkType;
            NetworkManager.setNetworkAvailable(nNetworkType);
            return;
        }

        // While a delayed switch is pending, only the target type is updated and the delay already
        // posted stands. For example, wifi to cellular posts a 2000 ms switch; if wifi returns
        // within that time, pendingNetworkType becomes 1 again and switchNetworkType finds no
        // change.
        if (changeScheduled) {
            pendingNetworkType = nNetworkType;
            return;
        }

        long delay = getChangeDelay(nNetworkType);
        pendingNetworkType = nNetworkType;
        // longer delays are debounced through the handler
        if (delay > 100) {
            pendingChange = true;
            NetworkManager.setChangeScheduled(true);
            handler.postDelayed(delayedChange, delay);
        } else if (delay == smallDelay) {
            CMTracer.info("doNetworkChange","call directly");
            switchNetworkType();
        } else {
            NetworkManager.setNetworkAvailable(nNetworkType);
        }
    }

    public static void disconnectNetwork() {
        CMTracer.debug("NetWorkManager", "doDisconnect");
        AppSession session = AppSession.getInstance();
        session.userStatus = 0;
        session.isIdle = false;
        MessageSender.enableSync();
        FirebaseCrashlytics.getInstance().log("NetWorkManager doDisconnect()  Disconnect");
        Jucore.getInstance().getClientInstance().Disconnect();
        BroadcastActions.sendBroadcast(BroadcastActions.connectState, context);
    }

    public static void switchNetworkType() {
        String newNetworkString = null;
        int newNetworkType = NetworkManager.pendingNetworkType;
        // Types other than 1, 16 and 0 leave the string null, which is only logged.
        newNetworkString = newNetworkType == 1 ? "wifi"
                : newNetworkType == 16 ? "cellar"
                : newNetworkType == 0 ? "noreach"
                : newNetworkString;
        if (networkType != newNetworkType) {
            CMTracer.debug("SetNetworkType", "newNetworkType is : "
                    + newNetworkString);
            CMTracer.info("doNetworkChange","changeType "+changeType);
            // Any nonzero type reconnects and 0 disconnects. In both cases native code is told the
            // old type before networkType is updated.
            if(newNetworkType != 0){
                notifyNativeNetworkChange(networkType, newNetworkType);
                reconnectForSwitch();
            } else {
                notifyNativeNetworkChange(networkType, newNetworkType);
                disconnectNetwork();
            }
            networkType = newNetworkType;
            NetworkManager.setNetworkAvailable(networkType);
        }
    }

    public static int getConnectionStatus() {
        AppSession session = AppSession.getInstance();
        // Returns 1 when the network is marked available and the session is idle. Returns 2 when
        // it is available, not idle and userStatus is 1, 2 or 3. Returns 3 otherwise, including
        // for a null session. isPaused is the flag setNetworkAvailable sets true for a reachable
        // network.
        if (session != null && session.isPaused) {
            boolean isIdle = session.isIdle;
            if (isIdle) {
                return 1;
            }
            if (!isIdle) {
                int uStatus = session.userStatus;
                if (uStatus == 1 || uStatus == 3 || uStatus == 2) {
                    return 2;
                }
            }
        }
        return 3;
    }

    public static void manualReconnect() {
        AppSession session = AppSession.getInstance();
        // Does nothing while idle. Unlike the other reconnects it sends no connectState broadcast.
        if(session.isIdle){
            return;
        }
        CMTracer.info("NetWorkManager", "manual reconnect");
        session.userStatus = 0;
        session.isIdle = false;

        MessageSender.enableSync();
        IClientInstance clientInstance = Jucore.getInstance().getClientInstance();
        clientInstance.Disconnect();
        session.userStatus = 3;
        PingRespond ret = clientInstance.Ping(10000);

        if (ret.errorCode == 0) {
            session.userStatus = 1;
            clientInstance.Connect(ret.bestServerPing, ret.nPort);
        } else if (ret.errorCode == -1 || ret.errorCode == -2) {
            session.userStatus = 0;
        }
    }

    public static void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        receiverRegistered = true;
        // Registered through PhoneUtils as an exported receiver; receiverRegistered is set before
        // the call.
        PhoneUtils.registerExportedReceiver(context, networkReceiver, intentFilter);
    }

    public static long getChangeDelay(int newNetworkType) {
        long delay;
        // From wifi, cellular waits cellarDelay and no network waits noReachDelay. From cellular,
        // wifi waits wifiDelay and no network waits noReachDelay. From no network, either type
        // waits smallDelay. Any other pair returns 0 with changeType no_change, and an
        // unrecognized current type returns 0 with changeType unchanged.
        if (networkType == 1) {
            if (newNetworkType == 16) {
                changeType = NetworkChangeType.wifi_to_cellar;
                delay = cellarDelay;
            } else if (newNetworkType == 0) {
                changeType = NetworkChangeType.wifi_to_noreach;
                delay = noReachDelay;
            } else {
                changeType = NetworkChangeType.no_change;
                return 0;
            }
        } else if (networkType == 16) {
            if (newNetworkType == 1) {
                changeType = NetworkChangeType.cellar_to_wifi;
                delay = wifiDelay;
            } else if (newNetworkType == 0) {
                changeType = NetworkChangeType.cellar_to_noreach;
                delay = noReachDelay;
            } else {
                changeType = NetworkChangeType.no_change;
                return 0;
            }
        } else if (networkType == 0) {
            if (newNetworkType == 16) {
                changeType = NetworkChangeType.noreach_to_cellar;
                delay = smallDelay;
            } else if (newNetworkType == 1) {
                changeType = NetworkChangeType.noreach_to_wifi;
                delay = smallDelay;
            } else {
                changeType = NetworkChangeType.no_change;
                return 0;
            }
        } else {
            return 0;
        }
        return delay;
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static void unregisterReceiver() {
        if (networkReceiver != null && receiverRegistered) {
            context.unregisterReceiver(networkReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * A nonzero type sets session.isPaused to true and 0 sets it to false; nothing happens without
     * a session.
     */
    public static void setNetworkAvailable(int nNetworkType) {
        AppSession session = AppSession.getInstance();
        if (session != null) {
            if (nNetworkType != 0) {
                session.isPaused = true;
            } else {
                session.isPaused = false;
            }
        }

    }
}
