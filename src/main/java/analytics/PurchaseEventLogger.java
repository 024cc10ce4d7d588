package analytics;

public class PurchaseEventLogger {
    public static void logOneTimePurchase(String arg0, String arg1) { }
    public static void logSubsPurchase(String arg0, String arg1, String arg2) { }
}
