/*
 * Manages the free trial chance of the gift flow across app restarts by keeping the count in
 * settings and mirroring it in GiftTrialManager.freeChance. startFreeChanceCall asks the server
 * for fresh trial info once a day has passed since the last ask. Otherwise it restores the stored
 * count and preselects a trial number.
 */
package app.telvivex.gift;

import android.content.Context;

import app.db2.SettingDao;

import app.core2.AppSession;

import app.locale.DirectRandomPhone;
import app.locale.RandomFreeTrialNumberManager;

import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCall;

public abstract class GiftTrialHelper {

    public static void startFreeChanceCall() {
        Context context = AppSession.getInstance().getContext();
        // The timestamp is saved before the request, so a failed request still waits a day before
        // the next one.
        if (isFreeChanceCallDue()) {
            SettingDao.saveLongSetting("PhoneNumberFreeChanceCallTime", System.currentTimeMillis(), context);
            CommonRestCall.requestTrialNumberInfo();
        } else {
            GiftTrialManager m = GiftTrialManager.getInstance();
            int freeChance = SettingDao.getIntSetting("PhoneNumberFreeChance", context);
            m.freeChance = freeChance;
            RandomFreeTrialNumberManager randomFreeTrialNumberManager = RandomFreeTrialNumberManager.getInstance();
            randomFreeTrialNumberManager.preSelectTrialNumber();
            DirectRandomPhone.getInstance().lockDirectPhone(1);
        }
    }

    public static boolean isFreeChanceCallDue() {
        Context context = AppSession.getInstance().getContext();
        long now = System.currentTimeMillis();
        long lastCall = SettingDao.getLongSetting("PhoneNumberFreeChanceCallTime", context);
        // A stored time of 0 means no request was ever recorded, so the first call is always due.
        if (0 == lastCall) {
            // first time
            return true;
        } else {
            // one day in milliseconds
            return now - lastCall >= 8.64E07F;
        }
    }

    /**
     * Updates the in-memory count and the stored one together, then preselects a trial number
     * again so the choice matches the new count.
     */
    public static void saveFreeChance(int freeChance) {
        Context context = AppSession.getInstance().getContext();
        GiftTrialManager m = GiftTrialManager.getInstance();
        m.freeChance = freeChance;
        SettingDao.saveIntSetting("PhoneNumberFreeChance", freeChance, context);
        RandomFreeTrialNumberManager randomFreeTrialNumberManager = RandomFreeTrialNumberManager.getInstance();
        randomFreeTrialNumberManager.preSelectTrialNumber();
    }

}
