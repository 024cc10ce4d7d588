/*
 * Lets the user pick a phone number from a merged contact list and returns it to the caller as the
 * "phoneNumber" result, plus a "countryCode" extra when a row is tapped. onCreate builds the
 * views, reads an optional "country_code" extra and loads the list into a SearchResultAdapter. App
 * contacts (type 2) come first, then phone invite contacts (type 3), with one row per number.
 * Typing in the header search box filters the list through ContactSearchTask, which shares the
 * keyword, contacts and entryCount fields with the activity. While READ_CONTACTS is missing, an
 * invite footer is shown and the header may be removed; granting the permission removes the
 * footer, reloads the list and restores the header.
 */
package ws.cysano.im.ui.contacts.private_number;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.permission.PermissionCallback;
import app.permission.PermissionManager;

import app.util.DialogUtils;
import app.util.StringHelper;
import app.util.ToastUtil;

import app.contact.Contact;
import app.contact.ContactList;
import app.contact.PhoneEntry;
import app.contact.SystemContactsAccess;

import app.core2.AppSession;

import ws.cysano.im.R;

import app.search.model.FriendListAdapter.ListItem;
import app.search2.ContactFilter;
import contacts2.SearchResultAdapter;

import phone.number.PhoneNumberFormatUtil;
import app.solrarex.PhoneNumberUtil;

import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;

