package config;

/**
 * The public key (Base64, X.509) of the server that encrypts the payment information of the
 * product list with its private key: here the server replacement's (stubs/ JucoreServer).
 */
public abstract class CryptoConfig {

    public static String braintreeKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCizcNg/77zxnvkRMzKpv732fpha5reTDCuElnkGbwhs8vqWh0Th9EOiUKdFM8+w7Rhva14VGj8zuuUccfpKDPX0+QpetZRnHTj67qwyg5ME+x+UZzWYChjfUkuoO88L6UrP9eEache6xIq+o/Hu/jnhd5BhbXZudJctr/2six8HQIDAQAB";
}
