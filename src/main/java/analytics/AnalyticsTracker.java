package analytics;

public class AnalyticsTracker {
    public static void trackPurchaseStart(String arg0, String arg1) { }
    public static void trackScreenView() { }
}
