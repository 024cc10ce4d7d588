package client.app.core.util;

public class ClickUtil {
    public static V_ClickUtil reset(Object... a) { return null; }
    public static class V_ClickUtil {}
}
