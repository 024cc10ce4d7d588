/*
 * Runs FFmpeg jobs in-process through RxFFmpegInvoke on a local input file. runFfmpegCommand
 * checks the paths and picks an argument list: a stream copy when format is empty, otherwise the
 * format string split into tokens. It then runs the command synchronously and logs the status.
 * remuxCopy, remuxToAac and transcodeToMpeg4 just supply fixed format strings. initFfmpegPath is a
 * separate one-time step keyed on a stored preference.
 */
package analytics;

import android.content.Context;
import android.util.Log;

import app.core2.AppSession;
import app.db2.AppPreferences;
import app.util.CMTracer;
import app.util.StringHelper;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;

import java.io.File;

public abstract class FFmpegHelper {
    /**
     * Assigned in this class only on initFfmpegPath's first effective run, and null until then.
     */
    public static String ffmpegPath;

    public static void initFfmpegPath() {
        Context context = AppSession.getInstance().getContext();
        // The preference is written true before the delete, so later calls skip the whole block
        // even if the delete did not succeed.
        if (!AppPreferences.getBoolean2(AppPreferences.isUsingFFmpegPIEKey, context)) {
            AppPreferences.putBoolean2(AppPreferences.isUsingFFmpegPIEKey, true, context);
            ffmpegPath = "data/data/";
            ffmpegPath += context.getPackageName() + "/ffmpeg";
            File requestMsgFile = new File(ffmpegPath);
            if (requestMsgFile.exists()) {
                requestMsgFile.delete();
            }
        }
    }

    public static void runFfmpegCommand(String input, String output, String format) {
        // An empty input or output means there is nothing to run, so the method returns without
        // logging.
        if (StringHelper.isEmpty(input) || StringHelper.isEmpty(output)) {
            return;
        }
        AppSession session = AppSession.getInstance();
        Context context = session.getContext();
        File file = new File(input);
        if (!file.exists()) {
            return;
        }

        try {
            String[] commands = StringHelper.isEmpty(format) ? buildCopyArgs(input, output) : buildFormatArgs(input, output, format);

            Log.e("FFmpegCommand", "onStart");
            // Blocks until FFmpeg finishes. The status is only logged, and any exception is traced
            // by its message instead of reaching the caller.
            int status = RxFFmpegInvoke.getInstance().runCommand(commands, null);
            Log.e("FFmpegCommand", "onend " + status);
        } catch (Exception e) {
            CMTracer.error("Ffmpeg", e.getMessage());
        }
    }

    public static String[] buildCopyArgs(String input, String output) {
        RxFFmpegCommandList list = new RxFFmpegCommandList();
        // -y lets FFmpeg overwrite an existing output file without asking.
        list.append("-y");
        list.append("-i");
        list.append(input);
        list.append("-vcodec");
        list.append("copy");
        list.append("-acodec");
        list.append("copy");
        list.append(output);
        return list.build();
    }

    private static String[] buildFormatArgs(String input, String output, String format) {
        RxFFmpegCommandList list = new RxFFmpegCommandList();
        list.append("-y");
        list.append("-i");
        list.append(input);
        // Tokens are split on runs of whitespace after trimming, so " -vcodec copy -acodec aac "
        // yields the command -y -i input -vcodec copy -acodec aac output.
        for (String arg : format.trim().split("\\s+")) {
            if (!arg.isEmpty()) {
                list.append(arg);
            }
        }
        list.append(output);
        return list.build();
    }

    public static void remuxCopy(String input, String output) {
        String format = " -c copy ";
        runFfmpegCommand(input, output, format);
    }

    public static void remuxToAac(String input, String output) {
        File file = new File(input);
        if (!file.exists()) {
            return;
        }
        String format = " -vcodec copy -acodec aac ";
        runFfmpegCommand(input, output, format);
    }

    public static void transcodeToMpeg4(String input, String output) {
        String format = " -vcodec mpeg4 -acodec aac ";
        runFfmpegCommand(input, output, format);
    }
}
