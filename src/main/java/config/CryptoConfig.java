package config;

/**
 * The public key (Base64) that the payment information of the product list is encrypted for. The
 * local stand-in server sends none, so the list comes without it.
 */
public abstract class CryptoConfig {

    public static String braintreeKey = "";
}
