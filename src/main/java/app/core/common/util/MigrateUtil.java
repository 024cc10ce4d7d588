package app.core.common.util;

import android.app.Activity;

public class MigrateUtil {
    public static int checkSpace(int arg0, Activity arg1) { return 0; }
    public static void emigrateDb(Activity arg) { }
    public static void emigrateDbFiles(Activity arg) { }
    public static void emigrateSharedPreference(Activity arg) { }
    public static long getDbSize(Activity arg) { return 0; }
    public static int getFilesSize(Activity arg) { return 0; }
    public static Object getMigrateHost(Activity arg) { return null; }
    public static int getSpSize(Activity arg) { return 0; }
}
