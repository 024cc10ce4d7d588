/*
 * Stores and reads cloud vault subscription state in app settings through SettingDao, keyed by
 * AppPreferences constants. saveCloudPackage is the writer: it takes the first paid package if
 * there is one, otherwise the first free package, maps its unified id to a product id and records
 * the start, end and remaining times. When neither list gives a package, it blanks the product id
 * and expired product name and zeroes the times. The getters read back the same keys, so they
 * reflect the last saveCloudPackage call or the last direct setter call.
 */
package app.backup3;

import android.content.Context;

import app.db2.AppPreferences;
import app.db2.SettingDao;

import java.util.Vector;

import app.util.StringUtil;

import ws.cysano.im.JucoreAdp.Types.DataStructs.CloudPackage;
import app.product.PaySubsHelper;

public abstract class CloudVaultSettings {
   public static long getEndTime(Context ctx) {
      return SettingDao.getLongSetting(AppPreferences.cloudPackageEndTimeKey, ctx);
   }

   /**
    * Reports the premium auto-renew setting. saveCloudPackage sets it from a paid package's
    * autoRenew flag, or to false for a free package, but only when the product id has the Ar group
    * prefix.
    */
   public static boolean isVaultEnabled(Context ctx) {
      return SettingDao.isSettingTrue(AppPreferences.cloudPackagePremiumAutoRenewKey, ctx);
   }

   public static long getLongValue(Context ctx, String key) {
      return SettingDao.getLongSetting(key, ctx);
   }

   public static String getProductId(Context ctx) {
      return SettingDao.getStringSetting(AppPreferences.cloudProductIdKey, ctx);
   }

   /**
    * Paid packages win: the free list is consulted only when paidPackages is null or its first
    * element is null. Only element 0 of either Vector is read.
    */
   public static void saveCloudPackage(Context ctx, Vector paidPackages, Vector freePackages) {
      if (paidPackages != null && paidPackages.get(0) != null) {
         CloudPackage pkg = (CloudPackage)paidPackages.get(0);
         if (pkg != null) {
            String unifiedId = pkg.unifiedProductId;
            // With an empty unified id the stored product id stays as it was, but the three time
            // values below are still written.
            if (!StringUtil.isEmpty(unifiedId)) {
               // A product id with the Ar group prefix is stored verbatim and also sets the
               // auto-renew flag. Every other id goes through the unified-id mapping.
               if (PaySubsHelper.isArGroupPrefix(pkg.productId)) {
                  setProductId(ctx, pkg.productId);
                  setBooleanValue(ctx, AppPreferences.cloudPackagePremiumAutoRenewKey, pkg.autoRenew);
               } else if (!unifiedId.equals("BASIC_VAULT") && !unifiedId.equals("AR_BASIC_VAULT")) {
                  if (unifiedId.equals("STANDARD_VAULT")) {
                     setProductId(ctx, "CM_AND_IAP_STANDARD_VAULT");
                  } else if (!unifiedId.equals("PREMIUM_VAULT") && !unifiedId.equals("AR_PREMIUM_VAULT")) {
                     if (unifiedId.equals("SUPER_VAULT") || unifiedId.equals("AR_SUPER_VAULT")) {
                        setProductId(ctx, "CM_AND_IAP_SUPER_VAULT");
                     }
                  } else {
                     setProductId(ctx, "CM_AND_IAP_PREMIUM_VAULT");
                  }
               } else {
                  setProductId(ctx, "CM_AND_IAP_BASIC_VAULT");
               }
            }

            setLongValue(ctx, AppPreferences.cloudPackageStartTimeKey, pkg.startTime);
            setLongValue(ctx, AppPreferences.cloudPackageEndTimeKey, pkg.endTime);
            setLongValue(ctx, AppPreferences.cloudPackageLeftTimeKey, pkg.lifeTime);
         }
      } else if (freePackages != null && freePackages.get(0) != null) {
         CloudPackage freePkg = (CloudPackage)freePackages.get(0);
         if (freePkg != null) {
            String unifiedId = freePkg.unifiedProductId;
            if (!StringUtil.isEmpty(unifiedId)) {
               if (PaySubsHelper.isArGroupPrefix(freePkg.productId)) {
                  setProductId(ctx, freePkg.productId);
                  // A free package is always recorded as not auto-renewing, so the flag is forced
                  // to false here.
                  setBooleanValue(ctx, AppPreferences.cloudPackagePremiumAutoRenewKey, false);
               } else if (!unifiedId.equals("BASIC_VAULT") && !unifiedId.equals("AR_BASIC_VAULT")) {
                  if (unifiedId.equals("STANDARD_VAULT")) {
                     setProductId(ctx, "CM_AND_IAP_STANDARD_VAULT");
                  } else if (!unifiedId.equals("PREMIUM_VAULT") && !unifiedId.equals("AR_PREMIUM_VAULT")) {
                     if (unifiedId.equals("SUPER_VAULT") || unifiedId.equals("AR_SUPER_VAULT")) {
                        setProductId(ctx, "CM_AND_IAP_SUPER_VAULT");
                     }
                  } else {
                     setProductId(ctx, "CM_AND_IAP_PREMIUM_VAULT");
                  }
               } else {
                  setProductId(ctx, "CM_AND_IAP_BASIC_VAULT");
               }
            }

            setLongValue(ctx, AppPreferences.cloudPackageStartTimeKey, freePkg.startTime);
            setLongValue(ctx, AppPreferences.cloudPackageEndTimeKey, freePkg.endTime);
            setLongValue(ctx, AppPreferences.cloudPackageLeftTimeKey, freePkg.lifeTime);
         }
      } else {
         // With no usable package, the product id and expired product name are blanked and the
         // start, end and remaining times are reset to 0.
         setProductId(ctx, "");
         setVaultName(ctx, "");
         setLongValue(ctx, AppPreferences.cloudPackageStartTimeKey, 0L);
         setLongValue(ctx, AppPreferences.cloudPackageEndTimeKey, 0L);
         setLongValue(ctx, AppPreferences.cloudPackageLeftTimeKey, 0L);
      }
   }

   public static void setBooleanValue(Context ctx, String key, boolean value) {
      SettingDao.saveBooleanSetting(key, value, ctx);
   }

   public static void setLongValue(Context ctx, String key, long value) {
      SettingDao.saveLongSetting(key, value, ctx);
   }

   public static void setProductId(Context ctx, String productId) {
      SettingDao.saveSetting(AppPreferences.cloudProductIdKey, productId, ctx);
   }

   /**
    * Writes under cloudExpiredProductIdKey, the same key the reset branch of saveCloudPackage
    * clears.
    */
   public static void setVaultName(Context ctx, String value) {
      SettingDao.saveSetting(AppPreferences.cloudExpiredProductIdKey, value, ctx);
   }
}
