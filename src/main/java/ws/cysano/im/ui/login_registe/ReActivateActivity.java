/*
 * Lets a user re-activate this device by typing an activation code on an on-screen number keypad.
 * A tap on the reactivate button checks the code against the locally stored record of the current
 * user. If it matches, the activity pings the coordination server when disconnected, or goes
 * straight to registering the device. Client callbacks, registered in onResume, post messages to
 * the handler, which moves the flow forward: connection, then register response, then activation
 * response. On success it updates the profile, initialises the database modules, logs in and opens
 * MainActivity. Each wrong code raises failCount, and from the fourth failure on a growing lockout
 * countdown starts.
 */
package ws.cysano.im.ui.login_registe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import app.db2.PrivateHistoryTable;
import app.db2.CallPlanDao;
import app.db2.CircleMemberDao;
import app.db2.CircleDao;
import app.db2.FriendControlMsgTable;
import app.db2.FriendDao;
import app.db2.InviteFriendDao;
import app.db2.MatchedFriendDao;

import app.core2.ActivityStack;
import app.core2.AppSession;

import java.util.Map;

import app.dialog2.MessageDialog;

import app.profile.UserProfile;

import app.util.DefaultValues;
import app.util.PhoneSmsUtil;
import app.util.CMTracer;
import app.util.SoftKeyboardUtil;
import app.util.StringHelper;
import app.util.FileUtils;
import app.util.PackageUtil;
import app.util.LoadingDialog;
import app.util.ClickGuard;

import app.data.Country;
import app.push.PushTokenManager;
import app.analytics.Analytics2;
import app.crypto2.HashChecker;
import app.profile.MediaRecord;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import resources.ResourceLayouts;
import adapters.KeypadAdapter2;
import crypto.CryptoUtil;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.NumberGridView;

public class ReActivateActivity extends BaseActivity implements OnClickListener {
	public RelativeLayout reactiveLayout;
	public Button reactiveButton;
	public EditText codeEditText;
	public InputMethodManager inputMethodManager;
	public Context context;
	/**
	 * Count of wrong codes entered. Nothing in this class resets it, so every further failure
	 * lengthens the countdown in startCountdown.
	 */
	public int failCount = 0;
	public boolean activating;
	public String activationCode;
	public AppSession appSession;
	/**
	 * Lockout length set by startCountdown. The thread started for message 3 counts one 1-second
	 * sleep per unit.
	 */
	public long waitTime;
	public LoadingDialog loadingDialog;
	public NumberGridView numberGridView;
	public KeypadAdapter2 keypadAdapter;
	public UserProfile myProfile;
	public Jucore jucore;
	public IClientInstance clientInstance;
	/**
	 * Copied from the "myUserId" extra of the starting intent; 0 when the extra is absent.
	 */
	public long extraUserId = 0L;

