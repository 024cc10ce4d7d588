/*
 * Supplies display data for one package group: a name, a text and a digit flag. loadGroup reads a
 * JSON setting, takes the entry under a lower-cased group key, and caches it in cachedGroup
 * through updateGroup. Resource defaults stand in for an empty setting or a parse failure.
 * isEnabled reports the loaded group's digit flag.
 */
package app.fenmenix.text;

import android.content.Context;

import app.db2.SettingDao;

import org.json.JSONObject;

import app.util.StringHelper;

import ws.cysano.im.ui.KexinApp;

import app.resources.ResourceIds3;

public class PackageGroupManager {

  public static PackageGroupManager instance;
  public Context context;
  public PackageInfo2 cachedGroup;

  public PackageGroupManager() {
    context = KexinApp.getInstance();
  }

  public static PackageGroupManager getInstance() {

    if (null == instance) {
      // The instance is created on the first call and shared afterwards.
      instance = new PackageGroupManager();
    }
    return instance;
  }

  public boolean isEnabled() {
    PackageInfo2 group = loadGroup();
    if (null == group) {
      return false;
    }
    // The default group has digit false, so a missing or unreadable setting disables this.
    return group.digit;
  }

  public final PackageGroupManager.PackageInfo2 getDefaultGroup() {

    PackageGroupManager.PackageInfo2 group = new PackageGroupManager.PackageInfo2();
    group.name = context.getString(ResourceIds3.defaultGroupName);
    group.texts = context.getString(ResourceIds3.defaultGroupTexts);
    group.digit = false;
    return group;
  }

  public PackageInfo2 loadGroup() {
    final String k = "and_cm_package_info";
    final String v = SettingDao.getStringSetting(k, context);
    final String FenmeNix19Group = "CM_AND_IAP_NEW_FENMENIX_19".toLowerCase();
    // An empty setting returns a fresh default group and leaves the cache untouched.
    if (StringHelper.isEmpty(v)) {
      return getDefaultGroup();
    }

    try {
      // JSON is parsed only while nothing is cached, so later changes to the setting are not
      // picked up after the first success. If the key is absent, cachedGroup stays null and null
      // is returned, which isEnabled treats as disabled.
      if (null == cachedGroup) {

        JSONObject json = new JSONObject(v);
        if (json.has(FenmeNix19Group)) {
          JSONObject jsonObj = json.getJSONObject(FenmeNix19Group);
          final String name = jsonObj.has("name") ? jsonObj.getString("name") : "";
          final String texts = jsonObj.has("texts") ? jsonObj.getString("texts") : "";
          int isDigit = jsonObj.has("isDigit") ? jsonObj.getInt("isDigit") : 0;
          // Any nonzero isDigit, such as 2 or -1, counts as true.
          boolean isDigitVal = (0 == isDigit) ? false : true;
          updateGroup(name, texts, isDigitVal);
        }
      }
      return cachedGroup;
    } catch (Exception e) {
    }

    // Reached when the JSON fails to parse or a field has the wrong type.
    return getDefaultGroup();
  }

  /**
   * Creates the cache entry on first use. An empty name or texts falls back to the default
   * resources.
   */
  public final void updateGroup(String name, String texts, boolean isDigits) {

    if (null == cachedGroup) {
      cachedGroup = new PackageGroupManager.PackageInfo2();
    }

    if (StringHelper.isEmpty(name)) {
      cachedGroup.name = context.getString(ResourceIds3.defaultGroupName);
    } else {

      cachedGroup.name = name;
    }
    if (StringHelper.isEmpty(texts)) {
      cachedGroup.texts = context.getString(ResourceIds3.defaultGroupTexts);
    } else {
      cachedGroup.texts = texts;
    }
    cachedGroup.digit = isDigits;
  }

  /**
   * An inner class, so each instance is tied to a PackageGroupManager.
   */
  public class PackageInfo2 {
    public String name;
    public String texts;
    public boolean digit;
  }

}
