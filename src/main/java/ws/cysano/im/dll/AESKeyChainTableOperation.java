package ws.cysano.im.dll;

public class AESKeyChainTableOperation {
    public static V_AESKeyChainTableOperation getAESKeyChain(Object... a) { return null; }
    public static class V_AESKeyChainTableOperation {}
}
