/*
 * Looks up call, SMS and MMS rates for a destination country. The country starts from the SIM and
 * can be changed through a country picker, a contact's number or a typed number; each change calls
 * requestRates. requestRates shows the loading dialog and starts a REST query whose answer arrives
 * as an "action_get_phone_rates" broadcast. ratesReceiver then dismisses the dialog and writes the
 * three rates. onCreate registers the receiver and builds the dialog before initFields sends the
 * first query.
 */
package ws.cysano.im.ui.telvivex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import phone.number.PhoneNumberFormatUtil;

import app.util.PhoneSmsUtil;
import app.util.LoadingDialog;
import app.util.SoftKeyboardUtil;
import app.util.StringHelper;
import app.util.PhoneUtils;

import app.data.Country;

import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCall;
import ws.cysano.im.ui.contacts.private_number.DialChooseContactActivity;
import ws.cysano.im.ui.others.CountryListActivity;

import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;

public class PrivateMultiCountryCallingRatesActivity extends BasePrivateActivity implements View.OnClickListener {

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult.
	 */
	public final int countryRequestCode = 1;
	public final int contactRequestCode = 2;

	public TextView callRateText;
	public TextView smsRateText;
	public TextView mmsRateText;
	public TextView countryText;

	public ImageView contactButton;
	public EditText numberEdit;

	public Button queryButton;
	public LinearLayout ratesLayout;

