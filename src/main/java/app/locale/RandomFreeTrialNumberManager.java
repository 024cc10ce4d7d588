/*
 * Fetches one free trial phone number ahead of time, near the user's stored city, so a trial offer
 * can show it later; also decides which trial alerts or entries appear. preSelectTrialNumber loads
 * area code beans for the city. requestRandomPhoneNumber then sends an asynchronous request, and
 * its result arrives in onTelviVexListCallback. That callback keeps the first number and
 * broadcasts that it is ready. The preSelecting flag blocks overlapping runs, and each failure
 * path clears it. Alert visibility combines paid status, the gift freeChance and the one-time
 * flags saved by the mark methods.
 */
package app.locale;

import android.content.Context;

import app.alerts.ConfigManager;
import app.analytics.Analytics2;
import app.core2.AppSession;
import app.core3.BroadcastActions;
import app.db2.CallPlanDao;
import app.db2.CountryCodeDatabase;
import app.db2.SettingDao;
import app.telvivex.gift.GiftTrialManager;
import app.trial.TrialChecker;
import app.util.CMTracer;
import app.util.StringUtil;

import java.util.ArrayList;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneInfoCanApply;
import ws.cysano.im.telvivex.bean.CodeBean;

public class RandomFreeTrialNumberManager {

    public static RandomFreeTrialNumberManager instance;
    /**
     * Code beans for the stored city from the last successful lookup; only the first one is used.
     */
    public ArrayList codeBeanList;
    /**
     * Set while a request may be in flight. The success callback leaves it set, so later
     * preSelectTrialNumber calls do nothing until resetPreSelecting runs.
     */
    public boolean preSelecting = false;
    /**
     * Becomes false only when the city lookup fails. A request that fails afterwards leaves it
     * true.
     */
    public boolean preSelectSucceeded = true;

    public CodeBean randomFreePhone;
    public String trialTag = "";
    public Context context;

    public RandomFreeTrialNumberManager() {
        context = AppSession.getInstance().getContext();
    }

    public static RandomFreeTrialNumberManager getInstance() {
        if (instance == null) {
            instance = new RandomFreeTrialNumberManager();
        }
        return instance;
    }

    /**
     * An empty lookup keeps the previous codeBeanList. An earlier list therefore survives a failed
     * reload even though false is returned.
     */
    public boolean loadCityCodeBeans() {
        String cityName = SettingDao.getStringSetting("ip2LocCityName",
                AppSession.getInstance().getContext());
        if (!StringUtil.isEmpty(cityName)) {
            CountryCodeDatabase countryCodeDb = CountryCodeDatabase.getInstance();
            ArrayList list = countryCodeDb.findCodesByArea(cityName);
            if (list != null && !list.isEmpty()) {
                codeBeanList = list;
                return true;
            } else {
                CMTracer.info("RandomFreeTrailNumberSingleton",
                        "cityName CodeBean list null." + "cityName = NN" + cityName);
            }
        } else {
            CMTracer.info("RandomFreeTrailNumberSingleton", "city name null");
        }
        return false;
    }

    /**
     * Asks for a number in the area of the first code bean only. freeCounts is 1 normally and 0
     * when exactly one code bean is loaded. Type 23 is the only type onTelviVexListCallback
     * handles, so the two must change together.
     */
    public void requestRandomPhoneNumber(long cmdCookie) {
        if (codeBeanList != null && !codeBeanList.isEmpty()) {
            PrivatePhoneInfoCanApply privatePhoneInfoCanApply = (CodeBean) this.codeBeanList.get(0);
            int freeCounts = 1;
            CMTracer.info("RandomFreeTrailNumberSingleton",
                    "getPrivatePhoneNumberListForRandom :: cmdcookie = " + cmdCookie);
            if (codeBeanList.size() == 1) {
                freeCounts = 0;
            }
            Jucore.getInstance().getBriveToInst().RequestTelviVex(cmdCookie, 23, 1,
                    privatePhoneInfoCanApply.areaCode, -1, new Vector<String>(), freeCounts);
        } else {
            resetPreSelecting();
        }
    }

    public CodeBean getRandomFreePhone() {
        return randomFreePhone;
    }

    public boolean isPreSelectSucceeded() {
        return preSelectSucceeded;
    }

