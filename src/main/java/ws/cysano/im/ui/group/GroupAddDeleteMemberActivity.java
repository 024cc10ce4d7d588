/*
 * Shows the members of one circle as a list grouped under letter header rows, with a search box
 * above it, and lets the circle's creator remove members by swiping a row or open the add-member
 * screen. onCreate builds the views, then initData loads the members, sets up the alphabet bar and
 * swipe menu, then listeners and a broadcast receiver are attached. A removal records
 * pendingUserId and sends UpdateGroupUsers through the client instance. The reply reaches the
 * Handler only while the activity is resumed, since the callback is registered in onResume and
 * unregistered in onPause. Search filters the shared members list on an AsyncTask and pushes the
 * result to the adapter.
 */
package ws.cysano.im.ui.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.adapters.ContactAdapter;
import app.core3.BroadcastActions;
import app.circle.Circle;
import app.circle.CircleList;
import app.circle.FriendList;
import contacts.StringComparator;
import app.core2.AppSession;
import app.db2.CircleMemberDao;
import app.dialog2.MessageDialog;
import app.circle.groupmsg.GroupChatInfo;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.util.LoadingDialog;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.friends.FriendDetailsActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.swipeListView.SwipeMenu;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuCreator;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuItem;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuListView;

/**
 * add or delete member
 * 
 */
public class GroupAddDeleteMemberActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		SwipeMenuListView.OnMenuItemClickListener {
	/** the tag for logcat */
	public final String TAG = "GroupDeleteMemberActivity";

	public AppSession appEngine;
	public FriendList friendList;
	public CircleList circleManager;
	/**
	 * Flat display list mixing header rows (a GroupChatInfo whose only field set is remark,
	 * holding the bucket letter) with member rows; searching and item clicks tell them apart by an
	 * empty remark.
	 */
	public ArrayList members;
	private SearchTask searchTask;
	public long circleId;
	public SwipeMenuListView listView;
	public TextView emptyView;
	public Circle circle;
	public ContactAdapter adapter;
	public LoadingDialog loadingDialog;
	/**
	 * User id of the removal in flight, read by the handler when the server confirms and then
	 * reset to 0.
	 */
	public long pendingUserId;
	public Jucore jucore;
	public IClientInstanceBase clientInstance;
	public MyClientInstCallback callback;

	public View headerView;
	public LinearLayout searchLayout;
	public ImageView searchIcon;
	public ImageView searchButton;
	public EditText searchEdit;

