package client.app.core.util;

public class CipherUtil {
    public static V_CipherUtil getInstance(Object... a) { return null; }
    public static class V_CipherUtil {}
}
