package util;

import java.io.File;

public class FileUtil {
    public static void copyFile(File arg0, File arg1) { }
}
