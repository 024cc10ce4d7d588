package client.app.core.model.braintree.support;

public class PayloadEncoder {
    public static V_PayloadEncoder encode(Object... a) { return null; }
    public static class V_PayloadEncoder {}
}
