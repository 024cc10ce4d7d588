package util;

import android.app.Activity;
import java.io.File;

public class FileHelper {
    public static void countBlocks(Object arg0, int arg1) { }
    public static void deleteFile(File arg) { }
    public static long getAvailableSize(Activity arg) { return 0; }
}
