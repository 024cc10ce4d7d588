package app.core.common.model.alipay.order;

public class StringEncoder {
    public static String encode(byte[] arg) { return null; }
}
