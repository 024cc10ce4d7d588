/*
 * Lets the user find and choose a private phone number. A preset candidate list is filtered by
 * country and by numbers the user already owns, then shown five at a time through fillNumbers and
 * codesListIndex. Typed text is either looked up locally as an area-code prefix or, when it is
 * three to six digits, sent as a remote search; resultReceiver reacts to the search, check, lock
 * and gift broadcasts. Choosing a number runs proceedToConfirm, then startLock, then either the
 * confirm page or a lock request. The watcher, click handlers, receiver and worker threads all
 * share fields such as selectedAreaCode, useAreaSearch, preSearchCodes and suppressWatcher.
 */
package ws.cysano.im.ui.telvivex;

import android.content.BroadcastReceiver;
import android.content.Context;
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
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.phone.list.CodeListAdapter;
import app.analytics.Analytics;
import app.analytics.Analytics2;
import app.analytics.PurchaseNumberHelper;
import app.analytics.BriveToNotifier;
import app.db2.CallPlanDao;
import app.db2.CountryCodeDatabase;
import app.db2.SameCityDb;
import app.db2.UsAreaCodeDb;
import app.dialog2.MessageDialog;
import app.telvivex.gift.GiftTrialManager;
import app.permission.PermissionManager;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import resources.ResourceLayouts;
import app.core2.AppSession;
import app.locale.PreSelectPhoneNumber;
import app.locale.RandomFreeTrialNumberManager;
import app.util.AppContextHolder;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.DialogUtils;
import app.util.LoadingDialog;
import app.util.PhoneUtils;
import app.util.StringHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCall;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneInfoCanApply;
import ws.cysano.im.telvivex.bean.CodeBean;

/**
 * Serves as its own listener for clicks, list item taps, the keyboard search action and list
 * scrolling, so each handler below switches on view id or action.
 */
public class PrivateSelectPhoneNumberActivity extends BasePrivateActivity implements View.OnClickListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener, AbsListView.OnScrollListener {
    public EditText searchInput;
    public ListView numberList;//电话号码列表
    public View resultsView;
    public View resultsLayout;
    public ImageView clearButton;
    public TextView hintText;
    public TextView statusText;
    public Button searchButton;
    public TextView vanityButton;
    public LinearLayout moreLayout;
    public RelativeLayout hintLayout;
    public TextView hintTitle;
    public TextView hintLine1;
    public TextView hintLine2;
    /**
     * Created along with the activity on the main thread, so runnables posted here, including
     * ResultPostTask and the page posted by loadNumbers, run on the UI thread.
     */
    public Handler handler = new Handler();
    public String defaultCountry;
    public boolean freeTrial;
    public CodeBean pendingBean;
    /**
     * Set just before a programmatic setText so afterTextChanged skips its lookup once. It is
     * cleared by the watcher itself and by the search-result broadcast.
     */
    public boolean suppressWatcher;
    /**
     * Chooses how ResultPostTask shows search results. True pages them five at a time; false, used
     * for Canadian area codes, lists them all at once.
     */
    public boolean useAreaSearch = true;
    public CodeListAdapter numberAdapter;

