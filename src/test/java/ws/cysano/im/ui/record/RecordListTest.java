package ws.cysano.im.ui.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;

import app.dialog2.MessageDialog;

import start.StartTest;

import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.R;
import ws.cysano.im.model.record.RecordData;
import ws.cysano.im.ui.vault.Vault;

/**
 * Voice records from the vault: two are recorded from the microphone, fed from a file, and listed with their sealed
 * files; one is played back to the speaker, renamed, and the other deleted, each from its detail screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ws.cysano.im.ui.record") // a sandbox of its own: the app's singletons start afresh
public class RecordListTest {

    /** The microphone gives a fed file's sound, with the app allowed to record. */
    public static void feedMicrophone() throws Exception {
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
    }

    @Test
    public void twoRecordsAreRecordedListedPlayedRenamedAndDeleted() throws Exception {
        feedMicrophone();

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

        // played: the recorded sound goes to the speaker, then playback ends by itself
        ByteArrayOutputStream speaker = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> speaker.write(data, 0, data.length));
        StartTest.settle(list);
        list.recordList.performItemClick(list.recordList.getChildAt(0), 0, 0);
        RecordDetailActivity detail = Vault.next(list);
        detail.findViewById(R.id.record_play_btn).performClick();
        assertTrue(detail.isPlaying);
        MessengerJobsTest.await(() -> !detail.isPlaying);
        assertTrue(speaker.size() > 16000);
        byte[] played = speaker.toByteArray();
        int start = 0;
        while (start < played.length - 3 && !(played[start] == 0 && played[start + 1] == 1 && played[start + 2] == 2)) start++;
        for (int i = 0; i < 1000; i++) assertEquals((byte) (i % 251), played[start + i]);

        // renamed through its dialog: listed under the new name
        StartTest.settle(detail);
        detail.findViewById(R.id.record_rename_btn).performClick();
        MessageDialog rename = (MessageDialog) ShadowDialog.getLatestDialog();
        rename.inputView.setText("Meeting");
        rename.confirmButton.performClick();
        assertEquals("Meeting", detail.recordName.getText().toString());
        StartTest.settle(detail);
        detail.findViewById(R.id.common_back_btn).performClick();
        Vault.back(list, detail);
        assertEquals(2, list.records.size());
        assertTrue(list.nameList.contains("Meeting"));

        // the other deleted through its confirm: gone from the list and the disk
        int other = "Meeting.wav".equals(list.records.get(0).fileName) ? 1 : 0;
        RecordData deleted = list.records.get(other);
        list.recordList.performItemClick(list.recordList.getChildAt(other), other, other);
        RecordDetailActivity detail2 = Vault.next(list);
        detail2.findViewById(R.id.record_delete_btn).performClick();
        StartTest.settle(detail2);
        if (shadowOf(detail2).peekNextStartedActivity() != null) { // the daily cloud alert comes first: closed, then again
            Vault.next(detail2).findViewById(R.id.close_button).performClick();
            detail2.findViewById(R.id.record_delete_btn).performClick();
        }
        ((MessageDialog) ShadowDialog.getLatestDialog()).confirmButton.performClick();
        Vault.back(list, detail2);
        assertEquals(1, list.records.size());
        assertEquals("Meeting.wav", list.records.get(0).fileName);
        assertFalse(new File(deleted.filePath).exists());
    }
}
