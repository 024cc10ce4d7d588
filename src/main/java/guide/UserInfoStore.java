package guide;

import android.app.Activity;

public class UserInfoStore {
    public static String getMainEncryptKeyRow(Activity arg) { return null; }
    public static void updateMainEncryptKey(Activity arg0, String arg1) { }
}
