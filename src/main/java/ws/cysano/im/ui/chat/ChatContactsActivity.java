/*
 * Lets the user pick one contact and returns it to the caller as an Intent holding the contact,
 * its id and name, and the path of an exported vCard. Two views share one ListView: list mode
 * shows the sorted contactList through ContactListAdapter, and search mode shows a system contacts
 * cursor through ContactCursorAdapter. Typing in searchInput re-filters the cursor in search mode;
 * in list mode non-empty text runs SearchTask, whose result replaces the list items and is kept in
 * pendingList. onItemClick relies on searchMode and filteredMode to know which source a clicked
 * position indexes, so any change to what an adapter shows must keep these flags in step.
 */
package ws.cysano.im.ui.chat;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import app.chat.support.VCardCodec;
import app.contact.Contact;
import app.contact.ContactList;
import app.contact.SystemContactsAccess;
import app.contacts.ContactCursorAdapter;
import app.core2.AppSession;
import app.profile.MediaRecord;
import app.resources.ColorRes;
import app.search.ContactSearchUtil;
import app.util.ClickGuard;
import app.util.ContactPhotoLoader2;
import app.util.StringHelper;

import adapters.ContactListAdapter;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import ws.cysano.im.ui.TempMainUI;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.view.BaseActivity;

import resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;

