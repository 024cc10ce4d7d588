package app.util;

public class ClickGuard {
    public static boolean isClickedWithin(long arg) { return false; }
    public static boolean isDoubleClick() { return false; }
    public static boolean isFastClick() { return false; }
    public static boolean isFastClick(long arg) { return false; }
    public static boolean isFastClick(long arg0, int arg1) { return false; }
    public static boolean isFastClickOnButton(long arg0, int arg1) { return false; }
    public static boolean isFastClickWithin(long arg) { return false; }
    public static boolean isRapidClick(long arg) { return false; }
    public static boolean isRepeatClick(long arg) { return false; }
    public static int reset() { return 0; }
}
