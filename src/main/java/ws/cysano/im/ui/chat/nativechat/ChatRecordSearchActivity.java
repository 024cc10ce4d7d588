/*
 * Shows a chat group's record search screen: a list of fixed look-back periods that open
 * ChatListViewActivity at a start time, and, while a keyword is present, matching messages that
 * open the same activity with the keyword and the matched message id. onCreate checks for a
 * current user, wires the views, then reads the group from the intent, binds the period list and
 * builds a ChatGroupAdapter that is used both for search results and for chatter names. The shared
 * resultList swaps between the period adapter and that message adapter. A keyword change runs
 * SearchTask and shows its matches, while clearing the text posts message 1 to handler, which
 * rebinds the period list. Tapping the search bar hands the group to
 * ChatRecordInputSearchActivity.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.chat.list.ChatGroupAdapter;
import app.chat.model.ChatGroupMessageList;
import app.db2.ChatGroupMessageTable;
import app.profile.MediaRecord;
import resources.Ids;
import resources.Layouts;
import resources.Strings;
import app.core2.AppSession;
import task.BackgroundTask;
import util.Tracer;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.view.BaseActivity;

public class ChatRecordSearchActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = "ChatRecordSearchActivity";
    /**
     * Supplies the current user; userAccount is null-checked in onCreate before anything reads its
     * recordId.
     */
    public AppSession dataManager;
    public MediaRecord userAccount;
    public ListView resultList;
    public LinearLayout searchBar;
    public ImageView clearButton;
    public ChatGroup chatGroup;
    public ChatGroupAdapter messageAdapter;

    /**
     * Last text seen by searchWatcher; openChatListWithSearch forwards it only when it is neither
     * null nor empty.
     */
    public String searchText;

    public ChatRecordSearchAdapter adapter;

    /**
     * The no-arg Handler binds to the looper of the thread that constructs the activity, so
     * message 1 rebinds the period list on that thread; postUpdateMessage is its sender.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    bindAdapter();
                    break;

                default:
                    break;
            }
        }


    };

    /**
     * Order matters: formatSearchTime maps positions 0 to 4 to yesterday, one week, one month,
     * three months and one year back, so reordering or inserting entries here changes which start
     * time each row opens.
     */
    public final List buildTimeOptions() {
        List list = new ArrayList();

        list.add(getResources().getString(Strings.yesterday));
        list.add(getResources().getString(Strings.one_week_ago));
        list.add(getResources().getString(Strings.one_month_ago));
        list.add(getResources().getString(Strings.three_months_ago));
        list.add(getResources().getString(Strings.last_year));


        return list;
    }

    /**
     * Builds a fresh adapter on each call and replaces whatever resultList held, including the
     * message adapter that SearchTask installs.
     */
    public final void bindAdapter() {
        adapter = new ChatRecordSearchAdapter(buildTimeOptions());
        resultList.setAdapter(adapter);

    }

    /**
     * Starts with empty collections and receives results later through setItems; it reads
     * userAccount.recordId, so it can only run after the null check in onCreate.
     */
    private void createMessageAdapter() {
        messageAdapter = new ChatGroupAdapter(this, new HashMap<>(),
                new ChatGroupMessageList(), userAccount.recordId,
                handler, new ArrayList<>());



    }

    /**
     * Needs resultList from initViews. The group read under "cg" is used by every later
     * navigation, and a missing extra leaves chatGroup null.
     */
    private void loadIntentData() {

        Intent chactIntent = getIntent();
        chatGroup = (ChatGroup) chactIntent.getSerializableExtra("cg");
        String userDisplayName = chactIntent.getStringExtra("name");


        bindAdapter();
        createMessageAdapter();

        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Rows are told apart by view id: period rows open the chat at a start time chosen
                // by position, and message rows carry their message id as a Long tag under
                // Ids.chatgroupmessage_id.
                if(view!=null) {
                    if (Ids.chatrecord_search_item == view.getId())
                        openChatListAtTime(position);
                    else if (Ids.message_search_item == view.getId()) {
                        long cgmId = (Long) view.getTag(Ids.chatgroupmessage_id);
                        openChatListWithSearch(cgmId);
                    }
                }

            }
        });


    }

    /**
     * Only the search bar and the back button get this activity as their click listener, matching
     * the two ids onClick handles.
     */
    private void initViews() {

        resultList = (ListView) findViewById(Ids.chatrecord_search_result_list);
        searchBar = (LinearLayout)findViewById(Ids.chatrecord_search_input);
        searchBar.setOnClickListener(this);
        findViewById(Ids.headerbar_back_button).setOnClickListener(this);
    }


    /**
     * Opens ChatListViewActivity on a matched message, with the same group extras as
     * openChatListAtTime but search fields in place of a start time.
     */
    private void openChatListWithSearch(long cgmid) {
        Intent intent = new Intent(ChatRecordSearchActivity.this, ChatListViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("chatGroupId", chatGroup.id);
        bundle.putString("groupId", chatGroup.groupId);
        bundle.putBoolean("from", true);
        bundle.putString("groupName", chatGroup.groupName);
        bundle.putInt("groupType", chatGroup.groupType);

        // A groupOwnerId that does not parse as a long is logged and the method returns without
        // starting anything, so the type-10 parse below only ever sees a value already known to
        // parse.
        try {
            long gouwerid=Long.parseLong(chatGroup.groupOwnerId);
            bundle.putLong("groupOwnerId",gouwerid);
        } catch (NumberFormatException e) {
            Tracer.info(TAG, "NumberFormatException groupOwnerId = "
                    + chatGroup.groupOwnerId);
            return;
        }
        bundle.putInt("lastLockLevel", chatGroup.lastLockLevel);
        bundle.putInt("lastLockTime", chatGroup.lastLockTime);
        // The keyword and the message id are sent together and only for a non-empty keyword;
        // otherwise the chat opens without search extras.
        if(searchText != null && !"".equals(searchText)) {
            bundle.putString("searchContent",searchText);
            bundle.putLong("searchCgmId",cgmid);

        }

        // group type 10: chat through a virtual number
        if (10 == chatGroup.groupType) {
            bundle.putLong("myBriveTo",
                    Long.parseLong(chatGroup.groupOwnerId));
            // messageAdapter is created in loadIntentData before the click listener is set, so it
            // exists by the time any row can be tapped.
            bundle.putString("contactBriveToName", messageAdapter.getChatterName(chatGroup.groupId));
        }
        intent.putExtras(bundle);
        startActivity(intent);

    }

    /**
     * Sends the same group extras as openChatListWithSearch, plus a start time derived from the
     * tapped period row.
     */
    private void openChatListAtTime(int position) {
        Intent intent = new Intent(ChatRecordSearchActivity.this, ChatListViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("chatGroupId", chatGroup.id);
        bundle.putString("groupId", chatGroup.groupId);
        bundle.putBoolean("from", true);
        bundle.putString("groupName", chatGroup.groupName);
        bundle.putInt("groupType", chatGroup.groupType);
        try {
            long gouwerid=Long.parseLong(chatGroup.groupOwnerId);
            bundle.putLong("groupOwnerId",gouwerid);
        } catch (NumberFormatException e) {
            Tracer.info(TAG, "NumberFormatException groupOwnerId = "
                    + chatGroup.groupOwnerId);
            return;
        }
        bundle.putInt("lastLockLevel", chatGroup.lastLockLevel);
        bundle.putInt("lastLockTime", chatGroup.lastLockTime);

        // For example, position 3 moves the calendar back three months and then to midnight,
        // giving a string of the form yyyy-MM-dd 00:00:00 for that day.
        String searchTimePoint = formatSearchTime(position);
        bundle.putString("searchTimePoint", searchTimePoint);
        // group type 10: chat through a virtual number
        if (10 == chatGroup.groupType) {
            bundle.putLong("myBriveTo",
                    Long.parseLong(chatGroup.groupOwnerId));
            bundle.putString("contactBriveToName", messageAdapter.getChatterName(chatGroup.groupId));

        }
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Any position outside 0 to 4 hits default and keeps today. Adding -1 to WEEK_OF_MONTH moves
     * back seven days, crossing month boundaries as needed.
     */
    private String formatSearchTime(int position) {

        // A fixed English locale keeps both the calendar rules and the formatted digits
        // independent of the device locale.
        Locale locale = Locale.ENGLISH;

        Calendar calendar = Calendar.getInstance(locale);

        switch (position) {
            case 0:
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                break;
            case 1:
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

        // Zeroing the hour, minute and second gives the start of the chosen day; milliseconds are
        // left as they are, but the pattern does not print them.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        Date date = calendar.getTime();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
        String str = df.format(date);


        return str;
    }

    /**
     * Back finishes the screen; the search bar opens the input search activity and passes the
     * group under the same "cg" key this activity reads.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == Ids.headerbar_back_button) {
            finish();
            return;
        } else if(id == Ids.chatrecord_search_input) {
            Intent intent = new Intent(ChatRecordSearchActivity.this, ChatRecordInputSearchActivity.class);
            intent.putExtra("cg", chatGroup);
            startActivity(intent);
        }
    }

    /**
     * The user check comes before initViews and loadIntentData, and initViews must run first
     * because loadIntentData sets the adapter and listener on resultList.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);


        setContentView(Layouts.chat_record_searcll);
        setTitleText(getString(Strings.setting_chat_record));

        dataManager = AppSession.getOrCreateInstance(this);
        userAccount = dataManager.getCurrentUser();
        if(userAccount == null) {
            finish();
            return;
        }

        initViews();

        loadIntentData();


    }

    /**
     * Adapter over the period labels; getItemId is the position, and rows reuse convertView
     * through a ViewHolder so findViewById runs only when a row is inflated.
     */
    public class ChatRecordSearchAdapter extends BaseAdapter{
        public List<String> items;

        public ChatRecordSearchAdapter(List items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(ChatRecordSearchActivity.this).
                        inflate(Layouts.chat_record_search_item, null);
                holder = new ViewHolder();
                holder.label = (TextView) convertView.findViewById(Ids.chatrecord_search_item_label);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.label.setText(items.get(position));
            return convertView;
        }

        public class ViewHolder {
            public TextView label;
        }
    }

    /**
     * Searches the messages of chatGroup for params[0] through ChatGroupMessageTable, then passes
     * the returned list to showResults.
     */
    public class SearchTask extends BackgroundTask{
        @Override
        public Object doInBackground(Object[] parames) {

            // The cast holds because afterTextChanged passes a String[] built from the keyword.
            return searchMessages((String[]) parames);
        }

        @Override
        public void onPostExecute(Object result) {

            showResults((List<ChatGroupMessage>)result);
        }

        public List<ChatGroupMessage> searchMessages(String... params) {

            List<ChatGroupMessage> finallist = ChatGroupMessageTable.searchMessagesInGroupWithDeletes(ChatRecordSearchActivity.this,
                    params[0],chatGroup.id);

            return finallist;
        }

        /**
         * Switches resultList to the message adapter before loading the items, so the period rows
         * are replaced by the matches; an empty result shows an empty list.
         */
        public void showResults(List<ChatGroupMessage> result){

            resultList.setAdapter(messageAdapter);
            messageAdapter.setItems(result);

            messageAdapter.notifyDataSetChanged();


        }

    }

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
            // Non-empty text starts a search and turns on keyword mode, while empty text turns
            // search mode off and queues a rebind of the period list; neither happens while
            // messageAdapter is null.
            searchText = s.toString();
            if (!"".equals(searchText)) {
                if (messageAdapter != null) {
                    new SearchTask().execute(new String[]{searchText});
                    messageAdapter.setSearchMode(true);
                    String keyword = searchText;
                    messageAdapter.setSearchKeyword(keyword);
                    setClearVisible(true);
                }
            } else {
                if (messageAdapter != null) {

                    messageAdapter.setSearchMode(false);

                    postUpdateMessage();
                    setClearVisible(false);
                }
            }

        }

    };

    /**
     * GONE, not INVISIBLE, so the hidden button takes no layout space.
     */
    public void setClearVisible(boolean isVisible) {
        if (isVisible) {
            clearButton.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.GONE);
        }
    }


    /**
     * The hasMessages check keeps at most one rebind pending, so several clears in a row do not
     * queue duplicate rebinds.
     */
    private void postUpdateMessage() {
        if (!handler.hasMessages(1)) {
            handler.sendEmptyMessage(1);
        }
    }
}
