package app.analytics;

/**
 * Reports of the private-number (BriveTo) purchase flow: where a purchase started, which number
 * waits, and the screens on the way. There is no analytics server here: each report goes to the
 * app's local event log (Analytics.post).
 */
public abstract class BriveToNotifier {

    /** A number the user picked and has not been told about yet. */
    public static String pendingNumber;
    /** The screen a number purchase was started from. */
    public static String purchaseFrom;
    /** The screen that opened the number manager. */
    public static String source;

    public static void logEvent(Object event) {
        Analytics.post("BriveToNotifier.logEvent", event, purchaseFrom);
    }

    public static void logScreen(Object category, Object action, Object label, Object value) {
        Analytics.post("BriveToNotifier.logScreen", category, action, label, value);
    }

    public static void trackScreen(Object category, Object action, Object label, Object value) {
        Analytics.post("BriveToNotifier.trackScreen", category, action, label, value);
    }

    public static void trackPageStart(Object category, Object action, Object label, Object value) {
        Analytics.post("BriveToNotifier.trackPageStart", category, action, label, value);
    }

    public static void trackSource(Object from) {
        source = from == null ? null : from.toString();
        Analytics.post("BriveToNotifier.trackSource", from);
    }

    public static void trackManagerOpen() {
        Analytics.post("BriveToNotifier.managerOpen", source);
    }

    public static void notifyChange() {
        Analytics.post("BriveToNotifier.change", purchaseFrom);
    }

    public static void notifyUpdate() {
        Analytics.post("BriveToNotifier.update", purchaseFrom);
    }

    public static void notifyFromCall() {
        purchaseFrom = "call";
        Analytics.post("BriveToNotifier.fromCall");
    }

    public static void notifyFromMsg() {
        purchaseFrom = "msg";
        Analytics.post("BriveToNotifier.fromMsg");
    }

    /** The pending number was shown: it is reported once and forgotten. */
    public static void notifyNumber() {
        Analytics.post("BriveToNotifier.number", pendingNumber);
        pendingNumber = null;
    }

    public static void onNewPurchase() {
        Analytics.post("BriveToNotifier.newPurchase", purchaseFrom);
        purchaseFrom = null;
    }

    public static void onRenewPurchase() {
        Analytics.post("BriveToNotifier.renewPurchase", purchaseFrom);
        purchaseFrom = null;
    }
}
