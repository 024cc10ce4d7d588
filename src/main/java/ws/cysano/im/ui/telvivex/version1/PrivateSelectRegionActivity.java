/*
 * Lets the user pick a region for a private number, first from a browse list and then from server
 * search results. The list holds a recommendation header, the codes for the current state and then
 * all codes. Typed letters filter that list locally through CountryCodeDatabase. Typed digits show
 * a search button that sends a number request through the Jucore BriveTo instance. Replies arrive
 * as broadcasts on resultReceiver, which fills the adapter with results or, after a status check,
 * opens the confirm screen. onCreate must call initViews before initFields and
 * registerConnectivityReceiver, because both of those use the found views.
 */
package ws.cysano.im.ui.telvivex.version1;

import android.Manifest;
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
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.db2.CallPlanDao;
import app.db2.CountryCodeDatabase;
import app.db2.UsAreaCodeDb;

import app.analytics.PurchaseNumberHelper;

import telvivex.adapter.PrivateRegionAdapter;
import telvivex.adapter.PrivateRegionAdapter.RegionItem;

import app.core2.AppSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import app.permission.PermissionManager;

import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.PhoneUtils;
import app.util.StringHelper;

import app.dialog2.MessageDialog;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneInfoCanApply;
import ws.cysano.im.JucoreAdp.BriveTo.IBriveToInstance;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;

import resources.Ids;
import resources.Layouts;
import resources.Strings;

/**
 * The activity is its own click, item-click and editor-action listener; initViews, onCreate and
 * registerConnectivityReceiver attach it to the back button, the clear and search buttons, the
 * list and the search field.
 */
public class PrivateSelectRegionActivity extends BasePrivateActivity implements View.OnClickListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener, AbsListView.OnScrollListener {
    private static final String TAG = "PrivateSelectRegionActivity";

    public ListView areaListView;

    public EditText searchInput;
    public ImageView clearButton;
    public Button searchButton;

    public PrivateRegionAdapter regionAdapter;
    /**
     * Read and reset by searchWatcher, so the first text change after a get-order reply skips the
     * normal handling; that handling only re-shows the search button for numeric text.
     */
    public boolean isSearching;
    public TextView emptyView;
    /**
     * Filled from the broadcast extra "freechance" and copied into the codeType of every result
     * row, so a reply with freechance 2 gives each row codeType 2.
     */
    public int freeChances = 0;
    /**
     * primaryList holds the current state's codes and secondaryList holds all codes; displayList
     * is rebuilt from both by buildDisplayList, and the adapter also receives both sizes.
     */
    public ArrayList primaryList;
    public ArrayList secondaryList;
    public ArrayList displayList;
    /**
     * Set by handleRegionSelected and passed to PrivateConfirmActivity as "code_bean".
     */
    public CodeBean selectedCode;
    /**
     * The first three digits of the last numeric search, e.g. 212 for the input "2125551234".
     */
    public int areaCode;
    /**
     * Set before each search request: false when the area code is Canadian, true otherwise.
     */
    public boolean useFallbackRequest = true;
    /**
     * Created when the activity is built on the main thread, so runnables posted here run on the
     * UI thread.
     */
    public Handler uiHandler = new Handler();

    public BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Returns early unless isDialogEnabled() is true, so replies that arrive in the other
            // state are dropped.
            if (!isDialogEnabled()) return;

            int command = intent.getIntExtra("command_tag", 0);
            // Only replies tagged 26 are handled; 26 is the same value passed as the second
            // argument to RequestTelviVex and CheckNumberStatus below.
            if (26 != command) return;

            String act = intent.getAction();

