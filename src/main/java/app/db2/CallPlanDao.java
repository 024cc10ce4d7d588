package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.core2.AppSession;
import app.setting.Setting;
import app.util.StringHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.telvivex.bean.HistoryBean;
import ws.cysano.im.telvivex.bean.PhoneBean;

/**
 * Static helpers over the user's private phone numbers and their calling plans. Tables:
 * "privatephone" (one PhoneBean per userId and phoneNumber), "callplan" (one Callplan per userId,
 * phoneNum and planId), "phoneorder" (purchase orders of numbers and plans), "callplansetting"
 * (per-contact alert settings) and "callplanpref" (per-user flags). The beans are kept whole in
 * the data column as JSON of their public fields. Query types: "query_min" keeps numbers whose
 * plan has minutes left, "query_text" numbers with texts left; a negative maximum is unlimited.
 */
public abstract class CallPlanDao {
    public static final String QUERY_MIN = "query_min";
    public static final String QUERY_TEXT = "query_text";

    private static SQLiteDatabase db() {
        return DatabaseManager.getInstance(null).getWritableDatabase();
    }

    private static String me() {
        return String.valueOf(AppSession.getInstance().getCurrentUserId());
    }

    // ---- bean <-> JSON ----

    private static String toJson(Object bean) {
        JSONObject json = new JSONObject();
        for (Field f : bean.getClass().getFields()) {
            if (Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            try {
                Object v = f.get(bean);
                if (v instanceof int[]) {
                    JSONArray a = new JSONArray();
                    for (int i : (int[]) v) {
                        a.put(i);
                    }
                    v = a;
                }
                if (v == null || v instanceof Number || v instanceof Boolean || v instanceof String || v instanceof JSONArray) {
                    json.put(f.getName(), v == null ? JSONObject.NULL : v);
                }
            } catch (Exception ignored) {
            }
        }
        return json.toString();
    }

    private static <T> T fromJson(String data, Class<T> type) {
        try {
            T bean = type.getDeclaredConstructor().newInstance();
            JSONObject json = new JSONObject(data);
            for (Field f : type.getFields()) {
                if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()) || !json.has(f.getName()) || json.isNull(f.getName())) {
                    continue;
                }
                Class<?> c = f.getType();
                String n = f.getName();
                if (c == int.class) f.setInt(bean, json.getInt(n));
                else if (c == long.class) f.setLong(bean, json.getLong(n));
                else if (c == double.class) f.setDouble(bean, json.getDouble(n));
                else if (c == float.class) f.setFloat(bean, (float) json.getDouble(n));
                else if (c == short.class) f.setShort(bean, (short) json.getInt(n));
                else if (c == byte.class) f.setByte(bean, (byte) json.getInt(n));
                else if (c == boolean.class) f.setBoolean(bean, json.getBoolean(n));
                else if (c == String.class) f.set(bean, json.getString(n));
                else if (c == int[].class) {
                    JSONArray a = json.getJSONArray(n);
                    int[] v = new int[a.length()];
                    for (int i = 0; i < v.length; i++) {
                        v[i] = a.getInt(i);
                    }
                    f.set(bean, v);
                }
            }
            return bean;
        } catch (Exception e) {
            return null;
        }
    }

    // ---- phones ----

    private static ArrayList<PhoneBean> phonesWhere(String where, String... args) {
        ArrayList<PhoneBean> list = new ArrayList<PhoneBean>();
        Cursor c = null;
        try {
            c = db().query("privatephone", new String[] { "data" }, where, args, null, null, "_id");
            while (c.moveToNext()) {
                PhoneBean bean = fromJson(c.getString(0), PhoneBean.class);
                if (bean != null) {
                    list.add(bean);
                }
            }
        } finally {
            DatabaseManager.close(null, c);
        }
        return list;
    }

    private static ArrayList<PhoneBean> phones(String userId) {
        return phonesWhere("userId = ?", String.valueOf(userId));
    }

    private static PhoneBean phone(String userId, String number) {
        if (number == null) {
            return null;
        }
        ArrayList<PhoneBean> list = phonesWhere("userId = ? and phoneNumber = ?", String.valueOf(userId), number);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The phone with this number whoever owns it. */
    private static PhoneBean anyPhone(String number) {
        ArrayList<PhoneBean> list = phonesWhere("phoneNumber = ?", String.valueOf(number));
        return list.isEmpty() ? null : list.get(0);
    }

    private static boolean putPhone(String userId, PhoneBean bean) {
        if (bean == null || bean.phoneNumber == null) {
            return false;
        }
        bean.lastUpdateTime = System.currentTimeMillis();
        ContentValues cv = new ContentValues();
        cv.put("userId", String.valueOf(userId));
        cv.put("phoneNumber", bean.phoneNumber);
        cv.put("lastUpdateTime", bean.lastUpdateTime);
        cv.put("data", toJson(bean));
        if (db().update("privatephone", cv, "userId = ? and phoneNumber = ?", new String[] { String.valueOf(userId), bean.phoneNumber }) > 0) {
            return true;
        }
        return db().insert("privatephone", null, cv) != -1;
    }

    private static PhoneBean toBean(Object item) {
        if (item instanceof PhoneBean || item == null) {
            return (PhoneBean) item;
        }
        return fromJson(toJson(item), PhoneBean.class);
    }

    /** Makes bean the only primary number of the user when primary is set. */
    private static void setPrimary(String userId, PhoneBean bean, boolean primary) {
        if (primary) {
            for (PhoneBean other : phones(userId)) {
                if (other.primaryFlag && !other.phoneNumber.equals(bean.phoneNumber)) {
                    other.primaryFlag = false;
                    putPhone(userId, other);
                }
            }
        }
        bean.primaryFlag = primary;
        putPhone(userId, bean);
    }

    private static boolean deletePhoneRow(String userId, String number) {
        return db().delete("privatephone", "userId = ? and phoneNumber = ?", new String[] { String.valueOf(userId), String.valueOf(number) }) > 0;
    }

    private static void renumber(String userId, String oldNumber, String newNumber) {
        PhoneBean bean = phone(userId, oldNumber);
        if (bean == null || newNumber == null) {
            return;
        }
        deletePhoneRow(userId, oldNumber);
        bean.phoneNumber = newNumber;
        putPhone(userId, bean);
        ContentValues cv = new ContentValues();
        cv.put("phoneNum", newNumber);
        db().update("callplan", cv, "userId = ? and phoneNum = ?", new String[] { String.valueOf(userId), oldNumber });
        for (Callplan plan : plans("userId = ? and phoneNum = ?", String.valueOf(userId), newNumber)) {
            plan.phoneNum = newNumber;
            putPlan(userId, plan);
        }
    }

    private static List<String> numbers(List<PhoneBean> list) {
        ArrayList<String> out = new ArrayList<String>();
        for (PhoneBean bean : list) {
            out.add(bean.phoneNumber);
        }
        return out;
    }

    /** Numbers of the user usable for the query type, the primary number first when sorted. */
    private static ArrayList<PhoneBean> usable(String userId, String type, boolean sorted) {
        ArrayList<PhoneBean> out = new ArrayList<PhoneBean>();
        for (PhoneBean bean : phones(userId)) {
            if (!bean.isExpired() && !bean.suspendFlag && planAllows(userId, bean, type)) {
                out.add(bean);
            }
        }
        if (sorted) {
            Collections.sort(out, (a, b) -> b.primaryFlag != a.primaryFlag ? (b.primaryFlag ? 1 : -1) : a.sortOrder - b.sortOrder);
        }
        return out;
    }

    /**
     * Whether a plan of the number has minutes (texts) left; the number then carries that plan's
     * code and what is left of it (Integer.MAX_VALUE for a plan without a cap), as the pickers and
     * the dial screen read them.
     */
    private static boolean planAllows(String userId, PhoneBean bean, String type) {
        if (!QUERY_MIN.equals(type) && !QUERY_TEXT.equals(type)) {
            return true;
        }
        for (Callplan plan : plans("userId = ? and phoneNum = ?", String.valueOf(userId), String.valueOf(bean.phoneNumber))) {
            boolean minutes = QUERY_MIN.equals(type);
            int max = minutes ? plan.maxTotalMinutes : plan.maxTotalTexts;
            int left = max < 0 ? Integer.MAX_VALUE : max - (minutes ? plan.usedMinutesIn + plan.usedMinutesOut : plan.usedTextsIn + plan.usedTextsOut);
            if (left > 0) {
                bean.planCode = plan.productId;
                bean.subscriptionType = left;
                return true;
            }
        }
        return false;
    }

    // ---- plans ----

    private static ArrayList<Callplan> plans(String where, String... args) {
        ArrayList<Callplan> list = new ArrayList<Callplan>();
        Cursor c = null;
        try {
            c = db().query("callplan", new String[] { "data" }, where, args, null, null, "_id");
            while (c.moveToNext()) {
                Callplan plan = fromJson(c.getString(0), Callplan.class);
                if (plan != null) {
                    list.add(plan);
                }
            }
        } finally {
            DatabaseManager.close(null, c);
        }
        return list;
    }

    private static Callplan plan(String userId, String number) {
        ArrayList<Callplan> list = plans("userId = ? and phoneNum = ?", String.valueOf(userId), String.valueOf(number));
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    private static Callplan planById(long planId) {
        ArrayList<Callplan> list = plans("planId = ?", String.valueOf(planId));
        return list.isEmpty() ? null : list.get(0);
    }

    private static void putPlan(String userId, Callplan plan) {
        if (plan == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("userId", String.valueOf(userId));
        cv.put("phoneNum", plan.phoneNum);
        cv.put("planId", plan.planId);
        cv.put("data", toJson(plan));
        if (db().update("callplan", cv, "userId = ? and planId = ?", new String[] { String.valueOf(userId), String.valueOf(plan.planId) }) == 0) {
            db().insert("callplan", null, cv);
        }
    }

    private static boolean validPlan(Callplan plan) {
        return plan != null && (plan.endTime <= 0 || plan.endTime * 1000 > System.currentTimeMillis() || plan.endTime > System.currentTimeMillis());
    }

    // ---- orders ----

    private static long orderRow(String userId, String productId, String paymentId, int type) {
        Cursor c = null;
        try {
            c = db().query("phoneorder", new String[] { "_id" }, "userId = ? and productId = ? and paymentId = ? and type = ?",
                    new String[] { String.valueOf(userId), String.valueOf(productId), String.valueOf(paymentId), String.valueOf(type) }, null, null, null);
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            DatabaseManager.close(null, c);
        }
    }

    private static String orderValue(String column, String where, String... args) {
        Cursor c = null;
        try {
            c = db().query("phoneorder", new String[] { column }, where, args, null, null, "_id desc");
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            DatabaseManager.close(null, c);
        }
    }

    private static List<Long> orderIds(String where, String... args) {
        ArrayList<Long> ids = new ArrayList<Long>();
        Cursor c = null;
        try {
            c = db().query("phoneorder", new String[] { "orderId" }, where, args, null, null, "_id desc");
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        } finally {
            DatabaseManager.close(null, c);
        }
        return ids;
    }

    private static void setOrderStatus(long orderId, int status) {
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        db().update("phoneorder", cv, "orderId = ?", new String[] { String.valueOf(orderId) });
    }

    // ---- per-user flags ----

    private static String pref(String key) {
        Cursor c = null;
        try {
            c = db().query("callplanpref", new String[] { "value" }, "userId = ? and name = ?", new String[] { me(), key }, null, null, null);
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            DatabaseManager.close(null, c);
        }
    }

    private static void setPref(String key, String value) {
        db().delete("callplanpref", "userId = ? and name = ?", new String[] { me(), key });
        ContentValues cv = new ContentValues();
        cv.put("userId", me());
        cv.put("name", key);
        cv.put("value", value);
        db().insert("callplanpref", null, cv);
    }

    // ---- the callers' API: lookups of one number ----

    public static PhoneBean getPhoneBean(String userId, String number) { return phone(userId, number); }

    /** The primary number of the user, else the first one. */
    public static PhoneBean getDefaultPhone(String userId) {
        ArrayList<PhoneBean> list = usable(userId, null, true);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The owner's user id of a number, or null when it is no one's. */
    public static String getAuthorityId(String number) {
        Cursor c = null;
        try {
            c = db().query("privatephone", new String[] { "userId" }, "phoneNumber = ?", new String[] { String.valueOf(number) }, null, null, null);
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            DatabaseManager.close(null, c);
        }
    }

    public static String getUserId() { return me(); }

    public static String getPlanName(String number) {
        PhoneBean bean = anyPhone(number);
        return bean == null ? null : bean.displayName;
    }

    // ---- lists of numbers ----

    public static List<PhoneBean> getPhoneBeans(String userId) { return phones(userId); }
    /** The user's numbers, each with its plan's code where it keeps none (the server's list gives none). */
    public static List<PhoneBean> getNumbers(String userId) {
        ArrayList<PhoneBean> list = phones(userId);
        for (PhoneBean bean : list) {
            Callplan plan = plan(userId, bean.phoneNumber);
            if (StringHelper.isEmpty(bean.planCode) && plan != null) {
                bean.planCode = plan.productId;
            }
        }
        return list;
    }
    public static List<String> getMyPhoneNumbers() { return numbers(phones(me())); }

    /** Numbers held for the user while their purchase is pending. */
    public static List<String> getReservedNumbers() {
        ArrayList<String> out = new ArrayList<String>();
        for (PhoneBean bean : phones(me())) {
            if (bean.pendingTime > 0) {
                out.add(bean.phoneNumber);
            }
        }
        return out;
    }

    public static List<PhoneBean> findPhonesByState(String userId, int state) {
        ArrayList<PhoneBean> out = new ArrayList<PhoneBean>();
        for (PhoneBean bean : phones(userId)) {
            if (bean.state == state) {
                out.add(bean);
            }
        }
        return out;
    }

    public static ArrayList<PhoneBean> getPhoneList(String userId, String type) { return usable(userId, type, false); }
    public static ArrayList<PhoneBean> getPhoneList(String userId, String type, boolean sorted) { return usable(userId, type, sorted); }

    /** Numbers still paid for but suspended, usable for the query type once resumed. */
    public static ArrayList<PhoneBean> queryValidButSuspended(String userId, String type) {
        ArrayList<PhoneBean> out = new ArrayList<PhoneBean>();
        for (PhoneBean bean : phones(userId)) {
            if (!bean.isExpired() && bean.suspendFlag && planAllows(userId, bean, type)) {
                out.add(bean);
            }
        }
        return out;
    }

    public static int getPhoneCount(String userId) { return phones(userId).size(); }
    public static int getPlanCount(String userId) { return plans("userId = ?", String.valueOf(userId)).size(); }

    /** Texts used on the user's plans. */
    public static int getMessageCount(String userId) {
        int count = 0;
        for (Callplan plan : plans("userId = ?", String.valueOf(userId))) {
            count += plan.usedTextsIn + plan.usedTextsOut;
        }
        return count;
    }

    // ---- yes/no questions ----

    public static boolean isCallPlanUser(String userId) { return !phones(userId).isEmpty(); }
    public static boolean hasPhoneNumber() { return !phones(me()).isEmpty(); }
    public static boolean hasAvailablePhone() { return !usable(me(), null, false).isEmpty(); }
    public static boolean hasCallPlan(String userId) { return !plans("userId = ?", String.valueOf(userId)).isEmpty(); }
    public static boolean hasCallPlan() { return hasCallPlan(me()); }
    public static boolean hasPaidPlan() { return hasPlan(me()); }
    public static boolean isNonPremium() { return !hasPlan(me()); }

    public static boolean hasPlan(String userId) {
        for (Callplan plan : plans("userId = ?", String.valueOf(userId))) {
            if (validPlan(plan)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasPlanFor(String userId, String number, String type) {
        for (PhoneBean bean : usable(userId, type, false)) {
            if (bean.phoneNumber.equals(number)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the number holds a plan bought with this product or plan id. */
    public static boolean hasCallplan(String userId, String number, String productOrPlanId) {
        for (Callplan plan : plans("userId = ? and phoneNum = ?", String.valueOf(userId), String.valueOf(number))) {
            if (String.valueOf(productOrPlanId).equals(plan.productId) || String.valueOf(productOrPlanId).equals(String.valueOf(plan.planId))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isTrialPlanExists(String userId, String number, String trialPlanId) {
        for (Callplan plan : plans("userId = ? and phoneNum = ?", String.valueOf(userId), String.valueOf(number))) {
            if (plan.freeTrial != 0 || String.valueOf(plan.planId).equals(trialPlanId)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasPrimaryNumber() {
        for (PhoneBean bean : phones(me())) {
            if (bean.primaryFlag) {
                return true;
            }
        }
        return false;
    }

    /** A number may become primary when no other number of the user is. */
    public static boolean canSetPrimary(String userId, PhoneBean bean) {
        for (PhoneBean other : phones(userId)) {
            if (other.primaryFlag && !other.phoneNumber.equals(bean.phoneNumber)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isRenew(String userId, String number) {
        PhoneBean bean = phone(userId, number);
        return bean != null && (bean.autoRenew || bean.renewStatus != 0);
    }

    public static boolean hasRenewHint(String userId, String number) {
        PhoneBean bean = phone(userId, number);
        return bean != null && !bean.autoRenew && bean.renewStatus != 0;
    }

    public static boolean shouldShowStatus(String userId, String number) {
        PhoneBean bean = phone(userId, number);
        return bean != null && (bean.suspendFlag || bean.isExpired());
    }

    public static boolean isAutoRenewDisabled() {
        for (PhoneBean bean : phones(me())) {
            if (bean.autoRenew) {
                return false;
            }
        }
        return true;
    }

    /** A "pretty" number is one bought as a chosen number, marked by its bundle code. */
    public static boolean isPrettyNumber(String userId, String number) {
        PhoneBean bean = phone(userId, number);
        return bean != null && !StringHelper.isEmpty(bean.bundleCode);
    }

    /** Whether the number is one the user holds (subscriptionType is only what planAllows left in memory). */
    public static boolean isVipNumberAssigned(String userId, String number) {
        return phone(userId, number) != null;
    }

    /** A trial number was taken: its trial screens keep 1 (feature number) or 2 (private number) under this setting. */
    public static boolean isFreeTrialUsed() {
        Context context = AppSession.getInstance().getContext();
        return AppPreferences.getInt2("trialPhoneNumberOrFeatureNumber", context) != 0 || SettingDao.getIntSetting("trialPhoneNumberOrFeatureNumber", context) != 0;
    }

    /** Verified once the user holds a primary number: a purchase before that makes the new number primary. */
    public static boolean isVerified() { return hasPrimaryNumber(); }
    public static boolean isBillingEnabled() { return !"0".equals(pref("billing")); }

    /** 0 when no plan is paid, 1 while one runs, 2 when all have ended. */
    public static int getPaidDateState(String userId) {
        ArrayList<Callplan> list = plans("userId = ?", String.valueOf(userId));
        if (list.isEmpty()) {
            return 0;
        }
        return hasPlan(userId) ? 1 : 2;
    }

    // ---- names ----

    public static String getDefaultDisplayName() { return pref("displayName"); }
    public static String getPendingDisplayName() { return pref("pendingDisplayName"); }
    public static String getCallPlanName() { return pref("callPlanName"); }
    public static String getRegion() { return pref("region"); }
    public static String getDefaultCountry() { return pref("country"); }

    // ---- writes of numbers ----

    public static boolean insertPhone(String userId, PhoneBean bean) {
        if (bean != null && bean.createTime == 0) {
            bean.createTime = System.currentTimeMillis();
        }
        return putPhone(userId, bean);
    }

    public static void savePhoneNumber(String userId, PhoneBean bean) { putPhone(userId, bean); }
    public static void savePhoneBean(String userId, PhoneBean bean, boolean primary) { setPrimary(userId, bean, primary); }
    public static void savePhoneSettings(String userId, PhoneBean bean, boolean primary) { setPrimary(userId, bean, primary || bean.primaryFlag); }

    /** Keeps the number as pending until its purchase is done. */
    public static void addPendingPhone(String userId, PhoneBean bean) {
        bean.pendingTime = System.currentTimeMillis();
        putPhone(userId, bean);
    }

    /** Stores the numbers the server lists; with replace the user's others are dropped first. */
    public static void savePhoneList(String userId, Collection<?> list, boolean keepPending, boolean replace) {
        if (replace) {
            for (PhoneBean old : phones(userId)) {
                if (!(keepPending && old.pendingTime > 0)) {
                    deletePhoneRow(userId, old.phoneNumber);
                }
            }
        }
        if (list != null) {
            for (Object item : list) {
                PhoneBean bean = toBean(item);
                PhoneBean old = bean == null ? null : phone(userId, bean.phoneNumber);
                if (bean != null) {
                    if (old != null && bean.displayName == null) {
                        bean.displayName = old.displayName;
                    }
                    bean.pendingTime = 0;
                    if (bean.planCode == null) {
                        bean.planCode = bean.productId; // the product the server lists the number under
                    }
                    putPhone(userId, bean);
                }
            }
        }
    }

    public static void markNumberRead(String userId, String number) {
        PhoneBean bean = phone(userId, number);
        if (bean != null) {
            bean.lastCallTime = System.currentTimeMillis();
            putPhone(userId, bean);
        }
    }

    public static void updatePhoneGetTime(String userId, String number) {
        PhoneBean bean = phone(userId, number);
        if (bean != null) {
            bean.usageTime = System.currentTimeMillis();
            putPhone(userId, bean);
        }
    }

    /** The selected number becomes the user's primary one. */
    public static void updateSelectedNumber(String userId, String number) {
        PhoneBean bean = phone(userId, number);
        if (bean != null) {
            setPrimary(userId, bean, true);
        }
    }

    /** Marks the number as no longer in service. */
    public static void deactivateNumber(String userId, String number) {
        PhoneBean bean = phone(userId, number);
        if (bean != null) {
            bean.suspendFlag = true;
            putPhone(userId, bean);
        }
    }

    /** Clears the pending mark and the plan of the number, keeping the number. */
    public static void resetPhoneRecord(String userId, String number) {
        PhoneBean bean = phone(userId, number);
        if (bean != null) {
            bean.pendingTime = 0;
            putPhone(userId, bean);
        }
        removeCallPlan(userId, number);
    }

    public static void replacePhoneNumber(String userId, String oldNumber, String newNumber) { renumber(userId, oldNumber, newNumber); }

    public static boolean deletePhone(String userId, String number) { return deletePhoneRow(userId, number); }

    public static void clearPendingNumber(String userId, String number) {
        PhoneBean bean = phone(userId, number);
        if (bean != null && bean.pendingTime > 0) {
            deletePhoneRow(userId, number);
        }
    }

    public static void deleteByLastUpdateTime(long lastUpdateTime) {
        db().delete("privatephone", "lastUpdateTime = ?", new String[] { String.valueOf(lastUpdateTime) });
    }

    /** Drops every number, plan, order, setting and flag of the user. */
    public static void deleteByUser(String userId) {
        String[] args = { String.valueOf(userId) };
        db().delete("privatephone", "userId = ?", args);
        db().delete("callplan", "userId = ?", args);
        db().delete("phoneorder", "userId = ?", args);
        db().delete("callplansetting", "owner = ?", args);
        db().delete("callplanpref", "userId = ?", args);
    }

    /**
     * The callbacks call this right after saving the server's lists, so readers see what was just
     * written; every read goes to the tables, so there is no cache to refresh and the rows stay.
     */
    public static void refreshCache(String userId) {
    }

    public static void reset() { refreshCache(me()); }
    public static void reload() { refreshCache(me()); }
    public static void prepare() { DatabaseManager.getInstance(null).getWritableDatabase(); }

    // ---- plans ----

    public static Callplan getCallplan(String userId, String number) { return plan(userId, number); }

    public static Callplan getCallplan(String number) {
        ArrayList<Callplan> list = plans("phoneNum = ?", String.valueOf(number));
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    public static Callplan getCallPlanById(long planId) { return planById(planId); }

    public static List<PhoneBean> getPlansByUser(String userId) { return phones(userId); }
    public static List<Callplan> getCallRecords(String userId, int planType) { return plans("userId = ? and data like ?", String.valueOf(userId), "%\"planType\":" + planType + ",%"); }

    public static void saveCallplan(String userId, Callplan plan) { putPlan(userId, plan); }

    /** Stores the plans the server lists; with replace the user's others are dropped first. */
    public static void saveCallPlans(String userId, List<Callplan> list, boolean replace) {
        if (replace) {
            db().delete("callplan", "userId = ?", new String[] { String.valueOf(userId) });
        }
        if (list != null) {
            for (Callplan plan : list) {
                putPlan(userId, plan);
            }
        }
    }

    /** Ties the plan to the number bought last (the pending one). */
    public static void bindCallPlan(String userId, long planId) {
        Callplan plan = planById(planId);
        for (PhoneBean bean : phones(userId)) {
            if (bean.pendingTime > 0 && plan != null) {
                plan.phoneNum = bean.phoneNumber;
                putPlan(userId, plan);
            }
        }
        setPref("boundCallPlan", String.valueOf(planId));
    }

    /** Moves the gift plan onto the number, replacing its old plan. */
    public static void updateCallPlanAfterRefill(String userId, String number, long giftPlanId) {
        Callplan gift = planById(giftPlanId);
        if (gift == null) {
            return;
        }
        removeCallPlan(userId, number);
        gift.phoneNum = number;
        putPlan(userId, gift);
    }

    public static void deleteCallPlan(String userId, long planId) {
        db().delete("callplan", "userId = ? and planId = ?", new String[] { String.valueOf(userId), String.valueOf(planId) });
    }

    public static void removeCallPlan(String userId, String number) {
        db().delete("callplan", "userId = ? and phoneNum = ?", new String[] { String.valueOf(userId), String.valueOf(number) });
    }

    public static void deleteAllCallPlans(String userId) {
        db().delete("callplan", "userId = ?", new String[] { String.valueOf(userId) });
    }

    public static void deleteAllExpireCallplans(String userId) {
        for (Callplan plan : plans("userId = ?", String.valueOf(userId))) {
            if (!validPlan(plan)) {
                deleteCallPlan(userId, plan.planId);
            }
        }
    }

    /** Plans not yet tied to a number. */
    public static void deleteAllReservedCallplans(String userId) {
        db().delete("callplan", "userId = ? and phoneNum is null", new String[] { String.valueOf(userId) });
    }

    /** Plans whose minutes and texts are all used. */
    public static void deleteAllUsesCallplans(String userId) {
        for (Callplan plan : plans("userId = ?", String.valueOf(userId))) {
            boolean noMinutes = plan.maxTotalMinutes >= 0 && plan.maxTotalMinutes - plan.usedMinutesIn - plan.usedMinutesOut <= 0;
            boolean noTexts = plan.maxTotalTexts >= 0 && plan.maxTotalTexts - plan.usedTextsIn - plan.usedTextsOut <= 0;
            if (noMinutes && noTexts) {
                deleteCallPlan(userId, plan.planId);
            }
        }
    }

    // ---- orders ----

    /** Creates or updates the order of a number or plan purchase; true when a row was written. */
    public static boolean updatePurchaseStatus(String userId, long orderId, int status, int callPlanId, String coupon, String productId, String paymentId, int type) {
        ContentValues cv = new ContentValues();
        cv.put("userId", String.valueOf(userId));
        cv.put("orderId", orderId);
        cv.put("status", status);
        cv.put("callPlanId", callPlanId);
        cv.put("coupon", coupon);
        cv.put("productId", productId);
        cv.put("paymentId", paymentId);
        cv.put("type", type);
        long row = orderRow(userId, productId, paymentId, type);
        if (row != -1) {
            return db().update("phoneorder", cv, "_id = ?", new String[] { String.valueOf(row) }) > 0;
        }
        return db().insert("phoneorder", null, cv) != -1;
    }

    /** The number tied to the order of this product and payment, or null. */
    public static String findPurchaseId(String userId, long orderId, String productId, String paymentId, int type) {
        return orderValue("phoneNumber", "userId = ? and productId = ? and paymentId = ? and type = ?",
                String.valueOf(userId), String.valueOf(productId), String.valueOf(paymentId), String.valueOf(type));
    }

    /** The plan id of the order of this product and payment, or null. */
    public static String queryPlanNumber(String userId, long orderId, String productId, String paymentId, int type) {
        return orderValue("callPlanId", "userId = ? and productId = ? and paymentId = ? and type = ?",
                String.valueOf(userId), String.valueOf(productId), String.valueOf(paymentId), String.valueOf(type));
    }

    public static List<Long> getPendingTradeNos(String userId) { return orderIds("userId = ? and status = 0", String.valueOf(userId)); }
    public static List<Long> findLatestPurchase(String userId) { return orderIds("userId = ?", String.valueOf(userId)); }

    /** Friends the user has bought plans for as gifts. */
    public static List<Long> queryFriendIds(String userId) {
        ArrayList<Long> ids = new ArrayList<Long>();
        for (Callplan plan : plans("userId = ?", String.valueOf(userId))) {
            if (plan.giftSender != 0 && !ids.contains(plan.giftSender)) {
                ids.add(plan.giftSender);
            }
        }
        return ids;
    }

    public static void markOrderCompleted(long orderId) { setOrderStatus(orderId, 1); }
    public static void updateOrderStatus(String userId, long orderId) { setOrderStatus(orderId, 1); }

    public static void markPurchaseDone(String userId, String productId, String paymentId) {
        ContentValues cv = new ContentValues();
        cv.put("status", 1);
        db().update("phoneorder", cv, "userId = ? and productId = ? and paymentId = ?", new String[] { String.valueOf(userId), String.valueOf(productId), String.valueOf(paymentId) });
    }

    public static void removeOrder(long orderId) { db().delete("phoneorder", "orderId = ?", new String[] { String.valueOf(orderId) }); }

    public static void removePurchase(String productId, String paymentId) {
        db().delete("phoneorder", "productId = ? and paymentId = ?", new String[] { String.valueOf(productId), String.valueOf(paymentId) });
    }

    public static void removePendingOrder(String userId, String productId, String paymentId) {
        db().delete("phoneorder", "userId = ? and productId = ? and paymentId = ? and status = 0", new String[] { String.valueOf(userId), String.valueOf(productId), String.valueOf(paymentId) });
    }

    public static void removePhoneOrder(long orderId, int type) {
        db().delete("phoneorder", "orderId = ? and type = ?", new String[] { String.valueOf(orderId), String.valueOf(type) });
    }

    public static void removePhoneOrders(String userId) {
        db().delete("phoneorder", "userId = ? and status = 0", new String[] { String.valueOf(userId) });
    }

    // ---- alert settings per contact ----

    public static ArrayList<Setting> getSettings(String owner) {
        ArrayList<Setting> list = new ArrayList<Setting>();
        Cursor c = null;
        try {
            c = db().query("callplansetting", new String[] { "name", "value" }, "owner = ?", new String[] { String.valueOf(owner) }, null, null, "_id");
            while (c.moveToNext()) {
                Setting s = new Setting();
                s.name = c.getString(0);
                s.value = c.getString(1);
                list.add(s);
            }
        } finally {
            DatabaseManager.close(null, c);
        }
        for (String[] d : DEFAULT_SETTINGS) {
            if (getValue(list, d[0]) == null) {
                Setting s = new Setting();
                s.name = d[0];
                s.value = d[1];
                list.add(0, s);
            }
        }
        return list;
    }

    /**
     * A number's alerts until its owner sets them, as the editors open them (choice 0, the default
     * content), the SMS sound 1 ("Default") and the ring "default".
     */
    private static final String[][] DEFAULT_SETTINGS = { { "cm:private_sms", "0" }, { "cm:private_phone", "0" },
            { "cm:private_sms_voice", "1" }, { "cm:private_phone_ring", "default" }, { "cm:private_phone_sms_choice", "0" },
            { "cm:private_phone_call_choice", "0" }, { "cm:private_phone_missed_call_choice", "0" } };

    private static String getValue(ArrayList<Setting> list, String name) {
        for (Setting s : list) {
            if (s.name.equals(name)) {
                return s.value;
            }
        }
        return null;
    }

    public static Setting getSetting(String owner, String name) {
        for (Setting s : getSettings(owner)) {
            if (s.name.equals(name)) {
                return s;
            }
        }
        return null;
    }

    public static boolean saveSettings(String owner, ArrayList<Setting> settings) {
        boolean ok = true;
        for (Setting s : settings) {
            db().delete("callplansetting", "owner = ? and name = ?", new String[] { String.valueOf(owner), s.name });
            ContentValues cv = new ContentValues();
            cv.put("owner", String.valueOf(owner));
            cv.put("name", s.name);
            cv.put("value", s.value);
            ok &= db().insert("callplansetting", null, cv) != -1;
        }
        return ok;
    }

    private static boolean anySetting(String prefix) {
        Cursor c = null;
        try {
            c = db().query("callplansetting", new String[] { "_id" }, "name like ?", new String[] { prefix + "%" }, null, null, null);
            return c.getCount() > 0;
        } finally {
            DatabaseManager.close(null, c);
        }
    }

    public static boolean hasPrivateCallSettings() { return anySetting("cm:private_phone"); }
    public static boolean hasPrivateNotificationSettings() { return anySetting("cm:private_sms"); }

    // ---- numbers as text ----

    /** The digits of a number without its leading '+' and separators, "" when it has none. */
    public static String extractCountryCode(String number) {
        if (number == null) {
            return "";
        }
        return number.replaceAll("[^0-9]", "");
    }

    /** A number is dialable with 7 to 15 digits, the country code included. */
    public static boolean isValidPhoneNumber(String countryCode, String number) {
        String digits = extractCountryCode(number);
        return digits.length() >= 7 && digits.length() <= 15;
    }

    /** Groups the national part of a North American number as (xxx) xxx-xxxx. */
    public static String formatNumber(String number) {
        String digits = extractCountryCode(number);
        if (digits.length() == 11 && digits.startsWith("1")) {
            digits = digits.substring(1);
        }
        if (digits.length() == 10) {
            return "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
        }
        return number;
    }

    /** The user's calls and texts with this number, newest first. */
    @SuppressWarnings("unchecked")
    public static List<HistoryBean> getPhoneHistory(String number) {
        return PrivateHistoryTable.getHistoryByFriend(me(), number);
    }
}
