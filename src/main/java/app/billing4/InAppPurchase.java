package app.billing4;

public class InAppPurchase {
    public static V_InAppPurchase getCurrency(Object... a) { return null; }
    public static V_InAppPurchase getPrice(Object... a) { return null; }
    public static V_InAppPurchase getPurchaseTime(Object... a) { return null; }
    public static V_InAppPurchase getReceipt(Object... a) { return null; }
    public static class V_InAppPurchase {}
}
