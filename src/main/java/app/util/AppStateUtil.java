/*
 * Answers questions about the device and the running app: which activity class tops the most
 * recent task, whether it is in a fixed group of class names, what state the app process, keyguard
 * or session is in, and which friend or authority code applies. Checks either query system
 * services through the passed Context or read fields of the AppSession singleton. Name checks come
 * in pairs, one fetching the name via getTopActivityName and one testing a name the caller
 * supplies, so both members of a pair must list the same class names.
 */
package app.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;

import java.util.List;
import java.util.Locale;

import app.alerts.SecuritySettings;
import app.circle.FriendList;
import app.core2.AppSession;
import app.core3.ScreenLockManager;
import ws.cysano.im.model.friends.Friend;

public abstract class AppStateUtil {
    public static String LOG_TAG = "StateUtil";
    
    /**
     * Fetches the top activity name once and tests it against four fully qualified class names;
     * equals is called on the constants, so the empty string from a failed lookup just yields
     * false.
     */
    public static boolean isRssActivityOnTop(Context context) {
    	String topClassName = getTopActivityName(context);
        if("ws.cysano.im.ui.cmn.RssNewsListActivity".equals(topClassName)){
        	CMTracer.info(LOG_TAG, "topClassName is:" + topClassName);
        	return true;
        } else if ("ws.cysano.im.ui.cmn.RssAddSourceActivity".equals(topClassName)){
        	CMTracer.info(LOG_TAG, "topClassName is:" + topClassName);
        	return true;
        } else if ("ws.cysano.im.ui.cmn.RssEditSourceActivity".equals(topClassName)){
        	CMTracer.info(LOG_TAG, "topClassName is:" + topClassName);
        	return true;
        } else if ("ws.cysano.im.ui.cmn.RssNewsDetailActivity".equals(topClassName)){
        	CMTracer.info(LOG_TAG, "topClassName is:" + topClassName);
        	return true;
        } 
    	
        return false;
    }
    
    /**
     * Same four names as isRssActivityOnTop, tested against a caller-supplied name; a null
     * argument returns false, and both lists must stay identical.
     */
    public static boolean isRssActivityName(String topClassName){
        if("ws.cysano.im.ui.cmn.RssNewsListActivity".equals(topClassName)){
        	CMTracer.info(LOG_TAG, "topClassName is:" + topClassName);
        	return true;
        } else if ("ws.cysano.im.ui.cmn.RssAddSourceActivity".equals(topClassName)){
        	CMTracer.info(LOG_TAG, "topClassName is:" + topClassName);
        	return true;
        } else if ("ws.cysano.im.ui.cmn.RssEditSourceActivity".equals(topClassName)){
        	CMTracer.info(LOG_TAG, "topClassName is:" + topClassName);
        	return true;
        } else if ("ws.cysano.im.ui.cmn.RssNewsDetailActivity".equals(topClassName)){
        	CMTracer.info(LOG_TAG, "topClassName is:" + topClassName);
        	return true;
        } 
        
    	return false;
    }
    
    /**
     * Searches the owned friend list first and the other list second, so an id present in both
     * resolves to the owned entry; null or empty lists are skipped, and null means no match.
     */
    public static Friend findFriend(long authorityId) {
    	FriendList everyBundleFriendList = AppSession.getInstance().getOwnedFriends();
    	FriendList normalFriendList = AppSession.getInstance().getOtherFriends();
    	Friend friend = null;
    	if (everyBundleFriendList != null && everyBundleFriendList.size() > 0) {
    		friend = everyBundleFriendList.getByUserId(authorityId);
    		if (friend != null) {
    			return friend;
    		}
    	}

    	if (normalFriendList != null && normalFriendList.size() > 0) {
    		friend = normalFriendList.getByUserId(authorityId);
    		if (friend != null) {
    			return friend;
    		}
    	}
    	
    	return null;
    }
    
    /**
     * Returns -1 for a null friend, 0 when authorityId is 0, 1 when it equals the current user id,
     * and 2 otherwise; the zero test runs first, so with a current user id of 0 the result is 0,
     * not 1.
     */
    public static int getFriendAuthority(Friend friend) {
        int channelId = AppSession.getInstance().getCurrentUserId();
        int authorityType = -1;
        if (friend != null) {
            if (friend.authorityId == 0) {
                authorityType = 0;
                return authorityType;
            }

            if (friend.authorityId == channelId) {
                authorityType = 1;
                return authorityType;
            }

            if (friend.authorityId != channelId) {
                authorityType = 2;
                return authorityType;
            }
        }

        return authorityType;
    }
    
    /**
     * Logs the string SDK field, codename and release name, but returns only the numeric API
     * level.
     */
    public static int getSdkVersion() {
        String sdk = Build.VERSION.SDK;
        CMTracer.info("KexinData", "VERSION.SDK--------:" + sdk);

        int sdk_int = Build.VERSION.SDK_INT;
        CMTracer.info("KexinData", "VERSION.SDK_INT-------:" + sdk_int);

        String codename = Build.VERSION.CODENAME;
        CMTracer.info("KexinData", "VERSION.CODENAME--------:" + codename);

        String release = Build.VERSION.RELEASE;
        CMTracer.info("KexinData", "VERSION.RELEASE--------:" + release);
        return sdk_int;
    }
    
