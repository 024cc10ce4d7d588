package app.core.common.util;

public class ClickUtil {
    public static boolean isFastClick() { return false; }
    public static void reset() { }
}
