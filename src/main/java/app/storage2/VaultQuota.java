/*
 * Works out cloud vault space and membership day counts for display. getVaultSpaceText takes a
 * fixed plan capacity, subtracts getUsedSpace, and formats the result through formatSize and
 * formatDecimal. getMembershipExpiry turns the stored end time into whole days, and getFreeDays
 * and getUpgradeRemainingDays build their Expiry results from it. Expiry is an inner class, so it
 * is only created through a VaultQuota instance.
 */
package app.storage2;

import android.content.Context;

import java.util.ArrayList;

import app.backup3.BackupTaskDao;
import app.backup3.CloudVaultSettings;
import app.backup3.MsgCloudDBTableOperation;
import app.chat.store.DownloadTask;
import app.core2.AppSession;
import model.BackupRecord;
import app.product.PremiumPlanUtil;
import app.util.CMTracer;

public class VaultQuota {
	/**
	 * Truncates to two decimals instead of rounding, with zeros appended first so the substring is
	 * long enough. For example, 1.5 becomes "1.500" and then "1.50", and 1.239 becomes "1.23".
	 */
	public static String formatDecimal(double dValue)
	 {
	     String formatedDV = String.valueOf(dValue);
	     int offset = formatedDV.indexOf(".");
	     if (-1 != offset)
	     {
	         formatedDV = formatedDV + "00";
	         int endIndex = offset + 3;
	         try
	         {
	             formatedDV = formatedDV.substring(0, endIndex);
	         }
	         catch (Exception e)
	         {
	         	
	         }
	 
	     }
	     return formatedDV;
	 }
	public String getVaultSpaceText(Context context, String productId) {
		long usedSize = getUsedSpace(context);
		long freeSize = 0;
		// Capacities are 1 GB for basic, 4 GB for standard or premium, and 16 GB for super or any
		// active paid plan. An unmatched product leaves freeSize at 0, which formats as "0KB".
		if ("CM_AND_IAP_BASIC_VAULT".equals(productId)) {
			freeSize = 1024 * 1024 * 1024 - usedSize;
		} else if ("CM_AND_IAP_STANDARD_VAULT".equals(productId)||"CM_AND_IAP_PREMIUM_VAULT".equals(productId)) {
			freeSize = 4096L*1024*1024 - usedSize;
		} else if ("CM_AND_IAP_SUPER_VAULT".equals(productId)||PremiumPlanUtil.isPaidPlanActive()) {
			freeSize = 16L*1024*1024*1024-usedSize;
		}
		return formatSize(context, freeSize);
	}
	public Expiry getFreeDays(){
		 Expiry e = getMembershipExpiry();
		 Expiry e2 = new Expiry();
	     // When not expired, the days still left are added to 364. When expired, the days past the
	     // end are subtracted; for example, 400 days past gives -36, so the result is expired by
	     // 36 days.
	     long day = 364 + e.days;
	     if(e.expired){
	  		 day = 364 - e.days;
	  		 if (day <= 0) {
	  			e2.expired = true;
	  			e2.days = -1 *day;
	  			return e2;
	  		} 
	  		e2.expired = false;
  			e2.days = day;
  			return e2;
	     }
	     e2.expired = false;
 		 e2.days = day;
	     return e2;
	}
	

	// Days credited when upgrading from the original plan to the current one
	 public final long getUpgradeBonus(String original_product_id, String current_product_id, long free_left_days){
		 long bonus = 0;
		 if("CM_AND_IAP_BASIC_VAULT".equals(original_product_id)){
			 if("CM_AND_IAP_STANDARD_VAULT".equals(current_product_id)){
				 // The bonus is the remaining days divided by a factor that depends on the plan
				 // pair. For example, 100 days going from basic to standard gives 50, and any pair
				 // not listed gives 0.
				 bonus = free_left_days/2;
			 }else if("CM_AND_IAP_PREMIUM_VAULT".equals(current_product_id)){
				 bonus =  free_left_days/10;
			 }else if("CM_AND_IAP_SUPER_VAULT".equals(current_product_id)){
				 bonus = free_left_days/20;
			 }
		 }else if("CM_AND_IAP_STANDARD_VAULT".equals(original_product_id)){
			 if("CM_AND_IAP_PREMIUM_VAULT".equals(current_product_id)){
				 bonus = free_left_days/5;
			 }else if("CM_AND_IAP_SUPER_VAULT".equals(current_product_id)){
				 bonus = free_left_days/10;
			 }
		 } else if("CM_AND_IAP_PREMIUM_VAULT".equals(original_product_id)){
			 if("CM_AND_IAP_SUPER_VAULT".equals(current_product_id)){
				 bonus = free_left_days/2;
			 }
		 }
		 return bonus;
	 }
	 
