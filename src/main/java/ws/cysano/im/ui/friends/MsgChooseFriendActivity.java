/*
 * Lets the user pick where to forward chat messages or shared data: friends, circles and, when
 * enabled, phone contacts. initViews builds the views and the shared search watcher, then initData
 * reads the session and Intent extras, filters friends and fills displayItems, which a
 * FriendPickAdapter renders. Typing in either search field starts a SearchTask that builds a
 * filtered list on a worker thread and hands it to the adapter. Picker results come back through
 * onActivityResult, which either sets a result for the caller or stores and sends the carried
 * messages with sendMessagesToGroup or sendMessagesToPhone. Lifecycle callbacks resume, pause and
 * release the adapter's loading.
 */
package ws.cysano.im.ui.friends;

import android.Manifest;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import app.search.model.FriendListAdapter;
import app.search.model.FriendListAdapter.ListItem;
import app.search.model.FriendPickAdapter;
import app.analytics.Analytics;
import app.callforward.PhoneNumberHelper;
import app.circle.Circle;
import app.circle.CircleList;
import app.circle.FriendList;
import app.contact.Contact;
import app.contact.ContactList;
import app.contact.PhoneEntry;
import app.contact.SystemContactsAccess;
import app.core2.AppSession;
import crypto.CryptoUtil;
import app.db2.AlbumDataTable;
import app.db2.CallPlanDao;
import app.db2.ChatGroupMessageTable;
import app.db2.ChatGroupTableOperation;
import app.db2.CircleMemberDao;
import app.dialog2.MessageDialog;
import app.chat3.MsgIdUtil;
import permission.PermissionDialogCallback;
import app.permission.PermissionManager;
import phone.number.PhoneNumberFormatUtil;
import app.search2.ContactFilter;
import app.storage.MediaPathBuilder;
import app.chat.timers.MessageTimeoutTask;
import app.util.CMTracer;
import app.util.DateUtil;
import app.util.DialogUtils;
import app.util.PhoneSmsUtil;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.util.TextUtil;
import app.util.ToastUtil;
import app.solrarex.PhoneNumberUtil;
import app.solrarex.BriveToMessageSender;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ws.cysano.im.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PSTNPhoneNumber;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.albums.ShareActivity;
import ws.cysano.im.ui.chat.nativechat.ChatKeyMessenger;
import ws.cysano.im.ui.chat.nativechat.UploadTaskCreator;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.group.GroupAddFriendToMixChatGroupActivity;
import ws.cysano.im.ui.note.NewNoteActivity;
import ws.cysano.im.ui.private_document.SyveViaShareActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Receives clicks from the header buttons, the contacts footer button, the mix group entry and the
 * clear-search icon; onTouch always returns false, so touches on the list and bottom bar still
 * reach their normal handlers.
 */
