package guide;

import android.app.Activity;
import android.content.Context;
import ws.cysano.im.ui.group.GroupUpdateGuide;

public class PreferenceKeys {
    public static String bindedEmailKey;
    public static String cmnImageLoadedKey;
    public static boolean needNoticeUpdateForChineseKey;
    public static int getInt(String arg0, Context arg1) { return 0; }
    public static String getString2(String arg0, Activity arg1) { return null; }
    public void putBoolean(String arg0, boolean arg1, GroupUpdateGuide arg2) { }
    public static void putInt(String arg0, int arg1, Context arg2) { }
    public static void putString2(String arg0, String arg1, Activity arg2) { }
    public static boolean getBooleanDefaultTrue(String arg0, Context arg1) { return false; }
}