	public boolean activate = false;
	/**
	 * Receives the messages posted by the callback registered in onResume. Per the debug text, 1
	 * is the register response and 2 the activation response; 100000 carries the connection
	 * indication and 19 a connection timeout. startCountdown sends 3 itself.
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				CMTracer.debug("ReactiveActivity", "WHAT_OnRegisterResponse received");
				int responseActiveCode = msg.getData().getInt(
						"returnedActiveCode");
				// The register response carries the code to confirm, which is passed straight into
				// the activation request.
				callActivateDevice(responseActiveCode);
				break;

			case 2:
				CMTracer.debug("ReactiveActivity", "WHAT_OnActivationResponse received");
				Bundle bundle = msg.getData();
				int errorCode = bundle.getInt("errorCode");
				// A nonzero errorCode closes the loading dialog and shows the activation failure.
				if (errorCode == 0) {
					// update kexinId and userId of my profile
					long user_id = bundle.getLong("userID");
					long kexin_id = bundle.getLong("publicUserID");
					// The id is captured before userId is overwritten, so updateProfileToDbForId
					// below gets the pre-activation id.
					long myUserId = myProfile.userId;
					CMTracer.debug("ReactiveActivity", "new kexinId=" + kexin_id);
					myProfile.publicUserId = kexin_id; // public 'kexin'
														// id
					myProfile.userId = user_id;
					myProfile.verified = true;
					myProfile.updateProfileToDb(context);

					myProfile.setDeactivateUserId(0L,
							context);

					myProfile.updateProfileToDbForId(ReActivateActivity.this, myUserId);

					// update my user profile on server
					UserProfileInfo userProfileInfo = myProfile
							.getUserProfileInfo();
					// The increment getters yield a fresh cookie/tag pair, which is stored in the
					// session's cookie map before UpdateMyProfile is sent with that same pair.
					long cmdCookie = CmdCookieAndTag.getIncCmdCookie();
					int cmdTag = CmdCookieAndTag.getIncCmdTag();
					Map<Long, Integer> cookieTagMap = appSession.getCookieTagMap();
					cookieTagMap.put(cmdCookie, cmdTag);
					appSession.setCookieTagMap(cookieTagMap);

					clientInstance.UpdateMyProfile(cmdCookie, cmdTag, userProfileInfo);

					// initiate all modules relevant to db
					initModules(context);

					// This branch checks for null and isShowing before dismissing. The error
					// branch below dismisses without checking.
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					startMainActivity();
				} else {
					loadingDialog.dismiss();
					showErrorDialog(2);
				}

				break;
			case 100000:
				ClientConnectedIndication connect = (ClientConnectedIndication) msg
						.getData().getSerializable("connect");
				if (connect.result == 0) {
					// 连接成功后发送注册请求
					callRegisterDevice();
				} else {
					// 与协调服务器连接失败后的处理
					loadingDialog.dismiss();
					MessageDialog messageDialog = new MessageDialog(
							ReActivateActivity.this);
					messageDialog.setTitle(ResourceIds3.connect_fail_title);
					messageDialog.showMessage(ResourceIds3.connect_fail_message);
					messageDialog.setExtraButton(ResourceIds3.btn_confirm, null);
					messageDialog.show();
				}
				break;
			case 19: // connect server time out
				loadingDialog.dismiss();
				showErrorDialog(2);
				break;
			// Message 3 comes only from startCountdown. It shows the loading dialog as
			// non-cancelable, so the user cannot leave the lockout early by cancelling it.
			case 3:
				if (loadingDialog != null) {
					loadingDialog.show();
					loadingDialog.setCancelable(false);
				}
				// 等待 waitTime 秒后关闭进度框
				new Thread() {
					public void run() {
						// The loop reads the waitTime field on each pass. An interrupt only cuts
						// one 1-second sleep short, so waitTime 12 keeps the dialog up for about
						// 12 s.
						for (int index = 0; index < waitTime; index++) {
							try {
								Thread.sleep(1000L);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						if (loadingDialog != null) {
							if (loadingDialog.isShowing()) {
								loadingDialog.dismiss();
							}
						}
					}
				}.start();

				break;
			}

		}
	};

	/**
	 * 键盘数字按钮事件
	 */
	public OnClickListener keyClickListener = new OnClickListener() {

		// Each key's tag is a digit, "delete" or "down". The text is split at the cursor, and the
		// key acts there. Example: text "123" with the cursor at 1 and key "5" gives "1523" with
		// the cursor at 2. Delete at cursor 0 changes nothing, and "down" only re-sets the
		// selection.
		@Override
		public void onClick(View v) {
			String number = (String) v.getTag();
			StringBuffer text = new StringBuffer();
			// Only the selection end is used, so a selected range behaves like a caret at its end
			// and the selected text is not replaced.
			int index = codeEditText.getSelectionEnd();
			int length = codeEditText.getText().length();
			String preText = "";
			String postText = "";

			preText = codeEditText.getText().toString().substring(0, index);

			if (length > index)
				postText = codeEditText.getText().toString()
						.substring(index, length);
			text.append(preText);

			if (!number.equals("down")) {

				if (number.equals("delete")) {
					if (preText.length() > 0) {
						String newtext = text.substring(0,
								text.length() - 1);
						text.setLength(0);
						text.append(newtext);
						if (index > 0)
							index--;
						codeEditText.setText(text.append(
								postText).toString());
					}
				} else {
					// A digit is inserted only while the combined length is below the field's
					// maximum. At the limit the key is ignored.
					if (FileUtils.getMaxLength(codeEditText) > preText
							.length()
							+ postText.length()) {
						codeEditText.setText(text
								.append(number)
								.append(postText)
								.toString());
						index++;
					}
				}
			}
			codeEditText.setSelection(index);
		}
	};
	/**
	 * A long press on delete clears the field. Returning false leaves the event unconsumed, so the
	 * ordinary click also runs on release and finds an empty field.
	 */
	public OnLongClickListener keyLongClickListener = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			String number = (String) v.getTag();
			if (number.equals("delete")) {
				codeEditText.setText("");
			}

