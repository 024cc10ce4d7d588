package ws.cysano.im.model.transfer_crypto;

public class RSAKeyManager {
    public static V_RSAKeyManager translateRSAPriKEY(Object... a) { return null; }
    public static V_RSAKeyManager translateRSAPubKEY(Object... a) { return null; }
    public static class V_RSAKeyManager {}
}