public class DialChooseContactActivity extends BaseActivity implements
		OnClickListener, OnItemClickListener {
	public QuickAlphabeticBar alphabeticBar;
	public StretchListView listView = null;
	public SearchResultAdapter adapter = null;
	public SearchHolder searchHolder;
	public String keyword;
	public ImageView clearIcon;
	public LinearLayout headerLayout;
	/**
	 * Set by removeHeaderIfEmpty so that showHeader re-adds the header only after it has actually
	 * been taken off.
	 */
	public boolean headerRemoved;
	public RelativeLayout rootLayout;
	public View headerView;
	public LinearLayout footerLayout = null;
	public Button inviteButton;
	/**
	 * The full, unfiltered row list. loadContacts appends to it, so it must be cleared before any
	 * reload.
	 */
	public ArrayList contacts = new ArrayList();
	/**
	 * Number of leading type-2 rows in contacts; handed to the adapter alongside the full list.
	 */
	public int entryCount = 0;
	public int sectionCount = 0;
	/**
	 * Stays empty unless the starting intent carried a non-empty "country_code"; onItemClick uses
	 * it to decide which numbers may be chosen.
	 */
	public String countryCode = "";

	/**
	 * Search box in the list header with its clear button.
	 */
	public class SearchHolder {
		public EditText input;
		public ImageView clearButton;

		public SearchHolder(View view) {
			input = (EditText) view.findViewById(R.id.left_search_restrict);

			clearButton = (ImageView) view
					.findViewById(R.id.left_search_clear_btn);
			clearButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					input.setText("");
				}
			});
		}
	}

	/**
	 * 筛选号码
	 */
	private String filterPhoneNumber(String number) {
		// Keeps only digits, '*', '#' and '+'. For example, "+1 (555) 010-20" becomes
		// "+155501020".
		String p = "[^0-9*#+]";
		Pattern pt = Pattern.compile(p);
		Matcher m = pt.matcher(number);
		return m.replaceAll("").trim();
	}

	/**
	 * Reads the country code passed by the caller, then loads the contacts.
	 */
	private void readCountryCode() {
		// A missing or empty extra leaves countryCode empty, and onItemClick then applies no
		// country restriction.
		if(getIntent() !=null && !StringHelper.isEmpty(getIntent().getStringExtra("country_code"))){
			countryCode = getIntent().getStringExtra("country_code");
		}
		// Contacts load here, so initViews must already have set listView and alphabeticBar.
		loadContacts();
	}

	private void initViews() {

		listView = (StretchListView) findViewById(R.id.lv_normal_contact_list);
		headerView = getLayoutInflater().inflate(
				R.layout.contact_choose_listview_header, null);
		headerLayout = (LinearLayout) headerView
				.findViewById(R.id.lin_search_bar);
		clearIcon = (ImageView) headerView.findViewById(R.id.up_search_btn);
		// The header precedes the adapter's items, which shifts the list positions that
		// onItemClick has to undo.
		listView.addHeaderView(headerView);
		listView.setOnItemClickListener(this);

		alphabeticBar = (QuickAlphabeticBar) findViewById(R.id.fast_scroller);

		// 搜索框
		searchHolder = new SearchHolder(headerView);
		searchHolder.input.addTextChangedListener(textWatcher);
		searchHolder.input.setHint("");
		// On gaining focus, the hint appears, the header's search bar row is hidden and clearIcon
		// is shown; losing focus restores none of these.
		searchHolder.input.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				if (b) {
					searchHolder.input.setHint(getResources().getString(
							R.string.search_text));
					headerLayout.setVisibility(View.GONE);
					clearIcon.setVisibility(View.VISIBLE);
				}
			}
		});

		rootLayout = (RelativeLayout) findViewById(R.id.main_layout);
		findViewById(R.id.back_btn).setOnClickListener(this);
	}

	/**
	 * load contacts
	 */
	private void loadContacts() {
		// App contacts go first and their count is kept as entryCount; invite rows follow, with
		// ids continuing from that count. Example: app contacts with 1 and 3 numbers give
		// entryCount 4 and ids 0–3, so the invite rows start at id 4.
		entryCount = appendGroupedEntries(0, contacts);
		appendEntries(entryCount, contacts);
		adapter = new SearchResultAdapter(DialChooseContactActivity.this,
				contacts, entryCount, alphabeticBar);
		listView.setAdapter(adapter);

		// This adapter-level listener returns only the number, without the country checks that
		// onItemClick performs.
		adapter.setClickListener(new OnClickListener() {
			public void onClick(View v) {
				ListItem item = (ListItem) v.getTag();
				int type = item.type;
				String p = filterPhoneNumber(((PhoneEntry) item.contact.numbers
						.get(0)).number); // 当前联系人的号码

				Intent intent = new Intent();
				intent.putExtra("phoneNumber", p);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}

	private void filterContacts(String keyword) {
		// An empty keyword restores the full list on the UI thread; any other keyword is filtered
		// in the background.
		if (StringHelper.isEmpty(keyword)) {
			adapter.updateData(contacts, entryCount, alphabeticBar);
		} else {
			new ContactSearchTask().execute(new String[] { keyword });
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
				// ContactFilter fills filteredContacts and returns the count that updateData then
				// receives in place of entryCount.
				count = ContactFilter.filterContacts(filteredContacts,
						values[0], contacts);
			}
			return filteredContacts;
		}

		@Override
		public void onPostExecute(ArrayList filteredContacts) {
			// keyword is the activity field, read when the task finishes. If the box was emptied
			// meanwhile, the result is dropped, so it cannot replace the full list that
			// filterContacts already restored.
			if (StringHelper.isEmpty(keyword)) {
				return;
			}
			onSearchResult(filteredContacts);
		}

		public void onSearchResult(ArrayList filteredContacts) {
			adapter.setFilterText(keyword.trim());
			adapter.updateData(filteredContacts, count, alphabeticBar);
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
			// Stores the trimmed text in the shared keyword field, which ContactSearchTask reads
			// on completion.
			keyword = s.toString().trim();
			if (StringHelper.isEmpty(keyword)) {
				searchHolder.clearButton.setVisibility(View.GONE);
			} else {
				searchHolder.clearButton.setVisibility(View.VISIBLE);
			}
			filterContacts(keyword);

			// The alphabet bar is shown only for an empty query with at least one app-contact row
			// and READ_CONTACTS granted. If there are rows but the permission is missing, the bar
			// keeps its current visibility.
			if (StringHelper.isEmpty(keyword)) {
				if (entryCount != 0) {
					if (!PermissionManager.isPermissionMissing(
							DialChooseContactActivity.this,
							Manifest.permission.READ_CONTACTS)) {
						alphabeticBar.setVisibility(View.VISIBLE);
					}
				} else {
					alphabeticBar.setVisibility(View.GONE);
				}
			} else {
				alphabeticBar.setVisibility(View.GONE);
			}
		}
	};

	private void requestContactsPermission() {
		String[] permission = { Manifest.permission.READ_CONTACTS };
		requestPermissions("DialChooseContactActivity", "contact", true, permission,
				new PermissionManager.PermissionCallback() {
					@Override
					public void onGranted(PermissionManager.PermissionResult result) {
						// Granting the permission undoes the missing-permission layout: the invite
						// footer goes, the list is rebuilt and the header returns.
						removeFooter();// invite footer
						// loadContacts appends to contacts, so without this clear every row would
						// appear twice after the reload.
						if (contacts != null) {
							contacts.clear();
						}
						loadContacts();
						showHeader();
					}

					@Override
					public void onDenied(PermissionManager.PermissionResult result, boolean canStillRequest) {

					}
				});
	}

	public final void removeFooter() {
		if (listView != null && footerLayout != null) {
			listView.removeFooterView(footerLayout);
		}
	}

	/**
	 * Removes the search header when the contacts permission is missing and
	 * there are no contacts.
	 */
	public final void removeHeaderIfEmpty() {
		if (PermissionManager.isPermissionMissing(this, Manifest.permission.READ_CONTACTS)
				&& contacts != null && contacts.size() == 0) {
			rootLayout
					.setBackgroundColor(getResources().getColor(R.color.empty_list_background));
			if (listView != null && headerView != null) {
				// Records the removal so that showHeader knows to re-add the header.
				listView.removeHeaderView(headerView);
				headerRemoved = true;
			}
		}
	}

    public final void refreshAlphabeticBar() {
        // Runs on every resume, re-binding the bar to the list.
        alphabeticBar.init(this);
        alphabeticBar.setListView(listView);
        int state = searchHolder.clearButton.getVisibility();

        if (state == View.VISIBLE) {
            alphabeticBar.setVisibility(View.GONE);
        } else {
            alphabeticBar.setVisibility(View.VISIBLE);
        }

        // The bar's current laid-out height is passed back through setHight.
        int height = alphabeticBar.getHeight();
        alphabeticBar.setHight(height);
        alphabeticBar.setVisibility(View.VISIBLE);
        if (adapter != null) {
            adapter.resumeImages();
        }

        // This check sets the bar's final visibility: hidden whenever READ_CONTACTS is missing and
        // shown otherwise, whatever the search state set above.
        if (PermissionManager.isPermissionMissing(this, Manifest.permission.READ_CONTACTS)) {
            alphabeticBar.setVisibility(View.GONE);
        } else {
            alphabeticBar.setVisibility(View.VISIBLE);
        }
    }

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back_btn) {
			finish();
		} else if (id == R.id.invite_button) {
			DialogUtils.checkPermissionWithMessage(this, new PermissionCallback() {
				@Override
				public void onGranted() {
					requestContactsPermission();
				}

				@Override
				public void onDenied() {

				}
			}, 1);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// initViews must run before readCountryCode, which loads contacts into listView.
		// removeHeaderIfEmpty must come after loading, because it checks whether contacts is
		// empty.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_choose_layout);
		setTitleText(getString(R.string.private_number_set));
		initViews();
		readCountryCode();
		addFooter();

		removeHeaderIfEmpty();
		// The permission prompt runs on every creation, and a grant leads to
		// requestContactsPermission, which reloads the list.
		DialogUtils.checkPermissionWithMessage(this, new PermissionCallback() {
			@Override
			public void onGranted() {
				requestContactsPermission();
			}

			@Override
			public void onDenied() {

			}
		},1);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// List positions run ahead of adapter items by the number of header views currently
		// added; header and footer rows map to no adapter item.
		int index = position - listView.getHeaderViewsCount();
		if (index < 0 || index >= adapter.getItems().size()) {
			return;
		}
		ListItem item = (ListItem) adapter.getItems().get(index);
		int type = item.type;
		// Multi-number contacts were split into one row per number, so index 0 is the number this
		// row shows.
		String p = filterPhoneNumber(((PhoneEntry) item.contact.numbers.get(0))
				.number); // 当前联系人的号码

		Intent intent = new Intent();
		intent.putExtra("phoneNumber", p);
		// When countryCode is valid according to PhoneNumberFormatUtil, the returned code is
		// parsed from the chosen number rather than copied from countryCode. countryCode must be
		// numeric here, because Integer.valueOf and Short.valueOf throw on anything else.
		if (!StringHelper.isEmpty(countryCode)
				&& PhoneNumberFormatUtil.isCountryCodeValid(Integer
						.valueOf(countryCode))) {
			intent.putExtra("countryCode",
					String.valueOf(PhoneNumberFormatUtil.parsePhoneNumber(p)
							.getCountryCode()));
		} else {
			// Otherwise the pick is refused with a toast in two cases: the given code is special
			// and the number belongs to another country, or the given code is ordinary and the
			// number carries a special code.
			if (!StringHelper.isEmpty(countryCode)
					&& PhoneNumberUtil.isSpecialCountryCode(Short
							.valueOf(countryCode).shortValue())
					&& !PhoneNumberUtil.isSameCountry(p,
							Short.valueOf(countryCode))) {
				ToastUtil.showToastRes(this, R.string.same_network_only);
				return;
			} else if (!StringHelper.isEmpty(countryCode)
					&& !PhoneNumberUtil.isSpecialCountryCode(Short
							.valueOf(countryCode).shortValue())
					&& PhoneNumberUtil.isSpecialCountryCode(Integer
							.valueOf(PhoneNumberUtil.getCountryCodeOf(p)))) {
				ToastUtil.showToastRes(this, R.string.same_network_only);
				return;
			}
			// This is also reached with an empty countryCode, so the returned code comes from the
			// number itself.
			intent.putExtra("countryCode",
					PhoneNumberUtil.getCountryCodeOf(p));
		}
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (adapter != null) {
			// Image loading paused here resumes through refreshAlphabeticBar in onResume; onStop
			// releases the images.
			adapter.pauseImages();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshAlphabeticBar();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (adapter != null) {
			adapter.releaseImages();
		}
	}

	/**
	 * Restores the list background and the search header once the contacts
	 * permission has been granted.
	 */
	public final void showHeader() {
		rootLayout
				.setBackgroundColor(getResources().getColor(R.color.list_background));
		if (listView != null && headerView != null) {
			// The header is re-added only if removeHeaderIfEmpty took it away, so it is never
			// added twice.
			if (headerRemoved) {
				listView.addHeaderView(headerView);
			}
		}
	}

	/**
	 * Append private contacts, one list item per phone number.
	 */
	private int appendGroupedEntries(int offset, ArrayList items) {
		// Returns offset plus the number of rows added. Contacts that are null or have no numbers
		// add nothing.
		int count = offset;
		ContactList list = AppSession.getInstance().getContactList();
		if (list != null && !list.isEmpty()) {
			Collections.sort(list);

			for (Contact c : (Iterable<Contact>) list) {
				if (c != null && c.numbers != null && c.numbers.size() > 0) {
					int size = c.numbers.size();
					// A contact with several numbers is split into copies that each hold one of
					// its numbers, so every row maps to exactly one number. A single-number
					// contact is added as is.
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
		// Uses the same splitting as appendGroupedEntries, but reads the system invite list,
		// builds type 3 rows, and its split copies also keep photoId.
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

	/**
	 * add bottom invite item when have no system contact permission.
	 */
	public final void addFooter() {
		// The footer is built only while READ_CONTACTS is missing. Otherwise footerLayout stays
		// null, which removeFooter checks for.
		if (PermissionManager.isPermissionMissing(this, Manifest.permission.READ_CONTACTS)) {
			View inviteLayout = getLayoutInflater().inflate(
					R.layout.dial_invite_fragment, null);
			footerLayout = new LinearLayout(this);
			inviteLayout.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			footerLayout.addView(inviteLayout);
			listView.addFooterView(footerLayout);
			inviteButton = (Button) inviteLayout
					.findViewById(R.id.invite_button);
			inviteButton.setOnClickListener(this);
		}
	}
}
