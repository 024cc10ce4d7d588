package guide;

import android.app.Activity;

public class AccountTable {
    public static Object getAccount(Activity arg0, int arg1) { return null; }
}
