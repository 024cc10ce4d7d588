package util;

public class Tracer {
    public static void d(String arg0, String arg1) { }
    public static int debug(String arg0, String arg1) { return 0; }
    public static void error(String arg0, String arg1) { }
    public static void i(String arg0, String arg1) { }
    public static int info(String arg0, String arg1) { return 0; }
    public static void infoLog(String arg0, String arg1, boolean arg2) { }
    public static void logToCrashlytics(String arg) { }
    public static void printIfDebug(Throwable arg) { }
    public static void verbose(String arg0, String arg1) { }
    public static void warn(String arg0, String arg1) { }
}
