/*
 * Chooses the first screen when the launcher runs, from which sister packages PackageUtil finds
 * installed, which package this build is, and whether KexinUserDao counts any local users. When
 * excmn and one of the isAnyCysaNoInstalled packages are both present, an isCysaNoApp build, and
 * excmn without users, start QueryUserIdActivity in the other package for a result. Every other
 * matched case opens WelcomeActivity, or RssNewsListActivity for a lone excmn without users, and
 * finishes.
 */
package app.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import ws.cysano.im.ui.cmn.RssNewsListActivity;
import ws.cysano.im.ui.login_registe.WelcomeActivity;

import app.db2.KexinUserDao;

public abstract class LauncherRouter {
	public static void routeLaunch(Activity activity) {
		int countKexinUsers = KexinUserDao.countKexinUsers(activity);
		boolean exCmnInstalled = PackageUtil.isExCmnInstalled(activity);
		boolean anyCysaNoInstalled = PackageUtil.isAnyCysaNoInstalled(activity);
		// This branch runs unless excmn and at least one CysaNo package are both installed. It
		// always starts one screen and finishes.
		if ((!exCmnInstalled) || (!anyCysaNoInstalled)) {
			Intent intent = new Intent(activity, WelcomeActivity.class);
			if (PackageUtil.isCysaNoApp(activity)) {
				CMTracer.info("LauncherActivity", "The phone only install CysaNo,so CysaNo will work normal or doRestoreDBForCysaNo in WelcomeActivity!");
			} else {
				if (PackageUtil.isExCmnApp(activity)) {
					CMTracer.info("LauncherActivity", "The phone only install EXCMN,so EXCMN work normal!");
					// Only excmn with no local users goes to the news list; every other case in
					// this branch keeps WelcomeActivity.
					if (countKexinUsers <= 0) {
						intent = new Intent(activity, RssNewsListActivity.class);
					}
				}
			}
			activity.startActivity(intent);
			activity.finish();
		} else {
			Intent queryIntent = new Intent();
			if (PackageUtil.isCysaNoApp(activity)) {
				// Both requests target the same excmn activity and differ only in request code,
				// which records whether local users exist; the activity is left open so it can
				// receive the result.
				if (countKexinUsers > 0) {
					queryIntent.setComponent(new ComponentName("ws.cysano.excmn", "ws.cysano.im.ui.cmn.QueryUserIdActivity"));
					CMTracer.info("LauncherActivity", "The phone install both app!I am cysano and have private data,so must query exCMN's KexinId!");
					activity.startActivityForResult(queryIntent, 65289);
				} else {
					queryIntent.setComponent(new ComponentName("ws.cysano.excmn", "ws.cysano.im.ui.cmn.QueryUserIdActivity"));
					CMTracer.info("LauncherActivity", "The phone install both app!I am cysano and do not have private data,so must query exCMN's KexinId!");
					activity.startActivityForResult(queryIntent, 65290);
				}
			} else {
				if (PackageUtil.isExCmnApp(activity)) {
					if (countKexinUsers > 0) {
						queryIntent = new Intent(activity, WelcomeActivity.class);
						CMTracer.info("LauncherActivity", "The phone install both app!I am exCMN and has private data,work normal!");
						activity.startActivity(queryIntent);
						activity.finish();
					} else {
						// Excmn with no users asks the CysaNo package chosen by getMainPackage,
						// with request code 65287.
						String packageName = PackageUtil.getMainPackage(activity);
						queryIntent.setComponent(new ComponentName(packageName, "ws.cysano.im.ui.cmn.QueryUserIdActivity"));
						CMTracer.info("LauncherActivity", "The phone install both app!I am exCMN and do not have private data,so must query " + packageName + " KexinId!");
						activity.startActivityForResult(queryIntent, 65287);
					}
				} else {
					// Sentry and safetex open WelcomeActivity directly; a build matching none of
					// these checks starts nothing and stays open.
					if (PackageUtil.isSentryApp(activity)) {
						queryIntent = new Intent(activity, WelcomeActivity.class);
						CMTracer.info("LauncherActivity", "The phone install both app!I am sentry and has private data,work normal!");
						activity.startActivity(queryIntent);
						activity.finish();
					} else {
						if (PackageUtil.isSafetexApp(activity)) {
							queryIntent = new Intent(activity, WelcomeActivity.class);
							CMTracer.info("LauncherActivity", "The phone install both app!I am safetex and has private data,work normal!");
							activity.startActivity(queryIntent);
							activity.finish();
						}
					}
				}
			}
		}
	}
}
