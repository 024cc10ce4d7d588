/*
 * Collects a super password and either hands it to SetupEmailActivity for first-time setup or,
 * when the "from" extra is "modifypwd", changes it on the server. The change path makes sure the
 * client is connected, gets a secure cookie from local storage or from the server, and builds a
 * ChangeSuperPasswordCmd in doChangeSuperPassword. That method re-wraps the stored session key, or
 * writes a new keys.txt, before sending. Results come back as broadcasts to resultReceiver and as
 * connect messages to handler, both registered only between onResume and onPause. The steps share
 * the activity fields (secureCookie, encryptedKeyV/W, keysWritten, connectPending) and fields of
 * the AppSession singleton.
 */
package ws.cysano.im.ui.my_account;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import app.storage.CloudFileReader;

import app.config.AppPaths;
import app.config.AppRuntime;
import app.config.FilePaths;

import app.core2.AppSession;

import app.crypto.AesCipher;
import app.crypto.KeyedAesCipher;

import guide.PreferenceKeys;
import app.db2.SettingDao;
import guide.UserInfoStore;

import app.dialog2.MessageDialog;

import app.crypto2.LocalKeyChain;

import crypto.AESKeyManager;

import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;

import app.superpassword.SuperPasswordUtils;

import app.lorrovel.KeyUploadThread;

import app.util.CMTracer;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.LoginSupport;
import app.util.PackageUtil;
import app.util.PhoneUtils;
import app.util.SoftKeyboardUtil;
import app.util.StringHelper;
import app.util.ToastUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ChangeSuperPasswordCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * The dialog codes below are switch labels in showAlertDialog. Codes 7 and 8 (connection failures)
 * are used only as literals.
 */
public class SuperPasswordInputAlertContentActivity extends BaseActivity implements View.OnClickListener {

	public EditText passwordInput;
	public TextView hintView;
	public IClientInstance clientInstance;
	public Jucore jucore;
	public LoadingDialog progressDialog;
	/**
	 * Set when a confirm press had to start a connection first. The handler clears it on the first
	 * successful connect indication and then runs doChangeSuperPassword, so the change is sent
	 * once.
	 */
	public boolean connectPending;
	public String accountHash;
	/**
	 * Dot-separated cookie read from local secure storage or taken from a GET_SPACEURL broadcast.
	 * Null means no cookie is stored, which triggers a getSpaceUrl request and skips all key work
	 * in doChangeSuperPassword.
	 */
	public String secureCookie;
	/**
	 * URL-safe Base64 wrappings of the session key, filled by writeKeysFile or
	 * encryptWithExistingKeys. They become the last two segments of the new cookie.
	 */
	public String encryptedKeyV;
	public String encryptedKeyW;
	/**
	 * Whole hours of lockout, shown by the dialogCodeLockedHours dialog.
	 */
	public int leftHours;
	public int leftTime;
	/**
	 * Counts failed connects for the life of the activity. The third failure switches from the
	 * retry dialog to the final one.
	 */
	public int connectFailCount = 0;
	public String fromAction;
	public AppSession appState;
	/**
	 * True once writeKeysFile has run. It makes a successful MODIFY_SUPERPASSWORD result go
	 * through setupSpaceUrl before finishing.
	 */
	public boolean keysWritten = false;
	public final int dialogCodeEmptyPassword = 0;
	public final int dialogCodeWrongPasswordRetry = 4;
	public final int  dialogCodeWrongPassword = 5;
	public final int dialogCodeTimeLeft = 2;
	public final int dialogCodeLockedHours = 3;

