/*
 * Runs a loop that fires every 100 ms on the BaseActivity lock handler and counts ticks in
 * AppSession fields to run slower jobs. Those jobs resend pending messages, handle response
 * timeouts, and check foreground and screen state. The foreground check drives background
 * transitions and connection checks that disconnect, ping and reconnect the client. State lives in
 * static fields here and in AppSession, and startHeartbeat must be called for any of it to run.
 */
package app.core2;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Timer;
import java.util.TimerTask;

import msg.cache.MsgCache;
import app.core3.NetworkManager;
import app.util.AppStateUtil;
import app.util.FileUtils;
import app.util.PackageUtil;
import util.Tracer;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.TimeoutManager;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.RegisterUtil;

public abstract class Heartbeat {
    /**
     * The handler is copied once at class initialization. Every tick, ping result and background
     * message 20 is posted through it.
     */
    public static Handler uiHandler = BaseActivity.lockHandler;

    public static AppSession state = AppSession.getInstance();
    /**
     * The context is captured once at class initialization, and every later use reads this copy.
     */
    public static Context appContext = AppSession.getInstance().getContext();
    public static Timer timer = new Timer();
    /**
     * True from the move to background until the return to foreground, so handleAppState acts only
     * on a change and not on every check.
     */
    public static boolean inBackground = false;

    public static TimerTask backgroundTask;

    public static PowerManager.WakeLock wakeLock = null;

    /**
     * Each run is one tick and reposts itself after 100 ms. Counters therefore count ticks, and
     * the real spacing is 100 ms plus the time run takes.
     */
    public static Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (PackageUtil.isVaultApp(getContext())) {
                // Counting starts only once disconnectCounter is nonzero. Past 3001 ticks, at least
                // about 300 s, the connection is reset.
                if (AppSession.disconnectCounter != 0) {
                    AppSession.disconnectCounter = AppSession.disconnectCounter + 1;
                    if (AppSession.disconnectCounter > 3001) {
                        Tracer.info("HeartbeatRunnable", "KexinData.disconnectCounter:" + AppSession.disconnectCounter);
                        FileUtils.setConnected(false);
                        FileUtils.resetConnection();
                    }
                }
            }

            // The post-increment compares the old value, so the job fires when the counter was 61.
            // Counting 0 through 61 is 62 ticks, about 6.2 s, and then the counter is reset to 0.
            if (AppSession.resendTicks++ >= 61) {
                MsgCache.resendPendingMsg();
                AppSession.resendTicks = 0;
            }
            // Same pattern: fires on every 12th tick, about 1.2 s.
            if (AppSession.timeoutTicks++ >= 11) {
                TimeoutManager.handleTimeout();
                AppSession.timeoutTicks = 0;
            }

            // Fires on every 24th tick, about 2.4 s: the app's foreground state is read,
            // background transitions are applied, and the connection is checked.
            if (AppSession.sessionTimeoutMinutes++ >= 23) {
                boolean isForeground = AppStateUtil.isAppOnTop(getContext());
                PowerManager powerManager = (PowerManager)getContext().getSystemService(Context.POWER_SERVICE);

                // Sets isNetworkAvailable to true while the app is in the background and to false
                // while it is in the foreground.
                if (!isForeground) {
                    AppSession.isNetworkAvailable = true;
                } else {
                    if (AppSession.isNetworkAvailable) {
                        AppSession.isNetworkAvailable = false;
                    }
                }

                updateAppState(isForeground);

                // The connection check is skipped during a call. The counter is still reset below.
                boolean isInCall = AppSession.getInstance().getCallState().inCall;
                if (!isInCall) {
                    if (PackageUtil.isVaultApp(getContext())) {
                        boolean isScreenOn = powerManager.isScreenOn();
                        // The vault app also requires a registered device before treating the app as
                        // active.
                        if (isScreenOn && isForeground && FileUtils.getRegisterStatus() != 2) {
                            checkConnectionState(true);
                        } else {
                            checkConnectionState(false);
                        }
                    } else {
                        boolean isScreenOn = powerManager.isScreenOn();
                        if (isScreenOn && isForeground) {
                            checkConnectionState(true);
                        } else {
                            checkConnectionState(false);
                        }
                    }
                }

                AppSession.sessionTimeoutMinutes = 0;
            }

            // The client heartbeat is sent on every tick, not only when the counters fire.
            Jucore.getInstance().getClientInstance().Heartbeat(true);

