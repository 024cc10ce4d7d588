/*
 * Records purchase_number events through Analytics, with an optional prefix built from two static
 * labels that every call shares. recordPurchaseByPrimary and recordPurchaseBySecondary record a
 * condition and then set the primary or secondary label. The other record methods build a prefix
 * from whichever labels are set and record the prefixed key. When a prefix exists, they also
 * record the bare key.
 */
package app.analytics;

import java.util.Map;

import app.util.StringHelper;

public abstract class PurchaseNumberHelper {

    /**
     * The setters below replace these labels only with non-empty values, so they can never clear a
     * label.
     */
    public static String primaryKey = "";
    public static String secondaryKey = "";

    public static void recordPurchaseByPrimary(String conditionA, String primaryLabel) {
        // The condition is recorded bare, without the current prefix. The new label affects only
        // later calls.
        Analytics.record("purchase_number", conditionA);
        setPrimaryKey(primaryLabel);
    }

    public static void recordPurchaseBySecondary(String conditionB, String secondaryLabel) {
        Analytics.record("purchase_number", conditionB);
        setSecondaryKey(secondaryLabel);
    }

    public static void recordPurchaseNumber(String conditionC) {
        String stringBuffer = buildKeyPrefix();
        Analytics.record("purchase_number", concatKey(stringBuffer, conditionC));
        // With no labels set, the prefixed key and the bare key are the same, so the second record
        // is skipped to avoid sending it twice.
        if (!StringHelper.isEmpty(stringBuffer)) {
            Analytics.record("purchase_number", conditionC);
        }
    }

    public static void recordPurchaseNumberValue(String key, int value) {
        String stringBuffer = buildKeyPrefix();
        Analytics.recordWithValue("purchase_number", concatKey(stringBuffer, key), String.valueOf(value));
        if (!StringHelper.isEmpty(stringBuffer)) {
            Analytics.recordWithValue("purchase_number", key, String.valueOf(value));
        }
    }

    public static void recordPurchaseNumberText(String key, String value) {
        String stringBuffer = buildKeyPrefix();
        Analytics.recordWithValue("purchase_number", concatKey(stringBuffer, key), value);
        if (!StringHelper.isEmpty(stringBuffer)) {
            Analytics.recordWithValue("purchase_number", key, value);
        }
    }

    public static void recordPurchaseNumberMap(String key, Map map) {
        String stringBuffer = buildKeyPrefix();
        Analytics.logEventWithParams("purchase_number", concatKey(stringBuffer, key),"",0, map);
        if (!StringHelper.isEmpty(stringBuffer)) {
            Analytics.logEventWithParams("purchase_number", key,"",0, map);
        }
    }

    public static String concatKey(String prefix, String key) {
        // StringBuffer.append writes the text null for a null String, so a null key shows up as
        // "null" after the prefix.
        return new StringBuffer().append(prefix).append(key).toString();
    }

    public static void recordPurchaseNumberDefault(String key) {
        recordPurchaseNumber(key);
    }

    /**
     * For example, primary "vip" with secondary "a" gives "vip_a_", secondary "a" alone gives
     * "a_", and neither gives an empty string.
     */
    public static String buildKeyPrefix() {
        StringBuffer sb = new StringBuffer();
        if (!StringHelper.isEmpty(primaryKey)) {
            sb.append(primaryKey);
            sb.append("_");
        }
        if (!StringHelper.isEmpty(secondaryKey)) {
            sb.append(secondaryKey);
            sb.append("_");
        }
        return sb.toString();
    }

    public static void setSecondaryKey(String key) {
        if (!StringHelper.isEmpty(key))
            PurchaseNumberHelper.secondaryKey = key;
    }

    public static void setPrimaryKey(String key) {
        if (!StringHelper.isEmpty(key))
            PurchaseNumberHelper.primaryKey = key;
    }

}
