/*
 * Lets the user pick phone numbers to invite by SMS, from either a system contacts cursor (search
 * tab) or an in-memory list of the app's contacts (contacts tab). Typing in the search box filters
 * the active list: the cursor tab re-queries by display name, while the contacts tab runs a
 * background keyword match. Taps toggle a check mark and record the name and number in a separate
 * pair of lists per tab. Invite merges both pairs, builds an identifier on a worker thread, and
 * then either sends one SMS or opens SendSmsActivity with the arrays. onResume rebuilds all
 * adapters and selection lists each time it runs.
 */
package ws.cysano.im.ui.contacts;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.contact.Contact;
import app.contact.ContactList;
import app.contact.SystemContactsAccess;
import contactadapter.PhoneCursorAdapter;
import app.core2.AppSession;
import app.db2.DatabaseManager;
import app.analytics.Analytics2;
import app.dialog2.MessageDialog;
import app.permission.PermissionCallback;
import app.permission.PermissionManager;
import app.resources.ColorRes;
import resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.search.ContactSearchUtil;
import app.util.ClickGuard;
import app.util.ContactPhotoLoader2;
import app.util.DialogUtils;
import app.util.LoadingDialog;
import app.util.PhoneSmsUtil;
import app.util.StringHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import adapters.ContactIndexAdapter;

import ws.cysano.im.ui.view.BaseActivity;

/**
 * isSearchMode decides which adapter the list shows and which selection lists taps write to; it
 * starts true, so the cursor tab shows first.
 */
public class SelectPhoneActivity extends BaseActivity implements View.OnClickListener {
	public AutoCompleteTextView searchInput;
	public Button inviteButton;
	public ImageView clearSearchButton;
	public Button searchTab;
	public Button contactsTab;
	public boolean isSearchMode = true;
	private FilterContactsTask filterTask;
	public ListView contactListView;
	public ContactIndexAdapter contactAdapter;
	public PhoneCursorAdapter cursorAdapter;
	public QuickAlphabeticBar alphabetBar;
	public ContactPhotoLoader2 photoLoader;
	public TextView hintView;
	public LinearLayout hintLayout;

	public LoadingDialog progressDialog;
	public AppSession contactManager;
	public int selectedCount;
	public long shareCircleId;

	public List<String> selectedNames;
	public List<String> selectedNumbers;
	public List<String> searchSelectedNames;
	public List<String> searchSelectedNumbers;

