/*
 * Runs a card-payment screen: it checks the form fields, builds an encrypted purchase request,
 * hands it to the Jucore client, and then waits for the result on a local broadcast, with a
 * 30-second timeout. readIntentExtras fills the plan, price and number fields that the later steps
 * share. submitPurchase sets the AppSettings paying and waiting flags, and paymentResultReceiver
 * clears them. On success the receiver saves the call plan and the phone number when commandTag is
 * 13, shows a dialog, and one second later finishRunnable returns a result to the caller that
 * depends on fromSource and commandTag.
 */
package ws.cysano.im.ui.purchase.vault;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.base.dao.PrivateNumberDao;
import app.core.base.config.AppSettings;
import app.core.base.config.braintree.model.AddressInfo;
import app.core.base.config.braintree.model.PayInfo;
import app.core.base.config.braintree.model.DeviceData;
import app.core.base.config.braintree.model.BuyInfo;
import app.core.base.config.braintree.keys.PaymentKeys;
import app.core.base.config.braintree.util.AesUtil;
import app.crypto2.Base64Util;
import app.core.base.config.braintree.util.ProductHelper;
import app.data.Country;
import app.core.base.ui.dialog.CommonDialog;
import app.core.base.util.CommonUtil;
import app.core.base.util.CardEncryptor;
import app.util.ClickGuard;
import app.util.LoadingDialog;
import app.core.common.util.LogUtil;
import app.util.StringUtil;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import ws.cysano.im.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.BrainTreePurchaseParam;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.others.CountryListActivity;
import ws.cysano.im.ui.others.vault.VaultAdvancedVersionActivity;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;
import ws.cysano.im.ui.telvivex.PrivatePackageDetailsActivity;
import ws.cysano.im.ui.purchase.BrainTreeCVVExplanationActivity;

/**
 * The activity is its own click, focus and editor-action listener, so onClick and onFocusChange
 * tell the views apart by id.
 */
public class VaultBrainTreePurchaseActivity extends BasePrivateActivity implements View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener {
	private static final String TAG = "PrivateCreditCardPurchaseActivity";
	/**
	 * Non-cancelable loading dialog, shown while a country is being picked and while a purchase is
	 * being checked or is in flight.
	 */
	public LoadingDialog progressDialog;
	public Dialog paySuccessDialog;

	public EditText cardNumberEdit, expirationDateEdit, cvvCodeEdit, fullNameEdit, postalCodeEdit;
	public TextView cvvExplanationText, countrySelectText, errorText, postalCodeLabel;
	public ImageView backImage;
	public Button buyButton;
	/**
	 * Starts as an empty Country in readIntentExtras, so isPostalCodeValid fails until
	 * onActivityResult puts in a country that has a domain name.
	 */
	public Country country;

	/**
	 * planId and price come from the intent; productId and coupon are filled later from the result
	 * broadcast.
	 */
	public String planId = "", productId = "", price = "", coupon = "";
	public boolean isRenew;
	public CodeBean codeBean;
	/**
	 * True when no primary number is stored yet, so the bought number is saved as the primary one.
	 */
	public boolean primaryNumber;
	/**
	 * Stays 1 unless the result code is exactly 0 for a new number. It goes to PhoneBean and to
	 * the PrivatePackageDetailsActivity result.
	 */
	public int orderStatus = 1;
	/**
	 * Chooses the precondition check, the command tag sent (13 or 14) and the result set in
	 * finishRunnable.
	 */
	public String fromSource = "";
	/**
	 * Is -1 until the result broadcast sets it from "command_tag"; finishRunnable reads it to
	 * choose the result it returns.
	 */
	public int commandTag = -1;
	public int pendingStatus = 0;
	/**
	 * Created in readIntentExtras and cancelled in onDestroy; it runs the TimeoutTask.
	 */
	public Timer timer;
	/**
	 * smsCount, telTime and validDays are kept as strings and parsed with Integer.parseInt only in
	 * insertCallplanFromExtras.
	 */
	public String smsCount;
	public String telTime;
	public String validDays;
	public boolean multiCountryNumberTag;

