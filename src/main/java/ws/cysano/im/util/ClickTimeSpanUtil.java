package ws.cysano.im.util;

public class ClickTimeSpanUtil {
    public static V_ClickTimeSpanUtil isFastDoubleClick(Object... a) { return null; }
    public static class V_ClickTimeSpanUtil {}
}
