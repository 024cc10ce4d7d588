/*
 * Reports file deletions in three app directories to Analytics2 as error events tagged with the
 * user's public id. A lazily built singleton owns one FileObserver per directory, all created in
 * the constructor. startWatching and stopWatching act on whichever observers exist. Only the
 * hidden directory counts runs of deletions; the other two report only events with a null path.
 */
package app.core3;

import android.os.FileObserver;

import app.analytics.Analytics2;
import app.config.AppPaths;
import app.core2.AppSession;
import app.util.DateUtil;

import ws.cysano.im.ui.KexinApp;

public class PhotoDeleteWatcher {

	public static PhotoDeleteWatcher instance;
	public FileObserver hiddenDirObserver;
	public FileObserver imagesDirObserver;
	public FileObserver cysanoDirObserver;
	public long lastEventTime;
	public int deleteCount;
	/**
	 * Public user id as text; stays null when no session exists at construction.
	 */
	public String userId;

	public PhotoDeleteWatcher() {
		AppSession appSession = AppSession.getInstance();
		if (appSession != null) {
			userId = String.valueOf(appSession.getMyProfile().publicUserId);
		}

		createObservers();
	}

	/**
	 * Creates the instance on first call, reading the user id then; later calls return that same
	 * object.
	 */
	public static PhotoDeleteWatcher getInstance() {
		if (instance == null) {
			instance = new PhotoDeleteWatcher();
		}
		return instance;
	}

	public void createObservers() {

		hiddenDirObserver = new FileObserver(AppPaths.hiddenDirPath,
				FileObserver.DELETE | FileObserver.DELETE_SELF) {

			@Override
			public void onEvent(int event, String path) {
				if (event == FileObserver.DELETE || event == FileObserver.DELETE_SELF) {

					long eventTime = DateUtil.nowMillis();

					// A null path is logged under its own event name and is not counted.
					if (path == null) {
						Analytics2.logEvent(KexinApp.getInstance(), "error", "photo_continuous_delete_hidden_directory_delete", userId, eventTime);
						return;
					}

					// A deletion within 5 s of the previous one extends the run, and a longer gap
					// restarts it at 0; abs covers a clock that steps back. Example: the first
					// event after a gap gives 0, so the 20 threshold is hit on the 21st deletion
					// in a row, each under 5 s apart, and the count then starts over.
					if (Math.abs(eventTime - lastEventTime) < 5 * 1000) {
						deleteCount++;
					} else {
						deleteCount = 0;
					}

					lastEventTime = eventTime;

					if (deleteCount >= 20) {
						Analytics2.logEvent(KexinApp.getInstance(), "error", "photo_continuous_delete", userId, eventTime);
						deleteCount = 0;
					}
				}
			}
		};

		imagesDirObserver = new FileObserver(AppPaths.imagesDirPath,
				FileObserver.DELETE | FileObserver.DELETE_SELF) {

			@Override
			public void onEvent(int event, String path) {
				if (event == FileObserver.DELETE || event == FileObserver.DELETE_SELF) {

					if (path == null) {
						long eventTime = DateUtil.nowMillis();
						Analytics2.logEvent(KexinApp.getInstance(), "error", "photo_continuous_delete_images_directory_delete", userId, eventTime);
						return;
					}
				}
			}
		};

		cysanoDirObserver = new FileObserver(AppPaths.cysanoDirPath,
				FileObserver.DELETE | FileObserver.DELETE_SELF) {

			@Override
			public void onEvent(int event, String path) {
				if (event == FileObserver.DELETE || event == FileObserver.DELETE_SELF) {

					if (path == null) {
						long eventTime = DateUtil.nowMillis();
						Analytics2.logEvent(KexinApp.getInstance(), "error", "photo_continuous_delete_cysano_directory_delete", userId, eventTime);
						return;
					}
				}
			}
		};
	}

	public void startWatching() {
		if (hiddenDirObserver != null) {
			hiddenDirObserver.startWatching();
		}

		if (imagesDirObserver != null) {
			imagesDirObserver.startWatching();
		}

		if (cysanoDirObserver != null) {
			cysanoDirObserver.startWatching();
		}
	}

	public void stopWatching() {
		if (hiddenDirObserver != null) {
			hiddenDirObserver.stopWatching();
		}

		if (imagesDirObserver != null) {
			imagesDirObserver.stopWatching();
		}

		if (cysanoDirObserver != null) {
			cysanoDirObserver.stopWatching();
		}
	}

}
