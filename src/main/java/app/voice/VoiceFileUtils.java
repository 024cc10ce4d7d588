/*
 * Builds per-user temporary recording paths as root + user id + "/temp/" + current milliseconds +
 * ".pcm" or ".wav", and returns an empty string when external storage is not mounted. Two calls
 * within the same millisecond give the same name, and nothing here creates the directories.
 */
package app.voice;

import android.os.Environment;

import app.config.AppPaths;
import app.core2.AppSession;

public abstract class VoiceFileUtils {

    public static String createPcmTempPath() {
        if (!isExternalStorageMounted()) {
            return "";
        }
        //pcm file path
        return AppPaths.pcmRootPath + String.valueOf(AppSession.getInstance().getCurrentUserId()) + "/temp/" + String.valueOf(System.currentTimeMillis()) + ".pcm";
    }

    public static String createWavTempPath() {
        if (!isExternalStorageMounted()) {
            return "";
        }
        //wav file path
        return AppPaths.wavRootPath + String.valueOf(AppSession.getInstance().getCurrentUserId()) + "/temp/" + String.valueOf(System.currentTimeMillis()) + ".wav";
    }


    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

}
