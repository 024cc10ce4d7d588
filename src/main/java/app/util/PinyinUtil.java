package app.util;

public class PinyinUtil {
    public static String decodeText(String arg) { return null; }
    public static String toPinyin(String arg) { return null; }
    public static String toPinyinInitials(String arg) { return null; }
}
