package app.util;

import android.app.Activity;

public class StringHelper {
    public static int countChars(String arg) { return 0; }
    public static String formatTime(String arg0, Activity arg1, boolean arg2) { return null; }
    public static boolean g(String arg) { return false; }
    public static int getDisplayLength(String arg) { return 0; }
    public static boolean hasText(String arg) { return false; }
    public static boolean hasValue(String arg) { return false; }
    public static boolean isBlank(String arg) { return false; }
    public static boolean isEmpty(String arg) { return false; }
    public static boolean isIgnorableChar(char arg) { return false; }
    public static boolean isLegal(String arg) { return false; }
    public static boolean isNotEmpty(String arg) { return false; }
    public static boolean isNull(String arg) { return false; }
    public static boolean isNullOrEmpty(String arg) { return false; }
    public static boolean isNumeric(String arg) { return false; }
    public static boolean isPhoneQuery(String arg) { return false; }
    public static boolean isValidFormat(String arg) { return false; }
    public static boolean isValidPassword(String arg) { return false; }
    public static int length(byte[] arg) { return 0; }
    public static int parseHex(String arg) { return 0; }
    public static String randomString(int arg) { return null; }
    public static byte[] toBytes(String arg) { return null; }
    public static String toHex(byte[] arg) { return null; }
}
