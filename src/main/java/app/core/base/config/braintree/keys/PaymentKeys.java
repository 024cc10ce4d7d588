package app.core.base.config.braintree.keys;

public class PaymentKeys {
    public static String BUY_INFO_KEY;
}
