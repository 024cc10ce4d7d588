package ws.cysano.im.ui.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import app.contact.ContactDetails;
import app.contact.SystemContactsAccess;

import ws.cysano.im.R;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Edits the name and note of a contact, hidden ("contacts_from" true) or from the phone's contacts.
 * Saving writes the contact back to its store and returns result 99 with "contacts_id",
 * "contacts_from" and "contacts_update", which makes the details screen reload.
 */
public class ContactsDetailsEditActivity1 extends BaseActivity implements View.OnClickListener {
    public static final int RESULT_SAVED = 99;

    public long contactId;
    public boolean fromContacts;
    public ContactDetails contact;
    public EditText givenNameEdit;
    public EditText familyNameEdit;
    public EditText noteEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contacts_details_edit);
        setTitleText(getString(R.string.contacts_edit_title));
        contactId = getIntent().getLongExtra("contacts_id", -1);
        fromContacts = getIntent().getBooleanExtra("contacts_from", false);
        contact = fromContacts ? new ContactDetails(contactId, true, this)
                : SystemContactsAccess.getFullContact(this, contactId);
        givenNameEdit = (EditText) findViewById(R.id.contacts_edit_given_name);
        familyNameEdit = (EditText) findViewById(R.id.contacts_edit_family_name);
        noteEdit = (EditText) findViewById(R.id.contacts_edit_note);
        if (contact != null) {
            givenNameEdit.setText(contact.name.givenName);
            familyNameEdit.setText(contact.name.familyName);
            noteEdit.setText(contact.note);
        }
        findViewById(R.id.contacts_edit_save_button).setOnClickListener(this);
        findViewById(R.id.back_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.contacts_edit_save_button) {
            if (contact == null) {
                finish();
                return;
            }
            contact.name.givenName = givenNameEdit.getText().toString().trim();
            contact.name.familyName = familyNameEdit.getText().toString().trim();
            contact.note = noteEdit.getText().toString();
            boolean saved = contact.saveDetails(this);
            Intent data = new Intent();
            data.putExtra("contacts_id", contactId);
            data.putExtra("contacts_from", fromContacts);
            data.putExtra("contacts_update", saved);
            setResult(RESULT_SAVED, data);
            finish();
        } else if (v.getId() == R.id.back_button) {
            finish();
        }
    }
}
