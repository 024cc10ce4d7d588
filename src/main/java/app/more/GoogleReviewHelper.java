/*
 * Decides when to ask the user for an in-app store review, using a JSON config held in settings
 * and per-event counters persisted through SettingDao. Event hooks such as checkRc or checkSc
 * raise shouldShow and record the firing event in trigger once their condition is met, and they
 * return false in every case. showPendingReview later consumes that flag on an Activity and calls
 * GoogleReviewUtil.requestReview, unless a restriction set by restrictOneDay is still running.
 * Every hook is gated by its config switch, by the completion flag written by hasCompletedReviews,
 * and by canShowReview.
 */
package app.more;

import android.app.Activity;

import app.db2.SettingDao;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.GoogleReviewUtil;
import app.util.StringHelper;
import app.util.DateUtil;

import ws.cysano.im.ui.KexinApp;

import app.util.AppTracer;
import app.product.AccountSession;
import app.billing5.ProductCache;

public class GoogleReviewHelper {

    /**
     * Set by onCountChanged; checkMultipwd acts only while this is true.
     */
    public boolean pending = false;
    /**
     * Shared by the check methods and showPendingReview: any check can raise it, and only
     * showPendingReview clears it.
     */
    public boolean shouldShow = false;
    /**
     * The last event type that raised shouldShow. It is never cleared, so getTrigger may report an
     * event whose prompt was already consumed.
     */
    public String trigger = "";

    public static GoogleReviewHelper instance;
    /**
     * Setting keys. Each counter key holds its event's running total as a string, written by
     * saveCount and read back as an int.
     */
    public static String completeKey = "gp_review_complete";
    public static String scKey = "gp_review_sc_x";
    public static String rcKey = "gp_review_rc_x";
    public static String smKey = "gp_review_sm_x";
    public static String rmKey = "gp_review_rm_x";
    public static String acontactKey = "gp_review_acontact_x";
    public static String sfmsgKey = "gp_review_sfmsg_x";
    public static String restrictKey = "gp_review_restrict_one_time_one_day";

    public static String scType = "sc";
    public static String rcType = "rc";
    public static String smType = "sm";
    public static String rmType = "rm";
    public static String acType = "ac";
    public static String smtfType = "smtf";
    public static String notiType = "noti";
    public static String multipwdType = "multipwd";
    public static String awsType = "aws";

    /**
     * Created lazily on the first call, which also runs loadConfig; the config is not reloaded
     * afterwards unless loadConfig is called again.
     */
    public static GoogleReviewHelper getInstance() {
        if (instance == null) {
            instance = new GoogleReviewHelper();
        }
        return instance;
    }

    public GoogleReviewHelper() {
        loadConfig();
    }

    /**
     * A count of zero clears pending. Any other value, including a negative one, sets pending and
     * immediately runs checkMultipwd.
     */
    public void onCountChanged(int count) {
        if (count == 0) {
            pending = false;
            return;
        }
        pending = true;
        checkMultipwd();
    }

    /**
     * Fires on the first qualifying call because this event has no counter; its config item
     * carries only a switch.
     */
    public boolean checkAws() {
        if (!config.awsEnabled || isCompleted() || !canShowReview()) {
            return false;
        }

        shouldShow = true;
        trigger = awsType;
        return false;
    }

    public boolean checkAcontact() {
        if (!config.acontactEnabled || isCompleted() || !canShowReview()) {
            return false;
        }

        // The counter is incremented and saved before the threshold test, so every qualifying call
        // counts, even after the prompt has been raised. With x = 3, calls one and two do nothing,
        // and the third and every later call set shouldShow.
        int count = SettingDao.getIntSetting(acontactKey, KexinApp.getInstance());
        count = count + 1;
        saveCount(acontactKey, count);

        if (count >= config.acontactCount) {
            shouldShow = true;
            trigger = acType;
        }
        return false;
    }

    public boolean checkMultipwd() {
        if (!pending || !config.multipwdEnabled || isCompleted() || !canShowReview()) {
            return false;
        }

        shouldShow = true;
        trigger = multipwdType;
        return false;
    }

    public boolean checkNoti() {
        if (!config.notiEnabled || isCompleted() || !canShowReview()) {
            return false;
        }

        shouldShow = true;
        trigger = notiType;

        return false;
    }

