package app.util;

public class HtcDeviceCheck {
    public static boolean isHtcDevice() { return false; }
}
