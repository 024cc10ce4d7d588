package client.app.core.util;

public class StringUtil {
    public static V_StringUtil TimeUtil;
    public static V_StringUtil isDigits(Object... a) { return null; }
    public static V_StringUtil isEmpty(Object... a) { return null; }
    public static class V_StringUtil {}
}
