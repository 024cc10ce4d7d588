/*
 * Lets the user edit the white list (type 1) or black list (type 2) of numbers tied to one phone
 * number given in the intent. The list shown is rebuilt on each change from the database table,
 * merged with pending changes held in the session's call settings, where an add is queued with
 * status 1 and a removal with status 2. Numbers come from manual entry, checked against the
 * selected country's code, or from contacts picked in another activity. Leaving a black list sends
 * a batch update and waits for a SET_PRIVATE_NUMBER_PARAM broadcast, and a timer offers discard or
 * retry if none arrives.
 */
package ws.cysano.im.ui.telvivex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.blacklist.BlackListEntry;
import app.callforward.TelviVexSettingUpdater;
import app.contact.Contact;
import app.contact.PhoneEntry;
import app.core2.AppSession;
import app.data.Country;
import app.db2.CallPlanDao;
import app.db2.TelviVexWhiteBlackListTableOperation;
import app.dialog2.MessageDialog;
import app.filter.PhoneFilterCache;
import resources.Layouts;
import resources.RawResources;
import resources.Strings;
import resources.ViewIds;
import app.util.CMTracer;
import app.util.LoadingDialog;
import app.util.PhoneSmsUtil;
import app.util.PhoneUtils;
import app.util.SoftKeyboardUtil;
import app.util.StringHelper;
import app.util.ToastUtil;
import app.util.XmlParser;
import app.solrarex.PhoneNumberUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IsValidNumberReturnValue;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.others.CountryListActivity;

public class PrivateSetNumListActivity extends BasePrivateActivity implements View.OnClickListener {

