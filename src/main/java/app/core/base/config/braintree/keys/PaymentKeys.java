package app.core.base.config.braintree.keys;

/**
 * The key the card payment's order data is encrypted with for the payment server. This build talks
 * to the local stand-in server, which uses this key.
 */
public abstract class PaymentKeys {

    public static final String BUY_INFO_KEY = "cysano-buyinfo-k";
}
