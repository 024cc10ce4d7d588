/*
 * Runs the vanity-number picker. The user types digits, which drive one of two server searches,
 * and the replies arrive as broadcasts that resultReceiver turns into list and layout changes.
 * Three to five digits request a prefix list for the first three digits, while six digits, or a
 * tap on a prefix item, request the matching numbers. Tapping a number in search mode checks its
 * status; a successful check leads to either a confirm screen or a direct lock request, and a
 * successful lock for country code 1 opens package selection unless the reply marks it a free
 * trial. The loading dialog is shown before each request and dismissed by the receiver, with
 * needDismiss keeping it up when one reply triggers another request, while suppressTextWatcher and
 * specialSearchPending carry state between the input handlers and the receiver.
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
import app.analytics.PurchaseNumberHelper;
import app.db2.CallPlanDao;
import app.dialog2.MessageDialog;
import app.locale.RandomFreeTrialNumberManager;
import app.phone.list.CodeListAdapter;
import ws.cysano.im.R;
import app.util.CMTracer;
import app.util.DialogUtils;
import app.util.LoadingDialog;
import app.util.PhoneUtils;
import app.util.StringHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCall;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.ui.KexinApp;

/**
 * 此为靓号选择界面
 */
public class PrivateSelectLiangNumberActivity extends BasePrivateActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, TextView.OnEditorActionListener, AbsListView.OnScrollListener {

    public EditText areaCodeEdit;
    public ListView numberListView;
    public CodeListAdapter numberAdapter;
    public LinearLayout searchHintLayout, resultLayout;
    public RelativeLayout emptyStateLayout;
    public LinearLayout footerLayout;
    public TextView titleTextView;
    public Button nextButton;
    public ImageView clearButton;
    public TextView hintTextView;
    /**
     * When true, the next afterTextChanged call only clears this flag and shows the next button
     * for numeric text, so a programmatic setText such as the one in onItemClick does not reset
     * the result views; both search replies also clear it.
     */
    public boolean suppressTextWatcher;
    /**
     * Main-thread handler that posts list updates from the worker threads and runs the delayed
     * search and keyboard runnables.
     */
    public Handler uiHandler = new Handler();
    /**
     * Number being locked. It is set from the adapter's selection in onNumberSelected and read by
     * the LOCK_PRIVATE_NUMBER reply, which returns early when it is null.
     */
    public CodeBean selectedCodeBean;
    /**
     * True while a number list request started by tapping a prefix item is in flight. It stops the
     * GET_SPECIAL_PRIVATE_NUMBER reply from falling back to another prefix search, and that branch
     * resets it to false.
     */
    public boolean specialSearchPending = false;
    /**
     * Loaded once in initFields and copied into selectedCodeBean.codeToken after a successful
     * lock.
     */
    public String defaultCountry;
    /**
     * True when CallPlanDao reports the free trial as unused; copied into
     * selectedCodeBean.codeVerified after a successful lock.
     */
    public boolean freeTrialEnabled;