            // Reposting comes last, so a throw anywhere above ends the loop until startHeartbeat
            // runs again.
            getHandler().postDelayed(this, 100);
        }
    };

    public static Context getContext() {
        return appContext;
    }

    public static Handler getHandler() {
        return uiHandler;
    }

    public static void updateAppState(boolean foreground) {
        Heartbeat.handleAppState(foreground);
    }

    public static void checkConnectionState(boolean isOn) {
        Heartbeat.checkConnection(isOn);
    }

    /**
     * Acts only for the vault app with an idle session. It drops the connection, sets userStatus
     * to 0 and clears isIdle.
     */
    public static void disconnectInBackground() {
        if (PackageUtil.isVaultApp(appContext)) {
            if (state.isIdle) {
                FirebaseCrashlytics.getInstance().log("HeartbeatRunnable disconnect Disconnect");
                Jucore.getInstance().getClientInstance().Disconnect();
                state.userStatus = 0;
                state.isIdle = false;
            }
        }
    }

    public static void handleAppState(boolean isForeground) {
        if (!isForeground) {
            if (!inBackground) {
                if (backgroundTask == null) {
                    // A new TimerTask is built after each return to foreground, because
                    // Timer.schedule rejects a task that was cancelled or already scheduled.
                    backgroundTask = new TimerTask() {
                        @Override
                        public void run() {
                            Heartbeat.getHandler().sendEmptyMessage(20);
                        }
                    };
                }

                // The first message 20 goes out 3 minutes after moving to the background, then one
                // every minute until the app comes back.
                timer.schedule(backgroundTask, 180000, 60000);

                inBackground = true;
                Jucore.getInstance().getClientInstance().AppDidEnterBackground();
                FileUtils.onEnterBackground(appContext);
                state.isDebugEnabled = false;
                Tracer.info("appStatus", "go to background!");
            }
            return;
        }
        if (inBackground) {
            if (backgroundTask != null) {
                // Cancelling stops further messages but leaves the shared Timer usable for the
                // next background entry.
                backgroundTask.cancel();
            }
            backgroundTask = null;
            inBackground = false;

            Jucore.getInstance().getClientInstance().AppDidBecomeActive();
            state.isDebugEnabled = true;
            Tracer.info("appStatus", "go to foreground!");
        }
    }

    /**
     * Together these detect a status that has not changed across checks. lastStatus -1 means
     * nothing has been recorded yet.
     */
    public static int lastStatus = -1;
    public static int offlineCounter = 0;

    public static void checkConnection(boolean isOn) {
        if (PackageUtil.isVaultApp(appContext)) {
            // An unverified vault app is kept disconnected and never reaches the reconnect logic
            // below.
            if(!state.isVerified) {
                disconnectInBackground();
                return;
            }
        }

        // Acts only with the screen on and the app in front, data loaded and no network change
        // pending. An idle session is left alone.
        if (isOn && state.isLoaded && !NetworkManager.pendingChange) {
            if (state.isIdle) {
                return;
            }
            if (state.userStatus == 0) {
                if (FileUtils.isNetworkAvailable(AppSession.getInstance().getContext())) {
                    Tracer.info("check connection periodicly", "try to reconnect");
                    Tracer.logToCrashlytics("HeartbeatRunnable reconnectWhenForegroudAndScreenOn Disconnect");
                    final IClientInstance inst = Jucore.getInstance().getClientInstance();
                    inst.Disconnect();
                    // Status 3 is set before the ping thread starts, so later checks take the
                    // stale-status branch instead of starting a second ping.
                    state.userStatus = 3;
                    // Status is 3 while pinging and 1 on success. Errors -1 and -2 return it to 0;
                    // any other error leaves it at 3, where the stale-status counter below
                    // eventually resets it. The ping runs off the UI thread and its result is
                    // handled back on the UI handler.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final PingRespond result = inst.Ping(10000);
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (result.errorCode == 0) {
                                        state.userStatus = 1;
                                        inst.Connect(result.bestServerPing, result.nPort);
                                    } else if (result.errorCode == -1 || result.errorCode == -2) {
                                        state.userStatus = 0;
                                    }
                                }
                            });
                        }
                    }).start();
                } else {
                    Tracer.info("check connection periodicly", "network disconnectted!");
                }
            } else {
                // Example: status stays 3. The first check records lastStatus 3 with counter 0,
                // and the next nine checks raise the counter to 9. Since 9 > 8, status goes back
                // to 0, which starts a new reconnect on the following check. Any unchanged status
                // other than 4 is counted this way.
                if (lastStatus == state.userStatus) {
                    if (lastStatus != 4) {
                        offlineCounter += 1;
                        if (offlineCounter > 8) {
                            Tracer.info("need reconnect!", "offLineCounter reach the max value! status = " + lastStatus);
                            lastStatus = -1;
                            offlineCounter = 0;
                            state.userStatus = 0;
                        }
                    }
                } else {
                    lastStatus = state.userStatus;
                    offlineCounter = 0;
                }
            }
        }
    }

    /** A second start replaces the loop's pending tick, so one loop runs. */
    public static void startHeartbeat() {
        uiHandler.removeCallbacks(heartbeatRunnable);
        uiHandler.postDelayed(heartbeatRunnable, 100);
    }
}
