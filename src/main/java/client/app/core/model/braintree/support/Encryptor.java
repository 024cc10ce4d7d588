package client.app.core.model.braintree.support;

public class Encryptor {
    public static class V_Encryptor {}
}
