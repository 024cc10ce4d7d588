package ws.cysano.im.model.local_crypto.compatible_with_ios;

public class IosKeyHandler {
    public static V_IosKeyHandler extractRsaPrivateKey(Object... a) { return null; }
    public static class V_IosKeyHandler {}
}
