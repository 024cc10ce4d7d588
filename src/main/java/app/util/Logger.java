package app.util;

public class Logger {
    public static void d(String arg0, String arg1) { }
    public static void debug(String arg0, String arg1) { }
    public static void error(String arg0, String arg1) { }
    public static void info(String arg0, String arg1) { }
}