	/**
	 * Trimmed name, copied from fullNameEdit on a buy click or on focus loss; isFullNameValid
	 * reads this field, not the view.
	 */
	public String fullName = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_private_credit_card);
		// bindViews has to run before readIntentExtras, which writes the price into buyButton.
		// initListeners runs last and registers the result receiver.
		bindViews();
		readIntentExtras();
		initListeners();
	}

	/**
	 * Only the two package sources carry a "code_bean" parcel. For them the bean gets the next
	 * display name from PrivateNumberDao, and primaryNumber is worked out before any purchase. For
	 * other sources codeBean stays null and isRenew stays false.
	 */
	public final void readIntentExtras() {
		country = new Country();
		timer = new Timer();
		fromSource = getIntent().getStringExtra("from");
		price = getIntent().getStringExtra("price");
		planId = getIntent().getStringExtra("planId");
		if (fromSource.equals("PrivatePackageDetailsActivity") || fromSource.equals("PrivateRenewActivity")) {
			isRenew = getIntent().getBooleanExtra("is_renew", false);
			codeBean = getIntent().getParcelableExtra("code_bean");
			codeBean.displayName = PrivateNumberDao.nextDisplayName();
			primaryNumber = !PrivateNumberDao.hasPrimaryNumber();
		}
		LogUtil.info(TAG, "FROM：" + fromSource + "isRenew:" + isRenew + "codeBean is null?" + (codeBean == null));
		// The button label is the private_btn_buy format string with the price passed in.
		buyButton.setText(getString(R.string.private_btn_buy, price));
		smsCount = getIntent().getStringExtra("sms_count");
		telTime = getIntent().getStringExtra("tel_time");
		validDays = getIntent().getStringExtra("valid");
		multiCountryNumberTag = getIntent().getBooleanExtra("multi_country_number_tag", false);
	}

	/**
	 * Looks up every view, clears the error line and builds both dialogs once, so later show and
	 * dismiss calls reuse the same instances.
	 */
	public final void bindViews() {
		cardNumberEdit = (EditText) findViewById(R.id.card_num_edittext);
		expirationDateEdit = (EditText) findViewById(R.id.expiration_date_edittext);
		cvvCodeEdit = (EditText) findViewById(R.id.cvv_code_edittext);
		fullNameEdit = (EditText) findViewById(R.id.full_name_edittext);
		postalCodeEdit = (EditText) findViewById(R.id.postal_code_edittext);
		cvvExplanationText = (TextView) findViewById(R.id.cvv_explation_text);
		countrySelectText = (TextView) findViewById(R.id.country_show_text);
		errorText = (TextView) findViewById(R.id.show_error_text);
		postalCodeLabel = (TextView) findViewById(R.id.postal_code_text);
		backImage = (ImageView) findViewById(R.id.iv_back);
		buyButton = (Button) findViewById(R.id.btn_buy_package);
		errorText.setText("");
		progressDialog = new LoadingDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		paySuccessDialog = createPaySuccessDialog(this);
	}

	/**
	 * Inflates the layout but uses only its inner dialog_view LinearLayout as the content, sized
	 * to fill the dialog. The dialog cannot be cancelled by the user and is dismissed only by
	 * finishRunnable.
	 */
	public Dialog createPaySuccessDialog(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.kexin_braintree_paysuccess_dialog, null);
		LinearLayout dialogView = (LinearLayout) layout.findViewById(R.id.dialog_view);
		Dialog dialog = new Dialog(context, R.style.braintree_pay_success_dialog);
		dialog.setCancelable(false);
		dialog.setContentView(dialogView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		return dialog;
	}

	/**
	 * Dismisses only when the dialog is showing and the activity is not finishing, so repeated
	 * calls from the several failure paths do nothing.
	 */
	public final void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
			progressDialog.dismiss();
		}
	}

	public final void dismissPaySuccessDialog() {
		if (paySuccessDialog != null && !isFinishing() && paySuccessDialog.isShowing()) {
			paySuccessDialog.dismiss();
		}
	}

	public final void openCvvExplanation() {
		Intent intent = new Intent(this, BrainTreeCVVExplanationActivity.class);
		startActivity(intent);
	}

	/**
	 * Request code 101 is matched in onActivityResult. The current country is passed only once one
	 * with a domain name has been picked.
	 */
	public final void openCountryList() {
		Intent intent = new Intent(this, CountryListActivity.class);
		intent.putExtra("tag", "PrivateCreditCardPurchaseActivity");
		if (!StringUtil.isEmpty(country.domainName)) {
			intent.putExtra("country", country);
		}
		startActivityForResult(intent, 101);
	}

	@Override
	public void onClick(View v) {
		if (null == v) {
			return;
		}
		switch (v.getId()) {
		case R.id.iv_back:
			onBackPressed();
			break;
		case R.id.btn_buy_package:
			if (!ClickGuard.isFastClick(3000, R.id.btn_buy_package)) {// 3s防抖动
				LogUtil.info(TAG, "pay btn clicked!");
				// The name is captured here because isFullNameValid reads the field. Clearing
				// focus on every input fires onFocusChange, which restyles the field that lost
				// focus.
				fullName = fullNameEdit.getText().toString().trim();
				fullNameEdit.clearFocus();
				cardNumberEdit.clearFocus();
				expirationDateEdit.clearFocus();
				cvvCodeEdit.clearFocus();
				postalCodeEdit.clearFocus();
				onPurchaseClicked();
			}
			break;
		case R.id.cvv_code_text:
			openCvvExplanation();
			break;
		case R.id.country_show_text:// 选择国家
			CommonUtil.hideKeyboard(this, v);
			// The progress dialog stays up while the country list is open; onActivityResult
			// dismisses it for request 101 whatever the result code.
			showProgressDialog();
			openCountryList();
			break;
		default:
			break;
		}
	}

	/**
	 * Wires the clicks, text watchers, focus handlers and DONE IME actions, then registers the
	 * payment result receiver that onDestroy unregisters.
	 */
	private void initListeners() {
		findViewById(R.id.cvv_code_text).setOnClickListener(this);
		cvvExplanationText.setOnClickListener(this);
		backImage.setOnClickListener(this);
		buyButton.setOnClickListener(this);
		countrySelectText.setOnClickListener(this);
		cardNumberEdit.addTextChangedListener(cardNumberWatcher);
		cardNumberEdit.setOnFocusChangeListener(this);
		cardNumberEdit.setOnEditorActionListener(this);
		cardNumberEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		expirationDateEdit.addTextChangedListener(expirationWatcher);
		expirationDateEdit.setOnFocusChangeListener(this);
		expirationDateEdit.setOnEditorActionListener(this);
		expirationDateEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		cvvCodeEdit.setOnFocusChangeListener(this);
		cvvCodeEdit.setOnEditorActionListener(this);
		cvvCodeEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		cvvCodeEdit.addTextChangedListener(cvvWatcher);
		fullNameEdit.setOnFocusChangeListener(this);
		fullNameEdit.setOnEditorActionListener(this);
		fullNameEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		fullNameEdit.addTextChangedListener(fullNameWatcher);
		postalCodeEdit.addTextChangedListener(postalCodeWatcher);
		postalCodeEdit.setOnFocusChangeListener(this);
		postalCodeEdit.setOnEditorActionListener(this);
		postalCodeEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// The same action string is checked again in onReceive before anything is processed.
		IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.WAIT_CREDITCARD");
		safeRegisterReceiver(paymentResultReceiver, filter);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
		ClickGuard.reset();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the timer, the pending timeout and the receiver so that no callback reaches the
		// activity after it is destroyed. unregisterReceiver throws IllegalArgumentException when
		// the receiver is not registered, and that exception is logged.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (null != timeoutTask) {
			try {
				timeoutTask.cancel();
				timeoutTask = null;
			} catch (Exception e) {
				LogUtil.info(TAG, "task cancell:" + e.toString());
			}
		}
		try {
			unregisterReceiver(paymentResultReceiver);
		} catch (IllegalArgumentException e) {
			LogUtil.info(TAG, "unRegRec:" + e.toString());
		}
	}

	/**
	 * Runs on the Timer thread 30 seconds after submitPurchase. It acts only if the progress
	 * dialog is still showing, which means no result arrived and no failure already hid it.
	 * showTimeoutDialog moves the dialog work to the UI thread.
	 */
	public class TimeoutTask extends TimerTask {
		@Override
		public void run() {
			if (null != progressDialog && progressDialog.isShowing() && !isFinishing()) {
				progressDialog.dismiss();
				showTimeoutDialog();
			}
		}
	}
	/**
	 * Holds the pending timeout; it is set to null once a result arrives or the activity is
	 * destroyed.
	 */
	public TimeoutTask timeoutTask;
	//交易接口返回
	public BroadcastReceiver paymentResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String localAction = intent.getAction();
			if ("ws.cysano.im.model.constant.WAIT_CREDITCARD".equals(localAction)) {
				// The timeout is cancelled first so the timeout dialog cannot follow a real
				// result.
				if (null != timeoutTask) {
					try {
						timeoutTask.cancel();
						timeoutTask = null;
					} catch (Exception e) {
						LogUtil.info(TAG, "task cancell:" + e.toString());
					}
				}
				// A missing errCode gives -1, which matches no case below, so only the progress
				// dialog is dismissed.
				int errCode = intent.getIntExtra("errCode", -1);
				LogUtil.info(TAG, "receive errorCode:" + errCode);
				commandTag = intent.getIntExtra("command_tag", -1);
				// Clears the flags that submitPurchase set before sending.
				AppSettings.getInstance().brainTreePaying = false;
				AppSettings.getInstance().brainTreeWaiting = false;
				switch (errCode) {
				// Codes 0 and 7 are both handled as success, but only command tag 13 writes local
				// records. A renewal updates the existing number; a new number saves a call plan
				// and then the phone number. For example, code 7 with tag 13 and isRenew false
				// reads the coupon, keeps orderStatus at 1, saves both records, and then shows the
				// success dialog.
				case 0:
				case 7:
					productId = intent.getStringExtra("productId");
					if (commandTag == 13) {
						if (isRenew) {
							reportPurchase();
						} else {
							coupon = intent.getStringExtra("coupon");
							if (errCode == 0) {
								orderStatus = 0;
							}
							if (multiCountryNumberTag) {
								insertCallplanFromExtras();
							} else {
								insertCallplanFromDescription();
							}
							insertPhoneNumber();
						}
					}
					break;
				case 1:
				case 3:
					showPayFailDialog(errCode);
					break;
				case 60:
				case 61:
				case 63:
					showPayFailDialog(errCode);
					break;
				case 64://超过最大套餐数量
					showPayFailDialog(errCode);
					break;
				case 9001:
					showPayFailDialog(errCode);
					break;
				case 9002:
					showPayFailDialog(errCode);
					break;
				}
				// Runs for every result code, including codes that no case handles.
				dismissProgressDialog();
				if ((errCode == 0 || errCode == 7) && !isFinishing()) {
					showPaySuccessDialog();
					// The one-second delay keeps the success dialog on screen before
					// finishRunnable dismisses it and finishes.
					handler.postDelayed(finishRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Created as a field while the activity is constructed on the main thread, so postDelayed runs
	 * finishRunnable on the main looper.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	public Runnable finishRunnable = new Runnable() {

		@Override
		public void run() {
			dismissPaySuccessDialog();
			// Tag 13 sets a result only for the two package sources, and tag 14 returns an empty
			// RESULT_OK. Any other tag finishes without setting a result.
			if (commandTag == 13) {
				if (fromSource.equals("PrivatePackageDetailsActivity")) {
					Intent data = new Intent(VaultBrainTreePurchaseActivity.this, PrivatePackageDetailsActivity.class);
					data.putExtra("go_to", 1);
					data.putExtra("is_braintree", true);
					data.putExtra("orderStatus", orderStatus);
					setResult(RESULT_OK, data);
				} else if (fromSource.equals("PrivateRenewActivity")) {
					Intent data = new Intent();
					data.putExtra("is_braintree", true);
					data.putExtra("command_tag", 5);
					data.putExtra("needToFinish", true);
					setResult(RESULT_OK, data);
				}
			} else if (commandTag == 14) {
				Intent data = new Intent();
				setResult(RESULT_OK, data);
			}
			finish();
		}
	};

	/**
	 * The progress dialog is shown first and hidden again on every early return. Each source must
	 * also pass its own plan check, and the purchase is sent only while isPurchaseEnabled is true.
	 */
	public final void onPurchaseClicked() {
		LogUtil.info(TAG, "onClick Purchase");
		showProgressDialog();
		if (!isFormValid()) {
			// Each update call rewrites the shared errorText, so a later valid field could clear
			// the message. The final showErrorText call sets it again from the whole form.
			updateCardNumberStyle(isCardNumberValid());
			updateExpirationStyle(isExpirationValid());
			updateCvvStyle(isCvvValid());
			updateFullNameStyle(isFullNameValid());
			updatePostalCodeStyle(isPostalCodeValid(country));
			showErrorText(!isFormValid());
			dismissProgressDialog();
			return;
		}

		showErrorText(false);

		// The package sources need both planId and codeBean, and the advanced-version source needs
		// planId. Other sources skip these checks.
		if (fromSource.equals("PrivatePackageDetailsActivity") || fromSource.equals("PrivateRenewActivity")) {
			if (StringUtil.isEmpty(planId) || codeBean == null) {// 套餐信息
				dismissProgressDialog();
				return;
			}
		} else if (fromSource.equals(VaultAdvancedVersionActivity.TAG)) {
			if (StringUtil.isEmpty(planId)) {
				dismissProgressDialog();
				return;
			}
		}

		if (AppSettings.getInstance().isPurchaseEnabled) {
			submitPurchase();
		} else {
			dismissProgressDialog();
			onPurchaseUnavailable();
		}
	}

	public final void submitPurchase() {
		LogUtil.info(TAG, "all params is ok");
		timeoutTask = new TimeoutTask();
		// The timeout is scheduled before the request is built. If building throws, the catch
		// hides the progress dialog, so the task later finds it hidden and shows nothing.
		timer.schedule(timeoutTask, 30 * 1000);
		try {
			// Removes the grouping spaces that cardNumberWatcher inserted.
			String cardNumber = cardNumberEdit.getText().toString().trim().replaceAll(" ", "");
			String cvvCode = cvvCodeEdit.getText().toString().trim().replaceAll(" ", "");
			String expiryDate = expirationDateEdit.getText().toString().trim();
			String postCode = postalCodeEdit.getText().toString().trim();
			AppSettings.getInstance().brainTreePaying = true;
			AppSettings.getInstance().brainTreeWaiting = true;
			// The expiry was checked as five characters containing "/", so "07/29" splits into
			// month "07" and year "29".
			String month = expiryDate.split("/")[0].toString();
			String year = expiryDate.split("/")[1].toString();
			BrainTreePurchaseParam purchaseParam = new BrainTreePurchaseParam();
			BuyInfo orderInfo = new BuyInfo();
			orderInfo.merchantAccount = AppSettings.getInstance().brainTreeConfig.merchantAccount;
			orderInfo.merchantId = AppSettings.getInstance().brainTreeConfig.merchantId;
			// Two payloads are built side by side. orderInfo becomes JSON and is AES-encrypted
			// into buyInfo, and purchaseParam carries the same fields one by one, with the card
			// fields each passed through CardEncryptor.
			purchaseParam.productId = orderInfo.productId = planId;
			purchaseParam.quantity = orderInfo.quantity = 1;
			// The price string is parsed once: orderInfo keeps the exact BigDecimal and
			// purchaseParam gets a float, so "9.99" becomes the nearest float to 9.99.
			BigDecimal bigDecimal = new BigDecimal(price);
			orderInfo.amount = bigDecimal;
			purchaseParam.amount = (float) bigDecimal.doubleValue();
			purchaseParam.currency = orderInfo.currency = "USD";
			purchaseParam.isoCountryCode = orderInfo.isoCountryCode = "US";
			purchaseParam.couponId = orderInfo.couponId = 0;
			purchaseParam.couponCode = orderInfo.couponCode = 0;
			purchaseParam.platform = orderInfo.platform = "Android";
			PayInfo cardInfo = new PayInfo();
			cardInfo.number = cardNumber;
			// The plain number goes only into cardInfo, which ends up inside the encrypted
			// buyInfo. purchaseParam gets the encrypted form; CVV, month and year are handled the
			// same way.
			purchaseParam.number = CardEncryptor.getInstance().encrypt(cardNumber);
			cardInfo.cvv = cvvCode;
			purchaseParam.cvv = CardEncryptor.getInstance().encrypt(cvvCode);
			cardInfo.month = month;
			purchaseParam.month = CardEncryptor.getInstance().encrypt(month);
			cardInfo.year = year;
			purchaseParam.year = CardEncryptor.getInstance().encrypt(year);
			DeviceData deviceInfo = new DeviceData();
			// A random UUID without hyphens (32 hex characters) serves as the session id in both
			// cardInfo.deviceData and purchaseParam.deviceData.
			String sessionId = UUID.randomUUID().toString().replaceAll("-", "");
			deviceInfo.sessionId = sessionId;
			deviceInfo.merchantId = "YOUR_MERCHANT_ID";
			cardInfo.deviceData = deviceInfo;
			purchaseParam.deviceData = CommonUtil.buildDeviceData(sessionId, "YOUR_MERCHANT_ID").toString();
			cardInfo.fullName = fullName;
			// Only the country code and the postal code are filled in the billing address; the
			// other parts are empty strings.
			AddressInfo billingInfo = new AddressInfo();
			billingInfo.givenName = "";
			billingInfo.surname = "";
			billingInfo.streetAddress = "";
			billingInfo.extendedAddress = "";
			billingInfo.locality = "";
			billingInfo.countryCode = country.domainName;
			billingInfo.postalCode = postCode;
			cardInfo.address = billingInfo;
			orderInfo.payInfo = cardInfo;
			// getBytes() uses the platform default charset. The AES output is Base64-encoded so it
			// can travel as a string.
			byte[] data = AesUtil.encrypt(CommonUtil.toJson(orderInfo).getBytes(), PaymentKeys.BUY_INFO_KEY);
			purchaseParam.buyInfo = Base64Util.encode(data);
			// The command tag passed here (13 or 14) comes back as "command_tag" in the result
			// broadcast and decides the local writes and the returned result.
			if (fromSource.equals("PrivatePackageDetailsActivity") || fromSource.equals("PrivateRenewActivity")) {
				purchaseParam.action = CommonUtil.getPurchaseAction(this.codeBean, isRenew);
				Jucore.getInstance().getClientInstance().PurchaseByBrainTree(new ProductHelper().getProductCode(planId), 13, purchaseParam);
			} else if (fromSource.equals(VaultAdvancedVersionActivity.TAG)) {
				purchaseParam.action = "";
				Jucore.getInstance().getClientInstance().PurchaseByBrainTree(new ProductHelper().getProductCode(planId), 14, purchaseParam);
			}
		} catch (Exception e) {
			LogUtil.info(TAG, "buyInfo  error->" + e.toString());
			dismissProgressDialog();
			e.printStackTrace();
		}
	}

	public final void showProgressDialog() {
		if (null != progressDialog && !progressDialog.isShowing() && !isFinishing()) {
			progressDialog.show();
		}
	}

	public final void showPaySuccessDialog() {
		if (paySuccessDialog != null && !isFinishing() && !paySuccessDialog.isShowing()) {
			paySuccessDialog.show();
		}
	}

	/**
	 * All five style methods follow one rule: red text plus the shared message, or black text with
	 * the message cleared. Because the message is shared, whichever of them runs last decides it.
	 */
	public final void updateCardNumberStyle(boolean valid) {
		if (!valid) {
			cardNumberEdit.setTextColor(getResources().getColor(R.color.credit_card_error_notice));
			showErrorText(true);
		} else {
			cardNumberEdit.setTextColor(getResources().getColor(R.color.black));
			showErrorText(false);
		}
	}

	public final void updateFullNameStyle(boolean valid) {
		if (!valid) {
			fullNameEdit.setTextColor(getResources().getColor(R.color.credit_card_error_notice));
			showErrorText(true);
		} else {
			fullNameEdit.setTextColor(getResources().getColor(R.color.black));
			showErrorText(false);
		}
	}

	public final void updatePostalCodeStyle(boolean valid) {
		if (!valid) {
			postalCodeEdit.setTextColor(getResources().getColor(R.color.credit_card_error_notice));
			showErrorText(true);
		} else {
			postalCodeEdit.setTextColor(getResources().getColor(R.color.black));
			showErrorText(false);
		}
	}

	public final void updateCvvStyle(boolean valid) {
		if (!valid) {
			cvvCodeEdit.setTextColor(getResources().getColor(R.color.credit_card_error_notice));
			showErrorText(true);
		} else {
			cvvCodeEdit.setTextColor(getResources().getColor(R.color.black));
			showErrorText(false);
		}
	}

	public final void updateExpirationStyle(boolean valid) {
		if (!valid) {
			expirationDateEdit.setTextColor(getResources().getColor(R.color.credit_card_error_notice));
			showErrorText(true);
		} else {
			expirationDateEdit.setTextColor(getResources().getColor(R.color.black));
			showErrorText(false);
		}
	}

	public final void showErrorText(boolean show) {
		if (show) {
			errorText.setText(getResources().getString(R.string.private_card_show_error_text));
		} else {
			errorText.setText("");
		}
	}

	/**
	 * Spaces are removed before counting, so "4111 1111 1111 1111" has 16 characters and passes;
	 * the allowed range is 12 to 19.
	 */
	public final boolean isCardNumberValid() {
		String cardNumber = cardNumberEdit.getText().toString().trim();
		if (StringUtil.isEmpty(cardNumber)) {
			return false;
		}
		cardNumber = cardNumber.replaceAll(" ", "");
		int cardLength = cardNumber.length();
		return cardLength >= 12 && cardLength <= 19;
	}

	/**
	 * Relies on fullName being refreshed first; the buy click and focus loss on the name field do
	 * that.
	 */
	public final boolean isFullNameValid() {
		if (StringUtil.isEmpty(fullName)) {
			return false;
		}
		return fullName.length() > 0;
	}

	/**
	 * Needs at least three characters after trimming; no upper bound is checked here.
	 */
	public final boolean isCvvValid() {
		String cvvCode = cvvCodeEdit.getText().toString().trim();
		if (StringUtil.isEmpty(cvvCode)) {
			return false;
		}
		return cvvCode.length() > 2;
	}

	/**
	 * A country with a domain name is required. US needs exactly 5 digits and CN exactly 6, while
	 * any other country accepts any non-empty code. For example, US with "1234" fails and with
	 * "12345" passes.
	 */
	public final boolean isPostalCodeValid(Country countryInfo) {
		String postCode = postalCodeEdit.getText().toString().trim();
		postCode = postCode.replaceAll(" ", "");
		if ((countryInfo == null)
				|| StringUtil.isEmpty(postCode)
				|| StringUtil.isEmpty(countryInfo.domainName)) {
			return false;
		} else if (postCode.length() <= 0) {
			return false;
		} else if (StringUtil.isEmpty(countryInfo.domainName)) {
			return false;
		} else {
			if (countryInfo.domainName.equals("US")) {
				return ((postCode.length() == 5) && StringUtil
						.isDigits(postCode));
			} else if (countryInfo.domainName.equals("CN")) {
				return ((postCode.length() == 6) && StringUtil
						.isDigits(postCode));
			} else if (postCode.length() > 0) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Needs exactly five characters containing "/", a month from 1 to 12 and a year of at least 0.
	 * "07/29" passes and "13/29" fails.
	 */
	public final boolean isExpirationValid() {
		String cardExpirationDate = expirationDateEdit.getText().toString()
				.trim();
		if (StringUtil.isEmpty(cardExpirationDate)) {
			return false;
		} else {
			if (cardExpirationDate.contains("/")
					&& cardExpirationDate.length() == 5) {
				int month = Integer.parseInt(cardExpirationDate.split("/")[0]
						.toString());
				int year = Integer.parseInt(cardExpirationDate.split("/")[1]
						.toString());
				if (month > 0 && month < 13 && year >= 0) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
	}

	/**
	 * Expiration is checked first and the rest stop at the first failure, so this call does no
	 * styling; onPurchaseClicked restyles every field on its own.
	 */
	public final boolean isFormValid() {
		return isExpirationValid() && isCardNumberValid() && isCvvValid() && isFullNameValid() && isPostalCodeValid(country);
	}

	/** card number **/
	public TextWatcher cardNumberWatcher = new TextWatcher() {
		int afterTotalLen = 0;
		int totalLen = 0;

		boolean cardNumberChanged = false;
		int cursorPosition = 0;
		char[] dest;
		StringBuffer sbContent = new StringBuffer();
		int spaceLen = 0;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			totalLen = s.length();
			sbContent.append(s.toString());
			// Reformatting is armed only when the length changed and is over 3. The setText in
			// afterTextChanged runs this method again while the flag is still true, which turns it
			// off, so the nested afterTextChanged does nothing and there is no loop.
			if (totalLen != afterTotalLen && totalLen > 3 && !cardNumberChanged)
				cardNumberChanged = true;
			else {
				cardNumberChanged = false;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			afterTotalLen = s.length();
			// Empties the buffer so onTextChanged appends only the new text.
			if (sbContent.length() > 0) {
				sbContent.delete(0, sbContent.length());
			}
			spaceLen = 0;
			for (int i = 0; i < s.length(); i++) {
				if (s.charAt(i) == ' ') {
					spaceLen++;
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (cardNumberChanged) {
				cursorPosition = cardNumberEdit.getSelectionEnd();

				// All spaces are removed first so the digits can be regrouped from scratch.
				int index = 0;
				while (index < sbContent.length()) {
					if (sbContent.charAt(index) == ' ') {
						sbContent.deleteCharAt(index);
						continue;
					}
					index++;
				}

				int newSpaceLen = 0;
				for (int i = 0; i < sbContent.length(); i++) {
					// The indices already count the spaces inserted before them. Nine digits get a
					// space at 4, giving length 10, then another at 9, which yields "4111 1111 1".
					if (i == 4 || i == 4 + 4 + 1 || i == 14 || i == 19) {
						sbContent.insert(i, ' ');
						newSpaceLen++;
					}
				}

				// The cursor moves right by the number of added spaces, so typing the fifth digit
				// moves it past the new space. Deletions leave it where it is, and it is then
				// clamped to the text length.
				if (newSpaceLen > spaceLen) {
					cursorPosition += newSpaceLen - spaceLen;
				}

				dest = new char[sbContent.length()];
				sbContent.getChars(0, sbContent.length(), dest, 0);
				String str = sbContent.toString();
				if (cursorPosition > str.length()) {
					cursorPosition = str.length();
				} else if (cursorPosition < 0) {
					cursorPosition = 0;
				}
				cardNumberEdit.setText(str);
				Selection.setSelection(cardNumberEdit.getText(),
						cursorPosition);
				cardNumberChanged = false;
			}
		}
	};
	/** expiration date **/
	public TextWatcher expirationWatcher = new TextWatcher() {
		int afterTotalLen = 0;
		int totalLen = 0;

		boolean cardNumberChanged = false;
		int cursorPosition = 0;
		char[] dest;
		StringBuffer sbContent = new StringBuffer();
		int spaceLen = 0;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			totalLen = s.length();
			sbContent.append(s.toString());
			// Reformatting starts from two characters; the toggle on the reused cardNumberChanged
			// flag stops the nested call started by setText.
			if (totalLen != afterTotalLen && totalLen > 1 && !cardNumberChanged)
				cardNumberChanged = true;
			else {
				cardNumberChanged = false;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			afterTotalLen = s.length();
			if (sbContent.length() > 0) {
				sbContent.delete(0, sbContent.length());
			}
			spaceLen = 0;
			for (int i = 0; i < s.length(); i++) {
				if (s.charAt(i) == '/') {
					spaceLen++;
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (cardNumberChanged) {
				cursorPosition = expirationDateEdit.getSelectionEnd();
				int index = 0;
				while (index < sbContent.length()) {
					if (sbContent.charAt(index) == '/') {
						sbContent.deleteCharAt(index);
						continue;
					}
					index++;
				}

				int newSpaceLen = 0;
				for (int i = 0; i < sbContent.length(); i++) {
					if (i == 2) {
						sbContent.insert(i, '/');
						newSpaceLen++;
					}
				}

				if (newSpaceLen > spaceLen) {
					cursorPosition += newSpaceLen - spaceLen;
				}

				dest = new char[sbContent.length()];
				sbContent.getChars(0, sbContent.length(), dest, 0);
				String str = sbContent.toString();
				if (cursorPosition > str.length()) {
					cursorPosition = str.length();
				} else if (cursorPosition < 0) {
					cursorPosition = 0;
				}
				expirationDateEdit.setText(str);
				Selection.setSelection(expirationDateEdit.getText(),
						cursorPosition);
				cardNumberChanged = false;
			}
		}
	};
	/** postal code **/
	public TextWatcher postalCodeWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (country != null
					&& !StringUtil.isEmpty(country.domainName)) {
				String postCode = s.toString().trim();
				if (country.domainName.equals("US")) {
					if (postCode.length() > 5) {
						postalCodeEdit.setText(postCode.subSequence(0, 5));
						postalCodeEdit.setSelection(5);
					}
				} else if (country.domainName.equals("CN")) {
					if (postCode.length() > 6) {
						postalCodeEdit.setText(postCode.subSequence(0, 6));
						postalCodeEdit.setSelection(6);
					}
				}
			}
		}
	};
	/**
	 * Registered in initListeners but does nothing; the name is read on focus loss and on a buy
	 * click instead.
	 */
	public TextWatcher fullNameWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	/** cvv code **/
	public TextWatcher cvvWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * The title is always set. A message, ending with the formatted error code, is set only for
	 * the listed codes, so any other code shows the title alone. Nothing is shown once the
	 * activity is finishing.
	 */
	public final void showPayFailDialog(int errCode) {
		if (isFinishing()) {
			return;
		} else {
			CommonDialog commonDialog = new CommonDialog(this);
			commonDialog.setTitle(R.string.private_credit_card_pay_fail_title);
			if (errCode == 1 || errCode == 3 || errCode == 60
					|| errCode == 61 || errCode == 63 || errCode == -1) {
				commonDialog.setMessage(getResources().getString(R.string.private_credit_card_pay_fail_content)+
						getResources().getString(R.string.private_credit_card_errorcode,errCode));
			}else if(errCode==64){//超过最大套餐数量
				commonDialog.setMessage(getResources().getString(R.string.private_credit_card_pay_ExceedQuota)+
						getResources().getString(R.string.private_credit_card_errorcode,errCode));
			}else if(errCode==9001){
				commonDialog.setMessage(getResources().getString(R.string.private_credit_card_pay_block)+
						getResources().getString(R.string.private_credit_card_errorcode,errCode));
			}else if(errCode==9002){
				commonDialog.setMessage(getResources().getString(R.string.private_credit_card_pay_black_list)+
						getResources().getString(R.string.private_credit_card_errorcode,errCode));
			}
			commonDialog.setPositiveButton(R.string.ok,null);
			commonDialog.show();
		}
	}

	/**
	 * Called from the Timer thread, so the dialog is built and shown through runOnUiThread.
	 */
	public final void showTimeoutDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CommonDialog commonDialog = new CommonDialog(VaultBrainTreePurchaseActivity.this);
				commonDialog.setTitle(R.string.private_credit_card_pay_time_out_title);
				commonDialog.setMessage(R.string.private_credit_card_pay_time_out_content);
				commonDialog.setPositiveButton(R.string.ok, null);
				commonDialog.show();
			}
		});
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		return false;//返回true，事件不会传递；返回false，才能传递
	}

	/**
	 * Gaining focus always shows a field as valid; losing focus runs that field's check. Any field
	 * that is not listed is ignored.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (null == v) {
			return;
		}
		switch (v.getId()) {
		case R.id.card_num_edittext:
			if (!hasFocus) {
				updateCardNumberStyle(isCardNumberValid());
			} else {
				updateCardNumberStyle(true);
			}
			break;
		case R.id.full_name_edittext:
			if (!hasFocus) {
				fullName = fullNameEdit.getText().toString().trim();
				updateFullNameStyle(isFullNameValid());
			} else {
				updateFullNameStyle(true);
				// On focus gain the trimmed name is written back into the field and the cursor
				// moved to the end, which drops any spaces typed earlier.
				if (fullName.length() > 0) {
					fullNameEdit.setText(fullName);
					fullNameEdit.setSelection(fullName.length());
				}
			}
			break;
		case R.id.postal_code_edittext:
			if (!hasFocus) {
				updatePostalCodeStyle(isPostalCodeValid(country));
			} else {
				updatePostalCodeStyle(true);
			}
			break;
		case R.id.cvv_code_edittext:
			if (!hasFocus) {
				updateCvvStyle(isCvvValid());
			} else {
				updateCvvStyle(true);
			}
			break;
		case R.id.expiration_date_edittext:
			if (!hasFocus) {
				updateExpirationStyle(isExpirationValid());
			} else {
				updateExpirationStyle(true);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Renewal path: marks the stored number given by the "phone_number" extra as renewed for the
	 * current user.
	 */
	public final void reportPurchase() {
		PrivateNumberDao.updateRenewedNumber(String.valueOf(AppSettings.getInstance().getUserId()), getIntent().getStringExtra("phone_number"));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The progress dialog shown by the country click is hidden whatever the result code; the
		// country is replaced only on RESULT_OK.
		if (requestCode == 101) {
			dismissProgressDialog();
		}
		if (requestCode == 101 && resultCode == RESULT_OK) {
			country = (Country) data.getSerializableExtra("country");
			if (country != null && !StringUtil.isEmpty(country.domainName)) {
				Locale locale = getResources().getConfiguration().locale;
				String lang = locale.getCountry();
				// The device locale decides the display name: country "CN" shows chineseName and
				// any other shows englishName.
				if (lang.equalsIgnoreCase("CN")) {
					countrySelectText.setText(country.chineseName);
				} else {
					countrySelectText.setText(country.englishName);
				}
				if (country.domainName.equals("US")) {
					postalCodeLabel.setText(getResources().getString(R.string.private_card_zip_code));
				} else {
					postalCodeLabel.setText(getResources().getString(R.string.private_card_postal_code));
				}

				// The postal code is checked again for the new country only when it is not empty,
				// so picking a country does not mark an empty field red.
				postalCodeEdit.clearFocus();
				String postCode = postalCodeEdit.getText().toString().trim();
				postCode = postCode.replaceAll(" ", "");
				if(!StringUtil.isEmpty(postCode))
					updatePostalCodeStyle(isPostalCodeValid(country));
			}
		}
	}

	/**
	 * Does nothing if the plan is already stored for this number. Otherwise it reads a
	 * comma-separated string resource, where entries 1, 2 and 3 are the minutes, the texts and the
	 * valid days. The end time is the current epoch seconds plus days × 86400, so 30 days adds
	 * 2,592,000 seconds.
	 */
	public final void insertCallplanFromDescription() {
		String userId = String.valueOf(AppSettings.getInstance().getUserId());
		String phoneNumber = getIntent().getStringExtra("phone_number");
		if (PrivateNumberDao.hasCallplan(userId, phoneNumber,planId)) {
			return;
		}
		Callplan callplan = new Callplan();
		callplan.phoneNum = getIntent().getStringExtra("phone_number");
		String[] desc = null;
		if ("CM_AND_IAP_FENMENIX_01".equals(planId)) {
			desc = getString(R.string.private_one_desc_package_old_tag).split(",");
			callplan.planName = getString(R.string.Key_5065_Mini_Plan);
		} else if ("CM_AND_IAP_NEW_FENMENIX_01".equals(planId)) {
			desc = getString(R.string.private_one_desc_package_tag).split(",");
			callplan.planName = getString(R.string.Key_5065_Mini_Plan);
		} else if ("CM_AND_IAP_NEW_FENMENIX_01_UPGRADE".equals(planId)) {
			desc = getString(R.string.private_one_desc_package_upgrade_tag).split(",");
			callplan.planName = getString(R.string.small_package);
		} else if ("CM_AND_IAP_FENMENIX_03".equals(planId)) {
			desc = getString(R.string.private_three_desc_package_tag).split(",");
			callplan.planName = getString(R.string.private_three_months_package);
		} else if ("CM_AND_IAP_FENMENIX_06".equals(planId)) {
			desc = getString(R.string.private_six_desc_package_tag).split(",");
			callplan.planName = getString(R.string.Key_5031_call_plan_180day);
		} else if ("CM_AND_IAP_NEW_FENMENIX_06_UPGRADE".equals(planId)) {
			desc = getString(R.string.private_six_desc_package_upgrade_tag).split(",");
			callplan.planName = getString(R.string.Key_5031_call_plan_180day);
		} else if ("CM_AND_IAP_FENMENIX_11".equals(planId)) {
			desc = getString(R.string.private_year_desc_package_tag).split(",");
			callplan.planName = "1 Year Plan";
		} else {
			desc = getString(R.string.private_one_desc_package_upgrade_tag).split(",");
			callplan.planName = getString(R.string.small_package);
		}
		LogUtil.info("PrivateCreditCardPurchaseActivity", "marlow note : " + VaultBrainTreePurchaseActivity.class.getName() + "insertCallplan");
		callplan.productId = planId;
		callplan.maxTotalMinutes = Integer.parseInt(desc[1]);
		callplan.maxTotalTexts = Integer.parseInt(desc[2]);
		callplan.expiration = Integer.parseInt(desc[3]);
		callplan.endTime = System.currentTimeMillis() / 1000 + Integer.parseInt(desc[3]) * 24 * 60
				* 60;
		PrivateNumberDao.saveCallplan(userId, callplan);
	}

	/**
	 * Works like insertCallplanFromDescription, but the limits come from the intent extras. A
	 * validDays of "90" sets expiration to 90 and endTime to now plus 7,776,000 seconds. Unknown
	 * plan ids get the Mini Plan name.
	 */
	public final void insertCallplanFromExtras() {
		String userId = String.valueOf(AppSettings.getInstance().getUserId());
		String phoneNumber = getIntent().getStringExtra("phone_number");
		if (PrivateNumberDao.hasCallplan(userId, phoneNumber,planId)) {
			return;
		}
		Callplan callplan = new Callplan();
		callplan.phoneNum = getIntent().getStringExtra("phone_number");
		if ("CM_AND_IAP_FENMENIX_01".equals(planId)) {
			callplan.planName = getString(R.string.Key_5065_Mini_Plan);
		} else if ("CM_AND_NEWCALLINGPLAN_04".equals(planId)) {
			callplan.planName = getString(R.string.Key_5065_Mini_Plan);
		} else if ("CM_AND_NEWCALLINGPLAN_03".equals(planId)) {
			callplan.planName = getString(R.string.private_three_months_package);
		} else if ("CM_AND_NEWCALLINGPLAN_02".equals(planId)) {
			callplan.planName = getString(R.string.Key_5031_call_plan_180day);
		} else if ("CM_AND_NEWCALLINGPLAN_01".equals(planId)) {
			callplan.planName = getString(R.string.Key_5065_Unlimited_Plan);
		} else {
			callplan.planName = getString(R.string.Key_5065_Mini_Plan);
		}

		callplan.productId = planId;
		callplan.maxTotalMinutes = Integer.parseInt(telTime);
		callplan.maxTotalTexts = Integer.parseInt(smsCount);
		callplan.expiration = Integer.parseInt(validDays);
		callplan.endTime = System.currentTimeMillis() / 1000 + Integer.parseInt(validDays) * 24 * 60
				* 60;
		PrivateNumberDao.saveCallplan(userId, callplan);
	}

	/**
	 * Copies the number details from codeBean and the result fields (orderStatus, coupon,
	 * productId) into a PhoneBean stored for the current user. It needs codeBean, which only the
	 * package sources provide.
	 */
	public final void insertPhoneNumber() {
		PhoneBean phoneBean = new PhoneBean();
		phoneBean.countryCode = codeBean.countryCode;
		phoneBean.areaCode = codeBean.areaCode;
		phoneBean.phoneNumber = codeBean.phoneNumber;
		phoneBean.payType = 1;
		phoneBean.primaryFlag = primaryNumber;
		phoneBean.displayName = codeBean.displayName;
		phoneBean.orderStatus = orderStatus;
		phoneBean.coupon = coupon;
		phoneBean.productId = productId;
		phoneBean.type = 3;
		phoneBean.provision = 0xf;
		phoneBean.codeValue = codeBean.codeValue;
		phoneBean.createTime = System.currentTimeMillis();
		phoneBean.status = 0;
		phoneBean.providerId = codeBean.providerId;
		// Numbers with isoCountryName "CA" get a fixed package service id. Otherwise the bean's id
		// is used, with null stored as an empty string.
		if (codeBean.isoCountryName != null && codeBean.isoCountryName.equals("CA")) {
			phoneBean.packageServiceId = "CM00001";
		} else {
			phoneBean.packageServiceId = codeBean.packageServiceId == null ? "" : codeBean.packageServiceId;
		}
		PrivateNumberDao.savePhoneNumber(String.valueOf(AppSettings.getInstance().getUserId()), phoneBean);
	}

	/** Purchases are off while the server is not connected: the user is told the network is down. */
	public final void onPurchaseUnavailable() {
		app.util.FileUtils.showNetworkError(this);
	}
}
