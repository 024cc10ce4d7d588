/*
 * Lets the user pick a contact and hands it back to the calling screen as an activity result.
 * onCreate builds the views, then setupAdapter fills the shared contacts list with app contacts
 * (type 2) followed by phone contacts (type 3), and gives it to a SearchResultAdapter. Each edit
 * in the search field goes through mWatcher: empty text restores the full list, other text starts
 * a ContactSearchTask that filters contacts off the UI thread. Tapping a list row returns contact
 * details plus an exported vCard path, while the adapter's own click listener returns only a
 * cleaned phone number. Once contact-read permission is granted, the list is rebuilt.
 */
package ws.cysano.im.ui.chat;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.contact.Contact;
import app.contact.ContactList;
import app.contact.PhoneEntry;
import app.contact.SystemContactsAccess;
import contacts2.SearchResultAdapter;
import app.core2.AppSession;
import app.search.model.FriendListAdapter;
import app.permission.PermissionManager;
import permission.PermissionPromptCallback;
import app.profile.MediaRecord;
import resources.Ids;
import resources.Layouts;
import resources.Strings;
import app.search2.ContactFilter;
import app.util.DialogUtils;
import app.util.StringHelper;
import app.chat.support.VCardCodec;

import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;

public class ChooseChatContactsActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	public StretchListView listView;
	public SearchResultAdapter contactAdapter;
	/**
	 * Unfiltered source list of FriendListAdapter.ListItem rows. Searches filter a copy of it, and
	 * setupAdapter clears and refills it.
	 */
	public ArrayList contacts = new ArrayList();
	public MediaRecord currentUser;
	public String keyword;

	// keeps only the characters that can be dialed
	public final String normalizePhone(String phone) {
		// Matches every character that is not a digit, *, # or +, and replaceAll deletes each one,
		// so "+1 (555) 123-4567" becomes "+15551234567".
		String dialableChars = "[^0-9*#+]";
		Pattern pattern = Pattern.compile(dialableChars);
		Matcher matcher = pattern.matcher(phone);

		return matcher.replaceAll("").trim();
	}

	/**
	 * Acts only after an edit is applied. The bar fields it touches are assigned in initViews
	 * before the watcher is attached, so they are set by the time it fires.
	 */
	public TextWatcher mWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			keyword = editable.toString().trim();
			if (StringHelper.isEmpty(keyword)) {
				mSearchBar.clearButton.setVisibility(View.GONE);
			} else {
				mSearchBar.clearButton.setVisibility(View.VISIBLE);
			}
			searchContacts(keyword);
			// The alphabetic bar is hidden while a search is active, and also when the list has no
			// app-contact rows.
			if (!StringHelper.isEmpty(keyword)) {
				mAlphabeticBar.setVisibility(View.GONE);
			} else {
				if (itemCount == 0) {
					mAlphabeticBar.setVisibility(View.GONE);
				} else {
					mAlphabeticBar.setVisibility(View.VISIBLE);
				}
			}
		}
	};
	/**
	 * Number of type-2 (app contact) rows from the last setupAdapter, not the total row count. The
	 * adapter receives it alongside the list, and zero hides the alphabetic bar.
	 */
	public int itemCount = 0;
	public LinearLayout emptyLayout;
	public int pendingCount = 0;
	public ImageView headerIcon;
	public View headerView;
	public SearchBarHolder mSearchBar;
	public QuickAlphabeticBar mAlphabeticBar;

	// search
	private void searchContacts(String keyword) {
		// Empty text restores the full list at once without a task. A task that is still running
		// for an older query is then discarded in showResults, because keyword no longer equals
		// its query.
		if (StringHelper.isEmpty(keyword)) {
			contactAdapter.updateData(contacts, itemCount, mAlphabeticBar);
		} else {
			new ContactSearchTask().execute(keyword);
		}
	}

	/**
	 * Reads the activity's contacts and itemCount from a background thread and returns the
	 * filtered rows to onPostExecute on the UI thread.
	 */
	public class ContactSearchTask extends
			AsyncTask<String, Void, ArrayList> {

		public int resultCount = 0;
		private String query;

		@Override
		public ArrayList doInBackground(String... params) {
			query = params[0];
			ArrayList filtered = new ArrayList();
			if (params[0] == null || params[0].equals("")) {
				filtered.addAll(contacts);
				resultCount = itemCount;
			} else {
				// ContactFilter fills filtered and returns a count, which is kept for the adapter
				// in the same way itemCount is used for the full list.
				resultCount = ContactFilter.filterContacts(filtered, params[0],
						contacts);
			}

			return filtered;
		}

		@Override
		public void onPostExecute(ArrayList result) {
			showResults(result);
		}

		/**
		 * If the user types "ab" and then "abc", and the "ab" task finishes last, its rows are
		 * dropped, so an older search never overwrites a newer one.
		 */
		public void showResults(ArrayList results) {
			// Results are applied only if the activity's current keyword is still the one this
			// task filtered.
			if (keyword == null || !keyword.equals(query)) {
				return;
			}
			contactAdapter.setFilterText(keyword.trim());
			contactAdapter.updateData(results, resultCount, mAlphabeticBar);
		}
	}

	/**
	 * Finds the input and clear button under the given root view, here the list header. Clearing
	 * sets the text to "", which fires mWatcher and restores the full list.
	 */
	public class SearchBarHolder {
		public EditText input;
		public ImageView clearButton;

		public SearchBarHolder(View rootView) {
			input = (EditText) rootView.findViewById(Ids.et_SearchBar_input);
			clearButton = (ImageView) rootView
					.findViewById(Ids.iv_SEarchBar_Clear);

			clearButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					input.setText("");
				}
			});

		}

	}

	/**
	 * Item ids are consecutive across both sources. With 3 app contacts and one phone contact
	 * holding 2 numbers, ids 0-2 are type 2 and ids 3-4 are type 3. contacts is cleared and
	 * rebuilt.
	 */
	private void setupAdapter() {
		contacts.clear();
		itemCount = addContactItems(0, contacts);
		// The returned id is ignored, so itemCount keeps counting only the app-contact rows.
		addGroupedItems(itemCount, contacts);
		// A new adapter is built on every call, so reloadList replaces the previous adapter and
		// its filter text.
		contactAdapter = new SearchResultAdapter(this, contacts, itemCount,
				mAlphabeticBar);

		listView.setAdapter(contactAdapter);

		// Handles clicks delivered through the adapter. It takes the ListItem from the view's tag
		// and returns only the first number of its contact, cleaned by normalizePhone, under
		// "phoneNumber".
		contactAdapter.setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FriendListAdapter.ListItem item = (FriendListAdapter.ListItem) v.getTag();
				int itemType = item.type;
				String phone = normalizePhone(((PhoneEntry) item.contact.numbers.get(0)).number);

				Intent intent = new Intent();
				intent.putExtra("phoneNumber", phone);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	/**
	 * Adds one type-2 row per non-null contact in the session list, whatever its number count. Ids
	 * start at index, and the method returns the next free id.
	 */
	public final int addContactItems(int index, ArrayList contacts) {
		ContactList contactList = AppSession.getInstance().getContactList();
		if (contactList != null && !contactList.isEmpty()) {
			// Collections.sort reorders the session's own list in place, not a copy.
			Collections.sort(contactList);
			for (Contact contact : (Iterable<Contact>) contactList) {
				if (contact == null)
					continue;

				int size = contact.numbers.size();

				FriendListAdapter.ListItem item = new FriendListAdapter.ListItem();
				item.id = index;
				item.contact = contact;
				item.type = 2;
				contacts.add(item);
				index++;
			}
		}

		return index;
	}

	/**
	 * Adds phone contacts as type-3 rows and skips contacts with no numbers. A contact with
	 * several numbers becomes one row per number, so one with 2 numbers takes 2 consecutive ids.
	 * Returns the next free id.
	 */
	public final int addGroupedItems(int index, ArrayList contacts) {
		ArrayList phoneContacts = SystemContactsAccess
				.getInviteContacts(getApplicationContext());

		if (phoneContacts == null || phoneContacts.isEmpty()) {
			return index;
		}

		Collections.sort(phoneContacts);

		for (Object obj : phoneContacts) {
			Contact contact = (Contact) obj;
			if (contact == null)
				continue;

			List numbers = contact.numbers;
			if (numbers == null || numbers.size() <= 0) {
				continue;
			}

			int size = contact.numbers.size();
			if (size > 1) {

				// one list entry per phone number
				for (int i = 0; i < size; ++i) {
					// The copy keeps the id, photo, origin flag, name and sort key, so it sorts
					// and displays like the original, but it holds just one number.
					Contact singlePhoneContact = new Contact();
					singlePhoneContact.contactId = contact.contactId;
					singlePhoneContact.photoId = contact.photoId;

					singlePhoneContact.local = contact.local;

					singlePhoneContact.displayName = contact.displayName;
					singlePhoneContact.sortKey = contact.sortKey;

					PhoneEntry phone = (PhoneEntry) contact.numbers.get(i);
					singlePhoneContact.numbers.add(phone);

					FriendListAdapter.ListItem item = new FriendListAdapter.ListItem();
					item.id = index;
					item.contact = singlePhoneContact;
					item.type = 3;
					contacts.add(item);
					index++;
				}

			} else {
				FriendListAdapter.ListItem item = new FriendListAdapter.ListItem();
				item.id = index;
				item.contact = contact;
				item.type = 3;
				contacts.add(item);
				index++;
			}
		}

		return index;
	}

	private void initViews() {

		listView = (StretchListView) findViewById(Ids.elv_activity_phonecontacts_list);
		findViewById(Ids.imgBtn_main_back).setOnClickListener(this);
		headerView = getLayoutInflater().inflate(
				Layouts.phonecontacts_header, null);
		emptyLayout = (LinearLayout) headerView
				.findViewById(Ids.ll_activity_phonecontacts_empty);
		headerIcon = (ImageView) headerView
				.findViewById(Ids.iv_activity_phonecontacts_headericon);
		// The header holds the search bar, so it takes list position 0 and every data row shifts
		// down by one.
		listView.addHeaderView(headerView);
		listView.setOnItemClickListener(this);
		mAlphabeticBar = (QuickAlphabeticBar) findViewById(Ids.fast_scroller);
		mSearchBar = new SearchBarHolder(headerView);
		mSearchBar.input.addTextChangedListener(mWatcher);

		// The hint stays empty until the field first gains focus. On focus the hint appears, the
		// empty layout hides and the header icon shows. Losing focus does not undo any of this.
		mSearchBar.input.setHint("");
		mSearchBar.input.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mSearchBar.input.setHint(getResources().getString(Strings.search_hint));
					emptyLayout.setVisibility(View.GONE);
					headerIcon.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(Layouts.activity_choose_chat_contacts);
		setTitleText(getString(Strings.choose_contact_title));
		this.currentUser = AppSession.getInstance().getCurrentUser();
		// initViews must run first, because setupAdapter uses listView and mAlphabeticBar.
		initViews();
		setupAdapter();

		// The first list is built before permission is asked for. After the prompt succeeds,
		// READ_CONTACTS is requested, and a grant rebuilds the list. Cancelling keeps the current
		// list.
		DialogUtils.checkPermissionWithMessage(this, new PermissionPromptCallback() {
			@Override
			public void onSuccess() {
				requestContactPermission();
			}

			@Override
			public void onCancel() {
			}
		}, 4);
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == Ids.imgBtn_main_back) {
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent data = new Intent();

		// position 0 is the list header
		FriendListAdapter.ListItem item = (FriendListAdapter.ListItem) contactAdapter.getItems().get(position - 1);
		// The caller gets the contact's id, origin flag, name and the Contact object itself.
		data.putExtra("contacts_id", item.contact.contactId);
		data.putExtra("contacts_from", item.contact.local);
		data.putExtra("contacts_name", item.contact.displayName);

		data.putExtra("contact", item.contact);

		String vcardFilePath = null;
		// If the vCard export throws, the error is only logged and the result is still returned,
		// just without "vcardFilePath".
		try {
			vcardFilePath = new VCardCodec().exportVCard(item.contact, this,
					currentUser.recordId);
			data.putExtra("vcardFilePath", vcardFilePath);
		} catch (Exception e) {
			e.printStackTrace();
		}

		setResult(RESULT_OK, data);
		finish();
	}

	public final void reloadList() {
		setupAdapter();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (contactAdapter != null) {
			// Image loading is paused while the screen is not in the foreground and resumed in
			// onResume.
			contactAdapter.pauseImages();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The bar is re-initialised and rebound to the list on every resume.
		mAlphabeticBar.init(this);
		mAlphabeticBar.setListView(listView);
		if (mSearchBar.clearButton.getVisibility() == View.VISIBLE) {
			mAlphabeticBar.setVisibility(View.GONE);
		} else
			mAlphabeticBar.setVisibility(View.VISIBLE);
		mAlphabeticBar.setHight(mAlphabeticBar.getHeight());
		// This assignment decides the final visibility. The bar is hidden while search text is
		// present (the clear button is visible) or when there are no app-contact rows. For
		// example, itemCount 0 with an empty search gives GONE.
		mAlphabeticBar.setVisibility(mSearchBar.clearButton.getVisibility() == View.VISIBLE
				|| itemCount == 0 ? View.GONE : View.VISIBLE);
		if (contactAdapter != null) {
			contactAdapter.resumeImages();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (contactAdapter != null) {
			contactAdapter.releaseImages();
		}
	}

	/**
	 * A grant rebuilds the list so that phone contacts appear. A denial leaves the list as it is.
	 */
	public final void requestContactPermission() {
		String[] permissionsArr = new String[] { "android.permission.READ_CONTACTS" };

		requestPermissions("ChooseChatContactsActivity", "contact", true, permissionsArr,


				new PermissionManager.PermissionCallback() {
					@Override
					public void onGranted(PermissionManager.PermissionResult permissionResult) {
						reloadList();
					}

					@Override
					public void onDenied(PermissionManager.PermissionResult permissionResult, boolean somePermissionPermanentlyDenied) {
					}
				});
	}
}
