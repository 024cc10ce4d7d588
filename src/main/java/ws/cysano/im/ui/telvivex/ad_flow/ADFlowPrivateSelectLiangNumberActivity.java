/*
 * Lets the user search for and pick a phone number by area code and prefix, then check the chosen
 * number with the server before opening its details screen. Typed or prefilled digits go to Jucore
 * as an NXX list request (three digits) or a special number list request (six digits). Replies
 * arrive as broadcasts handled by resultReceiver, which fills the shared adapter from worker
 * threads through handler. Tapping a prefix row starts a six-digit search; tapping a number row
 * selects it and calls CheckNumberStatus, whose reply opens SubsNumberDetailsActivity. The
 * fromSpecialSearch and requesting flags carry state between the tap, the text watcher and the
 * receiver.
 */
package ws.cysano.im.ui.telvivex.ad_flow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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

import app.analytics.Analytics;
import app.analytics.Analytics2;
import app.db2.CallPlanDao;
import app.dialog2.MessageDialog;
import app.phone.list.CodeListAdapter;
import ws.cysano.im.R;
import app.util.CMTracer;
import app.util.LoadingDialog;
import app.util.PhoneUtils;
import app.util.StringHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneInfoCanApply;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;
import ws.cysano.im.ui.subs.SubsNumberDetailsActivity;