	/**
	 * Handles the three actions registered in registerResultReceiver. MODIFY_SUPERPASSWORD is the
	 * answer to ChangeSuperPassword, GET_SPACEURL answers getSpaceUrl from onClick, and
	 * SET_SPACEURL answers setSpaceUrl from setupSpaceUrl.
	 */
	public BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			//修改副密码
			if("ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD".equals(action)) {
				if(progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				int errCode = intent.getIntExtra("errCode", -1);
				// The new cookie was put into session.signature by doChangeSuperPassword. It is
				// stored locally only after the server accepts it.
				if(errCode == 0){/// 成功
					//write IM signature to local secure file storage
					LoginSupport.writeSecureString(SuperPasswordInputAlertContentActivity.this,
							AppSession.getInstance().signature);
					// A freshly written keys file must reach the cloud first, so finishing waits
					// for a successful SET_SPACEURL broadcast.
					if(keysWritten) {
						setupSpaceUrl(context);
						return;
					}
					// The upload thread is started after finishWithSuccess. finish() does not stop
					// it, and it receives the token that doChangeSuperPassword stored in
					// session.region.
					finishWithSuccess();
					accountHash = SettingDao.getStringSetting(
							PreferenceKeys.bindedEmailKey, SuperPasswordInputAlertContentActivity.this);
					new KeyUploadThread(SuperPasswordInputAlertContentActivity.this,
							AppSession.getInstance().region, accountHash).start();
				}else if(errCode == 80853){
					// leftTime 3 or more shows the retry dialog. Any lower value, including the -1
					// default, shows the plain wrong-password dialog. Either way the
					// dialogCodeTimeLeft toast follows.
					leftTime = intent.getIntExtra("extra_left_time", -1);
					if(leftTime >=3 ){
						showAlertDialog(dialogCodeWrongPasswordRetry);
					}else if(leftTime >=1){
						showAlertDialog(dialogCodeWrongPassword);
					} else{
						showAlertDialog(dialogCodeWrongPassword);
					}
					showAlertDialog(dialogCodeTimeLeft);
				}else if(errCode == 80865){
					int leftSeconds = intent.getIntExtra("extra_left_hour", -1);
					// The extra is divided as seconds and rounded up. For example, 5400 gives 1.5,
					// which becomes 2 hours, and 3600 gives 1. The -1 default rounds to 0.
					leftHours = (int) Math.ceil((double)leftSeconds / 3600);
					showAlertDialog(dialogCodeLockedHours);
				}
			}else if("ws.cysano.im.model.constant.SET_SPACEURL".equals(action)){
				if(progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				int errCode = intent.getIntExtra("errCode", -1);
				// Only success finishes. On any other code the progress dialog is gone and the
				// activity stays open.
				if (errCode == 0) {

					finishWithSuccess();

				}
			}else if("ws.cysano.im.model.constant.GET_SPACEURL".equals(action)) {
				int errCode = intent.getIntExtra("errCode", -1);
				// The change goes on from here, so the progress dialog shown in onClick stays up.
				// A failed errCode does nothing further.
				if (errCode == 0) {/// 成功
					secureCookie = intent.getStringExtra("extra_user_secure_cookie");
					String spaceUrl = intent.getStringExtra("extra_user_space_url");
					if(spaceUrl != null) {
						SettingDao.saveSetting(FilePaths.cloudSpaceUrlKey, spaceUrl, context);
					}
					LoginSupport.writeSecureString(SuperPasswordInputAlertContentActivity.this, secureCookie);
					doChangeSuperPassword();
				}
			}
		}
	};

