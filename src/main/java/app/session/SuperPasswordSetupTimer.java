/*
 * Polls the client instance, starting 3 seconds after start() and then every 5 seconds, for
 * whether the super password has been set up. Each check sends the current login token, device ID
 * and user ID. start() runs stop() first, so only one timer exists at a time.
 */
package app.session;

import android.content.Context;

import app.core2.AppSession;
import app.util.CMTracer;

import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;

public class SuperPasswordSetupTimer {

    public static SuperPasswordSetupTimer instance;

    public Timer timer = null;

    public TimerTask task;

    public Context context;

    public Jucore jucore;

    public IClientInstance clientInstance;

    public static synchronized SuperPasswordSetupTimer getInstance() {
        if (instance == null) {
            instance = new SuperPasswordSetupTimer();
        }
        return instance;
    }

    public void start() {
        stop();
        CMTracer.info("QueryTimer", "startTimer");
        timer = new Timer("queryTimer");

        context = AppSession.getInstance().getContext();

        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();

        task = new TimerTask() {

            @Override
            public void run() {
                // Polling is tied to the session being idle: the first tick that finds it not idle
                // cancels the timer itself and clears the field. No further checks run until
                // start() is called again.
                if (AppSession.getInstance().isIdle) {
                    String deviceId = clientInstance.CopyDeviceID();
                    long userId = clientInstance.GetUserID();
                    String loginToken = clientInstance.GetLoginToken();
                    clientInstance.CheckSuperPasswordSetup(0, 6,
                            loginToken, deviceId, userId);
                } else {
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                }
            }
        };

        // check super password setup every 5s
        timer.schedule(task, 3000, 5000);
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
