/*
 * Lists the phone numbers of one contact and returns the tapped one to the caller. initData reads
 * the contact ID and hidden flag from the launching intent. Hidden contacts come from the contact
 * list held by AppSession, and all others come from the system contacts. A tap puts the number,
 * its label type and the hidden flag into the result with RESULT_OK and closes the screen.
 */
package ws.cysano.im.ui.others;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.contact.Contact;
import app.contact.PhoneEntry;
import app.contact.SystemContactsAccess;
import app.core2.AppSession;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;

import java.util.ArrayList;
import java.util.List;

import adapters.LabelListAdapter;

import ws.cysano.im.ui.view.BaseActivity;

public class InviteKexinActivity extends BaseActivity implements View.OnClickListener {
	public TextView titleView;
	public ListView contactListView;
	public int contactId;
	public AppSession contactManager;
	public boolean hidden;
	public LabelListAdapter contactAdapter;

	private void initViews() {
		titleView = (TextView) findViewById(ResourceIds2.invite_kexin_back);
		titleView.setOnClickListener(this);

		contactListView = (ListView) findViewById(ResourceIds2.invite_kexin_list);
		contactListView.setDivider(null);

		contactListView.setOnItemClickListener(itemClickListener);
	}

	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Items are cast to PhoneEntry, so the lists from both sources must hold PhoneEntry
			// objects.
			PhoneEntry phoneEntry = (PhoneEntry) contactAdapter.getItem(position);
			Intent intent = new Intent();
			intent.putExtra("phoneNumber", phoneEntry.number);
			intent.putExtra("subType", phoneEntry.labelType);
			intent.putExtra("isHidden", hidden);
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	private void initData() {
		contactManager = AppSession.getOrCreateInstance(this);
		// The long extra is turned into a string and parsed, so 42L becomes "42" and then 42; a
		// value beyond int range makes parseInt throw NumberFormatException.
		contactId = Integer.parseInt(getIntent().getLongExtra("contactId", 0) + "");
		hidden = getIntent().getBooleanExtra("isHidden", false);
		// loadContacts returns null for a missing hidden contact or one with no numbers, and the
		// empty list keeps null away from the adapter.
		List numberlist = loadContacts();
		if (numberlist == null) {
			numberlist = new ArrayList();
		}
		contactAdapter = new LabelListAdapter(numberlist, this);
		// contactListView must already be set, which is why onCreate calls initViews before
		// initData.
		contactListView.setAdapter(contactAdapter);
	}

	private List loadContacts() {
		if (hidden) {
			// hidden contacts
			Contact contact = contactManager.getContactList().getById(contactId);
			if (contact != null) {
				List numbers = contact.numbers;
				if (numbers != null) {
					return numbers;
				}
			}
		} else {
			// system contacts
			List result;
			result = SystemContactsAccess.getPhoneDataByContactId(this, contactId);
			return result;
		}
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceIdsGroupG.invite_kexin_activity);
		initViews();
		initData();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == ResourceIds2.invite_kexin_back) {
			finish();
		}
	}

}