public class ChatContactsActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	// UI Variable
	public ListView listView;
	public QuickAlphabeticBar alphabeticBar;
	public ContactListAdapter contactsAdapter;
	public RelativeLayout emptyLayout;
	public Button sortButton;
	public Button backButton;
	public Button doneButton;
	public Button searchButton;
	public ContactCursorAdapter searchAdapter;
	public EditText searchInput;
	public ImageView clearButton;

	// Logic Variable
	public ContactList contactList;
	/**
	 * Working copy of contactList; onItemClick and applyFilter refill it from contactList before
	 * use.
	 */
	public LinkedList filteredContacts = new LinkedList();
	public AppSession contactManager;
	public ContactPhotoLoader2 contactsHelper;
	public final int slotZero = 0;
	public final int slotOne = 1;
	public final int slotTwo = 2;
	public final int slotThree = 3;
	public final int slotFour = 4;
	public final int slotFive = 5;
	public Intent resultIntent = null;
	public MediaRecord userInfo;

	/**
	 * searchMode is true while the search tab shows the cursor adapter; filteredMode is true while
	 * the list adapter shows a SearchTask result held in pendingList.
	 */
	public boolean searchMode = false;
	public boolean filteredMode = false;
	public List pendingList = null;

	/**
	 * Highlights the active tab: the selected text colour goes to the search button in search mode
	 * and to the done button otherwise, each with its matching background.
	 */
	private void setTabColors(boolean searchSelected) {
		Resources resources = getResources();
		int blue = resources.getColor(ColorRes.tabTextSelected);
		int white = resources.getColor(ColorRes.tabTextNormal);

		if (searchSelected) {
			doneButton.setBackgroundResource(ResourceIds.doneTabBgSearchMode);
			doneButton.setTextColor(white);
			searchButton.setBackgroundResource(ResourceIds.searchTabBgSearchMode);
			searchButton.setTextColor(blue);
		}
		else {
			doneButton.setBackgroundResource(ResourceIds.doneTabBgListMode);
			doneButton.setTextColor(blue);
			searchButton.setBackgroundResource(ResourceIds.searchTabBgListMode);
			searchButton.setTextColor(white);
		}
	}

	@Override
	public void onClick(View v) {
		if (ClickGuard.isFastClick()) {
			return;
		}
		int id = v.getId();
		if (id == ResourceIds2.contactsBackButton) {
			finish();
		}
		else if (id == ResourceIds2.contactsSearchButton) {
			// On entering search mode the cursor adapter is built once from the current text and
			// reused afterwards, in which case it is re-filtered with that text instead.
			if (!searchMode) {
				String search = searchInput.getText().toString().trim();
				boolean newAdapter = false;
				if (searchAdapter == null) {
					Cursor cursor = queryProvider.runQuery(search);
					searchAdapter = new ContactCursorAdapter(this, cursor, contactsHelper, alphabeticBar);
					if (searchAdapter.isEmpty()) {
						alphabeticBar.setVisibility(View.GONE);
					}
					else {
						if (alphabeticBar.getVisibility() != View.VISIBLE) {
							alphabeticBar.setVisibility(View.VISIBLE);
						}
					}
					newAdapter = true;
				}

				listView.setAdapter(searchAdapter);
				listView.setOnScrollListener(searchAdapter);

				setTabColors(true);
				searchMode = true;

				if (!newAdapter) {
					searchAdapter.setFilterQueryProvider(queryProvider);
					searchAdapter.getFilter().filter(search);
				}

				// searchMode was set just above, so the bar is shown only when the clear button is
				// hidden, that is when the box holds no text.
				if (searchMode) {
					if (clearButton.getVisibility() == View.VISIBLE) {
						alphabeticBar.setVisibility(View.GONE);
					}
					else {
						alphabeticBar.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (clearButton.getVisibility() == View.VISIBLE || contactList.isEmpty()) {
						alphabeticBar.setVisibility(View.GONE);
					}
					else {
						alphabeticBar.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		else if (id == ResourceIds2.contactsDoneButton) {
			// Leaving search mode: non-empty text is re-run against contactList in the background,
			// and empty text restores the whole list. The list adapter is attached at once, and
			// SearchTask later replaces its items.
			if (searchMode) {
				setTabColors(false);
				searchMode = false;

				String search = searchInput.getText().toString().trim();
				if (!StringHelper.isEmpty(search)) {
					SearchTask task = new SearchTask(listView);
					String[] params = new String[]{search};
					task.execute(params);
				}
				else {
					filteredMode = false;
					filteredContacts.clear();
					filteredContacts.addAll(contactList);
					contactsAdapter.replaceItems(filteredContacts, searchMode);
				}

				listView.setAdapter(contactsAdapter);
				listView.setOnScrollListener(contactsAdapter);

				// searchMode is false here, so the bar hides when text is present or there are no
				// contacts.
				if (searchMode) {
					if (clearButton.getVisibility() == View.VISIBLE) {
						alphabeticBar.setVisibility(View.GONE);
					}
					else {
						alphabeticBar.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (clearButton.getVisibility() == View.VISIBLE || contactList.isEmpty()) {
						alphabeticBar.setVisibility(View.GONE);
					}
					else {
						alphabeticBar.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		else if (id == ResourceIds2.contactsClearImage) {
			// Clearing the text fires afterTextChanged, which restores either the full list or the
			// unfiltered cursor.
			searchInput.setText("");
			filteredMode = false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// contactList is loaded and sorted in place before the list adapter is built, so list
		// positions follow its sort order.
		contactManager = AppSession.getOrCreateInstance(this);
		userInfo = contactManager.getCurrentUser();
		contactList = contactManager.getContactList();
		Collections.sort(contactList);

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.chatContactsLayout);
		bindViews();
		searchInput.addTextChangedListener(textWatcher);

		contactsHelper = new ContactPhotoLoader2(this, ResourceIds.defaultContactPhoto);
		contactsAdapter = new ContactListAdapter(this, contactList, alphabeticBar, emptyClickListener);
		if (contactList.isEmpty()) {
			alphabeticBar.setVisibility(View.GONE);
		}
		listView.setAdapter(contactsAdapter);
		listView.setOnScrollListener(contactsAdapter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the photo loader and closes the search cursor, which this activity opened through
		// queryProvider.
		contactsHelper.shutdown();

		if (searchAdapter != null) {
			Cursor cursor = searchAdapter.getCursor();
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		if (ClickGuard.isFastClick()) {
			return;
		}
		if (adapterView.getId() == ResourceIds2.contactsListView) {
			resultIntent = new Intent(this, TempMainUI.class);
			Contact contact = null;

			// In search mode the clicked row comes from the system contacts cursor, so a new
			// Contact is filled from its id and display_name and marked non-local.
			if (searchMode) {
				contact = new Contact();
				contact.contactId = searchAdapter.getItemId(position);
				contact.local = false;
				Cursor cursor = (Cursor) searchAdapter.getItem(position);
				contact.displayName = cursor.getString(cursor.getColumnIndex("display_name"));

				resultIntent.putExtra("contacts_id", contact.contactId);
				resultIntent.putExtra("contacts_from", false);
			}
			else {
				// After a SearchTask, positions index pendingList. Otherwise the list shows all of
				// contactList, which is copied again so the position indexes the same order.
				if (filteredMode) {
					contact = (Contact) pendingList.get(position);
					resultIntent.putExtra("contacts_id", contact.contactId);
					resultIntent.putExtra("contacts_from", contact.local);
				}
				else {
					filteredContacts.clear();
					filteredContacts.addAll(contactList);
					contact = (Contact) filteredContacts.get(position);
					resultIntent.putExtra("contacts_id", contact.contactId);
					resultIntent.putExtra("contacts_from", contact.local);
				}
			}

			resultIntent.putExtra("contacts_name", contact.displayName);
			resultIntent.putExtra("contact", contact);
			// A failed vCard export is only printed; the result is still returned, without
			// vcardFilePath.
			try {
				VCardCodec vCardCodec = new VCardCodec();
				String vCardFilePath = vCardCodec.exportVCard(contact, this, userInfo.recordId);
				resultIntent.putExtra("vcardFilePath", vCardFilePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			setResult(RESULT_OK, resultIntent);
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Same visibility rule as in onClick: in search mode the bar hides only while text is
		// present, and in list mode it also hides when there are no contacts.
		if (searchMode) {
			if (clearButton.getVisibility() == View.VISIBLE) {
				alphabeticBar.setVisibility(View.GONE);
			}
			else {
				alphabeticBar.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (clearButton.getVisibility() == View.VISIBLE || contactList.isEmpty()) {
				alphabeticBar.setVisibility(View.GONE);
			}
			else {
				alphabeticBar.setVisibility(View.VISIBLE);
			}
		}
		contactsHelper.resume();
		// The bar is re-initialised on every resume and given the list view and its own current
		// height.
		alphabeticBar.init(this);
		alphabeticBar.setListView(listView);
		alphabeticBar.setHight(alphabeticBar.getHeight());
	}

	/**
	 * Drops any text filter: it clears filteredMode so clicks index filteredContacts again, and
	 * refills the adapter and alphabet index from the full contactList.
	 */
	public final void applyFilter() {
		filteredMode = false;
		resetFilteredList();
		contactsAdapter.refreshItemsAndIndex(filteredContacts, alphabeticBar, searchMode);
	}

	public final void resetFilteredList() {
		filteredContacts.clear();
		filteredContacts.addAll(contactList);
	}

	public void bindViews() {
		searchButton = (Button) findViewById(ResourceIds2.contactsSearchButton);
		searchButton.setOnClickListener(this);
		doneButton = (Button) findViewById(ResourceIds2.contactsDoneButton);
		doneButton.setOnClickListener(this);
		// The sort button is looked up again below and ends hidden. The clear button starts hidden
		// and is shown by textWatcher once text is typed.
		sortButton = (Button) findViewById(ResourceIds2.contactsSortButton);
		sortButton.setOnClickListener(this);
		listView = (ListView) findViewById(ResourceIds2.contactsListView);
		listView.setOnItemClickListener(this);
		emptyLayout = (RelativeLayout) findViewById(ResourceIds2.contactsEmptyLayout);
		emptyLayout.setVisibility(View.GONE);
		sortButton = (Button) findViewById(ResourceIds2.contactsSortButton);
		sortButton.setVisibility(View.GONE);
		backButton = (Button) findViewById(ResourceIds2.contactsBackButton);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);
		alphabeticBar = (QuickAlphabeticBar) findViewById(ResourceIds2.contactsAlphabeticBar);
		alphabeticBar.setVisibility(View.VISIBLE);
		searchInput = (EditText) findViewById(ResourceIds2.contactsSearchInput);
		clearButton = (ImageView) findViewById(ResourceIds2.contactsClearImage);
		clearButton.setVisibility(View.GONE);
		clearButton.setOnClickListener(this);
	}

	public View.OnClickListener emptyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

		}
	};

	public FilterQueryProvider queryProvider = new FilterQueryProvider() {

		@Override
		public Cursor runQuery(CharSequence constraint) {
			// The trimmed text decides whether to filter at all, so blank input passes a null
			// selection. The LIKE pattern keeps the raw untrimmed text: for example, O'Neil
			// becomes display_name like '%O''Neil%'.
			String search = constraint.toString().trim();
			// quotes are doubled so the text stays inside the SQL literal
			String selection = "display_name like '%" + constraint.toString().replace("'", "''") + "%'";
			if (StringHelper.isEmpty(search)) {
				selection = null;
			}
			Cursor cursor = SystemContactsAccess.getContactDisplayCursor(ChatContactsActivity.this, selection);

			// When the search adapter already exists, its section index is rebuilt from the new
			// cursor; on the first query it does not exist yet.
			if (searchAdapter != null) {
				searchAdapter.buildSectionIndex(cursor);
			}
			return cursor;

		}
	};

	public TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable editable) {
			String search = editable.toString().trim();
			// The clear button is visible exactly while the trimmed text is non-empty, and the
			// alphabet bar checks elsewhere rely on this.
			if (StringHelper.isEmpty(search)) {
				clearButton.setVisibility(View.GONE);
			}
			else {
				clearButton.setVisibility(View.VISIBLE);
			}

			// searchAdapter exists here, since search mode is only entered after the search tab
			// has created it.
			if (searchMode) {
				searchAdapter.setFilterQueryProvider(queryProvider);
				searchAdapter.getFilter().filter(search);
				if (!StringHelper.isEmpty(search)) {
					if (alphabeticBar.getVisibility() == View.VISIBLE) {
						alphabeticBar.setVisibility(View.GONE);
					}
				}
				else {
					if (alphabeticBar.getVisibility() != View.VISIBLE) {
						alphabeticBar.setVisibility(View.VISIBLE);
					}
				}
			}
			else {
				// In list mode, non-empty text filters contactList in the background. Blank text
				// restores the full list and shows the bar unless that list is empty.
				if (!StringHelper.isEmpty(search)) {

					if (alphabeticBar.getVisibility() == View.VISIBLE) {
						alphabeticBar.setVisibility(View.GONE);
					}
					SearchTask task = new SearchTask(listView);
					String[] params = new String[]{search};
					task.execute(params);
				}
				else {
					applyFilter();
					if (filteredContacts.isEmpty()) {
						alphabeticBar.setVisibility(View.GONE);
					}
					else {
						if (alphabeticBar.getVisibility() != View.VISIBLE) {
							alphabeticBar.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}
	};

	/**
	 * Filters contactList off the UI thread with ContactSearchUtil and shows the matches in the
	 * list adapter.
	 */
	public class SearchTask extends AsyncTask {
		public ListView listView;

		public SearchTask(ListView listView) {
			this.listView = listView;
		}

		@Override
		public Object doInBackground(Object[] params) {
			return filterContacts((String[]) params);
		}

		@Override
		public void onPostExecute(Object result) {
			// A result that arrives after the box was cleared is dropped, so it cannot overwrite
			// the full list that applyFilter restored.
			if (StringHelper.isEmpty(searchInput.getText().toString().trim())) {
				return;
			}
			showResults((List) result);
		}

		public List filterContacts(String... filters) {
			List result = new LinkedList();

			String filter = filters[0];
			// Null or empty filter text returns a copy of every contact.
			if (filter == null || filter.equals("")) {
				result.addAll(contactList);
				return result;
			}
			ContactSearchUtil.filterContactList(result, filters[0], contactList);

			return result;
		}

		public void showResults(List results) {
			contactsAdapter.replaceItems(results, true);
			contactsAdapter.notifyDataSetChanged();
			// Marks the list as filtered and keeps the results, so onItemClick maps positions onto
			// them.
			filteredMode = true;
			pendingList = results;
		}
	}
}
