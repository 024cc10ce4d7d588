package util;

import android.app.Activity;

public class LoginInfoStore {
    public static void save(Activity arg0, String arg1) { }
}
