package util;

import android.content.Context;

import java.util.Locale;

import app.util.FileUtils;

/**
 * The language and region the app runs in.
 */
public abstract class LocaleUtil {

    /** The language code of the device, such as "en". */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static boolean isChina(Context context) {
        return FileUtils.isChinaRegion(context);
    }
}
