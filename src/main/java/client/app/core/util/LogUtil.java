package client.app.core.util;

public class LogUtil {
    public static V_LogUtil log(Object... a) { return null; }
    public static class V_LogUtil {}
}