            if ("ws.cysano.im.model.constant.GET_ORDER_PRIVATE_NUMBER".equals(act)) {
                isSearching = false;
                boolean result = intent.getBooleanExtra("result", false);
                if (result) {
                    // Uses the list held in AppSession, not a copy: the worker thread below
                    // removes entries from it in place. If the list is null or empty, no rows are
                    // added and only the dialog is dismissed.
                    final List<CodeBean> rsps = AppSession.getInstance().sortedList;
                    if (null != rsps && !rsps.isEmpty()) {
                        // The filtering runs on a worker thread, and the rows are then posted back
                        // through uiHandler, because the adapter and views may only be touched on
                        // the UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // update the free chances from backend
                                freeChances = intent.getIntExtra("freechance", 0);
                                // strip the excluded numbers from the result
                                List<String> tobestriped = CallPlanDao.getMyPhoneNumbers();
                                // Walks backwards so that removing index i does not shift the
                                // items still to be checked; with three items, removing index 2
                                // leaves indexes 1 and 0 unchanged.
                                for (int i = rsps.size() - 1; i >= 0; --i) {
                                    CodeBean item = rsps.get(i);
                                    if (tobestriped.contains(item.phoneNumber)) {
                                        rsps.remove(i);
                                    }
                                }

                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // display the result into the list, without recommendation
                                        ArrayList<RegionItem> codes = new ArrayList<RegionItem>();
                                        for (CodeBean bi : rsps) {
                                            // The server's free-chance count replaces each item's
                                            // codeType before the row is built.
                                            bi.codeType = freeChances; // override it with free chance
                                            bi.cityName = PhoneUtils.capitalizeWords(bi.cityName);
                                            RegionItem ri = new RegionItem();
                                            ri.code = bi;
                                            codes.add(ri);
                                        }
                                        regionAdapter.setSearchResults(codes, true);
                                        // The search button is hidden once the server rows are
                                        // shown.
                                        searchButton.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }).start();
                    }
                } else {
                    // On failure the adapter is given an empty result set, and the empty view then
                    // shows the trimmed keyword in the no-result message.
                    searchButton.setVisibility(View.GONE);
                    regionAdapter.setSearchResults(new ArrayList<RegionItem>(), true);
                    if (regionAdapter.isEmpty()) {
                        emptyView.setVisibility(View.VISIBLE);
                        if (null != searchInput) {
                            String key = searchInput.getText().toString().trim();
                            emptyView.setText(getString(Strings.no_search_result, key));
                        }
                    }
                    // A missing errCode defaults to -1, so it shows the network message just as -1
                    // and -2 do; 0 shows no toast, and any other code shows the generic search
                    // error.
                    int errorCode = intent.getIntExtra("errCode", -1);
                    switch (errorCode) {
                        case -2:
                        case -1:
                            Toast.makeText(context, Strings.err_network_disconnected, Toast.LENGTH_LONG).show();
                            break;
                        case 0:// loadSuccess
                            break;
                        default:
                            Toast.makeText(context, Strings.err_search_private_num, Toast.LENGTH_LONG).show();
                            break;
                    }
                }
                // Runs for both the success and failure paths, right after the worker thread is
                // started, so the dialog may close before the filtered rows appear.
                dismissDialog();
            } else if ("ws.cysano.im.model.constant.CHECK_PRIVATE_NUMBER".equals(act)) {
                // check the region service
                dismissDialog();
                // A successful status check goes straight to the confirm page; a failure is
                // reported with the same error-code mapping as the search reply.
                boolean result = intent.getBooleanExtra("result", false);
                if (result) {
                    openConfirmPage();
                    return;
                }

                int errorCode = intent.getIntExtra("errCode", -1);
                switch (errorCode) {
                    case -2:
                    case -1:
                        Toast.makeText(context, Strings.err_network_disconnected, Toast.LENGTH_LONG).show();
                        break;
                    case 0:// loadSuccess
                        break;
                    default:
                        Toast.makeText(context, Strings.err_search_private_num, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    };

    /**
     * Called only on a successful check reply. handleRegionSelected sends that check only for
     * codes whose country is not "CA", so this path adds isUsPhone. It forwards this activity's
     * own extras along with the selected code.
     */
    private void openConfirmPage() {
        PurchaseNumberHelper.recordPurchaseNumber("select_num_in_region");
        Intent intent = new Intent(this, PrivateConfirmActivity.class);
        intent.putExtras(getIntent());
        intent.putExtra("isUsPhone", true);
        intent.putExtra("code_bean", selectedCode);
        startActivity(intent);
    }

    /**
     * Restores browse mode after a search by rebuilding displayList and handing it back to the
     * adapter; it does nothing before initFields has created the adapter.
     */
    private void refreshList() {
        if (regionAdapter != null) {
            buildDisplayList();
            regionAdapter.setRegions(displayList, primaryList.size(), secondaryList.size());
        }
    }

    /**
     * Must run first in onCreate: initFields and registerConnectivityReceiver dereference the
     * views found here.
     */
    private void initViews() {
        areaListView = (ListView) findViewById(Ids.areaList);
        searchInput = (EditText) findViewById(Ids.keywordsInput);
        clearButton = (ImageView) findViewById(Ids.clearButton);
        clearButton.setOnClickListener(this);
        searchButton = (Button) findViewById(Ids.searchButton);
        searchButton.setOnClickListener(this);
        emptyView = (TextView) findViewById(Ids.emptyview);
    }

    /**
     * Waits 100 ms before making the field focusable again and opening the keyboard; it is used
     * from the OK button of the retry dialog.
     */
    private void focusSearchInputDelayed() {
        if (null != uiHandler) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (null != searchInput) {
                        searchInput.setFocusable(true);
                        searchInput.setFocusableInTouchMode(true);
                        showSoftKeyboard();
                    }
                }
            }, 100L);
        }
    }

    /**
     * The filter runs before each edit is applied. Returning null keeps the incoming text, ""
     * drops it, and any other text replaces it. When the field already starts with an ASCII
     * letter, incoming digits or symbols trigger the retry dialog and are stripped. When the field
     * is empty, the first incoming character must be alphanumeric or a space.
     */
    private void installInputFilter() {
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (null == searchInput) return null;

                String sInput = searchInput.getText().toString().trim();
                if (sInput.length() >= 1) {
                    // An empty destination accepts the input unchanged, even when the trimmed
                    // field text is not empty.
                    if (null != dest && 0 == dest.length()) return null;
                    char left = sInput.charAt(0);
                    if (PhoneUtils.isAsciiLetter(left)) {
                        String key = source.toString();
                        if (!StringHelper.isEmpty(key) && PhoneUtils.hasDigitOrSymbol(key)) {
                            buildFocusRetryDialog();
                            if (source instanceof SpannableStringBuilder) {
                                SpannableStringBuilder sb = (SpannableStringBuilder) source;
                                // Deletes the non-letters from the builder in place, going
                                // backwards so the indexes stay valid; "a1b" becomes "ab" and the
                                // edited builder is returned.
                                for (int i = end - 1; i >= start; i--) {
                                    char c = source.charAt(i);
                                    if (!Character.isLetter(c)) {
                                        sb.delete(i, i + 1);
                                    }
                                }
                                return source;
                            } else {
                                // A single typed character that is not in a builder is simply
                                // rejected, e.g. typing "5" after "ab".
                                if (end - start == 1) { // normal input
                                    return "";
                                } else {
                                    // copied and paste the string
                                    if (source instanceof SpannableString) {
                                        CMTracer.info(TAG, "SpannableString end - start > 1");
                                        SpannableString spannable = (SpannableString) source;
                                        int markPos = -1;
                                        // Finds where the trailing run of non-letters starts. For
                                        // the pasted "xyz12" with start 0, index 4 sets markPos to
                                        // 4, index 3 sets it to 3, and "z" stops the scan, so
                                        // "xyz" is kept. For "1ab" the last character is a letter,
                                        // markPos stays -1, and the whole paste is dropped.
                                        for (int i = end - 1; i >= start; i--) {
                                            char c = source.charAt(i);
                                            if (!Character.isLetter(c)) {
                                                markPos = i;
                                            } else {
                                                break; // find the letter so break
                                            }
                                        }
                                        if (-1 != markPos) {
                                            return spannable.subSequence(0, markPos);
                                        }
                                    }
                                    return "";
                                }
                            }
                        }
                    }
                } else {
                    // sInput is empty
                    if (null != source && source.length() > 0) {
                        // For an empty field, e.g. a leading "#" is refused with the dialog, while
                        // "a" or "2" passes.
                        if (!PhoneUtils.isAlnumOrSpace(source.charAt(0))) {
                            buildFocusRetryDialog();
                            return "";
                        }
                    }
                }
                return null;
            }
        };

        searchInput.setFilters(new InputFilter[]{filter});
    }

    /**
     * Shown when a numeric search has fewer than three digits.
     */
    private void showInvalidAreaDialog() {
        MessageDialog builder = new MessageDialog(this);
        builder.setTitle(Strings.invalid_area_code);
        builder.showMessage(Strings.invalid_area_code_details);
        builder.setConfirmButton(Strings.ok, null);
        builder.show();
    }

    /**
     * Shown whenever the input filter refuses characters; its OK button puts the focus and
     * keyboard back after the short delay.
     */
    private void buildFocusRetryDialog() {
        MessageDialog builder = new MessageDialog(this);
        builder.alignMessageLeft();
        builder.setTitle(Strings.keyboard_invisible);
        StringBuilder sb = new StringBuilder();
        sb.append(getString(Strings.to_clear_legacy_entry));
        sb.append("\n");
        sb.append(getString(Strings.to_clear_legacy_entry_text));
        builder.showMessageText(sb.toString());
        builder.setConfirmButton(Strings.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                focusSearchInputDelayed();
            }
        });
        builder.show();
    }

    private void showSoftKeyboard() {
        if (null != searchInput) {
            // Focus is requested first because the input method only opens for the view that holds
            // focus.
            searchInput.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchInput, 0);
        }
    }

    /**
     * Needs emptyView and areaListView from initViews; the adapter receives the empty view and is
     * given the browse list before it is attached to the list view.
     */
    private void initFields() {
        primaryList = CountryCodeDatabase.getInstance().getCodesForCurrentState();
        secondaryList = CountryCodeDatabase.getInstance().getAllCodes();
        buildDisplayList();
        regionAdapter = new PrivateRegionAdapter(this);
        regionAdapter.setEmptyView(emptyView);
        regionAdapter.setRegions(displayList, primaryList.size(), secondaryList.size());
        areaListView.setAdapter(regionAdapter);
    }

    // add the recommendation line first, then both code lists
    public final void buildDisplayList() {
        // The header row has type TYPE_RECOMMEND and no code; onItemClick maps it to area code
        // "0". With 4 state codes and 300 codes in all, the list has 305 rows.
        RegionItem ri = new RegionItem();
        ri.type = RegionItem.TYPE_RECOMMEND;
        displayList = new ArrayList<RegionItem>();
        displayList.add(ri); // the header message
        displayList.addAll(primaryList);
        displayList.addAll(secondaryList);
    }

    /**
     * Wires the list and search field listeners and the input filter, and registers resultReceiver
     * for both reply actions; onDestroy unregisters the receiver.
     */
    private void registerConnectivityReceiver() {
        areaListView.setOnItemClickListener(this);
        searchInput.addTextChangedListener(searchWatcher);
        searchInput.setOnEditorActionListener(this);
        // Returns false so the field's normal touch handling, such as placing the cursor, still
        // runs after focusability is restored.
        searchInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                searchInput.setFocusable(true);
                searchInput.setFocusableInTouchMode(true);
                return false;
            }
        });
        installInputFilter();

        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.GET_ORDER_PRIVATE_NUMBER");
        filter.addAction("ws.cysano.im.model.constant.CHECK_PRIVATE_NUMBER");
        PhoneUtils.registerExportedReceiver(this, resultReceiver, filter);

    }

    public TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // called after the input char
            String rawInput = editable.toString().trim();

            // One-shot skip: the flag is cleared here, so the next change goes through the full
            // handling.
            if (isSearching) {
                isSearching = false;
                if (PhoneUtils.isNumeric(editable.toString().trim())) {
                    searchButton.setVisibility(View.VISIBLE);
                }
                return;
            }

            // keep only the first three characters when the input starts with a numeric area code
            if (null != searchInput) {
                CharSequence edtSequence = searchInput.getText();
                // When the field holds more than three characters and the first three are digits,
                // only those three are kept, e.g. "2125" becomes "212". The cursor is clamped to
                // the new length, and setText fires this watcher again with the short text.
                if (edtSequence.length() > 3) {
                    if (!StringHelper.isEmpty(rawInput)) {
                        if (3 <= rawInput.length() && PhoneUtils.isNumeric(rawInput.substring(0, 3))) {
                            int index = Selection.getSelectionEnd(edtSequence);
                            String leftContent = edtSequence.toString().substring(0, 3);
                            searchInput.setText(leftContent);
                            Editable etext = searchInput.getText();
                            if (index > etext.length()) index = etext.length();
                            Selection.setSelection(etext, index);
                            return;
                        }
                    }
                }
            }

            // Both buttons are hidden first; each branch below then shows only the ones that fit
            // the input.
            clearButton.setVisibility(View.GONE);
            searchButton.setVisibility(View.GONE);
            // Clearing the field while server results are shown keeps those results on screen.
            if (StringHelper.isEmpty(rawInput) && regionAdapter.isSearching() && !regionAdapter.isEmpty()) return;
            if (PhoneUtils.isNumeric(editable.toString().trim())) { // 拨打
                searchButton.setVisibility(View.VISIBLE);
                clearButton.setVisibility(View.VISIBLE);
            } else { // 拼音
                if (!StringHelper.isEmpty(rawInput)) {
                    if (rawInput.length() > 1) {
                        char start = rawInput.charAt(0);
                        String tailStr = rawInput.substring(1);
                        // A letter followed only by digits, such as "a12", hides the search button
                        // and skips the local lookup, so the list keeps its previous rows.
                        if (PhoneUtils.isAsciiLetter(start) && PhoneUtils.isAllDigits(tailStr)) {
                            searchButton.setVisibility(View.GONE);
                            return;
                        }
                    }
                }
                if (!StringHelper.isEmpty(rawInput)) {
                    clearButton.setVisibility(View.VISIBLE);
                }
                // The local lookup gets the trimmed text in lower case, so "New" and "new" give
                // the same rows.
                ArrayList<RegionItem> codes = CountryCodeDatabase.getInstance().findCodeItemsByAreaPrefix(
                        editable.toString().trim().toLowerCase());
                regionAdapter.setSearchResults(codes, false);
                // Empty input with no matches falls back to the full browse list.
                if (regionAdapter.isEmpty() && StringHelper.isEmpty(rawInput)) {
                    refreshList();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.private_regionsearch);
        findViewById(Ids.back).setOnClickListener(this);
        setTitleText(getString(Strings.private_selectaregion));
        initViews();
        initFields();
        registerConnectivityReceiver();

        // Records the analytics event for opening this screen after the views and receiver are set
        // up.
        PurchaseNumberHelper.recordPurchaseNumberDefault("select_area_view");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration done in onCreate through registerConnectivityReceiver.
        unregisterReceiver(resultReceiver);
    }

    @Override
    public void onClick(View v) {
        // Rapid repeated taps are ignored before any button is handled.
        if (ClickGuard.isFastClick()) return;
        int id = v.getId();
        if (id == Ids.back) {
            if (null != regionAdapter) {
                // While search results are shown, the first back press only restores the browse
                // list; the next one finishes. If there is no adapter, nothing happens.
                if (regionAdapter.isSearching()) {
                    refreshList();
                    return;
                }
                finish();
            }
        } else if (id == Ids.clearButton) {
            searchInput.setText("");
            refreshList();
        } else if (id == Ids.searchButton) {
            // The search button reuses the keyboard search action; the cast holds because Button
            // is a TextView.
            onEditorAction((TextView) v, EditorInfo.IME_ACTION_SEARCH, null);
        }
    }

    @Override
    public boolean onEditorAction(final TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            // Before Android 13, when canShowPermissionDialog() returns false, the storage
            // permissions are requested first. If requestPermissions returns false, the search
            // stops here, and onGranted runs this method again later.
            if (!PermissionManager.getInstance().canShowPermissionDialog() && !PermissionManager.isAndroid13OrLater()) {
                String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                boolean granted = requestPermissions("PrivateSelectPhoneNumberActivityOnEditor", "storage", true, permissions, new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted(PermissionManager.PermissionResult result) {
                        onEditorAction(view, EditorInfo.IME_ACTION_SEARCH, null);
                    }

                    @Override
                    public void onDenied(PermissionManager.PermissionResult result, boolean hasDontAskMeAgain) {

                    }
                });
                if (!granted) {
                    return false;
                }
            }
            String input = searchInput.getText().toString().trim();
            if (PhoneUtils.isNumeric(input)) {
                CMTracer.info(TAG, "search area code:" + input);
                // Numeric input under three digits, e.g. "21", shows the invalid-area dialog and
                // sends nothing.
                if (input.length() < 3) {
                    showInvalidAreaDialog();
                    return false;
                }
                // The list is cleared and the progress dialog is shown while the reply is awaited
                // through resultReceiver.
                regionAdapter.clearData();
                showDialog();
                // Longer input is cut to six digits, e.g. "2125551234" becomes "212555", which
                // still fits in an int for the parseInt calls below.
                if (input.length() >= 6) {
                    input = input.substring(0, 6);
                }
                try {
                    areaCode = Integer.parseInt(input.substring(0, 3));
                    boolean isCAN = CountryCodeDatabase.getInstance().isCanadaAreaCode(areaCode);
                    if (isCAN) {
                        useFallbackRequest = false;
                        IBriveToInstance proxy = Jucore.getInstance().getBriveToInst();
                        // Canadian codes use the overload with a boolean last argument; the fourth
                        // argument is the whole trimmed number, and the fifth depends on whether
                        // six digits were entered.
                        proxy.RequestTelviVex(0L, 26,
                                1, Integer.parseInt(input),
                                input.length() >= 6 ? 40823 : -1, true);
                    } else {
                        useFallbackRequest = true;
                        IBriveToInstance proxy = Jucore.getInstance().getBriveToInst();
                        // Other codes also send the nearby area codes that UsAreaCodeDb returns
                        // for the input.
                        Vector accs = UsAreaCodeDb.getInstance().getNearbyCodes(input);
                        proxy.RequestTelviVex(0L, 26,
                                1, Integer.parseInt(input),
                                input.length() >= 6 ? 40823 : -1, accs, 0);
                    }
                } catch (Exception e) {
                    // Any failure while building or sending the request is logged and closes the
                    // progress dialog.
                    e.printStackTrace();
                    CMTracer.error(TAG, e.getMessage());
                    dismissDialog();
                }
                showErrorDialog();
            } else {
                // not a valid number
                PhoneUtils.hideKeyboard(this, view);
            }
        }
        // Every path returns false, so the editor action is not reported as consumed.
        return false;
    }

    /**
     * Handles a tap on a server search row. A row without a code is ignored. Codes whose country
     * is not "CA", including those with no country at all, go through CheckNumberStatus, whose
     * reply reaches the check branch of resultReceiver. "CA" codes open the confirm screen
     * directly, without the isUsPhone flag.
     */
    public final void handleRegionSelected(RegionItem item) {
        selectedCode = item.code;
        if (null == selectedCode) return;
        showDialog();
        String isoName = selectedCode.isoCountryName;
        if (null == isoName || !isoName.equals("CA")) {
            try {
                IBriveToInstance proxy = Jucore.getInstance().getBriveToInst();
                proxy.CheckNumberStatus(0L, 26,
                        selectedCode.countryCode, selectedCode.areaCode,
                        selectedCode.phoneType, selectedCode.phoneNumber);
            } catch (Exception e) {
                e.printStackTrace();
                CMTracer.error(TAG, e.getMessage());
                dismissDialog();
            }
            showErrorDialog();
        } else {
            PurchaseNumberHelper.recordPurchaseNumber("select_num_in_region");
            Intent intent = new Intent(this, PrivateConfirmActivity.class);
            intent.putExtras(getIntent());
            intent.putExtra("code_bean", selectedCode);
            startActivity(intent);
            dismissDialog();
        }

    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // In search mode the tapped row is a phone number; in browse mode it is an area, which
        // opens the number-selection screen.
        if (regionAdapter.isSearching()) {
            RegionItem item = regionAdapter.getItem(position);
            handleRegionSelected(item);
        } else {
            PhoneUtils.hideKeyboard(this, view);
            RegionItem item = regionAdapter.getItem(position);
            PrivatePhoneInfoCanApply bean = item.code;
            Intent intent = new Intent(this, PrivateSelectYourTelviVexActivity.class);
            // The recommendation header has no code, so it sends "0"; any other row sends its own
            // area code, e.g. "415".
            if (RegionItem.TYPE_RECOMMEND == item.type) {
                intent.putExtra("areaCode", String.valueOf(0));
            } else {
                intent.putExtra("areaCode", String.valueOf(bean.areaCode));
            }
            startActivity(intent);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }
}
