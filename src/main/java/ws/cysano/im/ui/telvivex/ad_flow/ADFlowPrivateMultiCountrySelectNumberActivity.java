/*
 * Lets the user pick one private phone number from a server-supplied list for the country in the
 * country_code extra. The number is then either locked and shown in SubsNumberDetailsActivity, or,
 * when a coupon extra is present, rebound to the call plan named by the callPlanId extra. Requests
 * go out through Jucore or CommonRestCall, and the answers this screen uses come back as
 * broadcasts to orderReceiver, which runs the next step. The list reply fills the adapter, the
 * lock reply opens the details screen, the order or rebind reply saves the number and sends
 * display settings, and the settings reply saves again and finishes. The fields selectedCode,
 * displayName and primaryFlag carry state between these broadcast steps.
 */
package ws.cysano.im.ui.telvivex.ad_flow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import app.db2.CallPlanDao;
import app.db2.ChatGroupMessageTable;

import app.analytics.Analytics;

import app.core2.AppSession;

import app.phone.list.SearchableCodeAdapter;

import app.billing3.SkuMapper;

import app.dialog2.MessageDialog;

import app.util.CMTracer;
import app.util.LoadingDialog;
import app.util.PhoneUtils;
import app.util.StringHelper;

import resources.Colors;
import res.Drawables;
import resources.Ids;
import resources.Layouts;
import resources.Strings;

import java.util.LinkedHashMap;
import java.util.List;

import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCall;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.Types.DataStructs.TelviVexSettingParam;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneInfoCanApply;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;
import ws.cysano.im.ui.subs.SubsNumberDetailsActivity;
import ws.cysano.im.ui.view.StretchListView;

/**
 * The activity is its own click, item-click and scroll listener; onCreate and initViews attach it
 * to the continue and back views and to the number list.
 */
public class ADFlowPrivateMultiCountrySelectNumberActivity extends BasePrivateActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		AbsListView.OnScrollListener {
	private static final String TAG = "ADFlowPrivateMultiCountrySelectNumberActivity";

	/**
	 * Holds the listed numbers and the current selection; getSelectedCode is where onContinue,
	 * saveSelectedNumberToDb, sendNumberSetting and saveAndFinish all read the chosen number from.
	 */
	public SearchableCodeAdapter adapter;
	public StretchListView listView;
	public TextView headerText;
	public ImageView headerImage;
	public RelativeLayout headerLayout;
	public SearchView searchView;
	/**
	 * Built in code, not in the layout, and attached to the list's parent only when a list reply
	 * is empty or failed.
	 */
	public TextView emptyView;

	/**
	 * Stays -1 when the launching intent has no country_code extra; it is sent with every list
	 * request and used as the analytics value.
	 */
	public int countryCode;
	
	/**
	 * Set in onContinue; the lock-success branch writes display name and primary flag into it
	 * before it is passed to SubsNumberDetailsActivity.
	 */
	public CodeBean selectedCode;
	/**
	 * Set true when a plain tap re-requests the list and cleared when the list reply arrives.
	 */
	public boolean numberRequested;

	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread; this is how the background list filter hands results back to the adapter.
	 */
	public Handler handler = new Handler();

