/*
 * Routes an incoming request to one private-number screen and then gets out of the way. onCreate
 * and onNewIntent read the "coupon" and "go_to" extras and start the number selection, number
 * details or number manager screen. Each open method sets the isCreate and isReselect flags, which
 * onResume then reads. If no route was taken on first creation, onResume launches the get-a-number
 * screen. On later resumes the activity finishes itself unless a number reselection is in
 * progress.
 */
package ws.cysano.im.ui.telvivex;

import android.content.Intent;
import android.os.Bundle;

import app.db2.CallPlanDao;

import app.core2.AppSession;

import app.util.CMTracer;
import app.util.StringHelper;

import app.solrarex.PhoneNumberUtil;

import ws.cysano.im.ui.view.BaseActivity;

public class PrivateInterimActivity extends BaseActivity {
	/**
	 * True until the first onResume, or until a details, manager or selection route clears it;
	 * while true, onResume opens the get-a-number screen instead of finishing.
	 */
	public boolean isCreate = true;
	/**
	 * Set only by openSelectNumber, so the onResume that follows the selection hand-off returns
	 * early and keeps this activity alive.
	 */
	public boolean isReselect = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CMTracer.info("PrivateInterimActivity", "onCreate, 1_EXTRA_COUPON:" + getIntent().getStringExtra("coupon")
				+ ", code :" + getIntent().getIntExtra("go_to", -1));

		Intent intent = getIntent();
		// A non-empty coupon wins over any go_to value. go_to defaults to -1, so an intent with
		// neither extra starts nothing here, and onResume then opens the get-a-number screen.
		if (!StringHelper.isNullOrEmpty(intent.getStringExtra("coupon"))) {
			openSelectNumber(intent); // 跳转到选择号码界面
		} else if (intent.getIntExtra("go_to", -1) == 1) {
			openPhoneNumberDetails(intent);// 跳转到号码详情页面
			return;
		} else if (intent.getIntExtra("go_to", -1) == 2) {
			openSelectPhoneNumber(intent); // 跳转到选择号码页面
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		CMTracer.info("PrivateInterimActivity", "onNewIntent, 2_EXTRA_COUPON:" + intent.getStringExtra("coupon") + ", code :"
				+ intent.getIntExtra("go_to", -1));
		if (!StringHelper.isNullOrEmpty(intent.getStringExtra("coupon"))) { // 跳转到选择号码界面
			openSelectNumber(intent);
		} else if (intent.getIntExtra("go_to", -1) == 1) {
			openPhoneNumberDetails(intent); // 跳转到号码详情页面
		} else if (intent.getIntExtra("go_to", -1) == 2) {
			openSelectPhoneNumber(intent); // 跳转到选择号码页面
		} else { // 跳转到号码列表界面
			openPhoneNumberManager();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		CMTracer.info("PrivateInterimActivity", "onResume, isReselect:" + isReselect + ", isCreate:" + isCreate);
		// Example: a coupon intent sets isReselect, so this returns; a go_to of 1 clears both
		// flags, so the resume below finishes the activity.
		if (isReselect) {
			return;
		}

		if (isCreate) {
			openGetAPhoneNumber();
		} else {
			finish();
		}
		isCreate = false;
	}

	public final void openSelectNumber(Intent intent) {
		isReselect = true;
		int countryCode = intent.getIntExtra("country_code", 0);
		Intent i;
		// Special country codes go to the multi-country picker with the code set explicitly;
		// putExtras then copies every extra of the incoming intent onto either target.
		if (PhoneNumberUtil.isSpecialCountryCode(countryCode)) {
			i = new Intent(this, PrivateMultiCountrySelectNumberActivity.class);
			i.putExtra("country_code", countryCode);
		} else {
			i = new Intent(this, PrivateSelectPhoneNumberActivity.class);
		}
		i.putExtras(intent);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	public final void openPhoneNumberDetails(Intent intent) {
		isReselect = false;
		isCreate = false;

		Intent i = new Intent(this, PrivatePhoneNumberDetailsActivity.class);
		i.putExtras(intent);
		startActivity(i);
	}

	public final void openPhoneNumberManager() {
		String userId = String.valueOf(AppSession.getInstance().getCurrentUserId());
		// When the current user has no stored call plan, nothing is opened and neither flag
		// changes.
		if (CallPlanDao.hasCallPlan(userId)) {
			CMTracer.info("PrivateInterimActivity", "managerPhoneNumber");
			isReselect = false;
			isCreate = false;
			Intent intent = new Intent(this, PrivatePhoneNumberManagerActivity.class);
			intent.putExtra("from", "PrivateInterimActivity");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	public final void openSelectPhoneNumber(Intent intent) {
		isReselect = false;
		isCreate = false;

		// Starts the selection screen without copying the incoming intent's extras.
		Intent i = new Intent(this, PrivateSelectPhoneNumberActivity.class);
		startActivity(i);
	}

	private void openGetAPhoneNumber() {
		Intent intent = new Intent();
		intent.setClass(this, PrivateGetAPhoneNumberActivity.class);
		intent.putExtra("jumpClearTop", true);
		startActivity(intent);
		// Finishing right after the start makes the new screen replace this one.
		finish();
	}

}
