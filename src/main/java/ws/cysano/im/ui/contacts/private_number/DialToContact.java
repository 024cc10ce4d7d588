/*
 * Shows a merged list of app contacts (type 2) and phone invite contacts (type 3), one row per
 * number, and filters it as the user types. The tapped row's number, reduced to digits, '*', '#'
 * and '+', is returned as the "phoneNumber" result. onCreate loads the list into a
 * SearchResultAdapter with no alphabet bar. The text watcher is attached only between onResume and
 * onPause, and each change either restores the full list or starts a ContactSearchTask. Only the
 * latest search task is kept, because each change cancels the previous one.
 */
package ws.cysano.im.ui.contacts.private_number;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;

import app.core2.AppSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.StringHelper;

import app.contact.Contact;
import app.contact.ContactList;
import app.contact.PhoneEntry;
import app.contact.SystemContactsAccess;

import ws.cysano.im.R;

import app.search.model.FriendListAdapter.ListItem;
import app.search2.ContactFilter;
import contacts2.SearchResultAdapter;

import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;

public class DialToContact extends BaseActivity implements OnClickListener {
	public StretchListView listView;
	public SearchResultAdapter adapter;
	public AutoCompleteTextView input;
	public ImageView clearButton;
	public int entryCount = 0;
	public ArrayList contacts = new ArrayList();
	/**
	 * The latest filtering task. filterContacts cancels it before every update, so an earlier,
	 * slower search cannot overwrite a newer result.
	 */
	private ContactSearchTask searchTask;

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.back_btn) {
			finish();
		} else if (id == R.id.left_search_clear_btn) {
			// While the watcher is attached, clearing the text fires afterTextChanged, which
			// restores the full list.
			input.setText("");
		}
	}

	/**
	 * 筛选号码
	 */
	private String filterPhoneNumber(String number) {
		// Keeps only digits, '*', '#' and '+'. For example, "(030) 12-34" becomes "0301234".
		String p = "[^0-9*#+]";
		Pattern pt = Pattern.compile(p);
		Matcher m = pt.matcher(number);
		return m.replaceAll("").trim();
	}

	private void initViews() {
		listView = (StretchListView) findViewById(R.id.lv_normal_contact_list);

		clearButton = (ImageView) findViewById(R.id.left_search_clear_btn);
		// Stays hidden until afterTextChanged sees a non-empty query.
		clearButton.setVisibility(View.GONE);
		clearButton.setOnClickListener(this);
		findViewById(R.id.back_btn).setOnClickListener(this);

		input = (AutoCompleteTextView) findViewById(R.id.left_search_restrict);
	}

	private void loadContacts() {
		// App-contact rows come first and are counted in entryCount, then invite rows are numbered
		// on from it. contacts is only appended to, and this runs once, from onCreate.
		entryCount = appendGroupedEntries(0, contacts);
		appendEntries(entryCount, contacts);
		adapter = new SearchResultAdapter(DialToContact.this, contacts,
				entryCount, null);
		listView.setAdapter(adapter);

		adapter.setClickListener(new OnClickListener() {
			public void onClick(View v) {
				ListItem item = (ListItem) v.getTag();
				int type = item.type;
				// Multi-number contacts were split into one row per number, so index 0 is the
				// number this row shows.
				String p = filterPhoneNumber(((PhoneEntry) item.contact.numbers
						.get(0)).number); // 当前联系人的号码

				Intent intent = new Intent();
				intent.putExtra("phoneNumber", p);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}

	/**
	 * Append private contacts, one list item per phone number.
	 */
	private int appendGroupedEntries(int offset, ArrayList items) {
		// Example: contacts with 1 and 3 numbers and offset 0 give four rows with ids 0–3 and a
		// return value of 4. Null contacts and contacts without numbers add nothing.
		int count = offset;
		ContactList list = AppSession.getInstance().getContactList();
		if (list != null && !list.isEmpty()) {
			Collections.sort(list);

			for (Contact c : (Iterable<Contact>) list) {
				if (c != null && c.numbers != null && c.numbers.size() > 0) {
					int size = c.numbers.size();
					if (size > 1) {
						for (int i = 0; i < size; i++) {
							Contact contact = new Contact();
							contact.contactId = c.contactId;
							contact.local = c.local;
							contact.displayName = c.displayName;
							contact.sortKey = c.sortKey;
							contact.numbers.add((PhoneEntry) c.numbers.get(i));

							ListItem item = new ListItem();
							item.id = count++;
							item.contact = contact;
							item.type = 2;
							items.add(item);
						}
					} else {
						ListItem item = new ListItem();
						item.id = count++;
						item.contact = c;
						item.type = 2;
						items.add(item);
					}
				}
			}
		}
		return count;
	}

	/**
	 * Append phone invite contacts.
	 */
	private int appendEntries(int offset, ArrayList items) {
		// Uses the same per-number splitting as appendGroupedEntries, for the system invite list,
		// building type 3 rows whose split copies also keep photoId.
		int count = offset;

		ArrayList phoneInviteList = SystemContactsAccess
				.getPhoneInviteList(getApplicationContext());
		if (phoneInviteList != null && !phoneInviteList.isEmpty()) {
			Collections.sort(phoneInviteList);

			for (Contact c : (Iterable<Contact>) phoneInviteList) {
				if (c != null && c.numbers != null && c.numbers.size() > 0) {
					int size = c.numbers.size();
					if (size > 1) {
						for (int i = 0; i < size; i++) {
							Contact contact = new Contact();
							contact.contactId = c.contactId;
							contact.photoId = c.photoId;
							contact.local = c.local;
							contact.displayName = c.displayName;
							contact.sortKey = c.sortKey;
							contact.numbers.add((PhoneEntry) c.numbers.get(i));

							ListItem item = new ListItem();
							item.id = count++;
							item.contact = contact;
							item.type = 3;
							items.add(item);
						}
					} else {
						ListItem item = new ListItem();
						item.id = count++;
						item.contact = c;
						item.type = 3;
						items.add(item);
					}
				}
			}
		}
		return count;
	}

	private void filterContacts(String keyword) {
		if (searchTask != null) {
			// cancel(false) lets a running doInBackground finish, but a cancelled AsyncTask never
			// calls onPostExecute, so its result is discarded.
			searchTask.cancel(false);
			searchTask = null;
		}
		if (StringHelper.isEmpty(keyword)) {
			// An empty query is handled right away, after the cancel above, so no pending search
			// can replace the full list.
			adapter.updateData(contacts, entryCount, null);
		} else {
			searchTask = new ContactSearchTask();
			searchTask.execute(new String[] { keyword });
		}
	}

	public class ContactSearchTask extends
			AsyncTask<String, Void, ArrayList> {
		public int count = 0;

		@Override
		public ArrayList doInBackground(String... values) {
			ArrayList filteredContacts = new ArrayList();

			String keyword = values[0];
			if (keyword == null || keyword.equals("")) {
				filteredContacts.addAll(contacts);
				count = entryCount;
			} else {
				// ContactFilter fills filteredContacts and returns the count that updateData
				// receives in place of entryCount.
				count = ContactFilter.filterContacts(filteredContacts,
						values[0], contacts);
			}
			return filteredContacts;
		}

		@Override
		public void onPostExecute(ArrayList filteredContacts) {
			// Only runs for a task that was not cancelled, which is the one started by the latest
			// query.
			onSearchResult(filteredContacts);
		}

		public void onSearchResult(ArrayList filteredContacts) {
			adapter.updateData(filteredContacts, count, null);
		}
	}

	public TextWatcher textWatcher = new TextWatcher() {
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
			// The text is trimmed, so a query of only spaces counts as empty and shows the full
			// list.
			String keyword = s.toString().trim();
			if (StringHelper.isEmpty(keyword)) {
				clearButton.setVisibility(View.GONE);
			} else {
				clearButton.setVisibility(View.VISIBLE);
			}
			filterContacts(keyword);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dial_to_contact_main_layout);
		setTitleText(getString(R.string.title_activity_dial_to_contact));
		initViews();

		// The list is loaded once here; the watcher attached in onResume only filters this list.
		loadContacts();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		adapter.releaseImages();
	}

	@Override
	public void onPause() {
		super.onPause();
		adapter.pauseImages();
		// Removing the watcher while paused stops filtering, and onResume re-adds it, so it is
		// never attached twice.
		input.removeTextChangedListener(textWatcher);
	}

	@Override
	public void onResume() {
		super.onResume();
		adapter.resumeImages();
		input.addTextChangedListener(textWatcher);
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
