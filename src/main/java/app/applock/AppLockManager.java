/*
 * Keeps an in-memory cache of locked apps loaded from LockAppTable, and reads or writes app-lock
 * settings through SettingDao. The constructor calls loadApps, which fills three views of the same
 * rows: appDataMap by package name, appNames as a list, and appIdsByLevel grouping package names
 * by notify mode. reset and updateApp write to the table first and change those caches only after
 * the write succeeds, so a failed write leaves memory as it was. The static helpers cover the
 * first-launch time, the trial window, the root state and a few boolean flags.
 */
package app.applock;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.db2.LockAppTable;
import app.db2.SettingDao;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import app.premium.FeatureGate;
import app.util.StringHelper;

import ws.cysano.im.model.applockmanager.LockAppData;

public class AppLockManager {
	public static AppLockManager sharedInstance;
	/**
	 * Keyed by package name. loadApps adds entries but does not clear this map, so entries outlive
	 * reloads, and reset only flips their status.
	 */
	public Map appDataMap = new HashMap();
	/**
	 * Maps an Integer notify mode to an ArrayList of package names. getAppsByLevel returns these
	 * lists directly, so callers share them with this cache.
	 */
	public HashMap appIdsByLevel = new HashMap();
	/**
	 * Holds every package name currently held as locked, in table order. It serves level 0 or
	 * below and getAppCount.
	 */
	public ArrayList appNames = new ArrayList();
	public Context context;

	/**
	 * These are the setting keys passed to SettingDao. Renaming a string orphans any value already
	 * stored under the old key.
	 */
	public static String firstLaunchKey = "lockfirsttime";
	public static String rootTipKey = "lockroottipdlg";
	public static String rootKey = "lockroot";
	public static String closePasswordKey = "lockclosepasswd";
	public static String secretaryKey = "applocksecretary";
	public static String secretaryTrialKey = "applocksecretarytrial";
	/**
	 * Filled once by the static initializer at the end of the class. isRootManagerPackage checks
	 * it by exact string match.
	 */
	public static ArrayList rootManagerPackages;

	public AppLockManager(Context paramContext) {
		this.context = paramContext;
		loadApps();
	}

	public static long getFirstLaunchTime(Context paramContext) {
		return SettingDao.getLongSetting(firstLaunchKey, paramContext);
	}

	/**
	 * Lazily creates one shared instance. The Context from the first call is the one kept, and
	 * later arguments are ignored.
	 */
	public static AppLockManager getInstance(Context paramContext) {
		if (sharedInstance == null) {
			AppLockManager localAppLockManager = new AppLockManager(paramContext);
			sharedInstance = localAppLockManager;
		}
		return sharedInstance;
	}

	public static boolean isClosePasswordEnabled(Context paramContext) {
		return SettingDao.isSettingTrue(closePasswordKey, paramContext);
	}

	public static boolean isSecretaryEnabled(Context paramContext) {
		return SettingDao.isSettingTrue(secretaryKey, paramContext);
	}

	public static boolean isSecretaryTrialEnabled(Context paramContext) {
		return SettingDao.isSettingTrue(secretaryTrialKey, paramContext);
	}

	public static int getRootState(Context paramContext) {
		return SettingDao.getIntSetting(rootKey, paramContext);
	}

	public static boolean isRootTipShown(Context paramContext) {
		return SettingDao.isSettingTrue(rootTipKey, paramContext);
	}

	/**
	 * Premium users never expire. Otherwise the stored first-launch time must be in seconds, since
	 * it is compared with currentTimeMillis divided by 1000. For example, a first launch of
	 * 1000000 and a current time of 3600000 give 2600000, which is above 2592000, so the trial has
	 * expired. A stored value of 0 or below keeps the trial open.
	 */
	public static boolean isTrialExpired(Context paramContext) {
		boolean hasPremium = FeatureGate.hasPremiumFeatures();
		long l1 = getFirstLaunchTime(paramContext);
		boolean expired = false;
		if (!hasPremium) {
			long l3 = System.currentTimeMillis() / 1000;
			// 超过30天或系统时间早于首次使用时间
			if (l1 > 0 && (l3 - l1 > 2592000 || l3 < l1))
				expired = true;
		}
		return expired;
	}

	public static boolean isRootGranted(Context paramContext) {
		// Only the stored value 1 counts as granted; any other integer reads as not granted.
		return getRootState(paramContext) == 1;
	}

	public static boolean isRootManagerPackage(String paramString) {
		return rootManagerPackages.contains(paramString);
	}

	/**
	 * Decodes raw resource paramInt1 at sample size paramInt2 in RGB_565; a size of 4 yields a
	 * quarter of the width and height. It returns null when the resource is not found, and the
	 * finally block closes the stream on every path.
	 */
	public static Bitmap loadSampledBitmap(Context paramContext,
			int paramInt1, int paramInt2) {
		BitmapFactory.Options localOptions = new BitmapFactory.Options();
		localOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		localOptions.inPurgeable = true;
		localOptions.inInputShareable = true;
		localOptions.inSampleSize = paramInt2;
		InputStream localInputStream = null;
		try {
			localInputStream = paramContext.getResources()
					.openRawResource(paramInt1);
			return BitmapFactory.decodeStream(localInputStream, null,
					localOptions);
		} catch (Resources.NotFoundException localNotFoundException) {
		} finally {
			if (localInputStream != null) {
				try {
					localInputStream.close();
				} catch (IOException localIOException) {
				}
			}
		}
		return null;
	}

	public static void setFirstLaunchTime(Context paramContext,
			long paramLong) {
		SettingDao.saveLongSetting(firstLaunchKey, paramLong, paramContext);
	}

