package ws.cysano.im.model.transfer_crypto;

public class AESKeyIdAndTag {
    public static V_AESKeyIdAndTag tag;
    public static V_AESKeyIdAndTag targetId;
    public static V_AESKeyIdAndTag userId;
    public static class V_AESKeyIdAndTag {}
}
