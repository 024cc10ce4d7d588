/*
 * Lets the user pick a phone number. Letters typed into the search box look up matching area codes
 * in CountryCodeDatabase. A three-digit entry or a tapped area code sends a number search through
 * Jucore. Numbers kept in AppSession are listed five per page, with a refresh row to move on.
 * Results come back as broadcasts handled by PhoneNumberReceiver, which, with ResultFilterTask and
 * ResultApplyTask, drives this screen through the static accessors at the end of the class. A
 * chosen number opens SubsNumberDetailsActivity at once when it is Canadian, or after a status
 * check otherwise; both use request code 1, and a RESULT_OK answer finishes this screen with
 * RESULT_OK.
 */
package ws.cysano.im.ui.telvivex.ad_flow;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import app.phone.list.CodeListAdapter;
import app.analytics.Analytics;
import analytics.EventTracker;
import app.core2.AppSession;
import app.db2.CallPlanDao;
import app.db2.CountryCodeDatabase;
import app.db2.SameCityDb;
import app.db2.UsAreaCodeDb;
import app.dialog2.MessageDialog;
import app.telvivex.gift.GiftTrialManager;
import app.permission.PermissionManager;
import resources.Layouts;
import resources.Strings;
import resources.ViewIds;
import app.util.ClickGuard;
import app.util.LoadingDialog;
import util.LogTracer;
import app.util.PhoneUtils;
import app.util.StringHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.TelviVexSettingParam;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;
import ws.cysano.im.ui.subs.SubsNumberDetailsActivity;

/**
 * Serves as its own click, item-click, editor-action and scroll listener; onClick branches on view
 * id and onItemClick on the adapter's search mode.
 */