	 public class Expiry{
		 public boolean expired;
		 public long days;
		 
	 }
	public Expiry getUpgradeRemainingDays(String current_product_id, Context context){
		 String original_product_id = CloudVaultSettings.getProductId(context);
		Expiry e = getMembershipExpiry();
		 Expiry e2 = new Expiry();
		 // e.days is passed whether or not the membership has expired.
		 long bonus = getUpgradeBonus(original_product_id,current_product_id,e.days);
		 long day = 365 + bonus;
	     if(e.expired){
	  		 day = 365 - bonus;
	  		if (day <= 0) {	  			
	  			e2.expired = true;
	  			e2.days = -1 *day;
	  			return e2;
	  		} else {
	  			e2.expired = false;  			
	  			e2.days = day;
	  			return e2;
	  		}
	 	 }else{
	 		e2.expired = false;
			e2.days = day;
			return e2;
		  }
	 }
	  	
	 public Expiry getMembershipExpiry(){
		 Expiry e = new Expiry();
		 AppSession ad =AppSession.getInstance();
		 if(null==ad){
			 return e;
		 }
		 // The end time is compared in seconds, so the current time is cut from milliseconds to
		 // seconds.
		 long currTime = System.currentTimeMillis() / 1000;
	     long endTime = CloudVaultSettings.getEndTime(ad.getContext());
	     
	     long day = (endTime - currTime);
	     
	     if (day <= 0) {
	    	 e.expired = true;
  			 // Adding 1 after integer division rounds up. For example, 90000 seconds left gives 1
  			 // + 1 = 2 days, and exactly 0 remaining counts as expired by 1 day.
  			 e.days = (-1 *day)/60/60/24 + 1;
		}else{
			e.expired = false;
			e.days = day/60/60/24 + 1;
		}
	     return e;
	 }
	 
	 public String getCurrentVaultSpaceText(Context context) {
		String productId = CloudVaultSettings.getProductId(context);
		return getVaultSpaceText(context, productId);
	 }

	public static String formatSize(Context context, long spaceLeft) {
		// Zero or negative space is logged and shown as "0KB". Sizes from 1 to 1023 bytes fall
		// through to "<1KB", and 1536 bytes gives "1.50KB".
		if (spaceLeft <= 0) {
			String log = "spaceLeft = " + spaceLeft;
			CMTracer.info("cloud space size", log);
			return "0KB";
		}
		double dSpaceLeft = spaceLeft;
		if (dSpaceLeft >= 1024 * 1024 * 1024) {
			// is GB
			double dDiv = (((dSpaceLeft / 1024) / 1024) / 1024);
			return formatDecimal(dDiv) + "GB" ;
		} else if (dSpaceLeft >= 1024 * 1024) {
			// is MB
			double dDiv = (dSpaceLeft / 1024) / 1024;
			return formatDecimal(dDiv) + "MB" ;
		} else if (dSpaceLeft >= 1024) {
			double dDiv = dSpaceLeft / 1024;
			return formatDecimal(dDiv) + "KB" ;
		}
		return "<1KB" ;
	}

	public final long getUsedSpace(Context context) {
		// Adds the sizes of unfinished backup records and pending download tasks. A null list adds
		// nothing.
		ArrayList<BackupRecord> brl = BackupTaskDao.listUnfinished(context);
		long usedSpace = 0;
		if (brl != null) {
			for (BackupRecord info : brl) {
				usedSpace += info.size;
			}
		}
		ArrayList<DownloadTask> bcl = MsgCloudDBTableOperation.getBclList();
		long downloadTaskingSpace = 0;
		if (bcl != null) {
			for (DownloadTask info : bcl) {
				downloadTaskingSpace += info.fileSize;
			}
		}
		return usedSpace + downloadTaskingSpace;
	}

}
