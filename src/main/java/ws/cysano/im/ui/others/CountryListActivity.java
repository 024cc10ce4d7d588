/*
 * Shows a searchable list of countries and hands the chosen one back to the calling screen as a
 * "country" result extra. On creation the country list is parsed from a raw resource and sorted,
 * and the row matching the caller's country (or its phone code) is preselected. Each edit of the
 * search box runs a background filter whose result replaces the adapter's list. A tap finishes at
 * once only for certain callers; otherwise the back key or the search button returns the adapter's
 * current selection.
 */
package ws.cysano.im.ui.others;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;

import adapters.CountryCodeAdapter;

import app.data.Country;
import resources.LayoutIds;
import resources.RawIds;
import app.resources.ResourceIds;
import resources.StringIds;
import app.util.CountryParser;
import app.util.StringHelper;

import ws.cysano.im.ui.login_registe.SetupActivity;
import ws.cysano.im.ui.user.MyProfileEditActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class CountryListActivity extends BaseActivity implements View.OnClickListener {
    public EditText searchEdit = null;
    public ListView countryListView = null;
    /**
     * Full parsed and sorted list. The adapter is given filtered lists, while this one stays
     * complete and is what every search scans.
     */
    public List<Country> countries = null;
    public ImageView clearButton = null;
    public CountryCodeAdapter countryAdapter = null;
    /**
     * Country code of the current locale. The value "CN" switches both sorting and searching from
     * the English name to the sort key and Chinese name.
     */
    public String localeCountry = null;
    /**
     * Read from the "tag" extra. It decides whether a row tap finishes immediately and which class
     * the returned intent names.
     */
    public String callerTag = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back goes through submitSelection, so leaving by back also returns the currently
        // selected country.
        addBackCallback(this::submitSelection);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.countryList);

        setTitleText(getString(StringIds.country));

        // Views must be bound first, because initFromIntent attaches the adapter to
        // countryListView.
        bindViews();
        initFromIntent();
    }

    private void bindViews() {
        searchEdit = (EditText) findViewById(ResourceIds.searchEdit);
        searchEdit.addTextChangedListener(searchTextWatcher);

        countryListView = (ListView) findViewById(ResourceIds.countryListView);
        countryListView.setOnItemClickListener(itemClickListener);

        clearButton = (ImageView) findViewById(ResourceIds.clearButton);
        clearButton.setOnClickListener(this);
        findViewById(ResourceIds.searchButton).setOnClickListener(this);
    }

    public TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String key = s.toString();
            // The clear button is shown only while there is text to clear.
            if (StringHelper.isEmpty(key)) {
                clearButton.setVisibility(View.GONE);
            } else {
                clearButton.setVisibility(View.VISIBLE);
            }

            // Every text change starts a fresh task. Filtering runs in doInBackground and the
            // adapter is updated in onPostExecute on the UI thread.
            SearchCountriesTask task = new SearchCountriesTask();
            task.execute(key);
        }
    };

    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            countryAdapter.selectItem(position, view);
            // return the selected country to the caller
            String caller = callerTag;
            // Only these four callers get an immediate result from a tap. For any other caller the
            // tap just marks the row, and the result is sent later by submitSelection.
            if (SetupActivity.TAG.equals(caller)
                    || "CallingRatesActivity".equals(caller)
                    || "PrivateDialActivity".equals(caller)
                    || "PrivateTransferActivity".equals(caller)) {
                // The position indexes the adapter's current list, which may be a filtered one, so
                // it matches the row shown rather than the full list.
                Country country = (Country) countryAdapter.countries.get(position);
                if (country != null) {
                    Intent intent = new Intent();
                    intent.setClass(CountryListActivity.this, SetupActivity.class);
                    intent.putExtra("country", country);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
    };

    @Override
    public void onClick(View view) {
        int resId = view.getId();
        if (resId == ResourceIds.searchButton) {
            submitSelection();
        } else if (resId == ResourceIds.clearButton) {
            // Clearing the text fires the watcher with an empty key, which hides this button and
            // restores the full list.
            searchEdit.setText(null);
        }
    }

    private void submitSelection() {
        hideKeyboard(this, searchEdit);

        Intent intent = new Intent();
        // For callers other than these two the intent names no class but still carries the
        // selected country.
        if (callerTag.equals(SetupActivity.TAG)) {
            intent.setClass(CountryListActivity.this, SetupActivity.class);
        } else if (callerTag.equals("MyProfileEditActivity")) {
            intent.setClass(CountryListActivity.this, MyProfileEditActivity.class);
        }

        intent.putExtra("country", countryAdapter.selectedCountry);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The keyboard is hidden only when the input method is active and a field was given, since the
     * field's window token is needed.
     */
    public static void hideKeyboard(Activity context, EditText passwordEdit) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive() && passwordEdit != null) {
            imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void initFromIntent() {
        Intent intent = getIntent();
        int selection = 0;
        Country country = null;
        if (intent != null) {
            // callerTag stays null when no intent is present.
            callerTag = intent.getStringExtra("tag");
            country = (Country) intent.getSerializableExtra("country");
        }

        // Phone code 1 is the fallback when neither a country object nor a "countryCode" extra is
        // supplied.
        int code = 1;
        if (country == null) {
            code = intent.getIntExtra("countryCode", 1);
        }

        // Must be set before sortCountries, whose comparator reads it.
        localeCountry = getResources().getConfiguration().locale.getCountry();

        // sort countries by sort key in China, otherwise by English name
        sortCountries();

        // The loops do not break, so if several entries match, the last one wins. If none match,
        // selection stays 0 and the first row is preselected.
        if (country != null) {
            for (int i = 0; i < countries.size(); i++) {
                Country item = countries.get(i);
                if (item.englishName.equals(country.englishName)) {
                    selection = i;
                }
            }
        } else {
            for (int i = 0; i < countries.size(); i++) {
                Country val = countries.get(i);
                if (val.phoneCode.equals(String.valueOf(code))) {
                    selection = i;
                }
            }
        }

        // The adapter is created only for a non-empty list, so the search task and the tap handler
        // rely on it existing.
        if (countries != null && countries.size() > 0) {
            countryAdapter = new CountryCodeAdapter(countries, localeCountry, this);
            countryListView.setAdapter(countryAdapter);
            countryListView.setOnItemClickListener(itemClickListener);
            countryListView.setSelectionFromTop(selection, 0);
            // getChildAt takes an index among the visible rows, so the first visible position is
            // subtracted from the list position.
            View countryView = countryListView.getChildAt(selection - countryListView.getFirstVisiblePosition());
            countryAdapter.selectItem(selection, countryView);
        }
    }

    public final void sortCountries() {
        // Reparses the raw resource on each call, replacing countries with a fresh list.
        countries = CountryParser.parseXml(getResources().openRawResource(RawIds.countries));
        Collections.sort(countries, new Comparator<Country>() {
            public int compareCountries(Country left, Country right) {
                String leftKey;
                String rightKey;
                if (localeCountry.equals("CN")) {
                    leftKey = left.sortKey;
                    rightKey = right.sortKey;
                } else {
                    // Spaces are removed before a case-insensitive comparison. For example "Ab Z"
                    // becomes "AbZ" and sorts after "Abc", because 'z' > 'c'; with the space kept
                    // it would sort first.
                    leftKey = left.englishName.replace(" ", "");
                    rightKey = right.englishName.replace(" ", "");
                }
                return leftKey.compareToIgnoreCase(rightKey);
            }

            @Override
            public int compare(Country left, Country right) {
                return compareCountries(left, right);
            }
        });
    }

    public class SearchCountriesTask extends AsyncTask<String, Void, List<Country>> {
        @Override
        public List<Country> doInBackground(String... params) {
            return search(params);
        }

        @Override
        public void onPostExecute(List<Country> result) {
            showResults(result);
        }

        public List<Country> search(String... params) {
            // The key is uppercased once and compared against uppercased names below.
            String key = params[0].toUpperCase();
            List<Country> result = new ArrayList<>();
            if (StringHelper.isEmpty(key)) {
                // An empty key returns the full list object itself, so clearing the search shows
                // every country again.
                return countries;
            }

            if (localeCountry.equals("CN")) {
                for (Country c : countries) {
                    boolean matched = false;

                    String sortKey = c.sortKey.replace(" ", "");
                    if (sortKey.contains(key) || c.chineseName.contains(key)) {
                        matched = true;
                    } else {
                        // Initials match: each key character must equal the first letter of the
                        // sort key's space-separated tokens, in order. For example, key "AC"
                        // matches sort key "AB CD EF" because the tokens start A, C, E.
                        StringTokenizer st = new StringTokenizer(c.sortKey, " ", false);
                        int count = st.countTokens();
                        String[] tokens = new String[count];

                        int i = 0;
                        while (st.hasMoreTokens()) {
                            tokens[i] = st.nextToken();
                            i++;
                        }

                        // With fewer tokens than key characters no initials match is possible, and
                        // this check also keeps tokens[j] in range.
                        if (count >= key.length()) {
                            matched = true;
                            for (int j = 0; j < key.length(); j++) {
                                if (key.charAt(j) != tokens[j].charAt(0)) {
                                    matched = false;
                                    break;
                                }
                            }
                        }
                    }

                    if (matched) {
                        result.add(c);
                    }
                }
            } else {
                for (Country c : countries) {
                    boolean matched = false;
                    String englishName = c.englishName.toUpperCase();
                    String phoneCode = c.phoneCode;
                    // Outside the CN locale, a country matches if its uppercased English name
                    // contains the key, or if it has a phone code containing the key. For example,
                    // the key "44" finds countries by dialing code.
                    if (englishName.contains(key) || (!StringHelper.isEmpty(phoneCode)
                            && phoneCode.contains(key))) {
                        matched = true;
                    }
                    if (matched) {
                        result.add(c);
                    }
                }
            }
            return result;
        }

        public void showResults(List<Country> searchedCountries) {
            // Replacing the adapter's list changes what row positions mean for the item click
            // handler.
            countryAdapter.countries = searchedCountries;
            countryAdapter.notifyDataSetChanged();
        }
    }

}
