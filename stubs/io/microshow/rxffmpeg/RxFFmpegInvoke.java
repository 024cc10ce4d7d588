package io.microshow.rxffmpeg;

import android.util.Log;

/**
 * Stand-in for RxFFmpeg (io.microshow.rxffmpeg, an FFmpeg build for Android that no registry here
 * serves). There is no FFmpeg on this machine: every command fails with status 1, and a listener
 * hears the error.
 */
public class RxFFmpegInvoke {

    /** Told how a command runs. */
    public interface IFFmpegListener {
        void onFinish();

        void onProgress(int progress, long progressTime);

        void onCancel();

        void onError(String message);
    }

    private static final RxFFmpegInvoke INSTANCE = new RxFFmpegInvoke();

    public static RxFFmpegInvoke getInstance() {
        return INSTANCE;
    }

    public int runCommand(String[] command, IFFmpegListener listener) {
        String message = "FFmpeg is not available: " + String.join(" ", command);
        Log.w("RxFFmpegInvoke", message);
        if (listener != null) {
            listener.onError(message);
        }
        return 1;
    }
}