	public static void setSecretaryEnabled(Context paramContext,
			boolean paramBoolean) {
		SettingDao.saveBooleanSetting(secretaryKey, paramBoolean, paramContext);
	}

	public static void setSecretaryTrialEnabled(Context paramContext,
			boolean paramBoolean) {
		SettingDao.saveBooleanSetting(secretaryTrialKey, paramBoolean,
				paramContext);
	}

	public static void setRootTipShown(Context paramContext,
			boolean paramBoolean) {
		SettingDao.saveBooleanSetting(rootTipKey, paramBoolean, paramContext);
	}

	public boolean reset() {
		// The table is unlocked first. Only on success are cached entries with status 1 switched
		// to 0 and the name and level lists emptied.
		if (LockAppTable.unlockAllApps()) {
			Iterator iterator = appDataMap.entrySet().iterator();
			while (iterator.hasNext()) {
				LockAppData lockAppData = (LockAppData) ((Entry) iterator
						.next()).getValue();

				if (lockAppData.getStatus() == 1)
					lockAppData.setStatus(0);
			}
		} else {
			return false;
		}

		appIdsByLevel.clear();
		appNames.clear();

		return true;
	}

	/**
	 * A positive level returns the live list from appIdsByLevel, or null when no app has that
	 * mode. Zero or a negative value returns appNames itself.
	 */
	public ArrayList getAppsByLevel(int paramInt) {
		ArrayList localArrayList = new ArrayList();

		if (paramInt > 0) {
			localArrayList = (ArrayList) appIdsByLevel.get(paramInt);
		} else {
			localArrayList = appNames;
		}

		return localArrayList;
	}

	public int getAppCount() {
		return appNames.size();
	}

	/**
	 * Rebuilds appNames and appIdsByLevel from the table; a null or empty result leaves both
	 * empty. Each row joins the group for its notify mode, and the group is created the first time
	 * that mode appears. For example, rows a, b, c with modes 1, 2, 1 produce {1=[a, c], 2=[b]}.
	 */
	public void loadApps() {
		ArrayList localArrayList1 = LockAppTable.getLockedApps();
		LockAppData localLockAppData = null;

		appIdsByLevel.clear();
		appNames.clear();

		if ((localArrayList1 != null) && (localArrayList1.size() > 0)) {
			Iterator localIterator1 = localArrayList1.iterator();

			while (localIterator1.hasNext()) {
				localLockAppData = (LockAppData) localIterator1.next();
				int i = localLockAppData.getNotifyMode();
				String str = localLockAppData.getPackageName();

				appNames.add(str);
				appDataMap.put(str, localLockAppData);

				if (appIdsByLevel.containsKey(Integer.valueOf(i))) {
					((ArrayList) appIdsByLevel.get(Integer.valueOf(i)))
							.add(str);
				} else {
					ArrayList localArrayList2 = new ArrayList();

					localArrayList2.add(str);
					appIdsByLevel.put(Integer.valueOf(i), localArrayList2);

				}
			}
		}
	}

	/**
	 * An unknown level gives a null list, so it returns false, as does a list without the name.
	 */
	public boolean containsAppAtLevel(int paramInt, String paramString) {
		ArrayList localArrayList = getAppsByLevel(paramInt);

		if (localArrayList != null) {
			if (!localArrayList.contains(paramString)) {
				return false;
			}
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Requires a non-empty name that matches the data's package name. The row is saved before the
	 * level check, so when paramInt differs from the data's notify mode, the table is written, the
	 * caches stay unchanged and the method returns false. Status 1 adds the name to appNames and
	 * to its level list without duplicates, status 0 removes it, and any other status only
	 * refreshes appDataMap.
	 */
	public boolean updateApp(int paramInt, String paramString,
			LockAppData paramLockAppData) {
		boolean res = false;

		if ((!StringHelper.isEmpty(paramString)) && (paramLockAppData != null)) {
			String str = paramLockAppData.getPackageName();
			int i = 0;
			int j = 0;

			if (str.equals(paramString)) {
				i = paramLockAppData.getNotifyMode();
				j = paramLockAppData.getStatus();
				if (LockAppTable.saveLockApp(paramLockAppData)) {
					if (paramInt == i) {
						appDataMap.put(paramString, paramLockAppData);

						if (j == 1) {
							if (!appNames.contains(paramString)) {
								appNames.add(paramString);
							}

							ArrayList localArrayList1 = (ArrayList) appIdsByLevel
									.get(Integer.valueOf(i));

							// Creates a list when this mode has no group yet; it is put into the
							// map only if the name is then added.
							if (localArrayList1 == null) {
								localArrayList1 = new ArrayList();
							}

							if (!localArrayList1.contains(paramString)) {
								localArrayList1.add(paramString);
								appIdsByLevel.put(Integer.valueOf(i),
										localArrayList1);
							}
						} else if (j == 0) {
							if (appNames.contains(paramString)) {
								appNames.remove(paramString);
							}

							ArrayList localArrayList2 = (ArrayList) appIdsByLevel
									.get(Integer.valueOf(i));

							if (localArrayList2 == null) {
								localArrayList2 = new ArrayList();
							}

							if (localArrayList2.contains(paramString)) {
								localArrayList2.remove(paramString);
								appIdsByLevel.put(Integer.valueOf(i),
										localArrayList2);
							}
						}

						res = true;
					}

				}

			}

		}

		return res;
	}

	static {
		// A double-brace initializer: an anonymous ArrayList subclass adds the package names from
		// its instance initializer.
		rootManagerPackages = new ArrayList() {
			{
				add("com.kingroot.kinguser");
				add("com.qihoo.permmgr");
				add("com.zhiqupk.root");
			}
		};
	}
}
