package ws.cysano.im.util;

public class DateUtil {
    public static V_DateUtil FileUtils;
    public static V_DateUtil daysUntil(Object... a) { return null; }
    public static V_DateUtil getLastMothDate(Object... a) { return null; }
    public static V_DateUtil now(Object... a) { return null; }
    public static class V_DateUtil {}
}
