/*
 * Checks a user's email and main password with the server and, once they are confirmed, decrypts
 * the stored main encryption key and moves on to the second reset step. Submitting validates both
 * fields. It then either sends the verification at once or, when AppSession.userStatus shows no
 * login, pings and connects first. In that case the connect callback reaches mHandler, which posts
 * RunnableServer so the verification is sent after the connection is made. The verification result
 * arrives as a broadcast to verifyResultReceiver, which is registered in onResume and unregistered
 * in onPause. Ping and connect failures go through handleConnectFailure, which offers two retry
 * dialogs before pointing the user to network settings.
 */
package ws.cysano.im.ui.my_account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.method.PasswordTransformationMethod;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import app.crypto.KeyedAesCipher;
import app.core2.AppSession;
import app.db2.UserInfoStore;
import app.dialog2.MessageDialog;
import app.profile.MediaRecord;
import resources.LayoutIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.superpassword.SuperPasswordUtils;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.LoadingDialog;
import app.util.LoginSupport;
import app.util.PackageUtil;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.util.ToastUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.ui.login_registe.ForgotMainPasswordStep2Activity;
import ws.cysano.im.ui.view.BaseActivity;

public class ForgotMainPasswordActivity extends BaseActivity {
	// Connection states stored in AppSession.userStatus
	private static final int NOT_LOGIN_STATE = 0;
	private static final int CONNECT_STATE = 1;
	private static final int PING_STATE = 3;
	private static final int NETWORK_DOES_NOT_AVAILABLE = 4;

	/**
	 * Dialog ids passed to showTipDialog; 5 and 6 must stay distinct from the instance keys 7 to
	 * 10 that share the same switch.
	 */
	private static final int DIALOG_RECONNECT = 5;
	private static final int DIALOG_CHECK_NETWORK2 = 6;

	/**
	 * Both actions are added to the receiver's filter, and onReceive acts only on
	 * ACTION_VERIFY_SUPER_PASSWORD.
	 */
	private static final String ACTION_CANCEL_SET_SUPER_PASSWORD = "ws.cysano.im.model.constant.CANCEL.SET_SUPER_PASSWORD";
	private static final String ACTION_VERIFY_SUPER_PASSWORD = "ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD";
	/**
	 * Extra keys read from the verify broadcast: the error code picks the branch, and the two
	 * left-time extras feed the lock and too-many dialogs.
	 */
	private static final String CM_EXTRA_ERROR_CODE = "errCode";
	private static final String LEFT_TIME = "extra_left_time";
	private static final String LEFT_HOUR = "extra_left_hour";
	/**
	 * Error codes the receiver handles besides 0 (success); any other code only dismisses the
	 * progress dialog.
	 */
	private static final int ACCOUNT_LOCK = 80853;
	private static final int TOO_MANY_TIMES_TO_SET_SUPER_PASSWORD = 80854;
	private static final int ENABLE_OTHER_DEVICE_SP = 80866;

	public Jucore jucore;
	public IClientInstance clientInstance;
	public LoadingDialog progressDialog = null;
	public EditText emailEdit = null;
	public EditText passwordEdit = null;
	public String username = null;
	public String password = null;
	/**
	 * Set on submit when a connection must be made first; the handler sends verification after a
	 * connect result only while this is true.
	 */
	public boolean isReconnect = false;
	public MessageDialog dialog;
	public TextView titleTv;
	public TextView descriptionTxt;
	/**
	 * Counts connect failures handled so far; the third and later failures switch to the
	 * network-settings dialog.
	 */
	public int reconnectCount = 0;
	public MediaRecord settings = null;
	public AppSession appState = null;
	/**
	 * Client captured in onResume; the retry path in reconnectWithDialog pings and connects
	 * through this reference rather than clientInstance.
	 */
	public IClientInstance resumeClientInstances = null;
	public String fromWhere;

	/**
	 * Final with constant initializers, so these are compile-time constants and can serve as case
	 * labels in showTipDialog.
	 */
	public final int dialogLockedKey = 7;
	public final int dialogLeftTimeNotZeroKey = 8;
	public final int dialogTooManyKey = 9;
	public final int dialogIntentState = 10;

