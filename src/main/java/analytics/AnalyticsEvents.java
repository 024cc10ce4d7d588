package analytics;

public class AnalyticsEvents {
    public static void logEvent(String arg) { }
}
