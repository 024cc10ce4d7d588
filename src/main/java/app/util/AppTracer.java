package app.util;

public class AppTracer {
    public static void error(String arg0, String arg1) { }
    public static void info(String arg0, String arg1) { }
}
