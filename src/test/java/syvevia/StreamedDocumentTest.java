package syvevia;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.nio.file.Files;

import start.StartTest;

import ws.cysano.im.R;
import ws.cysano.im.ui.private_document.PrivateDocumentActivity;
import ws.cysano.im.ui.private_document.SyveViaPropertyActivity;
import ws.cysano.im.ui.vault.Vault;

/**
 * A device document whose stream does not tell its length up front (available() is 0, as a pipe
 * from a documents provider gives) is imported whole and opens as it was.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"syvevia", "crypto"}) // a sandbox of its own: the app's singletons start afresh
public class StreamedDocumentTest {

    @Test
    public void aDocumentStreamedWithoutItsLengthIsImportedWhole() throws Exception {
        Robolectric.setupContentProvider(Piped.class, PrivateDocumentTest.Device.AUTHORITY);
        PrivateDocumentActivity docs = Vault.open(R.id.vaultDocuments);
        docs.findViewById(R.id.tab_sdcard).performClick();
        StartTest.settle(docs);
        Intent picker = shadowOf(docs).getNextStartedActivityForResult().intent;
        shadowOf(docs).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildTreeDocumentUri(PrivateDocumentTest.Device.AUTHORITY, "root")));
        Vault.resume(docs);
        for (int i = 0; i < 2; i++) {
            PrivateDocumentTest.menu(docs, i, 0); // Import
        }

        docs.findViewById(R.id.tab_private).performClick();
        StartTest.settle(docs);
        PrivateDocumentTest.tapRow(docs, 0); // My Document
        PrivateDocumentTest.tapRow(docs, 1); // report.pdf
        SyveViaPropertyActivity property = Vault.next(docs);
        property.findViewById(R.id.btn_open).performClick();
        assertArrayEquals(PrivateDocumentTest.Device.DOCS[1],
                Files.readAllBytes(new File(property.documents.get(0).ownerId).toPath()));
    }

    /** The same folder, each document streamed without its length. */
    public static class Piped extends PrivateDocumentTest.Device {
        @Override public boolean onCreate() {
            for (int i = 0; i < NAMES.length; i++) {
                byte[] bytes = DOCS[i];
                Uri doc = DocumentsContract.buildDocumentUriUsingTree(DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root"), NAMES[i]);
                shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(doc,
                        () -> new FilterInputStream(new ByteArrayInputStream(bytes)) {
                            @Override public int available() { return 0; }
                        });
            }
            return true;
        }
    }
}
