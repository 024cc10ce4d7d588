/*
 * Presents the invite screen and sends the user on to one of several invite routes: SMS, a contact
 * picker, a contacts-permission request, a web page opened by a view intent, or a feed dialog
 * built around a device ID. onCreate reads the circle IDs and start mode from the launching
 * intent. It then either inflates the full screen through initViews or, for the "facebook" and
 * "wchat" start modes, acts at once without a layout. For the share rows, a worker thread fetches
 * the device ID and posts it to shareHandler on the main thread, which closes the progress dialog
 * and opens the feed dialog.
 */
package ws.cysano.im.ui.others;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.chat.support.PromptHelper;
import guide.PreferenceKeys;
import app.registry.CallbackRegistry;
import app.resources.DimenRes;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.util.ClickGuard;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.PackageUtil;
import app.util.PhoneSmsUtil;
import util.apps.InstalledApps;

import java.util.ArrayList;

import ws.cysano.im.ui.contacts.SelectContactActivity;
import ws.cysano.im.ui.contacts.SelectPhoneActivity;
import ws.cysano.im.ui.facebook.BaseDialogListener;
import ws.cysano.im.ui.facebook.Utility;
import ws.cysano.im.ui.friends.SMSInviteFriendActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class InviteFriendsActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Picks between the CN and global layouts; set in initViews from the stored "domainName"
	 * preference.
	 */
	public String regionCode;
	public RelativeLayout smsInviteLayout;
	public RelativeLayout contactInviteLayout, contactsPermissionLayout, cnOnlyLayout;
	public RelativeLayout globalInviteLayout, smsInviteAltLayout, contactInviteAltLayout, phoneInviteLayout,
			phoneInviteAltLayout, weixinLayout, weixinAltLayout,
			shareDialogLayout, shareDialogAltLayout;
	public RelativeLayout cnInviteLayout;
	public ImageView cnIconView;
	public ImageView globalIconView, cnIconAltView, globalIconAltView;
	public ArrayList contactList = new ArrayList();
	/**
	 * Circle the invite is for, where 0 means none; sent as the "share_circle" extra to the SMS
	 * and contact screens, and a non-zero value hides some rows.
	 */
	public long circleId;
	/**
	 * From the "newCircleID" extra; when non-zero, initViews copies it into circleId and shows the
	 * back button.
	 */
	public long newCircleId;
	public TextView circleTextView;
	public RelativeLayout closeLayout;
	/**
	 * Copied from the "start" extra in onCreate and may become null there; null or empty selects
	 * the full screen, while "facebook" and "wchat" select the routes that show no layout.
	 */
	public String startMode = "";
	public Button backButton;
	/**
	 * Stops the SMS or contact screen from being launched twice: cleared when either is started
	 * and set back to true in onResume, once this screen is in front again.
	 */
	public boolean canInvite = true;
	public RelativeLayout facebookLayout;
	public RelativeLayout facebookShareLayout;

	public LoadingDialog progressDialog;

	/**
	 * Called from onCreate before any branch on the start mode, so progressDialog exists even when
	 * no layout is inflated.
	 */
	private void initDialog() {
		CallbackRegistry.register(new EmptyCallback());
		prepareInvite();
		progressDialog = new LoadingDialog(this);
	}

	private void initViews() {
		backButton = (Button) findViewById(ResourceIds2.invite_back_button);
		backButton.setOnClickListener(this);
		// A non-zero new circle ID overrides circleId, so every later check of circleId in this
		// method and in onClick sees it.
		if (newCircleId != 0) {
			circleId = newCircleId;
			backButton.setVisibility(View.VISIBLE);
		}
		circleTextView = (TextView) findViewById(ResourceIds2.invite_title_text);
		if (circleId != 0) {
			circleTextView.setText(ResourceIds3.invite_circle_title);
			// getDimension returns pixels and setTextSize takes scaled units, so dividing by
			// density converts them: 36 px at density 3.0 gives a text size of 12.
			float density = getResources().getDisplayMetrics().density;
			circleTextView.setTextSize(getResources().getDimension(DimenRes.invite_title_text_size)/density);
		}
		cnInviteLayout = (RelativeLayout) findViewById(ResourceIds2.invite_cn_layout);
		smsInviteLayout = (RelativeLayout) findViewById(ResourceIds2.invite_sms_layout);
		contactInviteLayout = (RelativeLayout) findViewById(ResourceIds2.invite_contact_layout);
		contactsPermissionLayout = (RelativeLayout) findViewById(ResourceIds2.invite_contacts_permission_layout);
		cnOnlyLayout = (RelativeLayout) findViewById(ResourceIds2.invite_cn_only_layout);
		globalInviteLayout = (RelativeLayout) findViewById(ResourceIds2.invite_global_layout);
		smsInviteAltLayout = (RelativeLayout) findViewById(ResourceIds2.invite_sms_alt_layout);
		contactInviteAltLayout = (RelativeLayout) findViewById(ResourceIds2.invite_contact_alt_layout);

		facebookShareLayout = (RelativeLayout) findViewById(ResourceIds2.invite_facebook_share_layout);
		phoneInviteLayout = (RelativeLayout) findViewById(ResourceIds2.invite_phone_layout);
		phoneInviteAltLayout = (RelativeLayout) findViewById(ResourceIds2.invite_phone_alt_layout);
		weixinLayout = (RelativeLayout) findViewById(ResourceIds2.invite_weixin_layout);
		weixinAltLayout = (RelativeLayout) findViewById(ResourceIds2.invite_weixin_alt_layout);
		facebookLayout = (RelativeLayout) findViewById(ResourceIds2.invite_facebook_layout);
		shareDialogLayout = (RelativeLayout) findViewById(ResourceIds2.invite_share_layout);
		shareDialogAltLayout = (RelativeLayout) findViewById(ResourceIds2.invite_share_alt_layout);
		cnIconView = (ImageView) findViewById(ResourceIds2.invite_cn_icon);
		globalIconView = (ImageView) findViewById(ResourceIds2.invite_global_icon);
		cnIconAltView = (ImageView) findViewById(ResourceIds2.invite_cn_icon);
		globalIconAltView = (ImageView) findViewById(ResourceIds2.invite_global_icon);

		smsInviteLayout.setOnClickListener(this);
		contactInviteLayout.setOnClickListener(this);
		contactsPermissionLayout.setOnClickListener(this);
		weixinLayout.setOnClickListener(this);
		weixinAltLayout.setOnClickListener(this);
		shareDialogLayout.setOnClickListener(this);
		shareDialogAltLayout.setOnClickListener(this);
		smsInviteAltLayout.setOnClickListener(this);
		contactInviteAltLayout.setOnClickListener(this);
		facebookShareLayout.setOnClickListener(this);
		phoneInviteLayout.setOnClickListener(this);
		phoneInviteAltLayout.setOnClickListener(this);
		closeLayout = (RelativeLayout) findViewById(ResourceIds2.invite_close_layout);
		closeLayout.setOnClickListener(this);
		// Refreshes the installed-app flags before hasWhatsApp is read below.
		InstalledApps.scanInstalledApps(this);
		regionCode = PreferenceKeys.getString2("domainName", this);
		// A null or empty stored preference falls back to the SIM country's domainName.
		if (regionCode == null || "".equals(regionCode)) {
			regionCode = PhoneSmsUtil.getSimCountry(this).domainName;
		}
		// CN shows the CN block and hides the global one; every other region does the reverse, and
		// within each block a non-zero circleId, a false hasWhatsApp and isExCmnApp each hide
		// further rows.
		if (regionCode.equals("CN")) {
			cnInviteLayout.setVisibility(View.VISIBLE);
			globalInviteLayout.setVisibility(View.GONE);

			if (circleId != 0) {
				contactsPermissionLayout.setVisibility(View.GONE);
			}
			if (InstalledApps.hasWhatsApp == false) {
				shareDialogLayout.setVisibility(View.GONE);
			}

			// isExCmnApp hides the CN-only row, the weixin row, the share row and both CN icons,
			// so the share row stays hidden whatever hasWhatsApp says.
			if (PackageUtil.isExCmnApp(this)) {
				cnOnlyLayout.setVisibility(View.GONE);
				weixinLayout.setVisibility(View.GONE);
				shareDialogLayout.setVisibility(View.GONE);
				cnIconView.setVisibility(View.GONE);
				cnIconAltView.setVisibility(View.GONE);
			}
		} else {
			cnInviteLayout.setVisibility(View.GONE);
			globalInviteLayout.setVisibility(View.VISIBLE);

			if (circleId != 0) {
				phoneInviteAltLayout.setVisibility(View.GONE);
				findViewById(ResourceIds2.invite_phone_icon).setVisibility(View.GONE);
				phoneInviteLayout.setVisibility(View.GONE);
			}
			if (InstalledApps.hasWhatsApp == false) {
				shareDialogAltLayout.setVisibility(View.GONE);
			}

			if (PackageUtil.isExCmnApp(this)) {
				facebookLayout.setVisibility(View.GONE);
				shareDialogAltLayout.setVisibility(View.GONE);
				facebookShareLayout.setVisibility(View.GONE);
				globalIconView.setVisibility(View.GONE);
				globalIconAltView.setVisibility(View.GONE);
			}
		}
	}

	public final void shareFacebook() {
	}

	public final void openWeixin() {
		Intent it = new Intent();
		it.setAction(Intent.ACTION_VIEW);
		it.setData(Uri.parse("http://weixin.qq.com"));
		startActivity(it);
	}

	public final void prepareInvite() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("****************获取到回调地址*************");
		// Request code 2 is ignored; request code 3 closes the screen only when it was opened in
		// the "facebook" start mode.
		if (requestCode == 2) {
			return;
		}
		if (requestCode == 3) {
			if (startMode != null && startMode.equals("facebook"))
				finish();
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks that ClickGuard.isFastClick reports are dropped before any branch runs.
		if (ClickGuard.isFastClick()) {
			return;
		}
		Intent intent = null;
		int id = v.getId();
		if (id == ResourceIds2.invite_sms_layout || id == ResourceIds2.invite_sms_alt_layout) {
			// When PromptHelper.checkAndPrompt returns false, the SMS screen is not opened and
			// canInvite is left unchanged.
			if (!PromptHelper.checkAndPrompt(this)) {
				return;
			}
			if (canInvite == true) {
				canInvite = false;
				intent = new Intent(this, SMSInviteFriendActivity.class);
				intent.putExtra("share_circle", circleId);
				startActivity(intent);
			}
		} else if (id == ResourceIds2.invite_contact_layout || id == ResourceIds2.invite_contact_alt_layout) {
			if (canInvite == true) {
				canInvite = false;
				intent = new Intent(this, SelectContactActivity.class);
				intent.putExtra("share_circle", circleId);
				startActivity(intent);
			}
		} else if (id == ResourceIds2.invite_contacts_permission_layout) {
			// The permission is requested only when missing; when it is already held, this branch
			// does nothing.
			boolean requestPermiReadContact = FileUtils.hasReadContactsPermission(this);
			if (!requestPermiReadContact) {
				FileUtils.requestReadContactsPermission(this);
				return;
			}
		} else if (id == ResourceIds2.invite_close_layout) {
			finish();
		} else if (id == ResourceIds2.invite_facebook_share_layout) {
			shareFacebook();
		} else if (id == ResourceIds2.invite_weixin_layout || id == ResourceIds2.invite_weixin_alt_layout) {
			Intent it = new Intent();
			it.setAction(Intent.ACTION_VIEW);
			it.setData(Uri.parse("http://weixin.qq.com"));
			startActivity(it);
		} else if (id == ResourceIds2.invite_back_button) {
			finish();
		} else if (id == ResourceIds2.invite_share_layout || id == ResourceIds2.invite_share_alt_layout) {
			if (progressDialog != null) {
				progressDialog.show();
			}
			// The device-ID lookup runs off the main thread; smsDeviceIdTask posts what=1, and
			// shareHandler then dismisses the dialog shown here and opens the feed dialog.
			new Thread(smsDeviceIdTask).start();
		}
	}

	/**
	 * Runs on the worker thread started from onClick; passes 0 rather than circleId to deviceId
	 * and hands the result to shareHandler under the "deviceID" key.
	 */
	public Runnable smsDeviceIdTask = new Runnable() {
		@Override
		public void run() {
			String deviceID = SMSInviteFriendActivity.deviceId(0, InviteFriendsActivity.this);
			Message msg = shareHandler.obtainMessage();
			msg.what = 1;
			Bundle data = new Bundle();
			data.putString("deviceID", deviceID);
			msg.setData(data);
			shareHandler.sendMessage(msg);
		}
	};

	/**
	 * Looks up the device ID for circleId and posts it as what=2, which shareHandler ignores.
	 */
	public Runnable contactDeviceIdTask = new Runnable() {
		@Override
		public void run() {
			String deviceID = SelectPhoneActivity.getDeviceId(circleId, InviteFriendsActivity.this);
			Message msg = shareHandler.obtainMessage();
			msg.what = 2;
			Bundle data = new Bundle();
			data.putString("deviceID", deviceID);
			msg.setData(data);
			shareHandler.sendMessage(msg);
		}
	};

	/**
	 * Same lookup as contactDeviceIdTask, posted as what=3, which shareHandler also ignores.
	 */
	public Runnable phoneDeviceIdTask = new Runnable() {
		@Override
		public void run() {
			String deviceID = SelectPhoneActivity.getDeviceId(circleId, InviteFriendsActivity.this);
			Message msg = shareHandler.obtainMessage();
			msg.what = 3;
			Bundle data = new Bundle();
			data.putString("deviceID", deviceID);
			msg.setData(data);
			shareHandler.sendMessage(msg);
		}
	};

	/**
	 * Same lookup by circleId, posted as what=4, which shareHandler acts on as it does on what=1.
	 */
	public Runnable phoneDeviceIdTask2 = new Runnable() {
		@Override
		public void run() {
			String deviceID = SelectPhoneActivity.getDeviceId(circleId, InviteFriendsActivity.this);
			Message msg = shareHandler.obtainMessage();
			msg.what = 4;
			Bundle data = new Bundle();
			data.putString("deviceID", deviceID);
			msg.setData(data);
			shareHandler.sendMessage(msg);
		}
	};

	/**
	 * Created as a field while the activity is constructed on the main thread, so handleMessage
	 * runs there and may touch dialogs and views.
	 */
	public Handler shareHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// only the share row's (1) and the facebook share's (4) messages are acted upon
			if (msg.what != 1 && msg.what != 4) {
				return;
			}
			// The dialog is dismissed here only while the activity is not finishing; otherwise
			// onDestroy dismisses it.
			if (progressDialog != null
					&& progressDialog.isShowing()
					&& !InviteFriendsActivity.this.isFinishing()) {
				progressDialog.dismiss();
			}

			String deviceID = msg.getData().getString("deviceID");
			// The device ID is appended unencoded; a null ID puts the text "null" into the link.
			String url = "http://invite.example/a?p=" + deviceID;
			Bundle params = new Bundle();
			params.putString("picture", "http://img0.ph.126.net/SXcH-LhqgBfplB7mt6u0wg==/2690900777371697600.jpg");
			params.putString("description", getResources().getString(ResourceIds3.invite_share_description));
			params.putString("name", "I'm using Privora mobile app");
			params.putString("link", url);
			// The feed dialog needs a live activity window, so it is skipped once the screen is
			// closing.
			if (!InviteFriendsActivity.this.isFinishing()) {
				Utility.mFacebook.dialog(InviteFriendsActivity.this, "feed", params, new BaseDialogListener() {
					@Override
					public void onComplete(Bundle values) {
					}
				});
			}
		}
	};

	/**
	 * Has no members of its own; a new instance is registered in initDialog each time the activity
	 * is created.
	 */
	public class EmptyCallback implements CallbackRegistry.Callback {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Extras are read before initDialog and the layout, since initViews depends on newCircleId
		// and circleId.
		newCircleId = getIntent().getLongExtra("newCircleID", 0);
		circleId = getIntent().getLongExtra("circleID", 0);
		startMode = getIntent().getStringExtra("start");
		initDialog();

		// A null or empty start mode inflates the full screen. "facebook" calls shareFacebook and
		// closes at once. "wchat" opens the web page with no layout and leaves onPause to close
		// this activity.
		if (startMode == null || startMode.equals("")) {
			setContentView(ResourceIdsGroupG.invite_friends_activity);
			applyStatusBar(findViewById(ResourceIds2.invite_title_bar), Color.rgb(48, 149, 252), false);
			initViews();
		} else {
			if (startMode.equalsIgnoreCase("facebook")) {
				shareFacebook();
				finish();
				return;
			} else if (startMode.equalsIgnoreCase("wchat")) {
				openWeixin();
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the dialog from outliving its activity window.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// getIntent now returns the new intent, but circleId, newCircleId and startMode keep the
		// values read in onCreate.
		setIntent(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
		// In the "wchat" mode this activity shows no layout, so it closes as soon as the opened
		// page takes the foreground.
		if (startMode != null && startMode.equalsIgnoreCase("wchat"))
			finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-enables the SMS and contact rows after returning from the screen they launched.
		canInvite = true;
	}
}
