package app.core.base.purchase;

public class PrivatePackageManager {
    public static V_PrivatePackageManager notifyOrderStatus(Object... a) { return null; }
    public static class V_PrivatePackageManager {}
}
