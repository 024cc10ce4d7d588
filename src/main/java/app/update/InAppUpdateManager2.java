/*
 * Decides from stored settings whether to prompt for an in-app update, and broadcasts the prompt.
 * checkUpdate reads the update type and requires the app-version check to pass. For flexible
 * updates it also compares the current time with a saved begin time. If that time is still ahead,
 * it sets pendingFlexUpdate, which checkPendingUpdate later consumes to start a flexible update
 * from the activity. scheduleNextFlexUpdate moves the begin time forward by the configured number
 * of days.
 */
package app.update;

import android.content.Context;
import android.os.Bundle;

import app.core2.AppSession;
import app.core3.BroadcastActions;
import app.db2.SettingDao;
import app.util.CMTracer;
import app.util.DateUtil;
import app.util.FileUtils2;

import ws.cysano.im.model.googleupdate.InAppUpdateHelper;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.MainActivity;

public class InAppUpdateManager2{
    public static InAppUpdateManager2 instance;
    public boolean pendingFlexUpdate = false;
    /**
     * Taken from AppSession when the instance is built.
     */
    public Context context = AppSession.getInstance().getContext();

    public static InAppUpdateManager2 getInstance(){
        if (instance == null)
            instance = new InAppUpdateManager2();
        return instance;
    }

    public void checkPendingUpdate(MainActivity activity){
        if (pendingFlexUpdate) {
            // Cleared before starting, so each pending flag starts at most one flexible update.
            pendingFlexUpdate = false;
            CMTracer.info("GoogleInAppUpdateSingleton", "check inapp upgrade");
            InAppUpdateHelper.startFlexibleUpdate(activity);
        }
    }

    public void checkUpdate(){
        int type = SettingDao.getIntSetting("appUpdateType", context);
        /* 0 : no update
         * 1 : flex update
         * 2 : immediate update
         */
        if (0 == type){
            CMTracer.info("GoogleInAppUpdateSingleton", "appUpdateType 0, return");
            return;
        }

        boolean appVersionUpdated = FileUtils2.isAppVersionUpdated(context);
        if (!appVersionUpdated){
            CMTracer.info("GoogleInAppUpdateSingleton", "appversion not update, return");
            return;
        }

        if (1 == type){
            int freq = SettingDao.getIntSetting("flexAppUpdateFrequencyDay", context);
            if (freq<=0){
                CMTracer.info("GoogleInAppUpdateSingleton", "app update flex , app frequency not match, return");
                return;
            }

            long updateTime = SettingDao.getLongSetting("google_update_flex_begin_time", context);
            long now = DateUtil.nowMillis();
            // A missing begin time of zero would let this pass at once.
            if (now < updateTime){
                CMTracer.info("GoogleInAppUpdateSingleton", "app update flex, time not match, return");
                pendingFlexUpdate = true;
                return;
            }

            // Broadcast codes are swapped relative to the setting: setting 1 (flexible) sends 2,
            // setting 2 (immediate) sends 1.
            sendUpgradeBroadcast(2);
            return;

        }else if (2 == type){
            sendUpgradeBroadcast(1);
        }
    }

    public final void sendUpgradeBroadcast(int type){
        CMTracer.info("GoogleInAppUpdateSingleton", "sendBroadcast inapp update:" + type);

        Bundle bundle = new Bundle();
        bundle.putInt("upgradeType", type);
        bundle.putBoolean("new",true);
        BroadcastActions.sendBroadcastWithBundle("action_show_upgrade_app", KexinApp.getInstance(), bundle);
    }

    public void scheduleNextFlexUpdate(){
        CMTracer.info("GoogleInAppUpdateSingleton", "updateNextFlexAppUpdateTime");
        int freq = SettingDao.getIntSetting("flexAppUpdateFrequencyDay", context);
        // For example, freq 3 gives 3 × 86,400,000 = 259,200,000 ms; the 24L keeps the product in
        // long arithmetic.
        long time = freq * 24L * 60 * 60 * 1000;
        time += DateUtil.nowMillis();
        SettingDao.saveLongSetting("google_update_flex_begin_time", time, context);
    }
}
