package analytics;

public class AdAnalytics {
    public static void trackPurchase(String arg0, String arg1) { }
    public static void trackSubscribe(String arg0, String arg1, String arg2) { }
    public static void trackTrialSubscribe(String arg0, String arg1, String arg2) { }
}
