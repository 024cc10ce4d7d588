package analytics;

public class PurchaseTracker {
    public static void clear() { }
    public static void setFrom(String arg) { }
}
