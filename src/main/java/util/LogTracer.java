package util;

public class LogTracer {
    public void debug(String arg0, String arg1) { }
    public static void error(String arg0, String arg1) { }
    public static void info(String arg0, String arg1) { }
}
