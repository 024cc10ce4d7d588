package analytics;

public class PageTracker {
    public static void trackPage(String arg0, String arg1, Object arg2, long arg3) { }
}