public class ADFlowPrivateSelectLiangNumberActivity extends BasePrivateActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener,
        TextView.OnEditorActionListener, AbsListView.OnScrollListener {

    /**
     * Search field limited to digits by setupInputFilter; the watcher cuts typed text to six
     * characters except on the one change made by a list tap.
     */
    public EditText inputEdit;
    public ListView numberList;
    /**
     * Holds either prefix rows (filled by setAllItems) or numbers to choose from (filled by
     * setCheckedItems); onItemClick branches on the adapter's search mode to tell the two apart.
     */
    public CodeListAdapter adapter;
    public LinearLayout hintLayout;
    public LinearLayout emptyLayout;
    public LinearLayout resultLayout;
    public RelativeLayout bottomLayout;
    public ImageView clearButton;
    public TextView hintText;
    public TextView titleText;
    public Button searchButton;
    /**
     * Set just before onItemClick writes a prefix into inputEdit, so the watcher's next
     * afterTextChanged skips truncation and the result reset; the watcher clears it on that call,
     * and both list replies clear it too.
     */
    public boolean fromSpecialSearch;
    /**
     * True only while a special list request started by a row tap is outstanding; it decides
     * whether an empty or failed special list reply falls back to a new NXX request or shows the
     * empty title.
     */
    public boolean requesting = false;

    /**
     * Built when the activity is constructed on the main thread, so worker threads post adapter
     * and view updates through it; the delayed first request and the delayed focus also use it.
     */
    public Handler handler = new Handler();

    // 获取服务器返回结果
    public BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        // Registered in initListeners for the three actions tested below and unregistered in
        // onDestroy.
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Returns before any view change or dismissDialog call whenever isDialogEnabled()
            // reports false.
            if (!isDialogEnabled()) {
                return;
            }
            // Stays true unless this reply starts a follow-up NXX request; in that case the
            // loading dialog is left showing for the next broadcast instead of being dismissed at
            // the end.
            boolean needRefresh = true;
            String action = intent.getAction();
            if ("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_GROUP".equals(action)) {
                // 服务器发回list请求结果
                fromSpecialSearch = false;
                adapter.setSearchMode(false);
                // The "result" extra defaults to false, so a broadcast without it takes the
                // failure path.
                if (intent.getBooleanExtra("result", false)) {
                    final List<CodeBean> numbers = intent.getParcelableArrayListExtra("phone_number");
                    if (numbers == null || numbers.isEmpty()) {
                        Analytics2.trackEvent(ADFlowPrivateSelectLiangNumberActivity.this, "Private Number", "search_phone_number_liang_nxx_request_empty", null, 0);
                        searchButton.setVisibility(View.VISIBLE);
                    } else {
                        Analytics2.trackEvent(ADFlowPrivateSelectLiangNumberActivity.this, "Private Number", "search_phone_number_liang_nxx_request_success", null, 0);
                        // Marks each bean on a worker thread and touches the adapter and views
                        // only after posting back to the main thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                for (CodeBean code : numbers) {
                                    code.codeSent = true;
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        searchButton.setVisibility(View.GONE);
                                        emptyLayout.setVisibility(View.VISIBLE);
                                        hintLayout.setVisibility(View.GONE);
                                        bottomLayout.setVisibility(View.GONE);
                                        adapter.setAllItems(numbers);
                                    }
                                });
                            }
                        }).start();
                    }
                } else {
                    // The logged code defaults to -11 while the check below defaults to -1, so a
                    // broadcast with no errCode is logged as "-11" but still handled as a timeout
                    // with the network error toast.
                    Analytics2.trackEvent(ADFlowPrivateSelectLiangNumberActivity.this, "Private Number", "search_phone_number_liang_nxx_request_fail", String.valueOf(intent.getIntExtra("errCode", -11)), 0);
                    searchButton.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.GONE);
                    // Clears the rows before the empty check, so the title shown afterwards
                    // describes the failed search.
                    adapter.setAllItems(new ArrayList<CodeBean>());
                    if (adapter.isEmpty()) {
                        showEmptyTitle();
                    }

                    int errCode = intent.getIntExtra("errCode", -1);
                    if (errCode == -2 || errCode == -1) {
                        // timeout
                        Analytics2.trackEvent(ADFlowPrivateSelectLiangNumberActivity.this, "Private Number", "私密号码—搜索靓号timeout", null, 0);
                        Toast.makeText(context, R.string.NET_WORK_CONNECTION_ERROR, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("ws.cysano.im.model.constant.GET_SPECIAL_PRIVATE_NUMBER".equals(action)) {
                // 服务器发回list请求结果
                fromSpecialSearch = false;
                adapter.setSearchMode(false);
                // Rows are cleared before the result is read, so no stale numbers remain whatever
                // the outcome.
                adapter.setAllItems(new ArrayList<CodeBean>());
                if (intent.getBooleanExtra("result", false)) {
                    final List<CodeBean> numbers = intent
                            .getParcelableArrayListExtra("phone_number");
                    if (numbers == null || numbers.isEmpty()) {
                        Analytics2.trackEvent(ADFlowPrivateSelectLiangNumberActivity.this, "Private Number", "私密号码—搜索靓号为空", null, 0);
                        Analytics2.trackEvent(ADFlowPrivateSelectLiangNumberActivity.this, "Private Number", "search_phone_number_liang_request_empty", null, 0);
                        // A six-digit search typed by the user (requesting false) that finds
                        // nothing retries the NXX list for the first three digits and keeps the
                        // dialog up; a search started by a row tap shows the empty title instead.
                        if (!requesting) {
                            needRefresh = false;
                            searchNxxListAgain();
                        } else if (adapter.isEmpty()) {
                            showEmptyTitle();
                        }
                    } else {
                        Analytics2.trackEvent(ADFlowPrivateSelectLiangNumberActivity.this, "Private Number", "search_phone_number_liang_request_success", null, 0);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final LinkedHashMap<CodeBean, Boolean> codeMap = new LinkedHashMap<>();
                                // The free chance count defaults to 0 and is copied into codeType
                                // of every bean that remains.
                                int freeChance = intent.getIntExtra("freechance", 0);
                                final List<String> myPhones = CallPlanDao.getMyPhoneNumbers();

                                // Drops numbers the user already owns; the loop runs backwards so
                                // a removal never shifts an index still to visit. For [A, B, C]
                                // with B owned: i=2 keeps C, i=1 removes B, i=0 keeps A.
                                for (int i = numbers.size() - 1; i >= 0; i--) {
                                    if (myPhones.contains(numbers.get(i).phoneNumber)) {
                                        numbers.remove(i);
                                    }
                                }

                                for (CodeBean code : numbers) {
                                    code.codeSent = true;
                                    code.codeType = freeChance;
                                    code.cityName = PhoneUtils.capitalizeWords(code.cityName);

                                    // The LinkedHashMap keeps the server's order, and every entry
                                    // starts unchecked.
                                    codeMap.put(code, false);
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        searchButton.setVisibility(View.GONE);
                                        // A ten-character input hides the empty layout with
                                        // INVISIBLE, keeping its space; any other length shows it.
                                        if (inputEdit.getText().toString().trim().length() == 10) {
                                            emptyLayout.setVisibility(View.INVISIBLE);
                                        } else {
                                            emptyLayout.setVisibility(View.VISIBLE);
                                        }
                                        hintLayout.setVisibility(View.GONE);
                                        bottomLayout.setVisibility(View.GONE);
                                        adapter.setCheckedItems(codeMap);
                                    }
                                });
                            }
                        }).start();
                    }
                } else {
                    Analytics2.trackEvent(ADFlowPrivateSelectLiangNumberActivity.this, "Private Number", "search_phone_number_liang_request_fail", String.valueOf(intent.getIntExtra("errCode", -11)), 0);
                    searchButton.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.GONE);
                    adapter.setCheckedItems(new LinkedHashMap<CodeBean, Boolean>());
                    int errCode = intent.getIntExtra("errCode", -1);
                    // Codes -1 and -2 mean timeout and show the network toast; code 0 is handled
                    // like an empty result; any other code shows System_Err only for a tap-started
                    // search and otherwise falls back to the NXX list without a toast.
                    if (errCode == -2 || errCode == -1) {
                        if (adapter.isEmpty()) {
                            showEmptyTitle();
                        }
                        // timeout
                        Analytics2.trackEvent(ADFlowPrivateSelectLiangNumberActivity.this, "Private Number", "私密号码—搜索靓号error", null, 0);
                        Analytics2.trackEvent(ADFlowPrivateSelectLiangNumberActivity.this, "Private Number", "私密号码—搜索靓号timeout", null, 0);
                        Toast.makeText(context, R.string.NET_WORK_CONNECTION_ERROR, Toast.LENGTH_LONG).show();
                    } else if (errCode == 0) {
                        if (requesting) {
                            if (adapter.isEmpty()) {
                                showEmptyTitle();
                            }
                        } else {
                            needRefresh = false;
                            searchNxxListAgain();
                            Analytics2.trackEvent(ADFlowPrivateSelectLiangNumberActivity.this, "Private Number", "private_number_select_liang_number_searchNxxListAgain", null, 0);
                        }
                    } else {
                        if (requesting) {
                            if (adapter.isEmpty()) {
                                showEmptyTitle();
                            }
                            Toast.makeText(context, R.string.System_Err, Toast.LENGTH_LONG).show();
                        } else {
                            needRefresh = false;
                            searchNxxListAgain();
                            Analytics2.trackEvent(ADFlowPrivateSelectLiangNumberActivity.this, "Private Number", "private_number_select_liang_number_searchNxxListAgain", null, 0);
                        }
                    }
                }
                // Reset after every special list reply, so the flag covers a single request.
                requesting = false;
            } else if ("ws.cysano.im.model.constant.CHECK_PRIVATE_NUMBER".equals(action)) {
                if (intent.getBooleanExtra("result", false)) {
                    openNumberDetails();
                } else {
                    int errCode = intent.getIntExtra("errCode", -1);
                    if (errCode == -2 || errCode == -1) {
                        Toast.makeText(context, R.string.NET_WORK_CONNECTION_ERROR,
                                Toast.LENGTH_LONG).show();
                    } else if (errCode != 0) {
                        Toast.makeText(context, R.string.System_Err, Toast.LENGTH_LONG).show();
                    }
                }
            }

            if (needRefresh) {
                dismissDialog();
            }
        }
    };

    /**
     * initViews must run before initData and initListeners, which use its views; the watcher and
     * the input filter are attached only after initData writes the prefilled area code, so that
     * text passes through neither.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addBackCallback(() -> goBack());
        setContentView(R.layout.activity_ad_flow_select_liang_number);
        findViewById(R.id.subs_continue_bt).setOnClickListener(this);
        findViewById(R.id.title_previous_ll).setOnClickListener(this);
        setTitleText(getString(R.string.select_liang_number_title));
        initViews();
        initData();
        initListeners();
        Analytics.logEvent("register", "ad_select_phone_num_vanity_view");
    }

    /**
     * Request code 1 is the details screen started by openNumberDetails; when it returns RESULT_OK
     * this screen closes too.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        CMTracer.info("ADFlowPrivateSelectLiangNumberActivity", "onActivityResult22336, requestCode:" + requestCode
                + ", resultCode:" + resultCode);
        if (resultCode == RESULT_OK && requestCode == 1) {
            finish();
        }
    }

    /**
     * A "SearchedAreaCode" extra prefills the field: under three characters shows the three-digit
     * dialog, otherwise the whole string is parsed as an int and sent as an NXX request after 500
     * ms. For "415" that sends RequestNXXList(0, 1, 1, 415); a non-numeric value throws, is
     * logged, and dismisses the dialog.
     */
    private void initData() {
        adapter = new CodeListAdapter(this);
        numberList.setAdapter(adapter);
        dialog = new LoadingDialog(this);
        dialog.setIndeterminate(true);

        String intentAreaCode = getIntent().getStringExtra("SearchedAreaCode");
        if (!StringHelper.isEmpty(intentAreaCode)) {
            final String areaCode = intentAreaCode;
            inputEdit.setText(areaCode);
            inputEdit.setSelection(areaCode.length());
            if (areaCode.length() < 3) {
                showThreeDigitsDialog();
            } else {
                showDialog();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Analytics2.trackEvent(ADFlowPrivateSelectLiangNumberActivity.this, "Private Number", "search_phone_number_liang_nxx_request", null, 0);
                            Jucore.getInstance().getBriveToInst().RequestNXXList(0, 1, 1, Integer.parseInt(areaCode));
                        } catch (Exception e) {
                            e.printStackTrace();
                            CMTracer.error("ADFlowPrivateSelectLiangNumberActivity", e.getMessage());
                            dismissDialog();
                        }
                    }
                }, 500);
            }
        }
    }

    /**
     * The three actions in the filter are exactly the ones resultReceiver branches on.
     */
    private void initListeners() {
        inputEdit.addTextChangedListener(inputWatcher);
        inputEdit.setOnEditorActionListener(this);
        numberList.setOnItemClickListener(this);
        numberList.setOnScrollListener(this);
        hintLayout.setOnClickListener(this);
        setupInputFilter();

        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_GROUP");
        filter.addAction("ws.cysano.im.model.constant.GET_SPECIAL_PRIVATE_NUMBER");
        filter.addAction("ws.cysano.im.model.constant.CHECK_PRIVATE_NUMBER");
        PhoneUtils.registerNotExportedReceiver(this, resultReceiver, filter);
    }

    private void initViews() {
        inputEdit = (EditText) findViewById(R.id.telvivex_larger_number_code_search_edit);
        numberList = (ListView) findViewById(R.id.telvivex_larger_number_code_number_list);
        hintLayout = (LinearLayout) findViewById(R.id.larger_number_search_hint);
        emptyLayout = (LinearLayout) findViewById(R.id.larger_number_search_empty_layout);
        resultLayout = (LinearLayout) findViewById(R.id.telvivex_larger_number_code_listlayout);
        resultLayout.setOnClickListener(this);
        clearButton = (ImageView) findViewById(R.id.telvivex_larger_number_clear_tn);
        clearButton.setOnClickListener(this);
        hintText = (TextView) findViewById(R.id.larger_number_search_empty_hint);
        searchButton = (Button) findViewById(R.id.telvivex_larger_number_search_button);
        searchButton.setOnClickListener(this);
        bottomLayout = (RelativeLayout) findViewById(R.id.larger_number_search_bottom_layout);
        titleText = (TextView) findViewById(R.id.home_no_number_tip_title);
    }

    /**
     * Switches to result mode, then picks the title by trimmed input length: 3 gives empty0 with
     * the input, 6 gives empty1 with the input, 10 gives empty2, and 0 to 2 leave the title as it
     * was. Any other length uses empty0 with the first three digits, so "41555" shows "415".
     */
    private void showEmptyTitle() {

        String key = inputEdit.getText().toString().trim();
        setHintMode(false);
        switch (key.length()){
            case 0:
                break;
            case 1:break;
            case 2:break;
            case 3:titleText.setText(getString(R.string.telvivex_request_placecode_empty0,key));
                break;
            case 6:titleText.setText(getString(R.string.telvivex_request_placecode_empty1,key));
                break;
            case 10:titleText.setText(R.string.telvivex_request_placecode_empty2);
                break;
            default:
                if(key.length()>3) {
                    titleText.setText(getString(R.string.telvivex_request_placecode_empty0, key.substring(0, 3)));
                }
                break;
        }
    }

    // 检查输入是否正确。
    private boolean checkInput() {
        // The search button is shown first and hidden again only for empty input, which also
        // restores the hint text; only lengths 3, 6 and 10 return true.
        String text = inputEdit.getText().toString().trim();
        searchButton.setVisibility(View.VISIBLE);
        if (text.length() == 3 || text.length() == 6 || text.length() == 10) {
            return true;
        } else {
            if (text.length() == 0) {
                hintText.setText(R.string.larger_number_hint);
                searchButton.setVisibility(View.GONE);
                setHintMode(true);
            }
            return false;
        }
    }

    /**
     * Forwards every extra this activity was started with plus the selected bean; request code 1
     * links the result back to onActivityResult.
     */
    private void openNumberDetails() {
        Analytics2.trackEvent(this, "Private Number", "私密号码—靓号选择后继续", null, 0);
        CodeBean codeBean = adapter.getSelectedCode();
        Intent intent = new Intent(this, SubsNumberDetailsActivity.class);
        intent.putExtras(getIntent());
        intent.putExtra("code_bean", codeBean);
        intent.putExtra("isSecondLevelView", true);
        startActivityForResult(intent, 1);
    }

    private void goBack() {
        // Logs the back event before finishing the activity.
        Analytics.logEvent("register", "ad_select_phone_vanity_back_click");
        if (!"MyProfileEditActivity".equals(getIntent().getStringExtra("from"))
                && !StringHelper.isEmpty(getIntent().getStringExtra("coupon"))
                && getIntent().getStringExtra("gift_show_pretty_number") != null) {
            getIntent().getStringExtra("gift_show_pretty_number").equals("prettyNumber");
        }
        finish();
    }

    /**
     * Does nothing without a selection; when the activity was started with a "phone_number" extra
     * the loading dialog cannot be cancelled. The server's answer arrives as CHECK_PRIVATE_NUMBER
     * in resultReceiver, and a thrown exception dismisses the dialog right away.
     */
    private void continueWithSelected() {
        if (adapter.getSelectedCode() == null) {
            return;
        }
        if (!StringHelper.isEmpty(getIntent().getStringExtra("phone_number"))) {
            dialog.setCancelable(false);
        }
        showDialog();

        Analytics.logEvent("register", "ad_select_phone_vanity_select");
        PrivatePhoneInfoCanApply codeBean = adapter.getSelectedCode();
        final String codeStr = codeBean.phoneNumber;
        CMTracer.info("ADFlowPrivateSelectLiangNumberActivity", "continue 1-- Selected Number:" + codeBean.phoneNumber + ", Number Type:" + codeBean.phoneType
                + ", codeBean.countryCode:" + codeBean.countryCode + ", codeBean.areaCode:" + codeBean.areaCode);
        try {
            Jucore.getInstance().getBriveToInst().CheckNumberStatus(0, 0, codeBean.countryCode,
                    codeBean.areaCode, codeBean.phoneType, codeStr);
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("ADFlowPrivateSelectLiangNumberActivity", e.getMessage());
            dismissDialog();
        }
        showErrorDialog();
    }

    public TextWatcher inputWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Skips the usual handling once after a row tap wrote its prefix, showing the search
            // button only when that text is numeric.
            if (fromSpecialSearch) {
                fromSpecialSearch = false;
                if (PhoneUtils.isNumeric(s.toString().trim())) {
                    searchButton.setVisibility(View.VISIBLE);
                }
            } else {
                String number = s.toString().trim();
                // Cuts the text back to six characters. Typing a seventh digit into "415555" gives
                // "4155551", which becomes "415555" with the cursor at 6; that setText re-enters
                // this method before the rest of the outer call runs.
                if (number.length() > 6) {
                    inputEdit.setText(s.subSequence(0, 6));
                    inputEdit.setSelection(6);
                }
                // Clears the shown rows when the list had items and the text is not empty.
                if (!adapter.isEmpty()) {
                    if (inputEdit.getText().toString().trim().isEmpty()) {
                        clearButton.setVisibility(View.GONE);
                        searchButton.setVisibility(View.GONE);
                    } else {
                        clearButton.setVisibility(View.VISIBLE);
                        searchButton.setVisibility(View.VISIBLE);
                        resetResults();
                    }
                }
                // Whatever the branch above did, the screen returns to hint mode with search mode
                // off and the empty layout hidden; the clear button is then shown only for
                // non-empty text.
                checkInput();
                clearButton.setVisibility(View.GONE);
                adapter.setSearchMode(false);
                emptyLayout.setVisibility(View.GONE);
                setHintMode(true);
                if (!StringHelper.isEmpty(number)) {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any scroll state change hides the keyboard.
        PhoneUtils.hideKeyboard(this, view);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter.isSearchModeActive()) {
            adapter.selectItem(position);
            continueWithSelected();
        } else {
            PhoneUtils.hideKeyboard(this, view);
            String code = adapter.getItem(position).phoneNumber.substring(1);
            fromSpecialSearch = true;
            inputEdit.setText(code);
            inputEdit.setSelection(inputEdit.length());
            showDialog();
            try {
                requesting = true;
                Jucore.getInstance().getBriveToInst().RequestSpecialNumberList(0, 0, 1, code, 0);
            } catch (Exception e) {
                e.printStackTrace();
                // Clears requesting when the request throws, so no tap-started state is left
                // behind.
                requesting = false;
                CMTracer.error("ADFlowPrivateSelectLiangNumberActivity", e.getMessage());
                dismissDialog();
            }
            adapter.resetItems();
            showErrorDialog();
        }
    }

    /**
     * Parses the code as an int; non-numeric or overflowing text throws, which is logged and
     * dismisses the dialog, although the analytics event above has already been sent.
     */
    private void requestNxxList(String code) {
        try {
            Analytics2.trackEvent(this, "Private Number", "search_phone_number_liang_nxx_request", null, 0);
            Jucore.getInstance().getBriveToInst().RequestNXXList(0, 1, 1, Integer.parseInt(code));
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("ADFlowPrivateSelectLiangNumberActivity", e.getMessage());
            dismissDialog();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_previous_ll) {
            PhoneUtils.hideKeyboard(this, v);
            goBack();
        } else if (id == R.id.subs_continue_bt) {
            continueWithSelected();
        } else if (id == R.id.telvivex_larger_number_clear_tn) {
            inputEdit.setText("");
            resetResults();
            showKeyboard();
        } else if (id == R.id.telvivex_larger_number_search_button) {
            onEditorAction((TextView) v, EditorInfo.IME_ACTION_SEARCH, null);
        } else if (id == R.id.larger_number_search_hint || id == R.id.telvivex_larger_number_code_listlayout) {
            PhoneUtils.hideKeyboard(this, v);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initListeners.
        unregisterReceiver(resultReceiver);
    }

    @Override
    public void onRestart() {
        // Asks for the input to be focused again the next time the window gains focus.
        super.onRestart();
        focusPending = true;
    }

    /**
     * Consumed by onWindowFocusChanged only when the list has no rows; while rows are shown it
     * stays pending for a later focus change.
     */
    public boolean focusPending = true;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (focusPending) {
            if (adapter != null && adapter.getCount() == 0) {
                focusPending = false;
                focusInputDelayed();
            }
        }
    }

    /**
     * Waits 100 ms before making the field focusable and opening the keyboard.
     */
    private void focusInputDelayed() {
        if (handler != null) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (inputEdit != null) {
                        inputEdit.setFocusable(true);
                        inputEdit.setFocusableInTouchMode(true);
                        showKeyboard();
                    }
                }
            }, 100);
        }
    }

    private void resetResults() {
        // Calls resetItems only when the adapter exists and has rows.
        if (adapter != null && !adapter.isEmpty()) {
            adapter.resetItems();
        }
    }

    /**
     * Exactly one of the hint layout and the bottom layout is visible after each call.
     */
    private void setHintMode(boolean hintMode) {
        if (hintMode) {
            hintLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.GONE);
        } else {
            hintLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
        }
    }

    // Requests the NXX list again for the first three digits of the input.
    private void searchNxxListAgain() {
        if (inputEdit != null) {
            String code = inputEdit.getText().toString().trim();
            // Input shorter than three characters sends no request.
            if (!StringHelper.isEmpty(code) && code.length() >= 3) {
                code = code.substring(0, 3);
                requestNxxList(code);
            }
        }
    }

    /**
     * Returns null to accept input unchanged. When the inserted text holds a non-digit, shows the
     * invalid input dialog and, for a SpannableStringBuilder source, deletes non-digits in place
     * from the end backwards so deletions never shift unvisited indexes; pasting "41-5" keeps
     * "415". Any other source type rejects the whole insertion with an empty result.
     */
    private void setupInputFilter() {
        InputFilter inputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (inputEdit != null && source != null) {
                    String editText = source.toString();

                    if (!StringHelper.isEmpty(editText) && !PhoneUtils.isAllDigits(editText)) {
                        showInvalidInputDialog();
                        // Strip every non-digit character from the input.
                        if (source instanceof SpannableStringBuilder) {
                            SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder) source;
                            for (int i = end - 1; i >= start; i--) {
                                char currentChar = source.charAt(i);
                                if (!Character.isDigit(currentChar)) {
                                    sourceAsSpannableBuilder.delete(i, i + 1);
                                }
                            }
                            return source;
                        } else {
                            return "";
                        }
                    }
                }
                return null;
            }
        };
        // setFilters replaces the field's whole filter array, so this filter is the only one left.
        inputEdit.setFilters(new InputFilter[]{inputFilter});
    }

    /**
     * Shown when a search or the prefilled area code has fewer than three characters.
     */
    private void showThreeDigitsDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.Input_Error);
        dialog.showMessage(R.string.larger_number_type_3_numbers);
        dialog.setExtraButton(R.string.OK, null);
        dialog.show();
    }

    /**
     * Outside taps do not close it, and OK refocuses the input after the 100 ms delay.
     */
    private void showInvalidInputDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.disableOutsideCancel();
        dialog.setTitle(R.string.failed_to_load_hidden_number);
        dialog.showMessage(R.string.prompt_connect_to_Internet_message);
        dialog.setExtraButton(R.string.OK, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusInputDelayed();
            }
        });
        dialog.show();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId,
                                  KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_SEARCH:
                String number = inputEdit.getText().toString().trim();
                if (PhoneUtils.isNumeric(number)) {
                    Analytics2.trackEvent(this, "Private Number", "私密号码-获取靓号search", null, 0);
                    Analytics.logEvent("register", "ad_select_phone_vanity_search");
                    switch (number.length()) {
                        case 3:
                            showDialog();
                            requestNxxList(number);
                            break;
                        case 4:
                        case 5:
                            showDialog();
                            number = number.substring(0, 3);
                            requestNxxList(number);
                            break;
                        case 6: // 搜第二级。
                            showDialog();
                            PhoneUtils.hideKeyboard(this, v);
                            adapter.resetItems();

                            try {
                                Analytics2.trackEvent(this, "Private Number", "私密号码-获取靓号列表", null, 0);
                                Jucore.getInstance().getBriveToInst()
                                        .RequestSpecialNumberList(0, 0, 1, number, 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                                CMTracer.error("ADFlowPrivateSelectLiangNumberActivity", e.getMessage());
                                dismissDialog();
                            }
                            break;
                        case 0:
                        case 1:
                        case 2:
                            showThreeDigitsDialog();
                            break;
                        default:
                            break;
                    }
                    showErrorDialog();
                } else {
                    PhoneUtils.hideKeyboard(this, v);
                }
                break;

            default:
                break;
        }
        return false;
    }

    /**
     * Focuses the field first, then asks the input method to show the soft keyboard for it with no
     * flags.
     */
    private void showKeyboard() {
        if (inputEdit != null) {
            inputEdit.requestFocus();
            InputMethodManager inputMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMgr.showSoftInput(inputEdit, 0);
        }
    }

}
