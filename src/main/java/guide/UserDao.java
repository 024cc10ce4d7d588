package guide;

import android.app.Activity;

public class UserDao {
    public static int countUsers(Activity arg) { return 0; }
    public static String getEncryptMainKeyById(int arg0, Activity arg1) { return null; }
}
