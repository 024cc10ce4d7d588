package ws.cysano.im.model.normal_crypto;

public class Normal_Crypto {
    public static V_Normal_Crypto AESEncrypt(Object... a) { return null; }
    public static V_Normal_Crypto decryptPic(Object... a) { return null; }
    public static V_Normal_Crypto decryptText(Object... a) { return null; }
    public static V_Normal_Crypto encryptBufferToFile(Object... a) { return null; }
    public static class V_Normal_Crypto {}
}
