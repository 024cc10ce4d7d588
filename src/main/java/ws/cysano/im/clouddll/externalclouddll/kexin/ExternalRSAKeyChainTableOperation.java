package ws.cysano.im.clouddll.externalclouddll.kexin;

public class ExternalRSAKeyChainTableOperation {
    public static V_ExternalRSAKeyChainTableOperation addRSAKey(Object... a) { return null; }
    public static V_ExternalRSAKeyChainTableOperation deleteRSAKeyByUserId(Object... a) { return null; }
    public static V_ExternalRSAKeyChainTableOperation getRSAKeyChainCountByUserId(Object... a) { return null; }
    public static class V_ExternalRSAKeyChainTableOperation {}
}
