/*
 * Lets the user pick people to add to an existing circle. It builds one list in fixed order:
 * friends with a known public key who are not yet circle members, then contact-list entries that
 * have at least one number, then system phone contacts. The list and the sizes of its first two
 * sections go to SelectableContactAdapter, and typing a keyword swaps in a filtered copy built by
 * SearchTask off the UI thread. On completion, the chosen friends are saved as group members. If
 * some picks did not match a friend, a background thread fetches a device id and inviteHandler
 * texts those contacts before closing. A broadcast receiver closes the screen if its circle is
 * deleted.
 */
package ws.cysano.im.ui.group;

import app.adapters.SelectableContactAdapter;
import app.adapters.SelectableContactAdapter.ContactItem;

import app.core3.BroadcastActions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import app.circle.Circle;
import app.circle.CircleList;
import app.circle.FriendList;

import app.contact.Contact;
import app.contact.ContactList;
import app.contact.PhoneEntry;
import app.contact.SystemContactsAccess;

import crypto.CryptoUtil;

import app.db2.CircleMemberDao;

import app.circle.groupmsg.GroupChatInfo;
import app.circle.groupmsg.GroupManager;
import app.circle.groupmsg.MessageSender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import ws.cysano.im.R;

import contacts.ContactSearchHelper;

import app.core2.AppSession;

