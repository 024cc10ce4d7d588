/*
 * Polls the client instance every 5 seconds, after a 1-second delay, to check whether an email
 * confirmation has arrived for a password reset. start() first stops any running timer, then
 * captures the context and client instance that each tick uses. Polling continues until stop() is
 * called.
 */
package app.session;

import android.content.Context;

import app.core2.AppSession;
import ws.cysano.im.model.user.ReSetSuperPwdCmd;
import app.util.CMTracer;
import app.util.LoginSupport;

import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;

public class ResetPasswordQueryTimer {

    public static ResetPasswordQueryTimer instance;

    public Timer timer = null;

    public TimerTask task;

    public Context context;

    public Jucore jucore;

    public IClientInstance clientInstance;

    public static synchronized ResetPasswordQueryTimer getInstance() {
        if (instance == null) {
            instance = new ResetPasswordQueryTimer();
        }
        return instance;
    }

    public void start() {
        // Stopping first means repeated start() calls never leave two polling timers running.
        stop();
        CMTracer.info("QueryTimer", "startTimer");
        timer = new Timer("queryTimer");

        context = AppSession.getInstance().getContext();
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();

        AppSession.getInstance();

        task = new TimerTask() {

            @Override
            public void run() {

                String deviceId = clientInstance.CopyDeviceID();

                // The saved command is read from storage on every tick, so a command saved after
                // start() is picked up on the next poll. When none is stored, the session's
                // timestamp is sent instead.
                ReSetSuperPwdCmd command = (ReSetSuperPwdCmd) LoginSupport
                        .readSerializedObject(context, "reSetSuperPasswordCmd");
                long resetTimestamp = 0;
                if (command != null) {
                    resetTimestamp = command.userId;
                } else {
                    resetTimestamp = AppSession.getInstance().timestamp;
                }
                clientInstance.checkEmailConfirmed(0, 12,
                        deviceId, resetTimestamp);
            }
        };

        // check email confirm info every 5s
        timer.schedule(task, 1000, 5000);
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
