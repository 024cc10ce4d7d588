package client.app.core.model.braintree.keys;

public class EncryptKeys {
    public static V_EncryptKeys key;
    public static class V_EncryptKeys {}
}
