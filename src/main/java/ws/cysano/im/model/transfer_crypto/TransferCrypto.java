package ws.cysano.im.model.transfer_crypto;

public class TransferCrypto {
    public static V_TransferCrypto RSADecryptWithMyPriKey(Object... a) { return null; }
    public static V_TransferCrypto addAESKey(Object... a) { return null; }
    public static V_TransferCrypto getIdAndTagForAESKey(Object... a) { return null; }
    public static V_TransferCrypto getMyRSAPublicKey(Object... a) { return null; }
    public static class V_TransferCrypto {}
}
