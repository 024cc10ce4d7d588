/*
 * Records microphone audio as 8000 Hz mono 16-bit PCM into a temporary file on a background
 * thread. Outside voicemail mode, it then copies that audio into a WAV file behind a 44-byte
 * header. getInstance shares one instance and replaces the static handler and mode on every call,
 * and the running task reads both when it finishes. startRecording builds the recorder on demand,
 * which also picks new paths, then starts capture and the task. stopRecording releases the
 * recorder and clears the flag, which ends the task's loop; the task then converts and sends
 * message 5.
 */
package app.voice;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import app.util.AppTracer;

public class VoiceRecorder {
    public static Handler callbackHandler = null;
    public static boolean voicemailMode = false;

    public int bufferSize = 0;
    public AudioRecord audioRecord;
    public String pcmPath = "";
    public String wavPath = "";
    public volatile boolean recording = false;
    public static VoiceRecorder instance = null;

    /**
     * Handler and mode are overwritten even when the instance already exists, so a later call
     * changes where an in-progress recording reports and whether it converts to WAV.
     */
    public synchronized static VoiceRecorder getInstance(Handler callbackHandler, boolean voicemailMode) {
        if (instance == null) {
            instance = new VoiceRecorder();
        }
        VoiceRecorder.callbackHandler = callbackHandler;
        VoiceRecorder.voicemailMode = voicemailMode;
        return instance;
    }

    public String getPcmPath() {
        return pcmPath;
    }

    public String getWavPath() {
        return wavPath;
    }

    /**
     * start recording sound to a .pcm file, converted to .wav unless in voicemail mode
     */
    public int startRecording() {
        int result;
        // Returns 1002 while a recording is active, 1000 once capture and the task have started,
        // and 1003 when AudioRecord rejects startRecording with IllegalStateException, as it does
        // when not properly initialized.
        if (recording) {
            result = 1002;
            return result;
        }

        try {
            // releaseRecorder nulls audioRecord, so each recording after a stop builds a new
            // recorder with new file paths.
            if (audioRecord == null) {
                initRecorder();
            }
            audioRecord.startRecording();
            recording = true;
            Thread recordingThread = new Thread(new RecordingTask());
            recordingThread.start();

            result = 1000;
        } catch (IllegalStateException e) {
            AppTracer.error("startRecordAndFile", e.getMessage());
            result = 1003;
        }
        return result;
    }

    /**
     * stop recording
     */
    public void stopRecording() {
        releaseRecorder();
    }

    /**
     * Blocks in writeRecordedPcm until recording is cleared, then converts and notifies on the
     * same thread, so message 5 arrives only after the files are written.
     */
    public class RecordingTask implements Runnable {
        @Override
        public void run() {
            writeRecordedPcm();
            if (!voicemailMode)
                convertPcmToWav(pcmPath, wavPath);
            if (getCallbackHandler() != null)
                getCallbackHandler().sendEmptyMessage(5);
        }
    }

    private static Handler getCallbackHandler() {
        return callbackHandler;
    }

    private static boolean isVoicemailMode() {
        return voicemailMode;
    }

