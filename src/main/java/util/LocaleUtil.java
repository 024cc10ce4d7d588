package util;

import android.app.Activity;

public class LocaleUtil {
    public static Object getLanguage() { return null; }
    public static boolean isChina(Activity arg) { return false; }
}