	/**
	 * displayName and primaryFlag are filled by the lock-success branch and by sendNumberSetting,
	 * and saveAndFinish copies them onto the selection.
	 */
	public String displayName;
	public boolean primaryFlag;
	public boolean firstLoad = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Layouts.select_top_level_digits);
		findViewById(Ids.number_layout).setOnClickListener(this);
		findViewById(Ids.select_number_back_layout).setOnClickListener(this);

		setTitleText(getString(Strings.phone_numbers_select_a_phone_numnber));
		
		// initViews creates the adapter and registers for the list reply before initFields
		// schedules the list request, so the reply has an adapter and a receiver to land in.
		initViews();
		
		initFields();
		
		registerConnectivityReceiver();

        // Runs after initFields so the event carries the country code read from the intent rather
        // than the field's default of 0.
        Analytics.trackEventWithValue("register","ad_select_phone_num_mc_view", String.valueOf(countryCode));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// One call is enough: unregistering a receiver removes every filter it was registered
		// with, including both registrations made in initViews and registerConnectivityReceiver.
		unregisterReceiver(orderReceiver);
	}

	private void initFields() {
		// The loading dialog must exist before showDialog and before any reply handler calls
		// dismissDialog.
		dialog = new LoadingDialog(this);
		dialog.setIndeterminate(true);

		countryCode = this.getIntent().getIntExtra("country_code", -1);

		showDialog();
		// The list request is delayed by 500 ms after the dialog is shown; if the call throws, the
		// dialog is dismissed here because no request went out.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					Jucore.getInstance().getBriveToInst().RequestTelviVex(0, 0, countryCode, 0, 0, false);
				} catch (Exception e) {
					e.printStackTrace();
					CMTracer.error(TAG,e.getMessage());
					dismissDialog();
				}
			}
		}, 500);
	}

	/**
	 * Adds the lock, order and settings reply actions to the same orderReceiver that initViews
	 * registered for list and check replies.
	 */
	private void registerConnectivityReceiver() {
		IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.LOCK_PRIVATE_NUMBER");
		intentFilter.addAction("ws.cysano.im.model.constant.ORDER_PRIVATE_NUMBER");
		intentFilter.addAction("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
		PhoneUtils.registerNotExportedReceiver(this, orderReceiver, intentFilter);
	}

	private void initViews() {
		headerText = (TextView)findViewById(Ids.header_text);
		headerImage = (ImageView)findViewById(Ids.header_image);
		headerLayout = (RelativeLayout)findViewById(Ids.header_layout);
		
		(listView = (StretchListView) findViewById(Ids.numbers_list)).setAdapter(adapter = new SearchableCodeAdapter(this, headerText,
				headerImage, headerLayout));
		// With text filtering on, setFilterText in SearchQueryListener drives the adapter's
		// filter.
		listView.setTextFilterEnabled(true);
		
		emptyView = new TextView(this);
		emptyView.setText(getResources().getString(Strings.msg_no_search_result_word));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		emptyView.setLayoutParams(params);
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setTextColor(getResources().getColor(Colors.private_phone_number_text));
		emptyView.setTextSize(15);
		
		listView.setOnItemClickListener(this);
		
		// The second filter carries the list reply and the check reply; both go to orderReceiver.
		initSearchView();
		IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.GET_ORDER_PRIVATE_NUMBER");
		filter.addAction("ws.cysano.im.model.constant.CHECK_PRIVATE_NUMBER");
		PhoneUtils.registerNotExportedReceiver(this, orderReceiver, filter);
	}
	
	private void initSearchView() {
		searchView = (SearchView) findViewById(Ids.search_view);
		// The SearchView's inner text field, plate, edit frame and icons are not public ids, so
		// each is found by its framework name at run time and restyled.
		int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
		TextView textView = (TextView) searchView.findViewById(id);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		textView.setTextColor(getResources().getColor(Colors.shadow_color));
		id = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
		View searchPlate = searchView.findViewById(id);
		searchPlate.setBackgroundColor(0);
		id = searchView.getContext().getResources().getIdentifier("android:id/search_edit_frame", null, null);
		View editFrame = this.searchView.findViewById(id);
		editFrame.setBackgroundResource(Drawables.search_view_bg);
		id = searchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
		ImageView img = (ImageView) this.searchView.findViewById(id);
		img.setImageResource(Drawables.search_ic_magnify_icon);
		id = searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
		img = (ImageView) this.searchView.findViewById(id);
		img.setImageResource(Drawables.search_b_clean_icon);
		this.searchView.setOnQueryTextListener(new SearchQueryListener());
		this.searchView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The continue row runs onContinue; the back row logs an event and closes the screen.
		if (v.getId() == Ids.number_layout) {
			onContinue();
		} else if (v.getId() == Ids.select_number_back_layout) {
	    	Analytics.trackEvent("register","ad_select_phone_mc_back_click");

	    	finish();
		} 
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In search mode a tap selects the item and continues at once. Otherwise the keyboard is
		// hidden and the whole list is requested again for the same country.
		if(adapter.isSearchModeActive()){
			adapter.toggleSelection(position);
			onContinue();
			return;
		}
		
		PhoneUtils.hideKeyboard(this, view);
		adapter.getItem(position);
		
		numberRequested = true;
		try {
			Jucore.getInstance().getBriveToInst().RequestTelviVex(0, 0, countryCode, 0, 0, false);
		} catch (Exception e) {
			e.printStackTrace();
			CMTracer.error(TAG,e.getMessage());
			dismissDialog();
		}
		showErrorDialog();
	}

	private void onContinue() {
		// Nothing happens until a number is selected.
		if(adapter.getSelectedCode() == null){
			return;
		}
		
		// A phone_number extra names the number being replaced, which saveSelectedNumberToDb later
		// swaps out, so the dialog cannot be cancelled during that flow.
		if (!StringHelper.isEmpty(this.getIntent().getStringExtra("phone_number"))) {
			dialog.setCancelable(false);
		}

		selectedCode = adapter.getSelectedCode();
		CMTracer.info(TAG, "continue -- Selected Number:"+selectedCode.phoneNumber + " ,Number Type:" + selectedCode.phoneType);
		
	    Analytics.trackEvent("register","ad_select_phone_mc_select");
	    
		// with a coupon the selected number is rebound to the given call plan
		if (!StringHelper.isEmpty(this.getIntent().getStringExtra("coupon"))) {
			dialog.setCancelable(false);
			rebindPhoneNumber(selectedCode);
			return;
		}

		// Without a coupon the number is locked; the LOCK_PRIVATE_NUMBER reply decides what
		// follows.
		lockSelectedNumber();
	}
	
	private void rebindPhoneNumber(CodeBean code) {
		// The rebind request uses command tag 2, the tag the ORDER_PRIVATE_NUMBER branch checks
		// for rebind replies.
		if (code == null) {
			return;
		}
		
		showDialog();
		try {
			CMTracer.info("PrivateConfirmPhoneNumberActivity", "RebindPhoneNum:" + code.isoCountryName);
			// CA numbers pass the fixed package service id that saveSelectedNumberToDb and
			// saveAndFinish also store for CA.
			if (code.isoCountryName != null && code.isoCountryName.equals("CA")) { // rebind canadian phone number
					CMTracer.info("PrivateConfirmPhoneNumberActivity", "RebindPhoneNum_CA:" + code.phoneNumber);
					Jucore.getInstance().getBriveToInst().RebindPhoneNumToCallPlan(0, 2, code.countryCode, code.areaCode,
						code.phoneNumber,code.phoneType, getIntent().getIntExtra("callPlanId", 0), code.codeSent,
						"CM00001", code.providerId);
			} else {
				// International numbers pass their own package service id and provider; other
				// numbers use the shorter overload without them.
				if (code.isInternational()) {
					CMTracer.info("PrivateConfirmPhoneNumberActivity", "RebindPhoneNum" + code.phoneNumber);
					Jucore.getInstance().getBriveToInst().RebindPhoneNumToCallPlan(0, 2, code.countryCode, code.areaCode,
							code.phoneNumber,code.phoneType, getIntent().getIntExtra("callPlanId", 0), code.codeSent,
							code.packageServiceId, code.providerId);
				} else {
					CMTracer.info(TAG, "RebindPhoneNum: " + "cmdCookie--0"
							+ "commandTag--2" + "countryCode--" +code.countryCode+ "areaCode--" +code.areaCode
							+ "phoneNumber--" + code.phoneNumber + "phoneType--" + code.phoneType + "rebindToCallPlanId--"
							+ getIntent().getIntExtra("callPlanId", 0) + "specialNumber--" + code.codeSent);
					Jucore.getInstance().getBriveToInst().RebindPhoneNumToCallPlan(0, 2, code.countryCode, code.areaCode,
							code.phoneNumber,code.phoneType, getIntent().getIntExtra("callPlanId", 0), code.codeSent);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			CMTracer.error(TAG,e.getMessage());
			dismissDialog();
		}
		showErrorDialog();
	}

	private void onRebindConfirmed() {
	}
	
	
	private void saveSelectedNumberToDb() {
		// 保存用户选择的号码
		CodeBean code = adapter.getSelectedCode();
		// primaryFlag and displayName come from codeVerified and codeToken. The lock-success
		// branch fills these, but in the coupon path they keep whatever the selected code already
		// held.
		PhoneBean bean = new PhoneBean();
		bean.countryCode = code.countryCode;
		bean.areaCode = code.areaCode;
		bean.phoneNumber = code.phoneNumber;
		bean.payType = 1;
		bean.primaryFlag = code.codeVerified;
		bean.displayName = code.codeToken;
		bean.lastCallTime = System.currentTimeMillis();
		bean.routingMode = 0;
		bean.state = 0;
		// The call plan id from the intent, 0 when absent, is stored as the priority.
		bean.priority = getIntent().getIntExtra("callPlanId", 0);
		bean.providerId = code.providerId;
		// CA always gets the fixed package id; elsewhere a null package id is stored as an empty
		// string.
		if (code.isoCountryName != null && code.isoCountryName.equals("CA")) {
			bean.packageServiceId = "CM00001";
		} else {
			bean.packageServiceId = (code.packageServiceId == null) ? "" : code.packageServiceId;
		}
		
		// The old number from the phone_number extra is replaced by the new one, its pending entry
		// is cleared, and then the full record is saved, all keyed by the current user id as a
		// string.
		CallPlanDao.replacePhoneNumber(String.valueOf(AppSession.getInstance().getCurrentUserId()), this.getIntent().getStringExtra("phone_number"), bean.phoneNumber);
		CallPlanDao.clearPendingNumber(String.valueOf(AppSession.getInstance().getCurrentUserId()),this.getIntent().getStringExtra("phone_number"));
		CallPlanDao.savePhoneNumber(String.valueOf(AppSession.getInstance().getCurrentUserId()), bean);
	}

	private void lockSelectedNumber() {
		// The reply arrives as LOCK_PRIVATE_NUMBER; on a thrown exception the dialog is dismissed
		// because none will come.
		showDialog();
		try {
			// The CodeBean is read through its PrivatePhoneInfoCanApply type; the country code and
			// provider id are sent as strings.
			PrivatePhoneInfoCanApply info = selectedCode;
			CommonRestCall.lockNumber(info.phoneNumber, String.valueOf(info.countryCode), String.valueOf(selectedCode.providerId), false);
		} catch (Exception e) {
			e.printStackTrace();
			CMTracer.error(TAG,e.getMessage());
			dismissDialog();
		}
		showErrorDialog();
	}

	/**
	 * primaryFlag is true only when no primary number exists yet. Both values stay in fields so
	 * the SET_PRIVATE_NUMBER_PARAM handler can copy them onto the selection. The reply is handled
	 * for command tag 6 or 2.
	 */
	private void sendNumberSetting() {
		displayName = CallPlanDao.getDefaultDisplayName();
		primaryFlag = !CallPlanDao.hasPrimaryNumber();
		TelviVexSettingParam param = new TelviVexSettingParam();
		param.phoneNumber = adapter.getSelectedCode().phoneNumber;
		param.displayName = displayName;
		// The setting takes an int, so the flag is sent as 1 or 0.
		param.primaryFlag = primaryFlag ? 1 : 0;
		try {
			Jucore.getInstance().getBriveToInst().TelviVexSetting(0, 6, param);
		} catch (Exception e) {
			e.printStackTrace();
			CMTracer.error(TAG,e.getMessage());
			dismissDialog();
		}
	}
	
	/**
	 * The only handler for this screen's replies; each branch is chosen by the broadcast action
	 * and, for order and settings replies, by the command_tag extra.
	 */
	public BroadcastReceiver orderReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if("ws.cysano.im.model.constant.GET_ORDER_PRIVATE_NUMBER".equals(action)) {
				dismissDialog();
				numberRequested = false;
                // A new list always ends search mode, so the next plain tap takes the non-search
                // path in onItemClick.
                adapter.setSearchMode(false);
				boolean result = intent.getBooleanExtra("result", false);
				CMTracer.info(TAG, "ACTION_GET_ORDER_PRIVATE_NUMBER result:"+result);
				if(result) {
				    // This is the shared list held by AppSession, and the filtering below removes
				    // entries from it in place.
				    final List<CodeBean> codes = AppSession.getInstance().sortedList;
				    CMTracer.info(TAG, "ACTION_GET_ORDER_PRIVATE_NUMBER codes:"+codes);
				    if(codes == null || codes.isEmpty()) {
						((ViewGroup) listView.getParent()).addView(emptyView);

						listView.setEmptyView(emptyView);
						final LinkedHashMap<CodeBean, Boolean> checkedMap = new LinkedHashMap<CodeBean, Boolean>();
						adapter.setCheckedItems(checkedMap);
				    } else {
					    // The database read of the user's own numbers runs off the UI thread.
					    new Thread(new Runnable() {
							@Override
							public void run() {
							    final LinkedHashMap<CodeBean, Boolean> checkedMap = new LinkedHashMap<CodeBean, Boolean>();
							    final int freeChance = intent.getIntExtra("freechance", 0);
							    List<String> numbers = CallPlanDao.getMyPhoneNumbers();
							    // Going backwards keeps indexes valid while removing. For [A, B,
							    // C] with B already owned, C is kept at index 2, B is removed at
							    // 1, and A stays at 0.
							    for(int i = codes.size()-1; i >= 0; i--){
							    	if(numbers.contains(codes.get(i).phoneNumber)){
							    		codes.remove(i);
							    	}
							    }
							    // Adapter changes are posted back to the main thread. Every
							    // remaining code gets the free-chance count as its type and starts
							    // unchecked, in the list's order.
							    handler.post(new Runnable() {
									@Override
									public void run() {
										for(CodeBean code : codes){
											code.codeType = freeChance;
											checkedMap.put(code, false);
										}
										adapter.setCheckedItems(checkedMap);
									}
								});
							}
						}).start();
				    }
				} else{
					((ViewGroup) listView.getParent()).addView(emptyView);
					// A failed reply also clears the adapter. An errCode of -1 or -2 shows a
					// network toast, any other nonzero code shows the locked toast, and 0 shows
					// nothing.
					listView.setEmptyView(emptyView);
					final LinkedHashMap<CodeBean, Boolean> checkedMap = new LinkedHashMap<CodeBean, Boolean>();
					adapter.setCheckedItems(checkedMap);
					int errCode = intent.getIntExtra("errCode", -1);
					if (errCode == -2 || errCode == -1) {
						Toast.makeText(context, Strings.network_bad, Toast.LENGTH_LONG).show();
					} else if (errCode != 0) {
						Toast.makeText(context, Strings.this_phone_number_has_been_locked, Toast.LENGTH_LONG).show();
					}
				}
			} else if("ws.cysano.im.model.constant.CHECK_PRIVATE_NUMBER".equals(action)) {
				dismissDialog();
				
				// On failure the same errCode mapping is used as for a failed list reply.
				if (intent.getBooleanExtra("result", false)) {
					onRebindConfirmed();
				} else {
					int errCode = intent.getIntExtra("errCode", -1);
					if (errCode == -2 || errCode == -1) {
						Toast.makeText(context, Strings.network_bad, Toast.LENGTH_LONG).show();
					} else if (errCode != 0) {
						Toast.makeText(context, Strings.this_phone_number_has_been_locked, Toast.LENGTH_LONG).show();
					}
				}
			} else if("ws.cysano.im.model.constant.ORDER_PRIVATE_NUMBER".equals(action)) {
				int command_tag = intent.getIntExtra("command_tag", 0);
				// Tag 6 is the reply to an order. Code 0 continues the flow; each known error code
				// gets its own toast, and anything else shows a system error.
				if (command_tag == 6) {
					int errCode = intent.getIntExtra("errCode", -1);
					switch (errCode) {
						case 0 :
							// On success the server URL is reset and other screens listening for
							// CLOSE_RESELECT_PHONE_NUMBER are told to close. The number is saved,
							// and the number list, balance and display settings are requested.
							AppSession.getInstance().setServerUrl(null);
							Intent unRegReq=new Intent("ws.cysano.im.model.constant.CLOSE_RESELECT_PHONE_NUMBER");
							unRegReq.setPackage(getPackageName());
							sendBroadcast(unRegReq);

							saveSelectedNumberToDb();
							requestNumberList();
							refreshBalance();
							sendNumberSetting();
							// Returning skips the dismissDialog at the end of onReceive, so the
							// loading dialog stays up after a successful order.
							return;
						case -2:
						case -1:
							Toast.makeText(context, Strings.network_bad, Toast.LENGTH_LONG).show();
							break;
						case 631:
							Toast.makeText(context, Strings.order_fail_privatenumbershouldbe_avaliable, Toast.LENGTH_LONG).show();
							break;
						case 638:
							Toast.makeText(context, Strings.the_number_was_locked, Toast.LENGTH_LONG).show();
							break;
						case 641:
							Toast.makeText(context, Strings.duplicate_account_info_in_black_list, Toast.LENGTH_LONG).show();
							break;
						default:
							Toast.makeText(context, Strings.txt_sys_err, Toast.LENGTH_LONG).show();
					}
				} else if (command_tag == 2) {
					// Tag 2 is the reply to rebindPhoneNumber. Only errCode 0 with result 0 and no
					// coupon in the reply binds the plan; every other outcome shows an error and
					// dismisses the dialog.
					int errCode = intent.getIntExtra("errCode", -1);
					switch (errCode) {
						case 0 :
							int result = intent.getIntExtra("result", -1);
							if (result == 0) {
								String code = intent.getStringExtra("coupon");
								if (!StringHelper.isEmpty(code)) {
									Toast.makeText(context, Strings.txt_sys_err, Toast.LENGTH_LONG).show();
									dismissDialog();
								} else {
									int callPlanId = intent.getIntExtra("callPlanId", 0);
									CMTracer.info("ADFlowPrivateMultiCountrySelectNumberActivity", "has confirm rebind phonenumber:" + selectedCode.phoneNumber +", callplanid:" + callPlanId);
									
									// The int id is widened to long by way of its string form for
									// the database lookups.
									long callPlanIdLong = Long.valueOf(String.valueOf(callPlanId));
									Callplan persistedPlan = CallPlanDao.getCallPlanById(callPlanIdLong);
									
									// A gifted plan, with giftFlag 1, a product id and a positive
									// sender, also updates the received-notice message with the
									// plan tier mapped from the product id.
									if(persistedPlan != null 
											&& persistedPlan.giftFlag == 1
											&& !StringHelper.isEmpty(persistedPlan.productId)
											&& persistedPlan.giftSender > 0) {
										
										CMTracer.info("ADFlowPrivateMultiCountrySelectNumberActivity", "giftCallPlan , update msg with no msgId , productId:"
												+ persistedPlan.productId + ", giftSender:" + persistedPlan.giftSender);
																				
										ChatGroupMessageTable.updateColumnForReceivedNotice(null, 1, "messageHigh", persistedPlan.giftSender, new SkuMapper().getPlanTier(persistedPlan.productId));
									}
									
									// The plan is bound before the same success steps as the order
									// branch, so the saved number and the bound plan are both in
									// place when the settings reply finishes the screen.
									CallPlanDao.bindCallPlan(String.valueOf(AppSession.getInstance().getCurrentUserId()), callPlanIdLong);
									
									AppSession.getInstance().setServerUrl(null);
									Intent unReg=new Intent("ws.cysano.im.model.constant.CLOSE_RESELECT_PHONE_NUMBER");
									unReg.setPackage(getPackageName());
									sendBroadcast(unReg);
									
									saveSelectedNumberToDb();
									requestNumberList();
									refreshBalance();
									sendNumberSetting();
								}
							} else {
								Toast.makeText(context, Strings.txt_sys_err, Toast.LENGTH_LONG).show();
								dismissDialog();
							}
							break;
						case -2:
							Toast.makeText(context, Strings.network_bad, Toast.LENGTH_LONG).show();
							dismissDialog();
							break;
						default :
							Toast.makeText(context, Strings.txt_sys_err, Toast.LENGTH_LONG).show();
							dismissDialog();
					}
				}
			} else if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM".equals(action)) {
				// Replies to the settings request sent by sendNumberSetting arrive here. The
				// param_staus extra decides whether displayName and primaryFlag are copied onto
				// the selection before it is saved.
				if (intent.getIntExtra("command_tag", 0) == 6 || intent.getIntExtra("command_tag", 0) == 2) {
					boolean result = intent.getBooleanExtra("param_staus", false);
					saveAndFinish(result);
				}
			} else if ("ws.cysano.im.model.constant.LOCK_PRIVATE_NUMBER".equals(action)) {
				// On success the display name and primary flag are read again and stored on the
				// selection, so the details screen receives them inside the code_bean extra.
				if (intent.getBooleanExtra("lock_phone_number", false)) {
					// succeed
					displayName = CallPlanDao.getDefaultDisplayName();
					primaryFlag = !CallPlanDao.hasPrimaryNumber();
					selectedCode.codeToken = displayName;
					selectedCode.codeVerified = primaryFlag;
					openSubsNumberDetails();
				} else {
					int errCode = intent.getIntExtra("errCode", -1);
					// errCode 0 shows no toast; -1 and -2 show the network message, 660 the locked
					// message, and anything else a system error. The failure dialog is shown in
					// every case.
					switch (errCode) {
						case 0 :
							break;
						case -2:
						case -1:
							Toast.makeText(context, Strings.network_bad, Toast.LENGTH_LONG).show();
							break;
						default :
							if (errCode == 660) {
								Toast.makeText(context, Strings.this_phone_number_has_been_locked, Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(context, Strings.txt_sys_err, Toast.LENGTH_LONG).show();
							}
					}
					showLockFailedDialog();
				}
				dismissDialog();
			}
			
			// Runs for every action, so the loading dialog closes after any reply except a
			// successful order with tag 6, which returns early.
			dismissDialog();
		}
	};
	
	private void requestNumberList() {
		try {
			// Cookie and command tag are both 0; this screen does not handle the answer itself.
			Jucore.getInstance().getBriveToInst().GetTelviVexList(0, 0);
		} catch (Exception e) {
			e.printStackTrace();
			CMTracer.error(TAG,e.getMessage());
		}
	}

	private void refreshBalance() {
		try {
			// Requested with command tag 6 after a successful order or rebind.
			Jucore.getInstance().getBriveToInst().GetMyBalance(0, 6);
		} catch (Exception e) {
			e.printStackTrace();
			CMTracer.error(TAG,e.getMessage());
		}
	}

	/**
	 * When result is false, the display name and primary flag already on the code are saved
	 * unchanged. Unlike saveSelectedNumberToDb, no old number is replaced or cleared here.
	 */
	private void saveAndFinish(boolean result) {
		// 保存用户选择的号码
		CodeBean code = adapter.getSelectedCode();
		if (result) {
			code.codeToken = displayName;
			code.codeVerified = primaryFlag;
		}
		PhoneBean bean = new PhoneBean();
		bean.countryCode = code.countryCode;
		bean.areaCode = code.areaCode;
		bean.phoneNumber = code.phoneNumber;
		bean.payType = 1;
		bean.primaryFlag = code.codeVerified;
		bean.displayName = code.codeToken;
		bean.lastCallTime = System.currentTimeMillis();
		bean.routingMode = 0;
		bean.state = 0;
		bean.priority = getIntent().getIntExtra("callPlanId", 0);
		bean.providerId = code.providerId;
		if (code.isoCountryName != null && code.isoCountryName.equals("CA")) {
			bean.packageServiceId = "CM00001";
		} else {
			bean.packageServiceId = (code.packageServiceId == null) ? "" : code.packageServiceId;
		}
		// Saving happens before finish, so the record exists when the screen closes.
		CallPlanDao.savePhoneNumber(String.valueOf(AppSession.getInstance(this).getCurrentUserId()), bean);

		finish();
	}

	private void openSubsNumberDetails() {
		Intent intent = null;
		if (44 == countryCode) {
			intent = new Intent(this, SubsNumberDetailsActivity.class);
		} else {
			intent = new Intent(this, SubsNumberDetailsActivity.class);
		}
		// The details screen gets the formatted international number, the raw number and the whole
		// selected code, and is told it is opened as a second-level view.
		intent.putExtra("phone_number_format", selectedCode.getInternationalNumber());
		intent.putExtra("phone_number", selectedCode.phoneNumber);
		intent.putExtra("code_bean", selectedCode);
		intent.putExtra("isSecondLevelView", true);
		this.startActivity(intent);
	}
    
    private void showLockFailedDialog() {
		// Shown after a failed lock, with a warning title, the activation error message and a
		// resend button that has no listener attached here.
		MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(Strings.dialog_title_warning);
		dialog.showMessage(Strings.activation_sent_error);
		dialog.setExtraButton(Strings.activation_sent_resend, null);
		dialog.show();
	}
	
	public class SearchQueryListener implements SearchView.OnQueryTextListener {

		@Override
		public boolean onQueryTextChange(String newText) {
			// An empty query removes the filter and shows the full list again.
			if (TextUtils.isEmpty(newText)) {
				listView.clearTextFilter();
			} else {
				listView.setFilterText(newText);
				listView.dispatchDisplayHint(View.INVISIBLE);
			}
			// Returning true marks each text change as handled by this listener.
			return true;
		}

		@Override
		public boolean onQueryTextSubmit(String query) {
			// Returning false leaves submit handling to the SearchView's default.
			return false;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Any change in scroll state hides the soft keyboard.
		PhoneUtils.hideKeyboard(this, view);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK answer to request code 1 closes this screen.
		if (resultCode == RESULT_OK && requestCode == 1) {
			finish();
		}
	}
	
	@Override
	public void dismissDialog() {
		// The guard makes the repeated calls in onReceive and in the error paths do nothing once
		// the dialog is already gone or was never created.
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}
}