    public final void writeWavHeader(FileOutputStream out, long allSamplesSize, long totalDataLen, long sampleRate,
                                int channel, long byteRate) throws IOException {
        // Multi-byte fields are little-endian. Example: 16000 sample bytes give a RIFF size of
        // 16036, written as 0xA4, 0x3E, 0x00, 0x00.
        byte[] header = new byte[44];
        // RIFF
        header[0] = 'R';
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        header[4] = (byte) (totalDataLen & 0xff);
        header[5] = (byte) ((totalDataLen >> 8) & 0xff);
        header[6] = (byte) ((totalDataLen >> 16) & 0xff);
        header[7] = (byte) ((totalDataLen >> 24) & 0xff);
        // WAVE
        header[8] = 'W';
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        // FMT
        header[12] = 'f';
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';
        // fmt chunk byte nums
        header[16] = 0x10;
        header[17] = 0x00;
        header[18] = 0x00;
        header[19] = 0x00;
        // 1 for PCM
        header[20] = 0x01;
        header[21] = 0x00;
        header[22] = (byte) channel;
        header[23] = 0x00;
        // sample rate
        header[24] = (byte) (sampleRate & 0xff);
        header[25] = (byte) ((sampleRate >> 8) & 0xff);
        header[26] = (byte) ((sampleRate >> 16) & 0xff);
        header[27] = (byte) ((sampleRate >> 24) & 0xff);
        // byte rate
        header[28] = (byte) (byteRate & 0xff);
        header[29] = (byte) ((byteRate >> 8) & 0xff);
        header[30] = (byte) ((byteRate >> 16) & 0xff);
        header[31] = (byte) ((byteRate >> 24) & 0xff);
        // block align
        header[32] = 0x02;
        header[33] = 0x00;
        // resolution
        header[34] = 0x10;
        header[35] = 0x00;
        // Data
        header[36] = 'd';
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        // data chunk byte nums
        header[40] = (byte) (allSamplesSize & 0xff);
        header[41] = (byte) ((allSamplesSize >> 8) & 0xff);
        header[42] = (byte) ((allSamplesSize >> 16) & 0xff);
        header[43] = (byte) ((allSamplesSize >> 24) & 0xff);

        out.write(header, 0, 44);
    }

    /**
     * release Recorder
     */
    public final void releaseRecorder() {
        if (audioRecord != null) {
            // Clearing the volatile flag first stops the task from requesting further reads.
            // Nulling audioRecord makes the task's local null check break out.
            recording = false;
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
    }

    public final void convertPcmToWav(String pcmPath, String wavPath) {
        FileInputStream in = null;
        FileOutputStream out = null;
        long allSamplesSize;
        long totalDataSize;
        long sampleRate = 8000;
        int channel = 1;
        // 8000 samples per second × 1 channel × 2 bytes = 16000 bytes per second.
        long byteRate = 16000;
        byte[] data = new byte[bufferSize];
        int readCount;

        try {
            in = new FileInputStream(pcmPath);
            out = new FileOutputStream(wavPath);
            allSamplesSize = in.getChannel().size();
            // The RIFF size counts everything after its own 8 bytes: the 36 remaining header bytes
            // plus the samples.
            totalDataSize = allSamplesSize + 36;
            writeWavHeader(out, allSamplesSize, totalDataSize, sampleRate, channel, byteRate);
            while ((readCount = in.read(data)) != -1) {
                out.write(data, 0, readCount);
            }
            in.close();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    public final void initRecorder() {
        if (isVoicemailMode()) {
            pcmPath = VoiceFileUtils.createPcmTempPath();
        } else {
            // Any "voicemail" in the PCM path becomes "record", which separates ordinary
            // recordings when the root contains that word. The WAV path comes from a separate
            // call, so its millisecond stamp can differ from the PCM one.
            pcmPath = VoiceFileUtils.createPcmTempPath().replace("voicemail", "record");
            wavPath = VoiceFileUtils.createWavTempPath();
        }
        bufferSize = AudioRecord.getMinBufferSize(8000,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
    }


    public final void writeRecordedPcm() {
        int bufferReadResult;
        byte[] audiodata = new byte[bufferSize];
        File file;
        FileOutputStream fos = null;
        try {
            file = new File(pcmPath);
            // A leftover file at the path is replaced. If opening fails, the loop still drains the
            // recorder but writes nothing.
            if (file.exists()) {
                file.delete();
            }
            fos = new FileOutputStream(file);
        } catch (Exception e) {
            e.printStackTrace();
        }

        while (recording) {
            // Reads through a local copy because stopRecording may null the field from another
            // thread between the loop test and the read.
            AudioRecord record = audioRecord;
            if (record == null) break;
            bufferReadResult = record.read(audiodata, 0, bufferSize);
            if (bufferReadResult > 0) {
                if (fos != null) {
                    try {
                        fos.write(audiodata, 0, bufferReadResult);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

}
