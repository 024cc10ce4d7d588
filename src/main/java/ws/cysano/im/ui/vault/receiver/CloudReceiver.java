/*
 * Handles the broadcasts of the cloud-key flow for the safebox screen, choosing its work by intent
 * action. Success on the cookie action starts a key upload; success on the space-URL action stores
 * encodings of the session's encrypted key in FilePaths and notifies the handler; success on the
 * space-URL lookup or the super-password check saves the returned cookie and URL and hands the
 * cookie to CloudKeyParser. Super-password failures become dialogs. secureCookie is shared state,
 * set by the cookie action and read by the later ones.
 */
package ws.cysano.im.ui.vault.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import app.db2.AppPreferences;
import app.db2.SettingDao;

import app.lorrovel.KeyUploadThread;

import app.core2.AppSession;

import app.crypto2.Md5Hasher;

import safebox.ui.SafeboxView;

import app.util.CMTracer;
import app.util.DialogUtils;
import app.util.LoginSupport;

import app.cloud.CloudKeyParser;

import app.config.FilePaths;

public class CloudReceiver extends BroadcastReceiver {
	public Activity activity;
	public SafeboxView callback;

	/**
	 * Dialog codes passed to DialogUtils for the three super-password outcomes handled below.
	 */
	public final int wrongPasswordCode = 7;
	public final int lastAttemptCode = 8;
	public final int lockedOutCode = 9;

	/**
	 * Filled only by a successful cookie action, from the bound-email setting; null until then.
	 */
	public String secureCookie;

	public int leftHours;
	public int leftAttempts;

	public Handler handler;

	public CloudReceiver(Activity context, SafeboxView callback, Handler handler) {
		this.activity = context;
		this.callback = callback;
		this.handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("ws.cysano.im.model.constant.ACTION_SET_SECURE_COOKIE".equals(intent.getAction())) {
			int errCode = intent.getIntExtra("errCode", -1);
			if (errCode == 0) {
				secureCookie = SettingDao.getStringSetting(
						AppPreferences.bindedEmailKey, activity);
				KeyUploadThread keyUploadThread = new KeyUploadThread(activity,
						AppSession.getInstance().region, secureCookie);
				keyUploadThread.start();
			}
		} else if ("ws.cysano.im.model.constant.SET_SPACEURL".equals(intent.getAction())) {

			int errCode = intent.getIntExtra("errCode", -1);
			if (errCode == 0 && AppSession.getInstance().encryptedKey != null) {
				LoginSupport.writeSecureString(activity,
						AppSession.getInstance().signature);

				// The message is built first but sent last, so the handler runs only after the
				// FilePaths fields below are set.
				Message msg1 = handler.obtainMessage();
				msg1.what = 601;
				msg1.obj = AppSession.getInstance().encryptedKey;

				FilePaths.tempFolder = Base64.encodeToString(
						AppSession.getInstance().encryptedKey, Base64.URL_SAFE
								| Base64.NO_WRAP);
				SettingDao.saveSetting(FilePaths.cloudEncryptKeyName,
						FilePaths.tempFolder, activity);
				CMTracer.info("CloudKeyAccessManager", "Cloud Receiver获取cloud aes key");
				Md5Hasher md5 = new Md5Hasher();
				// cacheFolder holds the URL-safe Base64 of the key's MD5 digest, while tempFolder
				// holds the key itself in the same encoding.
				byte[] signatureMD5 = md5.md5(AppSession.getInstance().encryptedKey);
				FilePaths.cacheFolder = Base64.encodeToString(signatureMD5,
						Base64.URL_SAFE | Base64.NO_WRAP);

				FilePaths.cloudUser = secureCookie;
				FilePaths.cloudSpaceUrl = SettingDao
						.getStringSetting(FilePaths.cloudSpaceUrlKey, activity);
				handler.sendMessage(msg1);

			}
		} else if ("ws.cysano.im.model.constant.GET_SPACEURL".equals(intent.getAction())) {
			int errCode = intent.getIntExtra("errCode", -1);
			// The progress dialog closes for every errCode of this action, but only 0 leads to
			// further work.
			if (callback != null) {
				callback.dismissProgressDialog();
			}

			switch (errCode) {
			case 0:
				String mCookie = intent
						.getStringExtra("extra_user_secure_cookie");
				LoginSupport.writeSecureString(context, mCookie);
				String mSpaceUrl = intent
						.getStringExtra("extra_user_space_url");
				if (mSpaceUrl != null) {
					SettingDao.saveSetting(FilePaths.cloudSpaceUrlKey,
							mSpaceUrl, context);
				}
				CloudKeyParser keyParser = new CloudKeyParser(activity,
						handler, secureCookie);
				keyParser.handleCloudKey(mCookie);
			}

		} else if ("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD".equals(intent
				.getAction())) {
			// 处理得到cloudkey信息
			Bundle bundle = new Bundle();
			int errCode = intent.getIntExtra("errCode", -1);
			String mCookie = "";
			switch (errCode) {
			case 0:
				if (callback != null) {
					callback.dismissProgressDialog();
				}

				mCookie = intent
						.getStringExtra("extra_cookie");
				LoginSupport.writeSecureString(context, mCookie);
				AppSession.getInstance().signature = mCookie;
				// Example: a cookie "a.b.c" yields the tags {"a", "b", "c"}.
				AppSession.getInstance().tags = mCookie.split("\\.");
				String mSpaceUrl = intent
						.getStringExtra("extra_user_space_url");
				if (mSpaceUrl != null) {
					SettingDao.saveSetting(FilePaths.cloudSpaceUrlKey,
							mSpaceUrl, context);
				}

				CloudKeyParser keyParser = new CloudKeyParser(activity,
						handler, secureCookie);
				keyParser.handleCloudKey(mCookie);
				break;
			case 80866:
				// The extra is divided by 3600 and rounded up: 5400 gives 2, and a missing extra
				// (-1) gives 0.
				leftHours = (int) Math.ceil(intent.getIntExtra(
						"extra_left_hour", -1) / 3600.0);
				bundle.putInt("leftSuperpasswordLoginHours", leftHours);
				DialogUtils.showSuperPasswordErrorDialog(lockedOutCode,
						activity, bundle);
				break;
			case 80853:
				leftAttempts = intent.getIntExtra(
						"extra_left_time", -1);
				bundle.putInt("superpasswordTryLoginleftTimes", leftAttempts);
				// Three or more attempts left show the wrong-password dialog, one or two show the
				// last-attempt dialog, and zero or a missing extra shows none.
				if (leftAttempts >= 3) {
					DialogUtils.showSuperPasswordErrorDialog(wrongPasswordCode,
							activity, bundle);
				} else if (leftAttempts >= 1) {
					DialogUtils.showSuperPasswordErrorDialog(lastAttemptCode,
							activity, bundle);
				}
				break;
			}
		} else if ("ws.cysano.im.model.constant.ACTION_CLOUD_EXCEPTION_DEAL_ACTION"
				.equals(intent.getAction())) {
			intent.getExtras();
		}
	}

}
