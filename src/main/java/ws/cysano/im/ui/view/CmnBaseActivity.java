/*
 * Activity base that closes screens opened before the client is ready, launches call screens
 * waiting in the shared AppSession on each resume, and marks the app for a background lock on
 * stop. onResume first handles a pending launch stored in wallpaperSettings, then relaunches an
 * incoming call screen chosen by mActivityState. Every instance is added to ActivityFinisher in
 * onCreate and removed in onDestroy.
 */
package ws.cysano.im.ui.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.core2.ActivityFinisher;
import app.core2.AppSession;
import app.core3.ScreenLockManager;
import app.db2.KexinUserDao;
import app.util.AppStateUtil;
import app.util.CMTracer;
import app.util.PackageUtil;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.call.CallMsgManage;
import ws.cysano.im.ui.call.ReceiveCallActivity;
import ws.cysano.im.ui.call.RemoteAnswerCallActivity;
import ws.cysano.im.ui.telvivex.PrivateReceiveCallActivity;

public class CmnBaseActivity extends Activity {
	public static String TAG = "BaseActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CMTracer.info("#### UI SWITCH #### onCreate", getLocalClassName() + "," + getPackageName());

		String className = getLocalClassName();

		// Before the client is ready, any screen but WelcomeActivity finishes unless the package
		// is ex-only and has no users; for example, ex-only with 0 users stays open, while a
		// package that is not ex-only always closes.
		if (!KexinApp.clientReady) {
			if (!className.contains("WelcomeActivity")) {
				int exUserCount = KexinUserDao.countKexinUsers(this);
				if (!PackageUtil.isExCmnOnly(this) || exUserCount > 0) {
					CMTracer.info("finished cause no initialization!", className);
					finish();
				}
			}
		}
		else{
		    AppSession appSession = AppSession.getInstance();
		    // Enabling sync here also suppresses the return-from-background lock in
		    // BaseMapActivity.onResume.
		    if(appSession.isLoaded){
	            appSession.isSyncEnabled = true;
		    }
		}

		ActivityFinisher.getInstance().add(this);
	}

	@Override
	public void onDestroy() {

		CMTracer.info("#### UI SWITCH #### onDestroy", this.getLocalClassName() + "," + this.getPackageName());
		ActivityFinisher.getInstance().remove(this);

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		CMTracer.info("#### UI SWITCH #### onPause", this.getLocalClassName() + "," + this.getPackageName());
	}

	@Override
	public void onResume() {
		super.onResume();

		CMTracer.info("#### UI SWITCH #### onResume ", this.getLocalClassName() + "," + this.getPackageName());

		checkPendingLaunch();

		AppSession appSession = AppSession.getInstance();
		// 0 means no pending call; values other than 1 and 2 are also ignored.
		if (appSession.getImageCache().mActivityState != 0) {
			// 1: incoming call, 2: incoming private number call
			if (1 == appSession.getImageCache().mActivityState) {
				Intent callIntent = new Intent(this, ReceiveCallActivity.class);
				Friend friendName = appSession.selectedFriend;
				if (null == friendName) {
					CMTracer.info("CmnBaseActivity", "KexinData.getInstance().callFriend is null");
					// Without a selected friend, the call screen is not started.
					return;
				}
				friendName.printInfo();
				callIntent.putExtra("friend", friendName);
				// The notification extra carries isEncrypted here, where BaseMapActivity always
				// passes true.
				callIntent.putExtra("notification", appSession.isEncrypted);
				callIntent.putExtra("callLog", appSession.currentMessage);
				callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
						| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

				startActivity(callIntent);
			} else if (2 == appSession.getImageCache().mActivityState) {
				Intent callIntent = new Intent(this, PrivateReceiveCallActivity.class);
				callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
						| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				callIntent.putExtra("launchState", appSession.lastMessageText);

				startActivity(callIntent);
			}
		}
	}

	/**
	 * Reads the pending launch from wallpaperSettings: type 6 registers the remote call invite
	 * before opening the answer screen, and type 252 opens the private call screen; both clear the
	 * settings so a later resume does not relaunch, and both finish this screen.
	 */
	public final void checkPendingLaunch() {
		if (AppSession.getInstance().wallpaperSettings != null) {
			String msg_type = AppSession.getInstance().wallpaperSettings.msgType;
			String kexinId = AppSession.getInstance().wallpaperSettings.kexinId;
			String meta = AppSession.getInstance().wallpaperSettings.meta;

			if (msg_type != null) {
				if (msg_type.equals("6")) {
					CallMsgManage.getInstance().remoreCallInvite(meta);
					Intent callIntent = new Intent(this, RemoteAnswerCallActivity.class);
					callIntent.putExtra("msgType", msg_type);
					callIntent.putExtra("kexinId", kexinId);
					callIntent.putExtra("meta", meta);
					callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(callIntent);
					AppSession.getInstance().wallpaperSettings = null;
					finish();
				} else if (msg_type.equals("252")) {
					Intent callIntent = new Intent(this, PrivateReceiveCallActivity.class);
					callIntent.putExtra("launchState", "pushCall");
					callIntent.putExtra("meta", meta);
					startActivity(callIntent);
					AppSession.getInstance().wallpaperSettings = null;
					finish();
				}
			}

			// isActive is set whenever settings are present, whatever the type, and
			// BaseMapActivity's timer and its lockInProgress path do not lock while it is true.
			// Other types leave wallpaperSettings set, so this runs again on each resume.
			AppSession.getInstance().isActive = true;
		}
	}

	/**
	 * Empty and without super, so nothing, not even view state, is saved for recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onStart() {
		super.onStart();

		CMTracer.info("#### UI SWITCH #### onStart", this.getLocalClassName() + "," + this.getPackageName());
	}

	@Override
	public void onStop() {
		super.onStop();

		CMTracer.info("#### UI SWITCH #### onStop", this.getLocalClassName() + "," + this.getPackageName());

		if (AppStateUtil.isAppRunning(this, TAG)) {
			// Unlike BaseMapActivity.onStop, this sets the flag only when
			// ScreenLockManager.lockInBackground is on.
			if (ScreenLockManager.lockInBackground) {
				ScreenLockManager.lockInProgress = true;
			}
		}
	}
}
