package app.core.common.util;

public class LogUtil {
    public static void debug(String arg0, String arg1) { }
    public static void error(String arg0, String arg1) { }
    public static void info(String arg0, String arg1) { }
    public static void log(String arg0, String arg1) { }
}
