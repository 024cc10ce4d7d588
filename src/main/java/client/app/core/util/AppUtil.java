package client.app.core.util;

public class AppUtil {
    public static V_AppUtil buildAction(Object... a) { return null; }
    public static V_AppUtil buildDeviceData(Object... a) { return null; }
    public static V_AppUtil hideKeyboard(Object... a) { return null; }
    public static V_AppUtil toJson(Object... a) { return null; }
    public static class V_AppUtil {}
}