public class MsgChooseFriendActivity extends BaseActivity implements
		View.OnClickListener, View.OnTouchListener {
	public AppSession currentUser;
	public ListView listView;
	public EditText searchEditText; //to search contacts
	public QuickAlphabeticBar alphabeticBar;
	public Button addContactsButton;
	public FriendPickAdapter adapter;
	public ImageView clearSearchButton;
	/**
	 * Friends returned by the session's getOwnedFriends; only used to derive filteredFriends and
	 * to gate the mix group entry.
	 */
	public FriendList friendList;
	/**
	 * Friends for which CryptoUtil.hasFriendPubKey is true, minus excludedFriendIds; this is the
	 * source of the type 1 friend rows.
	 */
	public FriendList filteredFriends;
	/**
	 * Circles from the session's getFriendRequests; initData fills each circle's note with the
	 * decoded name so circle search can match on it.
	 */
	public CircleList circleList;
	
	public RelativeLayout bottomLayout;
	public ImageView headerClearButton;
	public RelativeLayout friendsLayout;
	/**
	 * Number of type 1 friend rows at the head of displayItems, as returned by addFriendRows.
	 */
	public int friendCount = 0;
	public int authorityId;
	/**
	 * Number of type 4 circle rows that follow the friend rows in displayItems.
	 */
	public int contactCount = 0;
	/**
	 * Number of type 2 contact rows added by addChatGroupRows; stays 0 while contact rows are
	 * gated off.
	 */
	public int phoneContactCount = 0;
	public int groupType;
	/**
	 * Size of queryResults, handed to the adapter through setPhoneMode.
	 */
	public int searchResultCount;
	/**
	 * Count from CallPlanDao.getPlanCount for the current user; a non-zero value lets contact rows
	 * be built even when hasPrivateFlag is false.
	 */
	public int mixGroupCount;
	/**
	 * Written by SearchTask: 1 when the query passes StringHelper.isPhoneQuery and a type 5 row
	 * leads the results, otherwise 0.
	 */
	public int searchMode = 0;
	public long singleId; //single mode friend Id
	/**
	 * Ids already in the conversation when senderPart is set; all of them are copied into
	 * excludedFriendIds.
	 */
	public Set<Long> selectedFriendIds = new HashSet<Long>();
	/**
	 * Friend ids removed from filteredFriends so they cannot be picked again.
	 */
	public Set<Long> excludedFriendIds = new HashSet<Long>();
	/**
	 * The full, unfiltered row list in order friends, circles, contact rows, then invite contacts;
	 * searches read it as their base and never change it.
	 */
	public ArrayList<ListItem> displayItems = new ArrayList<ListItem>();
	public RelativeLayout headerLayout;
	public RelativeLayout headerSubLayout;
	public boolean senderPart;
	public boolean hasPrivateFlag;
	public boolean needMixGroupEntry;
	/**
	 * Set only by loadSearchState; it gates contact rows, the header layouts, the contacts footer
	 * and the alphabetic bar.
	 */
	public boolean contactsPermissionEnabled = false;
	public String fromSource;
	/**
	 * Messages taken from the "msgList" extra, read only when the "from" extra is present; both
	 * send methods iterate over them.
	 */
	public ArrayList<ChatGroupMessage> messages;
	public ChatKeyMessenger chatSender = new ChatKeyMessenger();
	public View headerView;
	public EditText headerSearchEditText;
	public String searchKeyword;
	public LinearLayout footerLayout = null;
	/**
	 * Holds the result of PermissionManager.isPermissionMissing for READ_CONTACTS as checked in
	 * addContactsFooter, so true means the permission was missing then.
	 */
	public boolean hasContactsPermission = false; 
	public ArrayList queryResults;
	public String fromSetting;
	/**
	 * Number of type 3 invite rows added by addGroupItems; onResume uses it with phoneContactCount
	 * to decide whether the alphabetic bar shows.
	 */
	public int contactGroupCount = 0;
	public String phoneNumber;
	/**
	 * Read in onActivityResult request 2 as the typed number to use when no contact row is
	 * selected.
	 */
	public String pendingNumber;
	public String countryCode;
	public ArrayList shareDatas;
	public ArrayList tempList;
	public List selectedItems;
	/**
	 * The counts below are written on the worker thread in search and read on the main thread in
	 * onPostExecute, so each task carries the counts for its own result list.
	 */
	public class SearchTask extends AsyncTask {
		public int totalCount = 0;
		public int friendMatchCount = 0;
		public int groupMatchCount = 0;

		@Override
		public Object doInBackground(Object[] params) {
			return search((String[]) params);
		}

		/**
		 * Builds a new list rather than filtering in place. An empty query returns a copy of
		 * displayItems with the base counts; otherwise the list gets an optional type 5 phone row,
		 * then friend matches, then circle matches, then whatever ContactFilter adds. For the
		 * query "AN" with two matching friends and one matching circle, friendMatchCount is 2,
		 * groupMatchCount is 1 and the list starts with those three rows.
		 */
		public ArrayList search(String... arrays) {
			ArrayList list = new ArrayList();
			String towdArray = arrays[0];
			// A null or empty query restores the full list with mode 0, mirroring the synchronous
			// path in searchContacts.
			if (towdArray == null||(towdArray!=null&&towdArray.equals(""))) {
				list.addAll(displayItems);
				totalCount = phoneContactCount;
				friendMatchCount = friendCount;
				groupMatchCount = contactCount;
				searchMode = 0;
				return list;
			}
			// A phone-like query puts a type 5 row first and switches the adapter into mode 1.
			if (StringHelper.isPhoneQuery(arrays[0])) {
				ListItem phoneContact = new FriendListAdapter.ListItem();
				phoneContact.type = 5;
				list.add(phoneContact);
				searchMode = 1;
			} else {
				searchMode = 0;
			}
			friendMatchCount = addFriendMatches(list, arrays[0]);
			groupMatchCount = addContactMatches(list, arrays[0]);
			// ContactFilter.filterContacts receives the result list, the query and displayItems;
			// its return value becomes totalCount for the adapter.
			totalCount = ContactFilter.filterContacts(list, arrays[0],displayItems);
			return list;
		}

		@Override
		public void onPostExecute(Object result) {
			ArrayList list = (ArrayList) result;
			adapter.setHighlightSearch(true);
			adapter.setQuery(searchKeyword);
			adapter.updateData(list, friendMatchCount, totalCount,
					groupMatchCount, searchMode);
		}
	}

	/**
	 * One watcher instance is attached to both searchEditText and headerSearchEditText, so either
	 * field drives the same search.
	 */
	public TextWatcher searchWatcher;

	/**
	 * Must run after initViews because it uses listView, headerView and alphabeticBar. The Intent
	 * extras are read before loadSearchState, since fromSource, fromSetting and groupType decide
	 * contactsPermissionEnabled, which in turn decides which rows buildDisplayItems adds.
	 */
	private void initData() {
		currentUser = AppSession.getOrCreateInstance(this);
		authorityId = currentUser.getCurrentUserId();
		friendList = currentUser.getOwnedFriends();
		circleList = currentUser.getFriendRequests();
		hasPrivateFlag=PhoneSmsUtil.isChinaPhoneCode(this);

		mixGroupCount = CallPlanDao.getPlanCount(""+authorityId);
		int size = circleList.size();
		// Decoding every circle name into note up front lets addContactMatches match on the
		// decoded text without decoding on each keystroke.
		for (int i = 0; i < size; i++) {
			Circle circle = (Circle) circleList.get(i);
			circle.note = TextUtil.decodeText(circle.name);
		}
		filteredFriends = friendList;
		displayItems.clear();
		Intent intent = getIntent();
		fromSource = intent.getStringExtra("from");
		fromSetting = intent.getStringExtra("fromMessageSetting");
		// The header is added unless the "fromMessageSetting" extra carries that same text; it is
		// attached here, before setAdapter runs at the end of this method.
		if (fromSetting == null || !"fromMessageSetting".equals(fromSetting)) {
			listView.addHeaderView(headerView);
		}
		shareDatas = intent.getParcelableArrayListExtra("datas");
		groupType = intent.getIntExtra("groupType", -1);
		senderPart = intent.getBooleanExtra("senderPart", false);
		needMixGroupEntry = intent.getBooleanExtra("needMixGroupEntry", false);
		if (fromSource != null) {
			messages = (ArrayList<ChatGroupMessage>) intent
					.getSerializableExtra("msgList");
		}
		// get current selected friends to exclude
		if (senderPart) {
			switch (groupType) {
			case 0:
				singleId = Long.parseLong(intent.getStringExtra("id"));
				selectedFriendIds.add(singleId);
				break;
			case 2:
				long circleId = Long.parseLong(intent.getStringExtra("id"));
				List<Long> memberIds = CircleMemberDao.listData1Values(
						circleId, this);
				if (memberIds != null) {
					selectedFriendIds.addAll(memberIds);
				}
				break;
			default:
				break;
			}
			if (selectedFriendIds != null)
				excludedFriendIds.addAll(selectedFriendIds);
		} else {
			// Without senderPart the "id" extra is read as an Object array whose elements are each
			// cast to Long; an absent extra excludes nobody.
			Object[] ids = (Object[]) intent.getSerializableExtra("id");
			List<Long> excludeList = null;
			if (ids != null) {
				excludeList = new ArrayList<Long>();
				for (int i = 0; i < ids.length; i++) {
					excludeList.add((Long) ids[i]);
				}
			}
			if (excludeList != null)
				excludedFriendIds.addAll(excludeList);
		}
		// Only friends for which hasFriendPubKey returns true become pickable; addIfAbsent keeps a
		// friend listed twice in friendList from appearing twice.
		CryptoUtil cryptoUtil = new CryptoUtil();
		filteredFriends = new FriendList();
		if (friendList != null) {
			size = friendList.size();
			for (int i = 0; i < size; i++) {
				Friend friend = (Friend) friendList.get(i);
				if (friend != null) {
					if (cryptoUtil.hasFriendPubKey(friend.userId)) {
						filteredFriends.addIfAbsent(friend);
					}
				}
			}
		}
		// remove excluded friends
		Iterator<Friend> frndIt = filteredFriends.iterator();
		while (frndIt.hasNext()) {
			Friend friend = frndIt.next();
			if (excludedFriendIds.contains(friend.userId))
				frndIt.remove();
		}
		// loadSearchState has to come before buildDisplayItems because it sets
		// contactsPermissionEnabled, which gates the contact rows.
		loadSearchState();
        buildDisplayItems();
        if (null != queryResults) {
            searchResultCount = queryResults.size();
        }
        // The adapter is given the section counts computed by buildDisplayItems, so it must be
        // rebuilt whenever displayItems is rebuilt, as refreshList does.
        adapter = new FriendPickAdapter(this, displayItems, friendCount,phoneContactCount, contactCount, alphabeticBar,authorityId, mixGroupCount);
        adapter.setPhoneMode(searchResultCount);
        listView.setAdapter(adapter);
        selectedItems = new ArrayList();
        tempList = new ArrayList();
        updateMixGroupEntry();
	}
	/**
	 * Appends a type 3 row for each invite contact that has at least one number, after sorting the
	 * contacts with their natural ordering. contactGroupCount is reset on every call. It returns
	 * nextIndex plus the rows added: with nextIndex 7 and three contacts, one of them without
	 * numbers, it returns 9 and contactGroupCount becomes 2.
	 */
	private int addGroupItems(int nextIndex,ArrayList list) {
		ArrayList<Contact> contacts = (ArrayList<Contact>) SystemContactsAccess.getInviteContacts(getApplicationContext());
		contactGroupCount = 0;
		ListItem item;
		int index = nextIndex;
		if ((null != contacts) && (false == contacts.isEmpty())) {
			Collections.sort(contacts);
			for (Object o : contacts) {
				Contact c = (Contact) o;
				if ((null != c) && (null != c.numbers) && (c.numbers.size() > 0)) {
					int phoneNumberSize = c.numbers.size();
					item = new ListItem();
					index++;
					contactGroupCount++;
					item.contact = c;
					item.type = 3;
					list.add(item);
				}
			}
		}
		return index;
	}
	/**
	 * With contacts enabled the two header layouts show and friendsLayout hides; otherwise the
	 * headers hide and friendsLayout shows, except when coming from ChatActivity with non-empty
	 * share data, where it stays hidden.
	 */
	private void updateHeaderVisibility() {
		if (contactsPermissionEnabled) {
			headerLayout.setVisibility(View.VISIBLE);
			headerSubLayout.setVisibility(View.VISIBLE);
			friendsLayout.setVisibility(View.GONE);
		} else {
			headerLayout.setVisibility(View.GONE);
			headerSubLayout.setVisibility(View.GONE);
			if("ChatActivity".equals(fromSource) &&
					shareDatas!=null&&!shareDatas.isEmpty()){
					friendsLayout.setVisibility(View.GONE);
			}else{
				friendsLayout.setVisibility(View.VISIBLE);
			}
			
		}
	}
	/**
	 * queryResults is always loaded. contactsPermissionEnabled becomes true only when
	 * CallPlanDao.hasPlan holds and either groupType is 10 or there is no "from" extra, and the
	 * "fromMessageSetting" source then forces it back to false.
	 */
	private void loadSearchState() {
		queryResults = CallPlanDao.getPhoneList("" + authorityId, "query_text", true);

		if (CallPlanDao.hasPlan("" + authorityId)) {
			if (10 == groupType || fromSource == null) {
				contactsPermissionEnabled = true;
			}

			if ("fromMessageSetting".equals(fromSetting)) {
				contactsPermissionEnabled = false;
			}
		}

	}
	/**
	 * Appends to displayItems, so callers clear it first, as initData and refreshList do. index is
	 * a running row count, and each section's size is the difference between counts: with 5
	 * friends, 2 circles and 10 contacts with numbers, friendCount is 5, contactCount is 2 and
	 * phoneContactCount is 10, and invite rows follow after index 17.
	 */
	private void buildDisplayItems() {
		int index = 0;
		friendCount = addFriendRows(index, displayItems);
		index = friendCount;
		index = addContactRows(index, displayItems);
		contactCount = index - friendCount;

		// Skip phone contacts/groups until contacts permission is granted
		if (hasPrivateFlag || mixGroupCount != 0) {
			if (contactsPermissionEnabled) {
				index = addChatGroupRows(index, displayItems);
				phoneContactCount = index - friendCount - contactCount;

				index = addGroupItems(index,displayItems);

			}
		}
	}
	/**
	 * Shows the entry only when there are at least two owned friends and the caller asked for it;
	 * this method only ever makes it visible.
	 */
	public final void updateMixGroupEntry() {
		if(null == friendList || friendList.size() < 2){
			return;
		}
		if (needMixGroupEntry) {
			findViewById(R.id.mixGroupEntry).setVisibility(View.VISIBLE);
		}
	}
	/**
	 * The watcher is created before it is attached to either field. headerView is inflated and
	 * wired here, but it is attached to the list later in initData.
	 */
	private void initViews() {
		friendsLayout = (RelativeLayout) findViewById(R.id.friendsLayout);
		clearSearchButton = (ImageView) findViewById(R.id.clearSearch);
		clearSearchButton.setOnClickListener(this);
		searchWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				if (!StringHelper.isEmpty(text)) {
					clearSearchButton.setVisibility(View.VISIBLE);
				} else {
					clearSearchButton.setVisibility(View.GONE);
				}
				// A leading "+" is dropped before searching, so typing "+4477" searches for
				// "4477"; the clear icon still reacts to the raw text.
				if (!StringHelper.isEmpty(text) && text.startsWith("+"))
					text = text.substring(1);
				searchContacts(text);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		};
		searchEditText = (EditText) findViewById(R.id.searchEdit);
		searchEditText.addTextChangedListener(searchWatcher);
        listView = (ListView) findViewById(R.id.listView);
        headerView = getLayoutInflater().inflate(R.layout.msg_send_header, null);
        headerLayout = (RelativeLayout) headerView.findViewById(R.id.headerLayout);
        headerSubLayout = (RelativeLayout) headerView.findViewById(R.id.headerSubLayout);
        headerSearchEditText = (EditText) headerView.findViewById(R.id.headerSearchEdit);
        headerClearButton = (ImageView) headerView.findViewById(R.id.headerClearButton);
        headerView.findViewById(R.id.addFriend).setOnClickListener(this);
        headerView.findViewById(R.id.cancel).setOnClickListener(this);
        headerView.findViewById(R.id.numberManager).setOnClickListener(this);
        findViewById(R.id.mixGroupEntry).setOnClickListener(this);
        // The header clear icon is hidden while the header field has focus and shown again when
        // focus leaves it.
        headerSearchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					headerClearButton.setVisibility(View.GONE);
				} else {
					headerClearButton.setVisibility(View.VISIBLE);
				}
				
			}
		});
		headerSearchEditText.addTextChangedListener(searchWatcher);
        alphabeticBar = (QuickAlphabeticBar) findViewById(R.id.alphabeticBar);
        bottomLayout = (RelativeLayout) findViewById(R.id.bottomLayout);
        bottomLayout.setOnTouchListener(this);
        listView.setOnTouchListener(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // 滚动状态改变时调用
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Clearing focus as soon as a drag-scroll starts moves focus off whichever search
                // field was being edited.
                if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
                    View vieww = getCurrentFocus();
                    if (vieww != null) {
                        vieww.clearFocus();
                    }
                }
            }

            // 滚动时一直调用
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }
        });
	}
	/**
	 * Rebuilds displayItems and replaces the adapter so the new section counts take effect; the
	 * header and footer views stay, since they belong to the ListView. Called after the contacts
	 * permission is granted and from reloadOnRestart.
	 */
	private void refreshList() {
		displayItems.clear();
        buildDisplayItems();
        if (null != queryResults) {
            searchResultCount = queryResults.size();
        }
        adapter = new FriendPickAdapter(this, displayItems, friendCount, phoneContactCount, contactCount,alphabeticBar,authorityId, mixGroupCount);
        adapter.setPhoneMode(searchResultCount);
        listView.setAdapter(adapter);
	}
	
	/**
	 * On grant the list is rebuilt so contact rows can appear; a denial leaves the screen
	 * unchanged.
	 */
	private void requestContactsPermission() {

        String contactPermission = Manifest.permission.READ_CONTACTS;

        // Check read contacts permission
        requestPermissions("MsgChooseFriendActivity", "contact", true,
                new String[]{contactPermission}, new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted(PermissionManager.PermissionResult permissionResult) {
                        refreshList();
                    }

                    @Override
                    public void onDenied(PermissionManager.PermissionResult permissionResult, boolean neverAsk) {
                    }
                });
    }

	/**
	 * DialogUtils.checkPermissionWithMessage is consulted first with code 1, and only its
	 * onGranted path leads on to the READ_CONTACTS request.
	 */
	public final void requestPermissionForContacts() {
		DialogUtils.checkPermissionWithMessage(this, new PermissionDialogCallback() {
			@Override
			public void onGranted() {
				requestContactsPermission();
			}

			@Override
			public void onDenied() {

			}
		}, 1);
	}

	/**
	 * footerLayout exists only when addContactsFooter added it, so the null checks make this a
	 * no-op otherwise.
	 */
	private void removeContactsFooter() {
		if (null != listView && null != footerLayout) {
			listView.removeFooterView(footerLayout);
		}
	}
	/**
	 * An empty query restores the full list synchronously with mode 0 and no task; any other text
	 * starts a new SearchTask for that text on every change.
	 */
	private void searchContacts(String string) {
		if (contactsPermissionEnabled) {
			if (StringHelper.isEmpty(string)) {
				adapter.setHighlightSearch(false);
				adapter.updateData(displayItems, friendCount,
						phoneContactCount, contactCount,
						0);
				return;
			}
			SearchTask task = new SearchTask();
			task.execute(new String[]{string});
			searchKeyword = string;
		} else {
			if (StringHelper.isEmpty(string)) {
				adapter.setHighlightSearch(false);
				adapter.updateData(displayItems, friendCount,
						phoneContactCount, contactCount,
						0);
				return;
			}
			SearchTask task = new SearchTask();
			task.execute(new String[]{string});
			searchKeyword = string;
		}
	}
	/**
	 * Scans the type 4 rows of displayItems rather than circleList. The first pass adds circles
	 * whose note or name contains the query; the rest go to a second, initials pass. Only the
	 * query is upper-cased before comparing. Returns how many type 4 rows were appended to
	 * itemList, substring matches first.
	 */
	public final int addContactMatches(ArrayList itemList, String filter) {
		CircleList resultCircles = new CircleList(this);
		int size = 0;
		size = 0;
		String filterUpperCase = filter.toUpperCase();
		if (filterUpperCase == null||filterUpperCase.equals("")){
			
		} else{
			CircleList unmatchedCircles = new CircleList(this);
			size = displayItems.size();
			for (Object temp : displayItems) {
				ListItem listItem = (ListItem) temp;
				if (listItem == null)
					continue;
				if (4 != listItem.type)
					continue;
				Circle circle = listItem.extra;
				if (circle != null) {
					if (StringHelper.isEmpty(circle.note))
						circle.note = TextUtil.decodeText(circle.name);
					if (circle.note.contains(filterUpperCase) ||
							circle.name.contains(filterUpperCase)) {
						resultCircles.add(circle);
						continue;
					}
					unmatchedCircles.add(circle);
				}
			}
			size = unmatchedCircles.size();
			// Initials pass: the note is split on spaces and each query character must equal the
			// first character of the word at the same position. For note "ZHANG SAN FENG" and
			// query "ZS" the words are ZHANG, SAN, FENG; 3 is at least 2, Z matches Z and S
			// matches S, so the circle is added. A query longer than the word count is skipped.
			for (int index = 0; index < size; index++) {
				Circle circle = (Circle) unmatchedCircles.get(index);
				if (StringHelper.isEmpty(circle.note))
					circle.note = TextUtil.decodeText(circle.name);
				if (circle.note != null && circle.note.length() > 0) {
					String[] words = circle.note.split(" ");
					if (words.length < filterUpperCase.length())
						continue;
					boolean matched = true;
					for (int index1 = 0; index1 < filterUpperCase.length(); index1++) {
						if (filterUpperCase.charAt(index1) != words[index1].charAt(0)) {
							matched = false;
							break;
						}
					}
					if (!matched) {
						continue;
					}
				}
				resultCircles.add(circle);
			}
		}
		int contactMatches = 0;
		size = resultCircles.size();
		for (int index = 0; index < size; index++) {
			Circle circle = (Circle) resultCircles.get(index);
			if (circle != null) {
				ListItem listItem = new ListItem();
				contactMatches++;
				listItem.extra = circle;
				listItem.type = 4;
				itemList.add(listItem);
			}
		}
		return contactMatches;
	}
	/**
	 * Same two-pass matching as addContactMatches, over the type 1 friend rows, using sortKey,
	 * which is filled from the decoded name when empty. addIfAbsent keeps a friend from being
	 * added twice. Returns the number of type 1 rows appended.
	 */
	private int addFriendMatches(ArrayList itemList, String filter) {
		FriendList resultFriends = new FriendList();
		String filterUpperCase = filter.toUpperCase();
		int size = 0;
		size = 0;
		if (filterUpperCase == null||filterUpperCase.equals("")) {

		} else {
			FriendList unmatchedFriends = new FriendList();
			size = displayItems.size();
			for (Object temp : displayItems) {
				ListItem listItem = (ListItem) temp;
				if (listItem == null)
					continue;
				if (1 != listItem.type)
					continue;
				Friend friend = listItem.friend;
				if (friend != null) {
					if (StringHelper.isEmpty(friend.sortKey))
						friend.sortKey = TextUtil.decodeText(friend.getName());
					if (friend.sortKey.contains(filterUpperCase) ||
							friend.getName().contains(filterUpperCase)) {
						resultFriends.addIfAbsent(friend);
						continue;
					}
					unmatchedFriends.addIfAbsent(friend);
				}
			}
			size = unmatchedFriends.size();

			for (int index = 0; index < size; index++) {
				Friend friend = (Friend) unmatchedFriends.get(index);
				String[] words = friend.sortKey.split(" ");
				if (words.length < filterUpperCase.length())
					continue;
				boolean matched = true;
				for (int i = 0; i < filterUpperCase.length(); i++) {
					// An empty word, as produced by two adjacent spaces in sortKey, counts as a
					// mismatch instead of being indexed.
					if (words[i].length() == 0 || filterUpperCase.charAt(i) != words[i].charAt(0)) {
						matched = false;
						break;
					}
				}
				if (!matched) {
					continue;
				}
				resultFriends.addIfAbsent(friend);
			}
		}
		int friendMatches = 0;
		size = resultFriends.size();
		for (int index = 0; index < size; index++) {
			Friend friend = (Friend) resultFriends.get(index);
			if (friend != null) {
				ListItem listItem = new ListItem();
				friendMatches++;
				listItem.friend = friend;
				listItem.type = 1;
				itemList.add(listItem);

			}
		}
		return friendMatches;
	}

	/**
	 * The mix group entry finishes this screen after starting the next one, while the add-friend
	 * action leaves it open underneath.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.addContacts) {
			requestPermissionForContacts();
		}  else if (id == R.id.mixGroupEntry) {
			Intent intent = new Intent(this, GroupAddFriendToMixChatGroupActivity.class);
			startActivity(intent);
			finish();
		} else if (id == R.id.numberManager) {
			showNumberManagerPrompt();
		} else if (id == R.id.addFriend) {
			Intent addIntent = new Intent();
            addIntent.setClass(this, AddFriendActivity.class);
            startActivity(addIntent);
        } else if (id == R.id.cancel) {
			finish();
		} else if (id == R.id.clearSearch) {
			searchEditText.setText("");
		}
	}

	/**
	 * When the session's isIdle is false a dialog is shown and nothing else happens; during a call
	 * the tap is ignored without feedback.
	 */
	private void showNumberManagerPrompt() {
		if (!AppSession.getInstance().isIdle) {
			MessageDialog dialog = new MessageDialog(this);
			dialog.setTitle(R.string.numberManagerTitle);
			dialog.showMessage(R.string.numberManagerMessage);
			dialog.setExtraButton(R.string.noLabel, null);
			dialog.show();
			return;
		}
		if (PhoneUtils.isInCall(this))
			return;
		Intent intent = new Intent(this, PrivatePhoneNumberManagerActivity.class);
		startActivity(intent);
	}

	/**
	 * Forwards the carried messages using chat type 3, the circle branch of sendMessagesToGroup.
	 */
	public void sendToGroup(long groupId) {
		sendMessagesToGroup(groupId,3);
	}
	public ArrayList getShareDatas() {
		return shareDatas;
	}
	public String getFromSource() {
		return fromSource;
	}
	public void showNotRegisteredDialog()  {
		MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(R.string.notRegisteredTitle);
		String message = getResources().getString(R.string.notRegisteredMessage);
		dialog.showMessageText(message);
		dialog.setExtraButton(R.string.noLabel, null);
		dialog.show();
	}

	/**
	 * Request 1 returns a chosen group, request 2 a chosen sending number. In request 1 the "to"
	 * checks come before the fromSource check, so a "to" of ShareActivity sets a result even when
	 * fromSource is ChatListViewActivity. Every OK result of request 1 finishes this screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				String to = data.getStringExtra("to");
				String groupId = data.getStringExtra("groupId");
				String groupName = data.getStringExtra("groupName");
				if (to != null && (to.equals("ShareActivity") || to.equals("AlbumCameraActivity") ||
						to.equals("PasswordDetalisActivity")|| to.equals("ChatActivity"))) {
					Intent intent = new Intent(MsgChooseFriendActivity.this,
							ShareActivity.class);
					intent.putExtra("groupType", 3);
					intent.putExtra("groupId", groupId);
					intent.putExtra("groupName", groupName);
					setResult(RESULT_OK, intent);
				}else if (to != null && to.equals("NewNoteActivity")) {
					Intent intent = new Intent(MsgChooseFriendActivity.this,
							NewNoteActivity.class);
					intent.putExtra("groupType", 3);
					intent.putExtra("groupId", groupId);
					intent.putExtra("groupName", groupName);
					setResult(RESULT_OK, intent);
				} else if (to != null
						&& "ChatListViewActivity".equals(fromSource)){
					// Only the ChatListViewActivity source sends directly here, and the returned
					// groupId must be a decimal number.
					long id = Long.parseLong(groupId);
					sendToGroup(id);
				} else if(to != null && to.equals("SyveViaShareActivity")) {
					Intent intent = new Intent(MsgChooseFriendActivity.this,
							SyveViaShareActivity.class);
					intent.putExtra("groupType", 3);
					intent.putExtra("groupId", groupId);
					intent.putExtra("groupName", groupName);
					setResult(RESULT_OK, intent);
				}
				finish();
			}
			break;
		case 2:
			if (RESULT_OK == resultCode){
				phoneNumber = data.getStringExtra("phone_number");
				// countryCode is the decimal text of the int extra, "-1" when the extra is absent.
				countryCode = ""+data.getIntExtra("country_code", -1);
				// The adapter's selected contact and selected index pick the PhoneEntry used
				// below; contact is null when the user typed a number instead.
				Contact contact = adapter.getSelectedGroup();
				// From the chat list the messages are stored and sent as chat type 10 to the
				// contact's or typed number; a number that does not parse as a long finishes the
				// screen without sending.
				if ("ChatListViewActivity".equals(fromSource)) {
					if (contact != null && !StringHelper.isEmpty(phoneNumber)) {
						// From contact list, check the country code first
						if (!StringHelper.isEmpty(countryCode) &&
								!PhoneNumberUtil.isSameCountry(((PhoneEntry) contact.numbers.get(adapter.getSelectedIndex())).number, Short.valueOf(countryCode))) {
							// Different country code => invalid
							showNotRegisteredDialog();
							// Returning after a dialog skips the finish at the end, so the screen
							// stays open for another choice.
							return;
						}
						String phone = PhoneNumberUtil.normalizePhoneNumber(((PhoneEntry) contact.numbers.get(adapter.getSelectedIndex())).number);
						long id;
						try {
							id = Long.parseLong(phone);
						} catch (NumberFormatException e) {
							finish();
							return;
						}
						// phoneNumber, the chosen sending number, must be all digits for
						// Long.parseLong here.
						sendMessagesToPhone(id, 10, Long.parseLong(phoneNumber));
					} else if (!StringHelper.isEmpty(pendingNumber) && !StringHelper.isEmpty(phoneNumber)) {
						// Not from contact list, try number input
						String number = PhoneNumberUtil.normalizePhoneNumberLoose(pendingNumber);
						long parsedNumber;
						try {
							parsedNumber = Long.parseLong(number);
						} catch (NumberFormatException ne) {
							finish();
							return;
						}
						sendMessagesToPhone(parsedNumber, 10, Long.parseLong(phoneNumber));
					}
				} else if (contact != null) {
					String displayName = contact.getDisplayName(this);
					if (phoneNumber != null && !"".equals(phoneNumber)) {
						String number =	((PhoneEntry) contact.numbers.get(adapter.getSelectedIndex())).number;
						if (!StringHelper.isEmpty(countryCode)
								&& PhoneNumberFormatUtil.isCountryCodeValid(Integer.valueOf(countryCode))) {
							number = PhoneNumberFormatUtil.formatNumberNoSeparator(number);
							if (StringHelper.isEmpty(number)) {
								// Invalid number!
								showNotRegisteredDialog();
								return;
							}
							if (contact.local) {
								Analytics.logEvent("message", "contacts_select_private");
							} else {
								Analytics.logEvent("message", "contacts_select_su");
							}
							PhoneSmsUtil.openMcNumberChat(this, number, phoneNumber, displayName);
						} else if (!StringHelper.isEmpty(countryCode) &&
								PhoneNumberUtil.isSameCountry(number, Short.valueOf(countryCode))) {
							// Self-country phone
							number = PhoneNumberUtil.normalizePhoneNumber(number);
							// Rejects a chosen number outside the special country codes when the
							// sending number's code is one of them.
							if (!PhoneNumberUtil.isSpecialCountryCode(Integer.valueOf(PhoneNumberUtil.getCountryCodeOf(number))) &&
									PhoneNumberUtil.isSpecialCountryCode(Integer.valueOf(countryCode))) {
								// Special country number
								showNotRegisteredDialog();
								return;
							}
							if (contact.local) {
								Analytics.logEvent("message", "contacts_select_private");
							} else {
								Analytics.logEvent("message", "contacts_select_su");
							}
							PhoneSmsUtil.openBriveToChat(this, number, phoneNumber, displayName);
						} else {
							// Invalid country code!
							showNotRegisteredDialog();
							return;
						}
					} else {
						String myPhoneNumber = ((PhoneEntry) contact.numbers.get(adapter.getSelectedIndex())).number;
						PhoneSmsUtil.openSmsComposeWithNumber(this, "" + myPhoneNumber);
					}
				} else if (!StringHelper.isEmpty(pendingNumber) && !StringHelper.isEmpty(phoneNumber)) {
					// Pending number input
					String number = null;
					if (!PhoneUtils.isValidNumberLength(pendingNumber)) {
						ToastUtil.showToastRes(this, R.string.invalidNumberToast);
						return;
					}
					if (!StringHelper.isEmpty(countryCode)
							&& PhoneNumberFormatUtil.isCountryCodeValid(Integer.valueOf(countryCode))) {
						number = PhoneNumberFormatUtil.formatNumberNoSeparator(pendingNumber);
						if (StringHelper.isEmpty(number)) {
							// Invalid number!
							showNotRegisteredDialog();
							return;
						}
						Analytics.logEvent("message", "number_entered_su");
						PhoneSmsUtil.openMcNumberChat(this, number, phoneNumber, number);
					} else if (!StringHelper.isEmpty(countryCode)
							&& PhoneNumberUtil.isSpecialCountryCode(Short.valueOf(countryCode).shortValue())
							&& !PhoneNumberUtil.isSameCountry(pendingNumber, Short.valueOf(countryCode))) {
						showNotRegisteredDialog();
						return;
					} else {
						Analytics.logEvent("message", "number_entered_su");
						PhoneSmsUtil.openVirtualContactChat(this, pendingNumber, phoneNumber, pendingNumber);
					}
				}
				// Reached by every branch of request 2 that did not return early, so any
				// successful choice closes the picker.
				finish();
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Views come before data because initData needs the list and header views. headerLayout is
	 * forced visible, then updateHeaderVisibility applies the real state, and the footer is added
	 * last because it depends on contactsPermissionEnabled set during initData.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.msg_choose_number);
		setTitleText(getString(R.string.selectFriendTitle));
		initViews();
		initData();
		headerLayout.setVisibility(View.VISIBLE);
		friendsLayout.setVisibility(View.GONE);
		updateHeaderVisibility();
		addContactsFooter();
		Analytics.logEvent("message", "message_receiver_view");
	}
	/**
	 * The footer is added only when READ_CONTACTS is missing and contact rows are enabled. It is
	 * wrapped in footerLayout, which is the view removeContactsFooter later removes, and its
	 * button routes through onClick to requestPermissionForContacts.
	 */
	private void addContactsFooter() {
		hasContactsPermission = (PermissionManager.isPermissionMissing(this, Manifest.permission.READ_CONTACTS));
		if (hasContactsPermission && contactsPermissionEnabled) {
			View contactAuthView = getLayoutInflater().inflate(R.layout.add_contacts_footer, null);
	        footerLayout = new LinearLayout(this);
			contactAuthView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
			footerLayout.addView(contactAuthView);
	        listView.addFooterView(footerLayout);
			addContactsButton = (Button) contactAuthView.findViewById(R.id.addContacts);
			// Footer: ask contacts permission
			addContactsButton.setOnClickListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The alphabetic bar is set up against the list only when contacts are enabled, and is
		// hidden when there are neither type 2 nor type 3 rows to index.
		if (contactsPermissionEnabled) {
			adapter.resumeLoading();
			alphabeticBar.init(this);
			alphabeticBar.setListView(listView);
			alphabeticBar.setHight(alphabeticBar.getHeight());
            if (phoneContactCount <= 0 && contactGroupCount <= 0) {  // If no others, remove alphabetic bar
                alphabeticBar.setVisibility(View.GONE);
            } else {
                alphabeticBar.setVisibility(View.VISIBLE);
            }
		} else {
			alphabeticBar.setVisibility(View.GONE);
		}
		if(adapter!=null){
			adapter.resumeLoading();
		}
		// Once READ_CONTACTS is granted, for example after returning from the permission flow, the
		// prompt footer is removed.
		if (!PermissionManager.isPermissionMissing(this, Manifest.permission.READ_CONTACTS)) {
			removeContactsFooter();
		}
	}
	@Override
	public void onRestart() {
		super.onRestart();
		reloadOnRestart();
	}

	/**
	 * hasContactsPermission records that READ_CONTACTS was missing at the footer check, so the
	 * list is rebuilt on restart only for screens that started without the permission and have it
	 * now.
	 */
	public final void reloadOnRestart() {
		if (PermissionManager.isPermissionMissing(this, Manifest.permission.READ_CONTACTS)) {
            return;
        }
        if (contactsPermissionEnabled) {
			if (hasContactsPermission) {
				refreshList();
			}
		}
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	/**
	 * Loading is released on stop and paused on pause; onResume resumes it through the same
	 * adapter.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (null != adapter) {
			adapter.releaseLoading();
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		if (null != adapter) {
			adapter.pauseLoading();
		}
	}

	/**
	 * Stores every carried message in the chat for groupId and dispatches each by its type: direct
	 * sends, file tasks, upload tasks or composite uploads. Chat type 0 targets a friend, type 3 a
	 * circle; for other values the messages are stored but nothing is dispatched. The literal 0
	 * passed to reportSelection makes it refresh the chat key for groupId whatever chatType is.
	 */
	public void sendMessagesToGroup(long groupId, int chatType) {
		reportSelection(0, groupId);
		ChatGroup chatGroup = null;
		String name="";
		Circle circle=null;
		if (chatType == 0) {
			// For chat type 0 the id must belong to an owned friend, since getName is called on
			// the lookup result.
			Friend friend = currentUser.getOwnedFriends().getByUserId(groupId);
			name=friend.getName();
		}else{
			circle = currentUser.getFriendRequests().findCircle(groupId);
			if(circle!=null)
				name=circle.name;
		}
		chatGroup = ChatGroupTableOperation.getChatGroupByGroupIdTypeAuthority(this, groupId,
				chatType, authorityId);
		int chatGroupId = 0;
		for (int i = 0; i < messages.size(); i++) {
			ChatGroupMessage msg = messages.get(i);
			// The chat group is resolved once, on the first message: an existing row's id is
			// reused, otherwise a new group with lock level 1 and lock time 5 is inserted, and
			// every later message shares that chatGroupId.
			if (i == 0) {
				if (chatGroup != null) {
					chatGroupId = chatGroup.id;
				}
				if (chatGroupId == 0) {
					ChatGroup newGroup = new ChatGroup();
					newGroup.authorityId = authorityId;
					newGroup.groupName = name;
					newGroup.groupType = chatType;
					newGroup.groupId = groupId+"";
					newGroup.groupOwnerId = currentUser.getMyProfile().userId + "";
					newGroup.lastLockLevel = 1;
					newGroup.lastLockTime = 5;
					chatGroupId = ChatGroupTableOperation.insertChatGroup(newGroup, this);
				}
			}
			// Types 100, 102 and 103 are stored and dispatched as 0, 2 and 3, so the branches
			// below see the remapped type.
			if (100 == msg.messageType) {
				msg.messageType = 0;
			} else if (102 == msg.messageType) {
				msg.messageType = 2;
			} else if (103 == msg.messageType) {
				msg.messageType = 3;
			}
			msg.chatGroupId = chatGroupId;
			msg.kexinId = groupId+"";
			msg.chatterName = name;
			msg.isReadedFlag = 10;
			msg.time = DateUtil.nowDateTime();
			msg.jucoreMsgId = Jucore.getInstance().getMessageInstance()
					.AllocMessageID();
			msg.isSelf = 1;
			// Lock settings follow the existing chat group, or the same 1 and "5" defaults used
			// for a newly inserted group.
			if (chatGroup != null) {
				msg.lockLevel = chatGroup.lastLockLevel;
				msg.lockTime = chatGroup.lastLockTime + "";
			} else {
				msg.lockLevel = 1;
				msg.lockTime = "5";
			}
			msg.readedCount = 0;
			msg.deleteCount = 0;
			// The row is inserted before dispatch because forwardEncryptedMessage and
			// forwardFileMessage later update it by jucoreMsgId.
			ChatGroupMessageTable.insertMessage(msg, this, authorityId);

			UploadTaskCreator uploadTaskCreator = new UploadTaskCreator();
			int msgType = msg.messageType;
			if (msgType == 0 || msgType == 17 || msgType == 100) {
				MsgIdUtil messageSender = new MsgIdUtil();
				if (chatType == 0) {
					messageSender.sendToFriend(msg, groupId,
							currentUser.getMyProfile().userId, chatType);
				} else if (3 == chatType && circle != null) {
					// The owner is parsed from the stored group's groupOwnerId, or is the user's
					// own id for a newly created group; if parsing fails it stays 0 and the send
					// is skipped.
					long ownerId = 0L;
					if (chatGroup != null) {
						try {
							ownerId = Long.parseLong(chatGroup.groupOwnerId);
						} catch (Exception e) {
						}
					} else {
						ownerId = currentUser.getMyProfile().userId;
					}

					if (0L != ownerId) {
						messageSender.sendToGroupOwner(msg, groupId, ownerId, chatType);
					}
				}
				// Every sent message except type 17 gets a timeout checker keyed by its newly
				// allocated jucoreMsgId.
				if (17 != msg.messageType) {
					// Register message sent timeout checker
					new MessageTimeoutTask(msg.jucoreMsgId, this).schedule();
				}
			} else if (msgType == 18) {

				if (chatType == 0) {
					uploadTaskCreator.createFileTask(msg,
							(int) currentUser.getMyProfile().publicUserId,
							groupId, chatType, currentUser.getMyProfile().userId, authorityId);
				} else if (3 == chatType && circle != null) {
					uploadTaskCreator.createFileTask(msg,
							(int) currentUser.getMyProfile().publicUserId,
							groupId, chatType, circle.creatorId, authorityId);
				}
			} else if (msgType == 5) {
				// The record files are copied to fresh paths and the stored row is updated before
				// the upload task is created.
				forwardFileMessage(msg, groupId, chatType, chatGroup);
				if (chatType == 0) {
					uploadTaskCreator.createUploadTaskFromMessage(msg, (int) currentUser.getMyProfile().publicUserId,
							groupId, chatType,
							currentUser.getMyProfile().userId, authorityId);
				} else if (3 == chatType && circle != null) {
					uploadTaskCreator.createUploadTaskFromMessage(msg, (int) currentUser.getMyProfile().publicUserId,
							groupId, chatType, circle.creatorId, authorityId);
				}
			} else if (msgType == 3) {
				if (chatType == 0) {
					// msg.lockTime is a string here and must parse as an int; it was set to a
					// number earlier in this loop.
					uploadTaskCreator.addUploadTaskWithExtra(msg.message,
							(int) currentUser.getMyProfile().publicUserId,
							groupId, msg.lockLevel, chatType,
							3, msg.id, currentUser.getMyProfile().userId,
							msg.jucoreMsgId, authorityId, msg.subPath,Integer.parseInt(msg.lockTime));
				} else if (3 == chatType && circle != null) {
					uploadTaskCreator.addUploadTaskWithExtra(msg.message, (int) currentUser.getMyProfile().publicUserId, groupId,
							msg.lockLevel, chatType,
							3, msg.id, circle.creatorId,
							msg.jucoreMsgId, authorityId, msg.subPath,Integer.parseInt(msg.lockTime));
				}
			} else if (msgType == 61) {
				// add document upload task
				if (chatType == 0) {
					uploadTaskCreator.addDocumentUploadTask(msg.message,
							(int)currentUser.getMyProfile().publicUserId,
							groupId, msg.lockLevel, chatType,
							msg.messageType, msg.id, currentUser.getMyProfile().userId,
							msg.jucoreMsgId, authorityId, Integer.parseInt(msg.lockTime),msg.subPath);
				} else if (3 == chatType && circle != null) {
					uploadTaskCreator.addDocumentUploadTask(msg.message, (int) currentUser.getMyProfile().publicUserId, groupId,
							msg.lockLevel, chatType,
							msg.messageType, msg.id, circle.creatorId,
							msg.jucoreMsgId, authorityId, Integer.parseInt(msg.lockTime),msg.subPath);
				}
			} else {
				// Type 2 first copies its three media files and records an album entry, then falls
				// through to the same composite upload as every other type.
				if (msgType == 2) {
					//copy composite file
					forwardEncryptedMessage(msg, groupId, chatType, chatGroup);
				}
				if (chatType == 0) {
					uploadTaskCreator.addCompositeUploadTask(msg.message,
							(int) currentUser.getMyProfile().publicUserId,
							groupId, msg.lockLevel, chatType,
							msg.messageType, msg.id, currentUser.getMyProfile().userId,
							msg.jucoreMsgId, authorityId, Integer.parseInt(msg.lockTime));
				} else if (3 == chatType && circle != null) {
					uploadTaskCreator.addCompositeUploadTask(msg.message, (int) currentUser.getMyProfile().publicUserId, groupId,
							msg.lockLevel, chatType,
							msg.messageType, msg.id, circle.creatorId,
							msg.jucoreMsgId, authorityId, Integer.parseInt(msg.lockTime));
				}

			}
		}
	}

	//Send mobile phone number message
	public final void sendMessagesToPhone(long phoneNumber, int chatType, long myPhoneNumber) {
		ChatGroup chatGroup = ChatGroupTableOperation.getChatGroupByKeys(this, phoneNumber, myPhoneNumber, chatType, authorityId);
		int chatGroupId = 0;
		if (chatGroup == null) {
			chatGroup = new ChatGroup();
			chatGroup.authorityId = authorityId;
			chatGroup.groupType = chatType;
			chatGroup.groupId = phoneNumber + "";
			chatGroup.groupOwnerId = myPhoneNumber + "";
			chatGroup.lastLockLevel = 3;
			chatGroup.lastLockTime = 0;
			chatGroupId = ChatGroupTableOperation.insertChatGroup(chatGroup, this);
		} else {
			chatGroupId = chatGroup.id;
		}
		String myNumber = "";
		if (PhoneNumberUtil.isShortNumber(phoneNumber + "")) {
			myNumber = "1|" + phoneNumber;
		} else {
			PhoneNumberHelper helper = new PhoneNumberHelper();
			PSTNPhoneNumber pstnNumber = helper.toPstnNumber(phoneNumber + ""
					,PhoneNumberUtil.getCountryCodeOf(phoneNumber + ""));
			if (pstnNumber != null) {
				myNumber = pstnNumber.countryCode + "|" + pstnNumber.remainNum;
			}
		}
		for (int i = 0; i < messages.size(); i++) {
			ChatGroupMessage msg = messages.get(i);
			msg.chatGroupId = chatGroupId;
			msg.kexinId = phoneNumber + "";
			msg.chatterName = phoneNumber + "";
			// Type 102 messages whose isReadedFlag is 10 or 11 are skipped entirely, neither
			// stored nor sent; the rest are marked 12, and every other type is marked 10.
			if (102 == msg.messageType) {
				if (msg.isReadedFlag == 11 || msg.isReadedFlag == 10) {
					continue;
				}
				msg.isReadedFlag = 12;
			} else {
				msg.isReadedFlag = 10;
			}
			msg.time = DateUtil.nowDateTime();
			msg.jucoreMsgId = Jucore.getInstance().getMessageInstance()
					.AllocMessageID();
			msg.isSelf = 1;
			ChatGroupMessageTable.insertMessage(msg, this, authorityId);
			// Media for type 102 is copied after the insert, so the path update in
			// copyMessageFiles finds the stored row.
			if (102 == msg.messageType) {
				copyMessageFiles(msg);
			}
			if (!StringHelper.isEmpty(myNumber)) {
				BriveToMessageSender.sendMessage(myNumber, chatGroup.groupOwnerId, this, msg);
			}
		}
	}

	/**
	 * Derives two sibling paths from the stored path by replacing its first "scompress" segment:
	 * "/x/scompress/a" gives "/x/fcompress/a" and "/x/original/encrypttmp/a". The three files are
	 * copied to fresh MediaPathBuilder paths, and the message column is pointed at the new
	 * original only when all three copies succeed.
	 */
	private void copyMessageFiles(ChatGroupMessage msg) {
		MediaPathBuilder mediaPathBuilder = new MediaPathBuilder();
		mediaPathBuilder.initFilePaths();
		String audioPathTmp = msg.message;
		if (!StringHelper.isEmpty(audioPathTmp)) {
			String fcompressPath = audioPathTmp.replaceFirst("scompress", "fcompress");
			String audioPath = audioPathTmp.replaceFirst("scompress", "original/encrypttmp");
			boolean result1 = copyFile(audioPath, mediaPathBuilder.audioPath);
			boolean result2 = copyFile(audioPathTmp, mediaPathBuilder.originalPath);
			boolean result3 = copyFile(fcompressPath, mediaPathBuilder.compressPath);
			if (result1 && result2 && result3) {
				ChatGroupMessageTable.updateEncryptedColumnByMsgId(
						this, msg.jucoreMsgId, mediaPathBuilder.originalPath, "message", authorityId
				);
			}
		}
	}

	/**
	 * Same three-file copy as copyMessageFiles; after updating the row it also records an album
	 * entry for the compressed copy with kind 0 and duration 0, provided an owner id can be
	 * resolved. msg.kexinId must be numeric, which sendMessagesToGroup ensures by setting it from
	 * groupId.
	 */
	private void forwardEncryptedMessage(ChatGroupMessage msg, long groupId, int chatType, ChatGroup chatGroup) {
		MediaPathBuilder mediaPathBuilder = new MediaPathBuilder();
		mediaPathBuilder.initFilePaths();
		String audioPathTmp = msg.message;
		if (!StringHelper.isEmpty(audioPathTmp)){
			String fcompressPath = audioPathTmp.replaceFirst("scompress", "fcompress");
			String audioPath = audioPathTmp.replaceFirst("scompress", "original/encrypttmp");
			boolean result1 = copyFile(audioPath, mediaPathBuilder.audioPath);
			boolean result2 = copyFile(audioPathTmp, mediaPathBuilder.originalPath);
			boolean result3 = copyFile(fcompressPath, mediaPathBuilder.compressPath);
			if (result1 && result2 && result3) {
				ChatGroupMessageTable.updateEncryptedColumnByMsgId(
						this, msg.jucoreMsgId, mediaPathBuilder.originalPath, "message", authorityId
				);
				long ownerId = 0;
				if (chatGroup != null) {
					try {
						ownerId = Long.parseLong(chatGroup.groupOwnerId);
					} catch (Exception e) {
					}
				} else {
					ownerId = currentUser.getMyProfile().userId;
				}

				if (0L != ownerId) {
					AlbumDataTable.saveChatVideo(groupId, chatType,
							mediaPathBuilder.compressPath, msg.jucoreMsgId, this, ownerId, Long.parseLong(msg.kexinId),0 ,0);
				}
			}
		}
	}

	/**
	 * Needs both message and subPath. It copies them to fresh record and sync paths, points the
	 * "message" and "subMessage" columns at the copies, and records an album entry for the sync
	 * copy with kind 3 and the message's duration.
	 */
	private void forwardFileMessage(ChatGroupMessage msg, long groupId, int chatType, ChatGroup chatGroup) {
		MediaPathBuilder mediaPathBuilder = new MediaPathBuilder();
		mediaPathBuilder.initRecordPaths();
		String audioPathTmp = msg.message;
		String audioPathTmp1 = msg.subPath;
		if (!StringHelper.isEmpty(audioPathTmp) && !StringHelper.isEmpty(audioPathTmp1)) {
			boolean result1 = copyFile(audioPathTmp, mediaPathBuilder.recordPath);
			boolean result2 = copyFile(audioPathTmp1, mediaPathBuilder.syncPath);
			if (result1 && result2) {
				CMTracer.info("ChooseFriendActivity", "copy success . id = "+msg.jucoreMsgId);
				ChatGroupMessageTable.updateEncryptedColumnByMsgId(
						this, msg.jucoreMsgId, mediaPathBuilder.recordPath, "message", authorityId
				);
				ChatGroupMessageTable.updateEncryptedColumnByMsgId(
						this, msg.jucoreMsgId, mediaPathBuilder.syncPath, "subMessage", authorityId
				);
				long ownerId = 0;
				if (chatGroup != null) {
					try {
						ownerId = Long.parseLong(chatGroup.groupOwnerId);
					} catch (Exception e) {
					}
				} else {
					ownerId = currentUser.getMyProfile().userId;
				}
				if (0L != ownerId) {

					AlbumDataTable.saveChatVideo(groupId, chatType,
							mediaPathBuilder.syncPath, msg.jucoreMsgId, this, ownerId, Long.parseLong(msg.kexinId),3,(int)msg.fileTimeDuration);

				}
			}
		}
	}
	/**
	 * Returns false when the source does not exist or any IOException occurs, and true after one
	 * transferTo call; an existing destination file is truncated by FileOutputStream. Streams and
	 * channels are closed in finally, and close errors are ignored.
	 */
	public static boolean copyFile(String src, String dist) {
		FileChannel srcChannel = null;
		FileInputStream fi = null;
		FileOutputStream fo = null;
		FileChannel dstChannel = null;
		try {
			File sFile = new File(src);
			if (!sFile.exists()) {
				return false;
			}
			File dFile = new File(dist);
			fi = new FileInputStream(sFile);
			fo = new FileOutputStream(dFile);
			srcChannel = fi.getChannel();
			dstChannel = fo.getChannel();
			srcChannel.transferTo(0, srcChannel.size(), dstChannel);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fi != null) {
					fi.close();
				}
				if (srcChannel != null) {
					srcChannel.close();
				}
				if (fo != null) {
					fo.close();
				}
				if (dstChannel != null) {
					dstChannel.close();
				}
			} catch (IOException e) {
			}
		}
		return false;
	}
	/**
	 * Only chat type 0 refreshes the chat key through chatSender.
	 */
	private void reportSelection(int chatType, long groupId) {
		if (chatType == 0) {
			chatSender.refreshChatKey(groupId, 0L, chatType, this,authorityId);
		}
	}
	/**
	 * Appends a type 1 row per non-null friend and returns index plus the rows added.
	 */
	private  int addFriendRows(int index, ArrayList items) {
		ListItem item;
		// This local friendList is filteredFriends, not the field of the same name, so excluded
		// and keyless friends are never listed.
		FriendList friendList = filteredFriends;
		for (Object o : friendList) {
			Friend friend = (Friend) o;
			if (friend != null) {
				item = new FriendListAdapter.ListItem();
				++index;
				item.friend = friend;
				item.type = 1;
				items.add(item);
			}
		}
		return index;
	}

	/**
	 * Appends a type 4 row per non-null circle and returns index plus the rows added.
	 */
	private  int addContactRows(int index, ArrayList items) {
		ListItem item;
		CircleList circleList = this.circleList;
		for (Object o : circleList) {
			Circle circle = (Circle) o;
			if (circle != null) {
				item = new FriendListAdapter.ListItem();
				++index;
				item.extra = circle;
				item.type = 4;
				items.add(item);
			}
		}
		return index;
	}

	/**
	 * Appends a type 2 row for each session contact that has at least one number. Collections.sort
	 * reorders the session's shared contact list in place. Returns index plus the rows added.
	 */
	private int addChatGroupRows(int index, ArrayList items) {
		ListItem item;
		ContactList contactList = AppSession.getInstance().getContactList();
		if ((null != contactList) && (false == contactList.isEmpty())) {
			Collections.sort(contactList);
			for (Object o : contactList) {
				Contact c = (Contact) o;
				if ((null != c) && (null != c.numbers) && (c.numbers.size() > 0)) {
					int phoneNumberSize = c.numbers.size();
					item = new FriendListAdapter.ListItem();
					++index;
					item.contact = c;
					item.type = 2;
					items.add(item);
				}
			}
		}
		return index;
	}
}
