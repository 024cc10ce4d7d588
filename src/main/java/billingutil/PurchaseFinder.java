package billingutil;

public class PurchaseFinder {
    public static V_PurchaseFinder findPurchase(Object... a) { return null; }
    public static class V_PurchaseFinder {}
}
