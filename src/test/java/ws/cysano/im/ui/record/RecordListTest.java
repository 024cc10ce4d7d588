package ws.cysano.im.ui.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;

import start.StartTest;

import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.R;
import ws.cysano.im.model.record.RecordData;
import ws.cysano.im.ui.vault.Vault;

/** Voice records from the vault: two are recorded from the microphone, fed from a file, and listed with their sealed files. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ws.cysano.im.ui.record") // a sandbox of its own: the app's singletons start afresh
public class RecordListTest {

    @Test
    public void twoRecordsAreRecordedAndListed() throws Exception {
        File fed = new File(RuntimeEnvironment.getApplication().getCacheDir(), "voice.pcm");
        byte[] sound = new byte[160000];
        for (int i = 0; i < sound.length; i++) sound[i] = (byte) (i % 251);
        Files.write(fed.toPath(), sound);
        InputStream microphone = new FileInputStream(fed);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(Math.max(1, size / 16)); // 8 kHz, 16 bit: as fast as a microphone gives it
                    return Math.max(0, microphone.read(buffer, offset, size));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        RecordListActivity list = Vault.open(R.id.vaultRecords);
        for (int n = 1; n <= 2; n++) {
            list.findViewById(R.id.record_start_stop_btn).performClick();
            StartTest.settle(list);
            MessengerJobsTest.await(() -> list.recTime >= 2);
            list.findViewById(R.id.record_start_stop_btn).performClick();
            int count = n;
            MessengerJobsTest.await(() -> list.records.size() == count);
        }
        assertEquals(2, list.adapter.getCount());
        for (RecordData record : list.records) {
            assertTrue(new File(record.filePath).length() > 44);
        }
    }
}