import app.util.CMTracer;
import app.util.LoadingDialog;
import app.util.PhoneSmsUtil;
import app.util.PhoneUtils;
import app.util.StringHelper;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.contacts.SelectPhoneActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class GroupAddRecommendActivity extends BaseActivity implements
		View.OnClickListener, SelectableContactAdapter.SelectionListener {
	private static final String TAG = "gam";
	/**
	 * Contact-list items get type 2 and phone contacts type 3, while friend items get the literal
	 * 1 in addFriendItems.
	 */
	public final int groupItemType = 2;
	public final int recommendItemType = 3;
	public Circle currentCircle;
	public long circleId;
	public SelectableContactAdapter adapter;
	public CircleList circles;
	public FriendList friendList;
	public List<Long> userIds = null;
	/**
	 * Holds every item in section order (friends, type-2 contacts, type-3 phone contacts), with
	 * ids numbered consecutively from initialCount.
	 */
	public ArrayList<ContactItem> workingList = new ArrayList<>();
	/**
	 * This count and recommendItemCount tell the adapter where the first two sections of
	 * workingList end.
	 */
	public int friendItemCount;
	public int recommendItemCount;
	public ListView listView;
	public Vector<Object> selectedContacts;
	public RelativeLayout emptyLayout;
	public QuickAlphabeticBar alphabeticBar;
	public View headerView;
	public EditText searchInput;
	public LinearLayout searchHintLayout;
	public ImageView searchIcon;
	public ImageView clearButton;
	public RelativeLayout bottomBar;
	public ImageView clearAllButton;
	public LoadingDialog progressDialog;
	public final int initialCount = 0;
	/**
	 * Holds candidate friends rather than the user's picks: those with a known public key, minus
	 * current circle members.
	 */
	public FriendList selectedFriends;
	public Jucore jucore;
	public AppSession friendManager;
	public MyClientInstCallback instCallback;

	// Closes this screen when the circle being edited is deleted
	public BroadcastReceiver circleReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BroadcastActions.deleteCircle.equals(action)) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					long id = bundle.getLong("circleId");
					if (currentCircle.circleId == id) {
						GroupAddRecommendActivity.this.finish();
					}
				}
			}
		}
	};

	/**
	 * Appends the sorted system phone contacts as type-3 items, numbering on from startIndex, and
	 * returns the next free id. For example, startIndex 5 with three contacts yields ids 5, 6 and
	 * 7 and returns 8. A null or empty result adds nothing and returns startIndex unchanged.
	 */
	private int addPhoneContacts(int startIndex) {
		ArrayList<Contact> phoneContacts = SystemContactsAccess
				.getPhoneContactsGrouped(getApplicationContext());
		int id = startIndex;
		if (phoneContacts != null && !phoneContacts.isEmpty()) {
			Collections.sort(phoneContacts);
			for (Contact contact : phoneContacts) {
				ContactItem ci = new ContactItem();
				ci.id = id;
				ci.contact = contact;
				ci.type = recommendItemType;
				workingList.add(ci);
				id++;
			}
		}

		return id;
	}

	private void dismissDialog(LoadingDialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Scans every circle without stopping early, so it returns the last match, or null when no
	 * circle has that id.
	 */
	private Circle findCircleById(long circleid) {
		Circle circle = null;
		for (int i = 0; i < circles.size(); i++) {
			if (circleid == circles.get(i).circleId) {
				circle = circles.get(i);
			}
		}
		return circle;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.groups_contact);

		setTitleText(this.getString(R.string.contactSelect));
		findViewById(R.id.tv_complete).setVisibility(View.VISIBLE);
		findViewById(R.id.tv_complete).setOnClickListener(this);

		// initViews must run first because initData reads listView, alphabeticBar and emptyLayout.
		initViews();
		initData();

		// onDestroy unregisters this receiver.
		registerCircleReceiver();
	}

	private void registerCircleReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(BroadcastActions.deleteCircle);
		PhoneUtils.registerNotExportedReceiver(GroupAddRecommendActivity.this, circleReceiver, filter);
	}

	private void initData() {

		friendManager = AppSession.getOrCreateInstance(this);
		friendList = friendManager.getOwnedFriends();
		circles = friendManager.getFriendRequests();
		userIds = new ArrayList<>();
		jucore = Jucore.getInstance();
		instCallback = new MyClientInstCallback(this);

		selectedFriends = new FriendList();
		// A missing extra gives circle id 0.
		circleId = getIntent().getLongExtra("circleId", 0); // 获取对应的是哪个圈子
		String from = getIntent().getStringExtra("from");
		if (from != null) {
			if (from.equals("FriendActivity")) {

			}
		}

		currentCircle = findCircleById(circleId);
		int id = initialCount;

		// The sections are added in order, and each count is taken right after its section. For
		// example, 4 friends and 6 contacts give friendItemCount 4 and recommendItemCount 6, so
		// phone contacts start at list position 10.
		id = addFriendItems(id);
		friendItemCount = workingList.size();

		id = addGroupItems(id);
		recommendItemCount = workingList.size() - friendItemCount;

		id = addPhoneContacts(id);

		adapter = new SelectableContactAdapter(this.getApplicationContext(),
				workingList, friendItemCount, recommendItemCount,
				alphabeticBar);
		adapter.setListener(this);
		listView.setAdapter(adapter);

		// With nothing to pick, the complete button and the alphabet bar are hidden and the empty
		// layout is shown instead.
		if (workingList.isEmpty()) {
			emptyLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.tv_complete).setVisibility(View.GONE);
			alphabeticBar.setVisibility(View.GONE);
		}

	}

	private void initViews() {
		listView = (ListView) findViewById(R.id.lv_contacts);
		emptyLayout = (RelativeLayout) findViewById(R.id.rl_group_contacts_empty);
		progressDialog = new LoadingDialog(this);
		alphabeticBar = (QuickAlphabeticBar) findViewById(R.id.fadingBar);
		headerView = getLayoutInflater().inflate(
				R.layout.groupadd_search_header, null);
		searchInput = (EditText) headerView
				.findViewById(R.id.ev_groupadd_search);
		clearButton = (ImageView) headerView
				.findViewById(R.id.iv_groupadd_search_clear);
		clearButton.setOnClickListener(this);
		headerView.findViewById(R.id.tv_exit).setOnClickListener(this);
		// The header is added here, before initData sets the adapter, because older ListView
		// versions require headers to be added before the adapter.
		listView.addHeaderView(headerView);
		searchHintLayout = (LinearLayout) headerView
				.findViewById(R.id.ll_groupadd_search_hint);
		searchIcon = (ImageView) headerView
				.findViewById(R.id.iv_groupadd_search);
		searchInput.setHint("");
		// On focus the hint text and search icon appear and the hint layout hides; on losing focus
		// only the hint layout is shown again.
		searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					searchInput.setHint(getResources().getString(
							R.string.search_contact_initia_hint));
					searchHintLayout.setVisibility(View.GONE);
					searchIcon.setVisibility(View.VISIBLE);
				} else {
					searchHintLayout.setVisibility(View.VISIBLE);
				}

			}
		});
		bottomBar = (RelativeLayout) findViewById(R.id.rl_group_multi_select_bottom);
		clearAllButton = (ImageView) findViewById(R.id.iv_btn_multi_select_clear);
		clearAllButton.setOnClickListener(this);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		adapter.pauseAllLoading();
		dismissDialog(progressDialog);
		if (circleReceiver != null) {
			this.unregisterReceiver(circleReceiver);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// These calls undo the registrations made in onResume, so no callback or search runs while
		// the screen is paused.
		jucore.unRegistInstCallback();
		searchInput.removeTextChangedListener(searchWatcher);

		adapter.pauseImageLoading();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The bar is re-bound to the list and its current height on every resume.
		alphabeticBar.init(this);
		alphabeticBar.setListView(listView);
		alphabeticBar.setHight(alphabeticBar.getHeight());

		// Adding the watcher here and removing it in onPause keeps exactly one watcher attached
		// across pause/resume cycles.
		searchInput.addTextChangedListener(searchWatcher);

		// The handler is attached to the callback before the callback is handed to jucore, so the
		// first event already has a target.
		instCallback.registHandler(inviteHandler);
		jucore.registInstCallback(instCallback);

		adapter.resumeImageLoading();
	}

	/**
	 * Works in three passes. First it collects friends whose public key is known; addIfAbsent
	 * keeps duplicates out. Next it drops anyone listed as a member of circleId. Last it appends
	 * the remaining non-null friends as type-1 items numbered from startIndex, and returns the
	 * next free id.
	 */
	private int addFriendItems(int startIndex) {

		CryptoUtil cryptoService = new CryptoUtil();

		// friends whose public key is known
		ArrayList<Friend> friends = friendList;
		if (friends != null) {
			for (Object obj : friends) {
				Friend f = (Friend) obj;
				if (f != null) {

					if (cryptoService.hasFriendPubKey(f.userId)) {
						selectedFriends.addIfAbsent(f);
					}

				}
			}
		}

		ArrayList<GroupChatInfo> groupMembers = CircleMemberDao.listMembers(
				circleId, this);

		// skip friends who are already members of the circle
		for (Object obj : groupMembers) {
			GroupChatInfo info = (GroupChatInfo) obj;
			// An explicit Iterator is used because removing from the list during a for-each loop
			// would throw ConcurrentModificationException.
			for (Iterator<Friend> it = selectedFriends.iterator();it.hasNext();) {
				if (it.next().userId == info.userId) {
					it.remove();
				}
			}
		}

		int id = startIndex;

		for (Object obj : selectedFriends) {
			Friend f = (Friend) obj;
			if (f != null) {
				ContactItem ci = new ContactItem();
				ci.id = id;
				ci.friend = f;
				ci.type = 1;
				workingList.add(ci);
				id++;
			}
		}

		return id;
	}

	/**
	 * Sorts the session's contact list in place and appends only contacts with a non-empty number
	 * list as type-2 items, returning the next free id.
	 */
	private int addGroupItems(int startIndex) {
		ContactList contacts = friendManager.getContactList();

		int id = startIndex;

		if (contacts != null && !contacts.isEmpty()) {
			Collections.sort(contacts);
			for (Object obj : contacts) {
				Contact contact = (Contact) obj;
				if (contact != null && contact.numbers != null
						&& !contact.numbers.isEmpty()) {
					ContactItem ci = new ContactItem();
					ci.id = id;
					ci.contact = contact;
					ci.type = groupItemType;
					workingList.add(ci);
					id++;
				}
			}
		}
		return id;
	}

	/**
	 * Shows the bottom bar and gives the list a bottom margin equal to the bar's height so the bar
	 * does not cover the last rows.
	 */
	@Override
	public void onAllDeselected() {
		bottomBar.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView
				.getLayoutParams();
		params.bottomMargin = getResources().getDimensionPixelSize(
				R.dimen.multi_select_bottom_height);
		listView.setLayoutParams(params);
	}

	/**
	 * Hides the bottom bar and removes the list's bottom margin.
	 */
	@Override
	public void onFirstSelected() {

		bottomBar.setVisibility(View.GONE);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView
				.getLayoutParams();
		params.bottomMargin = 0;
		listView.setLayoutParams(params);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_groupadd_search_clear:
			searchInput.setText("");
			break;

		// Clears every selection in the adapter and restores the layout with the bar hidden and no
		// margin.
		case R.id.iv_btn_multi_select_clear:
			adapter.clearSelection();
			bottomBar.setVisibility(View.GONE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView
					.getLayoutParams();
			params.bottomMargin = 0;
			listView.setLayoutParams(params);
			break;

		case R.id.tv_exit:
			finish();
			break;
		case R.id.tv_complete:
			// Rebuilds userIds from the current selection, then turns those ids into GroupContact
			// entries for the ones found in friendList.
			collectSelectedUserIds();
			long[] selectedLocalIDs = new long[0];
			selectedContacts = new Vector<>();
			collectSelectedContacts(selectedContacts, selectedLocalIDs);
			// Members are saved and the message is sent only when at least one selected id matched
			// a friend.
			if (selectedContacts.size() > 0) {
				GroupManager.saveGroupMembers(userIds, currentCircle.creatorId,
						currentCircle.circleId, this);
				MessageSender.sendMessageType20(currentCircle.creatorId);
			}

			// selected phone contacts are invited by SMS
			int sms = adapter.getSelectedCount() - selectedContacts.size();
			if (sms > 0) {
				progressDialog.show();
				startContactSync();
			} else {
				finish();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Clears userIds first so that repeated taps on complete do not pile up ids from earlier
	 * rounds.
	 */
	private void collectSelectedUserIds() {
		userIds.clear();

		ArrayList<ContactItem> selectedContacts = adapter.getSelectedContacts();
		if (selectedContacts != null && !selectedContacts.isEmpty()) {
			for (ContactItem item : selectedContacts) {
				if (item != null)
					userIds.add(item.friend.userId);
			}
		}
	}

	/**
	 * Looks up each selected id in friendList and skips ids with no matching friend, so result can
	 * be shorter than userIds.
	 */
	public void collectSelectedContacts(Vector<Object> result,
			long[] selectedLocalIDs) {
		if (userIds != null && userIds.size() > 0) {
			for (int i = 0; i < userIds.size(); i++) {
				long userId = userIds.get(i);
				Friend fiend = friendList.getByUserId(userId);
				if (fiend != null) {
					GroupContact gc = new GroupContact();
					gc.displayName = fiend.nickName;
					gc.publicUserId = fiend.kID;
					gc.userID = fiend.userId;
					result.add(gc);
				}
			}
		}
	}

	/**
	 * getDeviceId runs on a plain worker thread, and its result comes back to the main thread
	 * through inviteHandler.
	 */
	private void startContactSync() {
		new Thread(contactSyncTask).start();
	}

	/**
	 * Handles message 0 posted by contactSyncTask. It always dismisses the progress dialog. Only a
	 * non-empty device id leads to the SMS invite and finishes the screen; otherwise the screen
	 * stays open.
	 */
	public Handler inviteHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				CMTracer.debug(TAG, "invite contact");
				dismissDialog(progressDialog);
				Bundle data = msg.getData();
				String deviceId = data.getString("deviceID");
				if (!StringHelper.isEmpty(deviceId)) {
					showInviteDialog(deviceId);
					finish();
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * On every edit it trims the text, shows the clear button only for a non-empty keyword, and
	 * refilters. The alphabet bar stays visible only for an empty keyword over a non-empty list.
	 */
	public TextWatcher searchWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			String keyword = s.toString().trim();
			if (StringHelper.isEmpty(keyword)) {
				clearButton.setVisibility(View.GONE);
			} else {
				clearButton.setVisibility(View.VISIBLE);
			}
			searchContacts(keyword);

			if (StringHelper.isEmpty(keyword)) {
				if (workingList == null || workingList.isEmpty()) {
					alphabeticBar.setVisibility(View.GONE);
				} else {
					alphabeticBar.setVisibility(View.VISIBLE);
				}
			} else {
				alphabeticBar.setVisibility(View.GONE);
			}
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

	/**
	 * Runs off the main thread and always posts message 0, even when the device id is empty or
	 * null.
	 */
	public Runnable contactSyncTask = new Runnable() {

		@Override
		public void run() {
			String deviceId = SelectPhoneActivity.getDeviceId(circleId,
					GroupAddRecommendActivity.this);
			Message m = inviteHandler.obtainMessage();
			m.what = 0;
			Bundle data = new Bundle();
			data.putString("deviceID", deviceId);
			m.setData(data);
			inviteHandler.sendMessage(m);
			return;
		}
	};

	/**
	 * An empty keyword restores the full list and its original section counts synchronously; any
	 * other keyword starts a new SearchTask.
	 */
	private void searchContacts(String keyword) {
		boolean search = StringHelper.isEmpty(keyword);
		if (search) {
			adapter.updateData(workingList, friendItemCount,
					recommendItemCount, alphabeticBar);
		} else {
			SearchTask task = new SearchTask();
			task.execute(keyword);
		}
	}

	/**
	 * itemRange is written in doInBackground and read in onPostExecute. AsyncTask runs these one
	 * after the other, so the result sees the range set for its own search.
	 */
	public class SearchTask extends AsyncTask<String, String, ArrayList<?>> {
		public int[] itemRange;

		@Override
		public ArrayList<?> doInBackground(String... params) {
			return filterFriends(params);

		}

		@Override
		public void onPostExecute(ArrayList<?> result) {
			showSearchResults(result);
		}

		public void showSearchResults(ArrayList<?> result) {
			adapter.updateData((ArrayList<ContactItem>) result, itemRange[0],
					itemRange[1], alphabeticBar);
		}

		/**
		 * An empty keyword copies the whole list with the stored section counts. Otherwise
		 * ContactSearchHelper fills result from workingList and returns the sizes of the first two
		 * sections of the filtered list.
		 */
		public ArrayList<?> filterFriends(String... params) {
			ArrayList<ContactItem> result = new ArrayList<>();
			String keyword = params[0];
			if (keyword == null || keyword.equals("")) {
				result.addAll(workingList);
				itemRange = new int[2];
				itemRange[0] = friendItemCount;
				itemRange[1] = recommendItemCount;
				return result;
			}

			int[] range = ContactSearchHelper.searchContacts(result, // out
					params[0], // key word
					workingList); // source contacts

			itemRange = range;

			return result;
		}
	}

	/**
	 * Gathers every non-null phone number from each selected item and sends a single message to
	 * all of them. The message body is a resource string formatted with the channel id.
	 */
	private void showInviteDialog(String channelId) {
		ArrayList<ContactItem> contacts = adapter.getSelectedItems();
		if (contacts != null && !contacts.isEmpty()) {
			List<PhoneEntry> numbers;
			List<String> recipientNumbers = new ArrayList<>();

			for (ContactItem ci : contacts) {
				if (ci != null) {
					numbers = ci.contact.numbers;

					if (numbers != null && !numbers.isEmpty()) {
						for (PhoneEntry pe : numbers) {
							if (pe != null)
								recipientNumbers.add(pe.number);
						}
					}
				}
			}

			String body = String.format(
					getResources().getString(
							R.string.circle_invite_contact_no_dpn_channel),
					channelId);

			PhoneSmsUtil.sendSmsToManyContacts(this,
					recipientNumbers, body);
		}
	}

}
