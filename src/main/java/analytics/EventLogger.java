package analytics;

public class EventLogger {
    public static void logEvent(String arg0, String arg1) { }
}
