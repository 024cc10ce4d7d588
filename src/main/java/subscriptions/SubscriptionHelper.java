package subscriptions;

public class SubscriptionHelper {
    public static V_SubscriptionHelper cancel(Object... a) { return null; }
    public static V_SubscriptionHelper setOnce(Object... a) { return null; }
    public static V_SubscriptionHelper validate(Object... a) { return null; }
    public static class V_SubscriptionHelper {}
}
