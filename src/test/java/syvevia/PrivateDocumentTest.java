package syvevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import app.dialog2.MessageDialog;
import app.util.pair.TaggedValue;

import crypto.SyveViaCrypto;

import start.StartTest;

import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.R;
import ws.cysano.im.model.private_doc.SyveViaData;
import ws.cysano.im.ui.private_document.PrivateDocumentActivity;
import ws.cysano.im.ui.private_document.SyveViaPropertyActivity;
import ws.cysano.im.ui.vault.Vault;

/**
 * Private documents from the vault: two documents picked on the device are searched there by name, imported sealed, listed
 * in My Document, opened as they were, and one is deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "syvevia") // a sandbox of its own: the app's singletons start afresh
public class PrivateDocumentTest {

    @Test
    public void twoDeviceDocumentsAreSearchedImportedListedSealedOpenedAndOneDeleted() throws Exception {
        Robolectric.setupContentProvider(Device.class, Device.AUTHORITY);
        PrivateDocumentActivity docs = Vault.open(R.id.vaultDocuments);
        docs.findViewById(R.id.tab_sdcard).performClick();
        StartTest.settle(docs);
        // the device's folder picker answers with a folder holding the two documents
        Intent picker = shadowOf(docs).getNextStartedActivityForResult().intent;
        shadowOf(docs).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildTreeDocumentUri(Device.AUTHORITY, "root")));
        Vault.resume(docs);
        assertEquals(2, docs.listView.getAdapter().getCount());
        // searched there by name, then the search cleared
        EditText search = docs.findViewById(R.id.search_edit);
        search.setText("report");
        MessengerJobsTest.await(() -> docs.listView.getAdapter().getCount() == 1 && "report.pdf".equals(row(docs, 0).title));
        search.setText("");
        MessengerJobsTest.await(() -> docs.listView.getAdapter().getCount() == 2);
        for (int i = 0; i < 2; i++) {
            menu(docs, i, 0); // Import
        }

        docs.findViewById(R.id.tab_private).performClick();
        StartTest.settle(docs);
        assertEquals(1, docs.listView.getAdapter().getCount()); // the temp folder is not listed
        assertEquals(docs.getString(R.string.myDocumentLabel), row(docs, 0).title);
        assertEquals(View.VISIBLE, docs.findViewById(R.id.intro_button).getVisibility());
        tapRow(docs, 0); // My Document
        assertEquals(2, docs.listView.getAdapter().getCount());
        SyveViaData report = row(docs, 1);
        assertEquals("report.pdf", report.title);
        assertFalse(Arrays.equals(Device.DOCS[1], Files.readAllBytes(new File(report.ownerName).toPath())));
        tapRow(docs, 1);
        SyveViaPropertyActivity property = Vault.next(docs);
        property.findViewById(R.id.btn_open).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(property).getNextStartedActivity().getAction());
        assertArrayEquals(Device.DOCS[1], Files.readAllBytes(new File(property.documents.get(0).ownerId).toPath()));

        menu(docs, 1, 3); // Delete
        if (shadowOf(docs).peekNextStartedActivity() != null) { // the daily cloud alert comes first: closed, then Delete again
            Vault.next(docs).findViewById(R.id.close_button).performClick();
            tapItem((AlertDialog) ShadowDialog.getLatestDialog(), 3);
            StartTest.settle(docs);
        }
        ((MessageDialog) ShadowDialog.getLatestDialog()).confirmButton.performClick();
        StartTest.settle(docs);
        assertEquals(1, docs.listView.getAdapter().getCount());
        assertEquals("notes.txt", row(docs, 0).title);
        assertFalse(new File(report.ownerName).exists());
    }

    @Test
    @Config(instrumentedPackages = "app.locale") // a sandbox of its own, apart from the other case's
    public void aDocumentIsSealedWithItsOwnKeyWhileAnotherIsOpened() throws Exception {
        File plain = File.createTempFile("letter", ".txt"), sealed = File.createTempFile("letter", ".enc");
        File opened = new File(sealed.getPath() + ".txt");
        Files.write(plain.toPath(), "a private letter".getBytes());
        byte[] mine = new byte[16], other = new byte[16];
        Arrays.fill(other, (byte) 7);
        SyveViaCrypto crypto = new SyveViaCrypto(mine);
        new SyveViaCrypto(other); // another document's, e.g. opened on another thread
        crypto.encryptFile(plain.getPath(), sealed.getPath());
        assertTrue(new SyveViaCrypto(mine).decryptFile(sealed.getPath(), opened.getPath()));
        assertArrayEquals(Files.readAllBytes(plain.toPath()), Files.readAllBytes(opened.toPath()));
    }

    private static SyveViaData row(PrivateDocumentActivity docs, int i) {
        return (SyveViaData) ((TaggedValue) docs.listView.getAdapter().getItem(i)).value;
    }

    static void tapRow(PrivateDocumentActivity docs, int i) throws Exception {
        StartTest.settle(docs);
        docs.listView.performItemClick(docs.listView.getChildAt(i), i, i);
        StartTest.settle(docs);
    }

    /** A long press on row i, then the menu's item. */
    static void menu(PrivateDocumentActivity docs, int i, int item) throws Exception {
        ListView list = docs.listView;
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), i, i);
        tapItem((AlertDialog) ShadowDialog.getLatestDialog(), item);
        StartTest.settle(docs);
    }

    private static void tapItem(AlertDialog menu, int item) {
        ListView items = menu.getListView();
        items.performItemClick(items.getChildAt(item), item, item);
    }

    /** The device's documents provider: a folder "root" holding notes.txt and report.pdf. */
    public static class Device extends ContentProvider {
        static final String AUTHORITY = "test.device.documents";
        static final String[] NAMES = {"notes.txt", "report.pdf"};
        static final byte[][] DOCS = {"shopping: milk, bread".getBytes(), "%PDF-1.4 quarterly figures".getBytes()};

        @Override public boolean onCreate() {
            for (int i = 0; i < NAMES.length; i++) {
                byte[] bytes = DOCS[i];
                Uri doc = DocumentsContract.buildDocumentUriUsingTree(DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root"), NAMES[i]);
                shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(doc, () -> new ByteArrayInputStream(bytes));
            }
            return true;
        }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(columns);
            boolean children = uri.getPath().endsWith("/children");
            for (int i = 0; i < NAMES.length; i++) {
                if (!children && !NAMES[i].equals(DocumentsContract.getDocumentId(uri))) continue;
                Object[] row = new Object[columns.length];
                for (int c = 0; c < columns.length; c++) {
                    switch (columns[c]) {
                        case Document.COLUMN_DOCUMENT_ID: case Document.COLUMN_DISPLAY_NAME: row[c] = NAMES[i]; break;
                        case Document.COLUMN_MIME_TYPE: row[c] = "application/octet-stream"; break;
                        case Document.COLUMN_SIZE: row[c] = DOCS[i].length; break;
                        case Document.COLUMN_LAST_MODIFIED: row[c] = 1700000000000L + i; break;
                        default: row[c] = 0;
                    }
                }
                rows.addRow(row);
            }
            return rows;
        }
        @Override public String getType(Uri uri) { return "application/octet-stream"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }
}
