/*
 * Limits how many messages trial and free call-plan users may send to each recipient, and tracks a
 * count of received messages. The feature switches are fixed when the singleton is built. Sending
 * runs canSendMessage, checkSendAllowed, isSendRestricted and then trySendMessage, which compares
 * a per-recipient JSON counter in settings with a limit from the server. Reaching the limit stores
 * a restriction time and clears the counter. On the receiving side, countReceivedMessage stores a
 * start timestamp once its limit is hit, and canReceiveTrial and canReceiveFree compare a response
 * time with that stored start.
 */
package app.locale;

import android.content.Context;

import app.db2.SettingDao;

import org.json.JSONObject;

import app.product.PaySubsHelper;
import app.profile.UserProfile;
import app.util.CMTracer;
import app.util.DateUtil;
import app.util.StringUtil;
import app.core2.AppSession;

import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.ui.KexinApp;

/**
 * Trial user message number restriction manger
 */
public class TrialMessageLimiter {
    public static TrialMessageLimiter instance;
    /**
     * Cached copies of the stored receive start times. A value of 0 means not loaded yet, and once
     * a value is nonzero it is never read from settings again.
     */
    public long trialReceiveStartTime;
    public long freeReceiveStartTime;
    public Context context;
    //gift trial switcher for send message
    public boolean trialSendOpen = false;
    public boolean trialReceiveOpen = false;
    public boolean freeSendOpen = false;
    public boolean freeReceiveOpen = false;

    public TrialMessageLimiter() {
        context = KexinApp.getInstance();
        // Each switch is computed once here. Later changes to the settings take effect only in a
        // new instance.
        trialSendOpen = initOpenState("and_cm_trial_send_rate", "trial_send_msg_n_funtion_openOrClose");
        trialReceiveOpen = initOpenState("and_cm_trial_receive_rate", "trial_receive_msg_n_funtion_openOrClose");
        freeSendOpen = initOpenState("and_cm_free_send_rate", "free_send_msg_n_funtion_openOrClose");
        freeReceiveOpen = initOpenState("and_cm_free_receive_rate", "free_receive_msg_n_funtion_openOrClose");
    }

    public static TrialMessageLimiter getInstance() {
        if (instance == null) {
            instance = new TrialMessageLimiter();
        }
        return instance;
    }

    // check response and number of message restriction
    public boolean canSendMessage(String to, Callplan callplan) {
        // Trial rules are checked first. A trial plan whose trial switch is off falls through to
        // the free branch, which applies only if isFreeCallplan also holds. Plans that match
        // neither, or whose switches are off, may always send.
        boolean ret = true;
        if (isTrialCallplan(callplan) && trialSendOpen) {
            ret = checkSendAllowed(to, callplan);
        } else if (isFreeCallplan(callplan) && freeSendOpen) {
            ret = checkSendAllowed(to, callplan);
        }
        return ret;
    }