    public boolean checkRc() {
        if (!config.rcEnabled || isCompleted() || !canShowReview()) {
            return false;
        }

        int count = SettingDao.getIntSetting(rcKey, KexinApp.getInstance());
        count = count + 1;
        saveCount(rcKey, count);

        // A missing x leaves the threshold at 0, so the first counted call already qualifies; the
        // same holds for the other counted events.
        if (count >= config.rcCount) {
            shouldShow = true;
            trigger = rcType;
        }

        return false;
    }

    public boolean checkRm() {
        if (!config.rmEnabled || isCompleted() || !canShowReview()) {
            return false;
        }

        int count = SettingDao.getIntSetting(rmKey, KexinApp.getInstance());
        count = count + 1;
        saveCount(rmKey, count);

        if (count >= config.rmCount) {
            shouldShow = true;
            trigger = rmType;
        }

        return false;
    }

    public boolean checkSc() {
        if (!config.scEnabled || isCompleted() || !canShowReview()) {
            return false;
        }

        int count = SettingDao.getIntSetting(scKey, KexinApp.getInstance());
        count = count + 1;
        saveCount(scKey, count);

        if (count >= config.scCount) {
            shouldShow = true;
            trigger = scType;
        }

        return false;
    }

    public boolean checkSm() {
        if (!config.smEnabled || isCompleted() || !canShowReview()) {
            return false;
        }

        int count = SettingDao.getIntSetting(smKey, KexinApp.getInstance());
        count = count + 1;
        saveCount(smKey, count);

        if (count >= config.smCount) {
            shouldShow = true;
            trigger = smType;
        }

        return false;
    }

    public boolean checkSfmsg() {
        if (!config.sfmsgEnabled || isCompleted() || !canShowReview()) {
            return false;
        }

        int count = SettingDao.getIntSetting(sfmsgKey, KexinApp.getInstance());
        count = count + 1;
        saveCount(sfmsgKey, count);

        if (count >= config.sfmsgCount) {
            shouldShow = true;
            // The trigger recorded for this event is smtfType, not a value spelled like its sfmsg
            // key.
            trigger = smtfType;
        }

        return false;
    }

    public void showPendingReview(Activity activity) {
        if (!shouldShow) {
            return;
        }
        // The flag is cleared before the restriction check, so a request blocked by isRestricted
        // is dropped rather than kept for later.
        shouldShow = false;

        if (!isRestricted()) {
            GoogleReviewUtil.requestReview(activity);
        }
    }

    public String getTrigger() {
        return trigger;
    }

    public ReviewConfig config;

