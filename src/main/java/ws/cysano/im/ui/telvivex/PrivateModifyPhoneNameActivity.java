/*
 * Lets the user rename one private phone number. onCreate registers a receiver, then loads the
 * number's PhoneBean for the current user from the "phone_number" extra, finishing at once if none
 * is stored. Saving sends the new name through PhoneUtils.applyNumberSettings with cookie 20 and
 * tag 2 and shows a progress dialog. The result comes back as a SET_PRIVATE_NUMBER_PARAM
 * broadcast; only on success does the receiver store the new name, persist the bean and close the
 * screen. The receiver is unregistered in onDestroy.
 */
package ws.cysano.im.ui.telvivex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.db2.CallPlanDao;

import app.core2.AppSession;

import app.dialog2.MessageDialog;

import app.callforward.TelviVexCallback;

import app.callforward.TelviVexSettingUpdater;

import app.util.CMTracer;
import app.util.StringHelper;
import app.util.PhoneUtils;

import ws.cysano.im.telvivex.bean.PhoneBean;

import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;

public class PrivateModifyPhoneNameActivity extends BasePrivateActivity
		implements View.OnClickListener, TextWatcher {
	public static String TAG = "PrivateModifyPhoneNameActivity";
	public TextView titleView;
	public EditText nameEdit;
	public ImageView clearButton;
	public PhoneBean phoneBean;
	public TelviVexCallback dataManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceIdsGroupG.privateModifyPhoneName);
		findViewById(ResourceIds2.titleBack).setOnClickListener(this);
		findViewById(ResourceIds2.titleRightButton).setOnClickListener(this);

		setTitleText(getString(ResourceIds3.modifyPhoneNameTitle));
		initViews();
		initFields();
		// This still runs if initFields has already called finish, and onDestroy then unregisters
		// it.
		registerConnectivityReceiver();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		safeUnregisterReceiver(updateReceiver);
	}

	/**
	 * 初始化View
	 */
	private void initViews() {
		findViewById(ResourceIds2.titleRightButton).setVisibility(View.VISIBLE);
		titleView = (TextView) findViewById(ResourceIds2.titleRightText);
		titleView.setText(ResourceIds3.save);
		nameEdit = (EditText) findViewById(ResourceIds2.phoneNameEdit);
		clearButton = (ImageView) findViewById(ResourceIds2.phoneNameClear);

		nameEdit.addTextChangedListener(this);
		clearButton.setOnClickListener(this);
	}

	/**
	 * 初始化界面上需要显示的数据
	 */
	private void initFields() {
		String phoneNumber = getIntent().getStringExtra("phone_number");
		String userId = String.valueOf(AppSession.getInstance().getCurrentUserId());
		phoneBean = CallPlanDao.getPhoneBean(userId, phoneNumber);
		if (phoneBean == null) {
			CMTracer.info(TAG, "没查找到号码, phone:" + getIntent().getStringExtra("phone_number"));
			finish();
			return;
		}

		if (!StringHelper.isNullOrEmpty(phoneBean.displayName)) {
			nameEdit.setText(phoneBean.displayName);
			// The cursor goes to the end of the existing name; a bean with no name leaves the
			// field empty.
			nameEdit.setSelection(phoneBean.displayName.length());
			nameEdit.requestFocus();
		}

		dataManager = new TelviVexSettingUpdater();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Whitespace-only text counts as empty, so the clear button stays hidden for it.
		if (StringHelper.isNullOrEmpty(s.toString().trim())) {
			clearButton.setVisibility(View.GONE);
		} else {
			clearButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == ResourceIds2.titleBack) {
			PhoneUtils.hideKeyboard(PrivateModifyPhoneNameActivity.this, v);
			finish();
		} else if (id == ResourceIds2.titleRightButton) {
			PhoneUtils.hideKeyboard(PrivateModifyPhoneNameActivity.this, v);
			// The stored name is passed as the old value, so an unchanged name closes the screen
			// without sending a request.
			saveName(phoneBean.displayName, nameEdit);
		} else if (id == ResourceIds2.phoneNameClear) {
			nameEdit.setText("");
			clearButton.setVisibility(View.GONE);
		}
	}

	/**
	 * 保存号码备注
	 */
	public final void saveName(String oldName, EditText nameEdit) {
		String newName = nameEdit.getText().toString().trim();
		// The name is trimmed first, so "  " is rejected with a prompt and nothing is sent.
		if (StringHelper.isNullOrEmpty(newName)) {
			MessageDialog promptDialog = new MessageDialog(this);
			promptDialog.setTitle(ResourceIds3.promptTitle);
			promptDialog.showMessage(ResourceIds3.phoneNameEmpty);
			promptDialog.setExtraButton(ResourceIds3.ok, null);
			promptDialog.show();
			return;
		}
		// If the name is unchanged, the screen just closes and nothing is sent. A number with no
		// current name takes the typed one.
		if (newName.equals(oldName)) {
			finish();
			return;
		}
		showDialog();
		try {
			// The 20L cookie and tag 2 are the values updateReceiver checks before acting on a
			// result. If this call throws, the error is logged and the progress dialog is
			// dismissed.
			PhoneUtils.applyNumberSettings(phoneBean, newName, 20L, 2);
		} catch (Exception e) {
			e.printStackTrace();
			CMTracer.error(TAG, e.getMessage());
			dismissDialog();
		}
		this.showErrorDialog();
	}

	/**
	 * Handles the result of the rename request. Broadcasts with any other cookie are ignored, so
	 * results meant for other screens using the same action pass through.
	 */
	public BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM".equals(action)) {
				int cmdCookie = intent.getIntExtra("cmdCookie", -1);
				if (cmdCookie != 20)
					return;

				int tag = intent.getIntExtra("command_tag", 0);
				boolean success = intent.getBooleanExtra("param_staus", false);
				if (success) {
					// Only tag 2 copies the edited text into the bean and asks the call history to
					// refresh; a success with another tag still saves the bean unchanged and
					// closes the screen.
					if (tag == 2) {
						phoneBean.displayName = nameEdit.getText().toString().trim();
						Intent i = new Intent("ws.cysano.im.model.constant.ACTION_UPDATE_PSTN_CALL_HISTORY");
						// setPackage keeps the refresh broadcast inside this app.
						i.setPackage(getPackageName());
						sendBroadcast(i);
					}
					CallPlanDao.savePhoneBean(
							String.valueOf(AppSession.getInstance().getCurrentUserId()),
							phoneBean,
							phoneBean.primaryFlag);
					finish();
				} else {
					// On failure the screen stays open with the typed name; the progress dialog is
					// dismissed in both cases.
					Toast.makeText(context, ResourceIds3.modifyPhoneNameFailed, Toast.LENGTH_LONG).show();
				}
				dismissDialog();
			}
		}
	};

	private void registerConnectivityReceiver() {
		IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
		safeRegisterReceiver(updateReceiver, filter);
	}

	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
		}
	};
}