			return false;
		}
	};

	/** 初始化控件 */
	private void initViews() {
		reactiveLayout = (RelativeLayout) findViewById(ResourceIds2.reactive_layout);
		reactiveButton = (Button) findViewById(ResourceIds2.reactive_btn);
		reactiveButton.setOnClickListener(this);
		findViewById(ResourceIds2.back_btn).setOnClickListener(this);
		codeEditText = (EditText) findViewById(ResourceIds2.reactive_code_edit);
		// With long-press disabled and the soft keyboard suppressed, the number grid is the only
		// way to enter text.
		codeEditText.setLongClickable(false);
		SoftKeyboardUtil.disableSoftInputOnFocus(this, codeEditText);
		numberGridView = (NumberGridView) findViewById(ResourceIds2.number_grid);
	}

	/**
	 * 判断输入的激活码所对应的用户是否存在数据库
	 * 
	 * @param activationCode
	 * @return 该用户存在且为当前用户时返回true
	 */
	private boolean isExistingUser(String activationCode) {
		// The code is resolved to a stored record. The result is true only when that record's id
		// equals the current user's recordId, so a code belonging to another record counts as
		// wrong.
		HashChecker hashChecker = new HashChecker();
		MediaRecord mediaRecord = hashChecker.resolveEntry(activationCode);
		if (mediaRecord != null) {
			CMTracer.info("ReactiveActivity",
					"------reactive---------find user from db---------------");
			if (appSession.getCurrentUser().recordId == mediaRecord.recordId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 第一次ping出现socket错误且有网络时，再次ping并连接服务器
	 */
	private void connectAfterPing() {
		// 做PING操作
		AppSession.getInstance().userStatus = 3;
		new Thread() {
			public void run() {
				// This is a second attempt after a socket error, with a 10-second limit instead of 12.
				// It does not retry again. It waits off the main thread; the result is handled there.
				final PingRespond pingRespond = clientInstance.Ping(10000);
				runOnUiThread(new Runnable() {
					public void run() {
						// A ping error other than 0, -1 or -2 leaves userStatus at 3 and the
						// loading dialog showing. Here -1 leads to the retry dialog and -2 to the
						// check-network dialog.
						if (pingRespond.errorCode == 0) {
							clientInstance.Connect(pingRespond.bestServerPing, pingRespond.nPort);
							AppSession.getInstance().userStatus = 1;
						} else if (pingRespond.errorCode == -1) { // time out
							AppSession.getInstance().userStatus = 0;
							loadingDialog.dismiss();
							showErrorDialog(2);
						} else if (pingRespond.errorCode == -2) { // -2 socket error
							AppSession.getInstance().userStatus = 0;
							loadingDialog.dismiss();
							showErrorDialog(1);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * 激活成功后跳转主页
	 */
	private void startMainActivity() {
		// Every activity on the stack is finished before MainActivity starts, so back navigation
		// cannot return to the activation screens.
		ActivityStack.getInstance().finishAll();
		Intent intent = new Intent();
		LoginCmd loginCmd = new LoginCmd();
		loginCmd.enum_PRESENCE = 2;
		loginCmd.presenceMessage = "";
		clientInstance.Login(0L, 0, loginCmd);
	
		intent.setClass(ReActivateActivity.this, MainActivity.class);
		Analytics2.trackEvent(ReActivateActivity.this,"Login", "Login", null,0L);
		CMTracer.debug("ReactiveActivity", "startNextActivity()");
		startActivity(intent);
	}

	/**
	 * Check if the client is disconnected
	 * 
	 * @return true if disconnected
	 */
	private boolean isNotConnected() {
		// Only status 0 counts as disconnected. Status 3 (ping in progress) and 1 both send the
		// next tap straight to registration.
		return appSession.userStatus == 0;
	}

	/**
	 * ping the coordination server to get the best connection server
	 */
	private void pingServer() {
		AppSession.getInstance().userStatus = 3;
		new Thread() {
			public void run() {
				// userStatus is 3 while pinging, 1 after a successful ping and 0 on failure. An error
				// code other than 0, -1 or -2 leaves it at 3 and the loading dialog showing. The ping
				// waits off the main thread; the result is handled there.
				final PingRespond pingRespond = clientInstance.Ping(12000);
				runOnUiThread(new Runnable() {
					public void run() {
						if (pingRespond.errorCode == 0) {
							String ping = pingRespond.bestServerPing;
							appSession.userStatus = 1;
							clientInstance.Connect(ping, pingRespond.nPort);
						} else if (pingRespond.errorCode == -1) {
							AppSession.getInstance().userStatus = 0;
							showErrorDialog(2);
							loadingDialog.dismiss();
						} else if (pingRespond.errorCode == -2) {
							// A socket error gets exactly one more ping through connectAfterPing,
							// and only when a network is available. Otherwise the no-network
							// dialog is shown.
							if (FileUtils.isNetworkAvailable(ReActivateActivity.this)) {
									connectAfterPing();
							} else {
								AppSession.getInstance().userStatus = 0;
								showErrorDialog(0);
								loadingDialog.dismiss();
							}
						}
					}
				});
			}
		}.start();
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// This must run after initViews, because it uses codeEditText and numberGridView, which
		// initViews looks up.
		appSession = AppSession.getOrCreateInstance(this);
		appSession.isActive = true;
		jucore = Jucore.getInstance();
		clientInstance = jucore.getClientInstance();
		myProfile = appSession.getMyProfile();
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(codeEditText.getWindowToken(), 0);
		loadingDialog = new LoadingDialog(this);

		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				activate = bundle.getBoolean("activate", false);
				bundle.getLong("beDeactivateUserId");
				long userId = bundle.getLong("myUserId");
				extraUserId = userId;
			}
		}
		context = this;

		// The adapter wires both key listeners into every keypad button of the grid.
		keypadAdapter = new KeypadAdapter2(this, keyClickListener, keyLongClickListener);
		numberGridView.setAdapter(keypadAdapter);
	}

	public final void callActivateDevice(int activationCode) {
		// The activation command sends back the code from the register response, together with the
		// current push provider and token.
		ActivationCmd activationCmd = new ActivationCmd();
		activationCmd.confirmCode = activationCode;
		activationCmd.enum_pushProvider = PushTokenManager.pushProvider;
		String currentPushToken = PushTokenManager.currentPushToken();
		activationCmd.pushMsgToken = currentPushToken;
		if(!StringHelper.isEmpty(currentPushToken)) {//激活时提供push token则默认为高级用户
			AppSession.isPremium = true;
		}
		IClientInstance instance = jucore.getClientInstance();
		instance.ActivationDevice(CmdCookieAndTag.getIncCmdCookie(),
				CmdCookieAndTag.getIncCmdTag(), activationCmd);
	}

	public final void callRegisterDevice() {
		String myPubKey = new CryptoUtil().getMyPubKeyBase64();
		Country country = PhoneSmsUtil.getSimCountry(ReActivateActivity.this);
		IClientInstance instance = jucore.getClientInstance();
		RegisterCmd registerCmd = new RegisterCmd();

		// The country code is parsed from the SIM country's phone code, so a non-numeric phoneCode
		// throws NumberFormatException here.
		registerCmd.countryCode = Integer.parseInt(country.phoneCode);
		registerCmd.areaCode = 0;

		registerCmd.deviceOSVer = Build.VERSION.SDK;
		registerCmd.deviceName = Build.DISPLAY;
		// The device model is prefixed "Pad_" on tablets and "Phone_" otherwise, e.g. "Phone_"
		// plus Build.MODEL.
		if (FileUtils.isTablet(this)) {
			registerCmd.deviceModel = "Pad_" + Build.MODEL;
		} else {
			registerCmd.deviceModel = "Phone_" + Build.MODEL;
		}
		int softwareVersion = DefaultValues.DEFAULT_VALUE;
		registerCmd.osType = 2;
		registerCmd.wholephoneNum = null;
		registerCmd.reaskActiveCode = 0;
		registerCmd.enum_activecode_through = 0;
		registerCmd.enum_activecode_language = 0;
		registerCmd.publicKey = myPubKey;
		instance.RegisterDevice(CmdCookieAndTag.getIncCmdCookie(),
				CmdCookieAndTag.getIncCmdTag(), registerCmd);
	}

	/**
	 * Type 0 is no network, 1 is activation failed with a check-network hint, and 2 is activation
	 * failed with confirm and retry buttons. Any other value shows nothing.
	 */
	public void showErrorDialog(int errorType) {
		switch (errorType) {
		case 0:
			MessageDialog messageDialog0 = new MessageDialog(
					ReActivateActivity.this);
			messageDialog0.setTitle(ResourceIds3.no_network_title);
			messageDialog0.showMessage(ResourceIds3.no_network_message);
			messageDialog0.setExtraButton(ResourceIds3.btn_confirm, null);
			messageDialog0.show();
			break;
		case 1:
			MessageDialog messageDialog1 = new MessageDialog(
					ReActivateActivity.this);
			messageDialog1.setTitle(ResourceIds3.activate_fail_title);
			messageDialog1.showMessage(ResourceIds3.activate_fail_check_net);
			messageDialog1.setExtraButton(ResourceIds3.btn_confirm, null);
			messageDialog1.show();
			break;
		case 2:
			MessageDialog messageDialog2 = new MessageDialog(
					ReActivateActivity.this);
			messageDialog2.setTitle(ResourceIds3.activate_fail_title);
			messageDialog2.showMessage(ResourceIds3.activate_fail_reactivate);
			messageDialog2.setCancelButton(ResourceIds3.btn_confirm, null);
			messageDialog2.setConfirmButton(ResourceIds3.btn_retry, null);
			messageDialog2.show();
			break;
		}
	}

	public void showWaitDialog(int waitType, final Bundle data) {
		switch (waitType) {
		case 0:
			// This local waitTime shadows the field and comes from the bundle that startCountdown
			// fills. The dialog is made non-cancelable once shown.
			long waitTime = data.getLong("waitTime");
			StringBuffer message = new StringBuffer();
			message = message
					.append(getResources().getString(ResourceIds3.wait_minutes,
							waitTime));
			MessageDialog messageDialog0 = new MessageDialog(
					ReActivateActivity.this);
			messageDialog0.setTitle(ResourceIds3.reactivate_dialog_title);
			messageDialog0.showMessageText(message.toString());
			messageDialog0.setExtraButton(ResourceIds3.btn_wait_confirm, null);
			messageDialog0.show();
			messageDialog0.setCancelable(false);
			break;
		}
	}

	/**
	 * 设置按钮点击事件
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == ResourceIds2.reactive_btn) {
			// Taps less than 3000 ms after the previous one are dropped, which keeps a pending
			// activation from being started twice.
			if (ClickGuard.isFastClickWithin(3000L)) {
				return;
			}
			CMTracer.debug("ReactiveActivity", "reactive_btn pressed");
			activationCode = codeEditText.getText().toString().trim(); // 获取用户输入的激活码
			// An empty code is ignored without raising failCount.
			if (StringHelper.isEmpty(activationCode)) {
				return;
			}
			if (isExistingUser(activationCode)) {
				activating = true;
				loadingDialog.show(); // 激活过程中显示进度条
				if (isNotConnected()) {
					pingServer();
				} else {
					callRegisterDevice(); // 发送注册请求
				}
			} else {
				handleWrongCode();
			}
		} else if (id == ResourceIds2.back_btn) {
			finish();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceLayouts.activity_reactivate);
		initViews();
		// initData must follow initViews, since it reads views that initViews looks up.
		initData();
		setTitleText(getString(ResourceIds3.reactivate_title));

	}

	@Override
	public void onDestroy() {
		// This clears the isActive flag that initData set.
		appSession.isActive = false;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// The callback is rebuilt and registered on every resume, picking the vault variant when
		// PackageUtil says so. Both variants post to the same handler.
		super.onResume();
		// 注册CallBack
		if (PackageUtil.isVaultApp(this)) {
			MyVaultClientInstCallback myCallback = new MyVaultClientInstCallback(
					this);
			myCallback.registHandler(handler);
			jucore.registInstCallback(myCallback);
		} else {
			MyClientInstCallback myCallback = new MyClientInstCallback(this);
			myCallback.registHandler(handler);
			jucore.registInstCallback(myCallback);
		}
	}

	// 等待时间随失败次数指数增长，最长600秒
	public final void startCountdown() {
		// From the fourth failure: failCount 4 gives 6·2^0 = 6, 5 gives 12, 10 gives 384, and 11
		// gives 768, which is clamped to 600. For failCount below 4 the exponent is negative, and
		// the long cast gives 3, 1, 0 and so on.
		waitTime = (long) (6 * Math.pow(2, failCount - 4));
		if ((600L <= waitTime))
			waitTime = 600L;
		Bundle data = new Bundle();
		data.putLong("waitTime", waitTime);
		// Message 3 shows the blocking loading dialog for waitTime units, and the wait dialog
		// shows the same value formatted into its text.
		handler.sendEmptyMessage(3);
		showWaitDialog(0, data);
	}

	/**
	 * The tables are initialised with the context first. Then refreshModules runs, and only then
	 * is the session marked as not resetting and reloaded, so the reload sees initialised tables.
	 */
	public final void initModules(Context pContext) {
		CircleDao.init(pContext);
		CircleMemberDao.init(pContext);
		FriendDao.init(pContext);
		InviteFriendDao.init(pContext);
		FriendControlMsgTable.init(pContext);
		MatchedFriendDao.init(pContext);
		refreshModules();
		appSession.setResetting(false);
		appSession.reload();
	}

	public final void refreshModules() {
		// CallPlanDao is prepared, reset and reloaded in that order.
		PrivateHistoryTable.init();
		CallPlanDao.prepare();
		CallPlanDao.reset();
		CallPlanDao.reload();
	}

	public final void handleWrongCode() {
		// activating is set to false and the field is cleared, so the next attempt starts from an
		// empty code.
		activating = false;

		codeEditText.setText("");

		// Pre-increment means the first three failures (1 to 3) only show the retry message. The
		// fourth and every later one start the countdown.
		if (++failCount <= 3) {
			MessageDialog messageDialog = new MessageDialog(ReActivateActivity.this);
			messageDialog.setTitle(ResourceIds3.reactivate_dialog_title);
			messageDialog.showMessage(ResourceIds3.wrong_code_message);
			messageDialog.setExtraButton(ResourceIds3.btn_retry_code, null);
			messageDialog.show();
		}
		else {
			startCountdown();
		}
	}
}
