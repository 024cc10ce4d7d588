package app.subscription;

public class SubscriptionState {
    public static V_SubscriptionState isSubscriptionRenewing(Object... a) { return null; }
    public static class V_SubscriptionState {}
}