	public List<Contact> allContacts;
	public View headerView;
	public LinearLayout noResultLayout;
	public ImageView searchHintIcon;
	public SearchBarHolder searchBar;
    public RelativeLayout titleLayout;
    //when query contacts, will not use name + number, just use name
	public FilterQueryProvider searchQueryProvider = new FilterQueryProvider() {
		@Override
		public Cursor runQuery(CharSequence constraint) {
			String where = null;
			if (!StringHelper.isEmpty(constraint.toString().trim())){
				where = "display_name like '%" + constraint.toString().replace("'", "''") + "%'";
			}
			Cursor cursor = SystemContactsAccess.getPhoneInviteCursor(SelectPhoneActivity.this, where);
			if (cursorAdapter != null) cursorAdapter.setCurrentCursor(cursor);

			return cursor;
		}};

	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			// The list has a header view, so the raw position is shifted by the header count; with
			// one header, a tap at position 3 is contact index 2.
			int posp = pos - contactListView.getHeaderViewsCount();
			if (parent.getId() == ResourceIds2.phone_list) {
				ImageView nameCB = (ImageView) view.findViewById(ResourceIds2.item_check);
				TextView nameText = (TextView) view.findViewById(ResourceIds2.item_name);
				TextView numberText = (TextView) view.findViewById(ResourceIds2.item_number);
				String name = nameText.getText().toString().trim();
				String number = numberText.getText().toString().trim();
				Long contactId = (Long) numberText.getTag();

				// The check image's tag holds the checked state, and every tap flips it.
				boolean check = (Boolean) nameCB.getTag();
				if (check) {
					nameCB.setTag(false);
					nameCB.setBackgroundResource(ResourceIds.check_off);
					// Search-tab selections are keyed by contact id in the cursor adapter.
					// Contacts-tab selections are keyed by the shifted position in the contact
					// adapter. Both are kept in step with the name and number lists used at send
					// time.
					if (isSearchMode) {
						searchSelectedNames.remove(name);
						searchSelectedNumbers.remove(number);
						cursorAdapter.selectedContacts.remove(contactId);

					} else {
						selectedNames.remove(name);
						selectedNumbers.remove(number);
						// Boxing the position makes remove take it as a key, matching the key
						// given to put below.
						contactAdapter.selectedPositions.remove(Integer.valueOf(posp));

					}
				} else {
					nameCB.setTag(true);
					nameCB.setBackgroundResource(ResourceIds.check_on);
					if (isSearchMode) {
						searchSelectedNames.add(name);
						searchSelectedNumbers.add(number);
						cursorAdapter.selectedContacts.put(contactId, name);

					} else {
						selectedNames.add(name);
						selectedNumbers.add(number);
						contactAdapter.selectedPositions.put(posp, name);

					}
				}
			}
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.activity_select_phone);

		initViews();

		// The system READ_CONTACTS request is made only after this message step reports granted.
		DialogUtils.checkPermissionWithMessage(SelectPhoneActivity.this,new PermissionCallback(){

			@Override
			public void onGranted() {
				requestContactsPermission();
			}

			@Override
			public void onDenied() {

			}},4);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops photo loading, then closes the search cursor if it is still open. Any error from
		// close is swallowed.
		photoLoader.shutdown();
		if (cursorAdapter != null) {
			Cursor cursor = cursorAdapter.getCursor();
			if (cursor != null) {
				try {
					if (!cursor.isClosed())
						cursor.close();
				} catch (Throwable e) {

				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The watcher is removed here and added back in onResume, so it is never registered twice.
		searchInput.removeTextChangedListener(searchTextWatcher);
	}

	@Override
	public void onResume() {
		super.onResume();
		// initAdapters runs on every resume, so the selection lists and adapters are rebuilt each
		// time and earlier ticks are dropped.
		initAdapters();
		photoLoader.resume();
		alphabetBar.init(this);
		alphabetBar.setListView(contactListView);
		// A visible clear button means there is search text, and the alphabet bar is hidden while
		// a filter is active.
		if (clearSearchButton.getVisibility() == View.VISIBLE) {
			alphabetBar.setVisibility(View.GONE);
		} else {
			alphabetBar.setVisibility(View.VISIBLE);
		}
		alphabetBar.setHight(alphabetBar.getHeight());
		searchInput.addTextChangedListener(searchTextWatcher);
	}

	private void initViews() {
		//search block
		hintLayout = (LinearLayout) findViewById(ResourceIds2.hint_layout);
		hintView = (TextView) findViewById(ResourceIds2.hint_text);

		searchTab = (Button) this.findViewById(ResourceIds2.search_tab);
		searchTab.setOnClickListener(this);
		contactsTab = (Button) this.findViewById(ResourceIds2.contacts_tab);
		contactsTab.setOnClickListener(this);
		searchInput = (AutoCompleteTextView) this.findViewById(ResourceIds2.search_input);
		//invite block
		inviteButton = (Button) findViewById(ResourceIds2.invite_button);
		inviteButton.setOnClickListener(this);

		clearSearchButton = (ImageView) this.findViewById(ResourceIds2.clear_search);
		clearSearchButton.setVisibility(View.GONE);
		clearSearchButton.setOnClickListener(this);

		//contact list block
		LayoutInflater inflater = getLayoutInflater();
		// The header holds the no-result block and a second search bar, and it counts toward the
		// list's header views.
		headerView = inflater.inflate(LayoutIds.select_phone_header, null);
		noResultLayout = (LinearLayout) headerView.findViewById(ResourceIds2.no_result_layout);
		searchHintIcon = (ImageView) headerView.findViewById(ResourceIds2.search_hint_icon);


		contactListView = (ListView) this.findViewById(ResourceIds2.phone_list);
		contactListView.addHeaderView(headerView);
		contactListView.setOnItemClickListener(itemClickListener);

		searchBar = new SearchBarHolder(headerView);
		searchBar.editText.addTextChangedListener(searchTextWatcher);
		searchBar.editText.setHint("");

		searchBar.editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {  

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focus in either direction restores the hint and swaps the no-result block for
				// the search icon.
				searchBar.editText.setHint(getResources().getString(ResourceIds3.search_hint));  
				noResultLayout.setVisibility(View.GONE);
				searchHintIcon.setVisibility(View.VISIBLE);

			}});
        titleLayout = (RelativeLayout) findViewById(ResourceIds2.title_layout);
        titleLayout.setOnClickListener(this);

	    alphabetBar = (QuickAlphabeticBar) findViewById(ResourceIds2.alphabet_bar);
	}

	private void requestContactsPermission() {
		requestPermissions("SelectPhoneActivity", "contact", true,
				new String[]{Manifest.permission.READ_CONTACTS}, new PermissionManager.PermissionCallback() {
					@Override
					public void onGranted(PermissionManager.PermissionResult permissionResult) {
						onPermissionGranted();
					}

					@Override
					public void onDenied(PermissionManager.PermissionResult permissionResult, boolean granted) {
					}
				});
	}

	private void onPermissionGranted(){

	}

	private void initAdapters() {
		// Defaults to 0 when the intent has no "share_circle" extra.
		shareCircleId = getIntent().getLongExtra("share_circle", 0);
		contactManager = AppSession.getOrCreateInstance(this);
		allContacts = new ArrayList<Contact>();
		selectedNames = new ArrayList<String>();
		selectedNumbers = new ArrayList<String>();
		searchSelectedNames = new ArrayList<String>();
		searchSelectedNumbers = new ArrayList<String>();

		String from = getIntent().getStringExtra("from");
		if (from != null) {
			// Only a launch from "ContactsActivity" shows the single hint text in place of the
			// hint layout.
			if (from.equals("ContactsActivity")) {
				hintView.setVisibility(View.VISIBLE);
				hintLayout.setVisibility(View.GONE);
			}
		}
		ContactList contactList = contactManager.getContactList();
		// Contacts with several numbers are split first, so each list row has exactly one number;
		// the split list is then sorted.
		allContacts.addAll(toSingleContacts(contactList));
		Collections.sort(allContacts);

		// The earlier loader is shut down before it is replaced, so only one loader stays active.
		if (photoLoader != null) {
			photoLoader.shutdown();
		}
		photoLoader = new ContactPhotoLoader2(this, ResourceIds.default_avatar);
		contactAdapter = new ContactIndexAdapter(this, allContacts, alphabetBar);


		// The old cursor is closed only after the new adapter is installed, so the list never
		// binds a closed cursor.
		Cursor oldCursor = cursorAdapter != null ? cursorAdapter.getCursor() : null;
		Cursor cursor = searchQueryProvider.runQuery("");
		cursorAdapter = new PhoneCursorAdapter(this, cursor, photoLoader, alphabetBar);

		contactListView.setAdapter(isSearchMode ? cursorAdapter : contactAdapter);
		DatabaseManager.close(null, oldCursor);

		progressDialog = new LoadingDialog(this);
	}

	public TextWatcher searchTextWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			// The text is trimmed, so whitespace-only input counts as empty: it hides the clear
			// icon and shows the full list.
			String name = s.toString().trim();
			if (StringHelper.isEmpty(name)) {
				searchBar.clearIcon.setVisibility(View.GONE);
			} else {
				searchBar.clearIcon.setVisibility(View.VISIBLE);
			}
			if (isSearchMode) {

				// The cursor tab filters through the adapter's Filter, which calls
				// searchQueryProvider.runQuery off the UI thread. The contacts tab filters the
				// in-memory list instead.
				cursorAdapter.setFilterQueryProvider(searchQueryProvider);
				cursorAdapter.getFilter().filter(name);
			} else {
				filterByKeywordInternal(name);
			}
			if (StringHelper.isEmpty(name)) {
				if (isSearchMode) {
					alphabetBar.setVisibility(View.VISIBLE);
				} else {
					// In the contacts tab the alphabet bar appears only when there are contacts to
					// index.
					if (allContacts != null && !allContacts.isEmpty()) {
						alphabetBar.setVisibility(View.VISIBLE);
					} else {
						alphabetBar.setVisibility(View.GONE);
					}
				}
			} else {
				alphabetBar.setVisibility(View.GONE);
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}};

	private void filterByKeywordInternal(String keyword) {
		// cancel(false) does not interrupt a running task, but a cancelled AsyncTask skips
		// onPostExecute. A slower older search therefore cannot overwrite a newer result.
		if (filterTask != null) {
			filterTask.cancel(false);
		}
		// An empty keyword restores the full list at once, on the UI thread, with no background
		// task.
		if (StringHelper.isEmpty(keyword)) {
			contactAdapter.updateContacts(allContacts, alphabetBar);
			contactAdapter.notifyDataSetChanged();
		} else {
			filterTask = new FilterContactsTask();
			filterTask.execute(keyword);
		}
	}
	/**
	 * Appends matches to searchContacts and adds nothing if the keyword or source list is null.
	 * Each space-separated part of the upper-cased sortKey adds its first letter to abbreviation
	 * and its whole text to fullPinyin. For example, "ZHANG SAN" gives "ZS" and "ZHANGSAN", so
	 * keyword "zs" matches.
	 */
	public static void filterContacts(List<Contact> searchContacts, String keyword, List<Contact> allContacts) {
		if (allContacts == null || keyword == null) {
			return;
		}
		String upperKeyword = keyword.toUpperCase();
		for (Contact contact : allContacts) {
			String sort = contact.sortKey.toUpperCase();
			String[] items = sort.split(" ");
			String abbreviation = "";
			String fullPinyin = "";
			for (int i = 0; i < items.length; i++) {
				if (!StringHelper.isEmpty(items[i])) {
					abbreviation += items[i].charAt(0);
					fullPinyin += items[i];
				}
			}
			if (abbreviation.contains(upperKeyword)) {
				searchContacts.add(contact);
			} else if (contact.displayName.contains(keyword) || contact.sortKey.contains(upperKeyword) || fullPinyin.contains(upperKeyword)
					|| ContactSearchUtil.contactMatches(contact, keyword)) {
				searchContacts.add(contact);
			}
		}
	}

	private void updateTabs(boolean isSearchActive) {
		int activeColor = this.getResources().getColor(ColorRes.tab_active);
		int inactiveColor = this.getResources().getColor(ColorRes.tab_inactive);
		if (isSearchActive) {
			// A background resource of 0 clears the background of the tab that is not selected.
			contactsTab.setBackgroundResource(0);
			contactsTab.setTextColor(inactiveColor);
			searchTab.setBackgroundResource(ResourceIds.tab_selected_bg);
			searchTab.setTextColor(activeColor);
		} else {
			contactsTab.setBackgroundResource(ResourceIds.tab_selected_bg);
			contactsTab.setTextColor(activeColor);
			searchTab.setBackgroundResource(0);
			searchTab.setTextColor(inactiveColor);
		}
	}

	@Override
	public void onClick(View v) {
		// Taps closer together than ClickGuard allows are ignored.
		if (ClickGuard.isFastClick()) {
			return;
		}
		int id = v.getId();
		if (id == ResourceIds2.search_tab) {
			if (!isSearchMode) {
				String name = searchInput.getText().toString().trim();
				contactListView.setAdapter(cursorAdapter);
				updateTabs(true);
				isSearchMode = true;
				// Switching to the search tab makes a fresh unfiltered cursor and a new adapter,
				// closes the old cursor, then reapplies the current search text as a filter.
				Cursor oldCursor = cursorAdapter.getCursor();
				Cursor cursor = searchQueryProvider.runQuery("");
				cursorAdapter = new PhoneCursorAdapter(this, cursor, photoLoader, alphabetBar);
				contactListView.setAdapter(cursorAdapter);
				DatabaseManager.close(null, oldCursor);
				cursorAdapter.setFilterQueryProvider(searchQueryProvider);
				cursorAdapter.getFilter().filter(name);
				if (StringHelper.isEmpty(name)) {
					alphabetBar.setVisibility(View.VISIBLE);
				} else {
					alphabetBar.setVisibility(View.GONE);
				}
			}

		} else if (id == ResourceIds2.contacts_tab) {
			if (isSearchMode) {
				updateTabs(false);
				isSearchMode = false;
				String name = searchInput.getText().toString().trim();
				contactListView.setAdapter(contactAdapter);
				// Switching to the contacts tab reuses the contact adapter and refilters it with
				// the current search text.
				filterByKeywordInternal(name);
				if (StringHelper.isEmpty(name)) {
					if (allContacts != null && !allContacts.isEmpty()) {
						alphabetBar.setVisibility(View.VISIBLE);
					} else {
						alphabetBar.setVisibility(View.GONE);
					}
				}
			}

		} else if (id == ResourceIds2.invite_button) {
			// The count covers both tabs; at zero, a message dialog is shown and nothing is sent.
			selectedCount = countSelected();
			if (selectedCount == 0) {
				MessageDialog messageDialog = new MessageDialog(this);
				messageDialog.setTitle(ResourceIds3.invite_title);
				messageDialog.showMessage(ResourceIds3.invite_empty_message);
				messageDialog.setExtraButton(ResourceIds3.confirm, null);
				messageDialog.show();
			} else {
				Analytics2.trackEvent(SelectPhoneActivity.this, "sMSInvite_ga", "Invitation", "invite_via_sms", null);
				progressDialog.show();
				// The identifier is built on a worker thread and handed back through
				// inviteHandler, which closes the progress dialog.
				Thread workThread = new Thread(sendInviteTask);
				workThread.start();
			}
		} else if (id == ResourceIds2.clear_search) {
			searchInput.setText("");

		} else if (id == ResourceIds2.title_layout) {
			finish();
		}
	}

	public final int countSelected() {
		int count = 0;
		if (selectedNames != null) {
			count += selectedNames.size();
		}
		if (searchSelectedNames != null) {
			count += searchSelectedNames.size();
		}
		return count;
	}

	/**
	 * Fills the first size slots with contacts-tab numbers, then search-tab numbers. With two
	 * contacts-tab picks and one search pick, size 3 gives [c1, c2, s1]. The caller passes
	 * countSelected(); a smaller size would overflow the array. buildNameArray uses the same
	 * order, so names and numbers stay paired by index.
	 */
	public final String[] buildNumberArray(int size) {
		String[] numbers = new String[size];
		int i = 0;
		if (selectedNumbers != null && !selectedNumbers.isEmpty()) {
			for (String number : selectedNumbers) {
				numbers[i] = number;
				i += 1;
			}
		}
		if (searchSelectedNumbers != null && !searchSelectedNumbers.isEmpty()) {
			for (String number : searchSelectedNumbers) {
				numbers[i] = number;
				i += 1;
			}
		}
		return numbers;
	}

	public final String[] buildNameArray(int size) {
		String[] names = new String[size];
		int i = 0;
		if (selectedNames != null && !selectedNames.isEmpty()) {
			for (String name : selectedNames) {
				names[i] = name;
				i += 1;
			}
		}
		if (searchSelectedNames != null && !searchSelectedNames.isEmpty()) {
			for (String name : searchSelectedNames) {
				names[i] = name;
				i += 1;
			}
		}
		return names;
	}

	/**
	 * Runs off the UI thread and posts the identifier as message 0 under the "deviceID" key.
	 */
	public Runnable sendInviteTask = new Runnable() {
		@Override
		public void run() {
			String deviceID = getDeviceId(shareCircleId, SelectPhoneActivity.this);
			Message msg = inviteHandler.obtainMessage();
			msg.what = 0;
			Bundle bundle = new Bundle();
			bundle.putString("deviceID", deviceID);
			msg.setData(bundle);
			inviteHandler.sendMessage(msg);
		}
	};

	/**
	 * Created with no Looper argument while the activity is being built, so messages are handled
	 * on that thread. An empty identifier only closes the progress dialog.
	 */
	public Handler inviteHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				String deviceID = msg.getData().getString("deviceID");
				if (!StringHelper.isEmpty(deviceID)) {
					// A single pick made on the contacts tab is sent straight away, through the
					// direct-send helper or the SMS intent depending on PhoneSmsUtil.isShowSim.
					// Any other selection goes to SendSmsActivity.
					if (selectedCount == 1 && selectedNames.size() == 1) {
						String body = String.format(getResources().getString(ResourceIds3.invite_sms_body), deviceID);
						if (PhoneSmsUtil.isShowSim) {
							PhoneSmsUtil.sendSmsWithBody(SelectPhoneActivity.this, selectedNumbers.get(0), body);
						} else {
							PhoneSmsUtil.sendSmsIntent(selectedNumbers.get(0), body, SelectPhoneActivity.this);
						}
						SelectPhoneActivity.this.finish();
					} else {
						// An identifier longer than 16 characters is reported to analytics; the
						// invite still continues.
						if(deviceID.length()>16)
						{
							Analytics2.trackError(SelectPhoneActivity.this, "error", "auto_add_friend_id_null", null, 0L);
						}
						Intent i = new Intent(SelectPhoneActivity.this, SendSmsActivity.class);
						String[] names = buildNameArray(selectedCount);
						String[] number = buildNumberArray(selectedCount);
						i.putExtra("deviceID", deviceID);
						i.putExtra("phones", number);
						i.putExtra("names", names);
						SelectPhoneActivity.this.startActivity(i);
						SelectPhoneActivity.this.finish();
					}
				}
			}
		}
	};
	// Splits contacts with several numbers into one entry per number
	public final List<Contact> toSingleContacts(List<Contact> allContacts) {
		List<Contact> singleContacts = new ArrayList<Contact>();
		if (allContacts != null && !allContacts.isEmpty()) {
			for (Contact contact : allContacts) {
				if (contact == null) {
					continue;
				}
				if (contact.lastTime != 0) {
					continue;
				}
				if (contact.numbers == null || contact.numbers.size() <= 0) {
					continue;
				}
				int size = contact.numbers.size();
				if (size > 1) {
					for (int i = 0; i < size; i++) {
						Contact singleContact = new Contact();
						singleContact.local = contact.local;
						singleContact.displayName = contact.displayName;
						singleContact.sortKey = contact.sortKey;
						singleContact.numbers.add(contact.numbers.get(i));
						singleContacts.add(singleContact);
					}
				} else {
					singleContacts.add(contact);
				}
			}
		}
		return singleContacts;
	}

	public static String getDeviceId(long sharedCircleId, Context context) {
		return "e";
	}

	public class FilterContactsTask extends AsyncTask<String, Void, List<Contact>> {

		@Override
		protected List<Contact> doInBackground(String... keywords) {
			List<Contact> searchContacts = new LinkedList<Contact>();
			if (keywords[0] == null || keywords[0].equals("")) {
				searchContacts.addAll(allContacts);
			} else {
				SelectPhoneActivity.filterContacts(searchContacts, keywords[0], allContacts);
			}
			return searchContacts;
		}

		@Override
		protected void onPostExecute(List<Contact> result) {
			contactAdapter.updateContacts(result, alphabetBar);
			contactAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Holds the search field and clear icon inside the list header. Clearing the text fires the
	 * text watcher, which then shows the full list again.
	 */
	public class SearchBarHolder {
		public EditText editText;
		public ImageView clearIcon;

		public SearchBarHolder(View searchBarView) {
			editText = (EditText) searchBarView.findViewById(ResourceIds2.search_input);
			clearIcon = (ImageView) searchBarView.findViewById(ResourceIds2.clear_search);
			clearIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					editText.setText("");
				}});
		}
	}
}
