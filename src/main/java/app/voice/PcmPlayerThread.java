/*
 * Plays a raw 8000 Hz mono 16-bit PCM file through a streaming AudioTrack on this thread, and
 * reports progress and completion to a Handler. prepare() must run before start(): it opens the
 * file, builds the track and allocates a buffer as large as the whole file. run() exits early if
 * any of that is missing. Otherwise it writes the buffer one chunk at a time, advancing
 * playOffset, and posts a percentage after each chunk or a completion message once the offset
 * reaches the end. stopPlayback() clears the flag, so the loop ends after its current chunk and
 * the track is then released.
 */
package app.voice;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import app.util.AppTracer;

public class PcmPlayerThread extends Thread {
    public int minBufferSize = 0;
    public File pcmFile;
    public boolean playing;
    public AudioTrack audioTrack = null;
    public int chunkSize = 0;
    public int playOffset = 0;
    public Handler handler;
    public FileInputStream inputStream;
    public byte[] readBuffer;

    public final void initAudioTrack() {
        minBufferSize = AudioTrack.getMinBufferSize(8000,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Each write sends up to twice the platform minimum buffer size, while the track itself is
        // created with only the minimum.
        chunkSize = minBufferSize * 2;

        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize, AudioTrack.MODE_STREAM);
    }

    public void stopPlayback() {
        playing = false;
    }

    /**
     * Sets playing before the track exists. An exception is only printed and leaves later fields
     * null, which is why run() checks audioTrack and readBuffer. createNewFile turns a missing
     * path into an empty file, so readBuffer has length 0 and run() reports completion on its
     * first pass.
     */
    public void prepare(String pcmPath, Handler handler) {
        try {
            this.handler = handler;
            pcmFile = new File(pcmPath);
            pcmFile.createNewFile();
            inputStream = new FileInputStream(pcmFile);
            playing = true;
            initAudioTrack();
            int size = (int) pcmFile.length();
            readBuffer = new byte[size];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {

        if (audioTrack == null || readBuffer == null) {
            // prepare() did not complete, so there is nothing to play
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return;
        }
        audioTrack.play();
        byte[] displayBuffer = null;
        while (playing) {
            try {
                inputStream.read(readBuffer);
                displayBuffer = readBuffer.clone();
                audioTrack.write(displayBuffer, playOffset,
                        Math.min(chunkSize, displayBuffer.length - playOffset));
                // The offset always advances by a full chunk, even after a shorter last write, so
                // the end test uses >=. Example: a 10000-byte file with a 4000-byte chunk posts
                // progress 40, then 80. The third write sends min(4000, 2000) = 2000 bytes, and
                // the offset of 12000 triggers completion.
                playOffset += chunkSize;
                AppTracer.error("PCMAudioTrack", "mPlayOffset =" + playOffset);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (playOffset >= displayBuffer.length) {
                playing = false;
                if( handler!=null){
                    Message msg = handler.obtainMessage();
                    // playback completed
                    msg.what = 1;
                    handler.sendMessage(msg);
                }
            } else {
                if (handler != null) {
                    int progress = playOffset * 100 / displayBuffer.length;
                    Message msg = handler.obtainMessage();
                    // playback progress
                    msg.what = 3;
                    msg.arg1 = progress;
                    handler.sendMessage(msg);
                }
            }
        }
        audioTrack.stop();
        audioTrack.release();
        // Released and nulled after stop, so this thread cannot play again without another prepare().
        audioTrack = null;
        try {
            inputStream.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }
}
