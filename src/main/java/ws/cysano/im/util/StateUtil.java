package ws.cysano.im.util;

public class StateUtil {
    public static V_StateUtil getLanguage(Object... a) { return null; }
    public static V_StateUtil isTopActivity(Object... a) { return null; }
    public static class V_StateUtil {}
}
