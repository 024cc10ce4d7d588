package analytics;

public class PurchaseFunnel {
    public static void track(String arg0, String arg1) { }
    public static void trackWithLabel(String arg0, String arg1, String arg2) { }
}
