package app.core.common.model.alipay.order;

public class QueryParser {
    public static String getValue(String arg0, String arg1) { return null; }
}