	/**
	 * Uses the stored cloud root URL or asks the S3 storage instance to create one from
	 * accountHash. If both are empty it shows a toast and returns, leaving the activity open.
	 * Otherwise it saves the URL, sends setSpaceUrl (answered by SET_SPACEURL) and uploads
	 * keys.txt on a background thread.
	 */
	private void setupSpaceUrl(Context context){
		String spaceUrl = SettingDao.getStringSetting(FilePaths.cloudSpaceUrlKey, context);
		if(StringHelper.isNullOrEmpty(spaceUrl)) {
			spaceUrl = Jucore.getInstance().getS3StorageInstance().CreateStorageSpaceRootUrl(accountHash);
		}
		if(StringHelper.isNullOrEmpty(spaceUrl)) {
			ToastUtil.showToast(this, "获取 spaceUrl失败");
			return;
		}
		SettingDao.saveSetting(FilePaths.cloudSpaceUrlKey, spaceUrl, context);

		// Triple MD5 of AppSession.lastErrorMessage, the same value doChangeSuperPassword sends as
		// passwordToken.
		String b = clientInstance.MD5Digest(clientInstance.MD5Digest(
				clientInstance.MD5Digest(AppSession.lastErrorMessage)));
		String emailHash = clientInstance.MD5Digest(accountHash);
		try {
			// UTF-8 is always supported, but URLEncoder.encode with a charset name still forces
			// the checked exception to be caught.
			b = URLEncoder.encode(b,"utf-8");
			Jucore.getInstance().getClientInstance().setSpaceUrl(0, 14, emailHash, b,spaceUrl,0);
			new Thread(new Runnable() {
				@Override
				public void run() {
					String keyFileFullPath = AppPaths.keyDir + "keys.txt";
					new AESKeyManager().generateKey256();
					String spaceUrl = SettingDao.getStringSetting(FilePaths.cloudSpaceUrlKey, SuperPasswordInputAlertContentActivity.this);
					// try the upload up to three times
					for(int i=0;i<3;i++) {
						if(Jucore.getInstance().getS3StorageInstance().UploadSmallFileToCloud (
								keyFileFullPath,"keys.txt", null, null,  null,"text/plain",
								accountHash, spaceUrl).completed) {
							break;
						}
					}
					SettingDao.saveBooleanSetting("uploadCloud", true, SuperPasswordInputAlertContentActivity.this);
				}
			}).start();

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the app is not initialised, no layout or fields are set up, so the view and client
		// fields stay null.
		if(!super.isAppInitialized()) {
			return;
		}
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceIdsGroupG.superPasswordInputAlertContent);
		findViewById(ResourceIds2.confirmButton).setOnClickListener(this);
		findViewById(ResourceIds2.cancelButton).setOnClickListener(this);
		setTitleText(getString(ResourceIds3.superPasswordTitle));

		initViews();
		initState();
	}

	private void initViews() {
		passwordInput = (EditText) findViewById(ResourceIds2.passwordEdit);
		hintView = (TextView) findViewById(ResourceIds2.hintText);
		hintView.setText(ResourceIds3.superPasswordInputHint);
		findViewById(ResourceIds2.confirmButton).setVisibility(View.VISIBLE);
	}

	private void initState() {
		Intent intent = getIntent();
		fromAction = intent.getStringExtra("from");
		// The progress dialog exists only on the modifypwd path. Methods used by both paths check
		// it for null.
		if("modifypwd".equals(fromAction)){
			progressDialog = new LoadingDialog(this);
			progressDialog.setCancelable(true);
		}
		KexinApp application = (KexinApp) getApplication();
		appState = AppSession.getInstance();
		jucore = Jucore.getInstance();
		clientInstance = jucore.getClientInstance();
		// accountHash is the bound email setting. Its MD5 is sent as emailMd5, and it is part of
		// the fallback key string.
		accountHash = SettingDao.getStringSetting(PreferenceKeys.bindedEmailKey, this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == ResourceIds2.cancelButton) {//cancel
			SoftKeyboardUtil.hideKeyboard(this);
			finish();
		}else if(id == ResourceIds2.confirmButton){
			// With no network the press is ignored without any message.
			if(!FileUtils.isNetworkAvailable(this)) {
				return;
			}
			String password = passwordInput.getText().toString();
			if(StringHelper.isNullOrEmpty(password)) {
				showAlertDialog(dialogCodeEmptyPassword);
				return;
			}
			String actionForm = this.fromAction;
			if("modifypwd".equals(actionForm)){
				// 修改超级密码
				AppSession session = AppSession.getInstance();
				// The password is held in session.countryCode. doChangeSuperPassword encrypts it
				// into cmd.gpsHint.
				session.countryCode = password;
				secureCookie = LoginSupport.readSecureString(this);
				// When disconnected, the change is deferred to the handler's connect indication.
				// When connected, a known cookie lets the change go straight out. Otherwise
				// getSpaceUrl fetches the cookie, and the GET_SPACEURL broadcast continues the
				// change.
				if (AppSession.getInstance().isDisconnected()) {
					progressDialog.show();
					connectPending = true;
					pingAndConnectLong();
				} else {
					progressDialog.show();
					if (secureCookie != null) {
						doChangeSuperPassword();
					}else {
						String emailHash = clientInstance.MD5Digest(accountHash);
						String b = clientInstance.MD5Digest(session.title);
						clientInstance.getSpaceUrl(0, 15, emailHash, b,0);
					}
				}
			}else{//find superpassword, first time
				// The first-time path only stores the password and waits for SetupEmailActivity
				// under request code 1, handled in onActivityResult.
				AppSession.getInstance().countryCode = password;
				Intent intent = new Intent();
				intent.setClass(this, SetupEmailActivity.class);
				this.startActivityForResult(intent, 1);
			}
		}
	}

