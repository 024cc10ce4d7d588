package ws.cysano.im.util;

public class StrUtil {
    public static V_StrUtil isNull(Object... a) { return null; }
    public static V_StrUtil isNumber(Object... a) { return null; }
    public static class V_StrUtil {}
}
