package ws.cysano.im.ui.albums;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;

import ws.cysano.im.R;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Plays the video file given as "path" full screen and closes with RESULT_OK when it ends.
 */
public class PlayVideoActivity extends BaseActivity implements MediaPlayer.OnCompletionListener {
    public VideoView videoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.play_video);
        String path = getIntent().getStringExtra("path");
        if (path == null || !new File(path).exists()) {
            finish();
            return;
        }
        videoView = (VideoView) findViewById(R.id.play_video_view);
        videoView.setMediaController(new MediaController(this));
        videoView.setOnCompletionListener(this);
        videoView.setVideoURI(Uri.fromFile(new File(path)));
        videoView.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null) {
            videoView.pause();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        setResult(RESULT_OK);
        finish();
    }
}