    /**
     * Example: an unpaid user with freeChance 1 sees the entry on a full-screen alert, whatever
     * enableTrial is. Otherwise both enableTrial and TrialChecker must allow it.
     */
    public boolean shouldShowTrialEntry(boolean isFullScreenAlert, boolean enableTrial) {
        return !isPaidUser()
                && GiftTrialManager.getInstance().freeChance == 1
                && (isFullScreenAlert || (enableTrial && TrialChecker.isFeatureTrialAllowed()));
    }

    public boolean isPaidUser() {
        return CallPlanDao.hasPaidPlan();
    }

    /**
     * Unlike shouldShowTrialEntry, this also needs the one-time flag to be unset and one of the
     * two ConfigManager switches to be on. markTrialAlertShown is what sets that flag.
     */
    public boolean shouldShowTrialAlert() {
        return !isTrialAlertShownOnce() && !isPaidUser()
                && GiftTrialManager.getInstance().freeChance == 1
                && (ConfigManager.getInstance().newFlow || ConfigManager
                .getInstance().showFTMask);
    }

    /**
     * Check if the trial alert been shown previously
     * @return AlertView been shown
     */
    public boolean isTrialAlertShownOnce() {
        return SettingDao.isSettingTrue("showFreeTrailAlertViewOnlyOnetime", context);
    }

    /**
     * Check if the direct buy alert been shown previously
     * @return AlertView been shown
     */
    public boolean isDirectBuyAlertShownOnce() {
        return SettingDao.isSettingTrue("showMCDirectBuyAlertViewOnlyOnetime", context);
    }

    public void onTelviVexListCallback(int type, int errorCode, ArrayList privatePhoneList,
                                            long cookie) {
        // Other types are ignored here, and preSelecting is left as it is for them.
        if (23 == type) {
            CMTracer.info("RandomFreeTrailNumberSingleton",
                    "onPrivatePhoneNumberListCallBack  version = " + cookie +
                            " error = " + errorCode);
            if (0 == errorCode) {
                if (privatePhoneList == null || privatePhoneList.isEmpty()) {//no available;
                    resetPreSelecting();
                } else {
                    // Only the first returned number is kept. Receivers of the broadcast read it
                    // through getRandomFreePhone.
                    randomFreePhone = (CodeBean) privatePhoneList.get(0);
                    CMTracer.info("RandomFreeTrailNumberSingleton",
                            "onPrivatePhoneNumberListCallBack  phone number list size = "
                                    + privatePhoneList.size() + "randomFreePhone ="
                                    + randomFreePhone.phoneNumber);
                    BroadcastActions.sendBroadcast("action_get_random_free_trail_phone_number", context);
                }
            } else {
                Analytics2.logEvent(context, "Private Number Trial Gift",
                        "trial_private_number_getnumberlist_fail", null, 0);
                resetPreSelecting();
            }
        }
    }

    /**
     * pre-request virtual number for Trial Number
     */
    public synchronized void preSelectTrialNumber() {
        // When the session is not idle, no flag changes and nothing is requested.
        if (AppSession.getInstance().isIdle) {
            CMTracer.info("RandomFreeTrailNumberSingleton",
                    "start preSelectTrial random phone number");
            if (!preSelecting) {
                preSelecting = true;
                // Users who have already seen the trial alert, or who hold a paid plan, get no
                // number. The flag is cleared so that a later call checks again.
                if (!isTrialAlertShownOnce() && !isPaidUser()) {
                    if (loadCityCodeBeans()) {
                        preSelectSucceeded = true;
                        requestRandomPhoneNumber(0);
                    } else {
                        preSelectSucceeded = false;
                        resetPreSelecting();
                    }
                } else {
                    resetPreSelecting();
                }
            }
        } else {
            CMTracer.info("RandomFreeTrailNumberSingleton", "*********** disconnect");
        }
    }

    public final void resetPreSelecting() {
        preSelecting = false;
    }

    /**
     * Mark Trial Alert shown
     */
    public void markTrialAlertShown() {
        SettingDao.saveBooleanSetting("showFreeTrailAlertViewOnlyOnetime", true, context);
    }

    /**
     * Mark DirectBuy Alert shown
     */
    public void markDirectBuyAlertShown() {
        SettingDao.saveBooleanSetting("showMCDirectBuyAlertViewOnlyOnetime", true, context);
    }

    public String getTrialTag() {
        return trialTag;
    }

    public void setTrialTag(String msgToShown) {
        this.trialTag = msgToShown;
    }

}
