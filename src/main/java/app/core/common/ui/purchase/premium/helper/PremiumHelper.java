package app.core.common.ui.purchase.premium.helper;

public class PremiumHelper {
    public static V_PremiumHelper getProductStatus(Object... a) { return null; }
    public static V_PremiumHelper isPurchased(Object... a) { return null; }
    public static V_PremiumHelper setPurchased(Object... a) { return null; }
    public static class V_PremiumHelper {}
}
