package ws.cysano.im.ui.my_account;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.db2.AppPreferences;
import app.db2.FailedLoginDao;
import app.db2.HiddenContactDao2;
import app.db2.SettingDao;
import app.db2.SuccessLoginDao;

import app.location.LocationHelper;

import app.analytics.BriveToNotifier;
import app.alerts.CloudAlertManager;
import app.alerts.SecuritySettings;
import app.chat.support.PromptHelper;
import app.config.AppPaths;
import app.core2.ActivityStack;
import app.core2.AppSession;
import app.core3.AccountDeactivator;
import app.core3.BroadcastActions;
import app.crypto2.HashChecker;
import app.dialog2.MessageDialog;
import app.guide2.GuideManager;
import app.permission.PermissionManager;
import app.profile.MediaRecord;
import app.profile.UserProfile;
import ws.cysano.im.R;
import app.secretary.SecretaryAlarms;
import app.superpassword.SuperPasswordUtils;
import app.transfer.MessageSender;
import app.ui2.UpdateInfo;
import app.ui2.UsageStats;
import app.util.AppContextHolder;
import app.util.BitmapUtil2;
import app.util.CMTracer;
import app.util.CameraCallbacks;
import app.util.CameraUtil;
import app.util.ClickGuard;
import app.util.DateUtil;
import app.util.DialogUtils;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.LoginSupport;
import app.util.PackageUtil;
import app.util.PhoneUtils;
import app.util.SimUtil;
import app.util.StringHelper;

import app.dialog.DialogHelper;
import app.network.NetworkUtil;

import msg.cache.MsgCache;

