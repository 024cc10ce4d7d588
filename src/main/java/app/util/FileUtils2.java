package app.util;

import android.app.Activity;
import android.content.Context;
import java.io.File;

public class FileUtils2 {
    public static void checkNetwork(Context arg0, boolean arg1) { }
    public static int countFilesWithSuffix(File arg0, String arg1) { return 0; }
    public static void deleteFile(File arg) { }
    public static void deleteRecursively(File arg) { }
    public static String fetchUrlContent(String arg) { return null; }
    public static void finishInstall(Activity arg) { }
    public static String getChannel(Context arg) { return null; }
    public static String getChannelName(Context arg) { return null; }
    public static void handleInvalidPassword(Activity arg0, boolean arg1) { }
    public static boolean isAppVersionUpdated(Context arg) { return false; }
    public static boolean isNetworkAvailable(Activity arg) { return false; }
    public static boolean isPad(Activity arg) { return false; }
    public static void notifyDataChanged(Activity arg) { }
    public static void prepareFilePath(String arg) { }
    public static void refreshAfterSetup(Activity arg) { }
    public static void saveDownloadDir(String arg) { }
    public static void showNetworkError(Activity arg) { }
    public static void createDirs(String arg) { }
    public static void deleteFiles(String arg) { }
    public static long getAvailableStorage(Context arg) { return 0; }
}
