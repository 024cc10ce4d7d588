package analytics;

import app.analytics.Analytics;

/**
 * Purchases.
 * There is no analytics server here: each report goes to the app's local event log
 * (Analytics.post).
 */
public abstract class PurchaseEventLogger {

    public static void logOneTimePurchase(Object category, Object action) {
        Analytics.post("PurchaseEventLogger.logOneTimePurchase", category, action);
    }

    public static void logSubsPurchase(Object category, Object action, Object label) {
        Analytics.post("PurchaseEventLogger.logSubsPurchase", category, action, label);
    }
}
