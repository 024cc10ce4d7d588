package syvevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import app.config.AppPaths;
import crypto.SyveViaCrypto;

import ws.cysano.im.model.private_doc.SyveViaData;
import ws.cysano.im.ui.login_registe.Accounts;

/** A document imported into My Document, as the private documents screen imports it, is listed and opens as it was. */
@RunWith(RobolectricTestRunner.class)
public class PrivateDocumentTest {

    @Test
    public void anImportedDocumentIsListedSealedAndOpensAsItWas() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int me = Accounts.setUpMain("main1234");
        File source = new File(context.getCacheDir(), "report.pdf");
        byte[] text = "%PDF-1.4 quarterly figures".getBytes("UTF-8");
        Files.write(source.toPath(), text);

        String myDocument = AppPaths.docRoot + me + "/My Document/";
        String sealed = myDocument + System.currentTimeMillis() + ".dat";
        new SyveViaManifestWriter(context, sealed).saveLocalFile(source.getPath(), "report.pdf", me);

        List<SyveViaData> docs = new DocStorage(context, myDocument).listDocs();
        assertEquals(1, docs.size());
        assertEquals("report.pdf", docs.get(0).title);
        assertFalse(Arrays.equals(text, Files.readAllBytes(new File(sealed).toPath())));
        File opened = new File(context.getCacheDir(), "opened.pdf");
        new SyveViaCrypto(Base64.decode(docs.get(0).remark, Base64.NO_WRAP)).decryptFile(sealed, opened.getPath());
        assertArrayEquals(text, Files.readAllBytes(opened.toPath()));
    }
}