import java.lang.ref.SoftReference;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.friends.ManageNumberActivity;
import ws.cysano.im.ui.login_registe.SetupActivity;
import ws.cysano.im.ui.login_registe.SetupPasswordActivity;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.login_registe.WelcomeActivity;
import ws.cysano.im.ui.my_account.bindEmail.GuidePageLinkEmailActivity;
import ws.cysano.im.ui.others.NewPasswordActivity;
import ws.cysano.im.ui.others.PasswordActivity;
import ws.cysano.im.ui.superaccount.SetSuperAccountAlertActivity;
import ws.cysano.im.ui.user.MyProfileEditActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class MyAccountActivity extends BaseActivity implements OnClickListener {
	public boolean deactivated = false;

	public String fromSource;

	public Bitmap avatarBitmap;

	public final int stateLimitHigh = 0x7;
	public final int stateLimitLow = 0x8;
	public final int stateLocked = 0x9;

	public boolean cameraOpened = false;
	public int leftTries;
	public int leftHours;

	public RelativeLayout emailRow;
	public RelativeLayout superPasswordRow;
	public RelativeLayout localPasswordRow;
	public RelativeLayout vaultRow;
	public RelativeLayout passwordRow;
	public RelativeLayout resetPwdRow;
	public RelativeLayout secondaryRow;
	public ImageView arrowIcon;
	public ImageView headIcon;
	public ImageView emailIcon;
	public RelativeLayout linkPhoneRow;
	public RelativeLayout profileRow;

	public TextView nameText;
	public TextView idText;
	public TextView localStatusText;
	public TextView vaultStatusText;
	public TextView passwordText;
	public TextView emailHint;
	public TextView phoneText;

	public Button actionButton;
	public TextView actionText;

	public AppSession userManager;
	public SecuritySettings appConfig;
	public int accountType;
	public UserProfile userInfo;
	public IClientInstance clientInstance;
	public Jucore jucore;
	public boolean verifyPending;
	public boolean resetPending;
	public LoadingDialog progressDialog;

	public CameraCallbacks cameraHelper;

	public boolean sdCardMounted;
	public SurfaceView cameraSurface;
	public String verifyType;
	public boolean superVerified = false;
	public String enteredPassword;
	public String superPassword;
	public LoadingDialog verifyDialog = null;
	public boolean vaultEnabled;
	public String email;
	public boolean emailConfirmed;
	public boolean guideShown = false;
	public LocationHelper progressHelper;
	public boolean showDestroyAction = true;

	private void loadAccountData() {
		userManager = AppSession.getInstance();
		userInfo = userManager.getMyProfile();
		accountType = userManager.resolveUserType(userManager.getCurrentUser(), this);
		appConfig = userManager.getNotificationHelper();

		jucore = Jucore.getInstance();
		clientInstance = jucore.getClientInstance();

		verifyDialog = new LoadingDialog(this);

		deactivated = userInfo.readHasDeactivate(this);

		Intent intent = getIntent();
		fromSource = intent.getStringExtra("from");

		vaultEnabled = AppSession.getInstance().isPasscodeEnabled();
		email = SettingDao.getStringSetting(AppPreferences.bindedEmailKey, this);

		loadAvatar();
		if (!StringHelper.isEmpty(userInfo.mobile)) {
			phoneText.setText(userInfo.mobile);
		}
		long id = userInfo.publicUserId;
		if (0 != id) {
			idText.setText(getString(R.string.t_myaccount_your_id, String.valueOf(id)));
		}
		nameText.setText(userInfo.nickName);

		updateEmailRow();
		updatePasswordRow();
		if (vaultEnabled == false) {
			secondaryText.setVisibility(View.GONE);
			localPasswordRow.setVisibility(View.VISIBLE);
			secondaryText.setVisibility(View.GONE);
			superPasswordRow.setVisibility(View.GONE);
			arrowIcon.setVisibility(View.VISIBLE);
		} else {
			if (SuperPasswordUtils.isSuperPasswordProcessSet()) {
				if (SuperPasswordUtils.isNewSetSuperPasswordProcess() == false) {
					secondaryText.setVisibility(View.VISIBLE);
					emailRow.setVisibility(View.VISIBLE);
					localPasswordRow.setVisibility(View.GONE);
				} else {
					superPasswordRow.setVisibility(View.GONE);
					if (accountType == 0) {
						adjustSecondaryLayout();
					}
				}
			} else {
				CMTracer.info("MyAccountActivity", "eppp or");
				emailRow.setVisibility(View.GONE);
				superPasswordRow.setVisibility(View.GONE);
			}
		}

		if (accountType == 1) {
			secondaryRow.setVisibility(View.GONE);
			resetPwdRow.setVisibility(View.GONE);
			actionButton.setText(getString(R.string.t_myaccount_reset_this_phone_button));
			actionText.setText(getString(R.string.t_myaccount_reset_this_phone_text));
		} else if (accountType == 0) {
			actionButton.setText(getString(R.string.t_myaccount_destroy_button));
			actionText.setText(getString(R.string.t_myaccount_destroy_text));
		} else if (accountType == 2) {
			actionButton.setText(getString(R.string.t_myaccount_reset_this_phone_button));
			actionText.setText(getString(R.string.t_myaccount_reset_this_phone_text));
		}

		if (deactivated) {
			actionButton.setText(R.string.reactivate_button_text);
		}

		emailConfirmed = SettingDao.isSettingTrue(AppPreferences.isSettingSuperPasswordKey, MyAccountActivity.this);
		guideShown = SettingDao.isSettingTrue(AppPreferences.sendSuperPasswordSettingUnfinishedMsgKey, this);
		if (emailConfirmed) {
			localPasswordRow.setVisibility(View.VISIBLE);
			localStatusText.setText(getText(R.string.t_super_password_enabled));
			secondaryText.setVisibility(View.GONE);
			if (!guideShown) {
				SecretaryAlarms.scheduleReminderAlarm(this);
				SettingDao.saveBooleanSetting(AppPreferences.sendSuperPasswordSettingUnfinishedMsgKey, true, this);
			}
		} else {
			localStatusText.setText(getString(R.string.m_myaccount_set_up_super_password));
		}
		refreshSecurityState();
	}

	public BroadcastReceiver superReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD".equals(intent.getAction())) {
				if (verifyDialog != null && verifyDialog.isShowing()) {
					verifyDialog.dismiss();
				}
				int errCode = intent.getIntExtra("errCode", -1);

				if (errCode == 0) {
					if (superVerified) {
						superVerified = false;
						if (accountType == 0) {
							Intent acIntent = new Intent();
							acIntent.setClass(MyAccountActivity.this, DestroyAccountActivity.class);
							startActivity(acIntent);
						} else {
							showAccountDialog(3);
						}
					} else {
						Intent intentSetSuperPassword = new Intent(MyAccountActivity.this, SetSuperPasswordActivity.class);
						intentSetSuperPassword.putExtra("from", "modifypwd");
						startActivity(intentSetSuperPassword);
					}
				} else if (errCode == 80853) {
					// wrong password, further attempts still allowed
					leftTries = intent.getIntExtra("extra_left_time", -1);
					if (leftTries >= 3) {
						showAccountDialog(stateLimitHigh);
					} else if (leftTries >= 1) {
						showAccountDialog(stateLimitLow);
					}
					verifyType = "super";
					checkCameraAndVerify(enteredPassword, verifyType);
				} else if (errCode == 80866) {
					// verification locked for a number of hours
					double leftSeconds = intent.getIntExtra("extra_left_hour", -1);
					leftHours = (int) Math.ceil(leftSeconds / 3600);
					showAccountDialog(stateLocked);
					verifyType = "super";
					checkCameraAndVerify(enteredPassword, verifyType);
				}
			}
			if (BroadcastActions.beDeactivated.equals(intent.getAction())) {
				CMTracer.info("MyAccountActivity", "---------------------be deactivate---------------");
				deactivated = userInfo.readHasDeactivate(MyAccountActivity.this);
				actionButton.setText(R.string.reactivate_button_text);
			}
		}
	};

	private void startReactivate() {
		Intent it = new Intent(this, FirstLoginActivity.class);
		it.putExtra("ReActive", true);
		startActivity(it);
	}

	private void initViews() {
		profileRow = (RelativeLayout) findViewById(R.id.profile_row);
		profileRow.setOnClickListener(this);
		nameText = (TextView) findViewById(R.id.my_account_name_id_text1);
		idText = (TextView) findViewById(R.id.my_account_name_id_text2);
		headIcon = (ImageView) findViewById(R.id.account_head_icon);
		emailRow = (RelativeLayout) findViewById(R.id.my_account_email_row);
		emailRow.setOnClickListener(this);
		superPasswordRow = (RelativeLayout) findViewById(R.id.super_password_row);
		superPasswordRow.setOnClickListener(this);
		localPasswordRow = (RelativeLayout) findViewById(R.id.my_account_local_password_row);
		vaultRow = (RelativeLayout) findViewById(R.id.my_account_vault_row);
		localStatusText = (TextView) findViewById(R.id.my_account_local_password_text);
		vaultStatusText = (TextView) findViewById(R.id.my_account_vault_text);
		passwordRow = (RelativeLayout) findViewById(R.id.my_account_current_password_row);
		passwordText = (TextView) findViewById(R.id.my_account_enpp_status);
		resetPwdRow = (RelativeLayout) findViewById(R.id.my_accout_reset_password);
		resetPwdRow.setOnClickListener(this);
		passwordRow.setOnClickListener(this);
		actionButton = (Button) findViewById(R.id.my_account_action_button);
		actionButton.setOnClickListener(this);

		secondaryRow = (RelativeLayout) findViewById(R.id.my_account_super_password_row);
		actionText = (TextView) findViewById(R.id.my_account_action_panel_text);
		secondaryText = (TextView) findViewById(R.id.my_account_secondary_password_text);
		emailHint = (TextView) findViewById(R.id.my_account_email_hint);
		emailIcon = (ImageView) findViewById(R.id.trusted_email_address_icon);
		cameraHelper = new CameraCallbacks();
		cameraSurface = (SurfaceView) findViewById(R.id.surfaceView);
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			sdCardMounted = true;
		}

		linkPhoneRow = (RelativeLayout) findViewById(R.id.my_account_link_phone_row);
		linkPhoneRow.setOnClickListener(this);
		phoneText = (TextView) findViewById(R.id.my_account_phone_number);
		arrowIcon = (ImageView) findViewById(R.id.my_account_arrow_icon);
	}

	private void loadAvatar() {
		avatarBitmap = userInfo.getPhotoBitmap();
		if (avatarBitmap != null) {
			headIcon.setVisibility(View.VISIBLE);
			headIcon.setImageBitmap(BitmapUtil2.toRoundedBitmap(avatarBitmap, 2000));
		} else {
			headIcon.setVisibility(View.VISIBLE);
			headIcon.setImageResource(R.drawable.default_logo_icon2);
		}
	}

	public static class MyAccountHandler extends Handler {
		public SoftReference activityRef;

		public MyAccountHandler(MyAccountActivity activity) {
			activityRef = new SoftReference<MyAccountActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MyAccountActivity myAccountActivity = (MyAccountActivity) activityRef
					.get();
			if (myAccountActivity == null || myAccountActivity.isFinishing()) {
				return;
			}
			switch (msg.what) {
			case 65312: // camera opened
				Camera camera = CameraUtil.camera;
				if (camera != null) {
					SurfaceHolder sh = (SurfaceHolder) msg.obj;
					try {
						camera.setPreviewDisplay(sh);
						myAccountActivity.cameraOpened = CameraUtil
								.configureCamera(sh);
					} catch (Exception e) {
						e.printStackTrace();
						myAccountActivity.cameraOpened = false;
					}
				}
				CMTracer.info("MyAccountActivity", "open camera resulst " + myAccountActivity.cameraOpened);
				break;
			case 2:
				String superPassword = (String) msg.obj;
				myAccountActivity.superPassword = superPassword;

				myAccountActivity.requestVerification(false, myAccountActivity.enteredPassword, myAccountActivity.verifyType);
				if (myAccountActivity.userManager.getNotificationHelper().emailIntruder) {
					LoginSupport.sendLoginEmail(myAccountActivity, myAccountActivity.enteredPassword, myAccountActivity.superPassword);
				}
				break;
			case 5:
				if (myAccountActivity.progressDialog != null) {
					myAccountActivity.progressDialog.setMessage(myAccountActivity.getString(R.string.t_deactivate_accouting_data));
				}
				break;
			case 8:
				myAccountActivity.signOut();
				break;
			case 9:
				MessageSender.finishSync(myAccountActivity.userManager.getCurrentUserId());
				MsgCache.removeAllMyMsgs(myAccountActivity.userManager.getCurrentUserId());
				myAccountActivity.startMoveService(myAccountActivity.queryVerifyState());
				break;
			}
		}
	}

	private void signOut() {
		progressDialog.dismiss();
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(0);

		Intent intent = new Intent();
		intent.setClass(MyAccountActivity.this, CMCoreService.class);
		stopService(intent);

		int groupSize = userManager.getContactGroups().size();
		userManager.isReady = false;
		Intent lastIntent;
		ActivityStack.getInstance().finishAll();
		if (groupSize > 1) {
			userManager.cleanAllData(false);
			lastIntent = new Intent(MyAccountActivity.this, SignInActivity.class);
		} else {
			FileUtils.deleteFiles(AppPaths.userDataPath);
			userManager.cleanAllData(true);
			FirebaseCrashlytics.getInstance().log("MyAccountActivity Disconnect");
			Jucore.getInstance().getClientInstance().Disconnect();
			lastIntent = new Intent(MyAccountActivity.this,
					WelcomeActivity.class);
		}
		startActivity(lastIntent);
	}

	// bit flags of the pending verification steps
	private int queryVerifyState() {
		int result = 0;// none
		if (verifyPending) {
			result |= 0x01;
		}
		if (resetPending) {
			result |= 0x02;
		}
		return result;
	}

	public final void requestVerification(boolean isSuccess, String password,
			String title) {
		progressHelper.stop();
		if (isSuccess) {
			UsageStats callManager = new UsageStats();
			callManager.deviceId = DateUtil.nowDateTime();
			callManager.messageSendCount = 0;
			callManager.photoSendCount = 0;
			callManager.phoneCallTime = 0;
			callManager.userName = superPassword;
			if (userManager.getCurrentUser() != null) {
				callManager.sessionCount = userManager.getCurrentUser().size;
			} else {
				callManager.sessionCount = 1;
				CMTracer.error("MyAccountActivity", "Can't get userInfo");
			}

			callManager.errorCount = userManager.getCurrentUserId();
			long id = SuccessLoginDao.insert(callManager, MyAccountActivity.this);
			progressHelper.start(id, true, NetworkUtil.getNetworkType(getApplicationContext()), NetworkUtil.getNetworkName(getApplicationContext()), this);

			callManager.firstSeenTime = id;
			userManager.setCallManager(callManager);
			CMTracer.info("MyAccountActivity", "CurrentAuthorityId = " + callManager.errorCount);

		} else {
			UpdateInfo updateInfo = new UpdateInfo();
			updateInfo.path = DateUtil.nowDateTime();
			updateInfo.subtitle = password;
			updateInfo.url = superPassword;
			updateInfo.title = title;
			long id = FailedLoginDao.insert(updateInfo, MyAccountActivity.this);
			progressHelper.start(id, false, NetworkUtil.getNetworkType(getApplicationContext()), NetworkUtil.getNetworkName(getApplicationContext()), this);
		}
	}

	public void showAccountDialog(int type) {
		if (isFinishing()) {
			return;
		}
		final MessageDialog dialog;
		switch (type) {
		case 0:
			dialog = new MessageDialog(this);
			dialog.setTitle(R.string.remove_phone_number_dialog_title);
			dialog.showMessage(R.string.remove_phone_number_dialog_msg);
			dialog.setExtraButton(R.string.dialog_button_ok, null);
			dialog.show();
			break;
		case 1:
			dialog = new MessageDialog(this);
			if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
				dialog.showSpannedTitle(Html.fromHtml(getString(R.string.t_verify_title_only)));
				dialog.showLinkMessage(getString(R.string.restart_setup_super_password));
			} else {
				dialog.showSpannedTitle(Html.fromHtml(getString(R.string.t_verify_current_password_text)));
				dialog.showLinkMessage(getString(R.string.restart_password_setup));
			}
			final EditText input = dialog.showPasswordInput();
			dialog.messageLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MyAccountActivity.this, ReSetSuperPasswordFirstActivity.class);
					intent.putExtra("from", "resetpwd");
					startActivityForResult(intent, 2);
					dialog.dismiss();
				}
			});
			dialog.setCancelable(false);
			dialog.setConfirmButton(R.string.t_verify_button, new OnClickListener() {
				public void onClick(View v) {
					String password = input.getText().toString();
					if (!StringHelper.isEmpty(password)) {
						if (!PromptHelper.checkAndPrompt(MyAccountActivity.this)) {
							return;
						}
						verifyType = "super";
						enteredPassword = password;
						superVerified = true;
						verifyDialog.show();
						verifyPassword(password);
						DialogHelper.hideSoftInput(input);
					} else {
						DialogHelper.showSoftInput(input);
					}
				}
			});
			dialog.setCancelButton(R.string.common_cancel_button, new OnClickListener() {

				@Override
				public void onClick(View v) {

					DialogHelper.hideSoftInput(input);
				}
			});
			dialog.show();
			break;

		case 2: {
			dialog = new MessageDialog(this);
			dialog.setTitle(R.string.t_verify_dialog_title);
			final EditText input2 = dialog.showPasswordInput();
			input2.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					if (s.toString().trim().length() > 0) {
						dialog.setConfirmEnabled(true);
					} else {
						dialog.setConfirmEnabled(false);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {
				}

				@Override
				public void onTextChanged(CharSequence arg0, int arg1, int arg2,
						int arg3) {
				}
			});
			dialog.setCancelable(false);

			dialog.setConfirmEnabled(false);
			dialog.setConfirmButton(R.string.t_verify_button, new OnClickListener() {
				public void onClick(View v) {
					String password = input2.getText().toString();
					boolean isPassed = isPasswordValid(password);
					if (isPassed) {
						dialog.dismiss();
						if (accountType == 0) {
							Intent intent = new Intent();
							intent.setClass(MyAccountActivity.this, DestroyAccountActivity.class);
							startActivity(intent);
						} else {
							showAccountDialog(3);
						}
					} else {
						final MessageDialog dialog2 = new MessageDialog(MyAccountActivity.this);
						dialog2.setTitle(R.string.verify_error_dialog_title);
						dialog2.showMessageText(getString(R.string.t_verify_error));
						// incorrect current password
						enteredPassword = password;
						verifyType = "local";
						checkCameraAndVerify(password, verifyType);
						dialog2.setExtraButton(R.string.dialog_button_confirm, null);
						dialog2.show();
					}
				}
			});
			dialog.setCancelButton(R.string.common_cancel_button, new OnClickListener() {
				public void onClick(View v) {

					dialog.dismiss();
				}
			});
			dialog.show();
		}
			break;
		case 3:
			dialog = new MessageDialog(this);
			dialog.setTitle(R.string.t_reset_current_phone_dialog_title);
			dialog.showMessage(R.string.t_reset_current_phone_dialog_msg);
			dialog.setExtraButton(R.string.dialog_button_continue,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							resetVerifyState();
							dialog.dismiss();
						}
					});
			dialog.show();
			break;
		case 4:
			dialog = new MessageDialog(this);
			dialog.setTitle(R.string.reset_password_first_failed);
			dialog.showMessage(R.string.t_reset_current_phone_dialog_msg2);
			dialog.setConfirmButton(R.string.dialog_button_ok, new OnClickListener() {
				Intent emailIntent = null;

				public void onClick(View v) {
					SettingDao.saveSetting(AppPreferences.passwordOnSettingSuperPasswordKey, userManager.getCurrentUser().name, MyAccountActivity.this);
					emailIntent = new Intent(MyAccountActivity.this, ConfirmEmailActivity.class);
					startActivityForResult(emailIntent, 1);
				}
			});
			dialog.show();
			break;
		case 5:
			dialog = new MessageDialog(this);
			final EditText strPwd = dialog.showPasswordInput();
			if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
				dialog.showSpannedTitle(Html.fromHtml(getString(R.string.t_verify_title_only)));
				dialog.showLinkMessage(getString(R.string.restart_setup_super_password));
				strPwd.setHint(getResources().getString(R.string.t_verify_enter_pwd));
			} else {
				dialog.showSpannedTitle(Html.fromHtml(getString(R.string.t_verify_current_password_text)));
				dialog.showLinkMessage(getString(R.string.restart_password_setup));
				strPwd.setHint(getResources().getString(R.string.s_c_pwd_edit_text_hint));
			}
			strPwd.setHintTextColor(getResources().getColor(R.color.color_grey_8b));
			strPwd.setTextSize(15);
			dialog.messageLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MyAccountActivity.this, ReSetSuperPasswordFirstActivity.class);
					intent.putExtra("from", "resetpwd");
					startActivityForResult(intent, 2);
					dialog.dismiss();
				}
			});
			dialog.setCancelable(false);

			dialog.setConfirmButton(R.string.dialog_button_ok, new OnClickListener() {

				public void onClick(View v) {
					String i = strPwd.getText().toString();
					enteredPassword = i;
					if (!StringHelper.isEmpty(enteredPassword)) {
						if (PromptHelper.checkAndPrompt(MyAccountActivity.this)) {
							verifyDialog.show();
							verifyPassword(i);
							dialog.dismiss();
						}
					} else {
						final MessageDialog msgDialog = new MessageDialog(
								MyAccountActivity.this);
						msgDialog.showTitleText(getString(R.string.verify_error_dialog_title));
						if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
							msgDialog.showMessageText(getString(R.string.t_verify_error_not_null));
						} else {
							msgDialog.showMessageText(getString(R.string.t_verify_error_psw_not_null));
						}
						msgDialog.setExtraButton(R.string.dialog_button_ok,
								new OnClickListener() {

									@Override
									public void onClick(View v) {
										showAccountDialog(5);
									}
								});
						msgDialog.show();

					}
				}
			});

			dialog.setCancelButton(R.string.common_cancel_button2, new OnClickListener() {
				public void onClick(View v) {

					dialog.dismiss();
				}
			});
			dialog.setCancelable(false);
			dialog.show();
			break;
		case 6:
			dialog = new MessageDialog(this);
			dialog.setTitle(R.string.t_upgrade_to_via_dialog_title);
			dialog.showMessage(R.string.t_upgrade_to_via_dialog_msg);
			dialog.setCancelButton(R.string.common_cancel_button2, null);
			dialog.setConfirmButton(R.string.t_enable_button, new OnClickListener() {
				public void onClick(View v) {
					Intent emailIntent = new Intent(MyAccountActivity.this, SetSuperPasswordAlertActivity.class);
					startActivityForResult(emailIntent, 1);
				}
			});
			dialog.show();
			break;
		case stateLimitHigh:
			dialog = new MessageDialog(this);
			if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
				dialog.setTitle(R.string.dialog_title_verify_first);
				dialog.showMessageText(getString(R.string.t_wrong_password_times_sub,
						leftTries + ""));
			} else {
				dialog.setTitle(R.string.password_login_error_dialog_title);
				dialog.showMessageText(getString(R.string.password_login_error_dialog_msg,
						leftTries + ""));
			}
			dialog.setExtraButton(R.string.dialog_button_ok, null);
			dialog.show();
			break;
		case stateLimitLow:
			dialog = new MessageDialog(this);
			int guideStr = 0;
			if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
				dialog.setTitle(R.string.dialog_title_verify_first);
				dialog.showMessageText(getString(R.string.t_wrong_password_times_tow_last,
						leftTries + ""));
				guideStr = R.string.t_verify_current_password_success_btn;
			} else {
				dialog.setTitle(R.string.password_login_error_dialog_title);
				dialog.showMessageText(getString(R.string.password_login_error_dialog_last_msg,
						leftTries + ""));
				guideStr = R.string.password_login_error_dialog_last_btn;
			}

			dialog.setConfirmButton(guideStr, new OnClickListener() {
				public void onClick(View v) {
					Intent emailIntent = new Intent(MyAccountActivity.this, ReSetSuperPasswordFirstActivity.class);
					emailIntent.putExtra("from", "resetpwd");
					startActivityForResult(emailIntent, 2);
				}
			});

			dialog.setCancelButton(R.string.common_cancel_button2, null);
			dialog.show();
			break;
		case stateLocked:
			dialog = new MessageDialog(this);
			dialog.setTitle(R.string.t_your_vauit_has_been_locked_title);
			dialog.showMessageText(getString(R.string.t_your_vauit_has_been_locked_msg, leftHours + ""));
			int guideStr2 = 0;
			if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
				guideStr2 = R.string.t_verify_current_password_success_btn;
			} else {
				guideStr2 = R.string.password_login_error_dialog_last_btn;
			}

			dialog.setConfirmButton(guideStr2, new OnClickListener() {
				public void onClick(View v) {
					Intent emailIntent = new Intent(MyAccountActivity.this, ReSetSuperPasswordFirstActivity.class);
					emailIntent.putExtra("from", "resetpwd");
					startActivityForResult(emailIntent, 2);
				}
			});
			dialog.setCancelButton(R.string.common_cancel_button2, null);
			dialog.show();
			break;
		case 10:
			dialog = new MessageDialog(this);

			dialog.setTitle(R.string.chat_messages_failed_title);
			dialog.showMessage(R.string.chat_messages_failed_air_mode);
			dialog.setExtraButton(R.string.super_password_alert_dialog_cancel, null);
			dialog.show();
			break;
		}
	}

	public void resetVerifyState() {
		verifyPending = false;
		resetPending = false;
		Message msg = mHandler.obtainMessage();
		msg.what = 9;
		mHandler.sendMessage(msg);
		progressDialog = new LoadingDialog(this);
		progressDialog.setCancelable(false);
	}

	public void startMoveService(int state) {
		if (progressDialog == null) {
			progressDialog = new LoadingDialog(this);
			progressDialog.setCancelable(false);
		}
		progressDialog.show();
		AccountDeactivator.mainHandler = mHandler;
		Intent intent = new Intent(this, CMCoreService.class);
		intent.putExtra("moveType", state);
		intent.putExtra("service_access", 2);
		startService(intent);

	}

	public final void dismissVerifyDialog() {
		if (verifyDialog != null && verifyDialog.isShowing()) {
			verifyDialog.dismiss();
		}
	}

	public void verifyPassword(final String password) {

		if (SuperPasswordUtils.isNewSetSuperPasswordProcess() && StringHelper.isEmpty(email)) {
			if (!StringHelper.isEmpty(password)) {
				int wrongLoginCount = SettingDao.getIntSetting("deactivewrongLoginTime", this);
				if (wrongLoginCount > 4) {
					long lockTime = SettingDao.getLongSetting(
							AppPreferences.lockTimeKey, this);
					long now = System.currentTimeMillis();
					double hoursSinceLock = ((now - lockTime) * 1.0 / (60 * 60 * 1000));
					if (hoursSinceLock > 1) {
						SettingDao.saveIntSetting("deactivewrongLoginTime", 0, this);
						checkDeactivatePassword(password);
					} else {
						DialogUtils.showSuperPasswordDialog(this, vaultEnabled, "MyAccountActivity");
					}
				} else {
					checkDeactivatePassword(password);
				}
			}

			return;
		}

		String userNameDigest = clientInstance.MD5Digest(email);
		String passwordDigest = clientInstance.MD5Digest(clientInstance
				.MD5Digest(password));
		String md5difest = clientInstance.MD5Digest(clientInstance
				.MD5Digest(clientInstance.MD5Digest(password)));

		userManager.title = passwordDigest;
		userManager.language = password;

		clientInstance.VeryfyEmailAccount(0, 10, userNameDigest,
				md5difest, 0);

	}

	public final void checkDeactivatePassword(String pass) {
		HashChecker hashChecker = new HashChecker();
		MediaRecord record = hashChecker.resolveEntry(pass);
		MediaRecord currentUser = userManager.getCurrentUser();
		String psword = new HashChecker().verifyHash(pass, currentUser.name);
		if (record != null && psword != null) {// password authentication succeed
			int type = userManager.resolveUserType(record, this);

			if (type == 0) { // delete account
				if (psword.equals(currentUser.name)) {
					SettingDao.saveIntSetting("deactivewrongLoginTime", 0, this);
					Intent intent = new Intent();
					intent.setClass(MyAccountActivity.this, DestroyAccountActivity.class);
					startActivity(intent);
				} else {
					handleWrongPassword(pass);
				}
			} else {
				if (psword.equals(currentUser.name)) {
					SettingDao.saveIntSetting("deactivewrongLoginTime", 0, this);
					showAccountDialog(3);
				} else {
					handleWrongPassword(pass);
				}
			}
		} else {// password authentication failed
			handleWrongPassword(pass);
		}

		dismissVerifyDialog();
	}

	public final void handleWrongPassword(final String password) {
		// wrong password
		int wrongLoginTime = SettingDao.getIntSetting("deactivewrongLoginTime", this);
		wrongLoginTime++;
		SettingDao.saveIntSetting("deactivewrongLoginTime", wrongLoginTime, this);
		verifyType = "super";
		checkCameraAndVerify(enteredPassword, verifyType);

		if (wrongLoginTime <= 4) {
			MessageDialog msgDialog = new MessageDialog(MyAccountActivity.this);
			msgDialog.setTitle(R.string.wrong_password_dialog_title);

			String chance = (5 - wrongLoginTime) + "";
			msgDialog.showMessageText(getString(R.string.wrong_password_dialog_msg, chance));
			msgDialog.setExtraButton(R.string.dialog_button_ok, new OnClickListener() {
				public void onClick(View v) {

				}
			});
			msgDialog.show();
		} else if (wrongLoginTime > 4) {
			long timeStamp = System.currentTimeMillis();

			SettingDao.saveLongSetting(AppPreferences.lockTimeKey, timeStamp, this);

			DialogUtils.showSuperPasswordDialog(MyAccountActivity.this, vaultEnabled, "MyAccountActivity");
		}

	}

	public final void updateEmailRow() {
		emailRow.setVisibility(View.VISIBLE);
		if (!StringHelper.isEmpty(email)) {
			emailRow.setVisibility(View.VISIBLE);
			findViewById(R.id.correct_email).setVisibility(View.INVISIBLE);
			emailIcon.setVisibility(View.VISIBLE);
			emailHint.setText(maskEmail(email));
			arrowIcon.setVisibility(View.GONE);
			emailRow.setOnClickListener(null);
		} else {
			findViewById(R.id.correct_email).setVisibility(View.VISIBLE);
			emailHint.setText(getResources().getString(R.string.m_myaccount_set_up_super_password));
			arrowIcon.setVisibility(View.VISIBLE);

		}

	}

	public final void updatePasswordRow() {
		if (vaultEnabled) {
			passwordText.setText(R.string.m_myaccount_password);
		} else {
			passwordText.setText(R.string.m_myaccount_password_1);
		}
	}

	public String maskEmail(String email) {
		if (StringHelper.isEmpty(email)) {
			return null;
		}
		if (!email.contains("@")) {
			return null;
		}
		int index = email.indexOf("@");
		String mask = "*";
		for (int i = 0; i < (int) Math.ceil(index / 2.0) - 1; i++) {
			mask += "*";

		}
		// only the second half of the local part is masked
		String maskEmail = email.substring(0, (int) Math.floor(index / 2.0))
				+ mask + email.substring(index);

		return maskEmail;
	}

	public Handler mHandler = new MyAccountHandler(this);

	public class SurfaceCallback implements SurfaceHolder.Callback {

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {

		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			cameraOpened = false;
			CMTracer.info("MyAccountActivity", "surfaceCallback====");
			CameraUtil.openCameraAsync(holder, mHandler, sdCardMounted);
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			if (!cameraOpened) {
				return;
			}
			CMTracer.info("Camera", "camera----------------surfaceDestroyed");
			holder.removeCallback(this);
			Runnable r = new Runnable() {
				@Override
				public void run() {
					CameraUtil.releaseCamera();
				}
			};
			AppContextHolder.runInBackground(r);
			cameraOpened = false;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case 1:
			if (intent != null && resultCode == Activity.RESULT_OK) {
				String password = intent.getStringExtra("question");
				if (!StringHelper.isEmpty(password)) {
					return;
				} else {
					return;
				}
			}
			break;

		case 2:
			if (resultCode == Activity.RESULT_OK) {
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
			break;
		}
	}

	public final void refreshSecurityState() {
		int accountId = userManager.getCurrentUserId();
		userManager.getContactGroups().size();
		HiddenContactDao2.hasContactsForAuthority(this, accountId);

		if (SimUtil.isCalifornia()) {
			showDestroyAction = true;
		}
	}

	@Override
	public void onClick(View view) {
		//防止快速点击多次造成多次试图debug
		if (ClickGuard.isFastClick()) return;

		switch (view.getId()) {
		case R.id.my_account_link_phone_row:
			if (StringHelper.isEmpty(userInfo.mobile)) {
				Intent intent = new Intent();
				intent.putExtra("linkPhone", "linkPhone");
				intent.setClass(this, SetupActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent();
				intent.setClass(this, ManageNumberActivity.class);
				startActivity(intent);
			}
			break;

		case R.id.set_password_close_btn:
			if (SetSuperAccountAlertActivity.fromTag.equals(fromSource)) {
				startActivity(new Intent(this, MainActivity.class));
			}
			finish();
			break;

		case R.id.super_password_row:
			if (vaultEnabled && emailConfirmed == false) {
				showAccountDialog(5);
			} else if (emailConfirmed) {
				String superPassword = SettingDao.getStringSetting(AppPreferences.passwordOnSettingSuperPasswordKey, MyAccountActivity.this);
				if (userManager.getCurrentUser().name.equals(superPassword)) {
					Intent emailIntent = new Intent(MyAccountActivity.this, ConfirmEmailActivity.class);
					startActivityForResult(emailIntent, 1);
				} else {
					showAccountDialog(4);
				}
			} else {
				if (userManager.getContactGroups().size() > 1
						&& accountType != 0) {
					showAccountDialog(6);
				} else {
					Intent emailIntent = new Intent(this, SetSuperPasswordAlertActivity.class);
					startActivityForResult(emailIntent, 1);
				}
			}
			break;
		case R.id.profile_row:
			Intent updateProfile = new Intent();
			updateProfile.setClass(MyAccountActivity.this, MyProfileEditActivity.class);
			updateProfile.putExtra("fromMyAccount", true);
			startActivity(updateProfile);
			break;
		case R.id.my_account_current_password_row:
			if (vaultEnabled) {
				Intent passwordIntent = new Intent();
				passwordIntent.setClass(MyAccountActivity.this, PasswordActivity.class);
				startActivity(passwordIntent);
			} else {
				Intent passwordIntent = new Intent();
				passwordIntent.setClass(MyAccountActivity.this, SetupPasswordActivity.class);
				passwordIntent.putExtra("activity", "CreateNewPassword");
				startActivity(passwordIntent);
			}

			break;


		case R.id.my_accout_reset_password:
			if (vaultEnabled) {
				Intent resetPwdIntent = new Intent();
				resetPwdIntent.setClass(MyAccountActivity.this, NewPasswordActivity.class);
				startActivity(resetPwdIntent);
			} else {
				DialogUtils.showSetPasswordDialog(this);
			}

			break;
		case R.id.my_account_action_button:
			if (CloudAlertManager.getInstance().showCmnAlertIfDue(this)) {
				break;
			}
			if (deactivated) {
				startReactivate();
				break;
			}
			if (!showDestroyAction) {
				showAccountDialog(10);
			} else if (accountType == 0) {
				if (vaultEnabled) {
					showAccountDialog(1);
				} else {
					Intent intent2 = new Intent();
					intent2.setClass(MyAccountActivity.this, DestroyAccountActivity.class);
					startActivity(intent2);
				}
			} else {
				showAccountDialog(1);
			}
			break;
		case R.id.my_account_email_row:
			if (vaultEnabled) {
				boolean newProcess1 = SuperPasswordUtils.isNewSetSuperPasswordProcess();
				if (!(newProcess1 && StringHelper.isEmpty(email))) {
					return;
				}
				startActivityForResult(new Intent(this, GuidePageLinkEmailActivity.class), 2);
			} else {
				DialogUtils.showSetPasswordDialog(this);
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_account);
		findViewById(R.id.set_password_close_btn).setOnClickListener(this);
		BriveToNotifier.logEvent("ppnBuy_from_my_account");
		setTitleText(getString(R.string.your_account));

		SettingDao.saveBooleanSetting(AppPreferences.clickInAccountViewKey, true, this);
		initViews();
		progressHelper = new LocationHelper();
		showSetSuperPasswordAlert();
	}

	public final void showSetSuperPasswordAlert() {
		boolean canShow = GuideManager.canShowAutoNumberGuide(this);
		if (canShow) {
			Intent tipIntent = new Intent(this, SetSuperPasswordAlertActivity.class);
			tipIntent.putExtra("showCloseBtn", true);
			startActivity(tipIntent);

		}
	}

	@Override
	public void onDestroy() {
		progressHelper.stopIfNotSkipped();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		jucore.unRegistInstCallback();
		unregisterReceiver(superReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		loadAccountData();
		if (PackageUtil.isVaultApp(this)) {
			MyVaultClientInstCallback iint = new MyVaultClientInstCallback(this);
			iint.registHandler(mHandler);
			jucore.registInstCallback(iint);
		} else {
			MyClientInstCallback iint = new MyClientInstCallback(this);
			iint.registHandler(mHandler);
			jucore.registInstCallback(iint);
		}

		if (PackageUtil.isSentryApp(this) || PackageUtil.isSafetexApp(this)) {
			linkPhoneRow.setVisibility(View.GONE);
		}

		registerReceivers();
		if (AppSession.getInstance().isUpdated) {
			userManager.isUpdated = false;
			emailConfirmed = SettingDao.isSettingTrue(AppPreferences.isSettingSuperPasswordKey, this);
			if (emailConfirmed) {
				startActivityForResult(new Intent(MyAccountActivity.this, ConfirmEmailActivity.class), 1);
			} else {
				startActivity(new Intent(MyAccountActivity.this, SetSuperPasswordAlertActivity.class));
			}
		}
		if (sdCardMounted && CameraUtil.hasFrontCamera()&&  !PermissionManager.isPermissionMissing(MyAccountActivity.this, Manifest.permission.CAMERA)) {
			SurfaceHolder srfHoler = cameraSurface.getHolder();
			srfHoler.addCallback(new SurfaceCallback());
			srfHoler.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	private void registerReceivers() {
		IntentFilter superFilter = new IntentFilter("ws.cysano.im.model.constant.CANCEL.SET_SUPER_PASSWORD");
		superFilter.addAction("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD");
		superFilter.addAction(BroadcastActions.beDeactivated);
		PhoneUtils.registerNotExportedReceiver(this, superReceiver, superFilter);
	}

	public boolean isPasswordValid(String pass) {
		HashChecker hashChecker = new HashChecker();
		MediaRecord currentUser = AppSession.getInstance().getCurrentUser();
		String i = (hashChecker.verifyHash(pass, currentUser.name));
		return i != null;
	}

	public void checkCameraAndVerify(String password, String verfyType) {
		boolean needTakeABlurryPhoto = appConfig.intruderPhoto && sdCardMounted;
		boolean canTakeABlurryPhoto = CameraUtil.hasFrontCamera();
		if (needTakeABlurryPhoto && canTakeABlurryPhoto && cameraOpened) {
			if(requestPermissions("MyAccountActivityFailedLogin", "camera",true, new String[]{Manifest.permission.CAMERA}, new PermissionManager.PermissionCallback() {
				@Override
				public void onGranted(PermissionManager.PermissionResult result) {
					CameraUtil.takePicture(cameraHelper.pictureCallback, cameraHelper.shutterCallback);
				}

				@Override
				public void onDenied(PermissionManager.PermissionResult result, boolean checkAgain) {
				}
			})) {
				CameraUtil.takePicture(cameraHelper.pictureCallback, cameraHelper.shutterCallback);
			}
		} else {
			requestVerification(false, password, verfyType);
			if (appConfig.emailIntruder) {
				LoginSupport.sendLoginEmail(this, enteredPassword, null);
			}
		}
	}

	public TextView secondaryText;

	public final void adjustSecondaryLayout() {
		int height = getResources().getDimensionPixelSize(R.dimen.space_50);

		RelativeLayout.LayoutParams emailRparms = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, height);
		emailRparms.addRule(RelativeLayout.BELOW, R.id.my_account_super_password_row);
		linkPhoneRow.setLayoutParams(emailRparms);
	}

}