public class ADFlowPrivateSelectPhoneNumberActivity extends BasePrivateActivity implements OnClickListener, OnItemClickListener,
		OnEditorActionListener, OnScrollListener {

	public EditText searchInput;
	public ListView resultList;
	public View resultsContainer;
	public View noResultLayout;
	public ImageView clearButton;
	public TextView tipText;
	public TextView areaHint;
	public Button searchButton;

	/**
	 * Set just before onItemClick writes a chosen area code into searchInput, so the watcher skips
	 * its normal handling for that one change; the watcher and PhoneNumberReceiver both clear it.
	 */
	public boolean searchInProgress;
	public CodeListAdapter adapter;
	/**
	 * Current page of numbers, keyed by CodeBean with a false value each, in display order. Each
	 * load or refresh replaces it with a new map rather than clearing it.
	 */
	public LinkedHashMap numberMap;
	public ArrayList numberList;
	public LinearLayout refreshLayout;

	/**
	 * Created with the activity on the main thread, so runnables posted to it, such as
	 * worker-thread results and delayed focus, touch views on that thread.
	 */
	public Handler handler = new Handler();
	/**
	 * Turned off in findViews when a gift_show_pretty_number extra is present with any value other
	 * than prettyNumber.
	 */
	public boolean prettyNumberEnabled = true;

	public RelativeLayout optionsLayout;
	public TextView optionTitle;
	public TextView option1Text;
	public TextView option2Text;
	/**
	 * Chooses how ResultApplyTask lays out search results. True pages them five at a time through
	 * fillNumbers; false, set for Canada searches, lists every returned number.
	 * applyPreSearchResults sets it back to true.
	 */
	public boolean preSearchEnabled = true;
	/**
	 * Area code of the last search. Results whose areaCode equals it hide the area options panel;
	 * otherwise it titles that panel.
	 */
	public int searchAreaCode;
	public TextView vanityText;

	/**
	 * Position in the number list where the next page starts; fillNumbers moves it past every item
	 * it scans and wraps it to 0 at the end of the list.
	 */
	public int codesListIndex = 0;
	/**
	 * Copied into codeType of each listed number. It comes from GiftTrialManager when pre-search
	 * numbers load, or from the freechance extra of a search result.
	 */
	public int freeChance = 0;

	/**
	 * Filled by applyTelviVexSetting and written onto the selected code by finishWithNumber when
	 * the setting reply's flag is true.
	 */
	public String displayName;
	public boolean primaryFlag;

	/**
	 * When set, openNumberDetails shows this code instead of the adapter's selection and then
	 * clears it; continueWithSelectedNumber clears it before each status check.
	 */
	public CodeBean pendingCode;

	/**
	 * Registered in registerConnectivityReceiver and unregistered in onDestroy.
	 */
	public BroadcastReceiver resultReceiver = new PhoneNumberReceiver(this);

	/**
	 * Routes each edit by its content. Digits lead to a number search, a digit followed by other
	 * characters shows the default options, and other text lists matching area codes.
	 */
	public TextWatcher searchWatcher = new TextWatcher() {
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
			String text = s.toString().trim();

			// text was set after picking an area code from the list
			if (searchInProgress) {
				// The flag covers a single change, so it is cleared at once; the search button
				// appears when the area code just set is all digits.
				searchInProgress = false;
				if (PhoneUtils.isNumeric(s.toString().trim())) {
					searchButton.setVisibility(View.VISIBLE);
				}
				return;
			}

			// keep only the first 3 digits of a numeric input
			if (searchInput != null) {

				CharSequence currentText = searchInput.getText();
				// Worked example: typing 2125 gives length 4 with 212 numeric, so the text becomes
				// 212 and a cursor at 4 is clamped to 3. setText fires this watcher again with
				// 212, which then takes the digit path below, so typed digits stay at three.
				if (currentText.length() > 3 && !StringHelper.isEmpty(text) && 3 <= text.length() && PhoneUtils.isNumeric(text.substring(0, 3))) {
					int currentCursorPosition = Selection.getSelectionEnd(currentText);
					String searchText = currentText.toString().substring(0, 3);
					searchInput.setText(searchText);
					Editable newText = searchInput.getText();
					// place cursor at the end if it will be outside new text
					Selection.setSelection(newText, currentCursorPosition > newText.length() ?
							newText.length() : currentCursorPosition);
					return;
				}
			}

			// Both buttons start hidden; the branches below show them again where they apply.
			clearButton.setVisibility(View.GONE);
			searchButton.setVisibility(View.GONE);
			// keep the listed numbers when the input is cleared in search mode
			if (StringHelper.isEmpty(text) && adapter.isSearchModeActive() && !adapter.isEmpty()) {
				return;
			}

			// Digits show the search and clear buttons. One or two digits clear earlier results,
			// while three digits leave the view as it is until a search starts.
			if (PhoneUtils.isNumeric(s.toString().trim())) {
				searchButton.setVisibility(View.VISIBLE);
				clearButton.setVisibility(View.VISIBLE);
				if (adapter != null && !StringHelper.isEmpty(text) && text.length() < 3) {
					clearResults();
					return;
				}
			} else {
				// a digit followed by letters or symbols
				if (!StringHelper.isEmpty(text) && text.length() > 1) {
					char firstChar = text.charAt(0);
					String searchText = text.substring(1);
					// For example 2a: the default options panel replaces the list and the current
					// page is applied again.
					if (PhoneUtils.isDigitChar(firstChar) && PhoneUtils.hasLetterOrSymbol(searchText)) {
						searchButton.setVisibility(View.GONE);
						showOptionsPanel(true, true, "");
						showResults(numberMap, numberList, false);
						return;
					}
				}
				// when text is not digital
				adapter.setSearchMode(false);
				noResultLayout.setVisibility(View.GONE);
				// Empty text restores the tip, hides refresh and shows the results container; any
				// other text hides that container while area codes are looked up.
				if (StringHelper.isEmpty(text)) {
					updateRefreshVisibility(false);
					showOptionsPanel(false, false, "");
					tipText.setText(Strings.pnf_typed_areacode_tip);
				} else {
					resultsContainer.setVisibility(View.GONE);
					clearButton.setVisibility(View.VISIBLE);
				}

				// The lowercased, trimmed text is the lookup key. Whatever matches replaces the
				// adapter items in non-search mode, which onItemClick treats as area code rows.
				List<CodeBean> areaObject = CountryCodeDatabase.getInstance().findCodesByAreaPrefix(s.toString().trim().toLowerCase());
				adapter.setAllItems(areaObject);

				// Matches found: the area code list is shown by itself, with the refresh row,
				// options panel and results container hidden.
				if (!adapter.isEmpty()) {

					updateRefreshVisibility(false);
					optionsLayout.setVisibility(View.GONE);
					resultsContainer.setVisibility(View.GONE);
				} else {

					// No match: non-empty text falls back to the default options panel, while
					// empty text reloads the stored private numbers if there are any.
					if (!StringHelper.isEmpty(text)) {

						updateRefreshVisibility(false);
						showOptionsPanel(true, true, "");
						showResults(numberMap, numberList, false);
					} else if (AppSession.getInstance().privateNumbers != null && !AppSession.getInstance().privateNumbers.isEmpty()) {
						resetSearchState();
					}
				}

			}
		}
	};

	/**
	 * Set again on every restart, so onWindowFocusChanged reopens the keyboard once when the list
	 * is empty.
	 */
	public boolean needsRefresh = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// System back goes through the same finish path as the title bar back button.
		addBackCallback(this::finishFromProfile);

		this.setContentView(Layouts.private_ad_select_phone_number);
		findViewById(ViewIds.titlebar_back_button).setOnClickListener(this);
		findViewById(ViewIds.titlebar_save_button).setOnClickListener(this);

		this.setTitleText(getString(Strings.private_ad_register_enter_phone_number));

		// Order matters here. findViews creates the views that initFields gives the adapter to.
		// The adapter must exist before the text watcher and list listeners are attached, and
		// loading pre-search numbers comes last because it fills that adapter.
		findViews();

		initFields();

		registerConnectivityReceiver();

		loadPreSearchNumbers(false);

		Analytics.logEvent("register", "ad_select_phone_num_view");
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		needsRefresh = true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus and keyboard are requested only once the window has focus, 100 ms later through
		// requestFocusDelayed; clearing the flag stops this from repeating on later focus changes.
		if (needsRefresh && adapter != null && adapter.getCount() == 0) {
			needsRefresh = false;
			requestFocusDelayed();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in registerConnectivityReceiver.
		unregisterReceiver(resultReceiver);

	}

	@Override
	public void dismissDialog() {
		super.dismissDialog();
		// continueWithSelectedNumber can make the dialog non-cancellable, so each dismissal makes
		// it cancellable again for its next use.
		dialog.setCancelable(true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogTracer.info("ADFlowPrivateSelectPhoneNumberActivity", "onActivityResult223, requestCode:" + requestCode + ", resultCode:" + resultCode);
		// back from SubsNumberDetailsActivity after a number was taken
		if (resultCode == RESULT_OK && requestCode == 1) {
			// Request code 1 is used by both calls that open SubsNumberDetailsActivity; any other
			// result leaves this screen open.
			setResult(RESULT_OK, new Intent());
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		// Rapid repeat taps are dropped by ClickGuard before any action runs.
		if (ClickGuard.isFastClick()) {
			return;
		}

		int id = v.getId();

		// title bar actions
		if (id == ViewIds.titlebar_back_button) {
			onBackClicked(v);
		} else if (id == ViewIds.titlebar_save_button) {
			continueWithSelectedNumber();

			// search actions
		} else if (id == ViewIds.ps_input_clear_button) {
			// Clearing the text runs the watcher first. Afterwards the stored private numbers are
			// reloaded if any exist; otherwise the list is emptied and the keyboard opened.
			searchInput.setText("");
			searchButton.setVisibility(View.VISIBLE);
			if (AppSession.getInstance().privateNumbers != null && !AppSession.getInstance().privateNumbers.isEmpty()) {

				resetSearchState();
			} else {
				clearResults();
				showKeyboard();
			}

		} else if (id == ViewIds.ps_input_search_button) {
			// The search button reuses the keyboard search path; the button is passed as v, which
			// that path only uses to hide the keyboard for non-numeric text.
			onEditorAction((TextView) v, EditorInfo.IME_ACTION_SEARCH, null);

			// hide keyboard actions
		} else if (id == ViewIds.ps_results_container || id == ViewIds.ps_options_layout) {
			PhoneUtils.hideKeyboard(this, v);
		} else if (id == ViewIds.ps_area_hint || id == ViewIds.ps_no_result_layout) {
			PhoneUtils.hideKeyboard(this, v);
		} else if (id == ViewIds.ps_vanity_text) {
			// Vanity link: empty input opens the plain screen and digits pass the typed text.
			// Other text passes the first item's area code when the adapter is in search mode with
			// items.
			String searchText = searchInput.getText().toString();
			Analytics.logEvent("register", "ad_select_phone_num_vanity_click");
			if (StringHelper.isEmpty(searchText)) {
				openLiangNumberActivity();
			} else if (PhoneUtils.isNumeric(searchText)) {
				openLiangNumberActivityWithAreaCode(searchText);
			} else {
				if (adapter != null && !adapter.isEmpty() && adapter.isSearchModeActive()) {
					openLiangNumberActivityWithAreaCode(String.valueOf(adapter.getItem(0).areaCode));
				} else {
					openLiangNumberActivity();
				}
			}

		} else if (id == ViewIds.ps_refresh_layout) {
			refreshNumbers();
			Analytics.logEvent("register", "ad_select_phone_num_refresh_click");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// In search mode the rows are numbers. The refresh view, or a row at position 5 or later
		// with id -1, loads the next page; any other row becomes the selection and starts the
		// status check.
		if (adapter.isSearchModeActive()) {
			if (view.getId() == ViewIds.ps_refresh_layout || (position >= 5 && -1L == id)) {
				refreshNumbers();
			} else {
				adapter.selectItem(position);
				continueWithSelectedNumber();
			}

		} else {
			// search area
			PhoneUtils.hideKeyboard(this, view);
			CodeBean selectedCode = adapter.getItem(position);
			// Tapping an area code fills the input. The flag makes the watcher ignore that change,
			// so the list is not replaced by a fresh area code lookup.
			searchInProgress = true;
			searchInput.setText(String.valueOf(selectedCode.areaCode));
			searchInput.setSelection(searchInput.length());
			updateRefreshVisibility(false);
			showDialog();
			try {
				Analytics.logEvent("register", "ad_select_phone_num_search_click");
				searchAreaCode = selectedCode.areaCode;

				String pinCode = selectedCode.pinCode;

				// A Canada entry uses the request form ending in true and turns paging off, so
				// every returned number is listed; other entries send nearby area codes from
				// UsAreaCodeDb and keep paging.
				if (pinCode != null && pinCode.equals("Canada")) {
					preSearchEnabled = false;

					Jucore.getInstance().getBriveToInst().RequestTelviVex(0L, 0, selectedCode.countryCode, selectedCode.areaCode,
							searchInput.getText().toString().trim().length() >= 6 ? 40823 : -1, true);
				} else {
					preSearchEnabled = true;

					Jucore.getInstance().getBriveToInst().RequestTelviVex(0L, 0, selectedCode.countryCode, selectedCode.areaCode,
							searchInput.getText().toString().trim().length() >= 6 ? 40823 : -1, UsAreaCodeDb.getInstance().getNearbyCodes("" + selectedCode.areaCode),0);
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogTracer.error("ADFlowPrivateSelectPhoneNumberActivity", e.getMessage());
				dismissDialog();
			}
			showErrorDialog();
		}
	}

	@Override
	public boolean onEditorAction(final TextView v, int actionId,
			KeyEvent event) {

		// The search runs at once when canShowPermissionDialog is true or on Android 13 and later,
		// because the or stops before requestPermissions. Otherwise it runs only if
		// requestPermissions returns true, and onGranted repeats this call with the same view.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			// storage permission is needed before searching
			if (PermissionManager.getInstance().canShowPermissionDialog() ||
					PermissionManager.isAndroid13OrLater() ||
					requestPermissions("PrivateSelectPhoneNumberActivityOnEditor", "storage", true, new String[]{
							Manifest.permission.READ_EXTERNAL_STORAGE,
							Manifest.permission.WRITE_EXTERNAL_STORAGE
					}, new PermissionManager.PermissionCallback() {

						@Override
						public void onGranted(PermissionManager.PermissionResult result) {
							onEditorAction(v, EditorInfo.IME_ACTION_SEARCH, null);
						}

						@Override
						public void onDenied(PermissionManager.PermissionResult result, boolean isCancelled) {

						}
					})) {
				String searchText = searchInput.getText().toString().trim();
				if (PhoneUtils.isNumeric(searchText)) {
					LogTracer.info("ADFlowPrivateSelectPhoneNumberActivity", "search area code:" + searchText);
					// For example 21 shows the invalid input dialog and sends nothing.
					if (searchText.length() < 3) {
						showInvalidInputDialog();
						return false;
					}
					adapter.resetItems();
					updateRefreshVisibility(false);
					showDialog();
					String reqSearchNumber = searchText;
					// Worked example: 2125551 gives searchText 212555 and area code 212, and since
					// the full input has 7 characters the fifth argument is 40823. Input 212 sends
					// 212 with -1. Both requests here use country code 1.
					if (reqSearchNumber.length() >= 6) {
						searchText = searchText.substring(0, 6);
					}
					try {
						Analytics.logEvent("register", "ad_select_phone_num_search_click");
						// A parse failure or a request exception lands in the catch, which
						// dismisses the loading dialog.
						int areaCode = Integer.parseInt(searchText.substring(0, 3));
						searchAreaCode = areaCode;

						// Canada area codes take the request form ending in true and turn paging
						// off; others send nearby area codes and page the results.
						if (CountryCodeDatabase.getInstance().isCanadaAreaCode(areaCode)) {
							preSearchEnabled = false;
							Jucore.getInstance().getBriveToInst().RequestTelviVex(0L, 0, 1, Integer.parseInt(searchText),
									reqSearchNumber.length() >= 6 ? 40823 : -1, true);
						} else {
							preSearchEnabled = true;
							Jucore.getInstance().getBriveToInst().RequestTelviVex(0L, 0, 1, Integer.parseInt(searchText),
									reqSearchNumber.length() >= 6 ? 40823 : -1, UsAreaCodeDb.getInstance().getNearbyCodes(searchText),0);

						}
					} catch (Exception e) {
						e.printStackTrace();
						LogTracer.error("ADFlowPrivateSelectPhoneNumberActivity", e.getMessage());
						dismissDialog();
					}
					showErrorDialog();
				} else {
					PhoneUtils.hideKeyboard(this, v);
				}
			}

		}
		// Every path returns false, so the editor action is left to default handling.
		return false;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// lost focus
		PhoneUtils.hideKeyboard(this, view);
	}

	/**
	 * Initializes views.
	 */
	private void findViews() {
		searchInput = (EditText) findViewById(ViewIds.ps_input_box);
		resultList = (ListView) findViewById(ViewIds.ps_number_list);
		resultsContainer = findViewById(ViewIds.ps_results_container);
		noResultLayout = (LinearLayout) findViewById(ViewIds.ps_no_result_layout);
		clearButton = (ImageView) findViewById(ViewIds.ps_input_clear_button);
		clearButton.setOnClickListener(this);
		tipText = (TextView) findViewById(ViewIds.ps_no_result_text);
		areaHint = (TextView) findViewById(ViewIds.ps_area_hint);
		searchButton = (Button) findViewById(ViewIds.ps_input_search_button);
		searchButton.setOnClickListener(this);

		vanityText = (TextView) findViewById(ViewIds.ps_vanity_text);
		vanityText.setOnClickListener(this);
		// The vanity link is hidden when a phone_number extra is present and is_pretty_number is
		// not true.
		vanityText.setVisibility(!StringHelper.isEmpty(getIntent().getStringExtra("phone_number")) && !getIntent().getBooleanExtra("is_pretty_number", false) ? View.GONE : View.VISIBLE);

		//only show pretty number in pretty number gift
		if (getIntent().getStringExtra("gift_show_pretty_number") != null &&  !getIntent().getStringExtra("gift_show_pretty_number").equals("prettyNumber")) {
			prettyNumberEnabled = false;
			vanityText.setVisibility(View.GONE);
		}

		refreshLayout = (LinearLayout) findViewById(ViewIds.ps_refresh_layout);
		refreshLayout.setOnClickListener(this);
		// Even with true, refresh shows only when more than five private numbers are stored.
		updateRefreshVisibility(true);

		optionsLayout = (RelativeLayout) findViewById(ViewIds.ps_options_layout);
		optionsLayout.setOnClickListener(this);

		optionTitle = (TextView) findViewById(ViewIds.ps_options_title);
		option1Text = (TextView) findViewById(ViewIds.ps_option_1_text);
		option2Text = (TextView) findViewById(ViewIds.ps_option_2_text);

	}

	/**
	 * Initializes fields.
	 */
	private void initFields() {
		adapter = new CodeListAdapter(this);
		resultList.setAdapter(adapter);

		// Loading dialog shown during searches and checks; the dismissDialog override makes it
		// cancellable again.
		dialog = new LoadingDialog(this);
		dialog.setIndeterminate(true);

		// Runs before registerConnectivityReceiver attaches the watcher, whose area code lookups
		// read CountryCodeDatabase.
		CountryCodeDatabase.copyFromAssets();
		StringHelper.isEmpty(getIntent().getStringExtra("phone_number"));

		// Hides the refresh row that findViews may have shown; it comes back once a page is
		// applied.
		updateRefreshVisibility(false);
	}

	/**
	 * Registers listeners and the result receiver.
	 */
	private void registerConnectivityReceiver() {
		searchInput.addTextChangedListener(searchWatcher);
		searchInput.setOnEditorActionListener(this);
		resultList.setOnItemClickListener(this);
		resultList.setOnScrollListener(this);
		resultsContainer.setOnClickListener(this);
		areaHint.setOnClickListener(this);
		noResultLayout.setOnClickListener(this);

		// The filter is installed after the watcher.
		installInputFilter();

		// Registers resultReceiver for the search-result and number-check actions handled in
		// PhoneNumberReceiver.
		IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.GET_ORDER_PRIVATE_NUMBER");
		filter.addAction("ws.cysano.im.model.constant.CHECK_PRIVATE_NUMBER");
		PhoneUtils.registerNotExportedReceiver(this, resultReceiver, filter);
	}

	private void queryBalance() {
		// Sent by PhoneNumberReceiver after a successful order; a failure is only logged.
		try {
			Jucore.getInstance().getBriveToInst().GetMyBalance(0L, 6);
		} catch (Exception e) {
			e.printStackTrace();
			LogTracer.error("ADFlowPrivateSelectPhoneNumberActivity", e.getMessage());
		}
	}

	private void queryNumberList() {
		// Sent by PhoneNumberReceiver after a successful order; a failure is only logged.
		try {
			Jucore.getInstance().getBriveToInst().GetTelviVexList(0L, 0);
		} catch (Exception e) {
			e.printStackTrace();
			LogTracer.error("ADFlowPrivateSelectPhoneNumberActivity", e.getMessage());
		}
	}

	// Puts the next (up to) 5 numbers of category 0 into realNumberMap, continuing at codesListIndex.
	@SuppressWarnings("unchecked")
	private boolean fillNumbers(final List codeList, final LinkedHashMap realNumberMap, final ArrayList realNumberList, final int freeChance,
						boolean fromPreSearch) {
		// Stays true unless a pre-search fill meets a number in searchAreaCode; callers use it to
		// decide on the area options panel.
		boolean showAreaPanel = true;
		int num = 0;
		int codeListSize = codeList.size();
		// Wraps to the start when the last page ended at the list end. An empty list leaves the
		// index at 0 and returns true with nothing added.
		if (codesListIndex >= codeListSize) {
			LogTracer.info("ADFlowPrivateSelectPhoneNumberActivity", "switch phone number maxpoint. codesListIndex=" + codesListIndex + " " + codeListSize);
			codesListIndex = 0;
		}
		for (int i = codesListIndex; i < codeListSize; i++) {
			CodeBean object = (CodeBean) codeList.get(i);
			// The index moves past every scanned item, skipped ones included, so the next call
			// starts after the last item looked at. Example: 8 items with item 2 in category 1,
			// starting at 0, add items 0, 1, 3, 4 and 5 and leave the index at 6.
			codesListIndex = i + 1;

			if (object.category == 0) {
				// Scanned category 0 items get freeChance and a capitalised city name, which
				// changes the beans inside the shared list.
				object.codeType = freeChance;

				object.cityName = PhoneUtils.capitalizeWords(object.cityName);

				//show area panel if current area satisfies
				if (showAreaPanel && fromPreSearch && searchAreaCode == object.areaCode) {
					showAreaPanel = false;
				}

				if (num < 5) {
					realNumberMap.put(object, false);
					num++;
				}
			}
			// A short page: 12 numbers with the index at 10 add just two and leave the index at
			// 12, and the next call wraps to 0.
			if (num == 5) {
				break;
			}
		}

		return showAreaPanel;
	}

	private void clearResults() {
		// The adapter is reset only when it has items. Then the no-result view and refresh row are
		// hidden, and the results container is shown again with the default tip.
		if (adapter != null) {
			if (!adapter.isEmpty())
				adapter.resetItems();
		}
		// clear results data and views
		if (noResultLayout != null) {
			noResultLayout.setVisibility(View.GONE);
		}
		updateRefreshVisibility(false);
		showOptionsPanel(false, false, "");

		tipText.setText(Strings.pnf_typed_areacode_tip);
	}

	private void showKeyboard() {
		if (searchInput != null) {
			// Focus is requested first so the input method has a view to attach to.
			searchInput.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.showSoftInput(searchInput, 0);
		}
	}

	/**
	 * Makes the pre-search list the session's private numbers; it is the same list object, so the
	 * removals below affect both. It then reads owned numbers on a worker thread and, on the main
	 * thread, removes them and builds the first page. onCreate passes false, so the page is shown
	 * only if the list is empty; resetSearchState passes true to show it anyway.
	 */
	public final void loadPreSearchNumbers(final boolean showNumbers) {
		final List preSearchData = AppSession.getInstance().preSearchNumbers;
		if (preSearchData == null || preSearchData.isEmpty()) {
			LogTracer.info("ADFlowPrivateSelectPhoneNumberActivity", "preSearch empty");
			return;
		}
		AppSession.getInstance().privateNumbers = AppSession.getInstance().preSearchNumbers;

		freeChance = GiftTrialManager.getInstance().freeChance;
		new Thread(new Runnable() {

			@Override
			public void run() {

				final List codeList = preSearchData;
				final List ownPhoneNumbers = CallPlanDao.getMyPhoneNumbers();

				if (handler != null) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							// remove owned phone number
							for (int i = codeList.size() - 1; i >= 0; i--) {
								// Walking backwards keeps the unvisited indices valid as items are
								// removed.
								if (ownPhoneNumbers.contains(((CodeBean) codeList.get(i)).phoneNumber)) {
									codeList.remove(i);
								}
							}

							// New map and list objects are assigned and read on the main thread.
							numberMap = new LinkedHashMap();
							numberList = new ArrayList();
							// The index is reset so this load starts at the first number.
							codesListIndex = 0;
							fillNumbers(codeList, numberMap, numberList, freeChance, false);
							if ((adapter != null && adapter.isEmpty()) || showNumbers) {
								showResults(numberMap, numberList, true);
								dismissDialog();
							}
						}
					});
				}

			}
		}).start();
	}

	private void showResults(LinkedHashMap realCodeList, ArrayList realNumberList, boolean needApply) {
		// The page is copied into a new map, so the adapter is handed the copy rather than
		// numberMap. An empty page skips the result title and makes applyPreSearchResults return
		// without touching the adapter, so the old items stay.
		LinkedHashMap tempMap = null;
		if (realCodeList != null && !realCodeList.isEmpty()) {
			tempMap = new LinkedHashMap();
			tempMap.putAll(realCodeList);
			updateResultTitle(needApply, tempMap, false, "");

		} else {
			tempMap = new LinkedHashMap();
		}
		applyPreSearchResults(tempMap, realNumberList, false);

	}

	private void finishFromProfile() {
		boolean myProfileEditActivity = "MyProfileEditActivity".equals(getIntent().getStringExtra("from"));
		// Finishes without setting a result, so a caller waiting on this screen gets
		// RESULT_CANCELED.
		finish();
	}

	private void onBackClicked(View v) {
		Analytics.logEvent("register", "ad_select_phone_num_back_click");
		PhoneUtils.hideKeyboard(this, v);
		finishFromProfile();
	}

	private void openNumberDetails() {
		Analytics.logEvent("register", "ad_select_phone_num_select_click");
		// Runs when PhoneNumberReceiver gets a successful number check; all of this screen's
		// extras are forwarded.
		Intent detailsIntent = new Intent(this, SubsNumberDetailsActivity.class);
		detailsIntent.putExtras(getIntent());
		CodeBean codeBean = pendingCode;
		// A pending code is used once and cleared; otherwise the adapter selection goes out marked
		// isUsPhone.
		if (codeBean != null) {
			pendingCode = null;
		} else {
			codeBean = adapter.getSelectedCode();
			detailsIntent.putExtra("isUsPhone", true);
		}
		detailsIntent.putExtra("code_bean", codeBean);
		detailsIntent.putExtra("isSecondLevelView", true);
		// Request code 1 lets onActivityResult finish this screen when the details screen returns
		// RESULT_OK.
		startActivityForResult(detailsIntent, 1);
	}

	private void continueWithSelectedNumber() {
		// Nothing happens without a selected number, so a save tap with no selection is ignored.
		if (adapter.getSelectedCode() != null) {
			// With a phone_number extra the loading dialog cannot be cancelled until dismissDialog
			// makes it cancellable again.
			if (!StringHelper.isEmpty(getIntent().getStringExtra("phone_number"))) {
				dialog.setCancelable(false);
			}
			showDialog();
			CodeBean selectedBean = adapter.getSelectedCode();
			LogTracer.info("ADFlowPrivateSelectPhoneNumberActivity", "continue -- Selected Number:" + selectedBean.phoneNumber + " ,Number Type:" + selectedBean.phoneType);
			if (null != selectedBean.isoCountryName && selectedBean.isoCountryName.equals("CA")) {
				Analytics.logEvent("register", "ad_select_phone_num_select_click");
				// Canadian numbers go straight to SubsNumberDetailsActivity
				Intent profileIntent = new Intent(ADFlowPrivateSelectPhoneNumberActivity.this, SubsNumberDetailsActivity.class);
				profileIntent.putExtras(getIntent());
				profileIntent.putExtra("code_bean", selectedBean);
				profileIntent.putExtra("isSecondLevelView", true);
				startActivityForResult(profileIntent, 1);
				dismissDialog();
				return;
			}

			try {
				pendingCode = null;
				// The answer arrives as a CHECK_PRIVATE_NUMBER broadcast, where
				// PhoneNumberReceiver dismisses the dialog and, on success, calls
				// openNumberDetails.
				Jucore.getInstance().getBriveToInst().CheckNumberStatus(0L, 0, selectedBean.countryCode,
						selectedBean.areaCode, selectedBean.phoneType, selectedBean.phoneNumber);
			} catch (Exception e) {
				e.printStackTrace();
				LogTracer.error("ADFlowPrivateSelectPhoneNumberActivity", e.getMessage());
				//endloading if error
				dismissDialog();
			}
			showErrorDialog();
		}
	}

	private void saveSelectedNumber() {
		// Runs from PhoneNumberReceiver on a successful order. The selected number is stored for
		// the current user in place of the number in the phone_number extra.
		CodeBean selectedBean = adapter.getSelectedCode();

		PhoneBean callPlanBean = new PhoneBean();
		callPlanBean.countryCode = selectedBean.countryCode;
		callPlanBean.areaCode = selectedBean.areaCode;
		callPlanBean.phoneNumber = selectedBean.phoneNumber;
		callPlanBean.payType = 1;
		callPlanBean.primaryFlag = selectedBean.codeVerified;
		callPlanBean.displayName = selectedBean.codeToken;
		callPlanBean.lastCallTime = System.currentTimeMillis();
		callPlanBean.routingMode = 0;
		callPlanBean.state = 0;
		callPlanBean.priority = getIntent().getIntExtra("callPlanId", 0);
		callPlanBean.providerId = selectedBean.providerId;
		// Numbers with isoCountryName CA get a fixed package service id; all others get an empty
		// one.
		if (null != selectedBean.isoCountryName && selectedBean.isoCountryName.equals("CA")) {
			callPlanBean.packageServiceId = "CM00001";
		} else {
			callPlanBean.packageServiceId = "";
		}

		// The old number is replaced, then marked inactive, then the new plan row is inserted,
		// each keyed by the current user id as a string.
		CallPlanDao.replacePhoneNumber(AppSession.getInstance().getCurrentUserId() + "", getIntent().getStringExtra("phone_number"), callPlanBean.phoneNumber);
		CallPlanDao.deactivateNumber(AppSession.getInstance().getCurrentUserId() + "", getIntent().getStringExtra("phone_number"));
		CallPlanDao.insertPhone(AppSession.getInstance().getCurrentUserId() + "", callPlanBean);
	}

	/**
	 * When changeName is true, the name and primary flag from applyTelviVexSetting are
	 * written onto the code before it is saved. The screen then finishes without setting a result.
	 */
	private void finishWithNumber(boolean changeName) {
		CodeBean selectedCode = adapter.getSelectedCode();
		if (changeName) {
			selectedCode.codeToken = displayName;
			selectedCode.codeVerified = primaryFlag;
		}
		//create phoneBean
		PhoneBean callPlanBean = new PhoneBean();
		callPlanBean.countryCode = selectedCode.countryCode;
		callPlanBean.areaCode = selectedCode.areaCode;
		callPlanBean.phoneNumber = selectedCode.phoneNumber;
		callPlanBean.payType = 1;
		callPlanBean.primaryFlag = selectedCode.codeVerified;
		callPlanBean.displayName = selectedCode.codeToken;
		callPlanBean.lastCallTime = System.currentTimeMillis();
		callPlanBean.routingMode = 0;
		callPlanBean.state = 0;
		callPlanBean.priority = getIntent().getIntExtra("callPlanId", 0);
		callPlanBean.providerId = selectedCode.providerId;

		if (null != selectedCode.isoCountryName && selectedCode.isoCountryName.equals("CA")) {
			callPlanBean.packageServiceId = "CM00001";
		} else {
			callPlanBean.packageServiceId = "";
		}

		// Unlike saveSelectedNumber, this only inserts, and it fetches the session with
		// getOrCreateInstance.
		CallPlanDao.insertPhone(AppSession.getOrCreateInstance(this).getCurrentUserId() + "", callPlanBean);
		finish();
	}

	private void applyTelviVexSetting() {
		// The new number becomes primary only when no primary number exists yet.
		displayName = CallPlanDao.getDefaultDisplayName();
		primaryFlag = !CallPlanDao.hasPrimaryNumber();
		TelviVexSettingParam param = new TelviVexSettingParam();
		param.phoneNumber = adapter.getSelectedCode().phoneNumber;
		param.displayName = displayName;
		param.primaryFlag = primaryFlag ? 1 : 0;
		try {
			// Sends 6 as the second argument, the same value PhoneNumberReceiver compares
			// command_tag against before calling finishWithNumber.
			Jucore.getInstance().getBriveToInst().TelviVexSetting(0L, 6, param);
		} catch (Exception e) {
			e.printStackTrace();
			LogTracer.error("ADFlowPrivateSelectPhoneNumberActivity", e.getMessage());
			dismissDialog();
		}
	}

	private void showConfirmDialog() {
		// Shown by the input filter when digits or symbols are mixed into letters. Outside taps do
		// not close it, and OK gives focus back to the input after 100 ms.
		MessageDialog md = new MessageDialog(this);
		md.disableOutsideCancel();
		md.setTitle(Strings.pnf_search_failed_dialog_title);
		md.showMessageText(getString(Strings.pnf_search_failed_dialog_body1) + "\n" + getString(Strings.pnf_search_failed_dialog_body2));
		//add extra button
		md.setExtraButton(Strings.btn_ok, new OnClickListener() {

			@Override
			public void onClick(View view) {
				// give the input focus back
				requestFocusDelayed();
			}
		});
		md.show();
	}

	private void showInvalidInputDialog() {
		// Shown when a numeric search has fewer than three digits.
		MessageDialog md = new MessageDialog(this);
		md.setTitle(Strings.pnf_dialog_title);
		md.showMessage(Strings.pnf_first_digit_tip);
		// add extra button
		md.setExtraButton(Strings.btn_ok, null);
		md.show();
	}

	private void refreshNumbers() {
		// show the next set of numbers
		numberMap = new LinkedHashMap();
		numberList = new ArrayList();
		fillNumbers(AppSession.getInstance().privateNumbers, numberMap, numberList, freeChance, false);
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					if (adapter != null) {
						showResults(numberMap, numberList, true);
					}
				}
			});
		}
	}

	private void requestFocusDelayed() {
		if (handler != null) {
			// Focusable flags are set again before showKeyboard requests focus, 100 ms after the
			// call.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (searchInput != null) {
						searchInput.setFocusable(true);
						searchInput.setFocusableInTouchMode(true);
						showKeyboard();
					}
				}
			}, 100L);
		}
	}

	private void updateRefreshVisibility(boolean show) {
		// Refresh shows only when asked for and more than five private numbers exist, one page
		// holding five: 5 numbers keep it hidden, 6 show it.
		if (!show || AppSession.getInstance().privateNumbers == null
				|| AppSession.getInstance().privateNumbers.size() <= 5) {
			refreshLayout.setVisibility(View.GONE);
		} else {
			refreshLayout.setVisibility(View.VISIBLE);
		}
	}

	private void showOptionsPanel(boolean optionsVisible, boolean showDefaultOption, String searchAreaCode) {
		// The options panel and the results container are shown one at a time. The searchAreaCode
		// parameter, not the field, fills the area title.
		if (optionsVisible) {
			resultsContainer.setVisibility(View.GONE);
			optionsLayout.setVisibility(View.VISIBLE);
			// reset default display
			if (showDefaultOption) {
				optionTitle.setVisibility(View.VISIBLE);
				option1Text.setVisibility(View.VISIBLE);
				option2Text.setVisibility(View.VISIBLE);
				optionTitle.setText(getString(Strings.pnf_select_required_options_tip));
				option1Text.setText("1." + getString(Strings.pnf_option1_desc));
				option2Text.setText("2." + getString(Strings.pnf_option2_desc));
			} else {
				optionTitle.setText(getResources().getString(Strings.pnf_option_area_title, searchAreaCode));
				option1Text.setVisibility(View.GONE);
				option2Text.setVisibility(View.GONE);
			}
		} else {
			resultsContainer.setVisibility(View.VISIBLE);
			optionsLayout.setVisibility(View.GONE);
		}
	}

	private void updateResultTitle(boolean showEnterNumber, LinkedHashMap realCodeList, boolean showAreaPanel, String areaName) {
		// don't show noResultLayout when realCodeList is empty
		if (realCodeList == null || realCodeList.isEmpty()) {
			noResultLayout.setVisibility(View.GONE);
		} else {
			// A non-empty map swaps the results container for the no-result layout, whose hint
			// depends on the two flags.
			resultsContainer.setVisibility(View.GONE);
			noResultLayout.setVisibility(View.VISIBLE);
			if (showEnterNumber) {
				areaHint.setText(getString(Strings.pnf_no_numbers_hint));
			} else {
				if (showAreaPanel && adapter != null) {
					// The first adapter item is checked against the same-city codes of areaName
					// and then its nearby codes; ResultApplyTask passes the searched area code as
					// areaName. Example: searching 212 with 646 first shows the same-city hint if
					// 646 is in 212's same-city list.
					String searchValue = String.valueOf(adapter.getItem(0).areaCode);
					List<String> sameCityAreaCodes = SameCityDb.getInstance().getSameCityCodes(areaName);
					if (sameCityAreaCodes.contains(searchValue)) {
						areaHint.setText(getString(Strings.pnf_same_city_hint));
					} else {
						List<String> nearbyAreaCodes = UsAreaCodeDb.getInstance().getNearbyCodes(areaName);
						if (nearbyAreaCodes.contains(searchValue)) {
							areaHint.setText(getString(Strings.pnf_nearby_city_hint));
						} else {
							areaHint.setText(getString(Strings.pnf_not_in_city_hint));
						}
					}
				} else {
					areaHint.setText(getString(Strings.pnf_not_in_city_hint));
				}
			}
		}
	}

	private void resetSearchState() {
		// Reloads the stored pre-search numbers and shows them even if the list already has items.
		updateRefreshVisibility(true);
		optionsLayout.setVisibility(View.GONE);
		loadPreSearchNumbers(true);
	}

	private void applyPreSearchResults(LinkedHashMap realCodeList, ArrayList
			realNumberList, boolean fromSearch) {

		// Null inputs change nothing.
		if (realCodeList == null || realNumberList == null) {
			return;
		}
		// An empty page leaves the adapter as it is; only an empty search result records the empty
		// event.
		if (realCodeList.isEmpty() || adapter == null) {
			LogTracer.info("ADFlowPrivateSelectPhoneNumberActivity", "no preSearchPhoneMap");
			if (fromSearch && realCodeList.isEmpty()) {
				EventTracker.trackEvent(this, "Private Number Search Empty", "search_phone_number_only_have_feature_number_error", null, 0L);
			}
			return;
		}
		if (!fromSearch) {
			EventTracker.trackEvent(this, "Private Number", "search_phone_number_show_preSearch_phone_number", null, 0L);
		}

		// A non-empty page replaces the adapter items, and paging is turned back on for the next
		// search.
		adapter.setCheckedItems(realCodeList);

		preSearchEnabled = true;
		updateRefreshVisibility(true);
	}

	private void installInputFilter() {
		InputFilter inputFilter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned
					dest, int dstart, int dend) {
				// The current trimmed text decides the rule. Once it is non-empty, text starting
				// with a letter refuses inserted digits and symbols; while it is empty, the first
				// inserted character must pass isAlnumOrSpace.
				if (searchInput != null) {
					String firstInputChar = searchInput.getText().toString().trim();
					if (firstInputChar.length() >= 1) {
						// An empty destination is let through unchanged; returning null keeps the
						// source as typed.
						if (dest != null && dest.length() == 0) {
							return null;
						} else {
							if (PhoneUtils.isAsciiLetter(firstInputChar.charAt(0))) {
								String newInputString = source.toString();
								if (!StringHelper.isEmpty(newInputString) && PhoneUtils.hasDigitOrSymbol(newInputString)) {
									showConfirmDialog();
									// A SpannableStringBuilder source is edited in place, dropping
									// every non-letter between start and end.
									if (source instanceof SpannableStringBuilder) {
										SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder) source;
										// delete from the end so that lower indices stay valid
										for (int index = end - 1; index >= start; index--) {
											if (!Character.isLetter(source.charAt(index))) {
												sourceAsSpannableBuilder.delete(index, index + 1);
											}
										}
										return source;
									} else {
										// A single inserted character is simply rejected.
										if (end - start == 1) {
											return "";
										} else if (source instanceof SpannableString) {
											LogTracer.info("ADFlowPrivateSelectPhoneNumberActivity", "SpannableString end - start > 1");
											SpannableString sourceAsSpannable = (SpannableString) source;
											// start of the trailing run of non-letters
											int trailingNonLetterStart = -1;
											// Example: inserting abc12 at 0..5 puts the trailing
											// non-letter run at 3, so abc is kept. ab1c ends in a
											// letter, so the whole chunk is dropped.
											for (int i = end - 1; i >= start && !Character.isLetter(source.charAt(i)); i--) {
												trailingNonLetterStart = i;
											}
											if (-1 != trailingNonLetterStart) {
												return sourceAsSpannable.subSequence(0, trailingNonLetterStart);
											} else {
												return "";
											}
										} else {
											return "";
										}
									}
								}
							}
						}

					} else {
						// While the input is empty, a first character that fails isAlnumOrSpace
						// rejects the whole chunk and shows the dialog.
						if (source != null && source.length() > 0) {
							char firstChar = source.charAt(0);
							if (!PhoneUtils.isAlnumOrSpace(firstChar)) {
								showConfirmDialog();
								return "";
							}
						}
					}
				}
				return null;
			}
		};
		// setFilters replaces the input's filter array, so this becomes its only filter.
		searchInput.setFilters(new InputFilter[]{inputFilter});
	}

	private void openLiangNumberActivity() {
		Intent goToPage;
		// Opens the vanity number screen with all of this screen's extras.
		goToPage = new Intent(this, ADFlowPrivateSelectLiangNumberActivity.class);
		goToPage.putExtras(getIntent());
		startActivity(goToPage);
	}

	private void openLiangNumberActivityWithAreaCode(String areaCode) {
		Intent goToPage;
		goToPage = new Intent(this, ADFlowPrivateSelectLiangNumberActivity.class);
		goToPage.putExtra("SearchedAreaCode", areaCode);
		goToPage.putExtras(getIntent());
		startActivity(goToPage);
	}

	// accessors used by PhoneNumberReceiver and its tasks

	public static View getNoResultLayout(ADFlowPrivateSelectPhoneNumberActivity activity) {
		return activity.noResultLayout;
	}

	public static Handler getHandler(ADFlowPrivateSelectPhoneNumberActivity activity) {
		return activity.handler;
	}

	public static RelativeLayout getOptionsLayout(ADFlowPrivateSelectPhoneNumberActivity activity) {
		return activity.optionsLayout;
	}

	public static ArrayList getNumberList(ADFlowPrivateSelectPhoneNumberActivity activity) {
		return activity.numberList;
	}

	public static LinkedHashMap getNumberMap(ADFlowPrivateSelectPhoneNumberActivity activity) {
		return activity.numberMap;
	}

	public static View getResultsContainer(ADFlowPrivateSelectPhoneNumberActivity activity) {
		return activity.resultsContainer;
	}

	public static int getSearchAreaCode(ADFlowPrivateSelectPhoneNumberActivity activity) {
		return activity.searchAreaCode;
	}

	public static TextView getTipText(ADFlowPrivateSelectPhoneNumberActivity activity) {
		return activity.tipText;
	}

	public static void setCodesListIndex(ADFlowPrivateSelectPhoneNumberActivity activity, int codesListIndex) {
		activity.codesListIndex = codesListIndex;
	}

	public static void setFreeChance(ADFlowPrivateSelectPhoneNumberActivity activity, int freeChance) {
		activity.freeChance = freeChance;
	}

	public static void setSearchInProgress(ADFlowPrivateSelectPhoneNumberActivity activity, boolean searchInProgress) {
		activity.searchInProgress = searchInProgress;
	}

	public static void setNumberList(ADFlowPrivateSelectPhoneNumberActivity activity, ArrayList numberList) {
		activity.numberList = numberList;
	}

	public static void setNumberMap(ADFlowPrivateSelectPhoneNumberActivity activity, LinkedHashMap numberMap) {
		activity.numberMap = numberMap;
	}

	public static void invokeOpenNumberDetails(ADFlowPrivateSelectPhoneNumberActivity activity) {
		activity.openNumberDetails();
	}

	public static void invokeQueryBalance(ADFlowPrivateSelectPhoneNumberActivity activity) {
		activity.queryBalance();
	}

	public static void invokeQueryNumberList(ADFlowPrivateSelectPhoneNumberActivity activity) {
		activity.queryNumberList();
	}

	public static boolean invokeFillNumbers(ADFlowPrivateSelectPhoneNumberActivity activity, List codeList, LinkedHashMap realNumberMap,
			ArrayList realNumberList, int freeChance, boolean fromPreSearch) {
		// Moves codesListIndex like any other fillNumbers call; ResultApplyTask resets it to 0
		// first.
		return activity.fillNumbers(codeList, realNumberMap, realNumberList, freeChance, fromPreSearch);
	}

	public static void invokeClearResults(ADFlowPrivateSelectPhoneNumberActivity activity) {
		activity.clearResults();
	}

	public static void invokeSaveNumber(ADFlowPrivateSelectPhoneNumberActivity activity) {
		activity.saveSelectedNumber();
	}

	public static void invokeFinishWithNumber(ADFlowPrivateSelectPhoneNumberActivity activity, boolean changeName) {
		activity.finishWithNumber(changeName);
	}

	public static void invokeRequestFocusDelayed(ADFlowPrivateSelectPhoneNumberActivity activity) {
		activity.requestFocusDelayed();
	}

	public static void invokeShowResults(ADFlowPrivateSelectPhoneNumberActivity activity, LinkedHashMap realCodeList,
			ArrayList realNumberList, boolean needApply) {
		activity.showResults(realCodeList, realNumberList, needApply);
	}

	public static void invokeApplyTelviVexSetting(ADFlowPrivateSelectPhoneNumberActivity activity) {
		activity.applyTelviVexSetting();
	}

	public static void invokeShowConfirmDialog(ADFlowPrivateSelectPhoneNumberActivity activity) {
		activity.showConfirmDialog();
	}

	public static void invokeUpdateRefreshVisibility(ADFlowPrivateSelectPhoneNumberActivity activity, boolean show) {
		activity.updateRefreshVisibility(show);
	}

	public static void invokeShowOptionsPanel(ADFlowPrivateSelectPhoneNumberActivity activity, boolean optionsVisible,
			boolean showDefaultOption, String searchAreaCode) {
		activity.showOptionsPanel(optionsVisible, showDefaultOption, searchAreaCode);
	}

	public static void invokeUpdateResultTitle(ADFlowPrivateSelectPhoneNumberActivity activity, boolean showEnterNumber,
			LinkedHashMap realCodeList, boolean showAreaPanel, String areaName) {
		activity.updateResultTitle(showEnterNumber, realCodeList, showAreaPanel, areaName);
	}

	public static void invokeResetSearchState(ADFlowPrivateSelectPhoneNumberActivity activity) {
		activity.resetSearchState();
	}

	public static void invokeApplyPreSearchResults(ADFlowPrivateSelectPhoneNumberActivity activity, LinkedHashMap realCodeList,
			ArrayList realNumberList, boolean fromSearch) {
		activity.applyPreSearchResults(realCodeList, realNumberList, fromSearch);
	}

	public static void invokeShowKeyboard(ADFlowPrivateSelectPhoneNumberActivity activity) {
		activity.showKeyboard();
	}

	public static boolean isActiveForReceiver(ADFlowPrivateSelectPhoneNumberActivity activity) {
		// PhoneNumberReceiver ignores every broadcast while this returns false; isDialogEnabled is
		// inherited.
		return activity.isDialogEnabled();
	}

	public static CodeListAdapter getAdapter(ADFlowPrivateSelectPhoneNumberActivity activity) {
		return activity.adapter;
	}

	public static Button getSearchButton(ADFlowPrivateSelectPhoneNumberActivity activity) {
		return activity.searchButton;
	}

	public static EditText getSearchInput(ADFlowPrivateSelectPhoneNumberActivity activity) {
		return activity.searchInput;
	}

	public static int getFreeChance(ADFlowPrivateSelectPhoneNumberActivity activity) {
		return activity.freeChance;
	}

	public static boolean isSearchInProgress(ADFlowPrivateSelectPhoneNumberActivity activity) {
		return activity.searchInProgress;
	}

	public static boolean isPreSearchEnabled(ADFlowPrivateSelectPhoneNumberActivity activity) {
		return activity.preSearchEnabled;
	}

	public static ImageView getClearButton(ADFlowPrivateSelectPhoneNumberActivity activity) {
		return activity.clearButton;
	}

}
