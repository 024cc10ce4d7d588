package config;

public class CryptoConfig {
    public static String braintreeKey;
}
