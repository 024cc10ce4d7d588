package ws.cysano.im.util;

public class PinYinUtil {
    public static V_PinYinUtil getPinYin(Object... a) { return null; }
    public static class V_PinYinUtil {}
}
