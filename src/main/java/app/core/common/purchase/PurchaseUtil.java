package app.core.common.purchase;

public class PurchaseUtil {
    public static V_PurchaseUtil savePurchaseRecord(Object... a) { return null; }
    public static class V_PurchaseUtil {}
}
