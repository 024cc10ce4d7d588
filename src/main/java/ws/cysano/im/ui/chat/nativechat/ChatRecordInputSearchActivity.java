/*
 * Searches the message history of one chat group and opens the chat at a chosen point. onCreate
 * binds the views, then reads the group from the "cg" extra and builds an empty adapter. Each
 * non-empty edit in the search field starts a SearchTask, which queries the message table for that
 * keyword within the group. Results are shown only if the field has not changed since the query
 * began. Clearing the field posts message 1 to the handler, which rebuilds an empty adapter.
 * Tapping a time-range row or a result row starts ChatListViewActivity, passing group fields plus
 * a start time or the matched message id.
 */
package ws.cysano.im.ui.chat.nativechat;

import app.chat.list.ChatGroupAdapter;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.core2.AppSession;

import app.db2.ChatGroupMessageTable;

import app.profile.MediaRecord;

import resources.LayoutIds;
import app.resources.ResourceIds2;

import util.LogTracer;
import app.util.SoftKeyboardUtil;

import app.chat.model.ChatGroupMessageList;

import task.BackgroundTask;

import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.ui.view.BaseActivity;

public class ChatRecordInputSearchActivity extends BaseActivity implements View.OnClickListener {
    public EditText searchInput;
    public ImageView clearButton;
    public TextView cancelButton;
    public ListView resultList;
    public ChatGroupAdapter adapter;
    public AppSession manager;
    public MediaRecord accountInfo;
    public ChatGroup chatGroup;
    /**
     * Latest text of the search field; SearchTask compares its own starting keyword with this to
     * drop results that have gone stale.
     */
    public String searchKeyword;
    public TextView emptyView;

    /**
     * The no-argument Handler uses the looper of the thread that creates the activity, so
     * initAdapter runs on that thread; the same handler is also given to ChatGroupAdapter.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    initAdapter();
                    break;
                default:
                    break;
            }
        }
    };

    public TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            searchKeyword = s.toString();
            // A search starts only once an adapter exists, which initFromIntent guarantees. A new
            // task is started on every edit: typing "a" then "ab" runs two queries, and if the "a"
            // query finishes after the field reads "ab", its result is discarded.
            if (!"".equals(searchKeyword)) {
                if (adapter != null) {
                    new SearchTask().execute(new String[]{searchKeyword});
                    adapter.setSearchMode(true);
                    adapter.setSearchKeyword(searchKeyword);
                    setClearButtonVisible(true);
                }
            } else {
                if (adapter != null) {
                    adapter.setSearchMode(false);
                    // Skips queuing a second rebuild if one is already pending, so several quick
                    // clears produce a single new adapter.
                    if (!handler.hasMessages(1)) {
                        handler.sendEmptyMessage(1);
                    }
                    setClearButtonVisible(false);
                }
                // The empty view is shown on every clear, including when no adapter exists yet.
                emptyView.setVisibility(View.VISIBLE);
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.chat_record_input_search);
        //param status bar
        View topBar = findViewById(ResourceIds2.search_top_bar);
        // Colours the status bar area behind the search top bar with the same blue.
        applyStatusBar(topBar, Color.rgb(48, 149, 252), false);
        //init data and views
        manager = AppSession.getOrCreateInstance(this);
        accountInfo = manager.getCurrentUser();
        // With no current user, the activity closes before any view is bound, because initAdapter
        // reads accountInfo.recordId.
        if (accountInfo == null) {
            finish();
            return;
        }
        // initViews must come first: initFromIntent calls initAdapter, which sets the adapter on
        // resultList.
        initViews();
        initFromIntent();
    }

    private void initFromIntent() {
        // get full info of group
        Intent intent = getIntent();
        // The group read here supplies the id for every query and all the fields passed by the two
        // open methods.
        chatGroup = (ChatGroup) intent.getSerializableExtra("cg");
        initAdapter();
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (view != null) {
                    // The row kind is chosen by the clicked view's id. For a time-range row, the
                    // list position becomes the range type for getTimeRangeStart. For a result
                    // row, the message id is read from the view's cgm_id_tag tag.
                    if (ResourceIds2.time_range_item == view.getId()) {
                        openChatAtTime(position);
                    } else if (ResourceIds2.search_result_item == view.getId()) {
                        long cgmId = (Long) view.getTag(ResourceIds2.cgm_id_tag);
                        openChatWithSearch(cgmId);
                    }
                }
            }
        });
    }

    private void initViews() {
        cancelButton = (TextView) findViewById(ResourceIds2.search_cancel);
        cancelButton.setOnClickListener(this);
        searchInput = (EditText) findViewById(ResourceIds2.search_input);
        searchInput.addTextChangedListener(searchWatcher);
        clearButton = (ImageView) findViewById(ResourceIds2.search_clear);
        clearButton.setOnClickListener(this);
        resultList = (ListView) findViewById(ResourceIds2.search_result_list);
        emptyView = (TextView) findViewById(ResourceIds2.search_empty_view);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceIds2.search_cancel) {
            // The keyboard is hidden before finishing so it does not stay on screen over the
            // previous activity.
            SoftKeyboardUtil.hideKeyboard(ChatRecordInputSearchActivity.this);
            finish();
        } else if (v.getId() == ResourceIds2.search_clear) {
            if (searchInput != null) {
                // Setting empty text fires the watcher's empty branch, which resets the adapter,
                // hides the clear button and shows the empty view.
                searchInput.setText("");
            }
        }
    }

    /**
     * Replaces any existing adapter with one built over empty collections, which also drops the
     * previous adapter's search mode and keyword; compact mode is set on each new one.
     */
    public final void initAdapter() {
        adapter = new ChatGroupAdapter(this, new HashMap<>(), new ChatGroupMessageList(), accountInfo.recordId,
                handler, new ArrayList<>());
        adapter.setCompact(true);
        resultList.setAdapter(adapter);
    }

