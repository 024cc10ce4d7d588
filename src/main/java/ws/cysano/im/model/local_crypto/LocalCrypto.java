package ws.cysano.im.model.local_crypto;

public class LocalCrypto {
    public static V_LocalCrypto AppSession;
    public static V_LocalCrypto BitmapUtils;
    public static V_LocalCrypto FileUtils;
    public static V_LocalCrypto PreferenceKeys;
    public static V_LocalCrypto decrypt(Object... a) { return null; }
    public static V_LocalCrypto decryptDefault(Object... a) { return null; }
    public static V_LocalCrypto decryptToFile(Object... a) { return null; }
    public static V_LocalCrypto encrypt(Object... a) { return null; }
    public static V_LocalCrypto encryptDefault(Object... a) { return null; }
    public static class V_LocalCrypto {}
}
