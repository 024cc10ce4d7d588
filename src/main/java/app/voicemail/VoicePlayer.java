/*
 * Plays voice messages for a chat list and mirrors progress onto the matching visible row.
 * playFile decrypts a file into a reused copy under chat/decTmp, then resets, sets the source and
 * prepares the player; onPrepared starts it unless stopped is set. A Timer started in the
 * constructor ticks every second and posts to progressHandler, which updates the row whose message
 * id equals activity.currentVoice.startTime; onCompletion posts what=1 to reset that row. stopped
 * is static and shared by all instances.
 */
package app.voicemail;

import app.chat.list.ChatItemViews;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import app.crypto2.LocalCrypto;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import app.chat.support.DateUtils2;

import app.util.CMTracer;
import app.util.FileUtils2;
import app.util.StringHelper;

import app.config.AppPaths;

import app.chat.view.ChatViewState;

import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

public class VoicePlayer implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    public ListView listView = null;
    public ChatListViewActivity activity = null;

    /**
     * Null after release; pause and play use it without a check.
     */
    public MediaPlayer mediaPlayer;
    public Timer timer = new Timer();
    public boolean started = false;
    /**
     * Static: shared by every VoicePlayer, and read by the timer tick and by onPrepared.
     */
    public static boolean stopped = true;

    public VoicePlayer(ChatListViewActivity act,
                       ListView listView) {
        this.listView = listView;
        this.activity = act;
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);

        } catch (Exception e) {
            Log.e("mediaPlayer", "error", e);
        }
        // Field initializers for timer, task and handler run before this body; ticks start now but
        // do nothing until stopped is false.
        startProgressTimer();
    }

    public final boolean fileExists(String path) {
        return new File(path).exists();
    }

    public void pause() {
        mediaPlayer.pause();
    }

    public void play() {
        stopped = false;
        mediaPlayer.start();
    }

    public void playFile(String path, int index) {
        if (StringHelper.isEmpty(path)) {
            return;
        }
        // Plays a decrypted copy of the file kept under chat/decTmp
        String decryptPath = path.replaceFirst("chat", "chat/decTmp");
        if (!fileExists(decryptPath)) {
            FileUtils2.createDirs(AppPaths.decryptTempDir);
            LocalCrypto crpt = new LocalCrypto();
            if (!crpt.decryptFileWithIndex(path, decryptPath, index)) {
                return;
            }
        }
        // Set before prepare so that onPrepared, seeing stopped false, starts playback.
        stopped = false;
        try {
            CMTracer.info("VoiceMailPlayer", "play path = " + path);
            mediaPlayer.reset();
            mediaPlayer.setDataSource(decryptPath);
            mediaPlayer.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            CMTracer.info("VoiceMailPlayer", "IllegalArgumentException " + e.getLocalizedMessage());
        } catch (IllegalStateException e) {
            e.printStackTrace();
            CMTracer.info("VoiceMailPlayer", "IllegalStateException " + e.getLocalizedMessage());
        } catch (IOException e) {
            e.printStackTrace();
            CMTracer.info("VoiceMailPlayer", "IOException " + e.getLocalizedMessage());
        }
    }

    /**
     * The mediaPlayer check makes a second call do nothing. The timer is cancelled first so no
     * tick reaches the player once it is released.
     */
    public void release() {

        if (mediaPlayer != null) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            stopPlayback();
            mediaPlayer.release();
            mediaPlayer = null;
            listView = null;
            activity = null;
        }
    }

    public TimerTask progressTimerTask = new TimerTask() {
        @Override
        public void run() {
            // Runs on the Timer thread, so it only posts what=0 and leaves player and view work to
            // progressHandler, which runs on the thread that built this player; it posts only
            // while activity.chatType is 10 and playback is not stopped.
            if (activity != null && mediaPlayer != null && !stopped && activity.chatType == 10) {
                if (mediaPlayer.isPlaying()) {
                    progressHandler.sendEmptyMessage(0);
                } else {
                    progressHandler.sendEmptyMessage(0);
                }
            }
        }
    };

    // what == 1: playback completed; otherwise: progress update
    public Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (1 == msg.what) {
                resetPlayingItem();
                return;
            }
            if (mediaPlayer != null) {
                int currentPosition = mediaPlayer.getCurrentPosition();
                int duration = mediaPlayer.getDuration();
                // A positive duration keeps updateProgress from dividing by zero; a position equal
                // to the duration is skipped, so the end shows only through the what=1 reset.
                if (duration > 0) {
                    if (currentPosition != duration) {
                        updateProgress(currentPosition, duration);
                    }
                }
            }
        }
    };

    public final void startProgressTimer() {
        // First run at once, then every 1000 ms. A TimerTask can be scheduled only once, so a
        // second call throws IllegalStateException.
        timer.schedule(progressTimerTask, 0, 1000);
    }

    public void stopPlayback() {
        if (mediaPlayer != null) {
            // Set before stop, so it stays true even when stop throws and only logs.
            stopped = true;
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                Log.e("mediaPlayer", "stop", e);
            }
        }
    }

    /**
     * Child i of the list is adapter position first+i. A row matches when its message id equals
     * currentVoice.startTime and isSelf is 0; its seek bar is zeroed, playback stops, visible
     * items refresh and currentVoice is replaced by a fresh state.
     */
    public final void resetPlayingItem() {
        if (activity == null || activity.currentVoice == null || listView == null) {
            return;
        }
        long id = activity.currentVoice.startTime;
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        for (int i = 0; i <= (last - first); i++) {
            View v = listView.getChildAt(i);
            if (v == null) {
                continue;
            }
            ChatItemViews views = (ChatItemViews) v.getTag();
            if (views == null)
                continue;
            ChatGroupMessage message = (ChatGroupMessage) views.rowLayout45
                    .getTag();
            if (message.id == id && message.isSelf == 0) {
                views.seekBar108.setProgress(0);
                views.textView18.setVisibility(View.GONE);
                views.button90.setVisibility(View.VISIBLE);

                activity.currentVoice.lastTime = 0L;
                stopPlayback();
                activity.refreshVisibleVoiceItems();
                activity.currentVoice = new ChatViewState();
            }
        }
    }

    public final void updateProgress(int currentPosition, int max) {
        activity.currentVoice.lastTime = currentPosition;
        long id = activity.currentVoice.startTime;
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        for (int i = 0; i <= (last - first); i++) {
            View v = listView.getChildAt(i);
            if (v == null) {
                continue;
            }
            ChatItemViews views = (ChatItemViews) v.getTag();
            if (views == null)
                continue;
            ChatGroupMessage message = (ChatGroupMessage) views.rowLayout45.getTag();
            if (message.id == id && message.isSelf == 0) {
                // Percent of max, e.g. 15000 of 60000 gives 25; the int product stays in range up
                // to a position of 21474836.
                int progress = currentPosition * 100 / max;
                views.seekBar108.setProgress(progress);
                views.textView18.setVisibility(View.GONE);
                views.textView111.setText(DateUtils2.formatDuration(currentPosition));
            }
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        int bufferingProgress = percent;
        Log.e("onBufferingUpdate", "bufferingProgress = " + bufferingProgress);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.e("mediaPlayer", "onPrepared");
        // A stop requested before preparation finished skips this start, yet stopped is cleared
        // afterwards either way.
        if (!stopped) {
            mp.start();

            Log.e("mediaPlayer", "onPrepared start");
        }
        stopped = false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.e("mediaPlayer", "onCompletion");
        progressHandler.sendEmptyMessage(1);
    }
}