	public static String TAG = "PrivateSetNumListActivity";
	public TextView countryCodeText;
	public EditText phoneInput;
	public LinearLayout contactListLayout;
	public TextView countText;
	public String phoneNumber;
	/**
	 * 1 for the white list (the intent default) and 2 for the black list; only type 2 changes the
	 * labels and syncs on back.
	 */
	public int type;
	public List countryList;
	public Country country;
	/**
	 * Stored entries plus pending adds minus pending deletes, rebuilt by refreshNumberList; row
	 * delete buttons index into it.
	 */
	public List numberList;
	/**
	 * Assigned only in refreshNumberList, which initFields runs before any add or delete can
	 * happen.
	 */
	public PhoneFilterCache numberStore;
	/**
	 * The two request codes tell apart the results that onActivityResult receives.
	 */
	public final int countryRequestCode = 1;
	public final int contactsRequestCode = 2;
	/**
	 * One timer for the activity; onDestroy cancels it so a pending timeout cannot fire after the
	 * activity is gone.
	 */
	public Timer timer = new Timer();
	// Runs when no confirmation of the sync has arrived in time
	public class SyncTimerTask extends TimerTask {
		@Override
		public void run() {
			// A dialog still showing means no success broadcast has dismissed it. This runs on the
			// timer's own thread, which is why promptConfirmDialog posts its work to the UI
			// thread.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				promptConfirmDialog();

			}
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The system back action goes through the same handleBack as the on-screen back button, so
		// a black list is synced either way.
		addBackCallback(this::handleBack);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Layouts.activityPrivateSetNumList);
		findViewById(ViewIds.addNumberButton).setOnClickListener(this);
		findViewById(ViewIds.backButton).setOnClickListener(this);
		findViewById(ViewIds.selectContactsButton).setOnClickListener(this);
		findViewById(ViewIds.selectCountryButton).setOnClickListener(this);
		// Registered in onCreate so that a sync reply arriving at any point before onDestroy is
		// caught.
		registerNumberReceiver();
		setTitleText(getString(Strings.setNumListTitle));
		// Only builds the non-cancelable loading dialog; handleBack shows it when a sync starts.
		showLoadingDialog();
		// Views must be bound before initFields, which writes the country code text and fills the
		// list layout.
		initViews();
		initFields();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterNumberReceiver();
		timer.cancel();
	}
	@Override
	public void onResume() {
		super.onResume();
	}

	private void showLoadingDialog() {
		dialog = new LoadingDialog(this);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
	}

	private void initViews() {
		countryCodeText = (TextView) this.findViewById(ViewIds.countryCodeText);
		phoneInput = (EditText) this.findViewById(ViewIds.phoneNumberInput);
		contactListLayout = (LinearLayout) this.findViewById(ViewIds.numberListLayout);
		countText = (TextView) this.findViewById(ViewIds.numberCountText);
	}

	private void initFields() {
		phoneNumber = getIntent().getStringExtra("phone_number");
		type = getIntent().getIntExtra("type", 1);
		if (type == 2) {
			((TextView) findViewById(ViewIds.numberListLabel)).setText(Strings.blackListLabel);
			((TextView) findViewById(ViewIds.titleText)).setText(Strings.blackListTitle);
			((TextView) findViewById(ViewIds.numberListHint)).setText(Strings.blackListHint);
		}
		// The country and the country list must be loaded before refreshNumberList, because
		// binding each row calls getCountryName, which reads both.
		initCountryCode();
		loadCountryList();
		refreshNumberList();
	}

	private void loadCountryList() {
		InputStream data = this.getResources().openRawResource(
			RawResources.countryList);
		countryList = XmlParser.parseXml(data);
	}

	private void initCountryCode() {
		country = PhoneSmsUtil.getSimCountry(this);
		countryCodeText.setText("+" + country.phoneCode);
	}

	public void onClick(View view) {
		Intent intent = new Intent();
		int id = view.getId();
		if (id == ViewIds.backButton) {
			handleBack();
		} else if (id == ViewIds.selectContactsButton) {
			intent = new Intent(this, PrivateSelectContactsActivity.class);
			startActivityForResult(intent, contactsRequestCode);
		} else if (id == ViewIds.selectCountryButton) {
			intent = new Intent(this, CountryListActivity.class);
			intent.putExtra("tag", TAG);
			intent.putExtra("country", country);
			startActivityForResult(intent, countryRequestCode);
		} else if (id == ViewIds.addNumberButton) {
			addManualNumber();
		} else if (id == ViewIds.itemDeleteButton) {
			// The tag is the row index set in refreshNumberList, which matches numberList because
			// both are rebuilt together.
			deleteContact((Integer) view.getTag());
		}
	}
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == countryRequestCode) {
            if (resultCode == RESULT_OK) {
                // If no country comes back, the old country and its code text are kept.
                country = (Country) data.getSerializableExtra("country");
                if (country != null) {
                    countryCodeText.setText("+" + country.phoneCode);
                }
            }
        } else if (requestCode == contactsRequestCode) {
            if (resultCode == RESULT_OK) {
                ArrayList<Contact> selectedList = (ArrayList<Contact>) data
                        .getSerializableExtra("contacts");
                // addContactNumber also returns false for a number already listed, so duplicates
                // get the same invalid-number toast, one per contact. The list is redrawn once
                // after all contacts.
                for (Contact contact : selectedList) {
                    if (!addContactNumber(contact))
                        ToastUtil.showToastRes(PrivateSetNumListActivity.this, Strings.invalidNumberToast);
                }
                refreshNumberList();
            }
        }
    }

	private void registerNumberReceiver() {
		IntentFilter intentFilter = new IntentFilter(
			"ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
		PhoneUtils.registerNotExportedReceiver(this, receiver, intentFilter);
	}

	private void unregisterNumberReceiver() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; that is swallowed, and clearing the field makes later calls skip the step.
		if (receiver != null) {
			try {
				unregisterReceiver(receiver);
				receiver = null;
			} catch (IllegalArgumentException e) {
			}
		}
	}

	public BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM".equals(intent
					.getAction())) {
				int commandTag = intent.getIntExtra("command_tag", 0);
				int errCode = intent.getIntExtra("errCode", -1);
				// Only command tag 8 with error code 0 counts as success; any other reply is
				// ignored, so the timeout prompt appears later. The activity finishes even if the
				// dialog was no longer showing.
				if (commandTag == 8 && errCode == 0) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
						AppSession.getInstance().getCallSettings()
							.refreshList(phoneNumber, 2);
						AppSession.getInstance().getCallSettings()
							.clearNumber(phoneNumber);
					}
					finish();
				}
			}
		}
	};

	/**
	 * Only the contact's first number is used. Example: "+44 1234-567" normalizes to "+441234567";
	 * if the parser reports 44, the "+44" prefix is stripped to "1234567", validated with 44, and
	 * stored as "441234567". If the parser returns zero or less, the selected country's code is
	 * used instead.
	 */
	public final boolean addContactNumber(final Contact contact) {
		String number = ((PhoneEntry) contact.numbers.get(0)).number;
		number = normalize(number);

		if (StringHelper.isEmpty(number)) {
			return false;
		}

		String countryCode = "";
		Short shortCC = Jucore.getInstance().getPhoneNumberParser()
			.GetCountryCode(number);
		if (shortCC > 0) {
			countryCode = String.valueOf(shortCC);
		} else {
			countryCode = country.phoneCode;
			shortCC = Short.parseShort(countryCode);
		}

		if (number.startsWith(countryCode)) {
			number = number.substring(countryCode.length());
		} else if (number.startsWith("+" + countryCode)) {
			number = number.substring(("+" + countryCode).length());
		}
		IsValidNumberReturnValue isValid = Jucore.getInstance()
			.getPhoneNumberParser().IsValidNumber(shortCC, number);
		if (isValid != null && isValid.errCode == 0) {
			if (!hasNumber(countryCode, number)) {
				final String numberParam = countryCode + number;
				BlackListEntry entry = new BlackListEntry();
				entry.setPhoneNumber(phoneNumber);
				entry.setSpecifyCountryCode(countryCode);
				entry.setSpecifyPhoneNumber(numberParam);
				entry.setSpecifyPhoneNumberName(contact.displayName);
				entry.setWhiteBlackListType(type);
				// status 1: pending add
				entry.setStatus(1);
				numberStore.addItem(type, entry);
				// Also added to numberList so that the duplicate check catches the same number
				// appearing in later contacts of one selection, before the list is redrawn.
				numberList.add(entry);
				return true;
			}
		}
		return false;
	}

	public final void addManualNumber() {
		hideKeyboard();
		String number = phoneInput.getText().toString().trim();
		// One leading zero is dropped, so "01234567" is checked and stored as the selected code
		// followed by "1234567".
		if (number.startsWith("0")) {
			number = number.substring(1);
		}
		if (isValidNumber(number)) {
			// A duplicate returns with no toast and leaves the typed text in place.
			if (hasNumber(country.phoneCode, number)) {
				return;
			}

			final BlackListEntry entry = new BlackListEntry();
			entry.setPhoneNumber(phoneNumber);
			entry.setSpecifyCountryCode(country.phoneCode);
			entry.setSpecifyPhoneNumber(country.phoneCode + number);
			entry.setSpecifyPhoneNumberName("");
			entry.setWhiteBlackListType(type);
			entry.setStatus(1);
			numberStore.addItem(type, entry);
			refreshNumberList();
			phoneInput.setText("");
		} else {
			ToastUtil.showToastRes(PrivateSetNumListActivity.this, Strings.invalidNumberToast);
		}
	}

	public final boolean hasNumber(String countryCode, String number) {
		for (int i = 0; i < numberList.size(); i++) {
			BlackListEntry entry = (BlackListEntry) numberList.get(i);
			String numberParam = entry.getSpecifyPhoneNumber();
			String cc = entry.getSpecifyCountryCode();
			// The national part is the stored number minus the code's length, so "441234567" with
			// code "44" gives "1234567"; both parts must match.
			String nationalNumber = numberParam.substring(cc.length());
			if (nationalNumber.equals(number) && cc.equals(countryCode)) {
				return true;
			}
		}
		return false;
	}

	public final boolean isValidNumber(String number) {
		if (StringHelper.isEmpty(number)) {
			return false;
		}
		// A null result, or a non-zero error code, counts as invalid.
		IsValidNumberReturnValue isValid = Jucore.getInstance()
			.getPhoneNumberParser()
			.IsValidNumber(Short.parseShort(country.phoneCode), number);
		if (isValid != null && isValid.errCode == 0) {
            return true;
        }
		return false;
	}

	public final void deleteContact(int position) {
		CMTracer.info(TAG, "delOneContacts position is:" + position);
		// A copy is queued with status 2, so the entry in numberList keeps its old status. The
		// next refresh removes the matching row by full number and country code.
		BlackListEntry entry = new BlackListEntry((BlackListEntry) numberList
			.get(position));
		// status 2: pending delete
		entry.setStatus(2);
		numberStore.addItem(type, entry);
		refreshNumberList();
	}

	public final void refreshNumberList() {
		// Reloaded from the table on each call, so pending changes are applied to fresh data, not
		// stacked on an earlier merge.
		numberList = TelviVexWhiteBlackListTableOperation
			.getWhiteBlackListByTypeAndPhone(type, phoneNumber);

		numberStore = AppSession.getInstance().getCallSettings();
		ArrayList list = numberStore.getItems(type, phoneNumber);
		// merge pending changes into the stored list
		if (list != null && list.size() > 0) {
			// Pending items are applied in order: a status 1 item is appended, and any other
			// status removes the first entry with the same full number and country code.
			for (Object object : list) {
				BlackListEntry entry = (BlackListEntry) object;
				if (entry.getStatus() == 1) {
					numberList.add(entry);
				} else {
					for (int i = 0; i < numberList.size(); i++) {
						BlackListEntry add = (BlackListEntry) numberList.get(i);
						if (add.getSpecifyPhoneNumber()
							.equals(entry.getSpecifyPhoneNumber())
							&& add.getSpecifyCountryCode().equals(
							entry.getSpecifyCountryCode())) {
							numberList.remove(i);
							break;
						}
					}
				}
			}
		}

		CMTracer.info(TAG, "showList number is:" + numberList.size());
		contactListLayout.removeAllViews();
		countText.setText("(" + numberList.size() + ")");
		for (int i = 0; i < numberList.size(); i++) {
			View v = this.getLayoutInflater().inflate(
				Layouts.privateSetNumListItem,
				contactListLayout, false);
			ContactViewHolder holder = new ContactViewHolder(v);
			v.findViewById(ViewIds.itemDeleteButton).setOnClickListener(this);
			v.findViewById(ViewIds.itemDeleteButton).setTag(Integer.valueOf(i));
			// The last row hides its divider.
			if (i == (numberList.size() - 1)) {
				v.findViewById(ViewIds.itemDivider).setVisibility(View.GONE);
			}
			holder.bindNumber((BlackListEntry) numberList.get(i));
			contactListLayout.addView(v);
		}
	}

	public class ContactViewHolder {
		public TextView numberText;
		public TextView labelText;
		public TextView countryText;

		public ContactViewHolder(View v) {
			numberText = (TextView) v.findViewById(ViewIds.itemNumberText);
			labelText = (TextView) v.findViewById(ViewIds.itemNameText);
			countryText = (TextView) v.findViewById(ViewIds.itemCountryText);
		}

		public void bindNumber(BlackListEntry entry) {
			// A short number is shown as "+1 " followed by the full stored string, with nothing
			// stripped; other numbers show the code and the national part, such as "+44 1234567".
			if (PhoneNumberUtil.isShortNumber(entry.getSpecifyPhoneNumber())) {
				numberText.setText("+1 " + entry.getSpecifyPhoneNumber());
			} else {
				numberText.setText("+" + entry.getSpecifyCountryCode() + " "
					+ entry.getSpecifyPhoneNumber().substring(
					entry.getSpecifyCountryCode().length()));
			}
			if (StringHelper.isEmpty(entry.getSpecifyPhoneNumberName())) {
				labelText.setText(Strings.noNameLabel);
			} else {
				labelText.setText(entry.getSpecifyPhoneNumberName());
			}
			countryText.setText(getCountryName(entry.getSpecifyCountryCode()));
		}
	}

	private String normalize(String s) {
		// Keeps only digits, '*', '#' and '+', so "(012) 34-56" becomes "0123456".
		Pattern p = Pattern.compile("[^0-9*#+]");
		return p.matcher(s).replaceAll("").trim();
	}

	public final String getCountryName(String countryCode) {
		String countryApp = getResources().getConfiguration().locale
			.getCountry();
		String countryName = null;
		if (!StringHelper.isEmpty(countryCode)) {
			// The selected country is checked first. Otherwise the list is searched from the end,
			// so the last entry sharing the code wins. Returns null for an empty code or no match,
			// and picks the Chinese name only when the locale's country is "CN".
			if (country.phoneCode.equals(countryCode)) {
				if (countryApp != null && "CN".equals(countryApp)) {
					countryName = country.chineseName;
				} else {
					countryName = country.englishName;
				}
			} else {
				for (int i = countryList.size() - 1; i >= 0; i--) {
					Country c = (Country) countryList.get(i);
					if (c.phoneCode.equals(countryCode)) {
						if (countryApp != null && "CN".equals(countryApp)) {
							countryName = c.chineseName;
						} else {
							countryName = c.englishName;
						}
						break;
					}
				}
			}
		}
		return countryName;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Any touch-down while a view holds focus hides the keyboard, and the event is still
		// dispatched normally.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (v != null && v.getWindowToken() != null) {
				hideKeyboard();
			}
		}
		return super.dispatchTouchEvent(event);
	}

	public final void hideKeyboard() {
		phoneInput.clearFocus();
		SoftKeyboardUtil.hideKeyboard(this);
	}
    private void handleBack() {
		// Only the black list is synced; other types finish at once. The dialog is shown before
		// syncing so the timer and the broadcast receiver can tell whether a reply came.
		if (2 == type) {
			if (dialog != null && !dialog.isShowing()) {
				dialog.show();
            }
			syncNumbers();
        } else {
			finish();
        }
	}
	private void  promptConfirmDialog() {
		// Posted to the UI thread because the timer task calls this from a background thread.
		runOnUiThread(new Runnable() {
			public void run() {
				final MessageDialog confirmDialog = new MessageDialog(PrivateSetNumListActivity.this);
				confirmDialog.setTitle(Strings.syncTimeoutTitle);
				confirmDialog.showMessage(Strings.syncTimeoutMessage);
				confirmDialog.setConfirmButton(Strings.discardButton,
					new View.OnClickListener() {
						@Override
						public void onClick(View viewIn) {
							// Discarding clears the session's pending changes for this phone
							// number before leaving.
							AppSession.getInstance().getCallSettings()
								.clearNumber(phoneNumber);
							finish();
						}
					});
				confirmDialog.setCancelButton(Strings.retryButton,
					new View.OnClickListener() {
						@Override
						public void onClick(View viewIn) {
							// Retry shows the loading dialog again so the new timeout and the
							// broadcast receiver can act on it.
							if (dialog != null && !dialog.isShowing()) {
								dialog.show();
                            }
							syncNumbers();

						}
					});
				confirmDialog.show();
			}
		});
	}

	/**
	 * Sends only the type-2 list, rebuilt as the stored type-2 entries minus pending deletes plus
	 * pending adds not already stored. The stored type-1 list goes along unchanged. A 5000 ms
	 * timeout is then armed; if no confirmation has dismissed the loading dialog by then, the user
	 * is asked to discard or retry. With no PhoneBean it sends nothing and asks the user to
	 * discard or retry at once.
	 */
	private void syncNumbers() {

		PhoneBean bean = CallPlanDao.getPhoneBean(String.valueOf(AppSession.getInstance().getCurrentUserId()), phoneNumber);
		if (bean == null) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			promptConfirmDialog();
			return;
		}
		ArrayList storedBlackList = TelviVexWhiteBlackListTableOperation
			.getWhiteBlackListByTypeAndPhone(2, phoneNumber);
		// Removal happens on a copy so that the stored list being looped over stays unchanged.
		ArrayList blackList = (ArrayList) storedBlackList.clone();
		ArrayList<BlackListEntry> list = AppSession.getInstance().getCallSettings().getItems(2, phoneNumber);
		for (BlackListEntry blackListEntry : list) {
			boolean isInList = false;
			for (Object object : storedBlackList) {
				BlackListEntry entry = (BlackListEntry) object;
				// A pending delete removes the stored entry; a pending add that matches a stored
				// entry is not added again.
				if (entry.equals(blackListEntry)) {
					if (2 == blackListEntry.getStatus()) {
						blackList.remove(entry);
					}
					isInList = true;
				}
			}
			if (!isInList) {
				if (1 == blackListEntry.getStatus()) {
					blackList.add(blackListEntry);
				}
			}
		}
		ArrayList<BlackListEntry> whiteList = TelviVexWhiteBlackListTableOperation.getWhiteBlackListByTypeAndPhone(1, phoneNumber);
		new TelviVexSettingUpdater().batchUpdatePhones(bean,whiteList, blackList, 2,true);
		// One-shot timeout; each retry schedules a further task on the same timer.
		timer.schedule(new SyncTimerTask(), 5000);
	}
}
