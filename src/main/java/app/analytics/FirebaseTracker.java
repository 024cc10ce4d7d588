/*
 * Sends app events to Firebase Analytics through one shared FirebaseAnalytics instance kept in a
 * static field and created lazily. init creates it and copies stored ad network and campaign
 * preferences into user properties. Both logging methods run init with the application instance
 * while the field is null, then send the action as the event name with a Bundle holding the
 * category, an optional label and an optional value. setUserId and updateUserProperties do nothing
 * until init has run.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.db2.AppPreferences;

import java.util.Map;
import java.util.Set;

import app.util.StringHelper;

import ws.cysano.im.ui.KexinApp;

public abstract class FirebaseTracker {

    public static FirebaseAnalytics analytics = null;


    /**
     * Only the first call, while the field is null, creates the instance; later calls skip the
     * user property copy, so call updateUserProperties directly to refresh it.
     */
    public static void init(Context context) {
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(context);
            updateUserProperties(context);
        }
    }

   public static void logEvent(String category, String action, String label, long value) {
      if (TextUtils.isEmpty(category) || TextUtils.isEmpty(action))
         return;
      if (null == analytics) {
         FirebaseTracker.init(KexinApp.getInstance());
      }
      Bundle params = new Bundle();
      params.putString("category", category);
      if (!StringHelper.isEmpty(label))
         params.putString("label", label);
      // A value of 0 counts as absent, so an event logged with value 0 has no value parameter at
      // all.
      if (0 != value)
         params.putLong("value", value);
      if (null != analytics)
         analytics.logEvent(action, params);
   }

   public static void logEventWithParams(String category, String action, String label, long value, Map params_map) {
      if (TextUtils.isEmpty(category) || TextUtils.isEmpty(action))
         return;
      if (null == analytics) {
         FirebaseTracker.init(KexinApp.getInstance());
      }
      Bundle params = new Bundle();
      params.putString("category", category);
      if (!StringHelper.isEmpty(label))
         params.putString("label", label);
      if (0 != value)
         params.putLong("value", value);
      // Map entries are written after category, label and value, so a map key such as "category"
      // overwrites the earlier entry in the Bundle.
      if (params_map != null) {
         Set<Map.Entry<String, String>> set = params_map.entrySet();
         for (Map.Entry<String, String> entry : set) {
            params.putString(entry.getKey(), entry.getValue());
         }
      }
      if (null != analytics)
         analytics.logEvent(action, params);
   }

   public static void setUserId(String userId) {
      if (null == analytics)
         return;
      if (!StringHelper.isEmpty(userId))
         analytics.setUserId(userId);
   }

   public static void updateUserProperties(Context context) {
      if (null == analytics)
         return;

      String adrType = AppPreferences.getString2("appsflyer_adrType", context);
      String adrInfo = AppPreferences.getString2("appsflyer_adrInfo", context);

      if (!StringHelper.isEmpty(adrType)) {
         analytics.setUserProperty("ad_network", adrType);
      }
      if (!StringHelper.isEmpty(adrInfo)) {
         analytics.setUserProperty("ad_campaign", adrInfo);
      }
   }
}