    public final boolean checkSendAllowed(String to, Callplan callplan) {
        // An active restriction denies the send without touching the counter.
        if (isSendRestricted(callplan)) {
            return false;
        }
        if (trySendMessage(to, callplan)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Example with the default limit of 5: stored counts 0 to 4 are recorded as 1 to 5, so five
     * sends per recipient go through. The sixth finds 5 >= 5, sets the restriction and deletes the
     * whole counter. Every recipient therefore starts from 0 once the restriction time passes.
     */
    public final boolean trySendMessage(String to, Callplan callplan) {
        int max;
        boolean isTrialFlag = isTrialCallplan(callplan);
        if (isTrialFlag) {
            max = SettingDao.getIntSetting("and_cm_trial_send_n", context);
        } else {
            max = SettingDao.getIntSetting("and_cm_free_send_n", context);
        }
        // default value is 5
        if (max == 0) {
            // A stored limit of 0 is treated as unset, so the server cannot block sending by
            // sending 0.
            max = 5;
        }
        int sentCount;
        sentCount = getSentCount(to, isTrialFlag);
        if (sentCount >= max) {
            setSendRestrictTime(isTrialFlag);
            // clear real-time counter
            if (isTrialFlag) {
                SettingDao.deleteSetting(context, "trial_send_2other_msg_count");
            } else {
                SettingDao.deleteSetting(context, "free_send_2other_msg_count");
            }
            return false;
        }
        recordSentMessage(to, isTrialFlag);
        return true;
    }

    /**
     * Uses PaySubsHelper.isTrialCallplan on the raw productId. isTrialCallplan instead lowercases
     * it and asks isTrialUpgradePlan. Both methods also require expiration <= 7 and maxTotalTexts
     * <= 100.
     */
    public boolean isFreeCallplan(Callplan plan) {
        return plan != null && !StringUtil.isEmpty(plan.productId) &&
                PaySubsHelper.isTrialCallplan(plan.productId) &&
                (plan.expiration <= 7) && (plan.maxTotalTexts <= 100);

    }

    /**
     * With staticTest true this gives the same answer as isFreeCallplan. With false, the
     * expiration and text limits are skipped and only the product check counts.
     */
    public boolean isFreeCallplanLoose(Callplan callplan, boolean staticTest) {
        if(callplan != null && !StringUtil.isEmpty(callplan.productId)
                && PaySubsHelper.isTrialCallplan(callplan.productId)){
            if((callplan.expiration <= 7) && (callplan.maxTotalTexts <= 100)){
                return true;
            }else if (!staticTest){
                return true;
            }
        }
        return  false;
    }

    /**
     * The trial key wins when a plan counts as both kinds. A 0 under either key means no
     * restriction, and a plan that is neither kind is never restricted.
     */
    public final boolean isSendRestricted(Callplan callplan) {
        long restrictTime;
        boolean isTrailCallPlan = isTrialCallplan(callplan);
        boolean isFirstGiftPlan = isFreeCallplan(callplan);
        if (isTrailCallPlan) {
            restrictTime = SettingDao.getLongSetting("trial_send_restrict_time", context);
        } else if (isFirstGiftPlan) {
            restrictTime = SettingDao.getLongSetting("free_send_restrict_time", context);
        } else {
            restrictTime = 0;
        }

        return restrictTime > 0 && DateUtil.nowMillis() < restrictTime;
    }

    /**
     * The first lookup that finds a stored start time caches it; until then the setting is read on
     * every call. Example: a start of 1000 gives true for timestamp 1000 or later and false for
     * 999.
     */
    public boolean canReceiveTrial(long responseTimestamp) {
        boolean ret = false;
        if (trialReceiveOpen) {
            if (0 == trialReceiveStartTime) {
                trialReceiveStartTime = SettingDao.getLongSetting("trial_receive_n_start_time", context);
            }

            // true once a start time is stored and the response is not older than it
            if (0 != trialReceiveStartTime) {
                if (responseTimestamp >= trialReceiveStartTime) {
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * Works like canReceiveTrial, using the free switch and the free setting key.
     */
    public boolean canReceiveFree(long responseTimestamp) {
        boolean ret = false;
        if (freeReceiveOpen) {
            if (0 == freeReceiveStartTime) {
                freeReceiveStartTime = SettingDao.getLongSetting("free_receive_n_start_time", context);
            }

            // true once a start time is stored and the response is not older than it
            if (0 != freeReceiveStartTime) {
                if (responseTimestamp >= freeReceiveStartTime) {
                    ret = true;
                }
            }
        }

        return ret;
    }

    public boolean isTrialCallplan(Callplan callPlan) {
        boolean flag = false;
        if (callPlan != null && !StringUtil.isEmpty(callPlan.productId) &&
                PaySubsHelper.isTrialUpgradePlan(callPlan.productId.toLowerCase())) {
            if ((callPlan.expiration <=7) && (callPlan.maxTotalTexts <= 100)) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Mirrors isFreeCallplanLoose, but applies the trial upgrade check to the lowercased
     * productId.
     */
    public boolean isTrialCallplanLoose(Callplan callPlan, boolean staticTest){
        if(callPlan != null && !StringUtil.isEmpty(callPlan.productId)
                && PaySubsHelper.isTrialUpgradePlan(callPlan.productId.toLowerCase())){
            if((callPlan.expiration <= 7) && (callPlan.maxTotalTexts <= 100)){
                return true;
            }else if (!staticTest) {
                return true;
            }
        }
        return  false;
    }

    public final void setSendRestrictTime(boolean trial) {
        // The stored value is whatever DateUtil.getTomorrowMillis returns. isSendRestricted blocks
        // sending until nowMillis reaches that value.
        long time = DateUtil.getTomorrowMillis();
        CMTracer.info("TrialSendOrReceiveN", "send restrict time:" + time);
        if (trial) {
            SettingDao.saveLongSetting("trial_send_restrict_time", time, context);
        } else {
            SettingDao.saveLongSetting("free_send_restrict_time", time, context);
        }
    }

    /**
     * Only the first positive time is kept. Later calls leave an existing start time alone, and a
     * time of 0 or less never stores anything.
     */
    public final void setReceiveRestrictTime(long time, boolean trial) {
        long restricteTime;
        if (trial) {
            restricteTime = SettingDao.getLongSetting("trial_receive_n_start_time", context);
        } else {
            restricteTime = SettingDao.getLongSetting("free_receive_n_start_time", context);
        }

        if (0 == restricteTime && time > 0) {
            CMTracer.info("TrialSendOrReceiveN", "set restrict time:" + time);
            if (trial) {
                SettingDao.saveLongSetting("trial_receive_n_start_time", time, context);
            } else {
                SettingDao.saveLongSetting("free_receive_n_start_time", time, context);
            }
        }

    }

    /**
     * Uses the same last-two-digit bucketing as the show flags, but the computed result is not
     * saved. An empty rate, or an id under two digits, means closed. Example: an id ending in 45
     * opens with rate "50" and closes with rate "40". A stored 1 or 2 overrides both.
     */
    public final boolean initOpenState(String rateKey, String local) {
        boolean open = false;
        String rate = SettingDao.getStringSetting(rateKey, context);
        if (StringUtil.isEmpty(rate)) {
            // no rate from server, disable trial restriction
            return false;
        }

        /**
         * disable or enable trial N
         * 1.open
         * 2.close
         */
        int db = SettingDao.getIntSetting(local, context);
        CMTracer.info("TrialSendOrReceiveN", "db local:" + db);
        if (1 == db) {
            open = true;
            return true;
        } else if (2 == db) {
            open = false;
            return false;
        }

        // we do not know the exact value of local, calculate it
        UserProfile user = AppSession.getInstance().getMyProfile();
        if (user != null) {
            String userId = String.valueOf(user.publicUserId);
            int length = userId.length();
            if (length >= 2) {
                int last = Integer.parseInt(userId.substring(length - 2, length));
                int r = Integer.parseInt(rate);
                CMTracer.info("TrialSendOrReceiveN", "rate:" + r + " last:" + last);
                if (r >= last && r != 0) {
                    open = true;
                } else {
                    open = false;
                }
            }
        }

        return open;
    }

    /**
     * Returns 0 when there is no record, when this recipient has no entry, or when the stored JSON
     * fails to parse.
     */
    public final int getSentCount(String to, boolean trial) {
        String counter;
        int cnt = 0;
        if (trial) {
            counter = SettingDao.getStringSetting("trial_send_2other_msg_count", context);
        } else {
            counter = SettingDao.getStringSetting("free_send_2other_msg_count", context);
        }

        if (StringUtil.isEmpty(counter)) {
            // empty record
        } else {
            // read contact number
            try {
                JSONObject obj = new JSONObject(counter);
                if (obj.has(to)) {
                    cnt = obj.getInt(to);
                }
            } catch (Exception e) {
                // json exception
            }
        }
        return cnt;
    }

    /**
     * Example with a limit of 5: five calls raise the count to 5, and the sixth and later calls
     * only try to store the start time. This method never lowers the count.
     */
    public void countReceivedMessage(long responseTimestamp, boolean trial) {
        int cnt;
        if (trial) {
            cnt = SettingDao.getIntSetting("trial_receive_msg_count", context);
        } else {
            cnt = SettingDao.getIntSetting("free_receive_msg_count", context);
        }

        int max = getReceiveLimit(trial);

        if (cnt >= max) {
            setReceiveRestrictTime(responseTimestamp, trial);
        } else {
            cnt++;
            if (trial) {
                SettingDao.saveIntSetting("trial_receive_msg_count", cnt, context);
            } else {
                SettingDao.saveIntSetting("free_receive_msg_count", cnt, context);
            }

        }
    }

    /**
     * Keys are the recipient string exactly as given, so different spellings of one number are
     * counted separately. Any parse or save exception is swallowed, and the update is skipped
     * without notice.
     */
    public void recordSentMessage(String to, boolean trial) {
        // save the perNumber counter
        String counter;
        if (trial) {
            counter = SettingDao.getStringSetting("trial_send_2other_msg_count", context);
        } else {
            counter = SettingDao.getStringSetting("free_send_2other_msg_count", context);
        }
        try {
            JSONObject obj;
            if (StringUtil.isEmpty(counter)) {
                obj = new JSONObject();
            } else {
                obj = new JSONObject(counter);
            }

            if (obj.has(to)) {
                int cnt = obj.getInt(to);
                cnt++;
                obj.put(to, cnt);
            } else {
                obj.put(to, 1);
            }
            if (trial) {
                SettingDao.saveSetting("trial_send_2other_msg_count", obj.toString(), context);
            } else {
                SettingDao.saveSetting("free_send_2other_msg_count", obj.toString(), context);
            }
        } catch (Exception e) {
        }
    }


    /**
     * A stored 0 means the default of 5.
     */
    public final int getReceiveLimit(boolean trial) {
        int max;
        if (trial) {
            max = SettingDao.getIntSetting("and_cm_trial_receive_n", context);
        } else {
            max = SettingDao.getIntSetting("and_cm_free_receive_n", context);
        }
        // default value is 5
        if (max == 0) {
            max = 5;
        }

        return max;
    }
}
