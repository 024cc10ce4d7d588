package app.analytics;

public class BriveToNotifier {
    public static String pendingNumber;
    public static String purchaseFrom;
    public static String source;
    public static void logEvent(String arg) { }
    public static void logScreen(String arg0, String arg1, Object arg2, int arg3) { }
    public static void notifyChange() { }
    public static void notifyFromCall() { }
    public static void notifyFromMsg() { }
    public static void notifyNumber() { }
    public static void notifyUpdate() { }
    public static void onNewPurchase() { }
    public static void onRenewPurchase() { }
    public static void trackManagerOpen() { }
    public static void trackPageStart(String arg0, String arg1, Object arg2, int arg3) { }
    public static void trackScreen(String arg0, String arg1, Object arg2, long arg3) { }
    public static void trackSource(String arg) { }
}