    public void loadConfig() {
        // Expected shape: an object with an optional isContainUnlimit of 1 and an optional config
        // object. Its members rc, sc, rm, sm, acontact, sfmsg, noti, multipwd and aws each hold
        // switch and x.
        String configValue = SettingDao.getStringSetting("gp_review", KexinApp.getInstance());
        if (StringHelper.isEmpty(configValue)) {
            // With no stored value every switch stays false, so all check methods return early.
            config = new ReviewConfig();
            AppTracer.info("GoogleInAppReviewConfigUtil", "rate app no config value");
            return;
        }

        try {
            AppTracer.info("GoogleInAppReviewConfigUtil", "rate app init config value");
            // config is assigned before parsing, so a JSONException part way through leaves a
            // non-null config holding whatever was read up to that point.
            config = new ReviewConfig();
            JSONObject json = new JSONObject(configValue);
            if (json.has("isContainUnlimit")) {
                int value = json.getInt("isContainUnlimit");
                config.unlimited = value == 1;
            }

            if (json.has("config")) {
                json = json.getJSONObject("config");
                parseConfigItem("rc", config, json);
                parseConfigItem("sc", config, json);
                parseConfigItem("rm", config, json);
                parseConfigItem("sm", config, json);
                parseConfigItem("acontact", config, json);
                parseConfigItem("sfmsg", config, json);
                parseConfigItem("noti", config, json);
                parseConfigItem("multipwd", config, json);
                parseConfigItem("aws", config, json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final boolean canShowReview() {
        // No review is offered to a logged-out account.
        if (!AccountSession.getInstance().loggedIn) {
            return false;
        }

        // When the config sets unlimited, the ProductCache test below is skipped.
        if (config.unlimited) {
            return true;
        }

        // Otherwise the review is withheld whenever ProductCache.allActive reports true.
        if (ProductCache.getInstance().allActive()) {
            AppTracer.info("GoogleInAppReviewConfigUtil", "only buy unlimit package");
            return false;
        }

        return true;
    }

    public boolean isRestricted() {
        // A stored value of 0 or less means no restriction; otherwise the restriction lasts until
        // the current time reaches the stored timestamp.
        long restrictTime = SettingDao.getLongSetting(restrictKey, KexinApp.getInstance());
        return restrictTime > 0
                && DateUtil.nowMillis() < restrictTime;
    }

    /**
     * Errors inside one item are caught here, and fields are assigned only after both reads
     * succeed. A malformed item therefore keeps false and 0 while the other items still load.
     */
    public final void parseConfigItem(String key, ReviewConfig config, JSONObject json) {
        if (!json.has(key)) {
            return;
        }

        try {
            JSONObject item = json.getJSONObject(key);
            boolean enabled = false;
            int x = 0;
            // A switch other than 1 counts as disabled; a missing switch or x keeps false or 0.
            if (item.has("switch")) {
                enabled = item.getInt("switch") == 1;
            }
            if (item.has("x")) {
                x = item.getInt("x");
            }

            if ("rc".equals(key)) {
                config.rcEnabled = enabled;
                config.rcCount = x;
            } else if ("sc".equals(key)) {
                config.scEnabled = enabled;
                config.scCount = x;
            } else if ("rm".equals(key)) {
                config.rmEnabled = enabled;
                config.rmCount = x;
            } else if ("sm".equals(key)) {
                config.smEnabled = enabled;
                config.smCount = x;
            } else if ("acontact".equals(key)) {
                config.acontactEnabled = enabled;
                config.acontactCount = x;
            } else if ("sfmsg".equals(key)) {
                config.sfmsgEnabled = enabled;
                config.sfmsgCount = x;
            } else if ("noti".equals(key)) {
                config.notiEnabled = enabled;
            } else if ("multipwd".equals(key)) {
                config.multipwdEnabled = enabled;
            } else if ("aws".equals(key)) {
                config.awsEnabled = enabled;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void restrictOneDay() {
        // Stores the timestamp from DateUtil.getTomorrowMillis, which isRestricted compares with
        // the current time.
        long nextDay = DateUtil.getTomorrowMillis();
        AppTracer.info("GoogleInAppReviewConfigUtil", "gp restrict time:" + nextDay);
        SettingDao.saveLongSetting(restrictKey, nextDay, KexinApp.getInstance());
    }

    /**
     * Parsed switches and thresholds; a fresh instance starts with every switch false and every
     * count 0.
     */
    public class ReviewConfig {
        public boolean unlimited;
        public boolean rcEnabled;
        public int     rcCount;
        public boolean scEnabled;
        public int     scCount;
        public boolean rmEnabled;
        public int rmCount;
        public boolean smEnabled;
        public int smCount;
        public boolean acontactEnabled;
        public int     acontactCount;
        public boolean sfmsgEnabled;
        public int     sfmsgCount;
        public boolean notiEnabled;
        public boolean multipwdEnabled;
        public boolean awsEnabled;
    }

    /**
     * Written as a string through upsertSetting and read back through getIntSetting by the check
     * methods.
     */
    public final void saveCount(String key, int count) {
        SettingDao.upsertSetting(key, String.valueOf(count), KexinApp.getInstance());
    }

    /**
     * Marks the review as done for good; from then on isCompleted is true and every check method
     * returns early. Returns the result of the save.
     */
    public boolean hasCompletedReviews() {
        AppTracer.info("GoogleInAppReviewConfigUtil", "user compelte reviews");
        boolean saved = SettingDao.saveBooleanSetting(completeKey, true, KexinApp.getInstance());
        return saved;
    }

    public final boolean isCompleted() {
        boolean completed = SettingDao.getBooleanSetting(completeKey, false, KexinApp.getInstance());
        return completed;
    }
}
