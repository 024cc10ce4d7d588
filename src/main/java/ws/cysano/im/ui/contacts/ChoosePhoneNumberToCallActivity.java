/*
 * Lets the user pick one phone number of a contact and hands that number back to the calling
 * activity. onCreate builds the views first and loads data second, because the loaded list is
 * attached to the list view that initViews looks up. The numbers come either from the app's own
 * contact list or from the system contacts, chosen by the isHidden extra. A tap on a row returns
 * that number and its label type with RESULT_OK, while cancel finishes without setting a result.
 */
package ws.cysano.im.ui.contacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import adapters.ReasonListAdapter;

import app.contact.Contact;
import app.contact.PhoneEntry;
import app.contact.SystemContactsAccess;
import app.core2.AppSession;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.ui.view.BaseActivity;

/**
 * 功能：联系人手机号选择
 */
public class ChoosePhoneNumberToCallActivity extends BaseActivity implements View.OnClickListener {

    public AppSession appManager;
    public long contactId;
    public boolean isHidden;

    public TextView cancelView;
    public ListView phoneListView;
    public ReasonListAdapter phoneAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.choosePhoneNumberToCall);

        initViews();
        initData();
    }

    private void initViews() {
        cancelView = (TextView) findViewById(ResourceIds2.choosePhoneCancel);
        cancelView.setOnClickListener(this);

        phoneListView = (ListView) findViewById(ResourceIds2.choosePhoneList);
        phoneListView.setDivider(null);
        phoneListView.setOnItemClickListener(itemClickListener);
    }

    private void initData() {
        appManager = AppSession.getOrCreateInstance(this);
        // Missing extras fall back to id 0 and isHidden false, so a bare intent reads from the
        // system contacts.
        contactId = getIntent().getLongExtra("contactId", 0);
        isHidden = getIntent().getBooleanExtra("isHidden", false);

        List<PhoneEntry> phoneDatas = loadPhoneNumbers();
        // loadPhoneNumbers returns null for an unknown hidden contact or one without numbers; an
        // empty list keeps null out of the adapter and simply shows no rows.
        if (phoneDatas == null) {
            phoneDatas = new ArrayList<PhoneEntry>();
        }
        phoneAdapter = new ReasonListAdapter(phoneDatas, this);
        phoneListView.setAdapter(phoneAdapter);
    }

    public final List<PhoneEntry> loadPhoneNumbers() {
        // appManager must already be set when this runs, which initData does before calling this
        // method.
        if (isHidden) {
            Contact newContact = appManager.getContactList().getById(contactId);
            if (null != newContact) {
                if (null != newContact.numbers) {
                    return newContact.numbers;
                }
            }
        } else {
            return SystemContactsAccess.getPhoneDataByContactId(this, contactId);
        }

        return null;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == ResourceIds2.choosePhoneCancel) {
            finish();
        }
    }

    /**
     * Assigned when the activity object is constructed, so it is non-null by the time initViews
     * registers it in onCreate.
     */
    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row position indexes the same list that initData handed to the adapter.
            PhoneEntry phoneEntry = (PhoneEntry) phoneAdapter.getItem(position);
            Intent intent = new Intent();
            intent.putExtra("phoneNumber", phoneEntry.number);
            intent.putExtra("subType", phoneEntry.labelType);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

}
