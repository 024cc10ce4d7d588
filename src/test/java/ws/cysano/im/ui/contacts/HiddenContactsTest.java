package ws.cysano.im.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.contact.Contact;
import app.core2.AppSession;
import app.dialog2.MessageDialog;
import resources.ViewIds;
import start.StartTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.R;

/** Hiding a contact of the phone's address book: imported on the import screen's confirm, then opened and renamed, and dropped on the edit screen. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.contacts"}) // a sandbox of its own: the app's singletons start afresh
public class HiddenContactsTest {

    /** The phone's address book: contacts, raw contacts and their data rows in one database. */
    public static class AddressBook extends ContentProvider {
        final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            db.execSQL("create table contacts (_id integer primary key, display_name, photo_id integer default 0, sort_key)");
            db.execSQL("create table raw_contacts (_id integer primary key, contact_id integer)");
            db.execSQL("create table data (_id integer primary key, contact_id integer, raw_contact_id integer, mimetype, data1, data2, data3, data5, data15)");
            return true;
        }

        /** contacts, raw_contacts and data by the path's first segment; data/phones and the like are the data rows of one kind. */
        private String table(Uri uri) {
            return uri.getPathSegments().get(0);
        }

        private String where(Uri uri, String selection) {
            if (uri.getPathSegments().size() < 2) {
                return selection;
            }
            String kind = uri.getPathSegments().get(1).matches("phones|emails") ? uri.getPathSegments().get(1).replaceAll("s$", "_v2") : uri.getPathSegments().get(1).replaceAll("s$", "");
            return "mimetype = 'vnd.android.cursor.item/" + kind + "'" + (selection == null ? "" : " and (" + selection + ")");
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return db.query(table(uri), projection, where(uri, selection), args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri), null, values)));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete(table(uri), where(uri, selection), args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update(table(uri), values, where(uri, selection), args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /** The phone's address book, readable by the app, holding these contacts (id, name, number and email, or null for none, each). */
    public static void addressBook(Object... contacts) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        AddressBook book = Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        for (int i = 0; i < contacts.length; i += 4) {
            book.db.execSQL("insert into contacts values (?, ?, 0, ?)", new Object[] {contacts[i], contacts[i + 1], contacts[i + 1]});
            book.db.execSQL("insert into raw_contacts values (?, ?)", new Object[] {contacts[i] + "0", contacts[i]});
            book.db.execSQL("insert into data values (null, ?, ?, 'vnd.android.cursor.item/phone_v2', ?, '2', null, null, null)", new Object[] {contacts[i], contacts[i] + "0", contacts[i + 2]});
            if (contacts[i + 3] != null) {
                book.db.execSQL("insert into data values (null, ?, ?, 'vnd.android.cursor.item/email_v2', ?, '1', null, null, null)", new Object[] {contacts[i], contacts[i] + "0", contacts[i + 3]});
            }
        }
    }

    /** The import screen, as the contacts tab opens it: the address book's first contacts picked and hidden without asking them. */
    public static void hide(Activity main, int count) throws Exception {
        ImportContactsActivity importer = Robolectric.buildActivity(ImportContactsActivity.class,
                new Intent(main, ImportContactsActivity.class)).setup().get();
        StartTest.settle(importer);
        ListView list = importer.contactsList;
        for (int row = 1; row <= count; row++) {
            list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        }
        importer.findViewById(ViewIds.titleConfirmButton).performClick();
        ((MessageDialog) ShadowDialog.getLatestDialog()).extraButton.performClick(); // no hidden contact yet: the notice
        ((MessageDialog) ShadowDialog.getLatestDialog()).confirmButton.performClick(); // hide without asking the contact
        MessengerJobsTest.await(importer::isFinishing);
    }

    @Test
    public void anImportedContactIsHiddenOpenedAndRenamed() throws Exception {
        Activity main = MessengerJobsTest.register(MessengerJobsTest.start("pass1234"), "Alice", "pass1234");
        addressBook(7, "Ann Lee", "+14155550177", null);
        hide(main, 1);

        // the hidden contact's screen, as the contacts list opens it, then its editor
        Contact hidden = (Contact) AppSession.getInstance().getContactList().get(0);
        Intent open = new Intent(main, PrivateContactDetailActivity.class).putExtra("contacts_id", hidden.contactId).putExtra("contacts_from", true);
        PrivateContactDetailActivity detail = Robolectric.buildActivity(PrivateContactDetailActivity.class, open).setup().get();
        assertFalse(detail.isFinishing());
        assertEquals("Ann Lee", detail.nicknameText.getText().toString().trim());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a moment after the last tap
        detail.findViewById(R.id.rl_detail_contact_rights).performClick();
        Intent edit = shadowOf(detail).getNextStartedActivity();
        ContactsDetailsEditActivity1 editor = Robolectric.buildActivity(ContactsDetailsEditActivity1.class, edit).setup().get();
        assertEquals("Ann Lee", editor.givenNameEdit.getText().toString());
        editor.givenNameEdit.setText("Anna");
        editor.familyNameEdit.setText("Lee");
        editor.findViewById(R.id.contacts_edit_save_button).performClick();
        shadowOf(detail).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals("Anna Lee", detail.nicknameText.getText().toString().trim());

        // the edit screen, as the contacts list opens it: the contact picked and dropped by its
        // confirm; while the drop runs, the list view holds as many rows as its adapter
        EditHiddenContactsActivity hiddenList = Robolectric.buildActivity(EditHiddenContactsActivity.class,
                new Intent(main, EditHiddenContactsActivity.class)).setup().get();
        StartTest.settle(hiddenList);
        ListView list = hiddenList.contactListView;
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        hiddenList.confirmButton.performClick();
        Intent pop = shadowOf(hiddenList).getNextStartedActivity();
        EditHiddenContactsPopActivity options = Robolectric.buildActivity(EditHiddenContactsPopActivity.class, pop).setup().get();
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        items.performItemClick(items.getChildAt(0), 0, 0);
        shadowOf(hiddenList).receiveResult(pop, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a moment after the last tap
        ((MessageDialog) ShadowDialog.getLatestDialog()).confirmButton.performClick();
        for (Thread worker : Thread.getAllStackTraces().keySet()) {
            if (worker instanceof EditHiddenContactsActivity.HideContactsThread) {
                worker.join(15000);
            }
        }
        assertEquals(list.getCount(), list.getAdapter().getCount()); // what the list view's next layout checks
        MessengerJobsTest.await(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, AppSession.getInstance().getContactList().size());
    }
}
