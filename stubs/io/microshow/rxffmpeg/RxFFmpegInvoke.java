package io.microshow.rxffmpeg;

import android.util.Log;

import org.bytedeco.javacpp.Loader;

import java.io.File;

/**
 * Stand-in for RxFFmpeg (io.microshow.rxffmpeg, an FFmpeg build for Android that no registry here
 * serves). It hands each command on to the ffmpeg program of the served package org.bytedeco:ffmpeg
 * (its path from javacpp's Loader) and returns the program's exit status; a listener hears the end.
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

    /** Runs the command ("ffmpeg" first, as RxFFmpegCommandList builds it) and waits for its end. */
    public int runCommand(String[] command, IFFmpegListener listener) {
        int status;
        String message;
        try {
            String[] args = command.clone();
            args[0] = Loader.load(org.bytedeco.ffmpeg.ffmpeg.class);
            File log = File.createTempFile("ffmpeg", ".log");
            Process process = new ProcessBuilder(args).redirectErrorStream(true)
                    .redirectOutput(log).start();
            status = process.waitFor();
            message = "ffmpeg exit " + status + ": " + String.join(" ", command);
            if (status != 0) {
                message += "\n" + new String(java.nio.file.Files.readAllBytes(log.toPath()));
            }
            log.delete();
        } catch (Exception | LinkageError e) {
            status = 1;
            message = "ffmpeg did not run: " + e;
        }
        Log.i("RxFFmpegInvoke", message);
        if (listener != null) {
            if (status == 0) {
                listener.onFinish();
            } else {
                listener.onError(message);
            }
        }
        return status;
    }
}