    /**
     * Returns the class name of the top activity in the first task listed, or an empty string when
     * the service call throws or reports no tasks.
     */
    public static String getTopActivityName(Context context) {
    	List<ActivityManager.RunningTaskInfo> list = null;
        
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            int startGettingOrder = 0x7FFFFFFF;
            list = activityManager.getRunningTasks(startGettingOrder);
        } catch (Exception ex) {
            list = null;
        }
        
        if ( list != null && list.size() > 0 )
        {
            ActivityManager.RunningTaskInfo top = list.get(0);
            return top.topActivity.getClassName();
        }
        else 
        {
            return "";
        }
    }
    
    /**
     * Reports an emulator only when Build.MODEL is exactly "sdk" or "google_sdk"; the comparison
     * is case-sensitive.
     */
    public static boolean isEmulator() {
    	String sModel = android.os.Build.MODEL;
    	if (sModel.equals("sdk")) {//emulator model
    		return true;
    	}
    	
    	if (sModel.equals("google_sdk")) {
    		return true;
    	}
    	
    	return false;
    }
    
	public static boolean isAppRunning(Context context, String packageName) {
		ActivityManager ams = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> runningApps = ams.getRunningAppProcesses();
		if (runningApps == null) {
			CMTracer.info(LOG_TAG, "get runningApps error!");
			return false;
		}
		
		packageName = context.getPackageName();
		// the last matching process decides the result
		boolean result = false;
		for (RunningAppProcessInfo ra : runningApps) {
			if (ra.processName.equals(packageName)) {
				CMTracer.info(LOG_TAG, "processName " + ra.processName + ", " + ra.uid + ", state :" + ra.importance);
				// Foreground resets the result to false, visible and empty keep whatever an
				// earlier matching process set, and every other importance sets it to true; a
				// single match at IMPORTANCE_SERVICE gives true, a single match at
				// IMPORTANCE_VISIBLE leaves the initial false.
				switch(ra.importance) {
				case RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
					result = false;
					break;
				case RunningAppProcessInfo.IMPORTANCE_VISIBLE:
				case RunningAppProcessInfo.IMPORTANCE_EMPTY:
					// leaves the result unchanged
					break;
				default:
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Uses inKeyguardRestrictedInputMode, so the result reflects the system keyguard, not any
	 * screen of the app.
	 */
	public static boolean isKeyguardLocked(Context context) {
		KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		return keyguardManager.inKeyguardRestrictedInputMode();
	}
	
	/**
	 * Starts from isSyncEnabled and forces true only while the session is neither active nor
	 * refreshing, and then only if it is registered or background locking is on with
	 * lockInProgress set; for example isActive false, isRefreshing false, isRegistered true gives
	 * true even when isSyncEnabled is false.
	 */
	public static boolean isLockScreenShown() {
		AppSession session = AppSession.getInstance();
		SecuritySettings securitySettings = session.getNotificationHelper();
		boolean shown = session.isSyncEnabled;
		
		if (!session.isActive && !session.isRefreshing) {
			if (session.isRegistered) {
				shown = true;
			}
			if (securitySettings.lockInBackground && ScreenLockManager.lockInProgress) {
				return true;
			}
		}
		
		return shown;
	}
	
	/**
	 * Compares this app's package with the package of the top activity of the most recent task; a
	 * missing service, empty list or null top activity gives false.
	 */
	public static boolean isAppOnTop(Context context) {
		ActivityManager am =  (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
		if( am == null )
			return false;
		
		List<RunningTaskInfo> runningTaskList = am.getRunningTasks(1);
		String packageName = context.getPackageName();
		if( runningTaskList != null && runningTaskList.size() > 0){
			RunningTaskInfo runningTaskInfo =  runningTaskList.get(0);
			if( runningTaskInfo.topActivity != null ){
				if( packageName.equals(runningTaskInfo.topActivity.getPackageName()) ){
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * True when the top activity is LockoutActivity or SignInActivity at their fixed package
	 * paths; a match is logged.
	 */
	public static boolean isLockoutOnTop(Context context) {
		String topClassName = getTopActivityName(context);
    	if ("ws.cysano.im.ui.others.LockoutActivity".equals(topClassName)) {
    		CMTracer.info(LOG_TAG, "topClassName is:" + topClassName);
    		return true;
    	} else if ("ws.cysano.im.ui.login_registe.SignInActivity".equals(topClassName)) {
        	CMTracer.info(LOG_TAG, "topClassName is:" + topClassName);
        	return true;
        }
    	
    	return false;
	}
	
	/**
	 * Same two names as isLockoutOnTop, tested against a caller-supplied name.
	 */
	public static boolean isLockoutActivityName(String topClassName) {
		if ("ws.cysano.im.ui.others.LockoutActivity".equals(topClassName)) {
    		CMTracer.info(LOG_TAG, "topClassName is:" + topClassName);
    		return true;
    	} else if ("ws.cysano.im.ui.login_registe.SignInActivity".equals(topClassName)) {
        	CMTracer.info(LOG_TAG, "topClassName is:" + topClassName);
        	return true;
        }
    	
    	return false;
	}
	
	/**
	 * Returns only the default locale's language code, such as "en".
	 */
	public static String getLanguage2() {
		
		return Locale.getDefault().getLanguage();
	}
	

	/** The screen of that simple class name is on top of the running task. */
	public static boolean isTopActivity(Context context, String activityName) {
		// The leading dot blocks partial matches: for "MainActivity", "a.b.MainActivity" matches
		// but "a.b.OldMainActivity" does not; an empty top name never matches.
		return getTopActivityName(context).endsWith("." + activityName);
	}
}
