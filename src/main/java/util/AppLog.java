package util;

public class AppLog {
    public static void debug(String arg0, String arg1) { }
    public static void error(String arg0, String arg1) { }
    public static int info(String arg0, String arg1) { return 0; }
}
