/*
 * Searches the static list built by ChooseAllContactsActivity as the user types. Each edit cancels
 * the previous SearchTask and starts a new one, or swaps in an empty adapter when the text becomes
 * empty. A task runs filterFriends and then ContactFilterUtil.filterContacts into one result list
 * off the main thread, so friend matches come first. It then sets the adapter's keyword, items and
 * counts on the main thread. The screen closes at once when the session has no current user.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.chat.list.ChooseContactsAdapter;

import app.chat.support.ContactFilterUtil;

import app.circle.FriendList;

import app.core2.AppSession;

import app.profile.MediaRecord;

import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;

import app.util.StringHelper;
import app.util.TextUtil;

import java.util.ArrayList;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * search contacts
 */
public class ChooseAllContactsActivitySearchActivity extends BaseActivity implements View.OnClickListener {

    /**
     * After loadAllItems this is the same list object as ChooseAllContactsActivity.listItems, so a
     * rebuild on that screen changes what later searches see.
     */
    public ArrayList allItems = null;// 最原始的数据
    public String searchKeyword = "";// 搜索的关键字

    public TextView cancelButton;
    public EditText searchEditText;
    public ImageView clearButton;
    public ListView resultsListView;
    public ChooseContactsAdapter adapter;
    public MediaRecord sessionInfo;
    public AppSession contactManager;
    public int userId;
    /**
     * The most recently started task; the next edit cancels it.
     */
    private SearchTask searchTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.chooseAllContactsSearch);
        applyStatusBar(findViewById(ResourceIds2.searchLayout), Color.rgb(48, 149, 252), false);
        contactManager = AppSession.getOrCreateInstance(this);
        sessionInfo = contactManager.getCurrentUser();
        userId = contactManager.getCurrentUserId();
        // Finishing before bindViews means no text listener is attached and no search can start.
        if (sessionInfo == null) {
            this.finish();
            return;
        }
        bindViews();
        loadAllItems();
    }

    /**
     * bindViews
     */
    private void bindViews() {
        resultsListView = (ListView) findViewById(ResourceIds2.searchResultsList);
        cancelButton = (TextView) findViewById(ResourceIds2.searchCancelButton);
        cancelButton.setOnClickListener(this);
        searchEditText = (EditText) findViewById(ResourceIds2.searchEditText);
        searchEditText.addTextChangedListener(textWatcher);
        clearButton = (ImageView) findViewById(ResourceIds2.searchClearButton);
        clearButton.setOnClickListener(this);
    }

    /**
     * loadAllItems
     */
    @SuppressWarnings("unchecked")
    private void loadAllItems() {
        allItems = ChooseAllContactsActivity.getListItems();
        initEmptyAdapter();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == ResourceIds2.searchCancelButton) {
            finish();
        } else if (id == ResourceIds2.searchClearButton) {
            if (searchEditText != null) {
                searchEditText.setText("");
            }
        }
    }

    /**
     * Shows an empty result list with highlighting enabled.
     */
    private void initEmptyAdapter() {
        ArrayList emptyArrayList = new ArrayList();

        // All counts are 0 because the list is empty.
        adapter = new ChooseContactsAdapter(this, emptyArrayList, 0, 0, 0, userId);
        resultsListView.setAdapter(adapter);
        adapter.setHighlightEnabled(true);

    }

    /**
     * Searching task
     */
    public class SearchTask extends AsyncTask {
        /**
         * fuzzyCount is the count returned by filterContacts and nameCount the number of friends
         * matched. searchedKeyword keeps this task's own term, so showResults highlights it even
         * after searchKeyword has moved on.
         */
        public int fuzzyCount = 0;
        public int nameCount = 0;
        public String searchedKeyword = "";

        @Override
        public Object doInBackground(Object... arg) {
            return search((String[]) arg);
        }

        public ArrayList search(String... keyword) {
            ArrayList result = new ArrayList();
            // A null or empty keyword yields an empty list with both counts left at 0.
            if (keyword[0] != null && !keyword[0].equals("")) {
                searchedKeyword = keyword[0];
                nameCount = filterFriends(result, keyword[0]);
                fuzzyCount = ContactFilterUtil.filterContacts(result, keyword[0],
                        allItems);
            }
            return result;
        }

        @Override
        public void onPostExecute(Object result) {
            // AsyncTask skips onPostExecute for a task that was cancelled, so a stale task's
            // results never reach the adapter.
            showResults((ArrayList) result);
        }

        /**
         * showResults
         *
         * @param results
         */
        public void showResults(ArrayList results) {
            // Highlights with the keyword this task searched.
            adapter.setKeyword(searchedKeyword);
            adapter.updateItems(results, nameCount, fuzzyCount, 0);
        }

    }


    /**
     * Post searching
     */
    public TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // get the input.
            searchKeyword = s.toString();
            if (searchTask != null) {
                // cancel(false) does not interrupt a search already running; it only stops that
                // task's results from being shown.
                searchTask.cancel(false);
            }
            if (StringHelper.isEmpty(searchKeyword)) {
                // Replaces the adapter with a new empty one instead of clearing the current one.
                initEmptyAdapter();
                return;
            }
            // A new task starts on every edit after the earlier one is cancelled.
            searchTask = new SearchTask();
            searchTask.execute(new String[]{searchKeyword});
        }
    };

    /**
     * filter the friends in the contact list.
     *
     * @param results
     * @param keyword
     */
    public final int filterFriends(ArrayList results, String keyword) {
        FriendList friendList = new FriendList();
        // The keyword is uppercased before matching; an empty keyword returns 0 with nothing
        // added.
        keyword = keyword.toUpperCase();
        if (keyword == null || keyword.equals("")) {
            return 0;
        }

        FriendList friendListNotMatched = new FriendList();// list not matched
        //1) filter by contacts display name.
        for (Object item : allItems) {
            ChooseAllContactsActivity.ListItem i = (ChooseAllContactsActivity.ListItem) item;
            if (i == null || 1 != i.type || i.friend == null) {
                continue;
            }

            // A missing sortKey is filled from decodeText of the name and written back into the
            // shared Friend object, so later searches reuse it.
            if (StringHelper.isEmpty(i.friend.sortKey)) {
                i.friend.sortKey = TextUtil.decodeText(i.friend.getName());
            }
            // Both the sortKey and the name are tested with the uppercased keyword; the name is
            // compared as is, so its lowercase letters cannot match.
            if (i.friend.sortKey.contains(keyword) || i.friend.getName().contains(keyword)) {
                friendList.addIfAbsent(i.friend);
            } else {
                friendListNotMatched.addIfAbsent(i.friend);
            } // else
        }

        //2) match by the initials of the sort key
        for (Friend f : (Iterable<Friend>) friendListNotMatched) {

            // Initials match from the first word on. For example, sortKey "ZHANG SAN FENG" splits
            // into 3 words, and keyword "ZS" matches because 'Z' and 'S' equal the first letters
            // of words 0 and 1. Keyword "ZSFX" is skipped because it is longer than the 3 words.
            String[] words = f.sortKey.split(" ");
            if (words.length < keyword.length()) {
                continue;
            }

            int i = 0;
            while (i < keyword.length()) {
                // An empty word, as produced by two spaces in a row, ends the match.
                if (words[i].length() == 0 || keyword.charAt(i) != words[i].charAt(0)) {
                    break;
                }
                ++i;
            }
            if (i == keyword.length()) {
                friendList.addIfAbsent(f);
                continue;
            }
        }
        // Matched friends go into results in the order they were matched, as type 1 items; the
        // return value is their number.
        for (Friend f : (Iterable<Friend>) friendList) {
            if (f == null) {
                continue;
            }
            ChooseAllContactsActivity.ListItem li = new ChooseAllContactsActivity.ListItem();
            li.friend = f;
            li.type = 1;
            results.add(li);
        }
        return friendList.size();
    }
}
