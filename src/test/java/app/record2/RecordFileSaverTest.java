package app.record2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import app.core2.AppSession;
import app.crypto2.AesCodec;

import ws.cysano.im.model.record.RecordData;
import ws.cysano.im.ui.login_registe.Accounts;

/** A voice record kept in the vault is listed with its name, length and file, its manifest sealed. */
@RunWith(RobolectricTestRunner.class)
public class RecordFileSaverTest {

    @Test
    public void aSavedRecordIsListedWithItsNameAndLength() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Accounts.setUpMain("main1234");
        File voice = new File(context.getCacheDir(), "voice.wav");
        byte[] sound = new byte[3000];
        for (int i = 0; i < sound.length; i++) sound[i] = (byte) (i % 251);
        Files.write(voice.toPath(), sound);

        assertTrue(new RecordFileSaver(context, voice.getPath()).saveRecord(context, voice.getPath(), "Meeting", 65000, voice.length()));

        List<RecordData> records = new RecordManifestScanner().listManifests();
        assertEquals(1, records.size());
        RecordData meeting = records.get(0);
        assertEquals("Meeting", meeting.fileName);
        assertEquals(65000, meeting.fileTimeDuration);
        assertArrayEquals(sound, Files.readAllBytes(new File(meeting.filePath).toPath()));
        File manifest = new File(meeting.filePath.replace(".dat", ".manifest"));
        assertTrue(!new String(Files.readAllBytes(manifest.toPath()), "ISO-8859-1").contains("Meeting"));
    }

    @Test
    public void twoChainedStreamsKeepTheirOwnChain() {
        Accounts.setUpMain("main1234");
        String key = "" + AppSession.getInstance().getCurrentUserId();
        byte[] a = new byte[32], b = {1};
        AesCodec one = new AesCodec(), reader = new AesCodec();
        byte[] head = one.encryptByKeyMode(a, key, 1);
        new AesCodec().encryptByKeyMode(new byte[16], key, 1); // another file's stream, e.g. on another thread
        byte[] tail = one.encryptByKeyMode(b, key, 3);
        assertArrayEquals(a, reader.decryptByKeyMode(head, key, 1));
        assertArrayEquals(b, reader.decryptByKeyMode(tail, key, 3));
    }
}
