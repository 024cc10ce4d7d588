package client.app.core.model.braintree.support;

public class RequestBuilder {
    public static V_RequestBuilder forProduct(Object... a) { return null; }
    public static class V_RequestBuilder {}
}