    /**
     * Handles the four search, check and lock replies registered in registerConnectivityReceiver;
     * it is unregistered in onDestroy.
     */
    public BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Replies are dropped unless isDialogEnabled() from the base activity returns true,
            // leaving the views and the dialog as they were.
            if (!isDialogEnabled()) {
                return;
            }
            // Cleared by any branch that starts a follow-up request, so the loading dialog stays
            // up until that request's own reply arrives.
            boolean needDismiss = true;
            final String action = intent.getAction();
            // Prefix list reply, answering searchNxxList and the delayed search in initFields.
            if ("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_GROUP".equals(action)) {
                suppressTextWatcher = false;
                numberAdapter.setSearchMode(false);
                final boolean result = intent.getBooleanExtra("result", false);
                if (result) {
                    final List<CodeBean> codeList = intent.getParcelableArrayListExtra("phone_number");
                    if (codeList != null && !codeList.isEmpty()) {
                        Analytics2.logEvent(PrivateSelectLiangNumberActivity.this, "Private Number", "search_phone_number_liang_nxx_request_success", null,
                                0L);
                        PurchaseNumberHelper.recordPurchaseNumber("search_number_xxx_request_ss");
                        PurchaseNumberHelper.recordPurchaseNumberDefault("pretty_number_areacode_view");
                        // The flag loop runs on a worker thread and the view changes are posted
                        // back through uiHandler, because views may only be touched on the main
                        // thread.
                        new Thread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        for (CodeBean codeBean : codeList) {
                                            codeBean.codeSent = true;
                                        }
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                nextButton.setVisibility(View.GONE);
                                                resultLayout.setVisibility(View.VISIBLE);
                                                searchHintLayout.setVisibility(View.GONE);
                                                emptyStateLayout.setVisibility(View.GONE);
                                                numberAdapter.setAllItems(codeList);
                                            }
                                        });

                                    }
                                }).start();
                    } else {// empty
                        // With no prefixes returned, only the next button is shown so the user can
                        // search again; the adapter is not cleared on this path.
                        Analytics2.logEvent(PrivateSelectLiangNumberActivity.this, "Private Number", "search_phone_number_liang_nxx_request_empty", null,
                                0L);
                        nextButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    // The logged error code defaults to -11 when the extra is missing, while the
                    // check below defaults to -1, so a reply without errCode is treated as a
                    // network failure.
                    Analytics2.logEvent(PrivateSelectLiangNumberActivity.this, "Private Number", "search_phone_number_liang_nxx_request_fail",
                            String.valueOf(intent.getIntExtra("errCode", -11)), 0L);
                    PurchaseNumberHelper.recordPurchaseNumberText("search_number_xxx_request_fail",
                            String.valueOf(intent.getIntExtra("errCode", -11)));
                    nextButton.setVisibility(View.GONE);
                    resultLayout.setVisibility(View.GONE);
                    numberAdapter.setAllItems(new ArrayList<CodeBean>());
                    if (numberAdapter.isEmpty()) {
                        updateTitleForInput();
                    }
                    int rspCode = intent.getIntExtra("errCode", -1);
                    // Codes -1 and -2 are both reported as an unstable network.
                    if (rspCode == -2 || rspCode == -1) {
                        Analytics2.logEvent(PrivateSelectLiangNumberActivity.this, "Private Number", "私密号码—搜索靓号timeout", null, 0L);
                        Toast.makeText(context, R.string.key_network_not_stable_new, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("ws.cysano.im.model.constant.GET_SPECIAL_PRIVATE_NUMBER".equals(action)) {
                suppressTextWatcher = false;
                numberAdapter.setSearchMode(false);
                numberAdapter.setAllItems(new ArrayList<CodeBean>());
                final boolean result = intent.getBooleanExtra("result", false);
                if (result) {
                    final List<CodeBean> codeList = intent.getParcelableArrayListExtra("phone_number");
                    if (codeList != null && !codeList.isEmpty()) {
                        Analytics2.logEvent(PrivateSelectLiangNumberActivity.this, "Private Number", "search_phone_number_liang_request_success", null,
                                0L);
                        PurchaseNumberHelper.recordPurchaseNumber("search_areacode_request_ss");
                        PurchaseNumberHelper.recordPurchaseNumberDefault("pretty_number_select_view");
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // LinkedHashMap keeps the server order, and every number starts
                                // unchecked (false).
                                final LinkedHashMap<CodeBean, Boolean> allNumbers = new LinkedHashMap<CodeBean, Boolean>();
                                // The free-chance count from the reply is stored in every bean's
                                // codeType.
                                final int freeChance = intent.getIntExtra("freechance", 0);
                                List<String> reservedNumbers = CallPlanDao.getReservedNumbers();

                                // Numbers on the reserved list are removed, walking from the end
                                // so each removal leaves the indices still to visit unchanged. For
                                // example, with reserved {B} and results [A, B, C], index 2 keeps
                                // C, index 1 removes B and index 0 keeps A, leaving [A, C].
                                for (int i = codeList.size() - 1; i >= 0; i--) {
                                    if (reservedNumbers.contains(codeList.get(i).phoneNumber)) {
                                        codeList.remove(i);
                                    }
                                }

                                for (CodeBean bean : codeList) {
                                    bean.codeSent = true;
                                    bean.codeType = freeChance;
                                    bean.cityName = PhoneUtils.capitalizeWords(bean.cityName);
                                    allNumbers.put(bean, false);
                                }
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        nextButton.setVisibility(View.GONE);
                                        // A ten-character code makes the result header INVISIBLE,
                                        // which keeps its layout space, instead of VISIBLE.
                                        if (areaCodeEdit.getText().toString().trim().length() == 10) {
                                            resultLayout.setVisibility(View.INVISIBLE);
                                        } else {
                                            resultLayout.setVisibility(View.VISIBLE);
                                        }
                                        searchHintLayout.setVisibility(View.GONE);
                                        emptyStateLayout.setVisibility(View.GONE);
                                        numberAdapter.setCheckedItems(allNumbers);
                                    }
                                });

                            }
                        }).start();

                    } else {// empty
                        Analytics2.logEvent(PrivateSelectLiangNumberActivity.this, "Private Number", "私密号码—搜索靓号为空", null,
                                0L);
                        Analytics2.logEvent(PrivateSelectLiangNumberActivity.this, "Private Number", "search_phone_number_liang_request_empty", null,
                                0L);
                        // An empty number list after a typed six-digit code falls back to the
                        // prefix list for its first three digits and keeps the dialog up; after a
                        // tapped prefix item the fallback is skipped and the dialog is dismissed.
                        if (!specialSearchPending) {
                            searchByPrefix();
                            needDismiss = false;
                        }
                    }
                } else {
                    Analytics2.logEvent(PrivateSelectLiangNumberActivity.this, "Private Number", "search_phone_number_liang_request_fail",
                            String.valueOf(intent.getIntExtra("errCode", -11)), 0L);
                    PurchaseNumberHelper.recordPurchaseNumberText("search_areacode_request_fail",
                            String.valueOf(intent.getIntExtra("errCode", -11)));
                    nextButton.setVisibility(View.GONE);
                    resultLayout.setVisibility(View.GONE);
                    numberAdapter.setCheckedItems(new LinkedHashMap<CodeBean, Boolean>());
                    // Failure handling by code: -1 or -2 shows the network toast; any other
                    // nonzero code shows a server error after a tapped prefix and otherwise falls
                    // back to the prefix search; code 0 does the same without a toast.
                    int rspCode = intent.getIntExtra("errCode", -1);
                    if (rspCode == -2 || rspCode == -1) {
                        if (numberAdapter.isEmpty()) {
                            updateTitleForInput();
                        }
                        Analytics2.logEvent(PrivateSelectLiangNumberActivity.this, "Private Number", "私密号码—搜索靓号error", null, 0L);
                        Analytics2.logEvent(PrivateSelectLiangNumberActivity.this, "Private Number", "私密号码—搜索靓号timeout", null, 0L);
                        Toast.makeText(context, R.string.key_network_not_stable_new, Toast.LENGTH_LONG).show();
                    } else if (rspCode != 0) {
                        if (specialSearchPending) {
                            if (numberAdapter.isEmpty()) {
                                updateTitleForInput();
                            }
                            Toast.makeText(context, R.string.key_server_error, Toast.LENGTH_LONG).show();
                        } else {
                            searchByPrefix();
                            needDismiss = false;
                            Analytics2.logEvent(PrivateSelectLiangNumberActivity.this, "Private Number", "private_number_select_liang_number_searchNxxListAgain", null,
                                    0L);
                        }
                    } else {
                        if (specialSearchPending) {
                            if (numberAdapter.isEmpty()) {
                                updateTitleForInput();
                            }
                        } else {
                            searchByPrefix();
                            needDismiss = false;
                            Analytics2.logEvent(PrivateSelectLiangNumberActivity.this, "Private Number", "private_number_select_liang_number_searchNxxListAgain", null,
                                    0L);
                        }
                    }
                }
                // Reset after every reply of this kind, whatever its outcome.
                specialSearchPending = false;
            } else if ("ws.cysano.im.model.constant.CHECK_PRIVATE_NUMBER".equals(action)) {// 检查号码
                final boolean result = intent.getBooleanExtra("result", false);
                if (result) {
                    PurchaseNumberHelper.recordPurchaseNumber("check_vanity_number_request_ss");
                    // needDismiss is cleared here, so closing the dialog is left to the lock path
                    // that onNumberSelected starts.
                    onNumberSelected();
                    needDismiss = false;
                } else {
                    PurchaseNumberHelper.recordPurchaseNumberText("check_vanity_number_request_fail", String.valueOf(intent.getIntExtra("errCode", -1)));
                    int rspCode = intent.getIntExtra("errCode", -1);
                    if (rspCode == -2 || rspCode == -1) {
                        Toast.makeText(context, R.string.key_network_not_stable_new, Toast.LENGTH_LONG).show();
                    } else if (rspCode != 0) {
                        Toast.makeText(context, R.string.key_server_error, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("ws.cysano.im.model.constant.LOCK_PRIVATE_NUMBER".equals(action)) {
                if (selectedCodeBean == null) {
                    dismissDialog();
                    return;
                }
                // A reply flagged as a free-trial number skips package selection; the dialog is
                // still dismissed at the end because needDismiss stays true.
                final boolean share = intent.getBooleanExtra("phoneNumberIsFreeTrial", false);
                final boolean result = intent.getBooleanExtra("lock_phone_number", false);
                if (result) {
                    // codeSent, which the receiver sets to true for every listed number, picks the
                    // vanity event name; the other name is used when it is false.
                    if (selectedCodeBean.codeSent) {
                        PurchaseNumberHelper.recordPurchaseNumber("lock_vanity_number_request_ss");
                    } else {
                        PurchaseNumberHelper.recordPurchaseNumber("lock_phone_number_request_success");
                    }
                    PurchaseNumberHelper.recordPurchaseNumber("lock_phone_number_request_ss_all");
                    // The bean takes the default country and free-trial flag before it is handed
                    // to package selection.
                    selectedCodeBean.codeToken = defaultCountry;
                    selectedCodeBean.codeVerified = freeTrialEnabled;

                    if (!share) {
                        // Package selection opens only for country code 1; other codes just
                        // dismiss the dialog.
                        if (selectedCodeBean.countryCode == 1) {
                            startPackageSelection();
                        }
                        dismissDialog();
                    }
                } else {
                    if (selectedCodeBean.codeSent) {
                        PurchaseNumberHelper.recordPurchaseNumberValue("lock_vanity_number_request_fail", intent.getIntExtra("errCode", -1));
                    } else {
                        PurchaseNumberHelper.recordPurchaseNumberValue("lock_phone_number_request_fail", intent.getIntExtra("errCode", -1));
                    }
                    int rspCode = intent.getIntExtra("errCode", -1);
                    if (rspCode == -2 || rspCode == -1) {
                        Toast.makeText(context, R.string.key_network_not_stable_new, Toast.LENGTH_LONG).show();
                    } else if (rspCode != 0) {
                        // 660 maps to the server error text; every other nonzero code shows the
                        // network-disabled text.
                        switch (rspCode) {
                            case 660:
                                Toast.makeText(context, R.string.key_server_error, Toast.LENGTH_LONG).show();
                                break;
                            default:
                                Toast.makeText(context, R.string.key_network_disable, Toast.LENGTH_LONG).show();
                                break;
                        }
                    }

                    // The alert appears on every failed lock, after any toast.
                    DialogUtils.showSimpleAlert(PrivateSelectLiangNumberActivity.this);
                    dismissDialog();
                }
            }
            if (needDismiss) {
                dismissDialog();
            }
        }
    };

    /**
     * Resets the result views whenever the user edits the code, limits it to six characters and
     * toggles the clear and next buttons.
     */
    public TextWatcher areaCodeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Text set programmatically under suppressTextWatcher only consumes the flag, leaving
            // the current results in place.
            if (suppressTextWatcher) {
                suppressTextWatcher = false;
                if (PhoneUtils.isNumeric(s.toString().trim())) {
                    nextButton.setVisibility(View.VISIBLE);
                }
            } else {
                String value = s.toString().trim();
                // Text longer than six characters is cut to its first six. The nested setText runs
                // this watcher again with the shorter text before the rest of this pass continues
                // with the original value.
                if (value.length() > 6) {
                    areaCodeEdit.setText(s.subSequence(0, 6));
                    areaCodeEdit.setSelection(6);
                }
                // A non-empty list is cleared as soon as non-empty text changes, so the results
                // shown never belong to a different code.
                if (!numberAdapter.isEmpty()) {
                    if (areaCodeEdit.getText().toString().trim().isEmpty()) {
                        clearButton.setVisibility(View.GONE);
                        nextButton.setVisibility(View.GONE);
                    } else {
                        clearButton.setVisibility(View.VISIBLE);
                        nextButton.setVisibility(View.VISIBLE);
                        clearNumberAdapter();
                    }
                }
                // validateAreaCodeInput shows the next button, or for empty text hides it and
                // restores the search hint.
                validateAreaCodeInput();
                // The clear button is hidden and then shown again only when the text before any
                // truncation was non-empty.
                clearButton.setVisibility(View.GONE);
                numberAdapter.setSearchMode(false);
                resultLayout.setVisibility(View.GONE);
                toggleSearchLayouts(true);
                if (!StringHelper.isEmpty(value)) {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Dispatches taps by view id. The next button reuses onEditorAction with IME_ACTION_SEARCH, so
     * it follows the same length rules as the keyboard search key.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_back_iv) {
            PhoneUtils.hideKeyboard(this, v);
            handleBackClick();
        } else if (id == R.id.title_right_btn) {
            checkSelectedNumber();
        } else if (id == R.id.clear_iv) {
            // Clearing the text runs the watcher, then any remaining list items are dropped and
            // the keyboard is reopened.
            areaCodeEdit.setText("");
            clearNumberAdapter();
            showSoftKeyboard();
        } else if (id == R.id.next_btn) {
            onEditorAction(((TextView) v), EditorInfo.IME_ACTION_SEARCH, null);
        } else if (id == R.id.shit_layout || id == R.id.footerLayout) {
            PhoneUtils.hideKeyboard(this, v);
        }
    }

    /**
     * Views are bound before fields, and fields before listeners. initFields may prefill the code,
     * and because the watcher and input filter are attached later in registerConnectivityReceiver,
     * that prefill is neither truncated nor filtered.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The system back callback takes the same route as the title back button.
        addBackCallback(() -> handleBackClick());
        setContentView(R.layout.private_select_liang_number_layout);
        findViewById(R.id.title_back_iv).setOnClickListener(this);
        findViewById(R.id.title_right_btn).setOnClickListener(this);
        setTitleText(getString(R.string.key_selectprettynumber));
        initViews();
        initFields();
        registerConnectivityReceiver();
        PurchaseNumberHelper.recordPurchaseNumberDefault("vantity_number_USA_wiew");
        // An extra ad-tracking event is sent when the app runs with reducedFeatures set.
        if (KexinApp.getInstance().reducedFeatures) {
            Analytics.trackAdEvent("purchase_number", "Ad_vantity_number_USA_wiew");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the receiver registration made in onCreate.
        unregisterReceiver(resultReceiver);
    }

    /**
     * Maps the digit count to a request. Lengths 0 to 2 show a prompt, 3 requests the prefix list,
     * 4 or 5 request it for the first three digits, and 6 requests the number list for the full
     * code; other lengths send nothing. For example, 21255 sends RequestNXXList for 212. Returns
     * false so the editor's default action handling still runs.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            final String areaCode = areaCodeEdit.getText().toString().trim();
            if (PhoneUtils.isNumeric(areaCode)) {
                Analytics2.logEvent(PrivateSelectLiangNumberActivity.this, "Private Number", "私密号码-获取靓号search", null,
                        0L);
                switch (areaCode.length()) {
                    case 0:
                    case 1:
                    case 2:
                        showEmptyInputDialog();
                        break;
                    case 3:
                        showDialog();
                        searchNxxList(areaCode);
                        break;
                    case 4:
                    case 5:
                        showDialog();
                        searchNxxList(areaCode.substring(0, 3));
                        break;
                    case 6:
                        showDialog();
                        PhoneUtils.hideKeyboard(this, v);
                        numberAdapter.resetItems();
                        try {
                            Analytics2.logEvent(PrivateSelectLiangNumberActivity.this, "Private Number", "私密号码-获取靓号列表", null,
                                    0L);
                            PurchaseNumberHelper.recordPurchaseNumber("search_areacode_request");
                            // The reply arrives as GET_SPECIAL_PRIVATE_NUMBER.
                            // specialSearchPending stays false here, so an empty or failed reply
                            // may fall back to the prefix search.
                            Jucore.getInstance().getBriveToInst().RequestSpecialNumberList(0, 0, 1,
                                    areaCode, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                            CMTracer.error("PrivateSelectLiangNumberActivity", e.getMessage());
                            dismissDialog();
                        }
                        break;
                    default:
                        break;
                }
                // showErrorDialog from the base activity runs after every numeric search action,
                // whichever length branch was taken.
                showErrorDialog();
            } else {
                // Non-numeric text sends no request and only hides the keyboard.
                PhoneUtils.hideKeyboard(this, v);
            }
        }
        return false;
    }

    /**
     * In search mode a tap selects that number and starts the status check. Otherwise the tapped
     * item is a prefix entry, and its phoneNumber minus the first character becomes the code for a
     * number list search.
     */
    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        if (numberAdapter.isSearchModeActive()) {
            numberAdapter.selectItem(position);
            checkSelectedNumber();
        } else {
            PhoneUtils.hideKeyboard(this, v);
            String areaCode = numberAdapter.getItem(position).phoneNumber.substring(1);
            // Without this flag the setText below would run the watcher's reset path and clear the
            // list.
            suppressTextWatcher = true;
            areaCodeEdit.setText(areaCode);
            areaCodeEdit.setSelection(areaCodeEdit.length());
            showDialog();
            try {
                Analytics2.logEvent(PrivateSelectLiangNumberActivity.this, "Private Number", "私密号码-获取靓号列表", null,
                        0L);
                PurchaseNumberHelper.recordPurchaseNumber("search_areacode_request");
                // Marks the request as tap-initiated before sending; it is cleared again if
                // sending throws.
                specialSearchPending = true;
                Jucore.getInstance().getBriveToInst()
                        .RequestSpecialNumberList(0, 0, 1, areaCode, 0);
            } catch (Exception e) {
                e.printStackTrace();
                specialSearchPending = false;
                CMTracer.error("PrivateSelectLiangNumberActivity", e.getMessage());
                dismissDialog();
            }
            numberAdapter.resetItems();
            showErrorDialog();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Each restart re-arms the keyboard prompt handled in onWindowFocusChanged.
        pendingInitialSearch = true;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any scroll state change, including the return to idle, hides the keyboard.
        PhoneUtils.hideKeyboard(this, view);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Always shows the next button first, and lengths 3, 6 and 10 return true. Empty text restores
     * the hint, hides the button and shows the hint layouts, then falls through to return false
     * like every other length.
     */
    public final boolean validateAreaCodeInput() {
        final String value = areaCodeEdit.getText().toString().trim();
        nextButton.setVisibility(View.VISIBLE);
        switch (value.length()) {
            case 3:
            case 6:
            case 10:
                return true;
            case 0:
                hintTextView.setText(R.string.key_search_hint);
                nextButton.setVisibility(View.GONE);
                toggleSearchLayouts(true);
            default:
                return false;
        }
    }

    /**
     * Sends a status check for the adapter's selected number, whose reply is handled in the
     * CHECK_PRIVATE_NUMBER branch of resultReceiver. With no selection, nothing happens.
     */
    public final void checkSelectedNumber() {
        if (numberAdapter.getSelectedCode() == null) {
            return;
        }
        // When this screen was opened with a phone_number extra, the loading dialog cannot be
        // cancelled during the check.
        if (!StringHelper.isEmpty(getIntent().getStringExtra("phone_number"))) {
            dialog.setCancelable(false);
        }
        showDialog();
        final CodeBean codeBean = numberAdapter.getSelectedCode();
        CMTracer.info("PrivateSelectLiangNumberActivity", "continue 1-- Selected Number:" + codeBean.phoneNumber + ", Number Type:"
                + codeBean.phoneType + ", codeBean.countryCode:" + codeBean.countryCode + ", codeBean.areaCode:" + codeBean.areaCode);
        try {
            PurchaseNumberHelper.recordPurchaseNumber("select_vanity_phone_number");
            PurchaseNumberHelper.recordPurchaseNumber("check_vanity_number_request");
            Jucore.getInstance().getBriveToInst()
                    .CheckNumberStatus(0, 0, codeBean.countryCode, codeBean.areaCode, codeBean.phoneType, codeBean.phoneNumber);
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("PrivateSelectLiangNumberActivity", e.getMessage());
            dismissDialog();
        }
        showErrorDialog();
    }

    /**
     * Starts true so the first window focus with an empty list opens the keyboard; onRestart sets
     * it again.
     */
    public boolean pendingInitialSearch = true;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only the first qualifying focus gain acts, and only while the list has no items, so a
        // list that already holds results leaves the keyboard closed.
        if (pendingInitialSearch && numberAdapter != null
                && numberAdapter.getCount() == 0) {
            pendingInitialSearch = false;
            refocusSearchField();
        }
    }

    /**
     * Logs which stage the user backed out of, then either finishes directly or, for coupon flows
     * not marked as a gift, returns through PrivateInterimActivity.
     */
    private void handleBackClick() {
        if (numberAdapter != null && numberAdapter.isSearchModeActive()) {
            PurchaseNumberHelper.recordPurchaseNumber("pretty_number_select_back_btn");
        } else {
            PurchaseNumberHelper.recordPurchaseNumber("pretty_number_areacode_back_btn");
        }

        // The screen finishes directly when opened from the profile editor, when there is no
        // coupon, or when gift_show_pretty_number equals prettyNumber; these checks run in that
        // order.
        if ("MyProfileEditActivity".equals(getIntent().getStringExtra("from"))) {
            finish();
            return;
        }

        if (StringHelper.isEmpty(getIntent().getStringExtra("coupon"))) {
            finish();
            return;
        }

        if (getIntent().getStringExtra("gift_show_pretty_number") != null
                && getIntent().getStringExtra("gift_show_pretty_number").equals("prettyNumber")) {
            finish();
            return;
        }
        startActivity(new Intent(this, PrivateInterimActivity.class));
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        CMTracer.info("PrivateSelectLiangNumberActivity", "onActivityResult22336, requestCode:" + requestCode + ", resultCode:" + resultCode);
        // Request code 1 is the confirm screen started in lockSelectedNumber; an OK result closes
        // this screen as well.
        if (resultCode == RESULT_OK && requestCode == 1) {
            finish();
        }
    }

    /**
     * Binds the views and routes taps on the footer, clear and next controls to onClick.
     */
    private void initViews() {
        areaCodeEdit = (EditText) findViewById(R.id.edit);
        numberListView = (ListView) findViewById(R.id.lv);
        searchHintLayout = (LinearLayout) findViewById(R.id.shit_layout);
        resultLayout = (LinearLayout) findViewById(R.id.result_layout);
        footerLayout = (LinearLayout) findViewById(R.id.footerLayout);
        footerLayout.setOnClickListener(this);
        clearButton = (ImageView) findViewById(R.id.clear_iv);
        clearButton.setOnClickListener(this);
        hintTextView = (TextView) findViewById(R.id.hint_tv);
        nextButton = (Button) findViewById(R.id.next_btn);
        nextButton.setOnClickListener(this);
        emptyStateLayout = (RelativeLayout) findViewById(R.id.empty_state_layout);
        titleTextView = (TextView) findViewById(R.id.tv_title);
    }

    /**
     * Creates the adapter and the base class's loading dialog, reads the country and trial state,
     * and handles a SearchedAreaCode extra. A code of three or more characters is requested after
     * 500 ms using Integer.parseInt on the whole string, not just its first three digits, and a
     * parse failure dismisses the dialog.
     */
    private void initFields() {
        numberAdapter = new CodeListAdapter(this);
        numberListView.setAdapter(numberAdapter);
        dialog = new LoadingDialog(this);
        dialog.setIndeterminate(true);
        defaultCountry = CallPlanDao.getDefaultCountry();
        freeTrialEnabled = !CallPlanDao.isFreeTrialUsed();
        if (!StringHelper.isEmpty(getIntent().getStringExtra("SearchedAreaCode"))) {
            final String areaCode = getIntent().getStringExtra("SearchedAreaCode");
            areaCodeEdit.setText(areaCode);
            areaCodeEdit.setSelection(areaCode.length());
            if (areaCode.length() < 3) {
                showEmptyInputDialog();
            } else {
                showDialog();
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Analytics2.logEvent(PrivateSelectLiangNumberActivity.this, "Private Number", "search_phone_number_liang_nxx_request", null,
                                    0L);
                            PurchaseNumberHelper.recordPurchaseNumber("search_number_xxx_request");
                            Jucore.getInstance().getBriveToInst()
                                    .RequestNXXList(0, 1, 1, Integer.parseInt(areaCode));
                        } catch (Exception e) {
                            e.printStackTrace();
                            CMTracer.error("PrivateSelectLiangNumberActivity", e.getMessage());
                            dismissDialog();
                        }
                    }
                }, 500);
            }
        }
    }

    /**
     * Wires the input listeners and filter, then registers resultReceiver for the four reply
     * actions through PhoneUtils.registerExportedReceiver.
     */
    private void registerConnectivityReceiver() {
        areaCodeEdit.addTextChangedListener(areaCodeWatcher);
        areaCodeEdit.setOnEditorActionListener(this);
        numberListView.setOnItemClickListener(this);
        numberListView.setOnScrollListener(this);
        searchHintLayout.setOnClickListener(this);
        installInputFilter();
        IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_GROUP");
        intentFilter.addAction("ws.cysano.im.model.constant.GET_SPECIAL_PRIVATE_NUMBER");
        intentFilter.addAction("ws.cysano.im.model.constant.CHECK_PRIVATE_NUMBER");
        intentFilter.addAction("ws.cysano.im.model.constant.LOCK_PRIVATE_NUMBER");
        PhoneUtils.registerExportedReceiver(this, resultReceiver, intentFilter);
    }

    /**
     * Filters insertions into the code field. Empty or all-digit insertions pass unchanged,
     * because returning null keeps them, while anything else shows the error dialog on every
     * attempt.
     */
    public final void installInputFilter() {
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // A null source is accepted unchanged, and so is any edit made before areaCodeEdit
                // is bound.
                if (areaCodeEdit == null || source == null) return null;

                String input = source.toString();
                if (StringHelper.isEmpty(input) || PhoneUtils.isAllDigits(input)) return null;  // empty or digit-only input is accepted unchanged

                showNumberErrorDialog();

                // A SpannableStringBuilder source is edited in place, deleting non-digits from the
                // end backwards so that each deletion leaves the positions still to be checked
                // unchanged; a source of 2a1 becomes 21. Any other source type is dropped entirely
                // by returning an empty string.
                if (source instanceof SpannableStringBuilder) {
                    SpannableStringBuilder ssb = (SpannableStringBuilder) source;
                    for (int i = end - 1; i >= start; i--) {
                        if (!Character.isDigit(source.charAt(i))) {
                            ssb.delete(i, i + 1);
                        }
                    }
                    return source;
                }
                return "";
            }
        };
        areaCodeEdit.setFilters(new InputFilter[]{filter});
    }

    /**
     * Shows the empty-state layout and sets the title from the code length. Codes of 3 or 6 digits
     * use the code itself and 10 uses a fixed title; any other length above three uses the first
     * three digits, and shorter codes leave the title unchanged.
     */
    public final void updateTitleForInput() {
        final String code = areaCodeEdit.getText().toString().trim();
        toggleSearchLayouts(false);
        switch (code.length()) {
            case 3:
                titleTextView.setText(getString(R.string.key_041501_select_prettynumber_title_3char, code));
                break;
            case 6:
                titleTextView.setText(getString(R.string.key_041501_select_prettynumber_title_6char, code));
                break;
            case 10:
                titleTextView.setText(R.string.key_041501_select_prettynumber_title_10char);
                break;
            default:
                if (code.length() > 3) {
                    titleTextView.setText(getString(R.string.key_041501_select_prettynumber_title_3char, code.substring(0, 3)));
                }
                break;
        }
    }

    /**
     * Resets the adapter only when it exists and holds items.
     */
    public final void clearNumberAdapter() {
        if (numberAdapter != null && !numberAdapter.isEmpty()) {
            numberAdapter.resetItems();
        }
    }

    /**
     * Requests the prefix list for a code, and the reply arrives as GET_PRIVATE_NUMBER_GROUP.
     * Integer.parseInt drops leading zeros, so 012 is sent as 12. Any failure, including a
     * non-numeric code, dismisses the loading dialog.
     */
    public final void searchNxxList(final String areaCode) {
        try {
            Analytics2.logEvent(PrivateSelectLiangNumberActivity.this, "Private Number", "search_phone_number_liang_nxx_request", null,
                    0L);
            PurchaseNumberHelper.recordPurchaseNumber("search_number_xxx_request");
            Jucore.getInstance().getBriveToInst().RequestNXXList(0, 1, 1, Integer.parseInt(areaCode));
        } catch (Exception e) {
            e.printStackTrace();
            CMTracer.error("PrivateSelectLiangNumberActivity", e.getMessage());
            dismissDialog();
        }
    }

    /**
     * Fallback used by the number list reply: it requests the prefix list again for the first
     * three digits of the current text, and sends nothing when fewer than three characters remain.
     */
    public final void searchByPrefix() {
        if (areaCodeEdit == null) return;
        final String areaCode = areaCodeEdit.getText().toString().trim();
        if (!StringHelper.isEmpty(areaCode) && areaCode.length() >= 3) {
            searchNxxList(areaCode.substring(0, 3));
        }
    }

    /**
     * Makes the field focusable again and opens the keyboard 100 ms later on uiHandler.
     */
    public final void refocusSearchField() {
        if (uiHandler != null) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (areaCodeEdit != null) {
                        areaCodeEdit.setFocusable(true);
                        areaCodeEdit.setFocusableInTouchMode(true);
                        showSoftKeyboard();
                    }
                }
            }, 100);
        }
    }

    public final void showSoftKeyboard() {
        if (areaCodeEdit != null) {
            areaCodeEdit.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(areaCodeEdit, 0);
        }
    }

    /**
     * Prompt for codes shorter than three digits; its only button is given no click handler of its
     * own.
     */
    public final void showEmptyInputDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.key_tips_title_prettynumber);
        dialog.showMessage(R.string.key_special_number_prompt);
        dialog.setExtraButton(R.string.key_yes, null);
        dialog.show();
    }

    /**
     * Shown by the input filter for each rejected insertion. It cannot be dismissed by tapping
     * outside, and its button reopens the keyboard.
     */
    public final void showNumberErrorDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.disableOutsideCancel();
        dialog.setTitle(R.string.key_error_infomation);
        dialog.showMessage(R.string.key_error_infomation_note);
        dialog.setExtraButton(R.string.key_yes, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refocusSearchField();
            }
        });
        dialog.show();
    }

    /**
     * Passing true shows the search hints and hides the empty state; false does the reverse.
     */
    public final void toggleSearchLayouts(boolean showHints) {
        if (showHints) {
            searchHintLayout.setVisibility(View.VISIBLE);
            emptyStateLayout.setVisibility(View.GONE);
        } else {
            searchHintLayout.setVisibility(View.GONE);
            emptyStateLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs after a successful status check and copies the adapter's selection into
     * selectedCodeBean for the lock reply to use.
     */
    private void onNumberSelected() {
        Analytics.trackEventWithAd("phone_number", "choose_vantity_number_success", "Ad_choose_vantity_number_success");
        selectedCodeBean = numberAdapter.getSelectedCode();
        if (selectedCodeBean != null) {
            lockSelectedNumber(true);
        }
    }

    /**
     * Opens the confirm screen when the trial manager asks for it or a coupon is present,
     * forwarding all of this screen's extras plus the bean. Otherwise it locks the number directly
     * and waits for the LOCK_PRIVATE_NUMBER reply.
     */
    private void lockSelectedNumber(boolean confirmed) {
        if (selectedCodeBean == null) return;
        if (RandomFreeTrialNumberManager.getInstance().shouldShowTrialEntry(confirmed, selectedCodeBean.codeSent)
                || hasCoupon()) {
            Intent intent = new Intent(this, PrivateConfirmPhoneNumberActivity.class);
            intent.putExtras(getIntent());
            intent.putExtra("code_bean", selectedCodeBean);
            startActivityForResult(intent, 1);
        } else {
            showDialog();
            if (selectedCodeBean.codeSent) {
                PurchaseNumberHelper.recordPurchaseNumber("lock_vanity_number_request");
            } else {
                PurchaseNumberHelper.recordPurchaseNumber("lock_phone_number_request");
            }
            PurchaseNumberHelper.recordPurchaseNumber("lock_phone_number_request_all");
            try {
                CommonRestCall.lockNumber(selectedCodeBean.phoneNumber,
                        String.valueOf(selectedCodeBean.countryCode),
                        String.valueOf(selectedCodeBean.providerId), false);
            } catch (Exception e) {
                e.printStackTrace();
                CMTracer.error("PrivateSelectLiangNumberActivity", e.getMessage());
                dismissDialog();
            }
            showErrorDialog();
        }
    }

    /**
     * Passes the number in formatted and raw form along with the bean, which by this point carries
     * codeToken and codeVerified.
     */
    private void startPackageSelection() {
        if (selectedCodeBean == null) return;
        final Intent intent = new Intent(this, PrivateSelectPackageActivity.class);
        intent.putExtra("phone_number_format", selectedCodeBean.formatNationalNumber());
        intent.putExtra("phone_number", selectedCodeBean.phoneNumber);
        intent.putExtra("code_bean", selectedCodeBean);
        startActivity(intent);
    }

    /**
     * True when the coupon extra is non-empty. handleBackClick applies the same test when choosing
     * its exit path.
     */
    public final boolean hasCoupon() {
        return !StringHelper.isEmpty(getIntent().getStringExtra("coupon"));
    }
}
