/*
 * Acts as the timeout for one gift trial attempt, scheduled by GiftTrialManager.startTimeoutTimer
 * with the version current at scheduling. When it fires, it calls retryTrial only if that version
 * still matches and a step from 1 to 3 is active; otherwise it does nothing.
 */
package app.telvivex.gift;

import android.content.Context;

import java.util.TimerTask;

import util.Tracer;

public class TrialTimeoutTask extends TimerTask {
    public int version;
    public Context context;

    public TrialTimeoutTask(int version, Context context) {
        this.version = version;
        this.context = context;
    }

    @Override
    public void run() {
        GiftTrialManager m = GiftTrialManager.getInstance();
        Tracer.info("GiftPhoneNumberTimeoutTask", "GiftPhoneNumberTimeoutTask mVersion = " + version + " step = " + m.trialState + " instance.version = " + m.version);
        // A changed version means the attempt was reset or retried since scheduling, so this
        // timeout is stale.
        if (version == m.version) {
            int step = m.trialState;
            if (step == GiftTrialManager.STEP_RANDOM_NUMBER || step == GiftTrialManager.STEP_ORDER_NUMBER || step == GiftTrialManager.STEP_TRIAL) {
                m.retryTrial();
            }
        }

    }

}
