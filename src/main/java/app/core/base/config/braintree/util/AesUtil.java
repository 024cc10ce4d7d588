package app.core.base.config.braintree.util;

public class AesUtil {
    public static void encrypt(byte[] arg0, String arg1) { }
}