    public void setClearButtonVisible(boolean isVisible) {
        if (isVisible) {
            clearButton.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the same group extras as openChatAtTime. If groupOwnerId is not numeric, it logs and
     * returns without starting anything. The keyword and the message id are added only when the
     * keyword is non-empty.
     */
    public final void openChatWithSearch(long cgmId) {
        Intent intent = new Intent(this, ChatListViewActivity.class);
        Bundle bundle = new Bundle();
        //1. put group information
        bundle.putInt("chatGroupId", chatGroup.id);
        bundle.putString("groupId", chatGroup.groupId);
        bundle.putBoolean("from", true);
        bundle.putString("groupName", chatGroup.groupName);
        bundle.putInt("groupType", chatGroup.groupType);
        try {
            bundle.putLong("groupOwnerId", Long.parseLong(chatGroup.groupOwnerId));
        } catch (NumberFormatException e) {
            LogTracer.info("ChatRecordSearchActivity", "NumberFormatException groupOwnerId = " + chatGroup.groupOwnerId);
            return;
        }
        bundle.putInt("lastLockLevel", chatGroup.lastLockLevel);
        bundle.putInt("lastLockTime", chatGroup.lastLockTime);
        if (searchKeyword != null && !"".equals(searchKeyword)) {
            bundle.putString("searchContent", searchKeyword);
            bundle.putLong("searchCgmId", cgmId);
        }
        // check numbervirtual contact group
        if (10 == chatGroup.groupType) {
            // This parse cannot fail, because the same string already parsed successfully in the
            // try block above.
            long groupOwnerID = Long.parseLong(chatGroup.groupOwnerId);
            bundle.putLong("myBriveTo", groupOwnerID);
            bundle.putString("contactBriveToName",
                    adapter.getChatterName(chatGroup.groupId));
        }

        intent.putExtras(bundle);
        // With CLEAR_TOP, an existing ChatListViewActivity in the task has the activities above it
        // removed instead of a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Builds the same extras as openChatWithSearch, but passes a start time under
     * "searchTimePoint" in place of the search fields. timeRange is the clicked row's list
     * position.
     */
    public final void openChatAtTime(int timeRange) {
        Intent intent = new Intent(this, ChatListViewActivity.class);
        Bundle bundle = new Bundle();
        //1. put group information
        bundle.putInt("chatGroupId", chatGroup.id);
        bundle.putString("groupId", chatGroup.groupId);
        bundle.putBoolean("from", true);
        bundle.putString("groupName", chatGroup.groupName);
        bundle.putInt("groupType", chatGroup.groupType);
        try {
            bundle.putLong("groupOwnerId", Long.parseLong(chatGroup.groupOwnerId));
        } catch (NumberFormatException e) {
            LogTracer.info("ChatRecordSearchActivity", "NumberFormatException groupOwnerId = " + chatGroup.groupOwnerId);
            return;
        }
        bundle.putInt("lastLockLevel", chatGroup.lastLockLevel);
        bundle.putInt("lastLockTime", chatGroup.lastLockTime);
        // For example, position 2 yields the date one month back at 00:00:00.
        bundle.putString("searchTimePoint", getTimeRangeStart(timeRange));
        // check numbervirtual contact group
        if (10 == chatGroup.groupType) {
            long groupOwnerID = Long.parseLong(chatGroup.groupOwnerId);
            bundle.putLong("myBriveTo", groupOwnerID);
            bundle.putString("contactBriveToName",
                    adapter.getChatterName(chatGroup.groupId));
        }

        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Moves the current time back by the chosen span: 0 is one day, 1 is one week, 2 is one month,
     * 3 is three months and 4 is one year. Any other value keeps today. The time is then truncated
     * to midnight, so type 0 at 15:30 gives the previous day as "yyyy-MM-dd 00:00:00".
     */
    public final String getTimeRangeStart(int timeRangeType) {
        // The English locale is used for both the calendar and the formatter, so the digits and
        // layout of the string do not depend on the device language.
        Locale locale = Locale.ENGLISH;
        Calendar calendar = Calendar.getInstance(locale);
        switch (timeRangeType) {
            case 0:
                calendar.add(Calendar.DATE, -1);
                break;
            case 1:
                // Stepping WEEK_OF_MONTH back by one moves the date back seven days and rolls into
                // the prior month when needed.
                calendar.add(Calendar.WEEK_OF_MONTH, -1);
                break;
            case 2:
                calendar.add(Calendar.MONTH, -1);
                break;
            case 3:
                calendar.add(Calendar.MONTH, -3);
                break;
            case 4:
                calendar.add(Calendar.YEAR, -1);
                break;
            default:
                break;
        }
        // Milliseconds are not reset, but the format has no millisecond field, so the string
        // always ends in 00:00:00.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        Date date = calendar.getTime();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
        return format.format(date);
    }

    /**
     * doInBackground runs the query for the keyword passed to execute, and onPostExecute hands the
     * list to showResults only if that keyword is still the field's current text.
     */
    public class SearchTask extends BackgroundTask {

        // The text this query was started with; results are shown only while it is still current.
        private final String queryKeyword = searchKeyword;

        @Override
        public Object doInBackground(Object... params) {
            return queryByKeyword((String[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            if (queryKeyword != null && queryKeyword.equals(searchKeyword)) {
                showResults((List) result);
            }
        }

        public List queryByKeyword(String... params) {
            // params[0] is the keyword given to execute; the search is limited to the current
            // group's id.
            return ChatGroupMessageTable.searchMessagesInGroupWithDeletes(
                    ChatRecordInputSearchActivity.this, params[0], chatGroup.id);
        }

        public void showResults(List result) {
            if (result != null) {
                // The list is rebound to the current adapter field before its items are replaced
                // and the view is refreshed.
                resultList.setAdapter(adapter);
                adapter.setItems(result);
                adapter.notifyDataSetChanged();
                // An empty list shows the empty view and a non-empty one hides it; a null result
                // changes nothing on screen.
                if (result.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }

            }
        }

    }
}