    /**
     * The current page of up to five beans, each mapped to false (unchecked). It is rebuilt before
     * every fillNumbers call.
     */
    public LinkedHashMap numberMap;
    public ArrayList numberItems;
    /**
     * Position in the source list where the next page starts. fillNumbers advances it past every
     * bean it scans and wraps it to 0 at the end. The same index is shared by candidateCodes and
     * preSearchCodes.
     */
    public int codesListIndex = 0;
    /**
     * Copied onto each shown bean's codeType. It comes from GiftTrialManager in loadNumbers or
     * from the search broadcast's freechance extra.
     */
    public int freeChance = 0;
    /**
     * Set true once search results arrive; trackNumberSelection logs the recommend-click event
     * only while it is still false.
     */
    public boolean fromRecommend = false;
    public CodeBean selectedBean;
    /**
     * The area code being searched: the first three typed digits, or the areaCode of a tapped
     * suggestion. Results are compared against it to decide whether any match the area.
     */
    public int selectedAreaCode;
    /**
     * Preset numbers after country filtering. It stays null until loadCandidateCodes runs, and
     * loadNumbers removes owned numbers from it in place.
     */
    public List candidateCodes = null;
    /**
     * A copy of the latest search results. showNextNumberPage pages through it instead of
     * candidateCodes while the search field is not empty.
     */
    public List preSearchCodes = null;
    /**
     * Every broadcast is ignored while isDialogEnabled() reports false. Each branch that shows a
     * loading state ends by dismissing the dialog, except the check-success path, which hands off
     * to startLock.
     */
    public BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (!isDialogEnabled()) {
                return;
            }
            String action = intent.getAction();
            // A search outcome: the watcher guard is cleared and the list leaves search mode
            // before either branch runs.
            if ("ws.cysano.im.model.constant.GET_ORDER_PRIVATE_NUMBER".equals(action)) {
                suppressWatcher = false;
                numberAdapter.setSearchMode(false);
                fromRecommend = true;
                if (intent.getBooleanExtra("result", false)) {
                    // The results are read from the shared AppSession field, not from the intent
                    // extras.
                    List searchPhoneListTemp = AppSession.getInstance().searchPhoneList;
                    try {
                        // With no country filter, any list is shown. With a filter, the list is
                        // shown only when its first bean has countryCode 1; otherwise nothing
                        // changes except the dialog being dismissed below.
                        if (TextUtils.isEmpty(countryFilter)) {//无地区限制
                            freeChance = intent.getIntExtra("freechance", 0);
                            showSearchResults(searchPhoneListTemp);
                        } else if (searchPhoneListTemp != null && searchPhoneListTemp.size() > 0) {
                            if (((CodeBean) searchPhoneListTemp.get(0)).countryCode == 1) {//有地区限制
                                freeChance = intent.getIntExtra("freechance", 0);
                                showSearchResults(searchPhoneListTemp);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Analytics2.logEvent(PrivateSelectPhoneNumberActivity.this, "Private Number", "私密号码—搜索号码error", null, 0);
                    // On failure the hint reads as "no numbers in" the searched area code, and the
                    // result header, search button, list contents and more button are cleared.
                    updateHintState(true, false, selectedAreaCode + "");
                    resultsLayout.setVisibility(View.GONE);
                    searchButton.setVisibility(View.GONE);
                    numberAdapter.setCheckedItems(new LinkedHashMap());
                    PurchaseNumberHelper.recordPurchaseNumberDefault("search_number_view");//查看搜索号码列表情况
                    if (numberAdapter.isEmpty()) {
                        hintText.setText(ResourceIds3.searchFailedHint);
                    }
                    updateMoreButton(false);
                    // A missing errCode defaults to -1. Both -1 and -2 give the timeout toast, 0
                    // gives no toast, and any other value gives the generic failure toast.
                    int error = intent.getIntExtra("errCode", -1);
                    if (error == -2 || error == -1) {
                        Analytics2.logEvent(PrivateSelectPhoneNumberActivity.this, "Private Number", "私密号码—搜索号码TimeOut", null, 0);
                        Toast.makeText(context, ResourceIds3.requestTimeout, Toast.LENGTH_LONG).show();
                    } else if (error != 0) {
                        Toast.makeText(context, ResourceIds3.requestFailed, Toast.LENGTH_LONG).show();
                    }
                }
                dismissDialog();
            } else if ("ws.cysano.im.model.constant.CHECK_PRIVATE_NUMBER".equals(action)) {
                if (intent.getBooleanExtra("result", false)) {
                    PurchaseNumberHelper.recordPurchaseNumber("check_phone_number_request_ss");//检测号码成功
                    // A successful check continues straight to locking, passing true as the
                    // checked result.
                    startLock(true);
                } else {
                    PurchaseNumberHelper.recordPurchaseNumberValue("check_phone_number_request_fail", intent.getIntExtra("errCode", -1));
                    int error = intent.getIntExtra("errCode", -1);
                    if (error == -2 || error == -1) {
                        Toast.makeText(context, ResourceIds3.requestTimeout, Toast.LENGTH_LONG).show();
                    } else if (error != 0) {
                        Toast.makeText(context, ResourceIds3.requestFailed, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("ws.cysano.im.model.constant.GIFT_GET_ORDER_PRIVATE_NUMBER".equals(action)) {
                // Rebuilds the candidate list from the session, then shows its first page if the
                // list is empty. Passing false avoids a default-number request when there are no
                // candidates.
                loadCandidateCodes();
                loadNumbers(false, false);
                dismissDialog();
            } else if ("ws.cysano.im.model.constant.LOCK_PRIVATE_NUMBER".equals(action)) {
                // selectedBean is set in startLock; without it there is nothing to attach the lock
                // result to.
                if (selectedBean == null) {
                    dismissDialog();
                    return;
                }
                boolean bFreeTrial = intent.getBooleanExtra("phoneNumberIsFreeTrial", false);
                if (intent.getBooleanExtra("lock_phone_number", false)) {
                    if (selectedBean.codeSent) {
                        PurchaseNumberHelper.recordPurchaseNumber("lock_vanity_number_request_ss");
                    } else {
                        PurchaseNumberHelper.recordPurchaseNumber("lock_phone_number_request_success");
                    }
                    PurchaseNumberHelper.recordPurchaseNumber("lock_phone_number_request_ss_all");//申请号码的时候，申请成功状态
                    // Stamps the default country and free-trial state onto the bean before it is
                    // passed to package selection.
                    selectedBean.codeToken = defaultCountry;
                    selectedBean.codeVerified = freeTrial;
                    // For a free-trial lock this branch neither opens a page nor dismisses the
                    // dialog. Otherwise only countryCode 1 numbers open package selection, and the
                    // dialog is dismissed either way.
                    if (!bFreeTrial) {
                        if (selectedBean.countryCode == 1) {
                            openPackageSelection();
                        }
                        dismissDialog();
                    }
                } else {
                    if (selectedBean.codeSent) {
                        PurchaseNumberHelper.recordPurchaseNumberValue("lock_vanity_number_request_fail", intent.getIntExtra("errCode", -1));
                    } else {
                        PurchaseNumberHelper.recordPurchaseNumberValue("lock_phone_number_request_fail", intent.getIntExtra("errCode", -1));
                    }
                    int error = intent.getIntExtra("errCode", -1);
                    if (error == -2 || error == -1) {
                        Toast.makeText(context, ResourceIds3.requestTimeout, Toast.LENGTH_LONG).show();
                    } else if (error != 0) {
                        // Error 660 gets the generic failure toast; every other nonzero,
                        // non-timeout code gets the lock-failed toast.
                        if (error != 660) {
                            Toast.makeText(context, ResourceIds3.lockFailed, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, ResourceIds3.requestFailed, Toast.LENGTH_LONG).show();
                        }
                    }
                    DialogUtils.showSimpleAlert(PrivateSelectPhoneNumberActivity.this);
                    dismissDialog();
                }
            }
        }
    };

    /**
     * Set from the selectCountryName extra in initFields. getStringExtra returns null when the
     * extra is absent, so every check uses TextUtils.isEmpty first.
     */
    public String countryFilter = "";
    public TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String searchText = s.toString().trim();
            // Skips one text change caused by code (a tapped suggestion), while still showing the
            // search button for an all-digit value.
            if (suppressWatcher) {
                suppressWatcher = false;
                if (PhoneUtils.isAllDigits(s.toString().trim())) {
                    searchButton.setVisibility(View.VISIBLE);
                }
                return;
            }
            // Keeps at most three characters once the first three are digits. For example, typing
            // "2125" becomes "212" with the cursor clamped to length 3. setText fires this watcher
            // again with the short text, so the return avoids working on the stale value.
            if (searchInput != null) {
                Editable editable = searchInput.getText();
                int len = editable.length();
                if (len > 3) {
                    String text = editable.toString();
                    if (!StringHelper.isEmpty(searchText) && 3 <= searchText.length()) {
                        String subStr = searchText.substring(0, 3);
                        if (PhoneUtils.isAllDigits(subStr)) {
                            int selEndIndex = Selection.getSelectionEnd(editable);
                            text = text.substring(0, 3);
                            searchInput.setText(text);
                            Editable editable1 = searchInput.getText();
                            int newLen = editable1.length();
                            if (selEndIndex > newLen) {
                                selEndIndex = editable1.length();
                            }
                            Selection.setSelection(editable1, selEndIndex);
                            return;
                        }
                    }
                }
            }
            clearButton.setVisibility(View.GONE);
            searchButton.setVisibility(View.GONE);
            // While search results are listed and text is present, further edits leave the list
            // untouched.
            if (!StringHelper.isEmpty(searchText)
                    && numberAdapter.isSearchModeActive()
                    && !numberAdapter.isEmpty()) {
                return;
            }
            // All-digit text only shows the buttons; the remote search waits for the keyboard
            // action or the search button. One or two digits also clear any earlier results.
            if (PhoneUtils.isAllDigits(s.toString().trim())) {
                searchButton.setVisibility(View.VISIBLE);
                clearButton.setVisibility(View.VISIBLE);
                if (numberAdapter != null && !StringHelper.isEmpty(searchText) && searchText.length() < 3) {
                    resetSearchState();
                }
                return;
            }

            // A letter followed by digits (for example "a12") is treated as unusable input: the
            // input-guidance hint is shown over the current page and no lookup runs.
            if (!StringHelper.isEmpty(searchText) && searchText.length() > 1) {
                char firstChar = searchText.charAt(0);
                String subStr = searchText.substring(1);
                if (PhoneUtils.isAsciiLetter(firstChar) && PhoneUtils.isAllDigits(subStr)) {
                    searchButton.setVisibility(View.GONE);
                    updateHintState(true, true, "");
                    showResults(numberMap, numberItems, false);
                    return;
                }
            }

            numberAdapter.setSearchMode(false);
            resultsLayout.setVisibility(View.GONE);
            if (StringHelper.isEmpty(searchText)) {
                updateMoreButton(false);
                updateHintState(false, false, "");
                hintText.setText(ResourceIds3.searchHint);
            } else {
                resultsView.setVisibility(View.GONE);
                clearButton.setVisibility(View.VISIBLE);
            }

            // Any other text is matched in lowercase as a prefix in the local country-code
            // database. The matches are shown as area-code suggestions, and tapping one leads to
            // onItemClick's non-search branch.
            CountryCodeDatabase database = CountryCodeDatabase.getInstance();
            List foundPhoneList = database.findCodesByAreaPrefix(s.toString().trim().toLowerCase());
            numberAdapter.setAllItems(foundPhoneList);
            if (!numberAdapter.isEmpty()) {
                updateMoreButton(false);
                hintLayout.setVisibility(View.GONE);
                resultsView.setVisibility(View.GONE);
            } else if (!StringHelper.isEmpty(searchText)) {
                updateMoreButton(false);
                updateHintState(true, true, "");
                showResults(numberMap, numberItems, false);
            } else {
                // Text cleared with no matches: if candidates exist, the list returns to the
                // candidate page.
                if (candidateCodes != null && !candidateCodes.isEmpty()) {
                    resetToPreSearch();
                }
            }
        }
    };

    private void focusSearchInput() {
        if (searchInput != null) {
            searchInput.requestFocus();
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(searchInput, 0);
        }
    }

    /**
     * True at creation and after every restart. onWindowFocusChanged clears it the first time it
     * sees an empty list.
     */
    public boolean needsInitialLoad = true;

    /**
     * Must run after bindViews because updateMoreButton reads moreLayout. freeTrial is true when
     * the free trial has not yet been used.
     */
    private void initFields() {
        numberAdapter = new CodeListAdapter(this);
        numberList.setAdapter(numberAdapter);
        dialog = new LoadingDialog(this);
        dialog.setIndeterminate(true);

        defaultCountry = CallPlanDao.getDefaultCountry();
        freeTrial = !CallPlanDao.isFreeTrialUsed();
        CountryCodeDatabase.getInstance();
        updateMoreButton(false);
        try {
            countryFilter = getIntent().getStringExtra("selectCountryName");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The vanity button is hidden when the intent carries a phone_number but is not a pretty
     * number, or when gift_show_pretty_number is present with any value other than "prettyNumber".
     * The updateMoreButton call here always hides the more row, since candidateCodes is still
     * null.
     */
    private void bindViews() {
        searchInput = findViewById(ResourceIds2.searchEdit);
        numberList = findViewById(ResourceIds2.numberList);
        resultsView = findViewById(ResourceIds2.resultsView);
        resultsLayout = findViewById(ResourceIds2.resultsLayout);
        clearButton = findViewById(ResourceIds2.clearButton);
        clearButton.setOnClickListener(this);
        hintText = findViewById(ResourceIds2.hintText);
        statusText = findViewById(ResourceIds2.statusText);
        searchButton = findViewById(ResourceIds2.searchButton);
        searchButton.setOnClickListener(this);
        vanityButton = findViewById(ResourceIds2.vanityButton);
        vanityButton.setOnClickListener(this);
        vanityButton.setVisibility(!StringHelper.isEmpty(getIntent().getStringExtra("phone_number")) && !getIntent().getBooleanExtra("is_pretty_number", false) ? View.GONE : View.VISIBLE);
        if (getIntent().getStringExtra("gift_show_pretty_number") != null
                && !getIntent().getStringExtra("gift_show_pretty_number").equals("prettyNumber")) {
            vanityButton.setVisibility(View.GONE);
        }
        moreLayout = findViewById(ResourceIds2.moreLayout);
        moreLayout.setOnClickListener(this);
        updateMoreButton(true);
        hintLayout = findViewById(ResourceIds2.hintLayout);
        hintLayout.setOnClickListener(this);
        hintTitle = findViewById(ResourceIds2.hintTitle);
        hintLine1 = findViewById(ResourceIds2.hintLine1);
        hintLine2 = findViewById(ResourceIds2.hintLine2);
    }

    /**
     * Wires the remaining listeners and the input filter, then registers resultReceiver for the
     * four result actions. onDestroy unregisters it.
     */
    private void registerConnectivityReceiver() {
        searchInput.addTextChangedListener(searchWatcher);
        searchInput.setOnEditorActionListener(this);
        numberList.setOnItemClickListener(this);
        numberList.setOnScrollListener(this);
        resultsView.setOnClickListener(this);
        statusText.setOnClickListener(this);
        resultsLayout.setOnClickListener(this);
        setupInputFilter();

        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.GET_ORDER_PRIVATE_NUMBER");
        filter.addAction("ws.cysano.im.model.constant.CHECK_PRIVATE_NUMBER");
        filter.addAction("ws.cysano.im.model.constant.GIFT_GET_ORDER_PRIVATE_NUMBER");
        filter.addAction("ws.cysano.im.model.constant.LOCK_PRIVATE_NUMBER");
        PhoneUtils.registerNotExportedReceiver(this, resultReceiver, filter);
    }

    private boolean hasCoupon() {//判断是否有优惠码
        String coupon = getIntent().getStringExtra("coupon");
        if (!StringHelper.isEmpty(coupon)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The order matters: views must be bound before fields, and candidates must be loaded before
     * loadNumbers reads them. Passing true lets loadNumbers request default numbers when there are
     * no candidates.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceLayouts.privateSelectPhoneNumber);
        findViewById(ResourceIds2.backButton).setOnClickListener(this);
        findViewById(ResourceIds2.continueButton).setOnClickListener(this);
        setTitleText(getString(ResourceIds3.selectNumberTitle));
        bindViews();
        initFields();
        loadCandidateCodes();
        registerConnectivityReceiver();
        loadNumbers(false, true);
        PurchaseNumberHelper.recordPurchaseNumberDefault("choose_area_code_USA_view");//美国地区区号列表情况
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(resultReceiver);
    }

    /**
     * Re-arms the one-time focus check for the next time the window gains focus.
     */
    @Override
    public void onRestart() {//当一个页面再一次被显示之前将被调用
        super.onRestart();
        needsInitialLoad = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        BriveToNotifier.logScreen("Private Number", "PrivateSelectPhoneNumberActivity", null, 0);
    }

    /**
     * Focus and the soft keyboard are requested 100 ms later instead of at once.
     */
    private void scheduleFocusRequest() {
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (searchInput != null) {//自动获取焦点
                        searchInput.setFocusable(true);
                        searchInput.setFocusableInTouchMode(true);
                        focusSearchInput();
                    }
                }
            }, 100L);
        }
    }

    /**
     * Acts only once per creation or restart, and only when the list is empty, by focusing the
     * search field for typing.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {//该活动的窗口焦点改变时被调用
        super.onWindowFocusChanged(hasFocus);
        if (!needsInitialLoad || numberAdapter == null) {
            return;
        }
        if (numberAdapter.getCount() == 0) {
            needsInitialLoad = false;
            scheduleFocusRequest();
        }
    }

    /**
     * The CA filter requests the fixed area code 416 through the boolean-flag overload. Otherwise
     * it requests the preselected city area code with an empty nearby-code list.
     */
    public final void requestDefaultNumbers() {//获得默认电话号码
        if (!TextUtils.isEmpty(countryFilter) && countryFilter.equals("CA")) {
            Jucore.getInstance().getBriveToInst().RequestTelviVex(0, 1, 1, Integer.parseInt("416"), -1, true);
            return;
        }
        int code = PreSelectPhoneNumber.getCityAreaCode();
        Jucore.getInstance().getBriveToInst().RequestTelviVex(0, 1, 1, code, -1, new Vector<String>(), 0);
    }

    /**
     * Adds to phoneMap, starting at codesListIndex, up to five beans whose category is 0. Other
     * categories are skipped but still advance the index. For example, with categories
     * [0,1,0,0,0,0,0] from index 0, it adds indices 0, 2, 3, 4 and 5 and leaves the index at 6. It
     * also rewrites each added bean's codeType and cityName.
     */
    public final boolean fillNumbers(List phoneList, LinkedHashMap phoneMap, ArrayList phoneItems, int freeChance,
                                boolean fillShortList) {
        boolean noAreaCode = true;
        int count = 0;
        int size = phoneList.size();
        // After the last page the index starts over, so repeated "more" taps cycle through the
        // list.
        if (codesListIndex >= size) {
            CMTracer.info("PrivateSelectPhoneNumberActivity", "switch phone number maxpoint. codesListIndex=" + codesListIndex + " " + size);
            codesListIndex = 0;
        }
        for (int i = codesListIndex; i < size; ++i) {
            CodeBean codeBean = (CodeBean) phoneList.get(i);
            ++codesListIndex;
            if (codeBean.category != 0) {
                continue;
            }
            codeBean.codeType = freeChance;
            codeBean.cityName = PhoneUtils.capitalizeWords(codeBean.cityName);
            // The return value is false only when fillShortList is true and some scanned
            // category-0 bean has the searched area code; otherwise it is true.
            if (((noAreaCode) && (fillShortList))
                    && (selectedAreaCode == codeBean.areaCode)) {
                noAreaCode = false;
            }
            if (count < 5) {
                phoneMap.put(codeBean, Boolean.valueOf(false));
                ++count;
            }

            if (count != 5) {
                continue;
            }
            break;
        }
        return noAreaCode;
    }

    /**
     * An empty or null result only logs an analytics event; the receiver dismisses the dialog
     * afterward. Otherwise the owned-number filtering runs on a new thread.
     */
    public void showSearchResults(final List phoneList) {
        if ((phoneList == null || phoneList.isEmpty())) {
            if (searchInput != null) {
                Analytics2.logEvent(this, "Private Number", "Private Number Search Empty", searchInput.getText().toString().trim(), 0);
            }
            return;
        }
        Analytics.trackEvent("phone_number", "search_number_success");//成功加载搜索数据

        Thread t = new Thread(new NumberFilterTask(this, phoneList));
        t.start();
    }

    public final void trackNumberSelection() {
        if (!fromRecommend) {
            Analytics.trackEventWithAd("phone_number", "recommend_number_click", "Ad_recommend_number_click");
        }

        Analytics.trackEventWithAd("phone_number", "choose_ordinary_number_success", "Ad_choose_ordinary_number_success");
    }

    /**
     * Passes the formatted number, the raw number and the whole bean to the package page; does
     * nothing when no bean has been selected.
     */
    private void openPackageSelection() {
        if (selectedBean == null) {
            return;
        }
        Intent intent = new Intent(this, PrivateSelectPackageActivity.class);
        intent.putExtra("phone_number_format", selectedBean.formatNationalNumber());
        intent.putExtra("phone_number", selectedBean.phoneNumber);
        intent.putExtra("code_bean", selectedBean);
        startActivity(intent);
    }

    /**
     * Re-reads the selection from the adapter into selectedBean, which the lock broadcast later
     * uses. A trial entry or a coupon skips locking and goes straight to the confirm page.
     */
    private void startLock(boolean checkedNumberResult) {
        if (numberAdapter == null) {
            return;
        }
        selectedBean = numberAdapter.getSelectedCode();//获取选择的号码
        if (selectedBean == null) {
            return;
        }
        if (RandomFreeTrialNumberManager.getInstance().shouldShowTrialEntry(checkedNumberResult, selectedBean.codeSent) || hasCoupon()) {
            dismissDialog();
            confirmSelectedNumber();
            return;
        }
        if (selectedBean.codeSent) {
            PurchaseNumberHelper.recordPurchaseNumber("lock_vanity_number_request");
        } else {
            PurchaseNumberHelper.recordPurchaseNumber("lock_phone_number_request");
        }

        PurchaseNumberHelper.recordPurchaseNumber("lock_phone_number_request_all");
        try {
            // If the request throws, the dialog is dismissed; showErrorDialog still runs afterward
            // in both cases.
            CommonRestCall.lockNumber(selectedBean.phoneNumber, String.valueOf(selectedBean.countryCode), String.valueOf(selectedBean.providerId), false);
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("PrivateSelectPhoneNumberActivity", e.getMessage());
            dismissDialog();
        }
        showErrorDialog();
    }

    @Override
    public boolean onEditorAction(final TextView textView, int actionId, KeyEvent keyEvent) {
        // When no permission dialog can be shown and the device is below Android 13, storage
        // permission is requested first. On grant, onGranted re-enters this method with the search
        // action; if the permission is not held now, nothing is searched.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            if (!PermissionManager.getInstance().canShowPermissionDialog()) {
                boolean isAndroid13OrLater = PermissionManager.isAndroid13OrLater();
                if (!isAndroid13OrLater) {
                    boolean hasPermission = requestPermissions("PrivateSelectPhoneNumberActivityOnEditor", "storage", true,
                            new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"},
                            new PermissionManager.PermissionCallback() {
                                @Override
                                public void onGranted(PermissionManager.PermissionResult result) {
                                    onEditorAction(textView, EditorInfo.IME_ACTION_SEARCH, null);
                                }

                                @Override
                                public void onDenied(PermissionManager.PermissionResult result, boolean isShowing) {

                                }
                            });
                    if (hasPermission == false) {
                        // 没有权限，返回false
                        return false;
                    }
                }
            }
            String searchText = searchInput.getText().toString().trim();

            if (PhoneUtils.isAllDigits(searchText)) {
                PurchaseNumberHelper.recordPurchaseNumber("search_number_request");//搜索请求
                Analytics2.logEvent(this, "Private Number", "私密号码—搜索号码", null, 0);
                CMTracer.info("PrivateSelectPhoneNumberActivity", "search area code:" + searchText);

                // Fewer than three digits cannot form an area code, so a dialog explains this
                // instead of searching.
                if (searchText.length() < 3) {
                    showSearchTooShortDialog();
                    return false;
                }

                numberAdapter.resetItems();
                updateMoreButton(false);

                showDialog();
                // At most six digits are sent; for example "2125550" becomes "212555", with area
                // code 212. The value 40823 is passed only when six digits remain; otherwise -1.
                // Six digits cannot overflow Integer.parseInt.
                if (searchText.length() >= 6) {
                    searchText = searchText.substring(0, 6);
                }


                try {
                    String areaCodeText = searchText.substring(0, 3);
                    selectedAreaCode = Integer.parseInt(areaCodeText);//获取区号
                    // Canadian area codes use the boolean overload without nearby codes and turn
                    // off paged display. Other codes send the nearby-code list from UsAreaCodeDb.
                    if (CountryCodeDatabase.getInstance().isCanadaAreaCode(selectedAreaCode)) {
                        useAreaSearch = false;
                        Jucore.getInstance().getBriveToInst().RequestTelviVex(0, 0, 1, Integer.parseInt(searchText), searchText.length() >= 6 ? 40823 : -1, true);
                    } else {
                        useAreaSearch = true;
                        Jucore.getInstance().getBriveToInst().RequestTelviVex(0, 0, 1, Integer.parseInt(searchText), searchText.length() >= 6 ? 40823 : -1, UsAreaCodeDb.getInstance().getNearbyCodes(searchText), 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    CMTracer.error("PrivateSelectPhoneNumberActivity", e.getMessage());
                    dismissDialog();
                }
                showErrorDialog();
            } else {
                PhoneUtils.hideKeyboard(this, textView);
            }
        }
        return false;
    }

    private void showSearchTooShortDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(ResourceIds3.searchTooShortTitle);
        dialog.showMessage(ResourceIds3.searchTooShortMessage);
        dialog.setExtraButton(ResourceIds3.dialogConfirm, null);
        dialog.show();
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position,
                            long id) {
        // In search mode the list holds numbers. Tapping the more row, or a row at position 5 or
        // later with id -1, shows the next page; any other tap selects the number and continues.
        if (numberAdapter.isSearchModeActive()) {
            if (!((view.getId() == ResourceIds2.moreLayout) || ((position >= 5) && (-1L == id)))) {
                numberAdapter.selectItem(position);
                proceedToConfirm();
                return;
            }
            showNextNumberPage();
        } else {
            PhoneUtils.hideKeyboard(this, view);
            CodeBean bean = numberAdapter.getItem(position);
            // The list holds area-code suggestions here. suppressWatcher stops the setText below
            // from running the local lookup again.
            suppressWatcher = true;
            searchInput.setText(String.valueOf(bean.areaCode));
            searchInput.setSelection(searchInput.length());
            updateMoreButton(false);
            showDialog();
            try {
                Analytics2.logEvent(this, "Private Number", "私密号码—搜索号码", null, 0);
                selectedAreaCode = bean.areaCode;//获取区号
                String countryCode = bean.pinCode;
                // A suggestion whose pinCode is "Canada" is searched like a Canadian code in
                // onEditorAction, without nearby codes.
                if (countryCode != null && countryCode.equals("Canada")) {
                    useAreaSearch = false;
                    Jucore.getInstance().getBriveToInst().RequestTelviVex(0, 0, bean.countryCode, bean.areaCode, searchInput.getText().toString().trim().length() >= 6 ? 40823 : -1, true);
                } else {
                    useAreaSearch = true;
                    Jucore.getInstance().getBriveToInst().RequestTelviVex(0, 0, bean.countryCode, bean.areaCode, searchInput.getText().toString().trim().length() >= 6 ? 40823 : -1, UsAreaCodeDb.getInstance().getNearbyCodes(bean.areaCode + ""), 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
                CMTracer.error("PrivateSelectPhoneNumberActivity", e.getMessage());
                dismissDialog();
            }
            showErrorDialog();
        }
    }

    /**
     * Shown by the input filter for rejected characters. The dialog cannot be dismissed by tapping
     * outside, and confirming it refocuses the search field.
     */
    public final void showTelviVexDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.disableOutsideCancel();
        dialog.setTitle(ResourceIds3.invalidInputTitle);
        dialog.showMessageText(getString(ResourceIds3.invalidInputMessage) + "\n" + getString(ResourceIds3.invalidInputDetail));
        dialog.setExtraButton(ResourceIds3.dialogConfirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scheduleFocusRequest();
            }
        });
        dialog.show();
    }

    /**
     * The more row appears only when requested and there are more than five candidates. With
     * exactly five it stays hidden, because all of them fit on one page.
     */
    public final void updateMoreButton(boolean visibility) {
        //更多
        if (!visibility || candidateCodes == null || candidateCodes.size() <= 5) {
            moreLayout.setVisibility(View.GONE);
        } else {
            moreLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * empty=true hides the result header and shows the hint area. hint=true fills it with the
     * two-line input guidance; false shows only the "no numbers in" title, formatted with
     * areaCode.
     */
    public final void updateHintState(boolean empty, boolean hint, String areaCode) {
        if (empty) {
            resultsView.setVisibility(View.GONE);
            hintLayout.setVisibility(View.VISIBLE);
            if (hint) {
                hintTitle.setVisibility(View.VISIBLE);
                hintLine1.setVisibility(View.VISIBLE);
                hintLine2.setVisibility(View.VISIBLE);
                hintTitle.setText(getString(ResourceIds3.inputHintTitle));
                hintLine1.setText("1." + getString(ResourceIds3.inputHintFirst));
                hintLine2.setText("2." + getString(ResourceIds3.inputHintSecond));
            } else {
                hintTitle.setText(getResources().getString(ResourceIds3.noNumbersInArea, areaCode));
                hintLine1.setVisibility(View.GONE);
                hintLine2.setVisibility(View.GONE);
            }
        } else {
            resultsView.setVisibility(View.VISIBLE);
            hintLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses the result header. For default numbers, the first list item's areaCode is checked
     * against the same-city codes of defaultCityCode, then against the nearby codes, before
     * falling back to the generic title.
     */
    public final void showPreSearchTitle(boolean isAreaSearchResult, LinkedHashMap feasibleAreaPhoneResult, boolean isDefaultNumberFlag, String defaultCityCode) {
        if (feasibleAreaPhoneResult == null || feasibleAreaPhoneResult.isEmpty()) {
            resultsLayout.setVisibility(View.GONE);
            return;
        }
        resultsView.setVisibility(View.GONE);
        resultsLayout.setVisibility(View.VISIBLE);
        if (isAreaSearchResult) {
            statusText.setText(getString(ResourceIds3.areaSearchResultTitle));
        } else if (isDefaultNumberFlag && numberAdapter != null) {
            String firstCode = String.valueOf(numberAdapter.getItem(0).areaCode);
            if (SameCityDb.getInstance().getSameCityCodes(defaultCityCode).contains(firstCode)) {
                statusText.setText(getString(ResourceIds3.sameCityNumbersTitle));
            } else if (UsAreaCodeDb.getInstance().getNearbyCodes(defaultCityCode).contains(firstCode)) {
                statusText.setText(getString(ResourceIds3.nearbyNumbersTitle));
            } else {
                statusText.setText(getString(ResourceIds3.availableNumbersTitle));
            }
        } else {
            statusText.setText(getString(ResourceIds3.availableNumbersTitle));
        }
    }

    public final void resetToPreSearch() {
        updateMoreButton(true);
        hintLayout.setVisibility(View.GONE);
        loadNumbers(true, false);
    }

    /**
     * Null arguments do nothing. An empty map, or a missing adapter, only logs and returns.
     * Otherwise the map becomes the list content, paged display is re-enabled and the more row is
     * refreshed.
     */
    public final void applyPreSearchResults(LinkedHashMap phoneMap,
                                       ArrayList phoneItems, boolean fromDefault) {
        if ((phoneMap == null) || (phoneItems == null)) {
            return;
        }
        if ((phoneMap.isEmpty()) || (numberAdapter == null)) {
            CMTracer.info("PrivateSelectPhoneNumberActivity", "no preSearchPhoneMap");
            PurchaseNumberHelper.recordPurchaseNumberDefault("search_number_view");//查看搜索号码列表情况
            if (fromDefault && phoneMap.isEmpty()) {
                Analytics2.logEvent(this, "Private Number Search Empty",
                        "search_phone_number_only_have_feature_number_error", null, 0);
            }
            return;
        }
        if (!fromDefault) {
            Analytics2.logEvent(this, "Private Number", "search_phone_number_show_preSearch_phone_number", null, 0);
        }

        PurchaseNumberHelper.recordPurchaseNumberDefault("select_number_view");//查看选择号码列表情况
        numberAdapter.setCheckedItems(phoneMap);
        useAreaSearch = true;
        updateMoreButton(true);
    }

    /**
     * The page is copied into a new map before it reaches the adapter. isDefaultNumbers is passed
     * as showPreSearchTitle's first argument, so true selects the area-search header.
     */
    public final void showResults(LinkedHashMap preCheckAreaSearchResult, ArrayList preCheckSearchFeasibleAreaPhoneResult, boolean isDefaultNumbers) {
        LinkedHashMap areaResultWithFlag = new LinkedHashMap();
        if (preCheckAreaSearchResult != null && !preCheckAreaSearchResult.isEmpty()) {
            areaResultWithFlag.putAll(preCheckAreaSearchResult);
            showPreSearchTitle(isDefaultNumbers, areaResultWithFlag, false, "");
        }
        applyPreSearchResults(areaResultWithFlag, preCheckSearchFeasibleAreaPhoneResult, false);
    }

    /**
     * A non-empty preset list also replaces the session's searchPhoneList. A null preset list
     * throws inside the try and leaves candidateCodes as an empty list.
     */
    public void loadCandidateCodes() {
        try {
            ArrayList propertyList = AppSession.getInstance().presetPhoneList;
            if (propertyList != null && !propertyList.isEmpty()) {
                AppSession.getInstance().searchPhoneList = AppSession.getInstance().presetPhoneList;
            }
            candidateCodes = new ArrayList();
            // US and CA filters keep only beans with a matching isoCountryName; any other filter
            // keeps every preset number.
            if (!TextUtils.isEmpty(countryFilter) && countryFilter.equals("US")) {
                int propertySize = propertyList.size();
                for (int i = 0; i < propertySize; i++) {
                    CodeBean bean = (CodeBean) propertyList.get(i);
                    if (!TextUtils.isEmpty(bean.isoCountryName) && bean.isoCountryName.equals("US")) {
                        candidateCodes.add(bean);
                    }
                }
            } else if (!TextUtils.isEmpty(countryFilter) && countryFilter.equals("CA")) {
                int propertySize = propertyList.size();
                for (int i = 0; i < propertySize; i++) {
                    CodeBean bean = (CodeBean) propertyList.get(i);
                    if (!TextUtils.isEmpty(bean.isoCountryName) && bean.isoCountryName.equals("CA")) {
                        candidateCodes.add(bean);
                    }
                }
            } else {
                candidateCodes.addAll(propertyList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the next page without resetting codesListIndex, so each call moves five category-0
     * beans further. Search results are used while the field has text, and candidates otherwise;
     * the page is displayed on the main thread.
     */
    public final void showNextNumberPage() {
        try {
            numberMap = new LinkedHashMap();
            numberItems = new ArrayList();
            //判断是否搜索状态
            if (!TextUtils.isEmpty(searchInput.getText())) {
                if (preSearchCodes != null && preSearchCodes.size() > 0) {
                    fillNumbers(preSearchCodes, numberMap, numberItems, freeChance, false);
                }
            } else {
                fillNumbers(candidateCodes, numberMap, numberItems, freeChance, false);
            }
            AppContextHolder.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (numberAdapter != null) {
                        showResults(numberMap, numberItems, true);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The owned-number removal and the first page are built on a new thread. The index is reset so
     * paging starts at the top, and the page is posted to the handler. It is displayed only if the
     * list is still empty or showExistingOnly is true.
     */
    public final void loadNumbers(final boolean showExistingOnly, final boolean fetchDefaultsIfEmpty) {
        if (candidateCodes != null && candidateCodes.size() > 0) {
            freeChance = GiftTrialManager.getInstance().freeChance;
            Thread t = new Thread(new Runnable() {
                public void run() {
                    List myCodes = CallPlanDao.getMyPhoneNumbers();
                    int size = candidateCodes.size() - 1;
                    for (int i = size; i >= 0; --i) {
                        if (myCodes.contains(((CodeBean) candidateCodes.get(i)).phoneNumber)) {
                            candidateCodes.remove(i);
                        }
                    }
                    numberMap = new LinkedHashMap();
                    numberItems = new ArrayList();
                    codesListIndex = 0;
                    fillNumbers(candidateCodes, numberMap, numberItems, freeChance, false);
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                if ((numberAdapter != null && numberAdapter.isEmpty())
                                        || showExistingOnly) {
                                    showResults(numberMap, numberItems, true);
                                    dismissDialog();
                                }
                            }
                        });
                    }

                }
            });
            t.start();
        } else if (fetchDefaultsIfEmpty) {
            showDialog();
            requestDefaultNumbers();
            CMTracer.info("PrivateSelectPhoneNumberActivity", "preSearch empty");
            Analytics2.logEvent(this, "Private Number", "search_phone_number_preSearch_empty", null, 0);
        }
    }

    /**
     * Returns the screen to its pre-search state: list emptied, header and more row hidden, and
     * the search hint restored.
     */
    public final void resetSearchState() {
        if (numberAdapter != null && !numberAdapter.isEmpty()) {
            numberAdapter.resetItems();
        }
        if (resultsLayout != null) {
            resultsLayout.setVisibility(View.GONE);
        }
        updateMoreButton(false);
        updateHintState(false, false, "");

        hintText.setText(ResourceIds3.searchHint);
        PurchaseNumberHelper.recordPurchaseNumberDefault("search_number_view");//查看搜索号码列表情况
    }

    /**
     * A pendingBean takes priority and is cleared after use. Only the adapter selection adds
     * isUsPhone. Request code 1 is matched in onActivityResult.
     */
    private void confirmSelectedNumber() {
        trackNumberSelection();
        PurchaseNumberHelper.recordPurchaseNumber("select_phone_number");
        Intent confirmIntent = new Intent(this, PrivateConfirmPhoneNumberActivity.class);
        confirmIntent.putExtras(getIntent());
        CodeBean selectedCodeData = null;
        if (pendingBean != null) {
            Analytics2.logEvent(this, "Private Number", "私密号码—靓号选择后继续", null, 0);
            selectedCodeData = pendingBean;
            pendingBean = null;
        } else {
            Analytics2.logEvent(this, "Private Number", "私密号码—选中号码继续", null, 0);
            selectedCodeData = numberAdapter.getSelectedCode();
            confirmIntent.putExtra("isUsPhone", true);
        }
        //把选择的电话号码对象传递下一页
        confirmIntent.putExtra("code_bean", selectedCodeData);
        startActivityForResult(confirmIntent, 1);
    }

    /**
     * When the intent carries a phone_number, the loading dialog cannot be cancelled;
     * dismissDialog restores that. CA numbers skip the remote check and go straight to
     * startLock(false).
     */
    private void proceedToConfirm() {
        PrivatePhoneInfoCanApply selected = numberAdapter.getSelectedCode();
        if (selected == null) {
            return;
        }
        if (!StringHelper.isEmpty(getIntent().getStringExtra("phone_number"))) {
            dialog.setCancelable(false);
        }
        showDialog();
        CMTracer.info("PrivateSelectPhoneNumberActivity", "continue -- Selected Number:" + selected.phoneNumber + " ,Number Type:" + selected.phoneType);
        if (selected.isoCountryName != null && selected.isoCountryName.equals("CA")) {
            PurchaseNumberHelper.recordPurchaseNumber("select_phone_number");
            trackNumberSelection();
            startLock(false);
            return;
        }
        try {
            pendingBean = null;
            PurchaseNumberHelper.recordPurchaseNumber("check_phone_number_request");//进行号码检测
            Jucore.getInstance().getBriveToInst().CheckNumberStatus(0, 0, selected.countryCode, selected.areaCode, selected.phoneType, selected.phoneNumber);
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("PrivateSelectPhoneNumberActivity", e.getMessage());
            dismissDialog();
        }
        showErrorDialog();
    }

    /**
     * mDest is the text before this edit. Returning null keeps the typed input as is, and
     * returning "" drops it. While the field is empty, a first character that is not a letter,
     * digit or space is rejected with a dialog.
     */
    private void setupInputFilter() {
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (searchInput == null) {
                    return null;
                }
                String mDest = searchInput.getText().toString().trim();
                if (mDest.length() < 1) {
                    if (source != null && source.length() > 0 && !PhoneUtils.isAlnumOrSpace(source.charAt(0))) {
                        showTelviVexDialog();
                        return "";
                    }
                    return null;
                }
                if (dest != null && dest.length() == 0) {
                    return null;
                }
                char firstChar = mDest.charAt(0);
                // Once the field starts with a digit, input that contains letters or symbols
                // triggers the invalid-input dialog; how much of it survives depends on the source
                // type.
                if (PhoneUtils.isDigitChar(firstChar)) {
                    String str = source.toString();
                    if (!StringHelper.isEmpty(str)) {
                        if (PhoneUtils.hasLetterOrSymbol(str)) {
                            showTelviVexDialog();
                            if (source instanceof SpannableStringBuilder) {
                                SpannableStringBuilder sb = (SpannableStringBuilder) source;
                                for (int i = end - 1; i >= start; i--) {
                                    char currentChar = source.charAt(i);//获取每个字符
                                    if (!Character.isLetter(currentChar)) {
                                        sb.delete(i, i + 1);
                                    }
                                }
                                return source;
                            } else if (end - start == 1) {
                                return "";
                            } else if (source instanceof SpannableString) {
                                CMTracer.info("PrivateSelectPhoneNumberActivity", "SpannableString end - start > 1");
                                SpannableString sp = (SpannableString) source;
                                // 找到末尾连续非字母字符的起始下标
                                int pos = -1;

                                for (int i = end - 1; i >= start; i--) {
                                    char currentChar = source.charAt(i);
                                    if (!Character.isLetter(currentChar)) {
                                        pos = i;
                                    } else {
                                        break;
                                    }
                                }

                                if (-1 == pos) {
                                    return "";
                                } else {
                                    return sp.subSequence(0, pos);
                                }
                            }
                            return "";
                        } else {
                            return null;
                        }
                    }
                }
                return null;
            }
        };
        searchInput.setFilters(new InputFilter[]{filter});
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        PhoneUtils.hideKeyboard(this, view);
    }

    /**
     * Only an OK result from the confirm page (request code 1) passes OK back to the caller and
     * closes this screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        CMTracer.info("PrivateSelectPhoneNumberActivity", "onActivityResult223, requestCode:" + requestCode + ", resultCode:" + resultCode);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Taps that ClickGuard reports as too quick after the previous one are ignored.
        if (ClickGuard.isFastClick()) {
            return;
        }

        int id = v.getId();

        if (id == ResourceIds2.backButton) {//返回按钮
            handleBack(v);
        } else if (id == ResourceIds2.continueButton) {
            proceedToConfirm();
        } else if (id == ResourceIds2.clearButton) {//清空
            // Clearing the text runs the watcher first. The list then returns to the candidate
            // page if there is one, or else to the empty search state with focus on the field.
            searchInput.setText("");
            searchButton.setVisibility(View.VISIBLE);
            if (candidateCodes != null && !candidateCodes.isEmpty()) {
                resetToPreSearch();
            } else {
                resetSearchState();
                focusSearchInput();
            }
        } else if (id == ResourceIds2.searchButton) {//搜索
            onEditorAction((TextView) v, EditorInfo.IME_ACTION_SEARCH, null);
        } else if (id == ResourceIds2.resultsView || id == ResourceIds2.hintLayout) {
            PhoneUtils.hideKeyboard(this, v);
        } else if (id == ResourceIds2.statusText || id == ResourceIds2.resultsLayout) {
            PhoneUtils.hideKeyboard(this, v);
        } else if (id == ResourceIds2.vanityButton) {
            // The vanity page gets an area code when one is known: the typed digits, or the first
            // listed number's area code while search results are shown.
            String searchTerm = searchInput.getText().toString();
            PurchaseNumberHelper.recordPurchaseNumber("vanity_number_button_click");
            if (StringHelper.isEmpty(searchTerm)) {
                openLiangNumber();
            } else if (PhoneUtils.isAllDigits(searchTerm)) {
                openLiangNumberWithCode(searchTerm);
            } else if (numberAdapter != null && !numberAdapter.isEmpty() && numberAdapter.isSearchModeActive()) {
                openLiangNumberWithCode(String.valueOf(numberAdapter.getItem(0).areaCode));
            } else {
                openLiangNumber();
            }
        } else if (id == ResourceIds2.moreLayout) {//更多
            showNextNumberPage();
            PurchaseNumberHelper.recordPurchaseNumber("change_number_list_click");//更多列表情况
        }
    }

    public final void openLiangNumber() {
        Analytics2.logEvent(this, "Private Number", "私密号码—点击获取靓号", null, 0);
        Intent intent = new Intent(this, PrivateSelectLiangNumberActivity.class);
        intent.putExtras(getIntent());
        startActivity(intent);
    }

    /**
     * SearchedAreaCode is set before the caller's extras are copied in, so an intent extra with
     * the same key would replace it.
     */
    public final void openLiangNumberWithCode(String searchTerm) {
        Analytics2.logEvent(this, "Private Number", "私密号码—点击获取靓号", null, 0);
        Intent intent = new Intent(this, PrivateSelectLiangNumberActivity.class);
        intent.putExtra("SearchedAreaCode", searchTerm);
        intent.putExtras(getIntent());
        startActivity(intent);
    }

    /**
     * Logs a different event depending on whether the list has items, then hides the keyboard and
     * leaves through onBackPressed.
     */
    public final void handleBack(View view) {
        if(numberAdapter != null && !numberAdapter.isEmpty()){
            PurchaseNumberHelper.recordPurchaseNumber("select_number_back_btn");//选择号码界面返回按钮点击
        }else{
            PurchaseNumberHelper.recordPurchaseNumber("search_number_back_btn");//搜索号码界面返回按钮点击
        }


        PhoneUtils.hideKeyboard(this, view);
        onBackPressed();//关闭当前界面

    }

    /**
     * Restores cancelling, which proceedToConfirm may turn off, every time the loading dialog
     * closes.
     */
    @Override
    public void dismissDialog() {
        super.dismissDialog();
        dialog.setCancelable(true);
    }
}
