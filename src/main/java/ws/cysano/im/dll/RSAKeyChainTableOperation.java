package ws.cysano.im.dll;

public class RSAKeyChainTableOperation {
    public static V_RSAKeyChainTableOperation addRSAKey(Object... a) { return null; }
    public static class V_RSAKeyChainTableOperation {}
}
