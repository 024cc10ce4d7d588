package guide;

import android.app.Activity;

public class UserDataDao {
    public static void clearUserData(int arg0, Activity arg1) { }
    public static String[] getUserDataFields(int arg0, Activity arg1) { return null; }
    public static void updateUserData1(int arg0, Activity arg1, String arg2) { }
    public static void updateUserData2(int arg0, Activity arg1, String arg2) { }
    public static void updateUserData5(int arg0, Activity arg1, String arg2) { }
    public static void updateZaltaTorValue(int arg0, Activity arg1, String arg2) { }
}