	/**
	 * Read by requestRates and updateCountryText, so it must be set before either runs.
	 */
	public Country country;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceIdsGroupG.privateMultiCountryCallingRates);
		findViewById(ResourceIds2.titleBack).setOnClickListener(this);
		setTitleText(getString(ResourceIds3.callingRatesTitle));

		// Registered before the first query so the reply broadcast is not missed.
		registerRatesReceiver();
		initViews();
		initFields();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered; that case is ignored.
			unregisterReceiver(ratesReceiver);
		} catch (IllegalArgumentException e) {
			// 接收器未注册
		}
	}

	public final void registerRatesReceiver() {
		IntentFilter intentFilter = new IntentFilter("action_get_phone_rates");
		PhoneUtils.registerNotExportedReceiver(this, ratesReceiver, intentFilter);
	}

	private void initFields() {
		// The SIM country picks both the initial label and the first rates query.
		country = PhoneSmsUtil.getSimCountry(this);
		updateCountryText();
		requestRates();
	}

	/**
	 * 初始化所有View
	 */
	private void initViews() {
		dialog = new LoadingDialog(this);
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);

		queryButton = (Button) findViewById(ResourceIds2.ratesQueryButton);
		ratesLayout = (LinearLayout) findViewById(ResourceIds2.ratesLayout);

		contactButton = (ImageView) findViewById(ResourceIds2.ratesContactButton);

		numberEdit = (EditText) findViewById(ResourceIds2.ratesNumberEdit);
		countryText = (TextView) findViewById(ResourceIds2.ratesCountryText);
		callRateText = (TextView) findViewById(ResourceIds2.ratesCallText);
		smsRateText = (TextView) findViewById(ResourceIds2.ratesSmsText);
		mmsRateText = (TextView) findViewById(ResourceIds2.ratesMmsText);

		contactButton.setOnClickListener(this);
		countryText.setOnClickListener(this);
		queryButton.setOnClickListener(this);
		numberEdit.setOnClickListener(this);
		// Focus on the number field swaps the rates panel for the query button, and losing focus
		// swaps them back.
		numberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					Log.i("CallingRatesActivity", "get focus");
					showQueryButton(true);
				} else {
					Log.i("CallingRatesActivity", "not focus");
					showQueryButton(false);
				}
			}
		});
	}

	/**
	 * The query button and the rates panel are never visible together; the null check guards calls
	 * made before initViews.
	 */
	public final void showQueryButton(boolean show) {
		if (queryButton != null) {
			if (show) {
				queryButton.setVisibility(View.VISIBLE);
				ratesLayout.setVisibility(View.GONE);
			} else {
				queryButton.setVisibility(View.GONE);
				ratesLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case countryRequestCode:
			if (resultCode == RESULT_OK) {
				Country c = (Country) intent.getSerializableExtra("country");
				// Re-queries only when the picked country's phone code differs from the current
				// one, and clears the number so it cannot disagree with the new country; picking
				// the same code does nothing.
				if (country != null && !country.phoneCode.equals(c.phoneCode)) {
					country = c;
					updateCountryText();

					numberEdit.setText("");
					requestRates();
				}
			}
			break;
		case contactRequestCode:
			if (RESULT_OK == resultCode) {
				String phoneNumber = intent.getStringExtra("phoneNumber");
				if (!StringHelper.isNullOrEmpty(phoneNumber)) {
					numberEdit.setText(phoneNumber);
					numberEdit.setSelection(phoneNumber.length());
					// The contact's number can switch the country; if its country code matches the
					// current one, no new query is sent.
					selectCountryByNumber(phoneNumber);
				}
			}
		}

	}

	@Override
	public void onClick(View view) {
		int id = view.getId();

		if (id == ResourceIds2.ratesContactButton) {
			startActivityForResult(new Intent(this, DialChooseContactActivity.class), contactRequestCode);
		} else if (id == ResourceIds2.ratesCountryText) {
			Intent intent = new Intent(this, CountryListActivity.class);
			intent.putExtra("tag", "CallingRatesActivity");
			intent.putExtra("country", country);
			startActivityForResult(intent, countryRequestCode);
		} else if (id == ResourceIds2.ratesQueryButton) {
			showQueryButton(false);
			// selectCountryByNumber requests rates only when the country changes, so this
			// reference check sends the request in the other case. Example: with +86 current,
			// typing "+44 20..." switches to +44 and queries once. Typing "+86..." or leaving the
			// field empty keeps +86, and the single query is sent here.
			Country previous = country;
			selectCountryByNumber(numberEdit.getText().toString());
			if (country == previous) {
				requestRates();
			}
			SoftKeyboardUtil.hideKeyboard(this);
		} else if (id == ResourceIds2.ratesNumberEdit) {
			showQueryButton(true);
		} else if (id == ResourceIds2.titleBack) {
			finish();
		}
	}

	public BroadcastReceiver ratesReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("action_get_phone_rates".equals(intent.getAction())) {
				// Any broadcast with this action dismisses the dialog and fills the rates,
				// whichever query it answers.
				dismissDialog();

				showRates(intent);
			}
		}
	};

	public final void requestRates() {
		dialog.show();

		// Sends one query per call; the loading dialog stays up until the reply broadcast arrives.
		CommonRestCall.queryRates(country.phoneCode);
	}

	public final void selectCountryByNumber(String phoneNumber) {
		if (!StringHelper.isNullOrEmpty(phoneNumber)) {
			// A number that cannot be parsed yields null and leaves the country and rates
			// unchanged.
			PhoneNumber entry = PhoneNumberFormatUtil.parsePhoneNumber(phoneNumber);// 解析字符串
			if (entry != null) {
				Country c = PhoneSmsUtil.findCountryById(this, entry.getCountryCode());
				// The country changes only when a country exists for the parsed code, a current
				// country is set, and the two phone codes differ.
				if (c != null && country != null && !country.phoneCode.equals(c.phoneCode)) {
					country = c;
					updateCountryText();
					requestRates();
				}
			}
		}
	}

	public final void updateCountryText() {
		// The locale's country code, not its language, picks the name: "CN" gives the Chinese name
		// and anything else the English one, e.g. the English name followed by "(+44)".
		String language = getResources().getConfiguration().locale.getCountry();
		String countryName = "";
		if ("CN".equalsIgnoreCase(language)) {
			countryName = country.chineseName + "(+" + country.phoneCode + ")";
		} else {
			countryName = country.englishName + "(+" + country.phoneCode + ")";
		}

		if (countryText != null) {
			countryText.setText(countryName);
		}
	}

	public final void showRates(Intent intent) {
		String smsRate = intent.getStringExtra("smsRate");
		String callRate = intent.getStringExtra("callRate");
		String mmsRate = intent.getStringExtra("mmsRate");
		// SMS and MMS share one format string and the call rate has its own; the rate strings are
		// inserted as received.
		callRateText.setText(getString(ResourceIds3.callRateFormat, callRate));
		smsRateText.setText(getString(ResourceIds3.messageRateFormat, smsRate));
		mmsRateText.setText(getString(ResourceIds3.messageRateFormat, mmsRate));
	}
}
