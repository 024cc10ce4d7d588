/*
 * Lets the user pick a new private phone number for one country from a server-supplied list. The
 * user then either locks the number and moves to a package screen, or, when a coupon extra is
 * present, rebinds it to an existing call plan. onCreate wires the views, posts a delayed
 * number-list request and registers one BroadcastReceiver for five actions; that receiver fills
 * the adapter, shows error toasts, or starts the next step. After a successful order or rebind,
 * the receiver saves the number locally, refreshes the number list and balance, and sends a
 * display-name setting whose reply leads to the final save and the interim screen. The fields
 * selectedCode, displayName and primaryFlag carry state between these asynchronous steps.
 */
package ws.cysano.im.ui.telvivex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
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

import app.phone.list.SearchableCodeAdapter;
import app.analytics.Analytics;
import app.billing3.SkuMapper;
import app.core2.AppSession;
import app.db2.CallPlanDao;
import app.db2.ChatGroupMessageTable;
import app.dialog2.MessageDialog;
import ws.cysano.im.R;
import app.util.LoadingDialog;
import app.util.PackageUtil;
import app.util.PhoneUtils;
import app.util.StringHelper;
import util.Tracer;

import java.util.LinkedHashMap;
import java.util.List;

import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCall;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.Types.DataStructs.TelviVexSettingParam;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.telvivex.mc.PrivateMCBuyPackageActivity;
import ws.cysano.im.ui.view.StretchListView;

/**
 * The activity is its own click, item-click and scroll listener; onClick dispatches on the view id
 * instead of using separate listener objects.
 */