	/**
	 * Retry action of dialog 7. userStatus is 3 while pinging, 1 once Connect is issued and 0 on
	 * error -1 or -2. Other error codes leave the progress dialog showing with no dialog.
	 */
	private void pingAndConnect() {// ping server
		progressDialog.show();
		AppSession.getInstance().userStatus = 3;
		PingRespond pingRespond = clientInstance.Ping(10000);
		if(pingRespond.errorCode == 0){
			clientInstance.Connect(pingRespond.bestServerPing, pingRespond.nPort);
			AppSession.getInstance().userStatus = 1;
		}else if(pingRespond.errorCode == - 1 || pingRespond.errorCode == -2){
			AppSession.getInstance().userStatus = 0;
			onConnectFailed();
		}
	}

	/**
	 * Example: failures 1 and 2 show dialog 7, whose button retries through pingAndConnect.
	 * Failure 3 and later set userStatus to 4 and show dialog 8, which has no retry.
	 */
	private void onConnectFailed() {
		if(isFinishing()){
			return;
		}
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		connectFailCount += 1;
		if(connectFailCount > 2){
			AppSession.getInstance().userStatus = 4;
			showAlertDialog(8);
		}else{
			showAlertDialog(7);
		}
	}

	/**
	 * Registers receiver and client callback each time the activity resumes. The vault build takes
	 * a different callback class, but both deliver to the same handler.
	 */
	@Override
	public void onResume() {
		super.onResume();
		registerResultReceiver();
		if(PackageUtil.isVaultApp(this)) {
			MyVaultClientInstCallback myInstCallback = new MyVaultClientInstCallback(this);
			myInstCallback.registHandler(handler);
			jucore.registInstCallback(myInstCallback);
		} else {
			MyClientInstCallback myInstCallback = new MyClientInstCallback(this);
			myInstCallback.registHandler(handler);
			jucore.registInstCallback(myInstCallback);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// While paused, neither broadcasts nor connect indications reach this activity, and any
		// waiting progress dialog is dismissed.
		jucore.unRegistInstCallback();
		unregisterReceiver(resultReceiver);
		cancelPendingWaits();
	}

	public final void registerResultReceiver() {
		IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.SET_SPACEURL");
		intentFilter.addAction("ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD");
		intentFilter.addAction("ws.cysano.im.model.constant.GET_SPACEURL");
		PhoneUtils.registerNotExportedReceiver(this, resultReceiver, intentFilter);
	}

	/**
	 * what 100000 carries a ClientConnectedIndication. Only result 0 with connectPending set
	 * resumes the change, so a failed connect leaves the progress dialog until message 1 or
	 * onPause. Message 1 cancels waits.
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 100000:
					Bundle data = msg.getData();
					ClientConnectedIndication connect = (ClientConnectedIndication)data.getSerializable("connect");
					if(connect.result == 0){
						if(connectPending) {
							connectPending = false;
							doChangeSuperPassword();
						}
					}
					break;
				case 1:
					cancelPendingWaits();
					break;
			}
		};
	 };

	/**
	 * Differs from pingAndConnect in its timeout argument. It also does not show the progress
	 * dialog (onClick already did), sets userStatus 1 before Connect, and does not set status 0 on
	 * failure.
	 */
	private void pingAndConnectLong() {// ping server
		AppSession.getInstance().userStatus = 3;
		PingRespond pingRespond = clientInstance.Ping(12000);
		if(pingRespond.errorCode == 0){
			AppSession.getInstance().userStatus = 1;
			clientInstance.Connect(pingRespond.bestServerPing, pingRespond.nPort);
		}else if(pingRespond.errorCode == - 1 || pingRespond.errorCode == -2){
			onConnectFailed();
		}
	}

	private void cancelPendingWaits() {
		if(handler != null && handler.hasMessages(1)) {
			handler.removeMessages(1);
	   	}
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Used for a version1 cookie with three segments. A new 128-bit key and a random 16-character
	 * iv (kept as session.sessionId) are made, and the key is wrapped twice for the cookie. V uses
	 * a PBKDF2 key from the double MD5 of lastErrorMessage with iv+primaryKey. W uses one from the
	 * fallback key with iv+secondaryKey.
	 */
	public final void writeKeysFile(AppSession session, ChangeSuperPasswordCmd cmd,
			LocalKeyChain keyChain) {
		AESKeyManager aesKeyManager = new AESKeyManager();
		byte[] aesKey128 = aesKeyManager.generateKey128();
		String iv = StringHelper.randomString(16);
		session.sessionId = iv;
		String b = clientInstance.MD5Digest(clientInstance.MD5Digest(
				AppSession.lastErrorMessage));
		byte[] aesKeyBytes = keyChain.pbkdf2Bytes(b, (iv+session.primaryKey).getBytes(),
				session.primaryPort, 256);
		AesCipher aesCipher = new AesCipher();
		encryptedKeyV = Base64.encodeToString(aesCipher.encryptAesWithIv(aesKey128, aesKeyBytes), Base64.NO_WRAP | Base64.URL_SAFE);

		// Example: accountHash "h", latitude "31", longitude "121", email "e", phone "p" give
		// "h_31_121_e_p", whose MD5 becomes session.fallbackKey.
		String subfix = accountHash + "_" + cmd.latitude
				+ "_" + cmd.longitude + "_" + session.email
				+ "_" + session.phoneNumber;
		String fallbackKey = clientInstance.MD5Digest(subfix);
		session.fallbackKey = fallbackKey;
		byte[] fallbackKeyBytes = keyChain.pbkdf2Bytes(fallbackKey, (iv+session.secondaryKey).getBytes(),
				session.secondaryPort, 256);
		aesCipher = new AesCipher();
		encryptedKeyW = Base64.encodeToString(aesCipher.encryptAesWithIv(aesKey128, fallbackKeyBytes), Base64.NO_WRAP | Base64.URL_SAFE);

		// A further 256-bit key is encrypted under a key derived from the Base64 of the 128-bit
		// key and written as keys.txt. setupSpaceUrl later uploads this file.
		byte[] aesKey256 = aesKeyManager.generateKey256();
		//encrypt keysFile content with a key derived from aesKey128
		String aesKey128Base64 = Base64.encodeToString(aesKey128, Base64.NO_WRAP);
		byte[] keysFileKey = keyChain.pbkdf2Bytes(aesKey128Base64, (iv+session.tertiaryKey).getBytes(),
				session.tertiaryPort, 256);
		aesCipher = new AesCipher();
		String keysContent = Base64.encodeToString(aesCipher.encryptAes(aesKey256, keysFileKey), Base64.NO_WRAP);
		CloudFileReader cloudReader = new CloudFileReader();
		try {
			cloudReader.writeFile(AppPaths.keyDir, "keys.txt", keysContent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Set even when the write threw, so the success path still tries the upload.
		keysWritten = true;
	}

	/**
	 * Re-wraps the session key already recovered by decryptKeys, using the stored sessionId
	 * instead of a new iv. It derives keys the same way as writeKeysFile and writes no file.
	 */
	public final void encryptWithExistingKeys(AppSession session, ChangeSuperPasswordCmd cmd, LocalKeyChain keyChain) {
		String b = clientInstance.MD5Digest(clientInstance.MD5Digest(
				AppSession.lastErrorMessage));
		byte[] aesKeyBytes = keyChain.pbkdf2Bytes(b, (session.sessionId+session.primaryKey).getBytes(),
				session.primaryPort, 256);
		AesCipher aesCipher = new AesCipher();
		encryptedKeyV = Base64.encodeToString(
				aesCipher.encryptAesWithIv(session.sessionKey, aesKeyBytes), Base64.NO_WRAP | Base64.URL_SAFE);

		String subfix = accountHash + "_" + cmd.latitude
				+ "_" + cmd.longitude + "_" + session.email
				+ "_" + session.phoneNumber;
		String fallbackKey = clientInstance.MD5Digest(subfix);
		session.fallbackKey = fallbackKey;
		byte[] fallbackKeyBytes = keyChain.pbkdf2Bytes(fallbackKey,
				(session.sessionId+session.secondaryKey).getBytes(), session.secondaryPort, 256);
		aesCipher = new AesCipher();
		encryptedKeyW = Base64.encodeToString(
				aesCipher.encryptAesWithIv(session.sessionKey, fallbackKeyBytes), Base64.NO_WRAP | Base64.URL_SAFE);
	}

	/**
	 * Reads the iv and the wrapped key from the cookie segments at AppRuntime.statusFailed and
	 * statusDone. It derives the unwrap key from the double MD5 of session.language with
	 * iv+primaryKey. On success it stores the session key in the session.
	 */
	private boolean decryptKeys(AppSession session, String[] keys, LocalKeyChain keyChain) {
		String iv = keys[AppRuntime.statusFailed];
		session.sessionId = iv;
		String b = clientInstance.MD5Digest(clientInstance.MD5Digest(
				session.language));

		byte[] aesKeyBytes = keyChain.pbkdf2Bytes(b, (iv+session.primaryKey).getBytes(),
				session.primaryPort, 256);
		byte[] ivAndSessionKeyBytes = Base64.decode(keys[AppRuntime.statusDone], Base64.NO_WRAP | Base64.URL_SAFE);
		AesCipher aesCipher = new AesCipher();
		byte[] sessionKey = aesCipher.decryptAes(ivAndSessionKeyBytes, aesKeyBytes);
		if(sessionKey == null){
			// The stored key does not open under the password: the change stops, as a fresh key in
			// the new cookie would lose the data under the stored one.
			cancelPendingWaits();
			showAlertDialog(dialogCodeWrongPassword);
			return false;
		}
		session.sessionKey = sessionKey;
		return true;
	}

	/**
	 * Builds a one-element JSON array whose q is the double MD5 of session.email and whose a is
	 * the double MD5 of session.phoneNumber. It returns null if building throws, and the result is
	 * sent as cmd.secureQAs.
	 */
	private String buildSecureQAs() {
		AppSession session = AppSession.getInstance();
		try {
			JSONObject qa = new JSONObject();
			qa.put("q", clientInstance.MD5Digest(
					clientInstance.MD5Digest(session.email)));
			qa.put("a", clientInstance.MD5Digest(
					clientInstance.MD5Digest(session.phoneNumber)));
			List qas = new ArrayList();
			qas.add(qa);
			JSONArray jsonArray = new JSONArray();
			jsonArray.addAll(qas);
			return jsonArray.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Fills the command, prepares key material according to the cookie version and sends
	 * ChangeSuperPassword. The reply arrives as a MODIFY_SUPERPASSWORD broadcast. The token is
	 * also stored as session.region for KeyUploadThread.
	 */
	public final void doChangeSuperPassword(){
		KexinApp application = (KexinApp) this.getApplication();
		AppSession session = AppSession.getInstance();
		ChangeSuperPasswordCmd cmd = new ChangeSuperPasswordCmd();
		String token = clientInstance.MD5Digest(clientInstance.MD5Digest(
				clientInstance.MD5Digest(AppSession.lastErrorMessage)));
		String b = clientInstance.MD5Digest(clientInstance.MD5Digest(
				AppSession.lastErrorMessage));
		cmd.deviceId = clientInstance.GetDeviceID(null, 0);
		cmd.userId = clientInstance.GetUserID();
		cmd.token= clientInstance.GetLoginToken();
		cmd.emailMd5 = clientInstance.MD5Digest(accountHash);
		cmd.oldPasswordToken = clientInstance.MD5Digest(session.title);
		// Casting to long truncates, so a latitude of 31.9 is sent as "31". The same strings feed
		// the fallback key.
		cmd.latitude = String.valueOf((long)application.lastLatitude);
		cmd.longitude = String.valueOf((long)application.lastLongitude);
		cmd.radius = 1;
		//AES encrypt
		byte[] gpsHintBytes = new AesCipher().encryptAesWithIv(session.countryCode.getBytes(),
				KexinApp.keyBytes);
		cmd.gpsHint = Base64.encodeToString(gpsHintBytes, Base64.NO_WRAP | Base64.URL_SAFE);
		AppSession.getInstance().region = token;

		if(secureCookie != null){
			// The version and algver segments are picked by the AppRuntime index constants.
			// version2, and version1 with six segments, re-wrap the stored key. version1 with
			// three segments creates new keys. Any other shape skips key work and keeps the
			// current encryptedKeyV/W.
			String[] cookieStrings = secureCookie.split("\\.");
			String version = cookieStrings[AppRuntime.currentState];
			String algver = cookieStrings[AppRuntime.statusBusy];
			LocalKeyChain localKeyChain = new LocalKeyChain();
			if("version2".equals(version)){
				if(!decryptKeys(session, cookieStrings, localKeyChain)){
					return;
				}
				encryptWithExistingKeys(session, cmd, localKeyChain);
			}else if("version1".equals(version)){
				if(cookieStrings.length == 3){	//生成新key文件，并且生成sessionKey(16 bytes key)
					writeKeysFile(session, cmd, localKeyChain);
				}else if(cookieStrings.length == 6){ //重新加密sessionKey
					if(!decryptKeys(session, cookieStrings, localKeyChain)){
						return;
					}
					encryptWithExistingKeys(session, cmd, localKeyChain);
				}
			}
		}

		try {
			// The new cookie has seven dot-separated segments, always marked version2. URL-safe
			// Base64 never produces '.', so a later split stays aligned with these positions.
			String newSecureCookie = "version2.200." + Base64.encodeToString(
					new AesCipher().encryptAesWithIv(b.getBytes(),
					KexinApp.keyBytes), Base64.NO_WRAP | Base64.URL_SAFE) +
					".algver1." + session.sessionId + "." +
					encryptedKeyV + "." + encryptedKeyW;
			cmd.secureCookie = newSecureCookie;
			CMTracer.info("SuperPasswordInputAlertContentActivity",
					"change superpassword new secureCookie created");
			//update secIM signature
			session.signature = newSecureCookie;
		} catch (Exception e) {
			e.printStackTrace();
		}

		cmd.passwordToken = token;
		cmd.secureQAs = buildSecureQAs();
		clientInstance.ChangeSuperPassword(0, 7, cmd, 0);
	}

/**
 * Shows the dialog or toast for a code. Codes not listed show nothing.
 */
public void showAlertDialog(int code ) {
	switch (code) {
		case dialogCodeEmptyPassword:
		{
			MessageDialog messageDialog = new MessageDialog(this);
			messageDialog.setTitle(ResourceIds3.alertTitle);
			messageDialog.showMessage(ResourceIds3.emptyPasswordMessage);
			messageDialog.setExtraButton(ResourceIds3.okText, null);
			messageDialog.show();
			break;
		}
		case dialogCodeTimeLeft: //dialogCodeTimeLeft
		{
			ToastUtil.showToast(this, "password verify fail");
			break;
		}
		case dialogCodeLockedHours: //dialogCodeLockedHours
		{
			MessageDialog messageDialog = new MessageDialog(this);
			messageDialog.setTitle(ResourceIds3.lockedTitle);
			String content = this.getString(ResourceIds3.lockedHoursMessage, "" + leftHours);
			messageDialog.showMessageText(content);
			messageDialog.setExtraButton(ResourceIds3.lockedConfirmText, null);
			messageDialog.show();
			break;
		}
		case dialogCodeWrongPasswordRetry: //dialogCodeWrongPasswordRetry
		{
			MessageDialog messageDialog = new MessageDialog(this);
			if(SuperPasswordUtils.isSuperPasswordProcessActive()){
				messageDialog.setTitle(ResourceIds3.wrongPasswordProcessTitle);
			}else {
				messageDialog.setTitle(ResourceIds3.wrongPasswordTitle);
			}

			messageDialog.showMessage(ResourceIds3.wrongPasswordMessage);
			messageDialog.setExtraButton(ResourceIds3.okText, null);
			messageDialog.show();
			break;
		}
		case dialogCodeWrongPassword: //dialogCodeWrongPassword
		{
			MessageDialog messageDialog = new MessageDialog(this);
			messageDialog.setTitle(ResourceIds3.alertTitle);
			messageDialog.showMessage(ResourceIds3.wrongPasswordMessage);
			messageDialog.setExtraButton(ResourceIds3.okText, null);
			messageDialog.show();
			break;
		}
		case 7:
		{
			MessageDialog messageDialog = new MessageDialog(this);
			messageDialog.setTitle(ResourceIds3.connectFailTitle);
			messageDialog.showMessage(ResourceIds3.connectFailRetryMessage);
			messageDialog.setExtraButton(ResourceIds3.okText, new View.OnClickListener() {

		        @Override
		        public void onClick(View view) {
		        	pingAndConnect();
		        }
			 });
			messageDialog.show();
			break;
		}
		case 8:
		{
			MessageDialog messageDialog = new MessageDialog(this);
			messageDialog.setTitle(ResourceIds3.connectFailTitle);
		 	messageDialog.showMessage(ResourceIds3.connectFailMessage);
		 	messageDialog.setCancelButton(ResourceIds3.okText, null);
			messageDialog.setConfirmButton(ResourceIds3.confirmText, null);
			messageDialog.show();
			break;
		}
	}
}

	/**
	 * Decrypts the stored main encryption key with session.title and re-encrypts it with the
	 * double MD5 of lastErrorMessage, then saves it. It shows the success screen only when
	 * notifications are on, returns RESULT_OK and clears temp files before finishing.
	 */
	public final void finishWithSuccess() {

		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		KeyedAesCipher aesCipher = new KeyedAesCipher();
		String userInfo = UserInfoStore.getMainEncryptKeyRow(this);
		byte[] decryptSuperPwdToken = aesCipher.decryptBase64Text(
				AppSession.getInstance().title, userInfo);
		AppSession session = AppSession.getInstance();
		String b = clientInstance.MD5Digest(clientInstance.MD5Digest(
				AppSession.lastErrorMessage));

		String superPassword = aesCipher.encryptBase64Text(b, decryptSuperPwdToken);
		UserInfoStore.updateMainEncryptKey(this, superPassword);
		if(session.isNotificationOn)
			startActivity(new Intent(this, SetSuperPasswordSuccessActivity.class));
		setResult(RESULT_OK);
		FileUtils.clearTempFiles(this);
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from SetupEmailActivity closes this screen and passes its data up. Any
		// other result keeps it open.
		if(requestCode == 1 && resultCode == RESULT_OK){
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