	public int leftTime;
	public int leftHour;

	public TextView resetSuperPasswordTxt;
	public TextView forgotSuperPasswordTxt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because the window rejects feature requests once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.activity_forgot_main_password);
		setTitleText(getString(ResourceIds3.Em_dialog_title));
		initView();
	}

	private void initView() {
		titleTv = (TextView) findViewById(ResourceIds2.title_right_text);
		titleTv.setText(ResourceIds3.submit_button_text);
		findViewById(ResourceIds2.title_right_btn).setVisibility(View.VISIBLE);
		findViewById(ResourceIds2.title_right_btn).setOnClickListener(clickListener);
		findViewById(ResourceIds2.back_btn).setOnClickListener(clickListener);

		emailEdit = (EditText) findViewById(ResourceIds2.email_edit);
		passwordEdit = (EditText) findViewById(ResourceIds2.password_edit);
		// Forces the default typeface on the masked field; the transformation method that follows
		// hides the typed characters.
		passwordEdit.setTypeface(Typeface.DEFAULT);
		passwordEdit.setTransformationMethod(new PasswordTransformationMethod());

		resetSuperPasswordTxt = (TextView) findViewById(ResourceIds2.reset_password_link);
		resetSuperPasswordTxt.setOnClickListener(clickListener);
		resetSuperPasswordTxt.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线

		forgotSuperPasswordTxt = (TextView) findViewById(ResourceIds2.forgot_password_link);
		forgotSuperPasswordTxt.setOnClickListener(clickListener);
		forgotSuperPasswordTxt.getPaint()
				.setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线

		SpannableString forgotPasswordHintSpannableString = new SpannableString(
				getString(ResourceIds3.Em_description));
		// Shrinks only the hint to 14 density-independent pixels across its whole length; typed
		// text keeps the field's own size.
		forgotPasswordHintSpannableString.setSpan(new AbsoluteSizeSpan(14, true), 0,
				forgotPasswordHintSpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		emailEdit.setHint(new SpannedString(forgotPasswordHintSpannableString));

		SpannableString enterPwdHintSpannableString = null;
		// The alternate hint and texts apply whenever the super password process is active; the
		// same check is repeated below for the description and reset link.
		if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
			enterPwdHintSpannableString = new SpannableString(getString(ResourceIds3.enter_password_hint_alt));
		} else {
			enterPwdHintSpannableString = new SpannableString(
					getString(ResourceIds3.enter_password_hint));
		}
		enterPwdHintSpannableString.setSpan(new AbsoluteSizeSpan(14, true), 0,
				enterPwdHintSpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		passwordEdit.setHint(new SpannedString(enterPwdHintSpannableString));

		descriptionTxt = (TextView) findViewById(ResourceIds2.description_text);
		if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
			descriptionTxt.setText(getString(ResourceIds3.forget_password_text_alt));
			resetSuperPasswordTxt.setText(getString(ResourceIds3.reset_password_text_alt));
		} else {
			descriptionTxt.setText(getString(ResourceIds3.forget_password_text_2));
			resetSuperPasswordTxt.setText(getString(ResourceIds3.reset_password_text));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Init base data.
		initSession();
		// Registers a callback wired to mHandler so client events reach this screen; the vault app
		// build uses its own callback type.
		if (PackageUtil.isVaultApp(this)) {
			MyVaultClientInstCallback call = new MyVaultClientInstCallback(this);
			call.registHandler(mHandler);
			jucore.registInstCallback(call);
		} else {
			MyClientInstCallback call = new MyClientInstCallback(this);
			call.registHandler(mHandler);
			jucore.registInstCallback(call);
		}
		// Captured after the callback is registered; retries from the reconnect dialog use this
		// instance.
		resumeClientInstances = jucore.getClientInstance();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration made in initSession on each resume, so the receiver is
		// registered only while the screen is in the foreground.
		unregisterReceiver(verifyResultReceiver);
	}

	private void initSession() {
		appState = AppSession.getOrCreateInstance(this);
		settings = appState.getCurrentUser();
		jucore = Jucore.getInstance();
		// Forwarded unchanged to the step two screen when verification succeeds.
		fromWhere = getIntent().getStringExtra("from");
		clientInstance = jucore.getClientInstance();
		progressDialog = new LoadingDialog(this);

		appState.isMuted = true;
		registerVerifyReceiver();
	}

	private void registerVerifyReceiver() {
		IntentFilter filter = new IntentFilter(ACTION_CANCEL_SET_SUPER_PASSWORD);
		filter.addAction(ACTION_VERIFY_SUPER_PASSWORD);
		PhoneUtils.registerNotExportedReceiver(this, verifyResultReceiver, filter);
	}

	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int id = view.getId();
			if (id == ResourceIds2.back_btn) {
				finish();
			} else if (id == ResourceIds2.reset_password_link) {
				Intent intent = new Intent(ForgotMainPasswordActivity.this,
						ReSetSuperPasswordFirstActivity.class);
				startActivityForResult(intent, 1);
			} else if (id == ResourceIds2.forgot_password_link) {
				showTipDialog(dialogIntentState);
			} else if (id == ResourceIds2.title_right_btn) {
				// Drops taps that ClickGuard reports as too fast within a 1500 window, so one tap
				// cannot send two requests.
				if (ClickGuard.isFastClickWithin(1500L)) {
					return;
				}

				username = emailEdit.getText().toString().trim();
				password = passwordEdit.getText().toString().trim();

				// Only a valid email and password go further. With no login the screen connects
				// first and verification follows from the handler; otherwise the request goes out
				// on the existing connection.
				if (validateInput(username, password)) {
					if (canConnect()) {
						CMTracer.info("ForgotMainPasswordActivity", "connectToServer");
						Log.e("hohe", "1");
						isReconnect = true;
						pingAndConnect();
					} else {
						Log.e("hohe", "2");
						requestEmailVerification();
					}
				}
			}
		}
	};

	private void pingAndConnect() {
		// Set before the thread starts, so the session shows a ping in progress while it waits.
		AppSession.getInstance().userStatus = PING_STATE;
		new Thread() {
			public void run() {
				// The ping waits off the main thread; the result is handled there.
				final PingRespond pingRespond = clientInstance.Ping(12000);
				runOnUiThread(new Runnable() {
					public void run() {
						// Error 0 connects to the best server and port the ping returned, and -1
						// and -2 count as a failure; any other code changes nothing here, leaving
						// userStatus at PING_STATE.
						if (pingRespond.errorCode == 0) {
							AppSession.getInstance().userStatus = CONNECT_STATE;
							clientInstance.Connect(pingRespond.bestServerPing, pingRespond.nPort);
						} else if (pingRespond.errorCode == -1 || pingRespond.errorCode == -2) {
							handleConnectFailure();
						}
					}
				});
			}
		}.start();
	}

	private void reconnectWithDialog() {
		// Dismissed by handleConnectFailure on failure, or by the verify receiver once a result
		// arrives.
		progressDialog.show();
		AppSession.getInstance().userStatus = PING_STATE;
		new Thread() {
			public void run() {
				// The ping waits off the main thread; the result is handled there.
				final PingRespond pingRespond = resumeClientInstances.Ping(10000);
				runOnUiThread(new Runnable() {
					public void run() {
						if (pingRespond.errorCode == 0) {
							resumeClientInstances.Connect(pingRespond.bestServerPing, pingRespond.nPort);
							AppSession.getInstance().userStatus = CONNECT_STATE;
						} else if (pingRespond.errorCode == -1 || pingRespond.errorCode == -2) {
							// Failure on this path also resets userStatus to NOT_LOGIN_STATE
							// before the failure dialog is shown.
							AppSession.getInstance().userStatus = NOT_LOGIN_STATE;
							handleConnectFailure();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Does nothing once the activity is finishing, so no dialog is attached to a closing window.
	 * Example: the first and second failures bring reconnectCount to 1 and 2 and show the retry
	 * dialog; the third makes it 3, marks the network unavailable and shows the settings dialog.
	 */
	private void handleConnectFailure() {
		if (!isFinishing()) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			reconnectCount++;
			if (reconnectCount <= 2) {
				showTipDialog(DIALOG_RECONNECT);
			} else {
				AppSession.getInstance().userStatus = NETWORK_DOES_NOT_AVAILABLE;
				showTipDialog(DIALOG_CHECK_NETWORK2);
			}
		}
	}

	/**
	 * Message codes the client callback sends to mHandler; RECONNECT_WITH_DIALOG shares the value
	 * 5 with DIALOG_RECONNECT but is used in a separate switch.
	 */
	private static final int MSG_REQUEST_RESPONSE = 100000;
	private static final int MSG_CONNECT_ERROR = 100002;
	private static final int MSG_REQUEST_EMAIL_RESULT_ALL = 2;
	private static final int MSG_REQUEST_EMAIL_RESULT_FORGOT_ALL = 16;
	private static final int RECONNECT_WITH_DIALOG = 5;
	/**
	 * Created during construction on the main thread, so its messages run there and the dialog and
	 * view calls inside are on the UI thread.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Reached through RunnableServer after a successful connect; sends verification only
			// when the connect was started from submit.
			case RECONNECT_WITH_DIALOG:
				if (isReconnect) {
					requestEmailVerification();
				}
				break;
			// Code 19 is handled the same way as a ping failure.
			case 19:
				if (!isFinishing()) {
					handleConnectFailure();
				}
				break;
			case MSG_CONNECT_ERROR: {
				int err = msg.getData().getInt("errorCode");
				// Only -1, -2 and -99 count as failures; other error codes are ignored.
				if (!isFinishing() && (err == -1 || err == -2 || err == -99)) {
					handleConnectFailure();
				}
				break;
			}
			case MSG_REQUEST_EMAIL_RESULT_FORGOT_ALL: {
				if (isFinishing()) {
					break;
				}
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				MessageDialog failDialog = new MessageDialog(ForgotMainPasswordActivity.this);
				failDialog.setTitle(ResourceIds3.dialog_network_busy_title);
				failDialog.showMessage(ResourceIds3.dialog_request_fail_message);
				failDialog.setExtraButton(ResourceIds3.yes, null);
				failDialog.show();

				break;
			}
			case MSG_REQUEST_EMAIL_RESULT_ALL:
				// Keeps the response text. The intruder email goes out only when the notification
				// helper's emailIntruder flag is on, while the login alert is always sent with the
				// tag super.
				responseMessage = (String) msg.obj;
				if (appState.getNotificationHelper().emailIntruder) {
					LoginSupport.sendLoginEmail(ForgotMainPasswordActivity.this, savedToken,
							responseMessage);
				}

				LoginSupport.sendLoginAlert(false,
						savedToken, "super", ForgotMainPasswordActivity.this,
						responseMessage);
				break;
			case MSG_REQUEST_RESPONSE: {
				ClientConnectedIndication result = (ClientConnectedIndication) msg.getData()
						.getSerializable("connect");
				// Any non-zero result shows the request-failed dialog; zero continues to
				// verification only if isReconnect is set.
				if (result.result != 0) {
					MessageDialog failDialog = new MessageDialog(ForgotMainPasswordActivity.this);
					failDialog.setTitle(ResourceIds3.dialog_network_busy_title);
					failDialog.showMessage(ResourceIds3.dialog_request_fail_message);
					failDialog.setExtraButton(ResourceIds3.yes, null);
					failDialog.show();
				} else {
					if (isReconnect) {
						// A zero delay still defers the work to a later message, so verification
						// runs after this message has been handled.
						mHandler.postDelayed(RunnableServer, 0L);
					}
				}
				break;
			}
			}
		}
	};

	/**
	 * Turns a successful connect into a RECONNECT_WITH_DIALOG message on mHandler.
	 */
	public Runnable RunnableServer = new Runnable() {
		@Override
		public void run() {
			Message msg = mHandler.obtainMessage();
			msg.what = RECONNECT_WITH_DIALOG;
			mHandler.sendMessage(msg);
		}
	};

	/**
	 * The email is checked first. A bad email shows a toast and skips the password check, and a
	 * bad password shows a format dialog; both must pass to return true.
	 */
	private boolean validateInput(String name, String pwd) {
		if (isValidEmail(name)) {
			if (!StringHelper.isValidPassword(pwd)) {
				MessageDialog formatDialog = new MessageDialog(this);
				formatDialog.setTitle(ResourceIds3.password_format_title);
				formatDialog.showMessage(ResourceIds3.password_format_message);
				formatDialog.setExtraButton(ResourceIds3.yes, null);
				formatDialog.show();
				return false;
			}
		} else {
			ToastUtil.showToastRes(this, ResourceIds3.Em_format_invalid);
			return false;
		}
		return true;
	}

	private boolean isValidEmail(String str) {
		Pattern pattern = Pattern
				.compile("^[a-z0-9A-Z]([-|_|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$");
		Matcher matcher = pattern.matcher(str);
		return matcher.matches();
	}

	public String savedToken;

	/**
	 * Needs username and password already set by submit. The account is hashed once and the
	 * password three times; the receiver later decrypts with the password hashed twice, so both
	 * steps must derive from the same password field.
	 */
	public void requestEmailVerification() {
		progressDialog.show();

		String strMD5Account = clientInstance.MD5Digest(username);
		String strMD5Pwds = clientInstance
				.MD5Digest(clientInstance.MD5Digest(clientInstance.MD5Digest(password)));
		clientInstance.VeryfyEmailAccount(0L, 10, strMD5Account, strMD5Pwds, 0L);
	}

	/**
	 * Any dialog still showing is dismissed first so only one is open; nothing is shown once the
	 * activity is finishing.
	 */
	public void showTipDialog(int id) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		if (isFinishing()) {
			return;
		}
		dialog = new MessageDialog(this);
		String contentStr = null;
		switch (id) {
		case DIALOG_RECONNECT:
			dialog.setTitle(ResourceIds3.check_network_title);
			dialog.showMessage(ResourceIds3.check_network_msg_retry_connect);
			dialog.setExtraButton(ResourceIds3.yes, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					reconnectWithDialog();
				}
			});
			dialog.show();
			break;
		case DIALOG_CHECK_NETWORK2:
			dialog.setTitle(ResourceIds3.check_network_title);
			dialog.showMessage(ResourceIds3.check_network_msg2);
			dialog.setCancelButton(ResourceIds3.yes, null);
			dialog.setConfirmButton(ResourceIds3.network_setting_dialog_setting_button, null);
			dialog.show();
			break;
		// Shown when one or two attempts remain; the confirm button opens the reset screen with
		// from=resetpwd and request code 1, and its RESULT_OK closes this screen too.
		case dialogLeftTimeNotZeroKey:
			dialog = new MessageDialog(this);
			MessageDialog messageDialog;
			int confirmTextId;
			if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
				dialog.setTitle(ResourceIds3.lock_title_alt);
				contentStr = this.getString(ResourceIds3.dialog_lock_retry_last_one_alt, leftTime);
				dialog.showMessageText(contentStr);
				confirmTextId = ResourceIds3.reset_password_button_alt;
				messageDialog = dialog;
			} else {
				dialog.setTitle(ResourceIds3.lock_title);
				contentStr = this.getString(ResourceIds3.dialog_lock_retry_last_one, leftTime);
				dialog.showMessageText(contentStr);
				confirmTextId = ResourceIds3.reset_password_button;
				messageDialog = dialog;
			}

			messageDialog.setConfirmButton(confirmTextId, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ForgotMainPasswordActivity.this,
							ReSetSuperPasswordFirstActivity.class);
					intent.putExtra("from", "resetpwd");
					startActivityForResult(intent, 1);
				}

			});
			dialog.setCancelButton(ResourceIds3.cancel, null);
			dialog.show();
			break;
		case dialogLockedKey:
			dialog = new MessageDialog(this);

			MessageDialog messageDialog2;
			if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
				dialog.setTitle(ResourceIds3.lock_title_alt);
				contentStr = this.getString(ResourceIds3.dialog_lock_retry_time_zero_alt, leftTime);
				dialog.showMessageText(contentStr);
				messageDialog2 = dialog;
			} else {
				dialog.setTitle(ResourceIds3.lock_title);
				contentStr = this.getString(ResourceIds3.dialog_lock_retry_time_zero, leftTime);
				dialog.showMessageText(contentStr);
				messageDialog2 = dialog;
			}
			messageDialog2.setExtraButton(ResourceIds3.yes, null);
			dialog.show();
			break;
		case dialogTooManyKey:
			dialog = new MessageDialog(this);
			dialog.setTitle(ResourceIds3.dialog_too_many_account_status_title);
			// leftHour is passed as a string, filling the text's placeholder with the rounded-up
			// hour count.
			contentStr = this.getString(ResourceIds3.dialog_too_many_account_status_retry, leftHour + "");
			dialog.showMessageText(contentStr);
			dialog.setExtraButton(ResourceIds3.cancel, null);
			dialog.show();
			break;

		case dialogIntentState:
			dialog.setTitle(ResourceIds3.forgot_password_dialog_title);
			dialog.showMessage(ResourceIds3.forgot_password_dialog_message);
			dialog.setExtraButton(ResourceIds3.yes, null);
			dialog.show();
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any child returning RESULT_OK, whether step two (request 0) or reset (request 1), passes
		// RESULT_OK up and closes this screen.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	public String responseMessage;

	// Connect to the server first only when not logged in
	private boolean canConnect() {
		return appState.userStatus == NOT_LOGIN_STATE;
	}

	/**
	 * Dismisses the progress dialog before branching; a missing error code reads as -1, which
	 * matches no case.
	 */
	public BroadcastReceiver verifyResultReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_VERIFY_SUPER_PASSWORD.equals(action)) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				switch (intent.getIntExtra(CM_EXTRA_ERROR_CODE, -1)) {
				case 0:
					// On success the stored main encryption key row is decrypted with the password
					// hashed twice. The result is kept in AppSession.publicKey for the next step,
					// and step two opens with the original from value.
					KeyedAesCipher aesCipher = new KeyedAesCipher();
					Intent intent1 = new Intent(ForgotMainPasswordActivity.this,
							ForgotMainPasswordStep2Activity.class);
					String rowKey = UserInfoStore.getMainEncryptKeyRow(ForgotMainPasswordActivity.this);
					byte[] decString = aesCipher.decryptBase64Text(clientInstance
							.MD5Digest(clientInstance.MD5Digest(password)), rowKey);
					AppSession.getInstance().publicKey = decString;
					intent1.putExtra("from", fromWhere);
					startActivityForResult(intent1, 0);
					break;
				case ACCOUNT_LOCK:
					leftTime = intent.getIntExtra(LEFT_TIME, -1);
					// Example: 5 tries left shows the locked dialog and 2 shows the last-tries
					// dialog, while 0 or a missing value (-1) shows nothing.
					if (leftTime >= 3) {
						showTipDialog(dialogLockedKey);
					} else if (leftTime >= 1) {
						showTipDialog(dialogLeftTimeNotZeroKey);
					}
					break;
				case TOO_MANY_TIMES_TO_SET_SUPER_PASSWORD: {
					dialog = new MessageDialog(ForgotMainPasswordActivity.this);
					dialog.setTitle(ResourceIds3.too_many_times_title);
					if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
						dialog.showMessage(ResourceIds3.too_many_times_message_alt);
					} else {
						dialog.showMessage(ResourceIds3.too_many_times_message);
					}
					dialog.setExtraButton(ResourceIds3.yes, null);
					dialog.show();
					break;
				}
				case ENABLE_OTHER_DEVICE_SP: {
					// The value is divided by 3600 and rounded up: 5000 gives 1.39, so 2 hours are
					// shown; the default -1 rounds to 0.
					long leftMins = intent.getIntExtra(LEFT_HOUR, -1);
					long hours = (long) Math.ceil(leftMins / 3600.0);
					leftHour = (int) hours;
					showTipDialog(dialogTooManyKey);
					break;
				}
				}
			}

		}
	};

}