	public QuickAlphabeticBar alphabeticBar;
	/**
	 * Request code for the add-member screen; onActivityResult reloads the list when it comes
	 * back, whatever the resultCode.
	 */
	public final int REQUEST_ADD_MEMBER = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addBackCallback(this::finishWithResult);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceIdsGroupG.groupAddDeleteMember);

		setTitleText(getString(ResourceIds3.manageMembersTitle));
		View contactsNumberLayout = findViewById(ResourceIds2.addMemberButton);
		contactsNumberLayout.setVisibility(View.VISIBLE);
		contactsNumberLayout.setOnClickListener(this);
		findViewById(ResourceIds2.backButton).setOnClickListener(this);

		View contactsNumberView = findViewById(ResourceIds2.addMemberIcon);
		contactsNumberView.setBackgroundResource(ResourceIds.addMemberBackground);

		// Order matters: initData and setListeners use listView, alphabeticBar and searchEdit,
		// which initViews looks up first.
		initViews();
		initData();
		setListeners();
		registerGroupReceiver();

	}

	private void initData() {
		appEngine = AppSession.getInstance(this);
		friendList = appEngine.getOwnedFriends();
		circleManager = appEngine.getFriendRequests();
		jucore = Jucore.getInstance();
		clientInstance = jucore.getClientInstance();
		callback = new MyClientInstCallback(this);

		members = new ArrayList();
		// Defaults to 0 when the extra is absent; loadMembers then shows the empty view if no
		// circle is found for the id.
		circleId = getIntent().getLongExtra("circleId", 0);
		adapter = new ContactAdapter(GroupAddDeleteMemberActivity.this,
				alphabeticBar, this);
		listView.setDivider(null);
		listView.setAdapter(adapter);
		// loadMembers must run before setupSwipeMenu because it assigns the circle field that
		// setupSwipeMenu checks.
		loadMembers();
		initAlphabeticBar();
		setupSwipeMenu();
	}

	private void setListeners() {
		listView.setOnMenuItemClickListener(this);
		searchEdit.addTextChangedListener(textWatcher);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(android.widget.AbsListView view,
					int scrollState) {
				// State 1 is AbsListView.SCROLL_STATE_TOUCH_SCROLL; dropping focus when the user
				// drags the list lets the search field's focus listener restore the search layout.
				if (1 == scrollState) {
					View currentFocus = GroupAddDeleteMemberActivity.this
							.getCurrentFocus();
					if (currentFocus != null) {
						currentFocus.clearFocus();
					}
				}
			}

			@Override
			public void onScroll(android.widget.AbsListView view,
					int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		});
	}

	// initialize the subviews
	private void initViews() {
		// init list
		listView = (SwipeMenuListView) findViewById(ResourceIds2.memberList);
		emptyView = (TextView) findViewById(ResourceIds2.emptyText);
		loadingDialog = new LoadingDialog(this);
		loadingDialog.setCancelable(false);
		loadingDialog.setCanceledOnTouchOutside(false);

		alphabeticBar = findViewById(ResourceIds2.alphabeticBar);

		// add Head view
		headerView = getLayoutInflater().inflate(
				ResourceIdsGroupG.searchHeader, null);
		searchEdit = (EditText) headerView.findViewById(ResourceIds2.searchEdit);
		searchButton = (ImageView) headerView.findViewById(ResourceIds2.searchButton);

		searchButton.setOnClickListener(this);

		// The header is added before initData calls setAdapter, and it shifts every list position
		// by getHeaderViewsCount, which onClick compensates for.
		listView.addHeaderView(headerView);

		searchLayout = (LinearLayout) headerView
				.findViewById(ResourceIds2.searchLayout);
		searchIcon = (ImageView) headerView.findViewById(ResourceIds2.searchIcon);
		searchEdit.setHint("");

		searchEdit
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Gaining focus shows the hint and the icon and hides the layout; losing
						// focus only brings the layout back, so the hint and icon stay.
						if (hasFocus) {
							searchEdit
									.setHint(getResources().getString(
											ResourceIds3.searchHint));
							searchLayout.setVisibility(View.GONE);
							searchIcon.setVisibility(View.VISIBLE);
						} else {
							searchLayout.setVisibility(View.VISIBLE);
						}
					}
				});
	}

	private void loadMembers() {
		circle = circleManager.findCircle(circleId);

		// Anyone other than the creator gets the read-only title.
		if (circle != null && circle.creatorId != appEngine.getMyProfile().userId) {
			setTitleText(getString(ResourceIds3.viewMembersTitle));
		}

		ArrayList<GroupChatInfo> list = CircleMemberDao.listMembers(circleId, this);

		// On this path members and the adapter keep whatever they held before.
		if (circle == null || list == null) {
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			return;
		}

		Map<String, ArrayList> map = new TreeMap();

		// The bucket key is the first character of the decoded name if it is an ASCII letter,
		// otherwise "#"; for example "anna" gives "a", "Bob" gives "B", and an empty name or one
		// starting with a digit gives "#". Case is kept, so "a" and "A" form separate buckets.
		for (GroupChatInfo c : list) {
			String str = TextUtil.decodeText(c.displayName);
			if (StringHelper.isEmpty(str)) {
				c.alias = "#";
			} else {
				char firstCh = str.charAt(0);
				if ((firstCh >= 'A' && firstCh <= 'Z') || (firstCh >= 'a' && firstCh <= 'z')) {
					c.alias = String.valueOf(firstCh);
				} else {
					c.alias = "#";
				}
			}
			if (map.containsKey(c.alias)) {
				ArrayList<GroupChatInfo> temp = map.get(c.alias);
				temp.add(c);
			} else {
				ArrayList<GroupChatInfo> temp = new ArrayList();
				temp.add(c);
				map.put(c.alias, temp);
			}
		}

		// sortByPinyin returns null for an empty map, which is why the loop below checks for null.
		map = sortByPinyin(map);

		ArrayList<GroupChatInfo> mapToList = new ArrayList();
		if (map != null && map.size() > 0) {
			// Each bucket becomes one header row followed by its members; for example {"B":[b1],
			// "#":[x]} yields [header B, b1, header #, x] in the comparator's key order.
			for (Map.Entry<String, ArrayList> entry : map.entrySet()) {
				GroupChatInfo mapInfo = new GroupChatInfo();
				mapInfo.remark = entry.getKey();
				mapToList.add(mapInfo);
				mapToList.addAll(entry.getValue());
			}
		}

		members.clear();
		members.addAll(mapToList);
		adapter.setListView(listView);
		adapter.setItems(members);
	}

	/**
	 * Re-sorts the buckets by their keys using StringComparator in a new TreeMap; returns null
	 * rather than an empty map for null or empty input.
	 */
	public final Map sortByPinyin(Map map) {
		if (map == null || map.isEmpty()) {
			return null;
		}

		Map<String, ArrayList> sortMap = new TreeMap<String, ArrayList>(
				new StringComparator());
		sortMap.putAll(map);
		return sortMap;
	}

	private void setupSwipeMenu() {
		// Without a circle, or for a non-creator, the add button is hidden, no check boxes are
		// shown and no menu creator is set, so rows offer no delete action.
		if (circle == null || circle.creatorId != appEngine.getMyProfile().userId) {
			findViewById(ResourceIds2.addMemberButton).setVisibility(View.GONE);
			adapter.setShowCheck(false);
			return;
		}

		adapter.setShowCheck(true);
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create (SwipeMenu menu) {
				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						getApplicationContext());
				// The menu holds a single item, which is why onMenuItemClick only handles index 0.
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
						0x3F, 0x25)));
				// 90 dp is converted to pixels for the current screen density by dpToPx.
				deleteItem.setWidth(dpToPx(90));
				deleteItem.setTitle(getString(ResourceIds3.delete));
				deleteItem.setTitleSize(15);
				deleteItem.setBold(true);
				deleteItem.setTitleColor(Color.WHITE);
				menu.addMenuItem(deleteItem);
			}
		};

		listView.setMenuCreator(creator);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == ResourceIds2.backButton) {
			finishWithResult();
		} else if (v.getId() == ResourceIds2.addMemberButton) {
			// to add friends to circle
			Intent addUserIntent = new Intent(this,
					GroupAddMemberActivity.class);
			// circle is non-null here because setupSwipeMenu hides this button whenever circle is
			// null.
			addUserIntent.putExtra("circleId", circle.circleId);
			startActivityForResult(addUserIntent, REQUEST_ADD_MEMBER);
		} else if (v.getId() == ResourceIds2.itemMenuButton || v.getId() == ResourceIds2.contactCheck) {
			try {
				// Row views carry their adapter index as an Integer tag, and the header count
				// converts it to a list position; a missing or non-Integer tag throws, and the
				// exception is only printed.
				int index = (Integer) v.getTag();
				listView.smoothOpenMenu(index + listView.getHeaderViewsCount());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private int dpToPx(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	/**
	 * 自定义TextWatch，监听搜索框中的数据，修改完文本后回调让数据跟着文本走
	 */
	public TextWatcher textWatcher = new TextWatcher() {
		// Every edit triggers a new search, which cancels the previous one.
		public void afterTextChanged(Editable s) {
			String str = s.toString();
			search(str);
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
	};

	/**
	 * 从添加成员页面返回后刷新成员列表
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_ADD_MEMBER:
			loadMembers();
			break;
		}
	}

	public class SearchTask extends AsyncTask<String, Integer, ArrayList> {
		@Override
		public ArrayList doInBackground(String... params) {
			ArrayList<GroupChatInfo> list = new ArrayList<GroupChatInfo>();
			if (params[0] == null || params[0].equals("")) {
				list.addAll(members);
			} else {
				filterMembers(list, params[0]);
			}
			return list;
		}

		@Override
		public void onPostExecute(ArrayList result) {
			adapter.updateItems(result, alphabeticBar);
		}
	}

	public final void search(final String input) {
		// cancel(false) does not interrupt a running doInBackground, but AsyncTask then skips
		// onPostExecute, so a stale result never overwrites a newer one.
		if (searchTask != null) {
			searchTask.cancel(false);
		}
		// Clearing the box restores the full list immediately, without a background task.
		if (StringHelper.isEmpty(input)) {
			adapter.updateItems(members, alphabeticBar);
		} else {
			searchTask = new SearchTask();
			searchTask.execute(input);
		}
	}

	public final int filterMembers(ArrayList<GroupChatInfo> list, String str) {
		ArrayList<GroupChatInfo> matchedList = new ArrayList<GroupChatInfo>();
		ArrayList<GroupChatInfo> alsoMatchedList = new ArrayList<GroupChatInfo>();

		// The query is upper-cased before any comparison, so the name checks below are made
		// against the upper-cased text.
		str = str.toUpperCase();

		int matchedCount = 0;
		if (str == null || str.equals("")) {
			return matchedCount;
		}

		for (Object item : members) {
			GroupChatInfo groupChatInfo = (GroupChatInfo) item;
			// Only member rows are considered; header rows have a non-empty remark.
			if (groupChatInfo != null && StringHelper.isEmpty(groupChatInfo.remark)) {
				if (StringHelper.isEmpty(groupChatInfo.alias)) {
					groupChatInfo.alias = TextUtil.decodeText(groupChatInfo.displayName);
				}
				// First pass: a row matches when its alias or raw display name contains the query;
				// the remaining rows get a second, initials-based chance.
				if (groupChatInfo.alias.contains(str) || groupChatInfo.displayName.contains(str)) {
					matchedList.add(groupChatInfo);
				} else {
					alsoMatchedList.add(groupChatInfo);
				}
			}
		}

		for (GroupChatInfo entry : alsoMatchedList) {
			// Second pass splits the alias on spaces and needs at least as many words as the query
			// has characters, each character equal to the first letter of the word at that
			// position; for example, alias "Z H" matches the query "ZH".
			String[] alias = entry.alias.split(" ");
			if (alias.length < str.length()) {
				continue;
			}
			boolean matched = true;
			for (int i = 0; i < str.length(); i++) {
				if (str.charAt(i) != alias[i].charAt(0)) {
					matched = false;
					break;
				}
			}
			if (matched) {
				matchedList.add(entry);
			}
		}

		// Matches from the first pass come before initials matches; the count of non-null rows
		// appended to list is returned.
		for (GroupChatInfo entry : matchedList) {
			if (entry != null) {
				matchedCount++;
				list.add(entry);
			}
		}
		return matchedCount;
	}

	public final void initAlphabeticBar() {
		alphabeticBar.init(this);
		alphabeticBar.setListView(listView);
		// Links the bar to listView so it can scroll the list, using whatever height the view
		// reports at this moment.
		alphabeticBar.setHight(alphabeticBar.getHeight());
		alphabeticBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		GroupChatInfo groupChatInfo = (GroupChatInfo) parent
				.getItemAtPosition(position);
		// Header rows carry a non-empty remark and do nothing when tapped.
		if (!StringHelper.isEmpty(groupChatInfo.remark)) {
			return;
		}
		// groupId is the key for the friend lookup; a friend opens the friend details screen,
		// anyone else the group member info screen.
		long kid = groupChatInfo.groupId;
		Friend friend = AppSession.current().getOwnedFriends().getByKid(kid);
		if (null != friend) {
			// jump to friend detail activity
			Intent intent = new Intent(this, FriendDetailsActivity.class);
			intent.putExtra("friendUserId", friend.userId);
			startActivity(intent);
		} else {
			// jump to group member info activity
			openMemberInfo(groupChatInfo);
		}
	}

	/**
	 * Both the back button and the back callback reach this, so the caller always receives
	 * RESULT_OK with an empty intent.
	 */
	public final void finishWithResult() {
		setResult(RESULT_OK, new Intent());
		finish();
	}

	public final void openMemberInfo(GroupChatInfo groupChatInfo) {
		if (groupChatInfo == null) {
			return;
		}
		// Passes the circle id, user id, groupId (under "kexinID") and display name to the member
		// info screen.
		Intent intent = new Intent(this, GroupMemberInfoActivity.class);
		intent.putExtra("circleID", circleId);
		intent.putExtra("userId", groupChatInfo.userId);
		intent.putExtra("kexinID", groupChatInfo.groupId);
		intent.putExtra("name", groupChatInfo.displayName);
		startActivity(intent);
	}

	@Override
	public void onMenuItemClick(int position, SwipeMenu menu, int index) {
		switch (index) {
		case 0:
			showLoading();
			// position is passed straight to adapter.getItem to pick the row whose userId is
			// removed.
			removeMember(((GroupChatInfo) adapter.getItem(position)).userId);
			break;
		}
	}

	public final void showLoading() {
		if (loadingDialog != null && !loadingDialog.isShowing() && !this.isFinishing()) {
			loadingDialog.show();
		}
	}

	public final void removeMember(long userId) {
		// Stored for the handler, which needs the user id when the confirmation arrives.
		pendingUserId = userId;
		Vector<GroupContact> contacts = new Vector();
		long[] userIds = { userId };
		loadingDialog.show();
		// The request carries an empty contact vector plus the single user id, with a cookie and
		// tag taken from incrementing counters.
		clientInstance.UpdateGroupUsers(CmdCookieAndTag.getIncCmdCookie(),
				CmdCookieAndTag.getIncCmdTag(), circle.circleId, contacts,
				userIds, 1);
	}

	@Override
	public void onPause() {
		super.onPause();
		// After this, responses are no longer routed to this screen's handler until onResume
		// registers it again.
		jucore.unRegistInstCallback();
	}

	@Override
	public void onResume() {
		super.onResume();
		callback.registHandler(handler);
		jucore.registInstCallback(callback);
	}

	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 9:
				long circleId = msg.getData()
						.getLong("circleId");
				// Replies for other circles are ignored. On a match, the local circle data is
				// updated, the list is reloaded, and the screen closes with RESULT_OK once no rows
				// remain.
				if (circleId == circle.circleId) {
					circleManager.moveMember(circle.circleId, pendingUserId);
					pendingUserId = 0;
					loadMembers();
					hideLoading();
					if (members.size() == 0) {
						setResult(RESULT_OK);
						finish();
					}
				}
				break;
			case 16:
				// Hides the spinner and shows a dialog built from the remove-member-failed
				// strings; its OK button has no listener, so it only dismisses.
				hideLoading();
				MessageDialog dialog = new MessageDialog(
						GroupAddDeleteMemberActivity.this);
				dialog.setTitle(ResourceIds3.removeMemberFailedTitle);
				dialog.showMessage(ResourceIds3.removeMemberFailedMessage);
				dialog.setExtraButton(ResourceIds3.ok, null);
				dialog.show();
				break;
			default:
				break;
			}
		}
	};

	public final void hideLoading() {
		// The checks avoid dismissing a dialog that is already hidden or one whose activity is
		// finishing.
		if (loadingDialog != null && loadingDialog.isShowing() && !this.isFinishing()) {
			loadingDialog.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver that registerGroupReceiver registered during onCreate.
		if (receiver != null)
			unregisterReceiver(receiver);
	}

	/**
	 * register the group broadcast receiver
	 */
	public final void registerGroupReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(BroadcastActions.updateGroup);
		// Registers the receiver through PhoneUtils as not exported and listens only for the
		// updateGroup action.
		PhoneUtils.registerNotExportedReceiver(this, receiver, filter);
	}

	public BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BroadcastActions.updateGroup.equals(action)) {
			}
		}
	};
}
