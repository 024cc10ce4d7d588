package app.core.common.model.alipay.result;

public class StringDecoder {
    public static void decode(String arg) { }
}
