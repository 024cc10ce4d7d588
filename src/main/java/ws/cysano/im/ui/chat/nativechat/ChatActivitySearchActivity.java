/*
 * Searches chat messages as the user types and opens the chosen chat. Each text change stores the
 * text in searchText, and a non-empty text starts a SearchTask that queries ChatGroupMessageTable
 * in the background. Its results are shown only if the field still holds the keyword it searched
 * for. Tapping a chat group row looks up the group by the id tagged on the row and starts
 * ChatListViewActivity with the group's details, then closes this screen.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.chat.list.ChatGroupAdapter;
import app.core2.AppSession;
import app.db2.ChatGroupMessageTable;
import app.db2.ChatGroupTableOperation;
import app.profile.MediaRecord;
import resources.Layouts;
import app.resources.ResourceIds;
import util.Tracer;
import app.chat.model.ChatGroupMessageList;
import task.BackgroundTask;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.ui.view.BaseActivity;

public class ChatActivitySearchActivity extends BaseActivity implements
		View.OnClickListener {
	public ListView listView;
	public TextView backButton;
	public EditText searchEditText;
	public ChatGroupAdapter adapter;
	public ImageView clearButton;
	
	public String searchText;
	public MediaRecord record;
	public AppSession manager;
	
	public TextView emptyView;
	public List resultList;
	public HashMap resultMap;
	
	
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Layouts.chatSearchActivity);
		applyStatusBar(findViewById(ResourceIds.searchTitleBar), Color.rgb(48, 149, 252), false);
		manager = AppSession.getOrCreateInstance(this);
		record = manager.getCurrentUser();
		// Without a current user the screen closes before any view or adapter is made;
		// createAdapter needs record.recordId.
		if (record == null) {
			finish();
			return;
		}
		// bindViews must run first, because createAdapter and setItemClickListener use the
		// listView it assigns.
		bindViews();
		createAdapter();
		setItemClickListener();
		
	}
	
	/**
	 * Each call makes a new empty list, map and adapter, replacing the previous adapter and its
	 * items; clearing the search calls it to reset the list.
	 */
	private void createAdapter() {
		resultList = new ArrayList();
		resultMap = new HashMap();
		ChatGroupMessageList messageList = new ChatGroupMessageList();
		adapter = new ChatGroupAdapter(this, resultMap, messageList, record.recordId, new Handler(), resultList);
		listView.setAdapter(adapter);
	}
	
	private void bindViews() {
		listView = (ListView)findViewById(ResourceIds.searchListView);
		backButton = (TextView) findViewById(ResourceIds.searchBackButton);
		backButton.setOnClickListener(this);
		searchEditText = (EditText)findViewById(ResourceIds.searchEditText);
		searchEditText.addTextChangedListener(searchWatcher);
		clearButton = (ImageView)findViewById(ResourceIds.searchClearButton);
		clearButton.setOnClickListener(this);
		
		emptyView = (TextView)findViewById(ResourceIds.searchEmptyView);
	}
	
	public final void setItemClickListener(){
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (view != null) {
				int viewId = view.getId();
				// Only rows whose view id is chatGroupItem open a chat; the group id and message
				// id come from tags on the row view.
				if (ResourceIds.chatGroupItem == viewId) {
					// get chatGroup
					int groupId = (Integer) view
							.getTag(ResourceIds.tagChatGroupId);
					long msgId = (Long) view.getTag(ResourceIds
							.tagMessageId);
					ChatGroup chatGroup = ChatGroupTableOperation
							.getChatGroupById(ChatActivitySearchActivity.this,
									groupId);
					if (chatGroup != null) {
						openChatListView(chatGroup, true, msgId);
					}
				} 
			}
		}
		});
	}
	
	/**
	 * A groupOwnerId that is not a number is logged, and nothing opens. The keyword and message id
	 * are added only for a non-empty search.
	 */
	private void openChatListView(ChatGroup chatGroup, boolean isSearchChat, long msgId) {
		Intent intent = new Intent(ChatActivitySearchActivity.this, ChatListViewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("chatGroupId", chatGroup.id);
		bundle.putString("groupId", chatGroup.groupId);
		bundle.putBoolean("from", true);
		bundle.putString("groupName", chatGroup.groupName);
		bundle.putInt("groupType", chatGroup.groupType);
		try {
			bundle.putLong("groupOwnerId", Long.parseLong(chatGroup.groupOwnerId));
		}catch (NumberFormatException e) {
			Tracer.info("ChatActivitySearchActivity", "NumberFormatException groupOwnerId = " + chatGroup.groupOwnerId);
			return;
		}
		bundle.putInt("lastLockLevel", chatGroup.lastLockLevel);
		bundle.putInt("lastLockTime", chatGroup.lastLockTime);
		
		if (isSearchChat && searchText != null && !"".equals(searchText)) {
			bundle.putString("searchContent", searchText);
			bundle.putLong("searchCgmId", msgId);
		}

		// This second parse cannot fail, since the same string was already parsed above.
		if (10 == chatGroup.groupType) {
			bundle.putLong("myBriveTo", Long.parseLong(chatGroup.groupOwnerId));
			bundle.putString("contactBriveToName", adapter.getChatterName(chatGroup.groupId));
		} 
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}
	
	public TextWatcher searchWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
				
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {			
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Every change starts a new task without stopping older ones. The adapter gets the
			// search mode and keyword at once, before any results arrive.
			searchText = s.toString();
			if (!"".equals(searchText)){
				if(adapter != null){
					SearchTask task = new SearchTask();
					task.execute(new String[]{searchText});
					adapter.setSearchMode(true);
					adapter.setSearchKeyword(searchText);
				}
			} else {
				// An empty field swaps in a new empty adapter and shows the empty view.
				if (adapter != null){
					adapter.setSearchMode(false);
					createAdapter();
				}
				emptyView.setVisibility(View.VISIBLE);
			}
		}
	};
	
	public class SearchTask extends BackgroundTask {
		public String keyword;

		@Override
		public Object doInBackground(Object[] params) {
			String[] args = (String[]) params;
			// The keyword is kept so onPostExecute can compare it with the field's current text.
			keyword = args[0];
			return searchGroups(args);
		}

		@Override
		public void onPostExecute(Object obj) {
			// For example, typing "ab" then "abc" starts two tasks; if the "ab" task finishes
			// last, its results are dropped.
			List results = (List) obj;
			// A search for a keyword that the field no longer holds shows nothing.
			if (keyword.equals(searchText)) {
				showResults(results);
			}
		}
		
		public List searchGroups(String ...keyword){
			return ChatGroupMessageTable.searchMessagesForAuthority(ChatActivitySearchActivity.this, keyword[0]);
		}
		
		public void showResults(List result){
			// A null result leaves the list and empty view as they were; an empty list shows the
			// empty view.
			if (result != null){
				adapter.setItems(result);
				adapter.notifyDataSetChanged();
				if (result.size() == 0){
					emptyView.setVisibility(View.VISIBLE);
				} else {
					emptyView.setVisibility(View.GONE);
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (ResourceIds.searchBackButton == id) {
			finish();
		} else if (ResourceIds.searchClearButton == id) {
			if (searchEditText != null){
				// Setting "" fires afterTextChanged, so clearing follows the same reset path as
				// deleting the text by hand.
				searchEditText.setText("");
			}
		}
	}
	
	
}
