package app.util;

import android.app.Activity;
import android.widget.EditText;

public class SoftKeyboardUtil {
    public static void applyPasswordRule(String arg0, Activity arg1) { }
    public static void disableSoftInputOnFocus(Activity arg0, EditText arg1) { }
    public static void enableSoftInputOnFocus(Activity arg0, EditText arg1) { }
    public static void hideKeyboard(Activity arg) { }
    public static void showKeyboard(EditText arg0, Activity arg1) { }
}