public class PrivateMultiCountrySelectNumberActivity extends BasePrivateActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
    private static final String TAG = "PrivateMultiCountrySelectNumberActivity";
    /**
     * Holds the candidate numbers and the current selection. getSelectedCode is read by several
     * steps that run at different times, so changing the selection between a request and its reply
     * changes what gets saved.
     */
    public SearchableCodeAdapter numberAdapter;
    public StretchListView listView;
    /**
     * Created while the activity is constructed, so it is bound to the main thread; its posts run
     * on the UI thread, which the adapter update in orderReceiver relies on.
     */
    public Handler handler = new Handler();
    /**
     * Set to true when onItemClick requests a fresh list, and reset when GET_ORDER_PRIVATE_NUMBER
     * arrives.
     */
    public boolean isOrdering;

    public TextView emptyView;

    /**
     * The number being ordered, captured in continueWithSelectedNumber. The lock handler,
     * startPackageActivity and the rebind success trace all read it, so it must be set before
     * those replies arrive.
     */
    public CodeBean selectedCode;
    /**
     * displayName and primaryFlag are written by submitNumberSetting and by the lock handler from
     * CallPlanDao. saveNumberAndOpenInterim copies them onto the bean only when the setting
     * reply's status extra is true.
     */
    public String displayName;
    /**
     * True when CallPlanDao reports no primary number yet, so the user's first number is sent as
     * primary.
     */
    public boolean primaryFlag;

    public SearchView searchView;

    /**
     * Passed to every RequestTelviVex call and compared with 44 in startPackageActivity to choose
     * the package screen.
     */
    public int countryCode;
    public boolean isFirstLoad = true;

    public TextView headerText;

    public ImageView headerImage;

    public RelativeLayout headerLayout;

    /**
     * Creates the loading dialog before anything shows or dismisses it, reads the target country,
     * and requests the number list 500 ms later. The GET_ORDER_PRIVATE_NUMBER handler dismisses
     * the dialog; if the request throws, it is dismissed here instead so the screen is not left
     * blocked.
     */
    private void initFields() {
        dialog = new LoadingDialog(this);
        dialog.setIndeterminate(true);
        // Stays -1 when the extra is missing, and is still passed to RequestTelviVex and used
        // in startPackageActivity.
        countryCode = getIntent().getIntExtra("country_code", -1);

        showDialog();
        // Posting instead of calling inline makes the request run on the main thread after
        // onCreate has returned and the receivers are registered.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Jucore.getInstance().getBriveToInst().RequestTelviVex(0, 0, countryCode, 0, 0, false);
                } catch (Exception e) {
                    e.printStackTrace();
                    Tracer.error(TAG, e.getMessage());
                    dismissDialog();
                }
            }
        }, 500);
    }

    /**
     * Binds the header views into the adapter, sets up the list with text filtering, builds the
     * empty-state label, and registers orderReceiver for the list and check replies. The lock,
     * order and setting actions are added separately in registerConnectivityReceiver.
     */
    private void initViews() {
        headerText = findViewById(R.id.pin_header_text);
        headerImage = findViewById(R.id.pin_header_image);
        headerLayout = findViewById(R.id.pin_header_layout);

        listView = (StretchListView) findViewById(R.id.listview);
        numberAdapter = new SearchableCodeAdapter(this, headerText, headerImage, headerLayout);
        listView.setAdapter(numberAdapter);
        // Lets SearchQueryListener drive filtering through setFilterText and clearTextFilter on
        // the list.
        listView.setTextFilterEnabled(true);

        // Built here but only added to the layout by attachEmptyView when a reply yields no
        // numbers.
        emptyView = new TextView(this);
        emptyView.setText(getResources().getString(R.string.phone_no_numbers));
        emptyView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setTextColor(getResources().getColor(R.color.grey));
        emptyView.setTextSize(15);

        listView.setOnItemClickListener(this);

        setupSearchView();

        // This filter and the one in registerConnectivityReceiver both register the same
        // orderReceiver instance.
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.GET_ORDER_PRIVATE_NUMBER");
        filter.addAction("ws.cysano.im.model.constant.CHECK_PRIVATE_NUMBER");
        PhoneUtils.registerNotExportedReceiver(this, orderReceiver, filter);
    }

    /**
     * Next continues with the selection, back logs and closes, and a tap on the search view is
     * only logged.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.psnum_next_btn) {
            continueWithSelectedNumber();
        } else if (id == R.id.header_back_btn) {
            Analytics.logEvent("purchase_number", "mc_select_phone_number_back");
            finish();
        } else if (id == R.id.pin_search_view) {
            Analytics.logEvent("purchase_number", "mc_select_phone_number_search");
        }
    }


    /**
     * Adds the label to the list's parent and makes it the list's empty view. On a later call
     * addView throws because the label already has a parent; the empty catch absorbs that, and the
     * earlier setEmptyView stays in effect.
     */
    public final void attachEmptyView() {
        try {
            ((ViewGroup) listView.getParent()).addView(emptyView);
            listView.setEmptyView(emptyView);
        } catch (Exception e) {
        }
    }

    /**
     * Forwards every extra this activity received, such as callPlanId, coupon and phone_number
     * when present, plus the selected bean. Request code 1 is matched in onActivityResult, so a
     * confirmed result closes this screen too.
     */
    public final void openConfirmPhoneNumber() {
        Intent confirmIntent = new Intent(this, PrivateConfirmPhoneNumberActivity.class);
        CodeBean codeBean = numberAdapter.getSelectedCode();

        confirmIntent.putExtras(getIntent());
        confirmIntent.putExtra("code_bean", codeBean);

        startActivityForResult(confirmIntent, 1);
    }

    /**
     * Sends the lock request for selectedCode, with its country code and provider id as strings;
     * the LOCK_PRIVATE_NUMBER handler either opens the package screen or shows the lock-failure
     * dialog. The loading dialog stays up unless the call throws. The inherited showErrorDialog
     * runs afterwards either way.
     */
    public final void lockSelectedNumber() {
        showDialog();
        try {
            Analytics.logEvent("purchase_number", "mc_select_phone_number");
            CommonRestCall.lockNumber(selectedCode.phoneNumber, String.valueOf(selectedCode.countryCode), String.valueOf(selectedCode.providerId),
                    false);
        } catch (Exception e) {
            e.printStackTrace();
            Tracer.error(TAG, e.getMessage());
            dismissDialog();
        }
        showErrorDialog();
    }

    /**
     * Does nothing without a selection. Example: a non-empty coupon extra takes the rebind path
     * and skips the lock; without a coupon the number is locked. selectedCode is captured first
     * because the replies to both paths read it.
     */
    public final void continueWithSelectedNumber() {
        if (numberAdapter.getSelectedCode() == null) {
            return;
        }

        // A non-empty phone_number extra is the number being replaced (persistSelectedNumber
        // passes it as the old number), so the dialog is made non-cancelable for the request.
        if (!StringHelper.isEmpty(getIntent().getStringExtra("phone_number"))) {
            dialog.setCancelable(false);
        }

        selectedCode = numberAdapter.getSelectedCode();
        Tracer.info(TAG, "continue -- Selected Number:" + selectedCode.phoneNumber + " ,Number Type:" + selectedCode.phoneType);
        if (!StringHelper.isEmpty(getIntent().getStringExtra("coupon"))) {
            dialog.setCancelable(false);
            rebindPhoneNumber(selectedCode);
            return;
        }

        lockSelectedNumber();
    }

    /**
     * Maps the search text onto the list's built-in text filter; an empty query clears the filter
     * so the full list returns.
     */
    public class SearchQueryListener implements SearchView.OnQueryTextListener {
        @Override
        public boolean onQueryTextChange(String newText) {
            if (TextUtils.isEmpty(newText)) {
                listView.clearTextFilter();
            } else {
                listView.setFilterText(newText);
                listView.dispatchDisplayHint(View.INVISIBLE);
            }
            // Returning true tells SearchView the text change has been handled.
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {

            // Returning false lets SearchView run its default submit action; filtering already
            // happens on each text change.
            return false;
        }
    }

    /**
     * Restyles the SearchView's internal children, which are reached by framework id names through
     * getIdentifier. getIdentifier returns 0 when a name is not found, leaving findViewById
     * nothing to match. It then installs the query listener and the click listener that logs
     * searches.
     */
    public final void setupSearchView() {
        searchView = (SearchView) findViewById(R.id.pin_search_view);
        int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView textView = (TextView) searchView.findViewById(id);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setTextColor(getResources().getColor(R.color.pin_search_hint_text_color));
        int plateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View plate = searchView.findViewById(plateId);
        plate.setBackgroundColor(Color.TRANSPARENT);
        int searchEditFrameId = searchView.getContext().getResources().getIdentifier("android:id/search_edit_frame", null, null);
        View searchEditFrameView = searchView.findViewById(searchEditFrameId);
        searchEditFrameView.setBackgroundResource(R.drawable.pin_search_frame);
        int searchIconId = searchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
        ImageView searchIcon = (ImageView) searchView.findViewById(searchIconId);
        searchIcon.setImageResource(R.drawable.call_state_recent_search_icon);
        // search close icon
        int closeImageButtonId = searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
        ImageView closeImageButton = (ImageView) searchView.findViewById(closeImageButtonId);
        closeImageButton.setImageResource(R.drawable.pin_search_textview_clear);
        searchView.setOnQueryTextListener(new SearchQueryListener());
        searchView.setOnClickListener(this);
    }

    /**
     * Builds a local record for the adapter's selected number with payType 1, routingMode and
     * state 0, and priority from the callPlanId extra (0 when absent). It then makes three writes
     * in order under the current user: replace the old phone_number extra with the new number,
     * delete the old number, and insert the new record. A missing extra passes null as the old
     * number.
     */
    private void persistSelectedNumber() {
        CodeBean tempCodeBean = numberAdapter.getSelectedCode();

        PhoneBean phoneBean = new PhoneBean();
        phoneBean.countryCode = tempCodeBean.countryCode;
        phoneBean.areaCode = tempCodeBean.areaCode;
        phoneBean.phoneNumber = tempCodeBean.phoneNumber;
        phoneBean.payType = 1;
        // The primary flag and display name come from codeVerified and codeToken, which this class
        // sets on the bean from the default display name and the primary-number check.
        phoneBean.primaryFlag = tempCodeBean.codeVerified;
        phoneBean.displayName = tempCodeBean.codeToken;
        phoneBean.lastCallTime = System.currentTimeMillis();
        phoneBean.routingMode = 0;
        phoneBean.state = 0;
        phoneBean.priority = getIntent().getIntExtra("callPlanId", 0);
        phoneBean.providerId = tempCodeBean.providerId;
        // mc put fixed packageServiceId here. ("CM00001")
        if (tempCodeBean.isoCountryName != null && tempCodeBean.isoCountryName.equals("CA")) {
            phoneBean.packageServiceId = "CM00001";
        } else {
            phoneBean.packageServiceId = tempCodeBean.packageServiceId == null ? "" : tempCodeBean.packageServiceId;
        }
        CallPlanDao.replacePhoneNumber(
                String.valueOf(AppSession.getInstance().getCurrentUserId()),
                getIntent().getStringExtra("phone_number"), phoneBean.phoneNumber);
        CallPlanDao.deletePhone(
                String.valueOf(AppSession.getInstance().getCurrentUserId()), getIntent().getStringExtra("phone_number"));
        CallPlanDao.insertPhone(
                String.valueOf(AppSession.getInstance().getCurrentUserId()), phoneBean);
    }

    /**
     * Runs on the setting reply. When parameterStatus is true, the name and flag that
     * submitNumberSetting sent are first copied onto the bean so the stored record matches them;
     * otherwise the bean keeps its earlier values. It then inserts a record of the same shape as
     * persistSelectedNumber, without the replace and delete, opens the interim screen with the old
     * number and go_to 1, and finishes.
     */
    private void saveNumberAndOpenInterim(boolean parameterStatus) {
        CodeBean selectedCodeBean = numberAdapter.getSelectedCode();
        if (parameterStatus) {
            selectedCodeBean.codeToken = displayName;
            selectedCodeBean.codeVerified = primaryFlag;
        }

        PhoneBean phoneBean = new PhoneBean();
        phoneBean.countryCode = selectedCodeBean.countryCode;
        phoneBean.areaCode = selectedCodeBean.areaCode;
        phoneBean.phoneNumber = selectedCodeBean.phoneNumber;
        phoneBean.payType = 1;
        phoneBean.primaryFlag = selectedCodeBean.codeVerified;
        phoneBean.displayName = selectedCodeBean.codeToken;
        phoneBean.lastCallTime = System.currentTimeMillis();
        phoneBean.routingMode = 0;
        phoneBean.state = 0;
        phoneBean.priority = getIntent().getIntExtra("callPlanId", 0);
        phoneBean.providerId = selectedCodeBean.providerId;
        // CAN number use packageServiceId = CM00001.
        if (selectedCodeBean.isoCountryName != null && selectedCodeBean.isoCountryName.equals("CA")) {
            phoneBean.packageServiceId = "CM00001";
        } else {
            phoneBean.packageServiceId = selectedCodeBean.packageServiceId == null ? "" : selectedCodeBean.packageServiceId;
        }
        CallPlanDao.insertPhone(
                String.valueOf(AppSession.getInstance(this).getCurrentUserId()), phoneBean);
        Intent intent = new Intent(this, PrivateInterimActivity.class);
        intent.putExtra("phone_number", getIntent().getStringExtra("phone_number"));
        intent.putExtra("go_to", 1);
        startActivity(intent);
        finish();

    }

    /**
     * countryCode 44 opens PrivateMultiCountrySelectPackageActivity. Any other value, including -1
     * from a missing extra, uses PackageUtil.isNewVersion to pick the buy or select screen. Each
     * screen gets the international format, the raw number and the bean. selectedCode must be
     * non-null; the lock handler checks that before calling.
     */
    private void startPackageActivity() {
        Intent intent;
        if (44 == countryCode) {
            intent = new Intent(this, PrivateMultiCountrySelectPackageActivity.class);
        } else {
            if (PackageUtil.isNewVersion(this)) {
                intent = new Intent(this, PrivateMCBuyPackageActivity.class);
            } else {
                intent = new Intent(this, PrivateMCSelectPackageActivity.class);
            }
        }
        intent.putExtra("phone_number_format", selectedCode.getInternationalNumber());
        intent.putExtra("phone_number", selectedCode.phoneNumber);
        intent.putExtra("code_bean", selectedCode);
        startActivity(intent);
    }

    /**
     * Recomputes displayName and primaryFlag, keeps them in fields for saveNumberAndOpenInterim,
     * and sends them with the selected number under command tag 6, with the flag as 1 or 0. The
     * SET_PRIVATE_NUMBER_PARAM handler accepts tag 6 or 2.
     */
    private void submitNumberSetting() {
        displayName = CallPlanDao.getDefaultDisplayName();
        primaryFlag = !CallPlanDao.hasPrimaryNumber();
        TelviVexSettingParam param = new TelviVexSettingParam();
        CodeBean codeBean = numberAdapter.getSelectedCode();
        param.phoneNumber = codeBean.phoneNumber;
        param.displayName = displayName;
        param.primaryFlag = primaryFlag ? 1 : 0;
        try {
            Jucore.getInstance().getBriveToInst().TelviVexSetting(0, 6, param);
        } catch (Exception e) {
            e.printStackTrace();
            Tracer.error(TAG, e.getMessage());
            dismissDialog();
        }
    }

    /**
     * Shown on every failed lock reply, whatever its error code, after any code-specific toast.
     */
    private void showLockFailureDialog() {
        Analytics.logEvent("purchase_number", "mc_select_phone_number_lock_fail");
        MessageDialog msgDlg = new MessageDialog(this);
        msgDlg.setTitle(R.string.my_account_Alert);
        msgDlg.showMessage(R.string.mc_lock_number_lock_fail_message);
        msgDlg.setExtraButton(R.string.go_back, null);
        msgDlg.show();
    }

    /**
     * A fire-and-forget refresh: a failure is only logged and, unlike the other requests here,
     * does not dismiss the dialog.
     */
    private void requestNumberList() {
        try {
            Jucore.getInstance().getBriveToInst().GetTelviVexList(0, 0);
        } catch (Exception e) {
            e.printStackTrace();
            Tracer.error(TAG, e.getMessage());
        }
    }

    /**
     * Same pattern as requestNumberList: errors are logged and the dialog is left as it is.
     */
    private void requestBalance() {
        try {
            Jucore.getInstance().getBriveToInst().GetMyBalance(0, 6);
        } catch (Exception e) {
            e.printStackTrace();
            Tracer.error(TAG, e.getMessage());
        }
    }

    /**
     * Binds the chosen number to the call plan from the callPlanId extra instead of ordering it. A
     * null bean returns before the dialog is shown. All three calls use command tag 2, the value
     * the ORDER_PRIVATE_NUMBER handler checks in its commandTag == 2 branch.
     */
    private void rebindPhoneNumber(CodeBean codeBean) {
        if (codeBean == null) {
            return;
        }
        showDialog();
        try {
            Tracer.info("PrivateConfirmPhoneNumberActivity", "RebindPhoneNum:" + codeBean.isoCountryName);
            // CA numbers send the fixed "CM00001" service id plus provider id. Other international
            // numbers send their own packageServiceId and provider id. The rest use the shorter
            // overload with neither.
            if (codeBean.isoCountryName != null && codeBean.isoCountryName.equals("CA")) {
                Tracer.info("PrivateConfirmPhoneNumberActivity", "RebindPhoneNum_CA:" + codeBean.phoneNumber);
                Jucore
                        .getInstance()
                        .getBriveToInst()
                        .RebindPhoneNumToCallPlan(0, 2, codeBean.countryCode, codeBean.areaCode, codeBean.phoneNumber,
                                codeBean.phoneType, getIntent().getIntExtra("callPlanId", 0), codeBean.codeSent, "CM00001", codeBean.providerId);
            } else if (codeBean.isInternational()) {
                Tracer.info("PrivateConfirmPhoneNumberActivity", "RebindPhoneNum" + codeBean.phoneNumber);
                Jucore
                        .getInstance()
                        .getBriveToInst()
                        .RebindPhoneNumToCallPlan(0, 2, codeBean.countryCode, codeBean.areaCode, codeBean.phoneNumber,
                                codeBean.phoneType, getIntent().getIntExtra("callPlanId", 0), codeBean.codeSent, codeBean.packageServiceId,
                                codeBean.providerId);
            } else {
                Tracer.info(TAG, "RebindPhoneNum: " + "cmdCookie--" + 0 + "commandTag--" + 2 + "countryCode--" + codeBean.countryCode + "areaCode--"
                        + codeBean.areaCode + "phoneNumber--" + codeBean.phoneNumber + "phoneType--" + codeBean.phoneType + "rebindToCallPlanId--"
                        + getIntent().getIntExtra("callPlanId", 0) + "specialNumber--" + codeBean.codeSent);
                Jucore
                        .getInstance()
                        .getBriveToInst()
                        .RebindPhoneNumToCallPlan(0, 2, codeBean.countryCode, codeBean.areaCode, codeBean.phoneNumber,
                                codeBean.phoneType, getIntent().getIntExtra("callPlanId", 0), codeBean.codeSent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Tracer.error(TAG, e.getMessage());
            dismissDialog();
        }
        showErrorDialog();
    }

    /**
     * Registers orderReceiver a second time with the lock, order and setting actions, so all five
     * actions reach one onReceive.
     */
    private void registerConnectivityReceiver() {
        IntentFilter connectFilter = new IntentFilter("ws.cysano.im.model.constant.LOCK_PRIVATE_NUMBER");
        connectFilter.addAction("ws.cysano.im.model.constant.ORDER_PRIVATE_NUMBER");
        connectFilter.addAction("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
        PhoneUtils.registerNotExportedReceiver(this, orderReceiver, connectFilter);
    }

    /**
     * The no-title feature is requested before setContentView. initViews runs before initFields so
     * the adapter exists and the list filter is registered before the delayed request fires.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.psnum_select_a_new_number);
        findViewById(R.id.header_back_btn).setOnClickListener(this);
        findViewById(R.id.psnum_next_btn).setOnClickListener(this);

        setTitleText(getString(R.string.select_a_new_number));
        initViews();
        initFields();
        registerConnectivityReceiver();
    }

    /**
     * Makes one unregisterReceiver call for orderReceiver, which both initViews and
     * registerConnectivityReceiver registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(orderReceiver);
    }

    /**
     * In search mode a tap selects the row and proceeds at once, as if Next were pressed.
     * Otherwise the keyboard is hidden and the list for countryCode is requested again, with
     * isOrdering set until the GET_ORDER_PRIVATE_NUMBER reply clears it and turns search mode off.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if (numberAdapter.isSearchModeActive()) {
            numberAdapter.toggleSelection(position);
            continueWithSelectedNumber();
        } else {
            PhoneUtils.hideKeyboard(this, view);
            numberAdapter.getItem(position);

            isOrdering = true;
            try {
                Jucore.getInstance().getBriveToInst().RequestTelviVex(0, 0, countryCode, 0, 0, false);
            } catch (Exception e) {
                e.printStackTrace();
                Tracer.error(TAG, e.getMessage());
                dismissDialog();
            }
            showErrorDialog();
        }
    }

    /**
     * Hides the keyboard on any scroll-state change so it does not cover the list.
     */
    @Override
    public void onScrollStateChanged(AbsListView listView, int scrollState) {
        PhoneUtils.hideKeyboard(this, listView);
    }

    @Override
    public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * The null and isShowing checks make repeated calls harmless; a single broadcast can call this
     * up to three times, as in the lock branch.
     */
    @Override
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Only the confirm screen uses request code 1; when it returns RESULT_OK this screen finishes
     * too, and any other result leaves it open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == 1) {
            finish();
        }
    }

    /**
     * Branches on the broadcast action. Every branch reaches the dismissDialog at the bottom
     * except the tag-6 order success, which returns early and keeps the dialog up through its
     * follow-up requests.
     */
    public BroadcastReceiver orderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A list reply always clears isOrdering and ends search mode, whether it succeeded or
            // failed.
            if ("ws.cysano.im.model.constant.GET_ORDER_PRIVATE_NUMBER".equals(action)) {
                dismissDialog();
                isOrdering = false;
                numberAdapter.setSearchMode(false);

                Tracer.info(TAG, "ACTION_GET_ORDER_PRIVATE_NUMBER result:" + intent.getBooleanExtra("result", false));
                if (intent.getBooleanExtra("result", false)) {
                    // The list is read from AppSession.sortedList, not from the intent, and the
                    // thread below removes entries from that list object itself.
                    final List<CodeBean> codes = AppSession.getInstance().sortedList;
                    Tracer.info(TAG, "ACTION_GET_ORDER_PRIVATE_NUMBER codes:" + codes);
                    if (codes == null || codes.isEmpty()) {
                        attachEmptyView();
                        LinkedHashMap<CodeBean, Boolean> items = new LinkedHashMap<CodeBean, Boolean>();
                        numberAdapter.setCheckedItems(items);
                    } else {
                        // The saved-number lookup runs off the main thread; only the adapter
                        // update is posted back through handler.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final LinkedHashMap<CodeBean, Boolean> selected = new LinkedHashMap<CodeBean, Boolean>();
                                final int freeChance = intent.getIntExtra("freechance", 0);

                                // drop numbers that are already saved
                                List<String> indexList = CallPlanDao.getMyPhoneNumbers();
                                // Walking from the end keeps the remaining indexes valid during
                                // removal. Example: codes [A, B, C] with B already saved: i=2
                                // keeps C, i=1 removes B, i=0 keeps A, leaving [A, C].
                                for (int i = codes.size() - 1; i >= 0; i--) {
                                    CodeBean cb = codes.get(i);
                                    if (indexList.contains(cb.phoneNumber)) {
                                        codes.remove(i);
                                    }
                                }

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (CodeBean cb : codes) {
                                            // Each remaining number gets the freechance count from
                                            // the reply (0 when absent) as its codeType and starts
                                            // unchecked; the LinkedHashMap keeps the list order.
                                            cb.codeType = freeChance;
                                            selected.put(cb, Boolean.FALSE);
                                        }

                                        numberAdapter.setCheckedItems(selected);
                                    }
                                });
                            }
                        }).start();
                    }

                } else {
                    attachEmptyView();
                    LinkedHashMap<CodeBean, Boolean> items = new LinkedHashMap<CodeBean, Boolean>();
                    numberAdapter.setCheckedItems(items);

                    // A failed reply with no errCode reads as -1 and shows the network-error
                    // toast; 0 shows nothing, and any other code shows the order-failed message.
                    int errCode = intent.getIntExtra("errCode", -1);
                    switch (errCode) {
                        case -2:
                        case -1:
                            Toast.makeText(context, R.string.pn_message_network_error, Toast.LENGTH_LONG).show();
                            break;
                        case 0:
                            break;
                        default:
                            Toast.makeText(context, R.string.pn_alert_order_failed1, Toast.LENGTH_LONG).show();
                            break;
                    }

                }

            } else if ("ws.cysano.im.model.constant.CHECK_PRIVATE_NUMBER".equals(action)) {
                // A success opens the confirm screen; a failure maps error codes the same way as
                // the list branch.
                dismissDialog();
                if (intent.getBooleanExtra("result", false)) {
                    openConfirmPhoneNumber();
                } else {
                    int errCode = intent.getIntExtra("errCode", -1);
                    switch (errCode) {
                        case -2:
                        case -1:
                            Toast.makeText(context, R.string.pn_message_network_error, Toast.LENGTH_LONG).show();
                            break;
                        case 0:

                            break;
                        default:
                            Toast.makeText(context, R.string.pn_alert_order_failed1, Toast.LENGTH_LONG).show();
                            break;
                    }
                }

            } else if ("ws.cysano.im.model.constant.ORDER_PRIVATE_NUMBER".equals(action)) {
                // A missing command_tag reads as 0, which matches neither branch, so such a reply
                // only reaches the final dismissDialog.
                int commandTag = intent.getIntExtra("command_tag", 0);
                if (commandTag == 6) {
                    int errCode = intent.getIntExtra("errCode", -1);
                    switch (errCode) {
                        case -2:
                        case -1:
                            Toast.makeText(context, R.string.pn_message_network_error, Toast.LENGTH_LONG).show();
                            break;
                        case 0://success
                            // Clears the stored server URL, closes the reselect screen with a
                            // broadcast limited to this package, saves the number locally, then
                            // refreshes the list and balance and sends the display-name setting.
                            AppSession.getInstance().setServerUrl(null);

                            // ask the reselect number screen to close
                            Intent intentReselected = new Intent("ws.cysano.im.model.constant.CLOSE_RESELECT_PHONE_NUMBER");
                            intentReselected.setPackage(getPackageName());
                            sendBroadcast(intentReselected);

                            persistSelectedNumber();
                            requestNumberList();
                            requestBalance();
                            submitNumberSetting();
                            // Returning instead of breaking skips the final dismissDialog, so the
                            // dialog stays up until a later broadcast, such as the setting reply,
                            // reaches it.
                            return;
                        // 631, 638 and 641 each show their own message; any other nonzero code
                        // shows the generic order-failed text.
                        case 631:
                            Toast.makeText(context, R.string.mc_check_payment1, Toast.LENGTH_LONG).show();
                            break;
                        case 638:
                            Toast.makeText(context, R.string.pn_alert_order_locked, Toast.LENGTH_LONG).show();
                            break;
                        case 641:
                            Toast.makeText(context, R.string.pn_alert_order_used, Toast.LENGTH_LONG).show();
                            break;
                        default:
                            Toast.makeText(context, R.string.pn_alert_order_failed2, Toast.LENGTH_LONG).show();
                            break;
                    }
                } else if (commandTag == 2) {
                    // In the rebind branch only -2 is treated as a network error; a missing or -1
                    // errCode falls to default.
                    int errCode = intent.getIntExtra("errCode", -1);
                    switch (errCode) {
                        case -2:
                            Toast.makeText(context, R.string.pn_message_network_error, Toast.LENGTH_LONG).show();
                            dismissDialog();
                            break;
                        case 0:
                            // A rebind counts as done only when result is 0 and the reply has no
                            // coupon; anything else drops out of the if blocks to the failure
                            // toast. Example: errCode 0, result 0, coupon "X" shows order-failed.
                            int result = intent.getIntExtra("result", -1);
                            if (result == 0) {
                                String coupon = intent.getStringExtra("coupon");
                                if (StringHelper.isEmpty(coupon)) {
                                    int callPlanId = intent.getIntExtra("callPlanId", 0);
                                    Tracer.info(TAG, "has confirm rebind phonenumber:" + selectedCode.phoneNumber + ", callplanid:" + callPlanId);

                                    Callplan cp = CallPlanDao.getCallPlanById(callPlanId);
                                    // For a gifted plan with a product id and a positive sender,
                                    // the matching received-notice message is updated with the
                                    // plan tier derived from the product id before the plan is
                                    // bound.
                                    if (cp != null && cp.giftFlag == 1) {
                                        if (!StringHelper.isEmpty(cp.productId) && cp.giftSender > 0) {
                                            Tracer.info(TAG, "giftCallPlan , update msg with no msgId , productId:" + cp.productId + ", giftSender:" + cp.giftSender);
                                            ChatGroupMessageTable.updateColumnForReceivedNotice(null,
                                                    1, "messageHigh", cp.giftSender,
                                                    new SkuMapper().getPlanTier(cp.productId));
                                        }
                                    }
                                    // Binds the callPlanId carried by the reply, not the one in
                                    // this activity's extras.
                                    CallPlanDao.bindCallPlan(String.valueOf(AppSession.getInstance().getCurrentUserId()), callPlanId);
                                    AppSession.getInstance().setServerUrl(null);

                                    // ask the reselect number screen to close
                                    Intent intentReselected = new Intent("ws.cysano.im.model.constant.CLOSE_RESELECT_PHONE_NUMBER");
                                    intentReselected.setPackage(getPackageName());
                                    sendBroadcast(intentReselected);

                                    persistSelectedNumber();
                                    requestNumberList();
                                    requestBalance();
                                    submitNumberSetting();
                                    // break rather than return, so unlike the tag-6 path the final
                                    // dismissDialog still runs.
                                    break;
                                }
                            }
                            Toast.makeText(context, R.string.pn_alert_order_failed2, Toast.LENGTH_LONG).show();
                            dismissDialog();
                            break;
                        default:
                            Toast.makeText(context, R.string.pn_alert_order_failed2, Toast.LENGTH_LONG).show();
                            dismissDialog();
                            break;
                    }
                }

            } else if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM".equals(action)) {
                // Replies with any other command tag are ignored apart from the final
                // dismissDialog.
                if (intent.getIntExtra("command_tag", 0) == 6 || intent.getIntExtra("command_tag", 0) == 2) {
                    // The key is read as spelled. When it is absent the status is false, and the
                    // bean keeps its own codeToken and codeVerified.
                    boolean parameterStatus = intent.getBooleanExtra("param_staus", false);
                    saveNumberAndOpenInterim(parameterStatus);
                }
            } else if ("ws.cysano.im.model.constant.LOCK_PRIVATE_NUMBER".equals(action)) {
                // A missing lock_phone_number extra reads as false and is handled as a failed
                // lock.
                boolean lockNumber = intent.getBooleanExtra("lock_phone_number", false);
                if (lockNumber) {
                    // With no selectedCode a successful lock is ignored and only the dialog is
                    // dismissed.
                    if (selectedCode != null) {
                        displayName = CallPlanDao.getDefaultDisplayName();
                        primaryFlag = !CallPlanDao.hasPrimaryNumber();
                        // The name and primary flag are stored on selectedCode before it is sent
                        // as code_bean, so the package screen receives them.
                        selectedCode.codeToken = displayName;
                        selectedCode.codeVerified = primaryFlag;

                        startPackageActivity();
                    }
                } else {
                    int errCode = intent.getIntExtra("errCode", -1);
                    switch (errCode) {
                        case -2:
                        case -1:
                            Toast.makeText(context, R.string.pn_message_network_error, Toast.LENGTH_LONG).show();
                            break;
                        case 0:

                            break;
                        // 660 shares the message used for failed list replies; other nonzero codes
                        // get the generic one.
                        case 660:
                            Toast.makeText(context, R.string.pn_alert_order_failed1, Toast.LENGTH_LONG).show();
                            break;
                        default:
                            Toast.makeText(context, R.string.pn_alert_order_failed2, Toast.LENGTH_LONG).show();
                            break;
                    }
                    showLockFailureDialog();
                }
                dismissDialog();
            }
            // The final dismiss for every branch; only the tag-6 order success returns before
            // reaching it.
            dismissDialog();
        }
    };
}
